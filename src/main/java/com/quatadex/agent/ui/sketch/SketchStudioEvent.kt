/*
 * The sealed event type lets handlers match exhaustively on toasts, thread navigation and
 * microphone-permission requests.
 */
package com.quatadex.agent.ui.sketch

/** 一次性界面事件（Toast、跳转、请求麦克风权限）。 */
sealed interface SketchStudioEvent {
    data class ShowToast(val message: String) : SketchStudioEvent
    data class OpenChatThread(val threadId: Long) : SketchStudioEvent
    data object RequestMicPermission : SketchStudioEvent
}
