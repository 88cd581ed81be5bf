/*
 * Integer codes telling whether a message came from a user or a bot.
 */
package com.quatadex.agent.inbox.ilink

object ILinkMessageType {
    const val NONE = 0
    const val USER = 1
    const val BOT = 2
}
