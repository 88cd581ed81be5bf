/*
 * Immutable display data for one client fact, with its value text, optional unit, confidence,
 * version and source.
 */
package com.quatadex.agent.ui.admin

data class ClientFactUi(
    val clientId: Long,
    val factKey: String,
    val factLabel: String,
    val valueText: String,
    val unit: String?,
    val confidence: String,
    val version: Long,
    val sourceRef: String?,
    val updatedAt: Long,
)
