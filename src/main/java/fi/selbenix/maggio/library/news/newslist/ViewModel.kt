/*
 * Immutable snapshot of the news list screen: which of the progress bar, failure view and grid
 * show, whether a refresh runs, and the feed. Companion factories build the fixed flag
 * combinations in place of five positional arguments.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder

class ViewModel(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val isRefreshing: Boolean,
    val newsFeed: NewsFeed?,
) {
    companion object {
        /**
         * Shows the progress bar only if the shared update coordinator is not updating at the
         * moment of the call.
         */
        fun newLoadingViewModel(): ViewModel {
            return ViewModel(
                !RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator.isUpdating(),
                false,
                false,
                false,
                null,
            )
        }

        fun newLoadedViewModel(articleFeed: NewsFeed?): ViewModel {
            return ViewModel(
                false,
                false,
                true,
                false,
                articleFeed,
            )
        }

        /**
         * Same as the loaded state but with isRefreshing set; the feed may be null.
         */
        fun newRefreshingViewModel(articleFeed: NewsFeed?): ViewModel {
            return ViewModel(
                false,
                false,
                true,
                true,
                articleFeed,
            )
        }

        fun newLoadingFailedViewModel(): ViewModel {
            return ViewModel(
                false,
                true,
                false,
                false,
                null,
            )
        }
    }
}
