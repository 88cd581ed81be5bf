/*
 * Keeps a bounded, oldest-first queue of iLink protocol trace entries in memory, mirrors it to a
 * JSON-lines file and publishes a newest-first copy through a StateFlow. Construction reloads the
 * file and sanitizes each entry again, rewriting the file when stored token arrays still need
 * redaction. Each record call sanitizes its input outside the lock. Under the lock it then assigns
 * a sequence number, evicts the oldest entry at capacity, rewrites the whole file and takes a
 * snapshot; the flow update and log line come after the lock is released.
 */
package com.quatadex.agent.inbox.ilink

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.SystemWallClock
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.core.log.LogSanitizer
import com.quatadex.agent.core.log.replaceLogFileAtomically
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * 内存 [ILinkProtocolTrace] 滚动缓冲区 + 磁盘持久化。
 * 记录已经过 [ILinkRedactor] / [ILinkProtocolTrace]；此处再做 [LogSanitizer]，双保险进磁盘。
 */
class ILinkRawLogBuffer(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val clock: Clock = SystemWallClock,
    private val appLogger: AppLogger? = null,
    private val persistFile: File? = null,
    private val json: Json = defaultJson,
) {
    /**
     * Guards entries, nextSeq and file writes; the flow value is set outside it.
     */
    private val lock = Any()
    private val entries = ArrayDeque<ILinkRawLogEntry>(maxEntries)
    /**
     * After loading, this continues from the highest persisted seq.
     */
    private var nextSeq: Long = 1L

    private val _entriesFlow = MutableStateFlow<List<ILinkRawLogEntry>>(emptyList())
    /** 最新一条在 index 0（与磁盘 jsonl 末行一致）。 */
    val entriesFlow: StateFlow<List<ILinkRawLogEntry>> = _entriesFlow.asStateFlow()

    init {
        // Runs during construction without taking the lock.
        loadPersistedLocked()
    }

    /**
     * 记录一条协议追踪（已经过 ILinkProtocolTrace 脱敏；此处再 LogSanitizer 双保险）。
     */
    fun record(trace: ILinkProtocolTrace) {
        val safeEndpoint = ILinkRedactor.redactUrl(LogSanitizer.sanitize(trace.endpoint))
        val safeJson = sanitizePayload(trace.redactedJson)
        val timestamp = clock.nowMillis()
        val newEntry: ILinkRawLogEntry
        val snapshot: List<ILinkRawLogEntry>
        synchronized(lock) {
            newEntry = ILinkRawLogEntry(
                seq = nextSeq++,
                timestampMillis = timestamp,
                direction = trace.direction,
                endpoint = safeEndpoint,
                httpStatus = trace.httpStatus,
                sanitizedJson = safeJson,
            )
            // Keeps the size at most maxEntries: with 200 entries held, the next record drops the
            // oldest one first.
            if (entries.size >= maxEntries) {
                entries.removeFirst()
            }
            entries.addLast(newEntry)
            // Taken inside the lock, so the published list matches what this call wrote to disk.
            snapshot = entries.reversed()
            // The whole file is rewritten on each record, not appended to.
            persistLocked(entries)
        }
        _entriesFlow.value = snapshot
        appLogger?.i(
            component = "iLinkTrace",
            message = buildString {
                append(newEntry.direction)
                append(' ')
                append(newEntry.endpoint)
                append(" status=")
                append(newEntry.httpStatus)
                append(" body=")
                // The log line caps the body at 320 characters, while the stored entry keeps up to
                // 4000 plus a marker.
                append(newEntry.sanitizedJson.take(320))
            },
        )
    }

    /** 最新在前的快照。 */
    fun snapshotNewestFirst(): List<ILinkRawLogEntry> = synchronized(lock) {
        entries.reversed()
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
            // Leaves an empty file on disk rather than deleting it.
            persistLocked(emptyList())
        }
        _entriesFlow.value = emptyList()
    }

    private fun sanitizePayload(raw: String): String {
        val redacted = ILinkRedactor.redactJson(raw)
        val sanitized = LogSanitizer.sanitize(redacted)
        // A 5000-character payload becomes its first 4000 characters plus "...<truncated>".
        return if (sanitized.length > MAX_JSON_PREVIEW_CHARS) {
            sanitized.take(MAX_JSON_PREVIEW_CHARS) + "...<truncated>"
        } else {
            sanitized
        }
    }

    private fun loadPersistedLocked() {
        val file = persistFile ?: return
        if (!file.isFile) return
        // Any read failure is swallowed; entries added before the failure stay, but nextSeq and
        // the flow keep their initial values.
        runCatching {
            var rewriteNeeded = false
            file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    if (line.isBlank()) continue
                    val entry = runCatching {
                        json.decodeFromString<ILinkRawLogEntry>(line)
                    }.getOrNull()
                    if (entry == null) {
                        // Lines that fail to decode are dropped. If such a line holds token arrays
                        // that redaction would change, the file is rewritten without it.
                        if (line.contains("local_token_list", ignoreCase = true)) {
                            // Unescapes quotes so that token arrays embedded in escaped JSON
                            // strings match the redaction.
                            val normalizedLine = line.replace("\\\"", "\"")
                            if (LogSanitizer.redactLocalTokenArrays(normalizedLine) != normalizedLine) {
                                rewriteNeeded = true
                            }
                        }
                        continue
                    }
                    val sanitizedJson = LogSanitizer.redactLocalTokenArrays(entry.sanitizedJson)
                    if (sanitizedJson != entry.sanitizedJson) {
                        rewriteNeeded = true
                    }
                    // If the file holds more lines than maxEntries, only the last maxEntries
                    // survive.
                    if (entries.size >= maxEntries) entries.removeFirst()
                    entries.addLast(
                        entry.copy(
                            endpoint = ILinkRedactor.redactUrl(LogSanitizer.sanitize(entry.endpoint)),
                            sanitizedJson = sanitizePayload(sanitizedJson),
                        ),
                    )
                }
            }
            if (rewriteNeeded) {
                persistLocked(entries)
            }
            // An empty load gives 1; persisted seqs 5 through 204 give 205.
            nextSeq = (entries.maxOfOrNull { it.seq } ?: 0L) + 1L
            _entriesFlow.value = entries.reversed()
        }
    }

    private fun persistLocked(current: Iterable<ILinkRawLogEntry>) {
        val file = persistFile ?: return
        runCatching {
            // Write failures are swallowed; the in-memory state stays updated regardless.
            replaceLogFileAtomically(file) { writer ->
                current.forEach { entry ->
                    writer.write(json.encodeToString(entry))
                    writer.write("\n")
                }
            }
        }
    }

    companion object {
        const val DEFAULT_MAX_ENTRIES: Int = 200
        const val MAX_JSON_PREVIEW_CHARS: Int = 4_000

        private val defaultJson = Json {
            // Lets lines carrying extra fields still decode.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
