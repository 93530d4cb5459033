/*
 * Shows the app's bundled license text from the raw licenses resource in one text view. It first
 * calls startLaunchActivityIfNeeded, before the base class's onCreate runs.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.widget.TextView
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded

class LegalInformationActivity : OrientationControlActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(this, savedInstanceState)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_activity_legal_information)
        // The view id comes from the standalone module's R class, while the layout comes from the
        // app's R class.
        val legalInformationTextView = findViewById<TextView>(fi.selbenix.maggio.library.standalone.R.id.legalInformationTextView)
        legalInformationTextView.text = Helpers.loadRawStringResource(this, R.raw.licenses)
    }
}
