/*
 * Turns debug settings on or off from a signed token that arrives in an intent URI. didReceiveJwt
 * only stores the raw token in preferences. setDebugModeIfNeeded later reads it back, verifies its
 * signature against the bundled EC public key, extracts the claims and requires the application id
 * to match the package name. Only a token with debug_mode true and a future expiration enables
 * alpha build mode and disables certificate pinning; any other outcome turns both off.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log

import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts

import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date

import org.spongycastle.jce.provider.BouncyCastleProvider

@SuppressLint("ApplySharedPref")
internal object DebugMode {
    init {
        // Registers the SpongyCastle provider used for the ECDSA key factory
        Security.addProvider(BouncyCastleProvider())
    }

    /**
     * Preference key under which the still unverified token is stored; a newly received token
     * overwrites the previous one.
     */
    private const val DEBUG_MODE_JWT_KEY = "DebugMode.jwt"

    // Public key used in decoding JWT for turning on debug modes.
        private const val PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\n" +
            "MT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA=="

    /**
     * Parses and verifies a signed JWT, returning null if it is invalid.
     */
    private fun decodeJwt(publicKey: String, token: String): Jws<Claims>? {
        // Key parsing also happens inside the try, so a bad key, a malformed token or a failed
        // signature check all end in a logged null.
        return try {
            Jwts.parser()
                .setSigningKey(ecPubKeyFromString(publicKey))
                .parseClaimsJws(token)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    @JvmStatic
    fun didReceiveJwt(preferences: SharedPreferences, intent: Intent): Boolean {
        return saveDebugModeSettingsFromIntent(intent, preferences)
    }

    private fun ecPubKeyFromString(publicKeyString: String): ECPublicKey {
        val kf = KeyFactory.getInstance("ECDSA", "SC")
        // The string holds a Base64 X.509 SubjectPublicKeyInfo encoding, which is the form
        // X509EncodedKeySpec expects.
        val encoded: ByteArray = Base64.decode(publicKeyString, Base64.DEFAULT)
        val pubKeySpec = X509EncodedKeySpec(encoded)
        return kf.generatePublic(pubKeySpec) as ECPublicKey
    }

    /**
     * Accepts only a URI whose host is set and that carries a token query parameter, so token=abc
     * stores abc. Anything else returns false and leaves preferences untouched. The token is not
     * verified here.
     */
    private fun saveDebugModeSettingsFromIntent(intent: Intent, preferences: SharedPreferences): Boolean {
        val data: Uri = intent.data ?: return false
        if (data.host != "set") return false
        val token = data.getQueryParameter("token") ?: return false
        // commit writes synchronously, so the token is stored before true is returned; the lint
        // suppression on the object covers this.
        preferences.edit()
            .putString(DEBUG_MODE_JWT_KEY, token)
            .commit()
        return true
    }

    internal data class DebugModeSettings(
        val expirationDate: Date,
        val debugModeEnabled: Boolean,
        val applicationId: String
    ) {
        companion object {
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                return try {
                    // A missing or wrongly typed debug_mode or application_id claim makes a cast
                    // throw, which is caught and yields null.
                    DebugModeSettings(
                        expirationDate = jwt.body.expiration,
                        debugModeEnabled = jwt.body.get("debug_mode") as Boolean,
                        applicationId = jwt.body.get("application_id") as String
                    )
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
            }
        }
    }

    internal fun decodeDebugModeSettings(context: Context, token: String?): DebugModeSettings? {
        return token?.let {
            // A null token, failed verification, bad claims or an application id other than this
            // package each give null, so a token issued for another app has no effect here.
            decodeJwt(PUBLIC_KEY, token)?.let { jws -> DebugModeSettings.from(jws) }?.let { settings ->
                if (settings.applicationId == context.packageName) settings else null
            }
        }
    }

    /**
     * Turn on debug modes in runtime if it is allowed in settings.
     */
    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val token = preferences.getString(DEBUG_MODE_JWT_KEY, null)
        val debugModeSettings = decodeDebugModeSettings(context, token)
        val valid = debugModeSettings?.debugModeEnabled ?: false
        // With no valid settings the expiration falls back to 0, which is never in the future.
        val expirationDate = debugModeSettings?.expirationDate?.time ?: 0L
        val dateNow = Date().time
        // The comparison is strict: an expiration equal to now counts as expired, while one 1000
        // ms ahead enables debug mode.
        val shouldEnable = valid && expirationDate > dateNow // Debug mode is still enabled
        // Both flags follow the same result, so a missing or expired token actively resets them to
        // false on each call.
        AlphaBuildSettings.INSTANCE.setIsAlphaBuild(shouldEnable)
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(shouldEnable)
    }
}
