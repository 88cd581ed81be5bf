/*
 * Renders a Markdown string with the mikepenz Compose Markdown library, styled from the Material 3
 * theme and the app's Dream colour set. The text becomes a remembered parse state, which is drawn
 * with custom heading, code, quote and link styles, fixed table cell sizing, Coil 3 image loading
 * and a replaced table component.
 */
package com.quatadex.agent.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatadex.agent.ui.theme.LocalDreamColors
import com.mikepenz.markdown.coil3.Coil3ImageTransformerImpl
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownTable
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownDimens
import com.mikepenz.markdown.model.rememberMarkdownState

@Composable
fun DreamMarkdown(
    content: String,
    modifier: Modifier = Modifier,
    isStreaming: Boolean = false,
) {
    // Only its accent colour is used, for underlined link spans.
    val color = LocalDreamColors.current
    // Markdown is given this state rather than the raw string, so parsing goes through the
    // remembered state built from content.
    val state = rememberMarkdownState(content, retainState = true, immediate = true)
    // Headings step down one sp per level (18, 17 and 16, all SemiBold). The table override passes
    // it.typography.text, so cells draw in bodyLarge rather than the bodyMedium set as table,
    // inside cells 148 dp wide with 12 dp padding.
    Markdown(
        state,
        typography = markdownTypography(
            h1 = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
            h2 = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
            h3 = MaterialTheme.typography.titleSmall.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp),
            text = MaterialTheme.typography.bodyLarge,
            code = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            quote = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
            paragraph = MaterialTheme.typography.bodyLarge,
            ordered = MaterialTheme.typography.bodyLarge,
            bullet = MaterialTheme.typography.bodyLarge,
            textLink = TextLinkStyles(SpanStyle(color = color.accent, textDecoration = TextDecoration.Underline)),
            table = MaterialTheme.typography.bodyMedium,
        ),
        dimens = markdownDimens(
            tableCellWidth = 148.dp,
            tableCellPadding = 12.dp,
        ),
        imageTransformer = Coil3ImageTransformerImpl,
        components = markdownComponents(
            table = {
                MarkdownTable(
                    content = it.content,
                    node = it.node,
                    style = it.typography.text,
                )
            },
        ),
        modifier = modifier,
    )
}
