/*
 * Horizontal strip with meter text and an underlined get-access button, coloured from the two
 * constructor colours; callers set both texts and the button's click listener.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fi.keskisuomalainen.areader.R

/**
 * Only this constructor exists, so the view is built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class PaywallMeterStripView(
        context: Context,
        backgroundColor: Int,
        foregroundColor: Int
) : LinearLayout(context) {

    private val textView: TextView
    private val getAccessButton: Button

    init {
        // Inflates the layout into this view, so the child lookups below must come after it.
        inflate(context, R.layout.m_paywall_meter_strip, this)

        val layout = findViewById<LinearLayout>(R.id.m_paywall_meter_strip)

        textView = findViewById(R.id.m_paywall_meter_strip_text)
        getAccessButton = findViewById(R.id.m_paywall_meter_strip_button)
        val separator = findViewById<View>(R.id.m_paywall_meter_separator)

        separator.setBackgroundColor(foregroundColor)
        layout.setBackgroundColor(backgroundColor)

        textView.setTextColor(foregroundColor)

        getAccessButton.setTextColor(foregroundColor)
        // OR adds underlining while keeping the button's existing paint flags.
        getAccessButton.paintFlags = getAccessButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun getText(): CharSequence? {
        return textView.text
    }

    fun getGetAccessText(): CharSequence? {
        return getAccessButton.text
    }

    fun setGetAccessText(text: CharSequence?) {
        getAccessButton.text = text
    }

    fun setOnGetAccessClickListener(listener: OnClickListener) {
        getAccessButton.setOnClickListener(listener)
    }
}
