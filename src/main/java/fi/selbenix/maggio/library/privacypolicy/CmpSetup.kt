/*
 * Creates the external consent-management implementation named by a string resource through
 * reflection, returning null when none is configured, creation fails, or its id differs from the
 * one requested.
 */
package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.ExternalCmp
import java.lang.reflect.Constructor

fun externalCmp(id: String, jsonConfig: String, context: Context, presentationHelper: CmpPresentationHelper): ExternalCmp? {
    val classIdentifier: String? = context.resources.getString(R.string.m_external_cmp)
    if (classIdentifier.isNullOrBlank()) {
        return null
    }

    return try {
        val cmpClass: Class<*> = Class.forName(classIdentifier)
        // The class must expose a public constructor taking the JSON config, context and
        // presentation helper, in that order; otherwise the exception is caught below and null is
        // returned.
        val cmpConstructor: Constructor<*> = cmpClass.getConstructor(String::class.java, Context::class.java, CmpPresentationHelper::class.java)
        (cmpConstructor.newInstance(jsonConfig, context, presentationHelper) as ExternalCmp).takeIf { it.id == id }
    } catch (e: Exception) {
        Log.error(e)
        null
    }
}
