/*
 * Holds the client drawer's fixed composable lambdas as vals of one object, so each lambda is
 * built once and every read returns the same instance. Some draw icons, some render group headers
 * through DrawerGroupHeader as lazy-list item content, some render single Text labels, and the
 * last three render a whole ClientDrawerContent from fixed sample data. None takes parameters;
 * they read only string resources, theme values and composition locals.
 */
package com.quatadex.agent.ui.drawer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatadex.agent.R
import com.quatadex.agent.ui.theme.LocalDreamColors

/**
 * Stateless composable lambdas of the client drawer, kept as singletons.
 */
object `ComposableSingletons$ClientDrawerKt` {
  /**
   * The centered Box wraps the add icon, and its contentDescription comes from a string resource
   * so accessibility services can announce it.
   */
  internal val `lambda$241155492`: @Composable () -> Unit = @Composable {
      Box(contentAlignment = Alignment.Center) {
        Icon(
          imageVector = Icons.Default.Add,
          contentDescription = stringResource(R.string.drawer_new_client),
          modifier = Modifier.size(20.dp),
          tint = MaterialTheme.colorScheme.onSurface,
        )
      }
    }

  /**
   * The LazyItemScope receiver means this and the next two headers can only be used as item
   * content inside a lazy list.
   */
  internal val `lambda$-943284310`: @Composable LazyItemScope.() -> Unit = @Composable {
      DrawerGroupHeader(stringResource(R.string.drawer_group_following))
    }

  internal val `lambda$925495699`: @Composable LazyItemScope.() -> Unit = @Composable {
      DrawerGroupHeader(stringResource(R.string.drawer_group_in_progress))
    }

  internal val `lambda$-1608254926`: @Composable LazyItemScope.() -> Unit = @Composable {
      DrawerGroupHeader(stringResource(R.string.drawer_group_closed))
    }

  /**
   * A null contentDescription marks this check icon as decorative, and its tint is read from the
   * LocalDreamColors composition local at composition time.
   */
  internal val `lambda$-1069556292`: @Composable () -> Unit = @Composable {
      Icon(
        imageVector = Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = LocalDreamColors.current.accent,
      )
    }

  /**
   * Unlike the headers above, these labels are hard-coded strings rather than resources, and the
   * RowScope receiver fits them into row-based content slots.
   */
  internal val `lambda$-1778625440`: @Composable RowScope.() -> Unit = @Composable {
      Text("创建")
    }

  internal val `lambda$-1716638481`: @Composable RowScope.() -> Unit = @Composable {
      Text("取消")
    }

  internal val `lambda$-802556812`: @Composable () -> Unit = @Composable {
      Text("新建客户")
    }

  internal val `lambda$1897376261`: @Composable () -> Unit = @Composable {
      Text("称呼")
    }

  internal val `lambda$-1226382364`: @Composable () -> Unit = @Composable {
      Text("如 张总")
    }

  /**
   * The text of both this label and the next marks the field as optional.
   */
  internal val `lambda$1754582524`: @Composable () -> Unit = @Composable {
      Text("小区（可不填）")
    }

  internal val `lambda$-1274313987`: @Composable () -> Unit = @Composable {
      Text("电话（可不填）")
    }

  /**
   * Arguments are positional, so their order must match ClientDrawerContent's parameter list;
   * previewClients needs at least three entries, and the seven trailing lambdas are no-op
   * callbacks.
   */
  internal val `lambda$1150606972`: @Composable () -> Unit = @Composable {
      ClientDrawerContent(
        false,
        1L,
        "",
        listOf(previewClients[0]),
        listOf(previewClients[1]),
        listOf(previewClients[2]),
        "微信收件 Bot · 已连接",
        { },
        { },
        { },
        { },
        { },
        { },
        { },
      )
    }

  /**
   * This differs from the previous lambda only in the status string, which reports a disconnected
   * state.
   */
  internal val `lambda$-1124770748`: @Composable () -> Unit = @Composable {
      ClientDrawerContent(
        false,
        1L,
        "",
        listOf(previewClients[0]),
        listOf(previewClients[1]),
        listOf(previewClients[2]),
        "微信收件 Bot · 已断开",
        { },
        { },
        { },
        { },
        { },
        { },
        { },
      )
    }

  /**
   * These arguments are identical to the first ClientDrawerContent lambda.
   */
  internal val `lambda$212642179`: @Composable () -> Unit = @Composable {
      ClientDrawerContent(
        false,
        1L,
        "",
        listOf(previewClients[0]),
        listOf(previewClients[1]),
        listOf(previewClients[2]),
        "微信收件 Bot · 已连接",
        { },
        { },
        { },
        { },
        { },
        { },
        { },
      )
    }
}
