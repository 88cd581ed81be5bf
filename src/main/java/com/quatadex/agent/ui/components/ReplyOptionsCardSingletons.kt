/*
 * Holds prebuilt composable lambdas for the reply options card: the copy button's content, an
 * unverified-amount warning row, and two preview layouts that stack the card's section, badge and
 * redirect banner. Each lambda is created once as a top-level value.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver lets this fill a button's row content slot: a 14dp copy icon, a 4dp gap,
 * then the label.
 */
private val copyButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ContentCopy, "复制话术", modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("复制", style = MaterialTheme.typography.labelLarge)
}

/**
 * Both the icon and the text use the onTertiaryContainer color, so this row expects a
 * tertiaryContainer surface behind it; it draws no background of its own.
 */
private val unverifiedAmountRowLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Calculate,
            contentDescription = "金额未核算警示",
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onTertiaryContainer,
        )
        Text(
            "此金额未经计算器核算",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onTertiaryContainer,
        )
    }
}

/**
 * Stacks the three card pieces 12dp apart inside 16dp padding, with every callback left empty so
 * taps do nothing.
 */
private val replyOptionsPreviewLambda: @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(16.dp),
    ) {
        ReplyOptionsCardSection(display = previewReplyDisplay, onCopyOption = {})
        UnverifiedAmountBadge()
        // The two strings are sample client and project names.
        GlobalClientRedirectBanner(
            "张总",
            "万科城",
            {},
        )
    }
}

/**
 * Renders exactly the same stack as the first preview.
 */
private val replyOptionsPreviewAltLambda: @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(16.dp),
    ) {
        ReplyOptionsCardSection(display = previewReplyDisplay, onCopyOption = {})
        UnverifiedAmountBadge()
        GlobalClientRedirectBanner(
            "张总",
            "万科城",
            {},
        )
    }
}
