/*
 * Mirrors the shared remote data update coordinator's isUpdating state onto a SwipeRefreshLayout
 * spinner. The constructor offsets the spinner, registers as a listener and syncs once, so an
 * update already running shows at once. The start and finish callbacks both just re-read
 * isUpdating.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fi.keskisuomalainen.areader.R

public class RemoteDataUpdatingIndicatorController(
    private val remoteDataLoadingIndicatorView: SwipeRefreshLayout?, context: Context
) : RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener {

    private val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator

    init {
        val resources = context.resources
        val progressViewPosition =
            resources.getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position)
        remoteDataLoadingIndicatorView?.apply {
            setProgressViewOffset(false, progressViewPosition, progressViewPosition)
        }
        remoteDataUpdateCoordinator.addListener(this)
        updateIndicator()
    }

    private fun updateIndicator() {
        // With a null view every sync does nothing, though the controller still stays registered
        // with the coordinator.
        remoteDataLoadingIndicatorView?.apply {
            if (remoteDataUpdateCoordinator.isUpdating) {
                visibility = View.VISIBLE
                isRefreshing = true
            } else {
                visibility = View.GONE
                isRefreshing = false
            }
        }
    }

    override fun onFinishedUpdatingData() {
        updateIndicator()
    }

    override fun onStartedUpdatingData() {
        updateIndicator()
    }

}
