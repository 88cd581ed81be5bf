/*
 * Holds every piece of the user-guide screen's composable content as a stored lambda, created once
 * when the object is initialized and handed out through internal getters. Callers therefore get
 * the same function instance on every call instead of a fresh one. The content covers the top
 * bar's back icon and title, an intro card, and four sections: tips, features, backup, and
 * troubleshooting. Section lambdas take a ColumnScope receiver and stack GuideBulletItem or
 * ExpandableGuideRow entries, with a DreamInsetDivider between neighbours.
 */
package com.quatadex.agent.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quatadex.agent.ui.components.kit.DreamInsetDivider

object ComposableSingletons {
	object UserGuideScreenKt {
		/**
		 * The icon comes from the AutoMirrored set, so the arrow flips in right-to-left layouts.
		 * The content description gives screen readers a spoken label, since the icon has no
		 * visible text.
		 */
		private val `lambda$1898314822`: @Composable () -> Unit = {
			Icon(
				imageVector = Icons.AutoMirrored.Filled.ArrowBack,
				contentDescription = "返回",
			)
		}

		/**
		 * This is the screen title, styled with the theme's titleMedium so it follows the app's
		 * typography.
		 */
		private val `lambda$-51765018`: @Composable () -> Unit = {
			Text(
				text = "使用指南与提问技巧",
				style = MaterialTheme.typography.titleMedium,
			)
		}

		/**
		 * The intro card pads its contents by 16dp and puts 6dp between the heading and the body
		 * text.
		 */
		private val `lambda$-48235826`: @Composable () -> Unit = {
			Column(
				modifier = Modifier.padding(16.dp),
				verticalArrangement = Arrangement.spacedBy(6.dp)
			) {
				// The heading uses SemiBold weight and the onSurface colour, while the body below
				// uses onSurfaceVariant. This keeps the heading more prominent than the
				// explanation.
				Text(
					text = "把助手用顺手的秘诀只有一句话",
					fontWeight = FontWeight.SemiBold,
					color = MaterialTheme.colorScheme.onSurface,
					style = MaterialTheme.typography.titleSmall
				)
				Text(
					text = "把它当成坐在你旁边、随时待命的装修业务助理：背景说得越细，它答得越准；第一版不满意别客气，尽管连续追问、让它改到顺手为止。",
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodyMedium
				)
			}
		}

		/**
		 * Three numbered tips are separated by dividers placed only between items, so there are
		 * two dividers for three entries. The receiver is ColumnScope, so this lambda must be
		 * invoked inside a Column.
		 */
		private val `lambda$-1749437257`: @Composable ColumnScope.() -> Unit = {
			GuideBulletItem(
				"1. 需求尽量说细，交代 4 个要素",
				"发消息时尽量顺手带上：① 哪位客户/什么户型面积；② 预算或目前报价；③ 客户的原话、顾虑或现场照片；④ 你想要什么结果（写 3 条微信回复 / 算明细报价 / 梳理待办）。"
			)
			DreamInsetDivider()
			GuideBulletItem(
				"2. 多轮追问不要客气，越聊越贴合",
				"把第一版回复当草稿，随时接着提要求：\n• 「语气再客气一点，短一点方便发微信」\n• 「把工艺和质保理由补充进去」\n• 「按 115 平重新算一版，管理费改成 6%」\n• 「我还有什么漏想的？你先问我几个问题再出方案」"
			)
			DreamInsetDivider()
			GuideBulletItem(
				"3. 懒得打字就按住说话，复杂记录直接发截图",
				"跑工地不方便打字时，直接按住底部话筒说话，松手自动转文字。客户在微信发了一长串要求，直接点输入框左侧「+ → 相册选图」把聊天截图或现场照片发给助手看。"
			)
		}

		/**
		 * Only the first row passes initiallyExpanded = true. The other four rows leave it out and
		 * take whatever default ExpandableGuideRow declares.
		 */
		private val `lambda$822609087`: @Composable ColumnScope.() -> Unit = {
			ExpandableGuideRow(
				title = "客户专属窗口 vs 全局助手（防串户）",
				content = "• 点左上角「≡」打开侧边栏，点「+」为每位客户建一个专属对话窗（填写称呼、小区、电话）。\n• 谈具体某位客户的报价、进度、话术时，务必进入该客户的专属窗口，记忆、报价和文件会自动归档，绝不和其他客户混淆。\n• 问通用装修工艺、市场行情或查所有客户总览时，留在「全局装修助手」窗口即可。",
				initiallyExpanded = true
			)
			DreamInsetDivider()
			ExpandableGuideRow(
				title = "发微信资料 & 导入手机文件",
				content = "• 绑定微信收件 Bot 后，把客户发来的照片、Excel（.xlsx）、PDF 或聊天记录转发过去，App 会先快速收下，等你确认归属哪位客户后再在后台整理进档案。\n• 重要聊天记录建议用手机自带「滚动截长图」转发，能完整保留发言人和时间。\n• 手机本地已有的相册照片或文件夹，可在侧边栏/设置点「导入资料」批量导入。"
			)
			DreamInsetDivider()
			ExpandableGuideRow(
				title = "精准算报价 & 分享 PDF / Excel",
				content = "• 在客户窗口直接口述工程项目、面积、人工/主材单价、损耗率和管理费，助手会自动调用计算器算出明细与总价。\n• 报价卡片生成后，可一键「预览 PDF」「发到微信」或「导出 Excel」。\n• 真正发给客户后，点一下报价卡上的「标为已发送」，系统会把这版金额记为正式报价，后续不会记混。"
			)
			DreamInsetDivider()
			ExpandableGuideRow(
				title = "拍毛坯照画装修意向图",
				content = "• 点聊天输入框左侧「+ → 画装修意向图」（或侧边栏「画意向图」）进入独立工坊。\n• 拍毛坯房照片或从相册选图（最多 2 张），勾选改造部位和风格，或按住说话描述想法，系统会尽量保留原有户型门窗结构生成意向效果图。\n• 生成后支持按住对比原图、分享到微信，或一键发回对应客户聊天窗。"
			)
			DreamInsetDivider()
			ExpandableGuideRow(
				title = "调整字号、深浅主题与语音朗读",
				content = "• 在「设置 → 常用」中可随时切换「标准 / 大 / 特大」三档字号，以及「浅色 / 深色 / 跟随系统」外观主题。\n• 每条助手回复下方都支持「复制」「朗读」「重来」；若希望每次回复自动念出来，可在设置打开「自动朗读回复」。"
			)
		}

