/*
 * Turns one-shot chat UI events into screen effects: toasts, share intents, closing the drawer,
 * scrolling to the last message, and setting a pending message scroll target. Closing the drawer
 * and scrolling suspend `emit`, so the next event is handled only after they finish.
 */
package com.quatadex.agent.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

class ChatScreenUiEventCollector(
    private val context: Context,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val listState: LazyListState,
    private val uiState: State<ChatUiState>,
    private val pendingScrollMessageId: MutableState<Long?>
) : FlowCollector<ChatUiEvent> {
    override suspend fun emit(event: ChatUiEvent) {
        when (event) {
            is ChatUiEvent.ShowToast -> {
                Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
            }
            is ChatUiEvent.LaunchShareIntent -> {
                runCatching {
                    // If no activity can take the intent, the thrown error is caught and a toast
                    // says that no app can receive the file.
                    context.startActivity(event.intent)
                }.onFailure {
                    Toast.makeText(context, "未找到可接收该文件的应用", Toast.LENGTH_SHORT).show()
                }
            }
            ChatUiEvent.CloseDrawer -> {
                drawerState.close()
            }
            ChatUiEvent.ScrollToLatest -> {
                // The message count is read when the event arrives, so the scroll target is the
                // newest message at that moment.
                val size = uiState.value.messages.size
                // An empty list means no scroll; with 5 messages the target index is 4.
                if (size > 0) {
                    // Suspends for the whole scroll animation. Another scroll that interrupts it
                    // ends only the animation; later events are still handled.
                    try {
                        listState.animateScrollToItem(size - 1)
                    } catch (e: CancellationException) {
                        // Rethrows only when the collecting coroutine itself is cancelled;
                        // otherwise the cancellation is swallowed.
                        currentCoroutineContext().ensureActive()
                    }
                }
            }
            is ChatUiEvent.ScrollToMessage -> pendingScrollMessageId.value = event.messageId
        }
    }
}
