/*
 * Builds a static, scrollable help page in Compose that never calls a model and never touches
 * conversation state. UserGuideScreen turns a copy request into a clipboard write plus a toast,
 * then hands everything else to UserGuideContent. UserGuideContent lays out five titled sections
 * under a top bar. Those sections use three private row builders: plain bullet items, rows that
 * fold and unfold, and prompt comparison cards. The only data passed in is the PROMPT_EXAMPLES
 * list, and the only state is the scroll position and each foldable row's expanded flag.
 */
package com.quatadex.agent.ui.guide

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatadex.agent.ui.components.kit.DreamListGroup
import com.quatadex.agent.ui.components.kit.DreamListGroupDivider
import com.quatadex.agent.ui.components.kit.DreamSectionLabel
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.theme.DreamSpacing
import com.quatadex.agent.ui.theme.localDreamColors

/**
 * 「用户指南」详情页。
 *
 * 结构：
 *  1. 顶部介绍卡
 *  2. 一、怎么和助手对话最出效果
 *  3. 二、提问示范（点击可复制范例）
 *  4. 三、日常功能怎么操作
 *  5. 四、数据安全与每 12 小时自动备份
 *  6. 五、遇到问题怎么排查解决
 *
 * 这个页面不调大模型、不注入对话上下文：范例文本通过 onCopyPrompt 写入剪贴板，供在对话页提问时直接用。
 */

internal const val TEST_TAG_USER_GUIDE_SCREEN = "user_guide_screen"
/**
 * Both tags are internal so tests in this module can find the page root (on the Scaffold) and the
 * back button (on the IconButton) without matching on the Chinese text.
 */
internal const val TEST_TAG_BTN_USER_GUIDE_BACK = "btn_user_guide_back"

/** §二 提问示范串（点击复制，回到对话页自己改细节再发送）。 */
private val PROMPT_EXAMPLES = listOf(
    PromptExamplePair(
        sceneTitle = "场景 1：客户嫌贵，要马上回复微信",
        weakPrompt = "客户嫌贵怎么回？",
        strongPrompt = "张总觉得 800×800 贴砖人工 68 元/平比外面贵，其实我们含了基层找平、水平校平和空鼓包修。请给我 3 条语气真诚、不卑不亢、能直接发微信的回复。",
        whyBetter = "讲清了「具体项目、单价争议、自家工艺优势和期望语气」，助手立刻能写出贴合现场的话术。",
    ),
    PromptExamplePair(
        sceneTitle = "场景 2：给客户算准确报价并导出报价单",
        weakPrompt = "算个客餐厅报价",
        strongPrompt = "帮我算客餐厅报价：地砖铺贴 45 平（人工 65 元/平、主材 120 元/平、损耗 5%），双眼皮吊顶 28 米（160 元/米），管理费 8%，算完生成明细报价卡。",
        whyBetter = "写明面积、单价、损耗和管理费，助手会调用计算器精确核算，绝不瞎猜心算。",
    ),
    PromptExamplePair(
        sceneTitle = "场景 3：复杂情况拿不准，让助手先追问你",
        weakPrompt = "这个客户接下来怎么办？",
        strongPrompt = "帮我复盘这位客户的进展、已承诺事项和卡点，给我下一步 3 天行动清单。如果还缺关键信息，先列 3 个问题问我，我补完你再出方案。",
        whyBetter = "主动邀请助手反向追问，能把你脑子里的零散现场信息一步步问清楚，方案准确度翻倍。",
    ),
)

/**
 * Holds the platform side effect so that UserGuideContent stays free of Context. The previews at
 * the end of the file call UserGuideContent directly with no-op lambdas and never reach the
 * clipboard.
 */
