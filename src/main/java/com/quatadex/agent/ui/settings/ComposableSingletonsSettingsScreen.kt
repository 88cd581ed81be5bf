/*
 * Keeps reusable composable lambdas for the settings screen: a back-arrow icon and title for the
 * top bar, small progress spinners, dialog labels, and previews. The three screen previews each
 * build a SettingsUiState with a different font tier, developer-config visibility, token freshness
 * and auth server status. Each state is then fed to SettingsScreenContent together with ten no-op
 * handlers. The two dialog previews show AdminAuthDialogContent without and then with an error
 * message.
 */
package com.quatadex.agent.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quatadex.agent.R
import com.quatadex.agent.core.settings.FontSizeTier

/**
 * SettingsScreen 用到的可组合 lambda 单例：顶栏图标与标题、按钮文字、加载指示器以及各预览。
 */
internal object `ComposableSingletons$SettingsScreenKt` {
  // region: internal lambdas
  internal val `lambda$1601393037`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回对话",
    )
  }
  /**
   * The title is read through stringResource from R.string.settings_title, so unlike the literal
   * labels in this object it follows the app's resources and locale.
   */
  internal val `lambda$_480403219`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.settings_title),
      style = MaterialTheme.typography.titleMedium,
    )
  }
  /**
   * No progress value is passed, so this draws an indeterminate spinner at 18 dp with a 2 dp
   * stroke; the next three values are identical copies.
   */
  internal val `lambda$2052770868`: @Composable () -> Unit = {
    CircularProgressIndicator(
      modifier = Modifier.size(18.dp),
      strokeWidth = 2.dp,
    )
  }
  internal val `lambda$8904021`: @Composable () -> Unit = {
    CircularProgressIndicator(
      modifier = Modifier.size(18.dp),
      strokeWidth = 2.dp,
    )
  }
  internal val `lambda$398129074`: @Composable () -> Unit = {
    CircularProgressIndicator(
      modifier = Modifier.size(18.dp),
      strokeWidth = 2.dp,
    )
  }
  internal val `lambda$_1695726826`: @Composable () -> Unit = {
    CircularProgressIndicator(
      modifier = Modifier.size(18.dp),
      strokeWidth = 2.dp,
    )
  }
  internal val `lambda$907063756`: @Composable () -> Unit = {
    Text(text = "再次确认密码")
  }
  /**
   * The RowScope receiver makes this label usable as a button's content slot.
   */
  internal val `lambda$1060726363`: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }
  /**
   * authLastSignedIn is computed when the lambda runs as now minus 2 × 60,000 ms, which is 120,000
   * ms, so the preview always shows a sign-in two minutes old.
   */
  internal val `lambda$886589233`: @Composable () -> Unit = {
    val previewState = SettingsUiState(
      currentFontSize = FontSizeTier.STANDARD,
      showDeveloperConfig = false,
      appVersion = "1.0.0-preview",
      configConfirmTokenFresh = true,
      authLastSignedIn = System.currentTimeMillis() - 2 * 60_000L, // 2 分钟前登录
      authServerStatus = "ok",
      authServerReachable = true,
    )
    SettingsScreenContent(
      previewState,
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
    )
  }
  /**
   * Uses the EXTRA_LARGE tier, shows the developer config, marks the token as not fresh, and
   * reports an unreachable server with status "expired". authLastSignedIn is omitted, so the
   * SettingsUiState default applies.
   */
  internal val `lambda$_970083668`: @Composable () -> Unit = {
    val previewState = SettingsUiState(
      currentFontSize = FontSizeTier.EXTRA_LARGE,
      showDeveloperConfig = true,
      appVersion = "1.0.0-preview",
      configConfirmTokenFresh = false,
      authServerStatus = "expired",
      authServerReachable = false,
    )
    SettingsScreenContent(
      previewState,
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
    )
  }
  /**
   * Uses the LARGE tier with the developer config shown, a fresh token and a reachable "ok"
   * server, the opposite auth case from the previous preview.
   */
  internal val `lambda$_1901815510`: @Composable () -> Unit = {
    val previewState = SettingsUiState(
      currentFontSize = FontSizeTier.LARGE,
      showDeveloperConfig = true,
      appVersion = "1.0.0-preview",
      configConfirmTokenFresh = true,
      authServerStatus = "ok",
      authServerReachable = true,
    )
    SettingsScreenContent(
      previewState,
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
      {},
    )
  }
  /**
   * Previews the dialog with false, a null message, 0L and false; the last callback takes two
   * parameters and ignores both.
   */
  internal val `lambda$1503685261`: @Composable () -> Unit = {
    AdminAuthDialogContent(
      false,
      null,
      0L,
      false,
      {},
      { _, _ -> },
    )
  }
  /**
   * Passes true together with a fixed error text saying the password is wrong with three tries
   * left, so the dialog's error layout can be seen.
   */
  internal val `lambda$980024016`: @Composable () -> Unit = {
    AdminAuthDialogContent(
      true,
      "密码错误，还可尝试 3 次",
      0L,
      false,
      {},
      { _, _ -> },
    )
  }
  // endregion
}
