// Stand-in for the part of Android's PackageManager that reads an APK's signing certificates:
// under Robolectric getPackageArchiveInfo(path, GET_SIGNING_CERTIFICATES) finds no signer. This
// shadow parses the archive as Robolectric does, verifies its JAR (v1) signature with the JDK and
// reports the signer. robolectric.properties registers it for every run.
package stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.X509Certificate
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class SignedApkPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val wantsSigners = flags and PackageManager.GET_SIGNING_CERTIFICATES != 0
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
        if (info == null || !wantsSigners) return info
        val signers = jarSigners(File(archiveFilePath)) ?: return null
        val signatures = signers.map { Signature(it.encoded) }.toTypedArray()
        info.signingInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).apply {
                setSignatures(signatures)
                setPastSigningCertificates(signatures)
            }
        }
        return info
    }

    /** The signer certificates shared by every entry, or null when an entry is unsigned or altered. */
    private fun jarSigners(apk: File): List<X509Certificate>? = runCatching {
        JarFile(apk, true).use { jar ->
            var signers: List<X509Certificate>? = null
            for (entry in jar.entries()) {
                if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
                jar.getInputStream(entry).use { it.readBytes() }
                val these = entry.codeSigners?.map { it.signerCertPath.certificates.first() as X509Certificate }
                    ?: return@use null
                if (signers != null && signers != these) return@use null
                signers = these
            }
            signers
        }
    }.getOrNull()
}
