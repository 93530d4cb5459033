/*
 * Picks the pinned roots out of the platform trust store. Each accepted issuer is hashed, and
 * those whose fingerprint is in the set are kept. The list is empty when none of them are
 * installed.
 */
package fi.selbenix.common.urldownload

import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * SHA-256 fingerprints of the root certificates that appdata hosts are pinned to.
 */
private val PINNED_SHA256_FINGERPRINTS = setOf(
    "96BCEC06264976F37460779ACF28C5A7CFE8A3C0AAE11A8FFCEE05C0BDDF08C6", // ISRG Root X1
    "69729B8E15A86EFC177A57AFB7171DFC64ADD28C2FCA8CF1507E34453CCB1470", // ISRG Root X2
    "CB3CCBB76031E5E0138F8DD39A23F9DE47FFC35E43C1144CEA27D46A5AB1CB5F", // DigiCert Global Root G2
    "8ECDE6884F3D87B1125BA31AC3FCB13D7016DE7F57CC904FE1CB97C6AE98196E", // Amazon Root CA 1
    "D947432ABDE7B7FA90FC2E6B59101B1280E0E1C7E4E40FA3C6887FFF57A7F4CF", // GTS Root R1
)

/**
 * The certificates of the platform's trust store whose fingerprint is pinned.
 */
fun certificatesMatchingFingerprints(): List<X509Certificate> {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the platform's default trust store; the cast selects
    // that init overload.
    factory.init(null as KeyStore?)
    // first() throws if the factory gives no X509TrustManager.
    val trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    return trustManager.acceptedIssuers.filter { sha256Fingerprint(it) in PINNED_SHA256_FINGERPRINTS }
}

private fun sha256Fingerprint(certificate: X509Certificate): String =
    MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02X".format(it) }
