/*
 * Each activity built on this class is put in the default mode on every creation, and may switch
 * to full rotation and back at run time through the two public methods. The default is reapplied
 * only in onCreate, so a screen that enables full support must call setDefaultOrientationSupport
 * itself to go back.
 */
package fi.selbenix.maggio.library.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.keskisuomalainen.areader.R

/**
 * Base of the app's activities. Compact (phone-sized) devices are held in portrait unless a
 * screen asks for full orientation support, e.g. while showing a photo or a fullscreen video;
 * larger devices rotate freely.
 */
open class OrientationControlActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An activity recreated for any reason starts again in the default mode, even if full
        // support was enabled before.
        setDefaultOrientationSupport()
    }

    fun enableFullOrientationSupport() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    fun setDefaultOrientationSupport() {
        // Any device_size value other than exactly "compact" leaves rotation to the system.
        requestedOrientation = if (resources.getString(R.string.device_size) == "compact") {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun hideActionBar() {
        supportActionBar?.hide()
    }
}