@Composable
fun UserGuideScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The copy lambda is remembered with the context as its key, so it is rebuilt only when the
    // context changes. Every recomposition therefore passes the same lambda instance down to the
    // cards.
    val context = LocalContext.current
    // 复制范例到剪贴板；用户回对话页自己改细节再发送。
    val onCopyPrompt: (String) -> Unit = remember(context) {
        { text ->
            val clipboard = context.getSystemService(
                Context.CLIPBOARD_SERVICE,
            ) as ClipboardManager
            // setPrimaryClip replaces whatever the clipboard held before. The "guide_prompt"
            // string is only the ClipData label; the pasted content is the text argument alone.
            clipboard.setPrimaryClip(ClipData.newPlainText("guide_prompt", text))
            // The toast is the only feedback on this page that the copy happened, because the page
            // itself does not change.
            Toast.makeText(context, "已复制范例，回到对话粘贴修改即可发送", Toast.LENGTH_SHORT).show()
        }
    }
    // Passes onBack and modifier through unchanged; navigation is left to the caller.
    UserGuideContent(
        onBack = onBack,
        onCopyPrompt = onCopyPrompt,
        modifier = modifier,
    )
}

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are marked experimental in
 * Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserGuideContent(
    onBack: () -> Unit,
    onCopyPrompt: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scroll state drives both the content's verticalScroll and the divider flag. Wrapping the
    // check in derivedStateOf means readers are notified only when the result flips. Scrolling
    // from 0 to 1 px turns it true, scrolling from 1 to 300 px changes nothing, and returning to 0
    // turns it false again, so the top bar does not recompose on every pixel.
    val scrollState = rememberScrollState()
    // 滚动时才显示顶栏分隔线
    val showDivider by remember { derivedStateOf { scrollState.value > 0 } }
    // The hairline color for the divider comes from the app's own color set, not the Material
    // scheme.
    val dreamColors = localDreamColors.current
    // The same background is used for the TopAppBar container and the Scaffold container, so the
    // bar blends into the page. Only the divider separates them once the content has scrolled.
    val pageBg = MaterialTheme.colorScheme.background

    // In the content Column, the Scaffold padding is applied before verticalScroll so that
    // scrolled text stays below the bar. The horizontal and 12 dp padding is applied after
    // verticalScroll, so it scrolls together with the content instead of staying fixed at the
    // edges.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag(TEST_TAG_USER_GUIDE_SCREEN),
        topBar = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The title and back icon both use onSurface on the page background, which keeps
                // them readable in both light and dark themes.
                TopAppBar(
                    title = { Text("用户指南") },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.testTag(TEST_TAG_BTN_USER_GUIDE_BACK),
                        ) {
                            // The auto-mirrored arrow flips horizontally in right-to-left layouts.
                            // The contentDescription gives screen readers a label for the back
                            // button.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "返回",
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = pageBg,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                )
                // The divider only exists while the content is scrolled away from the top. At rest
                // the bar and the page read as one surface.
                if (showDivider) {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = dreamColors.hairline,
                    )
                }
            }
        },
        containerColor = pageBg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .padding(
                    horizontal = DreamSpacing.pageHorizontal,
                    vertical = 12.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(DreamSpacing.sectionGap),
        ) {

            // 顶部介绍卡
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceContainerLow,
                shape = MaterialTheme.shapes.medium,
            ) {
                // The intro card states that this page is an instruction guide and not an
                // assistant reply, so users do not mistake it for chat output.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = "用户指南",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = "这里是操作指南，不是 AI 回复",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // §一 怎么和助手对话最出效果
            Column(modifier = Modifier.fillMaxWidth()) {
                // Section one uses plain bullet items, which are always fully visible and have no
                // click behavior.
                DreamSectionLabel("一、怎么和助手对话最出效果")
                DreamListGroup {
                    GuideBulletItem(
                        title = "算报价",
                        body = "「张总 800×800 贴砖每平 68 元，帮我算一下」——讲明客户、项目和单价，助手会精确算出总价。",
                    )
                    // Dividers go only between items, so four items in a group get three dividers.
                    // The same pattern is repeated in every group below.
                    DreamListGroupDivider()
                    GuideBulletItem(
                        title = "回微信 / 写话术",
                        body = "「客户说我们太贵怎么回？」——把客户的原话丢进来，助手给出几条可直接发送的回复。",
                    )
                    DreamListGroupDivider()
                    GuideBulletItem(
                        title = "看客户、记要点",
                        body = "「总结张总这两天微信变动」「帮我记好李总的施工地址和联系方式」——助手会把要点归档到客户档案。",
                    )
                    DreamListGroupDivider()
                    GuideBulletItem(
                        title = "算多个项目选哪个",
                        body = "「客户想铺地砖或吊顶，面积差不多，帮我比较一下」——助手分别按你的单价逐项核算，再横向给出哪种更划算的结论，准确度远高于心算。",
                    )
                }
            }

            // §二 提问示范（范例可点击复制，教"问得具体才能算得准"）
            Column(modifier = Modifier.fillMaxWidth()) {
                DreamSectionLabel("二、提问示范（点击可复制范例）")
                // The comparison cards sit in their own 10 dp spaced column instead of a list
                // group, because each card draws its own Surface.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each card receives a lambda that captures its own pair. Tapping copy on the
                    // second card therefore copies only the second strongPrompt. The weak prompt
                    // is never copied.
                    PROMPT_EXAMPLES.forEach { pair ->
                        PromptComparisonCard(
                            pair = pair,
                            onCopyStrong = { onCopyPrompt(pair.strongPrompt) },
                        )
                    }
                }
            }

            // 三：日常功能怎么操作（每条独立展开）
            Column(modifier = Modifier.fillMaxWidth()) {
                DreamSectionLabel("三、日常功能怎么操作")
                DreamListGroup {
                    // This is the only row in the section that opens expanded. The rows after it
                    // fall back to the default of collapsed.
                    ExpandableGuideRow(
                        title = "用报价单给客户报工程总价",
                        body = "进「报价单」点「新建报价单」，选客户、选模板，系统会带出该项目的工艺清单。填每项工程的面积和单价、名称和计价参数一键抄过来报价即可精准确价，老板审批完就能导出发给客户。",
                        initiallyExpanded = true,
                    )
                    DreamListGroupDivider()
                    ExpandableGuideRow(
                        title = "城市报价：按城市自动调价",
                        body = "「设置 → 城市报价」先维护各城市的人工 / 主材 / 单价系数。在「报价单」里点「城市报价」，选城市、填面积和工艺定额、选一项系数做乘数，系统按城市系数 × 工艺定额自动算出单价和总价。不用手算，直接出报价草稿，选一项 × 后价格自动联动；算好后点「插入报价单」，单价会写入报价单对应工艺行，面积自动同步，顺手把城市系数据另存为「预算」进专家档案、在「报价单」可复用取出预算；算完点「复制参数回对话」，发给助手追问深化。重新进入城市报价显示上次的报价草稿。若使用 WebClaw，切换回web后会导入一份完整项目（不设数量上限）。",
                    )
                    DreamListGroupDivider()
                    ExpandableGuideRow(
                        title = "图片能看不能生成，整理图用「报价单」看",
                        body = "AI 图片只能识别与看懂（和 AI 说「看看这张图」，能说出「这是卫生间 6.5㎡」之类内容）。促单图、整理图需要你自己找（相册拍/微信截图）。报价单封面用内置的 3 套报价图；想先看看款式可发对话让 Hermes 按推荐风格预览草稿，看准后插入预览即可进 PS 标注；带应收单价的工艺行点封面按钮自动取样应收。想用自己拍的图先进 PS 标注再插入即可。",
                    )
                    DreamListGroupDivider()
                    // With no initiallyExpanded argument, this row starts collapsed until it is
                    // tapped.
                    ExpandableGuideRow(
                        title = "删除会自动确认",
                        body = "删除客户、记录、预算等操作，助手会先停下来问你，等你确认后才会执行。",
                    )
                }
            }

            // 四：数据安全与自动备份
            Column(modifier = Modifier.fillMaxWidth()) {
                // Section four uses bullet items rather than foldable rows, so all of its text is
                // visible without any taps.
                DreamSectionLabel("四、数据安全与每 12 小时自动备份")
                DreamListGroup {
                    GuideBulletItem(
                        title = "手动备份",
                        body = "「设置 → 数据备份」点「备份到手机」会导出到「下载/QuataDex」，散件 JSON + 飞书文档都一并导出。",
                    )
                    DreamListGroupDivider()
                    GuideBulletItem(
                        title = "自动备份",
                        body = "应用会每 12 小时自动把所有客户档案（含知识里程碑）、对话记录、报价预算和配置导出到「下载/QuataDex/auto」，同时备份最新 3 条就可以了，不用时刻关注这个问题。",
                    )
                    DreamListGroupDivider()
                    GuideBulletItem(
                        title = "存全方位数据到飞书表格/飞书云文档",
                        body = "①创建飞书应用并授权表格操作，地址如下image.png 填充 ID 后点「创建飞书表格」。\n②可在手动备份传一份至飞书云文档，肉眼可视化更清晰。③支持从飞书表格恢复全部数据。换设备时输入飞书表格 ID 即可取回全部数据。",
                    )
                }
            }

            // 五：遇到问题怎么排查解决
            Column(modifier = Modifier.fillMaxWidth()) {
                // Section five also uses bullet items. Its text refers to settings screens by name
                // only, and nothing on this page navigates to them.
                DreamSectionLabel("五、遇到问题怎么排查解决")
                DreamListGroup {
                    GuideBulletItem(
                        title = "模型不顺：助手没回复 / 提示网络错误",
                        body = "先看「设置 → 配置 Hermes」里的 Key 和模型名是否填对，连接提供商（如点「测试连接」）确认能通；再看顶部菜单里「网络链接状态」能否连上。没配 Key 时顶部菜单也禁用，得先到设置填好。",
                    )
                    DreamListGroupDivider()
                    GuideBulletItem(
                        title = "聊天特别卡：一条消息要转好几秒",
                        body = "消息过多时加载会变慢属正常。先点「新建会话」另开一个聊天，老对话里点「压缩」把太长的对话整理一下再继续。要彻底清空某段对话可点「清除」。还卡就去「设置 → 清理调试日志」删掉历史 JSON 释放占用。",
                    )
                    DreamListGroupDivider()
                    GuideBulletItem(
                        title = "话术 / 心得加载很慢",
                        body = "同样是消息多的原因。在「设置」引擎切换后都会自动清理话术 / 心得数据（增加存储，记住这个数据松了就看一眼话术 / 心得）。手机版最多保留最近 5 条会话（约 100 条消息），再多就只保留最新的，电脑基本不影响。",
                    )
                    DreamListGroupDivider()
                    GuideBulletItem(
                        title = "图片生成后模糊 / 文字对不上",
                        body = "请使用镜子模式无损生成，保证照片的还原度。数据来自城市报价：先在「城市报价」里把面积、定额、系数算顺，点「插入报价单」后数据进单价，回报价单用它插图才准。旧报价不匹配可编辑刷新后数据校准。",
                    )
                }
            }

            // 底部留白
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/** 一条要点（标题加粗 + 一句说明，供"对话最出效果"等咨询式分组用）。 */
@Composable
private fun GuideBulletItem(title: String, body: String) {
    // The 16/14 dp padding matches ExpandableGuideRow, so both row kinds line up when they sit in
    // the same kind of list group.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title uses bodyLarge at medium weight on onSurface, and the body uses the smaller,
        // dimmer onSurfaceVariant style. This gives the same hierarchy as the foldable rows.
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * 可展开操作行：点击整行折叠/展开，展开后显示说明。
 */
@Composable
private fun ExpandableGuideRow(
    title: String,
    body: String,
    initiallyExpanded: Boolean = false,
) {
    // rememberSaveable keeps the flag across configuration changes and saved-state restoration.
    // Because title is the key, a row whose title changes starts over from initiallyExpanded.
    // initiallyExpanded is read only when the state is first created, so changing the argument
    // later has no effect on a row that already exists.
    val expanded = rememberSaveable(title) { mutableStateOf(initiallyExpanded) }
    // clickable comes before padding, so the touch area includes the padding. The click covers the
    // whole column, including the body, so tapping the expanded text folds the row again.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded.value = !expanded.value }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes the remaining width, which keeps the icon pinned to the right edge
            // and lets long titles wrap instead of pushing the icon out.
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
            // The icon and its contentDescription both read the same flag, so what is drawn and
            // what a screen reader announces always match the state.
            Icon(
                imageVector = if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded.value) "收起" else "展开",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // AnimatedVisibility uses its default enter and exit transitions, so the body grows and
        // fades in on expand, and shrinks and fades out on collapse.
        AnimatedVisibility(visible = expanded.value) {
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/** §二 单条提问示范：场景标题 + 偏模糊提法 + 推荐提法（可复制）+ 一句为什么更准确。 */
@Composable
private fun PromptComparisonCard(
    pair: PromptExamplePair,
    onCopyStrong: () -> Unit,
) {
    // The accent color is read once at the top and shared by the copy icon and the label.
    val extra = localDreamColors.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = pair.sceneTitle,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The weak prompt is shown only as small dimmed text inside corner quotes and offers
            // no action.
            Text(
                text = "偏模糊：「${pair.weakPrompt}」",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // 推荐提法：淡色卡突出显示
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceContainer,
                shape = RoundedCornerShape(12.dp),
            ) {
                // The display adds a label in front of strongPrompt, but the copy callback passes
                // pair.strongPrompt without that label, so the pasted text is the prompt alone.
                Text(
                    text = "推荐这样问：${pair.strongPrompt}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(12.dp),
                )
            }
            Text(
                text = pair.whyBetter,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Arrangement.End places the single copy button at the card's right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The reduced content padding keeps the button compact under the explanation line
                // while still giving it a touch target.
                TextButton(
                    onClick = onCopyStrong,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    // The icon and the text both carry the accent tint so they read as one
                    // control. The contentDescription covers the icon for screen readers.
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = "复制范例",
                        tint = extra.accent,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "复制范例去问",
                        style = MaterialTheme.typography.labelLarge,
                        color = extra.accent,
                    )
                }
            }
        }
    }
}

