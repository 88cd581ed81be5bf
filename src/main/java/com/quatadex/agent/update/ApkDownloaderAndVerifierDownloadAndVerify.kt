package com.quatadex.agent.update

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

/**
 * Requests for the same digest share one in-flight download; later callers wait for its result.
 */
internal class ApkDownloaderAndVerifierDownloadAndVerify(
    private val manifest: UpdateManifest,
    private val verifier: ApkDownloaderAndVerifier,
) {
    suspend operator fun invoke(collector: FlowCollector<ApkDownloadState>) {
        val digest = manifest.sha256.trim().lowercase()
        val pending = CompletableDeferred<ApkDownloadState>()
        // Only the caller whose deferred gets stored runs the download; later callers receive just
        // the last state it emits.
        val existing = verifier.active.putIfAbsent(digest, pending)
        if (existing != null) {
            collector.emit(existing.await())
            return
        }
        try {
            var last: ApkDownloadState? = null
            verifier.download(manifest).collect { state ->
                last = state
                collector.emit(state)
            }
            last?.let { pending.complete(it) }
        } finally {
            // The two-argument remove leaves a newer caller's entry alone. Cancelling makes
            // waiters' await throw if the download did not finish with a state.
            verifier.active.remove(digest, pending)
            pending.cancel()
        }
    }
}
