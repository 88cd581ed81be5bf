package com.quatadex.agent.app.di

import com.quatadex.agent.debug.VariantDebugTools
import org.koin.core.module.Module

/**
 * Koin-модули, из которых собирается граф зависимостей приложения.
 */
val allAppModules: List<Module> = listOf(
    coreModule,
    logModule,
    dataModule,
    llmModule,
    chatModule,
    compactionModule,
    memoryModule,
    kbModule,
    toolsModule,
    quoteModule,
    inboxModule,
    updateModule,
    uiModule,
    // Variant-specific debug tools.
    VariantDebugTools.koinModule,
)
