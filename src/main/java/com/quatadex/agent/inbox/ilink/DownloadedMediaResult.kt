/*
 * Holds a downloaded file with its SHA-256 hex digest and byte size.
 */
package com.quatadex.agent.inbox.ilink

import java.io.File

data class DownloadedMediaResult(val file: File, val sha256Hex: String, val byteSize: Long)
