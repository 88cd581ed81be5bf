/*
 * Holds fixed composable lambdas for the relay self-check dialogs: button labels, dialog titles,
 * and four preview cards that render the shared previewRelayReport. Each value is built once with
 * the object, so callers can pass the same instance every time instead of creating a new lambda.
 * The label texts are literal strings rather than string resources.
 */
package com.quatadex.agent.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 中转站自检对话框用到的可组合 lambda 单例：标题、按钮文字以及检测卡片的预览。
 */
internal object `ComposableSingletons$RelaySelfCheckDialogsKt` {
  // region: internal lambdas
  internal val `lambda$1779521485`: @Composable RowScope.() -> Unit = {
    Text(text = "停止检测")
  }
  /**
   * The RowScope receiver lets these labels fill a Row-based content slot, such as a Material3
   * button's content.
   */
  internal val `lambda$_1633812700`: @Composable RowScope.() -> Unit = {
    Text(text = "重新检测")
  }
  /**
   * This value has no receiver, so it fits a plain slot such as a dialog title rather than a
   * button's RowScope content.
   */
  internal val `lambda$_715480477`: @Composable () -> Unit = {
    Text(text = "模型连接检测")
  }
  internal val `lambda$_1326698352`: @Composable RowScope.() -> Unit = {
    Text(text = "重新检测")
  }
  internal val `lambda$_820273149`: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }
  internal val `lambda$_1405396348`: @Composable () -> Unit = {
    Text(text = "中转站 6 项能力自检")
  }
  internal val `lambda$_1409739920`: @Composable RowScope.() -> Unit = {
    Text(text = "立即重测")
  }
  internal val `lambda$_949368513`: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
  }
  internal val `lambda$1106124539`: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
  }
  internal val `lambda$_200763736`: @Composable RowScope.() -> Unit = {
    Text(text = "立即重测")
  }
  /**
   * Renders the family card from previewRelayReport, passing false and two no-op callbacks so taps
   * do nothing, with 16 dp padding around the card.
   */
  internal val `lambda$560191034`: @Composable () -> Unit = {
    val report = previewRelayReport
    FamilyRelayCheckDialogCardContent(
      report,
      false,
      {},
      {},
      Modifier.padding(16.dp),
    )
  }
  /**
   * Takes the same inputs as the previous value and is a separate instance with identical output.
   */
  internal val `lambda$79394006`: @Composable () -> Unit = {
    val report = previewRelayReport
    FamilyRelayCheckDialogCardContent(
      report,
      false,
      {},
      {},
      Modifier.padding(16.dp),
    )
  }
  /**
   * The admin card gets the same report, flag and no-op callbacks as the family previews, so both
   * layouts can be compared on identical data.
   */
  internal val `lambda$_1292765425`: @Composable () -> Unit = {
    val report = previewRelayReport
    AdminRelaySelfCheckDialogCardContent(
      report,
      false,
      {},
      {},
      Modifier.padding(16.dp),
    )
  }
  internal val `lambda$754191393`: @Composable () -> Unit = {
    val report = previewRelayReport
    AdminRelaySelfCheckDialogCardContent(
      report,
      false,
      {},
      {},
      Modifier.padding(16.dp),
    )
  }
  // endregion
}
