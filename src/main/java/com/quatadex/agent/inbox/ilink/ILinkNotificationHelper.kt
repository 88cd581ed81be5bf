/*
 * Builds and posts the notifications for a background message receiver. One is a quiet ongoing
 * notification for the running service, and the other is a high-priority alert when the connection
 * expires. Tapping either one opens MainActivity with an extra that asks it to show the binding
 * screen. Channels are created before each notification is built. Posting is skipped when the
 * runtime notification permission is missing, and runCatching swallows failures from notify and
 * cancel. Two fixed IDs let a status update replace the ongoing notification, and let the alert be
 * cancelled on its own.
 */
package com.quatadex.agent.inbox.ilink

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.quatadex.agent.R
import com.quatadex.agent.app.MainActivity

class ILinkNotificationHelper(private val context: Context) {

    /**
     * Runs before every build so both channels exist. Android accepts re-creating an existing
     * channel ID, and it keeps any importance the user has changed.
     */
    fun ensureChannels() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val serviceChannel = NotificationChannel(
            CHANNEL_ID_SERVICE,
            "微信收件 Bot 后台同步",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "保持微信收件 Bot 长轮询收件运行"
            setShowBadge(false)
        }
        val alertChannel = NotificationChannel(
            CHANNEL_ID_ALERT,
            "微信连接状态提醒",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "微信登录过期或需要重新扫码时提醒"
        }
        manager.createNotificationChannel(serviceChannel)
        manager.createNotificationChannel(alertChannel)
    }

    /**
     * Only builds the notification and does not post it. Ongoing, silent and alert-once settings
     * keep repeated status updates from making sound or being swiped away.
     */
    fun buildForegroundNotification(contentText: String = DEFAULT_RUNNING_TEXT): Notification {
        ensureChannels()
        return NotificationCompat.Builder(context, CHANNEL_ID_SERVICE)
            .setSmallIcon(R.drawable.ic_inbox_notification)
            .setContentTitle("DreamFlutter Mobile 微信收件 Bot")
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(createOpenBindPendingIntent(requestCode = 1001))
            .build()
    }

    /**
     * Posting again under the same ID replaces the shown text instead of adding a second
     * notification.
     */
    fun updateForegroundStatus(contentText: String) {
        if (!canPostNotifications()) return
        runCatching {
            managerCompat.notify(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification(contentText))
        }
    }

    /**
     * Auto-cancel dismisses the alert once it is tapped. The permission check comes after channel
     * creation, so channels exist even when nothing is posted.
     */
    fun postExpiredNotification(message: String = "微信连接已过期，点此重新扫码") {
        ensureChannels()
        if (!canPostNotifications()) return
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_ALERT)
            .setSmallIcon(R.drawable.ic_inbox_notification)
            .setContentTitle("微信收件 Bot 连接异常")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setContentIntent(createOpenBindPendingIntent(requestCode = 1002))
            .build()
        runCatching {
            managerCompat.notify(EXPIRED_NOTIFICATION_ID, notification)
        }
    }

    /**
     * No permission check is needed to remove a notification.
     */
    fun cancelExpiredNotification() {
        runCatching {
            managerCompat.cancel(EXPIRED_NOTIFICATION_ID)
        }
    }

    /**
     * Below API 33 notifications need no runtime permission, so this returns true there.
     */
    fun canPostNotifications(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A new compat wrapper is obtained on each access instead of being cached.
     */
    private val managerCompat: NotificationManagerCompat
        get() = NotificationManagerCompat.from(context)

    /**
     * The request codes 1001 and 1002 keep the two PendingIntents apart. With equal codes and
     * equal intents, Android would treat them as one PendingIntent, and FLAG_UPDATE_CURRENT would
     * make them share it.
     */
    private fun createOpenBindPendingIntent(requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers
            // the intent to it, instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_WECHAT_BIND, true)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        const val CHANNEL_ID_SERVICE = "ilink_receiver_service"
        const val CHANNEL_ID_ALERT = "ilink_receiver_alert"
        const val FOREGROUND_NOTIFICATION_ID = 3201
        const val EXPIRED_NOTIFICATION_ID = 3202
        const val EXTRA_OPEN_WECHAT_BIND = "com.quatadex.agent.EXTRA_OPEN_WECHAT_BIND"

        const val DEFAULT_RUNNING_TEXT = "正在监听微信收件 Bot 消息…"
    }
}
