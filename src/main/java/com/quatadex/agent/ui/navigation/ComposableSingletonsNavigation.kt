/*
 * Holds composable content stored as top-level lambda values. One lambda lays out a warning icon
 * and a string-resource message in a row below the status bar, both tinted with the theme's
 * onErrorContainer color. Two identical preview lambdas render ILinkExpiredTopBanner with an empty
 * callback.
 */
package com.quatadex.agent.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quatadex.agent.R

/**
 * iLink 过期提示行：警告图标加提示文字，位于状态栏下方。
 */
internal val expiredBannerRowContent: @Composable () -> Unit = {
  Row(
    modifier = Modifier
      .statusBarsPadding()
      .padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Unlike the text beside it, the icon's content description is a literal string, not a
    // resource.
    Icon(
      Icons.Default.Warning,
      contentDescription = "微信连接已过期",
      tint = MaterialTheme.colorScheme.onErrorContainer,
    )
    // The message is read from R.string.inbox_expired_banner, and the row puts 8dp between it and
    // the icon.
    Text(
      stringResource(R.string.inbox_expired_banner),
      color = MaterialTheme.colorScheme.onErrorContainer,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

/**
 * 以空的重新登录回调展示过期 banner。
 */
internal val expiredBannerPreviewContent: @Composable () -> Unit = {
  ILinkExpiredTopBanner({})
}

/**
 * Same content as the lambda above: an empty lambda as ILinkExpiredTopBanner's first argument.
 */
internal val expiredBannerPreviewContentAlt: @Composable () -> Unit = {
  ILinkExpiredTopBanner({})
}
