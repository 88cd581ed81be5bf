/*
 * Integer codes for how far a message has progressed: new, generating or finished.
 */
package com.quatadex.agent.inbox.ilink

object ILinkMessageState {
    const val NEW = 0
    const val GENERATING = 1
    const val FINISH = 2
}
