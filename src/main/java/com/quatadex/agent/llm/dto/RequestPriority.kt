package com.quatadex.agent.llm.dto

/**
 * Priority lane for model calls.
 */
enum class RequestPriority { FOREGROUND, BACKGROUND }
