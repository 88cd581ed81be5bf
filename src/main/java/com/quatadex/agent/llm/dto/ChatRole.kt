/*
 * Maps each of the four message roles to its lowercase wireName string.
 */
package com.quatadex.agent.llm.dto

enum class ChatRole(val wireName: String) {
    SYSTEM("system"),
    USER("user"),
    ASSISTANT("assistant"),
    TOOL("tool"),
}
