/*
 * Picks which ROM install guide to show from the device manufacturer string, falling back to the
 * Xiaomi guide.
 */
package com.quatadex.agent.ui.update

import android.os.Build

enum class RomInstallGuideBrand(val title: String) {
    XIAOMI_HYPEROS("小米 / 红米"),
    OPPO_COLOROS("OPPO / 一加 / 真我"),
}

object RomInstallGuideDetector {
    /**
     * Entries are lowercase to match the trimmed, lowercased input. For example, " OnePlus "
     * becomes "oneplus" and gives OPPO_COLOROS, while "samsung" or an empty string gives
     * XIAOMI_HYPEROS.
     */
    private val colorOsMakers = setOf("oppo", "oneplus", "realme")

    /** The guide that fits this phone's maker; Xiaomi's for any other. */
    fun detectDefaultBrand(manufacturer: String = Build.MANUFACTURER.orEmpty()): RomInstallGuideBrand =
        if (manufacturer.trim().lowercase() in colorOsMakers) RomInstallGuideBrand.OPPO_COLOROS
        else RomInstallGuideBrand.XIAOMI_HYPEROS
}
