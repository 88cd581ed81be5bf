/*
 * Holds fixed composable lambdas for an activation dialog: short text labels, two icon-plus-label
 * rows for buttons, and three complete dialog renderings. Each lambda is stored once in an object
 * property, so callers reuse the same instance instead of building a new one on every
 * recomposition. The three dialog lambdas each pass ActivationDialogContent a QuotaSnapshot and
 * empty no-op callbacks. They differ only in the snapshot fields, customerName, demoCodeHint and
 * demoUnlockHint, so each one renders a dialog state without any handler doing work.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatadex.agent.core.activation.ActivationMode
import com.quatadex.agent.core.activation.QuotaSnapshot

/**
 * Stateless: every member is a read-only val, initialised when the object is first accessed.
 */
internal object `ComposableSingletons$ActivationDialogKt` {
    /**
     * Takes no RowScope receiver, unlike the two icon rows below, so it fits a plain composable
     * slot.
     */
    internal val `lambda$-994348839`: @Composable () -> Unit = {
        Text(
            text = "\u6D4B\u8BD5\u6FC0\u6D3B\u7801"
        )
    }

    /**
     * Shows the fixed text "DFM1-..." with no styling, usable wherever a composable text slot is
     * expected.
     */
    internal val `lambda$-1414467784`: @Composable () -> Unit = {
        Text(
            text = "DFM1-..."
        )
    }

    /**
     * 粘贴激活码
     */
    internal val `lambda$769617941`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentPaste,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "\u7C98\u8D34\u6FC0\u6D3B\u7801",
            maxLines = 1
        )
    }

    /**
     * 选二维码
     */
    internal val `lambda$-508707252`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "\u9009\u4E8C\u7EF4\u7801",
            maxLines = 1
        )
    }

    /**
     * 解锁口令（4–6 位）
     */
    internal val `lambda$1505747499`: @Composable () -> Unit = {
        Text(
            text = "\u89E3\u9501\u53E3\u4EE4\uFF084\u20136 \u4F4D\uFF09"
        )
    }

    /**
     * Renders the dialog from a default QuotaSnapshot with an empty customerName and fingerprint,
     * no code hint, and demoUnlockHint set to true.
     */
    internal val `lambda$2017680020`: @Composable () -> Unit = {
        val snapshot = QuotaSnapshot()
        ActivationDialogContent(
            snapshot = snapshot,
            customerName = "",
            deviceFingerprint = "",
            copied = false,
            demoCodeHint = null,
            demoUnlockHint = true,
            onDemoCodeChange = {},
            onUnlockChange = {},
            onActivate = {},
            onLink = {},
            onCopyFingerprint = {},
            onDismiss = {}
        )
    }

    /**
     * The snapshot carries its own customerName and quotaLine, while the separate customerName
     * argument stays empty; the two values reach ActivationDialogContent independently, and
     * demoUnlockHint is false here.
     */
    internal val `lambda$1588873208`: @Composable () -> Unit = {
        val snapshot = QuotaSnapshot(
            mode = ActivationMode.OFFLINE_CODE,
            customerName = "家人内测版",
            quotaLine = "测试限额 ¥50 · 用完联系我续额",
        )

        ActivationDialogContent(
            snapshot = snapshot,
            customerName = "",
            deviceFingerprint = "",
            copied = false,
            demoCodeHint = null,
            demoUnlockHint = false,
            onDemoCodeChange = {},
            onUnlockChange = {},
            onActivate = {},
            onLink = {},
            onCopyFingerprint = {},
            onDismiss = {}
        )
    }

    /**
     * Uses the same default snapshot as the first dialog lambda, but passes customerName
     * "DFM1P-demo", a non-null demoCodeHint message and demoUnlockHint true, so both hint inputs
     * are set together.
     */
    internal val `lambda$-1844312180`: @Composable () -> Unit = {
        val snapshot = QuotaSnapshot()

        ActivationDialogContent(
            snapshot = snapshot,
            customerName = "DFM1P-demo",
            deviceFingerprint = "",
            copied = false,
            demoCodeHint = "该激活码需要输入解锁口令",
            demoUnlockHint = true,
            onDemoCodeChange = {},
            onUnlockChange = {},
            onActivate = {},
            onLink = {},
            onCopyFingerprint = {},
            onDismiss = {}
        )
    }
}
