/*
 * Renders a modal activation dialog where the user supplies an activation code and, for some
 * codes, a PIN, then submits them to the caller. The code can be typed, pasted from the clipboard,
 * or filled from a QR image picked from the gallery. ActivationDialog owns the input, QR-loading
 * and local error state and wires up the Android side effects: clipboard, photo picker and opening
 * a URL. It passes everything down to ActivationDialogContent, which is stateless and draws only
 * from its parameters, and the previews call it directly. A local QR or clipboard error is shown
 * in preference to the caller's errorMessage, and editing either field clears both.
 */
package com.quatadex.agent.ui.components

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quatadex.agent.core.activation.ActivationMode
import com.quatadex.agent.core.activation.QuotaSnapshot
import com.quatadex.agent.ui.components.kit.StatusDot
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.theme.LocalDreamColors
import kotlinx.coroutines.launch

/**
 * Test tags attach to the dialog and its controls so UI tests can find them by string; renaming a
 * value breaks any lookup that uses the old string.
 */
internal const val TEST_TAG_DIALOG_ACTIVATION = "dialog_activation"
internal const val TEST_TAG_INPUT_ACTIVATION_CODE = "input_activation_code"
internal const val TEST_TAG_INPUT_ACTIVATION_PIN = "input_activation_pin"
internal const val TEST_TAG_TEXT_ACTIVATION_ERROR = "text_activation_error"
internal const val TEST_TAG_BTN_PICK_ACTIVATION_QR = "btn_pick_activation_qr"
internal const val TEST_TAG_BTN_PASTE_ACTIVATION_CODE = "btn_paste_activation_code"
internal const val TEST_TAG_BTN_SUBMIT_ACTIVATION = "btn_submit_activation"

/**
 * Stateful entry point. onSubmit receives the code exactly as held in the field, and the PIN as
 * null when it is blank. onClearError is invoked whenever the user edits a field, pastes a code or
 * picks an image, so the caller can drop its own stale error.
 */
