package com.quatadex.agent.update

import java.io.File

/**
 * Immutable state of an update APK download.
 */
sealed interface ApkDownloadState {
  data class Downloading(val bytesDownloaded: Long, val totalBytes: Long) : ApkDownloadState
  /**
   * Holds the file with its sha256 string; no format is enforced.
   */
  data class Verified(val apkFile: File, val sha256: String) : ApkDownloadState
  data class Failed(val message: String) : ApkDownloadState
}
