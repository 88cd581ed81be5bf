/*
 * Keeps composable lambdas as single shared instances for rendering Markdown tables and a
 * compaction divider. In DreamMarkdownKt, the table lambda passes the header and row lambdas to
 * MarkdownTable, which supplies each cell's content, node, table width and text style.
 * CompactionDividerKt holds two divider lambdas with identical arguments.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.MarkdownTable
import com.mikepenz.markdown.compose.elements.MarkdownTableHeader
import com.mikepenz.markdown.compose.elements.MarkdownTableRow
import org.intellij.markdown.ast.ASTNode

object ComposableSingletons {
  object DreamMarkdownKt {
    // Table header cells render in semi-bold and never truncate to a line limit.
    internal val `lambda$1538659355`: @Composable (String, ASTNode, Dp, TextStyle) -> Unit = { c,
        n, tw, s ->
      MarkdownTableHeader(
          content = c,
          header = n,
          tableWidth = tw,
          style = s.copy(fontWeight = FontWeight.SemiBold),
          maxLines = Integer.MAX_VALUE,
          overflow = TextOverflow.Clip,
      )
    }

    /**
     * Body rows keep the incoming style unchanged; like headers, they have no practical line cap
     * and clip overflow instead of adding an ellipsis.
     */
    internal val `lambda$-940820452`: @Composable (String, ASTNode, Dp, TextStyle) -> Unit = { c, n, tw,
        s ->
      MarkdownTableRow(
          content = c,
          header = n,
          tableWidth = tw,
          style = s,
          maxLines = Integer.MAX_VALUE,
          overflow = TextOverflow.Clip,
      )
    }

    /**
     * Refers to the two lambdas above, which object initialization sets up in declaration order,
     * so moving this property above them would hand MarkdownTable unset blocks.
     */
    internal val `lambda$2036737852`: @Composable (MarkdownComponentModel) -> Unit = {
        m: MarkdownComponentModel ->
      MarkdownTable(
          content = m.content,
          table = m.node,
          style = m.typography.table,
          headerBlock = `lambda$1538659355`,
          rowBlock = `lambda$-940820452`,
      )
    }
  }

  object CompactionDividerKt {
    // Divider with fixed sample values.
    internal val `lambda$511204060`: @Composable () -> Unit = {
      CompactionDivider(
          cutoffMsgId = 128L,
          createdAt = 1764300000000L,
          modifier = Modifier.padding(horizontal = 16.dp),
      )
    }

    /**
     * Uses the same arguments as the lambda above, so both draw the same divider, but editing one
     * does not change the other.
     */
    internal val `lambda$-1019999933`: @Composable () -> Unit = {
      CompactionDivider(
          cutoffMsgId = 128L,
          createdAt = 1764300000000L,
          modifier = Modifier.padding(horizontal = 16.dp),
      )
    }
  }
}
