/*
 * Splits a streamed model reply into reasoning and visible text, holding back only the input that
 * could still become part of a tag. Callers feed chunks in order and then call finish once; both
 * share mode and pending, so an instance serves a single stream. The companion runs the same pass
 * over a complete string.
 */
package com.quatadex.agent.llm

/**
 * Streaming filter that detects `<think>...</think>` blocks in a token stream,
 * routing their contents to [StreamEvent.ReasoningDelta] and passing everything
 * else through as [StreamEvent.TextDelta].
 */
class ThinkTagStreamFilter {

    /**
     * Only a think block at the very start, after optional whitespace, is recognised; once
     * PASSTHROUGH is reached, later tags are emitted as ordinary text.
     */
    private var mode = Mode.LOOKING_FOR_OPEN
    /**
     * Unconsumed input that may still be whitespace or a partial tag, carried between feed calls.
     */
    private val pending = StringBuilder()

    fun feed(chunk: String): List<StreamEvent> {
        if (chunk.isEmpty()) return emptyList()
        val out = mutableListOf<StreamEvent>()
        pending.append(chunk)
        processPending(flushAll = false, out = out)
        return out
    }

    fun finish(): List<StreamEvent> {
        val out = mutableListOf<StreamEvent>()
        processPending(flushAll = true, out = out)
        return out
    }

    private fun processPending(flushAll: Boolean, out: MutableList<StreamEvent>) {
        while (pending.isNotEmpty()) {
            when (mode) {
                Mode.PASSTHROUGH -> {
                    out += StreamEvent.TextDelta(pending.toString())
                    pending.clear()
                    return
                }

                Mode.LOOKING_FOR_OPEN -> {
                    val buffer = pending.toString()
                    val firstContentIdx = buffer.indexOfFirst { !it.isWhitespace() }
                    // Whitespace alone cannot decide the mode, because an open tag may still
                    // follow, so it is held until content arrives or finish emits it as text.
                    if (firstContentIdx == -1) {
                        if (flushAll) {
                            out += StreamEvent.TextDelta(buffer)
                            pending.clear()
                        }
                        return
                    }
                    val tail = buffer.substring(firstContentIdx)
                    when {
                        tail.startsWith(OPEN_TAG) -> {
                            // Drops the leading whitespace along with the tag, so whitespace
                            // before an opening think block is never emitted.
                            pending.delete(0, firstContentIdx + OPEN_TAG.length)
                            mode = Mode.INSIDE_THINK
                        }
                        // The tail is a proper prefix of the tag, e.g. "<thi", so the filter waits
                        // for more input; at finish it is plain text.
                        OPEN_TAG.startsWith(tail) -> {
                            if (flushAll) {
                                out += StreamEvent.TextDelta(buffer)
                                pending.clear()
                                mode = Mode.PASSTHROUGH
                            }
                            return
                        }
                        else -> {
                            out += StreamEvent.TextDelta(buffer)
                            pending.clear()
                            mode = Mode.PASSTHROUGH
                        }
                    }
                }

                Mode.INSIDE_THINK -> {
                    val buffer = pending.toString()
                    val closeIdx = buffer.indexOf(CLOSE_TAG)
                    if (closeIdx >= 0) {
                        val reasoning = buffer.substring(0, closeIdx)
                        if (reasoning.isNotEmpty()) out += StreamEvent.ReasoningDelta(reasoning)
                        pending.delete(0, closeIdx + CLOSE_TAG.length)
                        // Strips line breaks that directly follow the close tag within this
                        // buffer; breaks arriving in a later chunk are passed through as text.
                        while (pending.isNotEmpty() &&
                            (pending[0] == '\n' || pending[0] == '\r')
                        ) {
                            pending.deleteCharAt(0)
                        }
                        mode = Mode.PASSTHROUGH
                    } else if (flushAll) {
                        if (buffer.isNotEmpty()) out += StreamEvent.ReasoningDelta(buffer)
                        pending.clear()
                    } else {
                        // Emits reasoning up to a possible partial close tag, e.g. "abc</thi"
                        // emits "abc" and keeps "</thi" pending.
                        val safeUpTo = findSafePrefixLengthBeforePartialCloseTag(buffer)
                        if (safeUpTo > 0) {
                            val chunk = buffer.substring(0, safeUpTo)
                            out += StreamEvent.ReasoningDelta(chunk)
                            pending.delete(0, safeUpTo)
                        }
                        return
                    }
                }
            }
        }
    }

    /**
     * Checks only the last '<': "x</th" returns 1, while "a<b" returns 3 because "<b" cannot start
     * the close tag.
     */
    private fun findSafePrefixLengthBeforePartialCloseTag(buffer: String): Int {
        val lastOpenAngle = buffer.lastIndexOf('<')
        if (lastOpenAngle < 0) return buffer.length
        val tail = buffer.substring(lastOpenAngle)
        return if (CLOSE_TAG.startsWith(tail)) lastOpenAngle else buffer.length
    }

    private enum class Mode { LOOKING_FOR_OPEN, INSIDE_THINK, PASSTHROUGH }

    companion object {
        private const val OPEN_TAG = "<think>"
        private const val CLOSE_TAG = "</think>"

        fun stripThinkTags(text: String): Pair<String, String?> {
            // Text without an open tag skips the filter and yields null reasoning.
            if (text.isEmpty() || !text.contains(OPEN_TAG)) return text to null
            val filter = ThinkTagStreamFilter()
            // Calling finish flushes any held whitespace, partial tag, or unclosed reasoning, so
            // nothing stays in pending.
            val events = filter.feed(text) + filter.finish()
            val content = StringBuilder()
            val reasoning = StringBuilder()
            for (event in events) {
                when (event) {
                    is StreamEvent.TextDelta -> content.append(event.text)
                    is StreamEvent.ReasoningDelta -> reasoning.append(event.text)
                    else -> {}
                }
            }
            // Removes leading line breaks left after the block; reasoning becomes null when the
            // block was empty.
            return content.toString().trimStart('\r', '\n') to
                reasoning.toString().takeIf { it.isNotEmpty() }
        }
    }
}
