/*
 * Turns free-text renovation requests, picked area presets and an optional style into a Chinese
 * image-generation prompt and a short title. buildPrompt joins the non-empty style, area and
 * request parts, then wraps them in a template that differs when site photos are supplied.
 * buildTitle prefers the request's first line and otherwise builds a title from style and first
 * area. Inputs are not checked against the preset lists.
 */
package com.quatadex.agent.sketch

object RenovationPromptBuilder {

    val AREA_PRESETS = listOf(
        "双眼皮无主灯吊顶",
        "悬浮边吊+灯带",
        "电视背景墙",
        "定制满墙衣柜",
        "L型/U型橱柜",
        "卫生间干湿分离",
        "阳台封窗+洗衣柜",
        "全屋通铺柔光砖",
    )

    val STYLE_PRESETS = listOf(
        "现代简约",
        "奶油风",
        "原木风",
        "新中式",
        "轻奢风",
    )

    fun buildPrompt(
        userPrompt: String,
        selectedAreas: Set<String> = emptySet(),
        selectedStyle: String? = null,
        hasReferenceImages: Boolean = false,
    ): String {
        val cleanPrompt = userPrompt.trim()
        // Blank area names are dropped, and the join follows the set's iteration order.
        val areaText = selectedAreas.filter { it.isNotBlank() }.joinToString("、")
        val styleText = selectedStyle?.trim().orEmpty()
        val segments = buildList {
            if (styleText.isNotEmpty()) add("装修风格：$styleText")
            if (areaText.isNotEmpty()) add("改造部位：$areaText")
            if (cleanPrompt.isNotEmpty()) add("具体要求：$cleanPrompt")
        }.joinToString("；")
        // With no style, area or text, callers get "" rather than a template with an empty tail.
        if (segments.isBlank()) return ""

        // The photo template tells the model to keep the existing structure, openings and camera
        // angle and change only the listed areas.
        return if (hasReferenceImages) {
            "严格保留上传现场照片中的原始房屋结构、承重柱梁、门窗位置、层高比例与相机拍摄角度，仅按以下要求对指定区域进行真实写实的家装室内效果渲染，保持自然采光与合理施工尺度，不凭空增减门窗或更改户型格局：$segments。"
        } else {
            "请生成一张真实写实的室内家装意向效果图，自然采光、施工比例合理、材质纹理清晰：$segments。"
        }
    }

    fun buildTitle(
        userPrompt: String,
        selectedAreas: Set<String>,
        selectedStyle: String?,
        hasReferenceImages: Boolean,
    ): String {
        val firstLine = userPrompt.trim().lineSequence().firstOrNull().orEmpty().trim()
        // The user prompt was trimmed first, so the first line is non-blank whenever the prompt is
        // non-blank.
        if (firstLine.isNotEmpty()) return firstLine.take(18)

        // Only one area is used, picked by the set's iteration order.
        val primaryArea = selectedAreas.firstOrNull().orEmpty()
        val base = buildString {
            append(if (hasReferenceImages) "实景改造：" else "")
            append(selectedStyle.orEmpty())
            append(primaryArea)
        }.trim()
        // Example: no text, photos present, style 奶油风, area 电视背景墙 gives 实景改造：奶油风电视背景墙, which is 13
        // characters and so stays under the 20 cap.
        return base.ifEmpty {
            if (hasReferenceImages) "现场图装修改造" else "装修意向示意图"
        }.take(20)
    }
}
