/*
 * Integer codes for the kind of a message item, from text and media to the start and result of a
 * tool call.
 */
package com.quatadex.agent.inbox.ilink

object ILinkMessageItemType {
    const val NONE = 0
    const val TEXT = 1
    const val IMAGE = 2
    const val VOICE = 3
    const val FILE = 4
    const val VIDEO = 5
    const val TOOL_CALL_START = 11
    const val TOOL_CALL_RESULT = 12
}