		/**
		 * The backup section has a single item, so it needs no divider.
		 */
		private val `lambda$2117027934`: @Composable ColumnScope.() -> Unit = {
			GuideBulletItem(
				"不用手动操心，每 12 小时自动备份到本地",
				"• 你的所有客户档案、聊天记录、报价单、照片和导出文件都保存在手机本地。\n• 软件每 12 小时会自动备份一份压缩包到手机公共目录「Download/DreamFlutterMobile/备份/」，并自动滚动保留最近 6 份（不会占爆存储空间，也不会删除你手动备份的文件）。\n• 后续软件覆盖升级前也会自动加备一次，并内置跨版本数据兼容迁移机制，放心长期投入日常使用。"
			)
		}

		/**
		 * As in the feature section, only the first troubleshooting row is expanded from the
		 * start.
		 */
		private val `lambda$-883520515`: @Composable ColumnScope.() -> Unit = {
			ExpandableGuideRow(
				title = "助手一直显示「思考中…」或卡住没输出",
				content = "1. 直接点击输入框右下角的方形「停止按钮 ■」，会立即中止本次等待。\n2. 中止后可以点击回复下方的「重来」，或补充一句更具体的描述重新发送。\n3. 如多次无响应，请检查手机网络（Wi-Fi / 5G 切换测试），再去「设置 → AI 连接检查」查看线路状态。",
				initiallyExpanded = true
			)
			DreamInsetDivider()
			ExpandableGuideRow(
				title = "AI 连接检查一直转圈或提示失败",
				content = "• 检测过程中如果等待较久，可直接点弹窗中的「停止检测」中止。\n• 若提示文字对话连接失败，通常是中转站临时波动或激活额度异常，稍等 1–2 分钟重试，或联系管理员确认激活状态。"
			)
			DreamInsetDivider()
			ExpandableGuideRow(
				title = "数字记错了 / 弹出硬事实冲突提醒",
				content = "• 当新资料里的预算、面积或报价与旧记录不一致时，界面会弹出确认卡片，点「采用新值」或「保留原值」即可，系统绝不擅自乱改。\n• 你也可以直接在客户窗口说：「把张总的预算改成 20 万，工期改成 90 天」。"
			)
			DreamInsetDivider()
			ExpandableGuideRow(
				title = "还是解决不了，怎么快速求助开发者？",
				content = "• 进入「设置 → 帮助 → 把问题发给开发者」，软件会自动打包最近 7 天的运行日志与自检结果（自动打码隐藏密钥、密码和客户手机号，不泄露隐私），直接微信发给开发者即可快速定位原因。"
			)
		}

		/**
		 * This lambda renders UserGuideContent with both callbacks set to empty lambdas, so those
		 * actions do nothing here. The two lambdas that follow are identical in content but are
		 * separate instances.
		 */
		private val `lambda$1068439999`: @Composable () -> Unit = {
			UserGuideContent({}, {})
		}

		private val `lambda$-455222355`: @Composable () -> Unit = {
			UserGuideContent({}, {})
		}

		private val `lambda$716315219`: @Composable () -> Unit = {
			UserGuideContent({}, {})
		}

		/**
		 * Each getter returns the stored field itself, so repeated calls return the same instance.
		 * Because the fields are private, these getters are the only way to reach the lambdas from
		 * outside the object.
		 */
		internal fun `getLambda$1068439999`(): @Composable () -> Unit = `lambda$1068439999`

		internal fun `getLambda$-455222355`(): @Composable () -> Unit = `lambda$-455222355`

		internal fun `getLambda$716315219`(): @Composable () -> Unit = `lambda$716315219`

		internal fun `getLambda$1898314822`(): @Composable () -> Unit = `lambda$1898314822`

		internal fun `getLambda$-51765018`(): @Composable () -> Unit = `lambda$-51765018`

		internal fun `getLambda$-48235826`(): @Composable () -> Unit = `lambda$-48235826`

		/**
		 * Getters with a ColumnScope receiver type pass that requirement on to the caller, which
		 * must apply the result inside a Column.
		 */
		internal fun `getLambda$-1749437257`():
			@Composable
			ColumnScope.() -> Unit = `lambda$-1749437257`

		internal fun `getLambda$822609087`():
			@Composable
			ColumnScope.() -> Unit = `lambda$822609087`

		internal fun `getLambda$2117027934`():
			@Composable
			ColumnScope.() -> Unit = `lambda$2117027934`

		internal fun `getLambda$-883520515`():
			@Composable
			ColumnScope.() -> Unit = `lambda$-883520515`
	}
}