// ——— 只读预览 ———

@androidx.compose.ui.tooling.preview.Preview(
    name = "用户指南.明亮",
    showBackground = true,
    locale = "zh",
)
@Composable
private fun UserGuideLightPreview() {
    // The light preview fixes darkTheme to false. Its empty lambdas make both the back and copy
    // taps do nothing.
    QuataDexTheme(darkTheme = false) {
        UserGuideContent(onBack = {}, onCopyPrompt = {})
    }
}

@androidx.compose.ui.tooling.preview.Preview(
    name = "用户指南.暗色",
    showBackground = true,
    locale = "zh",
)
@Composable
private fun UserGuideDarkPreview() {
    // This preview is the same content with darkTheme set to true, for checking surfaces, hairline
    // and accent colors on the dark palette.
    QuataDexTheme(darkTheme = true) {
        UserGuideContent(onBack = {}, onCopyPrompt = {})
    }
}

/**
 * Text renders at 1.3 times the normal size here, which shows how weighted titles wrap next to the
 * fixed 20 dp and 16 dp icons.
 */
@androidx.compose.ui.tooling.preview.Preview(
    name = "用户指南.大字号",
    showBackground = true,
    locale = "zh",
    fontScale = 1.3f,
)
@Composable
private fun UserGuideLargeFontPreview() {
    // No darkTheme argument is given, so this preview follows whatever default QuataDexTheme
    // applies. Only the 1.3 font scale differs from the other previews.
    QuataDexTheme {
        UserGuideContent(onBack = {}, onCopyPrompt = {})
    }
}
