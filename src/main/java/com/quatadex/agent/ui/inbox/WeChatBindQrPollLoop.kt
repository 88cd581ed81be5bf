/*
 * Polls the QR bind status until binding completes, the code expires, a verify code is needed or
 * blocked, or the scope is cancelled. Each round sends one request to iLinkApi, maps the result
 * onto localQrState for the screen, and waits qrPollIntervalMs before the next round. Redirect
 * statuses move later requests to a new host. That host is also passed to completeRealBinding when
 * the response carries no base URL. Network and other errors do not stop the loop.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.inbox.ilink.ILinkQrStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun WeChatBindViewModel.pollQrLoop(
    scope: CoroutineScope,
    initialBaseUrl: String?,
    verifyCode: String?,
    qrcode: String,
) {
            // Redirects replace this host for the rest of the loop, and a null start uses the
            // built-in default.
            var currentBaseUrl = initialBaseUrl ?: "https://ilinkai.weixin.qq.com"
            var currentVerifyCode = verifyCode
            // This check runs once per round, but a cancel that arrives during the delay throws
            // out of delay itself.
            while (scope.isActive) {
                try {
                    // The assignment clearing the verify code runs only when this call returns, so
                    // a thrown failure keeps the code for the retry.
                    val status = iLinkApi.pollQrCodeStatus(
                        qrcode = qrcode,
                        verifyCode = currentVerifyCode,
                        baseUrl = currentBaseUrl,
                    )
                    // The verify code is sent with a single poll only.
                    currentVerifyCode = null
                    when (status.status) {
                        // When the account is bound on another node, the loop follows the redirect
                        // host and finishes only if a bot token came back; otherwise it keeps
                        // polling against the new host.
                        ILinkQrStatus.BINDED_REDIRECT -> {
                            val redirectHost = status.redirectHost?.trim()
                            if (!redirectHost.isNullOrEmpty()) {
                                currentBaseUrl = normalizeRedirectHost(redirectHost)
                            }
                            val botToken = status.botToken
                            if (!botToken.isNullOrBlank()) {
                                completeRealBinding(
                                    botToken = botToken,
                                    normalizedHost = status.baseUrl ?: currentBaseUrl,
                                    ilinkUserId = status.ilinkUserId,
                                )
                                return
                            }
                        }
                        ILinkQrStatus.SCANNED_BUT_REDIRECT -> {
                            val redirectHost = status.redirectHost?.trim()
                            if (!redirectHost.isNullOrEmpty()) {
                                currentBaseUrl = normalizeRedirectHost(redirectHost)
                            }
                            localQrState.value = localQrState.value.copy(
                                qrPollStatusText = "已扫码，正在完成节点确认…",
                                activePollBaseUrl = currentBaseUrl,
                            )
                        }
                        // A confirmation without a token counts as failure and stops the loop,
                        // leaving an error in the QR state for the user to retry.
                        ILinkQrStatus.CONFIRMED -> {
                            val botToken = status.botToken
                            if (botToken.isNullOrBlank()) {
                                localQrState.value = localQrState.value.copy(
                                    errorMessage = "扫码确认成功但未返回 bot_token，请重试",
                                )
                                return
                            }
                            completeRealBinding(
                                botToken = botToken,
                                normalizedHost = status.baseUrl ?: currentBaseUrl,
                                ilinkUserId = status.ilinkUserId,
                            )
                            return
                        }
                        ILinkQrStatus.SCANNED -> {
                            localQrState.value = localQrState.value.copy(
                                qrPollStatusText = "已扫码，请在手机微信上点击确认绑定",
                            )
                        }
                        ILinkQrStatus.WAIT -> {
                            localQrState.value = localQrState.value.copy(
                                qrPollStatusText = "等待手机微信扫码…",
                            )
                        }
                        // Returning here stops polling, and nothing in this loop restarts it.
                        ILinkQrStatus.EXPIRED -> {
                            localQrState.value = localQrState.value.copy(
                                qrPollStatusText = "二维码已过期，请点击「刷新二维码」",
                            )
                            return
                        }
                        ILinkQrStatus.NEED_VERIFY_CODE -> {
                            localQrState.value = localQrState.value.copy(
                                qrPollStatusText = "微信要求输入安全验证码后继续",
                                needsVerifyCode = true,
                            )
                            return
                        }
                        ILinkQrStatus.VERIFY_CODE_BLOCKED -> {
                            localQrState.value = localQrState.value.copy(
                                needsVerifyCode = false,
                                errorMessage = "验证码尝试次数过多，请刷新二维码重试",
                            )
                            return
                        }
                        // Unknown statuses change nothing, and polling simply continues.
                        ILinkQrStatus.UNKNOWN -> {}
                    }
                } catch (error: Throwable) {
                    // The exception is rethrown so the coroutine actually stops; if it were caught
                    // here, it would be shown as a network hiccup.
                    if (error is CancellationException) {
                        throw error
                    }
                    // Any other failure is shown as a transient problem and polling goes on.
                    localQrState.value = localQrState.value.copy(
                        qrPollStatusText = "轮询扫码状态暂遇网络波动，正在自动重试…",
                    )
                }
                // This wait runs after every non-terminal round, including failures, so errors are
                // retried at the same fixed pace.
                delay(qrPollIntervalMs)
            }
}
