/*
 * Keeps privacy consent state in SharedPreferences and answers consent queries from it. Two
 * sources feed it. One is a yes/no answer stored under a key tied to the policy version. The other
 * is the IAB, US and accepted-key strings that setConsentData writes together, which are not
 * versioned. Either source counts as a user choice, and until one exists, answers come from the
 * configured default keys. Writers notify weakly held listeners, so callers must keep their own
 * listener objects alive.
 */
package fi.selbenix.maggio.library.model

import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import java.lang.ref.WeakReference

/**
 * A higher privacyPolicyVersion switches to fresh consent and ask-count keys. An earlier yes/no
 * answer is then ignored, and needsConsentChoice can become true again unless external data is
 * stored or skipConsentModalOnLaunch is set.
 */
class PrivacyPolicyConsent(
    private val sharedPreferences: SharedPreferences,
    private val privacyPolicyVersion: Int,
    private val acceptedKeysByDefault: List<String>,
    private val skipConsentModalOnLaunch: Boolean,
) : PrivacyPolicyConsentInterface {

    companion object {
        private fun timesAskedKey(version: Int): String {
            return "MaggioPrivacyPolicyConsentAskCount-$version"
        }

        private fun consentKey(version: Int): String {
            return "MaggioPrivacyPolicyConsent-$version"
        }
    }

    val IAB_KEY = "MaggioPrivacyPolicyConsent-Iab"
    val US_KEY = "MaggioPrivacyPolicyConsent-Us"
    val KEYS_KEY = "MaggioPrivacyPolicyConsent-Keys"

    /**
     * Weak references keep a listener registered only while something else holds it; cleared
     * entries stay in the list and are skipped on notify.
     */
    private var listeners = mutableListOf<WeakReference<PrivacyPolicyConsentListener>>()

    /**
     * Duplicates are found by identity, so registering the same object twice leaves one entry.
     */
    override fun addListener(listener: PrivacyPolicyConsentListener) {
        for (it in listeners) {
            if (it.get() === listener) {
                return
            }
        }

        listeners.add(WeakReference(listener))
    }

    /**
     * True once a versioned yes/no answer exists or all three external strings are stored; one or
     * two external strings alone do not count.
     */
    val userMadeAChoice: Boolean
        get() = userConsentValue() != null || externalSettingsReceived()

    fun setHasConsent(value: Boolean) {
        setHasConsentValue(value)
    }

    /**
     * Example: after setConsentData with keys [a, b], key a gives true and key c gives false,
     * while the key richie goes through hasConsent instead. Before any choice, the answer is
     * whether the key is in acceptedKeysByDefault.
     */
    override fun hasPrivacyConsentForKey(key: String): Boolean {
        if (userMadeAChoice) {
            return if (key == "richie") {
                hasConsent
            }
            else {
                val acceptedKeys = sharedPreferences.getString(KEYS_KEY, null)
                acceptedKeys != null && acceptedKeys.split(",").contains(key)
            }
        }

        return acceptedKeysByDefault.contains(key)
    }

    /**
     * Stored external keys win even when no versioned answer exists. Without them, a made choice
     * yields [richie] or an empty list from the yes/no answer, and no choice yields the defaults.
     */
    override fun getAcceptedKeys(): List<String> {
        val acceptedKeys = sharedPreferences.getString(KEYS_KEY, null)
        if (acceptedKeys != null) {
            // An empty stored string means no keys, not [""].
            return acceptedKeys.split(",").filter { it.isNotEmpty() }
        }

        return if (userMadeAChoice) {
            listOfNotNull(if(hasConsent) "richie" else null)
        }
        else {
            acceptedKeysByDefault
        }
    }

    /**
     * The three strings go in one edit so userMadeAChoice sees them together. apply updates the
     * in-memory values at once, so listeners notified right after read the new data. Listeners are
     * notified on every call, whether or not anything changed.
     */
    fun setConsentData(iabString: String, usString: String, acceptedKeys: List<String>) {
        val joinedKeys = acceptedKeys.joinToString(",")
        val sp = sharedPreferences.edit()
        sp.putString(IAB_KEY, iabString)
        sp.putString(US_KEY, usString)
        sp.putString(KEYS_KEY, joinedKeys)
        sp.apply()
        notifyListeners()
    }

    /**
     * Each live listener receives the current IAB string, US string and accepted keys, read again
     * for every listener.
     */
    private fun notifyListeners() {
        for (listener in listeners) {
            listener.get()?.onPrivacyPolicyChanged(getIabString(), getUsString(), getAcceptedKeys())
        }
    }

    /**
     * Example: a fresh install with the skip flag false needs a choice. A stored answer, the skip
     * flag or complete external data each turns it off.
     */
    val needsConsentChoice: Boolean
        get() {
            return userConsentValue() == null && !skipConsentModalOnLaunch && !externalSettingsReceived()
        }

    /**
     * Increments the count for the current policy version only, so a new version starts again from
     * zero.
     */
    fun didAskForConsent() {
        val timesAsked = timesAsked()
        sharedPreferences.edit().putInt(timesAskedKey(), timesAsked + 1).apply()
    }

    private fun externalSettingsReceived(): Boolean {
        return sharedPreferences.getString(IAB_KEY, null) != null &&
            sharedPreferences.getString(US_KEY, null) != null &&
            sharedPreferences.getString(KEYS_KEY, null) != null
    }

    /**
     * A stored yes/no answer wins over external keys. Without any choice, consent is assumed
     * whenever default keys are configured; for example, defaults [richie] give true.
     */
    val hasConsent: Boolean
        get() {
            if (userMadeAChoice) {
                val userConsent = userConsentValue()
                var consent = userConsent ?: false

                // Check if it's empty in case we have external consents
                if (userConsent == null) {
                    sharedPreferences.getString(KEYS_KEY, null)?.let {
                        // An empty stored string still splits into [""], so only non-empty keys
                        // count as consent.
                        consent = it.split(",").any { key -> key.isNotEmpty() }
                    }
                }

                return consent
            }

            return acceptedKeysByDefault.isNotEmpty()
        }

    /**
     * Returns the raw comma-joined external keys when they are stored, even an empty string;
     * otherwise it returns richie or an empty string, following hasConsent.
     */
    override fun getAnalyticsPrivacyPolicyConsentString(): String {
        return sharedPreferences.getString(KEYS_KEY, null) ?: if (hasConsent) "richie" else ""
    }

    override fun getIabString(): String {
        return sharedPreferences.getString(IAB_KEY, null) ?: ""
    }

    override fun getUsString(): String {
        return sharedPreferences.getString(US_KEY, null) ?: ""
    }

    private fun consentKey(): String {
        return consentKey(privacyPolicyVersion)
    }

    private fun timesAskedKey(): String {
        return timesAskedKey(privacyPolicyVersion)
    }

    /**
     * The change check runs before the write, because hasConsent reads the stored answer and would
     * equal value afterwards. Example: with empty defaults and no choice, setting false stores
     * false but notifies no one.
     */
    private fun setHasConsentValue(value: Boolean) {
        val valueChangedValue = value != hasConsent

        sharedPreferences.edit().putBoolean(consentKey(), value).apply()

        if (valueChangedValue) {
            notifyListeners()
        }
    }

    private fun timesAsked(): Int {
        return sharedPreferences.getInt(timesAskedKey(), 0)
    }

    /**
     * contains is checked first because getBoolean cannot tell a stored false from a missing key.
     * Null means this policy version was never answered.
     */
    private fun userConsentValue(): Boolean? {
        return if (sharedPreferences.contains(consentKey())) {
            sharedPreferences.getBoolean(consentKey(), false)
        }
        else {
            null
        }
    }
}
