/*
 * Wraps an ad-library AdView behind AdViewContainer. The view is created lazily on the first load
 * or preload and is exposed only after the library reports the ad as loaded. Load and preload take
 * the same path. The pending callback is stored and fired once from onAdLoaded, and dispose resets
 * all state so the next load starts over.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.ads.Ad
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Helpers

internal class RichieAdView(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val slotAdFlight: SlotAdFlight
) : AdViewContainer, AdView.Listener {

    private var richieAdView: AdView? = null
    private var callback: (() -> Unit)? = null
    /**
     * Gates getView and short-circuits later loads once onAdLoaded has run.
     */
    private var isAdLoaded: Boolean = false

    private fun createAdView() {
        // A created view is kept while it loads, so a second call only swaps the callback and
        // does not restart the ad; dispose clears it so the next call builds a fresh one.
        if (richieAdView != null) {
            return
        }
        AdView(context).apply {
            // The constructor's width and height are taken as dp and converted to pixels here.
            layoutParams = FrameLayout.LayoutParams(
                Helpers.convertDpToPixels(context, this@RichieAdView.width.toFloat()).toInt(),
                Helpers.convertDpToPixels(context, this@RichieAdView.height.toFloat()).toInt()
            ).apply {
                gravity = Gravity.CENTER
            }
            // Registers this object as the listener, which is how onAdLoaded reaches this class.
            configure(slotAdFlight, this@RichieAdView)
            richieAdView = this
        }
    }

    private fun loadAdView(callback: () -> Unit) {
        // Once the ad is loaded, the callback runs immediately and no view is created.
        if (isAdLoaded) {
            callback()
            return
        }
        // A second call made while loading replaces the earlier callback, so only the latest one
        // fires.
        this.callback = callback
        createAdView()
    }

    override fun didAppear() {
        richieAdView?.didAppear()
    }

    override fun didDisappear() {
        richieAdView?.didDisappear()
    }

    override fun dispose() {
        richieAdView?.dispose()
        richieAdView = null
        isAdLoaded = false
        callback = null
    }

    /**
     * Returns null until onAdLoaded, so callers get no view while the ad is still loading.
     */
    override fun getView(): View? = if (isAdLoaded) {
        richieAdView
    } else {
        null
    }

    override fun load(callback: () -> Unit) {
        loadAdView(callback)
    }

    override fun onAdLoaded(ad: Ad) {
        isAdLoaded = true
        callback?.invoke()
        // Cleared after invoking, so each stored callback runs at most once.
        callback = null
    }

    override fun preload(callback: () -> Unit) {
        loadAdView(callback)
    }

}