@Composable
fun ActivationDialog(
    quotaSnapshot: QuotaSnapshot,
    isActivating: Boolean,
    errorMessage: String?,
    isFirstLaunchPrompt: Boolean = false,
    onDismiss: () -> Unit,
    onSubmit: (String, String?) -> Unit,
    onClearError: () -> Unit = {},
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Code and PIN use rememberSaveable so typed input survives configuration changes such as
    // rotation.
    var codeInput by rememberSaveable { mutableStateOf("") }
    var pinInput by rememberSaveable { mutableStateOf("") }
    // The QR error and loading flag use plain remember, so they reset when the state is recreated
    // instead of being restored.
    var qrError by remember { mutableStateOf<String?>(null) }
    var isQrLoading by remember { mutableStateOf(false) }
    // The launcher opens the system photo picker; its callback receives null when the user backs
    // out without choosing an image.
    val qrPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) {
            // On cancel nothing changes, and the existing code text and any error message stay as
            // they were.
            return@rememberLauncherForActivityResult
        }
        // Loading is set before the coroutine starts so the dialog locks on the next frame, and
        // both error sources are cleared so an old message does not linger during decoding.
        isQrLoading = true
        qrError = null
        onClearError()
        // Decoding runs in the composition's coroutine scope, which is cancelled if the dialog
        // leaves composition. The three callbacks let decodeQrImage toggle loading, report an
        // error, and overwrite the code field with the decoded text.
        coroutineScope.launch {
            decodeQrImage(context, uri, onLoadingChange = { isQrLoading = it }, onError = { qrError = it }, onDecoded = {
                codeInput = it
            })
        }
    }

    // isActivating is widened with isQrLoading so inputs, buttons and dismissal are disabled while
    // an image is being decoded. The local error wins over the caller's through the elvis
    // operator.
    ActivationDialogContent(
        quotaSnapshot = quotaSnapshot,
        codeInput = codeInput,
        pinInput = pinInput,
        isActivating = isActivating || isQrLoading,
        errorMessage = qrError ?: errorMessage,
        isFirstLaunchPrompt = isFirstLaunchPrompt,
        onCodeInputChange = {
            codeInput = it
            qrError = null
            onClearError()
        },
        onPinInputChange = {
            pinInput = it
            qrError = null
            onClearError()
        },
        onPasteClipboard = {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clip = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }
            val raw = clip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim().orEmpty()
            if (raw.isEmpty()) {
                // This branch covers all empty cases alike: no clipboard service, no clip, zero
                // items, or text that trims to nothing. In each of them raw ends up empty.
                qrError = "剪贴板为空，请先去微信复制我发给你的激活码"
            } else {
                // A new codec instance is created on each paste. If normalizing yields an empty
                // string, the trimmed raw text is kept. For example, a paste of "  abc  " becomes
                // "abc" and stays in the field for the user to see rather than the field being
                // blanked.
                val normalized = com.quatadex.agent.core.activation.OfflineActivationCodec().normalizeRawCode(raw)
                codeInput = normalized.ifEmpty { raw }
                qrError = null
                onClearError()
            }
        },
        onPickQrImage = {
            qrPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onOpenRechargeUrl = { url ->
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                // Activity. runCatching turns any failure to start, such as no app handling the
                // URL, into a short toast instead of a crash.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.getOrElse {
                Toast.makeText(context, "无法打开网页，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        },
        onDismiss = onDismiss,
        onSubmit = {
            qrError = null
            onSubmit(codeInput, pinInput.ifBlank { null })
        },
    )
}

/**
 * Stateless renderer. Every value comes from parameters and every action goes back through
 * callbacks, so the same layout can be driven by ActivationDialog or by the previews with fixed
 * data.
 */
@Composable
fun ActivationDialogContent(
    quotaSnapshot: QuotaSnapshot,
    codeInput: String,
    pinInput: String,
    isActivating: Boolean,
    errorMessage: String?,
    isFirstLaunchPrompt: Boolean = false,
    onCodeInputChange: (String) -> Unit,
    onPinInputChange: (String) -> Unit,
    onPasteClipboard: () -> Unit,
    onPickQrImage: () -> Unit,
    onOpenRechargeUrl: (String) -> Unit = {},
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Keyed on codeInput, so the codec check reruns only when the code text changes. Hiding the
    // PIN field does not clear pinInput. ActivationDialog still sends a non-blank PIN even when
    // the current code does not require one.
    val requiresPin = remember(codeInput) {
        com.quatadex.agent.core.activation.OfflineActivationCodec().requiresPin(codeInput)
    }
    // Any mode other than UNCONFIGURED counts as already activated. That case shows the quota
    // card, the replacement hint and the update button label, and it hides the developer hint.
    val isAdditionalActivation = quotaSnapshot.mode != ActivationMode.UNCONFIGURED
    val dreamColors = LocalDreamColors.current
    AlertDialog(
        modifier = Modifier.testTag(TEST_TAG_DIALOG_ACTIVATION),
        onDismissRequest = {
            if (!isActivating) {
                // Back presses and outside taps are ignored while activating. The dismiss button
                // is disabled for the same period, so the dialog cannot close mid-request.
                onDismiss()
            }
        },
        title = {
            Text(
                text = when {
                    // The first-launch title takes precedence. With isFirstLaunchPrompt true and
                    // mode OFFLINE_CODE, this title shows while the body still renders the quota
                    // card.
                    isFirstLaunchPrompt -> "输入激活码开始使用"
                    isAdditionalActivation -> "服务激活与额度"
                    else -> "激活测试服务"
                },
                style = MaterialTheme.typography.titleMedium,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (isAdditionalActivation) {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceContainer,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                StatusDot(color = dreamColors.success, size = 8.dp)
                                // A blank plan label falls back to the mode's display name, so the
                                // card header is never empty.
                                val planLabel = quotaSnapshot.planLabel
                                Text(
                                    text = planLabel.ifBlank { quotaSnapshot.mode.displayName },
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // The quota hint row is omitted entirely when the hint is blank.
                            if (quotaSnapshot.quotaHint.isNotBlank()) {
                                Text(
                                    text = quotaSnapshot.quotaHint,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The balance line appears only when the text is non-null and not
                            // blank; an empty string hides it just like null.
                            quotaSnapshot.onlineBalanceText?.takeIf { it.isNotBlank() }?.let { balanceText ->
                                Text(
                                    text = "当前余额：$balanceText",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = dreamColors.accent,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                            // The recharge link appears only for a non-blank URL. The content's
                            // default onOpenRechargeUrl is a no-op, so the link does nothing
                            // unless a handler is supplied.
                            quotaSnapshot.rechargeUrl?.takeIf { it.isNotBlank() }?.let { rechargeUrl ->
                                TextButton(
                                    onClick = { onOpenRechargeUrl(rechargeUrl) },
                                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
                                ) {
                                    Text(
                                        text = "查看额度 / 在线充值",
                                        style = MaterialTheme.typography.labelLarge,
                                        color = dreamColors.accent,
                                    )
                                }
                            }
                        }
                    }
                    // The divider and re-entry hint separate the current quota summary from the
                    // fields used to replace the code.
                    HorizontalDivider(thickness = 0.5.dp, color = dreamColors.hairline)
                    Text(
                        text = "如需更换测试激活码，可在下方重新粘贴或选二维码：",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text(
                        text = "粘贴我发给你的测试激活码，或从相册选择激活二维码，激活后即可直接使用对话、语音与画效果图。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Up to four lines are allowed so long pasted codes stay readable; the field locks
                // while activating.
                OutlinedTextField(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(TEST_TAG_INPUT_ACTIVATION_CODE),
                    value = codeInput,
                    onValueChange = onCodeInputChange,
                    label = { Text("激活码") },
                    placeholder = { Text("DREAM1:...") },
                    maxLines = 4,
                    enabled = !isActivating,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight(1f), so they split the row width equally whatever
                    // their label lengths.
                    OutlinedButton(
                        onClick = onPasteClipboard,
                        modifier = Modifier
                            .weight(1f)
                            .testTag(TEST_TAG_BTN_PASTE_ACTIVATION_CODE),
                        enabled = !isActivating,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Icon(imageVector = Icons.Filled.ContentPaste, contentDescription = null)
                        Spacer(Modifier.width(4.dp))
                        Text(text = "粘贴激活码", style = MaterialTheme.typography.labelMedium)
                    }
                    OutlinedButton(
                        onClick = onPickQrImage,
                        modifier = Modifier
                            .weight(1f)
                            .testTag(TEST_TAG_BTN_PICK_ACTIVATION_QR),
                        enabled = !isActivating,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Icon(imageVector = Icons.Filled.QrCode2, contentDescription = null)
                        Spacer(Modifier.width(4.dp))
                        Text(text = "从相册选二维码", style = MaterialTheme.typography.labelMedium)
                    }
                }
                // The PIN field appears only when the codec reports that the current code needs
                // one, and its input is masked.
                if (requiresPin) {
                    OutlinedTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(TEST_TAG_INPUT_ACTIVATION_PIN),
                        value = pinInput,
                        onValueChange = onPinInputChange,
                        label = { Text("激活 PIN") },
                        singleLine = true,
                        enabled = !isActivating,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                // Errors show only when non-blank. Through ActivationDialog this is the local QR
                // or clipboard error if set, otherwise the caller's message.
                if (!errorMessage.isNullOrBlank()) {
                    Text(
                        modifier = Modifier.testTag(TEST_TAG_TEXT_ACTIVATION_ERROR),
                        text = errorMessage,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The developer hint appears only in the unconfigured state.
                if (!isAdditionalActivation) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "提示：开发者也可在「设置 → 连续点击版本号 7 次」手动配置自定义 API。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onSubmit,
                modifier = Modifier.testTag(TEST_TAG_BTN_SUBMIT_ACTIVATION),
                enabled = !isActivating && codeInput.isNotBlank(),
            ) {
                // The spinner shows inside the disabled button while activating. The button is
                // also disabled for a blank code, so this UI never calls onSubmit with an empty
                // code.
                if (isActivating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    if (isAdditionalActivation) "更新激活码" else "立即激活",
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isActivating) {
                // Wording differs between the first-launch prompt and later openings; both labels
                // call the same onDismiss.
                Text(if (isFirstLaunchPrompt) "稍后再说" else "关闭")
            }
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
    )
}

/**
 * Previews the first-launch unconfigured state with an error message set, so the error text layout
 * can be checked.
 */
@Preview(name = "首启·未激活浅色", showBackground = true, widthDp = 380, heightDp = 760)
@Composable
fun ActivationDialogFirstLaunchPreview() {
    QuataDexTheme {
        ActivationDialogContent(
            quotaSnapshot = QuotaSnapshot(
                mode = ActivationMode.UNCONFIGURED,
                onlineBalanceText = null,
                rechargeUrl = null,
            ),
            codeInput = "",
            pinInput = "",
            isActivating = false,
            errorMessage = "激活码无效或签名不匹配",
            isFirstLaunchPrompt = true,
            onCodeInputChange = {},
            onPinInputChange = {},
            onPasteClipboard = {},
            onPickQrImage = {},
            onOpenRechargeUrl = {},
            onDismiss = {},
            onSubmit = {},
        )
    }
}

/**
 * The OFFLINE_CODE mode shows the activated layout: quota card, balance, recharge link and the
 * update button label.
 */
@Preview(name = "已激活·暗色", showBackground = true, widthDp = 380, heightDp = 760)
@Composable
fun ActivationDialogActivatedDarkPreview() {
    // Uses the dark theme so the accent and hairline colours of the quota card can be checked
    // against a dark surface.
    QuataDexTheme(darkTheme = true) {
        ActivationDialogContent(
            quotaSnapshot = QuotaSnapshot(
                mode = ActivationMode.OFFLINE_CODE,
                planLabel = "剩余 30 天",
                onlineBalanceText = "9.64元",
                rechargeUrl = "https://recharge.example/topup",
                quotaHint = "测试日期 2026-07-04，额度 1 元，从激活起算 30 天",
            ),
            codeInput = "SAMPLE7",
            pinInput = "",
            isActivating = false,
            errorMessage = null,
            isFirstLaunchPrompt = false,
            onCodeInputChange = {},
            onPinInputChange = {},
            onPasteClipboard = {},
            onPickQrImage = {},
            onOpenRechargeUrl = {},
            onDismiss = {},
            onSubmit = {},
        )
    }
}

/**
 * A 1.3 font scale checks that the longer text wraps and that the scrollable column still fits the
 * dialog.
 */
@Preview(name = "大字号", showBackground = true, widthDp = 380, heightDp = 760, fontScale = 1.3f)
@Composable
fun ActivationDialogExtraLargePreview() {
    QuataDexTheme {
        ActivationDialogContent(
            quotaSnapshot = QuotaSnapshot(
                mode = ActivationMode.UNCONFIGURED,
                onlineBalanceText = null,
                rechargeUrl = null,
            ),
            codeInput = "",
            pinInput = "",
            isActivating = false,
            errorMessage = null,
            isFirstLaunchPrompt = true,
            onCodeInputChange = {},
            onPinInputChange = {},
            onPasteClipboard = {},
            onPickQrImage = {},
            onOpenRechargeUrl = {},
            onDismiss = {},
            onSubmit = {},
        )
    }
}
