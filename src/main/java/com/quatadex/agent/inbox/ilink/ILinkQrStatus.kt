/*
 * Maps QR status strings to enum values, falling back to UNKNOWN for anything unrecognized.
 */
package com.quatadex.agent.inbox.ilink

enum class ILinkQrStatus(val wireValue: String) {
    WAIT("wait"),
    SCANNED("scaned"),
    CONFIRMED("confirmed"),
    EXPIRED("expired"),
    SCANNED_BUT_REDIRECT("scaned_but_redirect"),
    NEED_VERIFY_CODE("need_verifycode"),
    VERIFY_CODE_BLOCKED("verify_code_blocked"),
    BINDED_REDIRECT("binded_redirect"),
    UNKNOWN("unknown");

    companion object {
        fun fromWire(value: String?): ILinkQrStatus {
            val normalized = value?.trim()
            // Matching is trimmed and case-insensitive, so " Scaned " gives SCANNED; null or
            // unmatched input yields UNKNOWN.
            return entries.firstOrNull { it.wireValue.equals(normalized, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
