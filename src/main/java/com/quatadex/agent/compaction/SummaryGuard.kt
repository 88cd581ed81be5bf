/*
 * Appends supersession notices to a compaction summary when an outdated fact value still shows in
 * its body. guard drops unusable or unchanged facts and builds the spellings of each old value to
 * search for. It scans only lines that are not already notices, and it skips any notice already
 * present, so running guard again on its own output adds nothing. labelForFactKey maps fact keys
 * to display labels.
 */
package com.quatadex.agent.compaction

object SummaryGuard {

    /**
     * Appends a notice to a compaction summary for each superseded fact whose
     * old value (or one of its forms) still appears in the summary text.
     */
    fun guard(summary: String, supersededFacts: List<SupersededFact>): String {
        val base = summary.trimEnd()
        // The result is trimmed at the end even when no notice is added.
        if (base.isEmpty() || supersededFacts.isEmpty()) return base
        val annotations = supersededFacts.mapNotNull { superseded ->
            val oldValue = superseded.oldValue.trim()
            val newValue = superseded.currentValue.trim()
            if (oldValue.isEmpty() || newValue.isEmpty()) return@mapNotNull null
            // Values that differ only in spaces or case, e.g. "3 Rooms" and "3rooms", count as
            // unchanged and get no notice.
            if (normalize(oldValue) == normalize(newValue)) return@mapNotNull null
            val notice = "注意：${superseded.label} ${oldValue}已作废，现为 $newValue"
            if (base.contains(notice)) return@mapNotNull null
            val candidates = buildList {
                add(oldValue)
                addAll(
                    superseded.aliases.map { it.trim() }.filter { it.isNotEmpty() },
                )
                // Adds a space-free form, so an old value "3 rooms" is also searched for as
                // "3rooms".
                val compact = oldValue.replace(" ", "")
                if (compact != oldValue) add(compact)
            }.distinct()
            val oldFormPresent = candidates.any { candidate ->
                containsOldValueOutsideNotices(base, candidate)
            }
            if (oldFormPresent) notice else null
        }.distinct()
        if (annotations.isEmpty()) return base
        return buildString {
            append(base)
            append("\n\n")
            append(annotations.joinToString("\n"))
        }
    }

    private fun containsOldValueOutsideNotices(summary: String, oldForm: String): Boolean {
        // Lines that are themselves supersession notices are ignored.
        val sectionOnly = summary.lines().filterNot {
            val trimmed = it.trim()
            trimmed.startsWith("注意：") && trimmed.contains("已作废")
        }
        // A case-insensitive substring match, so a form also matches inside longer words.
        return sectionOnly.any { it.contains(oldForm, ignoreCase = true) }
    }

    private fun normalize(value: String): String = value.trim().replace(" ", "").lowercase()

    /**
     * Unknown keys are returned unchanged as their own label.
     */
    fun labelForFactKey(factKey: String): String = when (factKey) {
        "start_date" -> "开工日期"
        "duration_days" -> "工期"
        "deadline" -> "完工日期"
        "community" -> "小区"
        "budget" -> "预算"
        "quoted_total" -> "总价"
        "layout" -> "户型"
        "area" -> "面积"
        "deposit_paid" -> "已付定金"
        else -> factKey
    }
}
