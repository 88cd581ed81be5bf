package com.quatadex.agent.llm

import com.quatadex.agent.llm.dto.ToolCall

/**
 * Reassembles streaming [StreamEvent.ToolCallDelta] fragments into complete
 * [ToolCall] DTOs.
 *
 * Fragments are grouped by their slot `index`; `id` and `name` are taken from
 * the delta that first carries them, while argument fragments are appended in
 * arrival order.
 *
 * Not thread-safe; a single accumulator is expected to consume a single stream.
 */
class ToolCallAccumulator {

    private class Entry(
        var id: String? = null,
        var name: String? = null,
        val args: StringBuilder = StringBuilder(),
    )

    /**
     * Iteration order here does not matter, because build() sorts by index, so output order
     * depends only on the slot index.
     */
    private val entries = LinkedHashMap<Int, Entry>()

    /**
     * Merge a single delta fragment. First non-blank `id` / `name` on a
     * given index wins; later changes are ignored.
     */
    fun accept(delta: StreamEvent.ToolCallDelta) {
        /**
         * Any delta, even one with only arguments, opens its slot, and indexes need not be
         * contiguous.
         */
        val entry = entries.getOrPut(delta.index) { Entry() }
        /**
         * A blank id is never stored, so a later non-blank id can still fill the slot. Otherwise
         * build() falls back to `call_<index>`.
         */
        if (!delta.id.isNullOrBlank() && entry.id.isNullOrBlank()) {
            entry.id = delta.id
        }
        if (!delta.name.isNullOrBlank() && entry.name.isNullOrBlank()) {
            entry.name = delta.name
        }
        if (delta.argsDelta.isNotEmpty()) {
            entry.args.append(delta.argsDelta)
        }
    }

    /**
     * Emit the accumulated tool calls in slot index order. Missing ids are
     * synthesised as `call_<index>`.
     */
    fun build(): List<ToolCall> = entries.entries
        .sortedBy { it.key }
        .map { (index, entry) ->
            ToolCall(
                id = entry.id ?: "call_$index",
                name = entry.name.orEmpty(),
                arguments = entry.args.toString(),
            )
        }
}
