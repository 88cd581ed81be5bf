/*
 * Function object that passes the cancel flag on to finish voice recording.
 */
package com.quatadex.agent.ui.chat

internal class FinishVoiceRecordingFunction(private val receiver: ChatViewModel) : Function1<Boolean, Unit> {
    override fun invoke(cancel: Boolean) {
        receiver.finishVoiceRecording(cancel)
    }
}
