package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Queues page renders on the rule engine, merges identical requests into one job and delivers
 * results through the main thread handler. Completion callbacks post there before touching mJobs.
 */
public class ImageRenderQueue implements Operation.Listener {

	// *** Public interfaces *** //
	public interface RenderListener {
		// Only called on the main thread!
		public void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<TiledBitmap> bitmap, int imagePurpose, boolean fromMemoryCache);
	}

	// *** Public static classes *** //
	public static class ImageRenderJob {
		public PageOrientation pageOrientation;
		public int width;
		public int height;
		public int imagePurpose;
		/**
		 * Listeners are held weakly so a pending job does not keep them alive; cleared references
		 * are pruned in cancelRenderings.
		 */
		public ArrayList<WeakReference<RenderListener>> listeners;
		public String cacheKey;
		public ImageCache imageCache;
		public int legacyTileSizeDivider;
		public Operation operation;
		/**
		 * Set once the last listener is gone. Completion still removes the job and caches the
		 * result, but calls no listener.
		 */
		public boolean isCancelled;
	}

	// *** Public instance variables *** //
	public Handler mBackgroundThreadHandler;    // For calling async operations, handled in a worker thread
	public Handler mMainThreadHandler;            // For calling completion callbacks in the main thread
	public RuleEngine mRuleEngine;                // Render rule engine
	public ArrayList<ImageRenderJob> mJobs;        // Outstanding image render jobs

	// *** Public helper functions *** //
	public static String resolveRelativeImageFilename(PageOrientation pageOrientation, int maxWidth, int maxHeight, boolean isThumbnail) {
		if (pageOrientation.getPage().getAdID() != null && !isThumbnail) {
			throw new IllegalArgumentException("cannot render full size image for ads");
		}

		if (isThumbnail) {
			Assertions.assertTrue(pageOrientation.areThumbnailsProcessed());
			Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);

			String thumbnailPath = null;
			for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
				// Keeps the last thumbnail that is at least as large as requested in both sides.
				// If the list runs from largest to smallest, that is the smallest sufficient one.
				if (maxWidth <= thumbnail.getSize().width && maxHeight <= thumbnail.getSize().height) {
					thumbnailPath = thumbnail.getFileReference().getFilePath();
				}
			}
			if (thumbnailPath != null) {
				return thumbnailPath;
			}

			// Nothing found, return the last one which should be the smallest
			return pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference().getFilePath();
		}

		return pageOrientation.getPageFileReference().getFilePath();
	}

	public static File resolveImageFile(PageOrientation pageOrientation, int maxWidth, int maxHeight, boolean isThumbnail) {
		String imagePath = resolveRelativeImageFilename(pageOrientation, maxWidth, maxHeight, isThumbnail);
		if (imagePath == null) {
			return null;
		}

		Issue issue = pageOrientation.getPage().getIssue();
		return new File(issue.getIssueBasePath(), imagePath);
	}

	/**
	 * Thumbnails and all other purposes use separate caches.
	 */
	public static int resolveImageCacheId(int imagePurpose) {
		return ImagePurpose.isSizeThumbnail(imagePurpose) ? 1 : 2;
	}

	public static ImageCache resolveImageCache(int imagePurpose) {
		return Maggio.getInstance().getImageCache(resolveImageCacheId(imagePurpose));
	}

	// *** Public static accessors *** //
	public static String makeCacheKey(PageOrientation pageOrientation, int width, int height, int imagePurpose) {
		// There is no separator between GUID and orientation, e.g. GUID g, orientation 1, 800x600,
		// purpose 3 gives g1:800:600:3.
		String cacheKey = pageOrientation.getPage().getGuid() + pageOrientation.getOrientation().toInt() + ":" + width + ":" + height + ":" + imagePurpose;
		return cacheKey;
	}

	// *** Public static functions *** //
	public static Bitmap drawBitmapScaled(Bitmap bitmap, int width, int height, boolean incrementalScaling) {
		return ImagePageRenderer.renderPage(bitmap, width, height, incrementalScaling);
	}

	public static Bitmap drawBitmapScaled(String mdfFilePath, String maggioBitmapPath, String maggioTextPath, String maggioCommonPath, int width, int height) {
		return MDFPageRenderer.renderPage(mdfFilePath, maggioBitmapPath, maggioTextPath, maggioCommonPath, width, height);
	}

	public static Bitmap[] drawTiledBitmapScaled(String mdfFilePath, String maggioBitmapPath, String maggioTextPath, String maggioCommonPath, int width, int height) {
		return MDFPageRenderer.renderTiledPage(mdfFilePath, maggioBitmapPath, maggioTextPath, maggioCommonPath, width, height);
	}

	// *** Public functions *** //
	public ImageRenderQueue(RuleEngine ruleEngine) {
		this(ruleEngine, null);
	}

	public ImageRenderQueue(RuleEngine ruleEngine, ImageCache imageCache) {
		// Initialize instance variables
		mRuleEngine = ruleEngine;
		mJobs = new ArrayList<ImageRenderJob>();

		// Create background thread handler
		HandlerThread thread = new HandlerThread(toString());
		thread.start();
		mBackgroundThreadHandler = new Handler(thread.getLooper());
		// Binds to the looper of the constructing thread, so the queue must be built on the main
		// thread for callbacks to arrive there.
		mMainThreadHandler = new Handler();
	}

	public void cancelRenderings(RenderListener listener) {
		// Cancel all jobs
		ArrayList<ImageRenderJob> cancelledJobs = new ArrayList<ImageRenderJob>();
		for (ImageRenderJob job : mJobs) {
			// Go through job's listeners
			for (int i = 0; i < job.listeners.size(); i++) {
				WeakReference<RenderListener> weakRef = job.listeners.get(i);
				RenderListener jobListener = weakRef.get();

				// Do we need to remove this listener?
				if (jobListener == null || jobListener == listener) {
					// Yes, remove it
					job.listeners.remove(weakRef);
					// Step back so the element shifted into slot i is not skipped.
					i--;

					// Check if there's no one left listening for this job
					if (job.listeners.size() == 0) {
						// Yes, cancel it
						cancelledJobs.add(job);
						// Jobs are only collected here and removed after the loop, because
						// removing from mJobs while iterating it would throw
						// ConcurrentModificationException.
						job.operation.cancel();
						job.isCancelled = true;
						Log.info("Cancelling job " + job);
					}
				}
			}
		}

		if (Log.isDebug()) {
			Log.debug("found " + cancelledJobs.size() + " jobs to be cancelled");
		}

		// Remove cancelled jobs
		mJobs.removeAll(cancelledJobs);
	}

	private IntSize checkImageSize(final PageOrientation pageOrientation, final IntSize size, boolean forThumbnail) {
		File file = resolveImageFile(pageOrientation, size.width, size.height, forThumbnail);
		try {
			IntSize sizeOnDisk;
			if (file == null) {
				sizeOnDisk = pageOrientation.getPage().maximumZoomedRenderSizeForOrientation(pageOrientation.getOrientation());
			} else {
				sizeOnDisk = BitmapUtils.decodeSizeFromBitmapFile(file.getAbsolutePath());
			}
			// If either requested side exceeds the file, the whole size is replaced by the on-disk
			// size. On IOException the requested size is kept.
			boolean requestedLargerBitmapThanActualSize = size.width > sizeOnDisk.width || size.height > sizeOnDisk.height;
			if (requestedLargerBitmapThanActualSize) {
				return sizeOnDisk;
			}
		} catch (IOException e) {
			Log.error(e);
		}
		return size;
	}

	public void renderImage(final RenderListener listener, final PageOrientation pageOrientation, final IntSize uncheckedSize,
							final int imagePurpose) {
		// Delegate to background thread to check the actual size
		mBackgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				final boolean forThumbnail = ImagePurpose.isSizeThumbnail(imagePurpose);
				final IntSize checkedSize = checkImageSize(pageOrientation, uncheckedSize, forThumbnail);

				// then jump back to the UI thread to continue
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							renderImageWithCheckedSize(listener, pageOrientation, checkedSize, imagePurpose);
						} catch (Exception e) {
							Log.error(e);
						}
					}
				});
			}
		});
	}

	/**
	 * @param listener listener to call when rendering is complete
	 * @param pageOrientation page orientation
	 * @param size calculated size of the resulting image in pixels
	 * @param imagePurpose purpose of the rendered image
	 */
	private void renderImageWithCheckedSize(final RenderListener listener, final PageOrientation pageOrientation, final IntSize size,
											final int imagePurpose) {
		// Make sure that the requested size does not exceed the capabilities of the canvas
		if (!MaggioGlobals.CANVAS.isInitialized() || MaggioGlobals.CANVAS.isWithinMaxDimensions(size.width, size.height)) {
			// OK, fits
			renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, 1);
		} else {
			// Doesn't fit, use tiles
			if (pageOrientation.getPage().getIssue().isM2017Variant()) {
				throw new IllegalStateException("m2017 variant is not supported in this device");
			}
			renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, 2);
		}

	}

	// *** Rule engine operation listener *** //
	@Override
	public void operationDidFailWithError(final Operation operation, final Exception error) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Remove job
				final ImageRenderJob job = (ImageRenderJob)operation.getUserInfo();
				// cancelRenderings has already removed cancelled jobs, so this remove does nothing
				// for them.
				mJobs.remove(job);

				// Cancelled?
				if (job.isCancelled) {
					return;
				}

				// Call listeners
				for (WeakReference<RenderListener> weakRef : job.listeners) {
					// TODO - Implement error callback
					RenderListener listener = weakRef.get();
				}
			}
		});
	}

	@Override
	public void operationDidFinish(final Operation operation, final Object result) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Create final bitmap
				ReferenceCount<TiledBitmap> referenceCountedBitmap = null;
				TiledBitmap bitmap = (TiledBitmap)result;

				// Save rendered bitmap into cache
				ImageRenderJob job = (ImageRenderJob)operation.getUserInfo();
				ImageCache cache = job.imageCache;
				String cacheKey = job.cacheKey;
				if (cacheKey != null && cache != null) {
					// This runs even for cancelled jobs, so a later request can hit the cache.
					// Without a key or cache the listeners receive null.
					referenceCountedBitmap = cache.addBitmapToCache(cacheKey, bitmap);
				}

				// Remove job
				mJobs.remove(job);

				// Cancelled?
				if (job.isCancelled) {
					return;
				}

				// Complete!
				for (WeakReference<RenderListener> weakRef : job.listeners) {
					RenderListener listener = weakRef.get();
					if (listener != null) {
						listener.onRenderImage(job.pageOrientation, job.width, job.height, referenceCountedBitmap, job.imagePurpose, false);
					}
				}

				if (referenceCountedBitmap != null) {
					// The reference from addBitmapToCache is released after every listener has
					// run; a listener must retain the bitmap to keep it.
					referenceCountedBitmap.release();
				}
			}
		});
	}

	// *** Private functions *** //
	private void renderImage(RenderListener listener, PageOrientation pageOrientation, int width, int height, int imagePurpose, int legacyTileSizeDivider) {
		// Do we have base path set for issue?
		if (pageOrientation.getPage().getIssue().getIssueBasePath() == null) {
			throw new IllegalStateException("Issue must have base path");
		}

		if (width <= 0 || height <= 0) {
			throw new UnsupportedOperationException("Width and height must be more than zero (" + width + ", " + height + ")");
		}

		// Resolve cache
		int cacheId = resolveImageCacheId(imagePurpose);
		ImageCache imageCache = resolveImageCache(imagePurpose);

		// Try to find requested size image from memory cache
		String cacheKey = makeCacheKey(pageOrientation, width, height, imagePurpose);
		ReferenceCount<TiledBitmap> fastRenderedBitmap = imageCache.getBitmapFromMemCache(cacheKey);
		// On a hit the listener is called synchronously, before this method returns, and the
		// reference is released right after.
		if (fastRenderedBitmap != null) {
			// Hit, return now
			listener.onRenderImage(pageOrientation, width, height, fastRenderedBitmap, imagePurpose, true);
			fastRenderedBitmap.release();

			imageCache.getStats().log(width, height, null, null, true, null);
		} else {
			// Miss, generate bitmap

			// First check if identical job has been already submitted
			for (ImageRenderJob job : mJobs) {
				// Matching uses orientation identity, size and purpose. A request with another
				// purpose gets its own job.
				if (job.pageOrientation == pageOrientation && job.width == width && job.height == height && job.imagePurpose == imagePurpose) {
					// We've got job with requested parameters, add listener to existing job
					Log.debug("identical job already submitted");

					// Check if listener is already in listeners list
					for (WeakReference<RenderListener> weakRef : job.listeners) {
						RenderListener jobListener = weakRef.get();
						if (jobListener != null && jobListener == listener) {
							// It is, no need to add
							return;
						}
					}

					// No, add to listeners
					job.listeners.add(new WeakReference<RenderListener>(listener));
					return;
				}
			}

			// Let's make sure that if requesting thumbnail, it exists
			if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
				if (!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails() == null) {
					throw new IllegalStateException("Thumbnails must exist");
				}
			}

			// Create new job
			ImageRenderJob imageRenderJob = new ImageRenderJob();
			imageRenderJob.pageOrientation = pageOrientation;
			imageRenderJob.width = width;
			imageRenderJob.height = height;
			imageRenderJob.listeners = new ArrayList<WeakReference<RenderListener>>();
			imageRenderJob.listeners.add(new WeakReference<RenderListener>(listener));
			imageRenderJob.imagePurpose = imagePurpose;
			imageRenderJob.cacheKey = cacheKey;
			imageRenderJob.imageCache = imageCache;
			imageRenderJob.legacyTileSizeDivider = legacyTileSizeDivider;
			// The job must be in mJobs before startJob, so that a later identical request finds
			// it.
			mJobs.add(imageRenderJob);

			// Start job
			startJob(imageRenderJob);
		}

		if (Log.isDebug()) {
			Log.debug(imageCache.getStats().dumpToString());
		}
	}

	private void startJob(ImageRenderJob job) {
		if (Log.isVerbose()) {
			Log.verbose("startJob, width: " + job.width + ", height: " + job.height + ", imagePurpose: " + ImagePurpose.toString(job.imagePurpose) + ", pageIndex: " +
					job.pageOrientation.getPage().getIndexInIssue());
		}

		// Create render operation
		ImageRenderOperation operation = new ImageRenderOperation(job.pageOrientation, job.width, job.height, job.imagePurpose);
		// The completion callbacks and ImageRenderOperation read the job back from the user info.
		operation.setListener(this);
		operation.setUserInfo(job);

		// Save operation into job
		job.operation = operation;

		// Add to rule engine
		mRuleEngine.addOperation(operation);
	}
}
