package com.quatadex.agent.tools

/**
 * Marker interface allowing tools to attach arbitrary structured UI payloads
 * to a [ToolResult] / [ToolExecutionOutcome].
 */
interface ToolDisplay
