/*
 * Keeps one stack of reusable views per view type for building news layouts on the main thread.
 * Each dequeue method pops the most recently returned instance or creates a new one when its stack
 * is empty. returnViewHierarchy walks a finished view tree back into the stacks: containers are
 * emptied of their children first, then pooled themselves. Every returned view is detached from
 * its parent, but it is reset and kept only while its stack is below POOL_LIMIT; beyond that it is
 * dropped.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.core.view.children
import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.n3k.removeFromParent

class News3000ViewPool(val context: Context) {
    private val views = mutableListOf<FrameLayout>()
    private val imageViews = mutableListOf<NewsImageView>()
    private val wrappedLabels = mutableListOf<LabelWrapper>()
    private val gradientViews = mutableListOf<GradientView>()
    private val styleViews = mutableListOf<CardView>()

    companion object {
        // The cap applies to each of the five lists on its own, so at most 5 × 20 = 100 idle views
        // are held in total.
        private const val POOL_LIMIT = 4 * 5
    }

    fun dequeueView(): FrameLayout {
        Assertions.assertMainThread()

        // A fresh view is a PlainFrameLayout so that returnViewHierarchy recognises it later. A
        // plain FrameLayout matches no branch there and would never come back.
        if (views.isEmpty()) {
            return PlainFrameLayout(context)
        }

        // Pops from the end, so the pool works last in, first out.
        return views.removeLast()
    }

    fun dequeueImageView(): NewsImageView {
        Assertions.assertMainThread()

        if (imageViews.isEmpty()) {
            return NewsImageView(context)
        }

        return imageViews.removeLast()
    }

    fun dequeueLabelWrapper(): LabelWrapper {
        Assertions.assertMainThread()

        if (wrappedLabels.isEmpty()) {
            return LabelWrapper(context)
        }

        return wrappedLabels.removeLast()
    }

    fun dequeueGradientView(): GradientView {
        Assertions.assertMainThread()

        if (gradientViews.isEmpty()) {
            return GradientView(context)
        }

        return gradientViews.removeLast()
    }

    fun dequeueStyleView(): CardView {
        Assertions.assertMainThread()

        if (styleViews.isEmpty()) {
            return PlainCardView(context)
        }

        return styleViews.removeLast()
    }

    fun returnViewHierarchy(view: View) {
        // The when has no else branch. Views of any other type are left attached and are not
        // pooled.
        when (view) {
            is BannerAdView -> {
                // Banner ads are not pooled here.
            }
            is GradientView -> returnGradientView(view)
            is NewsImageView -> returnImageView(view)
            is LabelWrapper -> returnWrappedLabel(view)
            is PlainCardView -> {
                // Children are copied to a list first because returning a child detaches it, which
                // would change the live children sequence during iteration.
                for (child in view.children.toList()) {
                    returnViewHierarchy(child)
                }
                returnStyleView(view)
            }
            is PlainFrameLayout -> {
                for (child in view.children.toList()) {
                    returnViewHierarchy(child)
                }
                returnView(view)
            }
        }
    }

    private fun returnView(layout: FrameLayout) {
        Assertions.assertMainThread()

        // Detaching happens before the capacity check, so a view dropped at capacity still leaves
        // its parent.
        layout.removeFromParent()
        if (views.size < POOL_LIMIT) {
            layout.setBackgroundColor(Color.TRANSPARENT)
            views.add(layout)
        }
    }

    private fun returnImageView(view: NewsImageView) {
        Assertions.assertMainThread()

        view.removeFromParent()
        if (imageViews.size < POOL_LIMIT) {
            // Views past the cap are detached but not cancelled or cleared. Only pooled views get
            // this reset.
            view.cancel()
            view.imageView.setImageDrawable(null)
            view.imageView.setBackgroundColor(Color.TRANSPARENT)
            imageViews.add(view)
        }
    }

    private fun returnWrappedLabel(labelWrapper: LabelWrapper) {
        Assertions.assertMainThread()

        labelWrapper.removeFromParent()
        if (wrappedLabels.size < POOL_LIMIT) {
            val label = labelWrapper.label
            // Clearing the text stops a reused label from showing its previous article's text.
            label.text = null

            labelWrapper.setBackgroundColor(Color.TRANSPARENT)

            wrappedLabels.add(labelWrapper)
        }
    }

    private fun returnGradientView(view: GradientView) {
        Assertions.assertMainThread()

        view.removeFromParent()
        if (gradientViews.size < POOL_LIMIT) {
            // Gradient views are pooled with no reset, so they keep whatever state they had when
            // dequeued again.
            gradientViews.add(view)
        }
    }

    private fun returnStyleView(view: CardView) {
        Assertions.assertMainThread()

        view.removeFromParent()
        if (styleViews.size < POOL_LIMIT) {
            // Background and corner radius go back to a plain card before reuse.
            view.setCardBackgroundColor(Color.TRANSPARENT)
            view.radius = 0F
            styleViews.add(view)
        }
    }
}
