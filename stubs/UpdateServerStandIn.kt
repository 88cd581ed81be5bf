// Stand-in for the app's update server (the host behind AppSettings.updateManifestUrl): serves
// version.json, built from the APK file it is given (sha256 and size computed from that file), and
// the APK itself, on 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateServerStandIn(
    private val apk: File,
    private val versionCode: Int,
    private val versionName: String,
    private val minSupportedVersion: Int = 1,
    private val changelog: String = "",
    /** When set, apkUrl names a path that answers 404 and the APK is listed as the fallback. */
    private val primaryFails: Boolean = false,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val manifestUrl: String get() = "http://127.0.0.1:${server.address.port}/version.json"

    init {
        server.createContext("/") { exchange ->
            val body: ByteArray? = when (exchange.requestURI.path) {
                "/version.json" -> manifestJson().toByteArray()
                "/app.apk" -> apk.readBytes()
                else -> null
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
    }

    private fun manifestJson(): String {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val apkUrl = if (primaryFails) "missing.apk" else "app.apk"
        val fallbacks = if (primaryFails) "[\"app.apk\"]" else "[]"
        val notes = changelog.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        return """{"versionCode":$versionCode,"versionName":"$versionName","minSupportedVersion":$minSupportedVersion,""" +
            """"apkUrl":"$apkUrl","sha256":"$sha","apkSizeBytes":${apk.length()},"changelog":"$notes","fallbackApkUrls":$fallbacks}"""
    }

    override fun close() = server.stop(0)
}
