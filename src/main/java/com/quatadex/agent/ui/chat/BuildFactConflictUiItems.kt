/*
 * Turns stored fact conflicts into UI rows. Each row pairs the conflict's proposed value with the
 * confirmed fact that shares its key, looked up in a map built from the confirmed facts, so rows
 * can show old and new values side by side.
 */
package com.quatadex.agent.ui.chat

import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.FactConflictEntity
import com.quatadex.agent.ui.components.FactConflictUiItem
import com.quatadex.agent.ui.components.formatFactKeyLabel

internal fun buildFactConflictUiItems(
    canonicalConflicts: List<FactConflictEntity>,
    confirmedFacts: List<ClientFactEntity>,
): List<FactConflictUiItem> {
    // With duplicate keys, associateBy keeps the last fact in the list.
    val factByKey = confirmedFacts.associateBy { it.factKey }
    return canonicalConflicts.map { conflict ->
        val fact = factByKey[conflict.factKey]
        // Stays null when no confirmed fact has this key, so the row has no existing value.
        val confirmedDisplay = fact?.let {
            // The unit is appended with no space, so valueText "170" and unit "cm" give "170cm". A
            // blank value is shown bare, without its unit.
            if (!it.unit.isNullOrBlank() && it.valueText.isNotBlank()) {
                "${it.valueText}${it.unit}"
            } else {
                it.valueText
            }
        }
        FactConflictUiItem(
            id = conflict.id,
            factKey = conflict.factKey,
            factLabel = formatFactKeyLabel(conflict.factKey),
            existingValueText = confirmedDisplay,
            proposedValueText = conflict.proposedValue,
            sourceRef = conflict.sourceRef,
            createdAt = conflict.createdAt,
        )
    }
}
