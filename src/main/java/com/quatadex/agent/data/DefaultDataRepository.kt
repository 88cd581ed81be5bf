/*
 * Supplies the repository's Markdown demo as one fixed Chinese renovation-quote sample holding a
 * wide five-column table, a heading, bullets and inline code.
 */
package com.quatadex.agent.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class DefaultDataRepository : DataRepository {
    /**
     * flowOf emits the constant once and completes, so every collector receives the same text.
     */
    override val markdownDemo: Flow<String> = flowOf(DEFAULT_RENOVATION_MARKDOWN_DEMO)

    companion object {
        /** 示例 Markdown：中文表格 + 排版验收。 */
        val DEFAULT_RENOVATION_MARKDOWN_DEMO: String = """# 装修方案与报价参考示例

以下为某三居室局部改造的 **中文表格与 Markdown 排版** 验收示例，支持宽表格横向滑动查看：

| 施工项目 | 规格与工艺说明 | 单位 | 参考数量 | 预估小计 |
| --- | --- | --- | --- | --- |
| 全屋墙面乳胶漆 | 一底两面环保净味漆，含阴阳角找平 | ㎡ | 185 | ¥11,100 |
| 客厅地砖铺贴 | 800×800 通体大理石瓷砖，含干铺水泥沙浆 | ㎡ | 48 | ¥7,680 |
| 厨房水电改造 | 强弱电分管、PPR 热水管走顶打压验收 | 项 | 1 | ¥8,500 |
| 全屋定制衣柜 | E0 级多层实木板材，含五金阻尼铰链 | ㎡ | 22 | ¥24,200 |

### 现场沟通提示
- 墙面批腻子前需确认基层含水率，避免后期起皮开裂。
- 最终报价以客户确认后的工程量与 `quote_calculate` 工具核算结果为准。"""
    }
}
