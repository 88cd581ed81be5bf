/*
 * Bundles the notification-permission flag, the battery-optimization exemption flag and a
 * RomKeepAliveGuide into one immutable snapshot compared by value.
 */
package com.quatadex.agent.ui.inbox

data class KeepAlivePermissionState(
    val notificationGranted: Boolean,
    val ignoringBatteryOptimizations: Boolean,
    val romGuide: RomKeepAliveGuide,
)
