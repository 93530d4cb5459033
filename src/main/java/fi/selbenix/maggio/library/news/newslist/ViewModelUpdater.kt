/*
 * Turns news feed provider callbacks into ViewModel snapshots for a Listener. On construction it
 * registers with the provider, posts a model built from the last successful feed, then asks the
 * provider to update. Each later callback maps a non-null feed to the loaded state and null to the
 * failed state. viewState records the last posted state, so a failure after content is dropped,
 * and onDestroy removes the registration.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider

class ViewModelUpdater(
        private val newsFeedProvider: NewsFeedProvider,
        private val listener: Listener,
        updateOnlyIfNoContent: Boolean,
) : NewsFeedProvider.NewsFeedUpdateListener {

    /**
     * Last state posted to the listener; starts as initial loading before anything is posted.
     */
    private var viewState: ViewState = ViewState.VIEW_STATE_INITIAL_LOADING

    /**
     * The listener is registered and the initial view model posted before the update request, so
     * an update the provider reports at once is not missed or overwritten.
     */
    init {
        newsFeedProvider.addListener(this)
        postInitialViewModel()
        newsFeedProvider.updateOnlyIfNoContent(updateOnlyIfNoContent)
    }

    private fun postInitialViewModel() {
        val newsFeed = newsFeedProvider.lastSuccessfulUpdate
        if (newsFeed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, newsFeed)
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null)
        }
    }

    private fun postViewModelUpdate(viewState: ViewState, news: NewsFeed?) {
        // Once content is shown, never fall back to a loading or failed state
        if (this.viewState == ViewState.VIEW_STATE_CONTENT_LOADED && viewState != ViewState.VIEW_STATE_CONTENT_LOADED) {
            return
        }

        // Example: CONTENT_LOADED with feed F gives a grid-visible model holding F, while
        // LOADING_FAILED ignores news and shows only the failure view.
        val viewModel = when (viewState) {
            ViewState.VIEW_STATE_INITIAL_LOADING -> {
                ViewModel.newLoadingViewModel()
            }
            ViewState.VIEW_STATE_LOADING_FAILED -> {
                ViewModel.newLoadingFailedViewModel()
            }
            ViewState.VIEW_STATE_CONTENT_LOADED -> {
                ViewModel.newLoadedViewModel(news)
            }
        }

        // Set only after the guard, so a skipped post leaves the recorded state unchanged.
        this.viewState = viewState

        listener.onViewModelUpdate(viewModel)
    }

    fun onDestroy() {
        newsFeedProvider.removeListener(this)
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        if (newsFeed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, newsFeed)
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_LOADING_FAILED, null)
        }
    }

    enum class ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED
    }

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }
}
