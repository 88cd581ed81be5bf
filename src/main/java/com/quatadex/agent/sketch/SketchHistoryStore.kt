/*
 * Keeps sketch history records as a pretty-printed JSON list in one file, newest first and capped
 * at maxEntries. Reading is lenient: a missing, unreadable, blank or undecodable file gives an
 * empty list, and an undecodable file is first copied aside when possible. append reads strictly,
 * so a corrupt file raises an error instead of being overwritten, and both writers go through the
 * atomic writer. Every public method locks the store instance, and the private helpers rely on
 * that lock.
 */
package com.quatadex.agent.sketch

import com.quatadex.agent.core.storage.AtomicFileWriter
import java.io.File
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SketchHistoryStore(
    private val historyFile: File,
    private val atomicWriter: AtomicFileWriter = AtomicFileWriter(),
    private val maxEntries: Int = MAX_ENTRIES,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    @Synchronized
    fun loadAll(): List<SketchHistoryRecord> = loadAllRaw().filter { record ->
        record.resultFilePath.isNotBlank() && File(record.resultFilePath).isFile
    }

    @Synchronized
    fun loadAllRaw(): List<SketchHistoryRecord> {
        if (!historyFile.isFile) return emptyList()
        val raw = runCatching { historyFile.readText(Charsets.UTF_8) }.getOrNull().orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(SketchHistoryRecord.serializer()), raw)
        }.getOrElse {
            quarantineCorruptFileLocked()
            emptyList()
        }
    }

    @Synchronized
    fun append(record: SketchHistoryRecord): List<SketchHistoryRecord> {
        // The new record goes first, and any older entry with the same id is dropped before
        // truncating. With 200 stored and a new id, the last record falls off.
        val updated = (listOf(record) + loadAllRawStrict().filterNot { it.id == record.id })
            .take(maxEntries)
        writeRecordsLocked(updated)
        return updated.filter { item ->
            item.resultFilePath.isNotBlank() && File(item.resultFilePath).isFile
        }
    }

    @Synchronized
    fun replaceAll(records: List<SketchHistoryRecord>) {
        writeRecordsLocked(records.take(maxEntries))
    }

    private fun loadAllRawStrict(): List<SketchHistoryRecord> {
        if (!historyFile.isFile) return emptyList()
        val raw = historyFile.readText(Charsets.UTF_8)
        if (raw.isBlank()) return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(SketchHistoryRecord.serializer()), raw)
        }.recoverCatching { error ->
            quarantineCorruptFileLocked()
            throw IOException("意向图历史文件损坏，已隔离备份并阻止覆盖原记录", error)
        }.getOrThrow()
    }

    private fun writeRecordsLocked(records: List<SketchHistoryRecord>) {
        val content = json.encodeToString(ListSerializer(SketchHistoryRecord.serializer()), records)
        historyFile.parentFile?.mkdirs()
        atomicWriter.writeText(historyFile, content)
    }

    private fun quarantineCorruptFileLocked() {
        val parent = historyFile.parentFile ?: return
        val quarantineFile = File(parent, "sketch_history.corrupt.${System.currentTimeMillis()}.json")
        runCatching {
            if (historyFile.isFile && !quarantineFile.exists()) {
                historyFile.copyTo(quarantineFile)
            }
        }
    }

    companion object {
        const val HISTORY_FILE_NAME = "sketch_history.json"
        const val MAX_ENTRIES = 200
    }
}
