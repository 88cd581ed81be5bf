@file:JvmName("MemoryWriterKt")

package com.quatadex.agent.memory

import java.util.UUID

/**
 * 生成一个新的批次 id。
 */
fun newBatchId(): String = UUID.randomUUID().toString()
