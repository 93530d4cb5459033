/*
 * Shows a login page in a WebView and closes as soon as the page navigates to a URL starting with
 * the app's login URL scheme. The matched URL is returned as the data of the result intent. The
 * activity is started through the intent() factory, which sets ACTION_VIEW plus URL and title
 * extras. The returned intent therefore has the action and data URI that
 * ExternalUrlLoginHandler.checkLoginIntent reads.
 */
package fi.selbenix.maggio.library.login.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.keskisuomalainen.areader.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity

class WebViewActivity : OrientationControlActivity() {

    lateinit var webView: WebView

    /**
     * Reuses the launching intent, so the result keeps ACTION_VIEW and the extras, and gets the
     * matched URL as data. It is delivered with KEY_LOGIN_RESULT_CODE rather than RESULT_OK.
     */
    private fun onLoginUrlDetected(url: String) {
        intent.data = Uri.parse(url)
        setResult(KEY_LOGIN_RESULT_CODE, intent)
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(KEY_TITLE)
        setContentView(R.layout.m_activity_web_login)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true);

        }

        val loginUrlScheme = getString(R.string.m_login_url_scheme)

        webView = findViewById(R.id.login_web_view)

        val settings = webView.settings
        settings.javaScriptEnabled = true


        webView.webViewClient = object : WebViewClient() {
            // Matching is a plain case-sensitive prefix test. Any other URL goes to default
            // handling and loads inside the WebView.
            override fun shouldOverrideUrlLoading(webView: WebView, urlString: String?): Boolean {
                if (urlString != null && urlString.startsWith(loginUrlScheme)) {
                    onLoginUrlDetected(urlString)
                    return true
                }
                return super.shouldOverrideUrlLoading(webView, urlString)
            }
        }

        val url = intent.getStringExtra(KEY_URL)

        webView.loadUrl(url)

    }

    /**
     * Finishing here sets no result, so the caller receives RESULT_CANCELED with no data.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {

        const val KEY_LOGIN_REQUEST_CODE = 23459
        const val KEY_LOGIN_RESULT_CODE = 98572345

        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"

        /**
         * Pass the intent to startActivityForResult with KEY_LOGIN_REQUEST_CODE, then check for
         * KEY_LOGIN_RESULT_CODE in the result.
         */
        @Suppress("unused")
        @JvmStatic
        fun intent(context: Context, url: String, title: String?): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_TITLE, title)
            return intent
        }

    }

}
