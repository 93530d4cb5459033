package fi.selbenix.maggio.reader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

import fi.selbenix.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ZoomView extends the Android ViewGroup and implements pinch zoom, and pan using touch finger gestures.
 * Additionally a double tap gesture zooms in and out.
 *
 * A ZoomView needs a dedicated view to be zoomed and a rectangle to define the content to be zoomed.
 */
public abstract class ZoomView extends ViewGroup {

    /**
     * How far a pinch may scale beyond the min and max zoom before it is snapped back.
     */
    public static final float SUPER_MAX_MULTIPLIER = 1.25f;
    /**
     * A live pinch may shrink to this fraction of the minimum zoom before scaleWithFocus rejects
     * further steps. With the default minimum of 1 the floor is 0.75, and with the default maximum
     * of 3 the ceiling from SUPER_MAX_MULTIPLIER is 3.75.
     */
    public static final float SUPER_MIN_MULTIPLIER = 0.75f;

    /**
     * Receives zoom and pan events. It is held only through a WeakReference, so the caller must
     * keep its own strong reference; otherwise events stop arriving and canBeZoomed treats the
     * missing listener as permission to zoom.
     */
    public interface ZoomViewListener {
        /**
         * Called on drags, fling frames and at the end of zoom animations, but only while zoomed.
         * No coordinates are passed, so read them from the ZoomView.
         */
        void onPan(final ZoomView zoomView);
        /**
         * Called after a pinch ends inside the limits, or after a zoom animation finishes, but
         * only while mZoomed is still true.
         */
        void onZoomed(final ZoomView zoomView, final double currentScale);
        /**
         * Sent when zooming starts from the unzoomed state: at the end of a first pinch that stays
         * above the minimum, on a double tap that zooms in, or from setZoom.
         */
        void onZoomingBegan(final ZoomView zoomView);
        /**
         * Sent after an animation settles at scale 1 or below, or from resetZoom, and only if
         * zooming-began had been sent before.
         */
        void onZoomingEnded(final ZoomView zoomView);
        /**
         * Sent before an animation back to the minimum zoom starts. Zooming may still continue if
         * the animation is overridden.
         */
        void onZoomingWillEnd(final ZoomView zoomView);

        /*
         * Asked whether zooming and panning may happen.
         */
        boolean canBeginZooming(final ZoomView zoomView);
    }

    /** Bumped on every reset, so that a scale gesture already in progress ignores itself afterwards. */
    public int mZoomGeneration = 0;

    /**
     * Used only to create the OverScroller of each Fling.
     */
    public Context mContext;
    /** Origin of the content inside the zoomed view. */
    public int mContentOriginX;
    /** @see #mContentOriginX */
    public int mContentOriginY;
    /** The currently set content width. This value does not change on zoom etc. */
    public int mContentWidth;
    /** The currently set content height. This value does not change on zoom etc. */
    public int mContentHeight;

    /**
     * The child whose pivot, scale and translation updateContentTransform sets. It must be a
     * direct child (see setZoomedView) and non-null before measuring.
     */
    public View mZoomedView;
    /**
     * Extra children that follow the zoomed view's transform. Each one keeps its own original
     * scale and offset, and each also receives single taps forwarded by GestureListener.
     */
    public ArrayList<AuxiliaryView> mAuxiliaryViews;

    /**
     * Set to true by setContentRect and setZoomedView, and set to false in onMeasure.
     */
    public boolean mNeedsZoomedViewLayout;
    /**
     * True while in zoomed mode. While it is false, updateContentTransform forces identity
     * transforms, and every notify method except notifyZoomingEnded does nothing. It is set by
     * onScaleBegin, by a double tap that zooms in, by setZoom with a value other than 1, and by
     * restoring a scale above 1.
     */
    public boolean mZoomed;
    /**
     * Pairs the began and ended notifications. notifyZoomingBegan sets it and notifyZoomingEnded
     * clears it. Ended, will-end after a pinch, and drag pans are only reported while it is true.
     */
    public boolean mHasNotifiedZoomingBegan;

    /**
     * scale, position is used for the matrix of the zoomed view.
     */
    public float mCurrentScale = 1f;
    /**
     * Stored translation in pixels. A drag may push it past the allowed range, because clamping
     * happens only when it is displayed or when fixTranslation writes the clamped value back.
     */
    public float mCurrentTranslateX = 0f;
    public float mCurrentTranslateY = 0f;

    /**
     * A point in the zoomed view's unscaled coordinates that the next onLayout moves to the centre
     * of the view.
     */
    public float mPendingTranslateX = 0f;
    public float mPendingTranslateY = 0f;
    /**
     * While true, getContentPoint throws, because the stored translation is about to be replaced.
     */
    public boolean mHasPendingTranslate;

    /**
     * Which gesture or animation currently owns the transform. Touch dragging runs only in NONE,
     * DRAG or FLING, and a double tap requires NONE.
     */
    public State mState;

    /**
     * Fed by the touch listener only while zooming is allowed and no zoom animation is pending;
     * cancel events are always passed on.
     */
    public ScaleGestureDetector mScaleDetector;
    public GestureDetector mGestureDetector;

    /**
     * mMinScale and mMaxScale are where a finished pinch snaps back to. The super bounds below
     * limit the live pinch and are recomputed by setMinZoom and setMaxZoom.
     */
    public float mMinScale;
    public float mMaxScale;
    public float mSuperMinScale;
    public float mSuperMaxScale;

    /**
     * Weak so that this view does not keep its listener alive; read through getZoomViewListener.
     */
    public WeakReference<ZoomViewListener> mZoomViewListener;

    /**
     * The fling currently allowed to run, or null. A Fling whose run finds a different value here
     * stops without reposting.
     */
    public Fling mFling;
    /**
     * The zoom animation currently allowed to run, or null. While it is non-null, scale input, new
     * flings and double taps are refused. During the 16 ms delay before an animation starts, it
     * holds a placeholder that is never posted.
     */
    public Zoom mZoom;

    /** Measured width of this view. */
    public int mViewWidth;
    /** Measured height of this view. */
    public int mViewHeight;

    /** View dimensions saved before a configuration change */
    public int mPrevViewWidth;
    public int mPrevViewHeight;

    /**
     * Only one state holds at a time; setState is the only writer.
     */
    public enum State {
        /**
         * Idle; double taps are accepted and touch dragging may start.
         */
        NONE,
        /**
         * One finger is panning; ACTION_MOVE deltas are added to the translation.
         */
        DRAG,
        /**
         * A pinch is in progress, from onScaleBegin until onScaleEnd.
         */
        ZOOM,
        /**
         * A Fling runnable is moving the translation.
         */
        FLING,
        /**
         * Set by every Zoom constructor, including the placeholder one. Drag handling is skipped
         * while it holds.
         */
        ANIMATE_ZOOM,
    }

    /**
     * Installed as this view's touch listener and returns true for every event, so it consumes all
     * touches given to this view; clicks come only through GestureListener.
     */
    public class ZoomViewOnTouchListener implements OnTouchListener {
        /**
         * Pointer position of the previous event, used to turn ACTION_MOVE events into translation
         * deltas; reset on each ACTION_DOWN.
         */
        public PointF last = new PointF();

        private ZoomViewOnTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The scale detector sees events only while zooming is allowed and no zoom animation
            // is pending, so a pinch cannot fight an animation. Cancel events always pass so the
            // detector can end its gesture.
            boolean scaleEvent = canBeZoomed() && (mZoom == null);
            boolean cancelEvent = event.getAction() == MotionEvent.ACTION_CANCEL;
            boolean e = scaleEvent || cancelEvent;
            if (e) {
                mScaleDetector.onTouchEvent(event);
            }
            // The gesture detector sees every event, so taps, double taps, long presses and flings
            // are still detected when dragging is refused.
            mGestureDetector.onTouchEvent(event);
            PointF curr = new PointF(event.getX(), event.getY());

            // During ZOOM and ANIMATE_ZOOM only the detectors act on the event, so a pinch and
            // one-finger dragging never both change the translation.
            if (canBeZoomed()
                    && (mState == State.NONE || mState == State.DRAG || mState == State.FLING)) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        // A new touch stops a running fling so that the finger takes over from the
                        // current position.
                        if (mFling != null) {
                            mFling.cancel();
                        }
                        setState(State.DRAG);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mState == State.DRAG) {
                            // The delta is added without clamping, so the stored translation can
                            // run past the edge while the displayed one stops there. For example,
                            // 30 px past the bound must first be dragged back 30 px before the
                            // content visibly moves.
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            last.set(curr.x, curr.y);
                            mCurrentTranslateX += deltaX;
                            mCurrentTranslateY += deltaY;

                            // No pan is reported for drags made before zooming-began was
                            // announced.
                            if (mHasNotifiedZoomingBegan) {
                                notifyListenerOnPan();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (mState == State.DRAG) {
                            // Only a real drag ends a pan. A tap in the NONE state reaches this
                            // case too, but only gets fixTranslation.
                            onPanEnded();
                        }
                        // Writes the clamped translation back, so the next gesture starts from
                        // what is shown instead of from an overshoot.
                        fixTranslation();
                        setState(State.NONE);
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // After a pinch, the remaining finger does not drag; its moves are ignored
                        // until the next ACTION_DOWN sets DRAG.
                        setState(State.NONE);
                        break;

                    default:
                        break;
                }
            }

            // Runs after every event, handled or not, so the views always show the clamped state
            // of the stored fields.
            updateContentTransform();

            return true;
        }
    }

    /**
     * Turns a pinch into scale changes about the moving focus point. At the end it snaps the scale
     * into the limits with an animation and announces the start of zooming.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * The value of mZoomGeneration when this pinch began. If resetZoom runs during the pinch,
         * this becomes lower than the current value and the rest of the pinch is ignored.
         */
        public int mScaleGeneration;
        public float mPrevFocusX;
        public float mPrevFocusY;
        /**
         * True while the current pinch started from the unzoomed state; onScaleEnd uses it to send
         * zooming-began once, then clears it.
         */
        public boolean mStartedZooming;

        private ScaleListener() {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(State.ZOOM);
            // Zoomed mode is entered at once, because scaleWithFocus refuses to change the scale
            // while mZoomed is false.
            mStartedZooming = !mZoomed;
            mZoomed = true;

            mPrevFocusX = detector.getFocusX();
            mPrevFocusY = detector.getFocusY();
            mScaleGeneration = mZoomGeneration;

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!mZoomed) {
                Log.error("onScale even tough mZoomed == false");
                return false;
            }

            if (mScaleGeneration < mZoomGeneration) {
                Log.debug("onScale while ZoomView generation increased, not scaling further");
                return false;
            }

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // Movement of the focus between events pans the content, so two fingers moving
            // together drag as well as scale.
            float deltaX = focusX - mPrevFocusX;
            float deltaY = focusY - mPrevFocusY;

            float currentScaleDetectorScale = detector.getScaleFactor();

            // Apply scale first.
            scaleWithFocus(currentScaleDetectorScale, focusX, focusY);

            // Then apply the focus delta.
            mCurrentTranslateX += deltaX;
            mCurrentTranslateY += deltaY;

            mPrevFocusX = focusX;
            mPrevFocusY = focusY;

            // Tells the subclass hook the displayed position on every step. The listener's onPan
            // is not called here.
            onPanWithConstrainedTranslation();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mScaleGeneration < mZoomGeneration) {
                Log.warn("onScaleEnd while ZoomView reset, not scaling further");
                return;
            }
            if (!mZoomed) {
                Log.error("onScaleEnd even though mZoomed == false");
                return;
            }

            super.onScaleEnd(detector);
            setState(State.NONE);

            // The target starts as the scale the pinch ended at. For example, 3.4 with a maximum
            // of 3 animates to 3, and 0.8 with a minimum of 1 animates to 1.
            float targetZoom = mCurrentScale;
            boolean animateToZoom = false;

            // Check that final scale is within minimum and maximum zoom
            if (mCurrentScale > mMaxScale) {
                targetZoom = mMaxScale;
                animateToZoom = true;
            } else if (mCurrentScale < mMinScale) {
                targetZoom = mMinScale;
                animateToZoom = true;
            }

            // If we're near to scale 1 when pinch zoom end
            // zoom it to 1
            if(Math.abs(targetZoom - 1.0f) < .05f) {
                targetZoom = 1.0f;
                animateToZoom = true;
            }

            boolean zoomEnd = false;
            // A target at or below the minimum means the animation leads out of zoomed mode, so
            // zooming-began is not sent and will-end may be sent instead.
            if (targetZoom <= getMinZoom()) {
                zoomEnd = true;
            }

            View hitView = null;
            boolean notifyZoomingBegan = false;
            float[] coordinates = new float[2];
            // For a first pinch that stays zoomed, the deepest child under the last focus point is
            // found, and the point is carried through that child into the coordinates of the
            // topmost View ancestor. hitView then holds that ancestor.
            if (mStartedZooming && !zoomEnd) {
                mStartedZooming = false;

                float currentX = mPrevFocusX;
                float currentY = mPrevFocusY;
                hitView = ZoomView.findDeepestChild(ZoomView.this, currentX, currentY);
                ZoomView.convertFromParentViewToChild(ZoomView.this, hitView, currentX, currentY, coordinates, false);

                hitView = convertPointFromChildView(hitView, coordinates[0], coordinates[1], coordinates);

                // Sent whether or not an animation follows, and before it starts, so handlers see
                // the pinched scale.
                notifyZoomingBegan();
                notifyZoomingBegan = true;
            }

            if (animateToZoom) {
                // Replaces any running animation; the cancelled one returns on its next frame
                // without touching state.
                if (mZoom != null) {
                    mZoom.cancel();
                }

                if (!mZoomed) {
                    Log.error("Starting zoom while not zoomed.");
                    return;
                }

                // Will-end is only paired with an earlier began.
                if (zoomEnd && mHasNotifiedZoomingBegan) {
                    notifyZoomingWillEnd();
                }

                // If zooming just started, set the zoom target after a short delay.
                if (notifyZoomingBegan && hitView != null) {
                    // Placeholder: it is not posted, but it sets ANIMATE_ZOOM and makes mZoom
                    // non-null, which blocks scale input, flings and double taps during the 16 ms
                    // delay.
                    mZoom = new Zoom(1f, 0, 0);
                    final View finalHitView = hitView;
                    final float finalTargetZoom = targetZoom;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Integer division gives the fallback centre; for example, a width of
                            // 1081 gives 540. This is used if the ancestor-space point cannot be
                            // mapped back.
                            float finalTargetX = mViewWidth / 2;
                            float finalTargetY = mViewHeight / 2;
                            // Maps the point from the topmost ancestor back into this view after
                            // the delay, so the focus follows any movement of this view in the
                            // meantime.
                            if (convertFromParentViewToChild(finalHitView, ZoomView.this, coordinates[0], coordinates[1], coordinates, false)) {
                                finalTargetX = coordinates[0];
                                finalTargetY = coordinates[1];
                            }

                            mZoom = new Zoom(finalTargetZoom, finalTargetX, finalTargetY);
                            compatPostOnAnimation(mZoom);
                        }
                    }, 16);
                } else {
                    // Without a first-pinch anchor, the animation centres on the middle of the
                    // view.
                    mZoom = new Zoom(targetZoom, mViewWidth / 2, mViewHeight / 2);
                    compatPostOnAnimation(mZoom);
                }
            } else {
                // No snap is needed: show the clamped state now and report the settled scale.
                updateContentTransform();
                notifyZoomed();
            }
        }
    }

    /**
     * Animates a fling with an OverScroller. On each frame it adds the scroller's change since the
     * last frame to the stored translation, and it reposts itself while it is the current fling.
     */
    public class Fling implements Runnable {
        public OverScroller scroller;
        public int currX, currY;

        /**
         * Sets FLING first, then clamps each velocity to ±8000 px/s; for example, 12000 becomes
         * 8000.
         */
        public Fling(int velocityX, int velocityY) {
            setState(State.FLING);
            scroller = new OverScroller(mContext);
            if (velocityX < -8000) {
                velocityX = -8000;
            }
            if (velocityX > 8000) {
                velocityX = 8000;
            }
            if (velocityY < -8000) {
                velocityY = -8000;
            }
            if (velocityY > 8000) {
                velocityY = 8000;
            }
            // The start is the displayed, clamped translation. Only per-frame differences are
            // added to the stored fields later, so the scroller's range and the stored value stay
            // in step.
            int startX = (int) mZoomedView.getTranslationX();
            int startY = (int) mZoomedView.getTranslationY();

            // Passing extreme translations through constrainTranslation yields the lowest and
            // highest legal translation on each axis. With origin 0, size 1000, scale 2 and view
            // 1000, this gives min −1000 and max 0. Content that fits gets equal bounds, so it
            // does not move.
            int minX = (int) constrainTranslation(mCurrentScale, -Integer.MAX_VALUE, mContentOriginX, mContentWidth, mViewWidth);
            int maxX = (int) constrainTranslation(mCurrentScale, Integer.MAX_VALUE, mContentOriginX, mContentWidth, mViewWidth);
            int minY = (int) constrainTranslation(mCurrentScale, -Integer.MAX_VALUE, mContentOriginY, mContentHeight, mViewHeight);
            int maxY = (int) constrainTranslation(mCurrentScale, Integer.MAX_VALUE, mContentOriginY, mContentHeight, mViewHeight);

            // The scroller stays inside the bounds and never overshoots.
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            currX = startX;
            currY = startY;
        }

        public void cancel() {
            // A finished fling has dropped its scroller, so cancelling it again does nothing.
            if (scroller == null) {
                return;
            }

            if (mFling == this) {
                mFling = null;
            }

            setState(State.NONE);
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            // A replaced fling stops silently. A pending or running zoom animation takes priority
            // and discards the fling.
            if (mFling != this) {
                return;
            } else if (mZoom != null) {
                mFling = null;
                return;
            }
            // At the end it reports the pan, calls onPanEnded, drops the scroller so that cancel
            // becomes a no-op, and stores the clamped translation.
            if (scroller.isFinished()) {
                if (mFling == this) {
                    mFling = null;
                }

                notifyListenerOnPan();
                ZoomView.this.onPanEnded();

                scroller = null;
                setState(State.NONE);
                fixTranslation();
                return;
            }

            // Each frame adds only the movement since the previous frame and reposts itself before
            // reporting the pan.
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                int transX = newX - currX;
                int transY = newY - currY;
                currX = newX;
                currY = newY;
                mCurrentTranslateX += transX;
                mCurrentTranslateY += transY;

                updateContentTransform();

                compatPostOnAnimation(this);
                onPanWithConstrainedTranslation();
            }
        }
    }

    // Animates the zoom and translation towards a target.
    public class Zoom implements Runnable {
        /**
         * Animation length in milliseconds.
         */
        public static final float ZOOM_TIME = 300;
        /**
         * Eases in and out; at half the time it returns 0.5.
         */
        public AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        public long startTime;

        public float startZoom;
        public float targetZoom;

        public PointF startTranslate;
        public PointF endTranslate;

        public boolean cancelled;

        /**
         * Maps the focus from this view into the zoomed view's unscaled coordinates, clamps it to
         * the content rectangle, and picks the translation that puts that content point at the
         * view centre at the target scale. For example, at scale 1 with translation 0, focus 300,
         * origin 0, width 1000, view 1000 and target 3, dx = −900 + 500 = −400, so the point lands
         * at 300×3 − 400 = 500.
         */
        public Zoom(float targetZoom, float focusX, float focusY) {
            setState(State.ANIMATE_ZOOM);
            startTime = System.currentTimeMillis();
            startZoom = mCurrentScale;
            this.targetZoom = targetZoom;

            // Inverts the pivot-at-origin mapping screen = content × scale + translation.
            float zoomedViewX = (focusX - mZoomedView.getTranslationX()) / mCurrentScale;
            float zoomedViewY = (focusY - mZoomedView.getTranslationY()) / mCurrentScale;

            float metaX = zoomedViewX - mContentOriginX;
            float metaY = zoomedViewY - mContentOriginY;

            // Keeps the target inside the content, so a focus in the margin centres on the nearest
            // content edge.
            metaX = Math.max(0, Math.min(metaX, mContentWidth));
            metaY = Math.max(0, Math.min(metaY, mContentHeight));

            float dx = -(metaX + mContentOriginX) * targetZoom + (mViewWidth / 2f);
            float dy = -(metaY + mContentOriginY) * targetZoom + (mViewHeight / 2f);

            dx = constrainTranslation(this.targetZoom, dx, mContentOriginX, mContentWidth, mViewWidth);
            dy = constrainTranslation(this.targetZoom, dy, mContentOriginY, mContentHeight, mViewHeight);
            // Starts from the displayed translation, not the stored one, so the animation does not
            // jump when the stored value overshoots.
            startTranslate = new PointF(mZoomedView.getTranslationX(), mZoomedView.getTranslationY());
            endTranslate = new PointF(dx, dy);
        }

        /**
         * Elapsed time over 300 ms, capped at 1 and passed through the easing curve; for example,
         * 150 ms gives 0.5.
         */
        private float interpolate() {
            long currentTime = System.currentTimeMillis();
            float elapsedTime = currentTime - startTime;
            float t = Math.min(1f, elapsedTime / ZOOM_TIME);
            return interpolator.getInterpolation(t);
        }

        /**
         * Only sets a flag; run checks it before anything else, so a cancelled instance changes no
         * state.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if(cancelled) {
                return;
            }
            float t = interpolate();
            t = Math.min(t, 1f);
            // A stale instance stops without reposting.
            if(mZoom != this) {
                Log.error("Invalid instance running.");
                return;
            }
            if(!mZoomed) {
                Log.error("Changing mCurrentScale while not zoomed.");
                return;
            }
            // Scale and translation are blended linearly by the eased fraction.
            mCurrentScale = startZoom + t * (targetZoom - startZoom);
            mCurrentTranslateX = startTranslate.x + t * (endTranslate.x - startTranslate.x);
            mCurrentTranslateY = startTranslate.y + t * (endTranslate.y - startTranslate.y);

            // Not clamped, so the path follows the interpolation exactly; the end translation was
            // already clamped in the constructor.
            updateContentTransform(false);

            // It keeps reposting until the time runs out. If anything changes the state away from
            // ANIMATE_ZOOM, the next frame jumps to the end values instead.
            if (t < 1f && mState == State.ANIMATE_ZOOM) {
                compatPostOnAnimation(this);
            } else {
                setState(State.NONE);
                mZoom = null;
                // Lands exactly on the target values, then clamps them and reports the settled
                // scale.
                mCurrentScale = targetZoom;
                mCurrentTranslateX = endTranslate.x;
                mCurrentTranslateY = endTranslate.y;
                fixTranslation();
                updateContentTransform();

                notifyZoomed();

                // Ending at scale 1 or below (not at the minimum zoom) leaves zoomed mode: the
                // transform goes back to identity and zooming-ended is sent if began had been
                // sent.
                if (mCurrentScale <= 1f) {
                    // If a pinch is running, it returns here and zoomed mode stays on.
                    if (mScaleDetector.isInProgress()) {
                        Log.error("Shouldn't be running animation and ending zooming while scale detector is in progress.");
                        return;
                    }

                    Log.debug("Zoom finished '" + ZoomView.this + "'.");

                    // This instance is already detached from mZoom; cancel only marks it so that
                    // no queued frame acts.
                    cancel();
                    mZoomed = false;
                    mCurrentScale = 1.0f;
                    mCurrentTranslateX = 0f;
                    mCurrentTranslateY = 0f;
                    updateContentTransform();
                    if (mHasNotifiedZoomingBegan) {
                        notifyZoomingEnded();
                    }
                } else {
                    // Zoom stays on, so the final position is reported as a pan.
                    notifyListenerOnPan();
                }
            }
        }

        // In case translations should be changed while running animation.
        public void updateTranslation() {
            // Restarts a full 300 ms from the current scale and translation and re-clamps the end
            // translation against the current sizes; onLayout calls it on every layout while an
            // animation exists.
            startTime = System.currentTimeMillis();
            startZoom = mCurrentScale;
            startTranslate.x = mCurrentTranslateX;
            startTranslate.y = mCurrentTranslateY;

            endTranslate.x = constrainTranslation(targetZoom, endTranslate.x, mContentOriginX, mContentWidth, mViewWidth);
            endTranslate.y = constrainTranslation(targetZoom, endTranslate.y, mContentOriginY, mContentHeight, mViewHeight);
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private GestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Forwarded so that subclasses can override double-tap behaviour.
            return ZoomView.this.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A new fling replaces any running one.
            if (mFling != null) {
                mFling.cancel();
                mFling = null;
            }

            // No fling may start while a zoom animation is pending or running.
            if (mZoom != null) {
                return false;
            }
            mFling = new Fling((int) velocityX, (int) velocityY);
            compatPostOnAnimation(mFling);
            // The superclass returns false; the fling has already been posted.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Long presses are reported as a long click of this view.
            performLongClick();
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Dispatch to auxiliary views too.
            for (AuxiliaryView av : mAuxiliaryViews) {

                float[] point = new float[2];
                // sameLevel is true, so the auxiliary view's own scroll offset is not applied to
                // the point.
                convertFromParentViewToChild(ZoomView.this, av.getView(), e.getX(), e.getY(), point, /*sameLevel*/ true);
                final MotionEvent clickEvent = MotionEvent.obtain(e);
                clickEvent.setLocation(point[0], point[1]);
                av.getView().dispatchTouchEvent(clickEvent);
                final MotionEvent touchEvent = MotionEvent.obtain(clickEvent);
                touchEvent.setAction(MotionEvent.ACTION_UP);
                av.getView().dispatchTouchEvent(touchEvent);
            }
            return performClick();
        }
    }

    public ZoomView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    /**
     * Clickable so that performClick and performLongClick reach listeners. Quick scale is turned
     * off, so a double tap followed by a drag is not read as a pinch. The default limits are 1 and
     * 3, which gives super bounds of 0.75 and 3.75.
     */
    private void sharedConstructing(Context context) {
        super.setClickable(true);
        mContext = context;
        mAuxiliaryViews = new ArrayList<>();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mScaleDetector.setQuickScaleEnabled(false);
        mGestureDetector = new GestureDetector(context, new GestureListener());

        mMinScale = 1f;
        mMaxScale = 3f;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;

        setState(State.NONE);

        setOnTouchListener(new ZoomViewOnTouchListener());
    }

    /**
     * Null when no listener was set or the listener has been garbage-collected.
     */
    private ZoomViewListener getZoomViewListener() {
        return mZoomViewListener == null ? null : mZoomViewListener.get();
    }

    /**
     * Passing null removes the listener.
     */
    public void setZoomViewListener(ZoomViewListener viewListener) {
        if (viewListener != null) {
            mZoomViewListener = new WeakReference<>(viewListener);
        } else {
            mZoomViewListener = null;
        }
    }

    public void debugPrintStuff() {
        Log.debug(this + " zoomedView " + mZoomedView
                + ", current scale " + mCurrentScale
                + ", current translate (" + mCurrentTranslateX + ", " + mCurrentTranslateY + ")");
    }

    /**
     * With the pivot at 0,0, a point p of the view appears at p × scale + translation; the Zoom
     * constructor, getContentPoint, scaleWithFocus and onLayout all rely on this formula.
     */
    private void setViewTransform(View view, float scaleX, float scaleY, float translateX, float translateY) {
        /*
         * Scale around the view's top-left corner, then translate.
         */
        view.setPivotX(0f);
        view.setPivotY(0f);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        view.setTranslationX(translateX);
        view.setTranslationY(translateY);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        if (isClickable()) {
            // Handle zooming.
            setOnTouchListener(new ZoomViewOnTouchListener());
        } else {
            // Let zooming ignore touches.
            setOnTouchListener(null);
        }
    }

    /**
     * Returns the current scale of the zoom.
     * @return The ZoomView's current scale
     */
    public float getCurrentZoom() {
        return mCurrentScale;
    }

    /**
     * Callback for when zooming was ended, i.e. reached original size after some levels of zooming in.
     */
    public void onZoomingEnded() {
    }

    /**
     * Callback for when zooming will be ended. However, it hasn't really been ended yet.
     */
    public void onZoomingWillEnd() {
    }

    /**
     * Callback for when zooming was started from the unzoomed state.
     */
    public void onZoomingBegan() {
    }

    /**
     * Callback for when a zoom gesture or zoom animation has finished while zoomed.
     */
    public void onZoomed() {
    }

    /**
     * Callback called when panning the view.
     * @param transX the constrained horizontal translation
     * @param transY the constrained vertical translation
     */
    public void onPan(float transX, float transY) {
    }

    /**
     * Callback called when panning ended.
     */
    public void onPanEnded() {
    }

    /**
     * Runs the subclass hook, then sets the flag, then the listener. It does nothing while not
     * zoomed, so callers set mZoomed first.
     */
    private void notifyZoomingBegan() {
        Log.debug("notifyZoomingBegan, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);

        if(!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomingBegan();
        mHasNotifiedZoomingBegan = true;

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }
        listener.onZoomingBegan(this);
    }

    /**
     * Unlike onScaleEnd, this does not check mHasNotifiedZoomingBegan; the double-tap path calls
     * it directly.
     */
    private void notifyZoomingWillEnd() {
        if(!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomingWillEnd();

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }
        listener.onZoomingWillEnd(this);
    }

    /**
     * Has no mZoomed check, because it is sent after zoomed mode has been left; it clears the flag
     * before the listener runs.
     */
    private void notifyZoomingEnded() {
        Log.debug("notifyZoomingEnded, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);

        onZoomingEnded();
        mHasNotifiedZoomingBegan = false;

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }
        listener.onZoomingEnded(this);
    }

    /**
     * Passes the stored scale, which at this point equals the animation target or the pinch's
     * final scale.
     */
    private void notifyZoomed() {
        if(!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomed();

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }
        listener.onZoomed(this, getCurrentZoom());
    }

    /**
     * The subclass receives the clamped translation, and the listener receives only the view.
     */
    private void notifyListenerOnPan() {
        if(!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onPanWithConstrainedTranslation();

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }
        listener.onPan(this);
    }

    /**
     * Reports the displayed, clamped translation rather than the stored one, which may overshoot.
     */
    private void onPanWithConstrainedTranslation() {
        onPan(constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth),
                constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight));
    }

    /**
     * Toggles the zoom: at or below the minimum it zooms to the maximum, otherwise to the minimum.
     * With the defaults, scale 1 goes to 3 and scale 2 goes to 1. It returns true only when an
     * animation has been scheduled.
     */
    public boolean onDoubleTap(MotionEvent event) {
        if (mState != State.NONE) {
            return false;
        }
        if (mZoom != null || mFling != null) {
            return false;
        }
        if (!canBeZoomed()) {
            return false;
        }

        float targetZoom = (mCurrentScale <= getMinZoom()) ? getMaxZoom() : getMinZoom();
        // When the minimum equals the maximum there is nothing to animate.
        if (mCurrentScale == targetZoom) {
            return false;
        }

        float eventX = event.getX();
        float eventY = event.getY();

        float[] coordinates = new float[2];
        // The tap point is mapped into the deepest child under it and then up to the topmost View
        // ancestor, the same anchoring onScaleEnd uses.
        final View hitView = findDeepestChild(this, eventX, eventY);
        convertFromParentViewToChild(this, hitView, eventX, eventY, coordinates, false);
        final float finalTargetX = coordinates[0];
        final float finalTargetY = coordinates[1];

        final View rootView = convertPointFromChildView(hitView, finalTargetX, finalTargetY, coordinates);

        // Zooming in from the unzoomed state turns zoomed mode on and announces it; zooming out
        // announces that it will end.
        if (targetZoom > getMinZoom()) {
            boolean hasTouchedDown = mZoomed;
            mZoomed = true;
            if (!hasTouchedDown) {
                notifyZoomingBegan();
            }
        } else if (targetZoom <= getMinZoom()) {
            notifyZoomingWillEnd();
        }

        // Make sure we're actually zoomed when starting animation.
        if (!mZoomed) {
            Log.warn("Starting zoom while not zoomed.");
            return false;
        }
        // Make sure we're not being scaled when starting animation.
        if (mScaleDetector.isInProgress()) {
            Log.warn("Shouldn't start animating while being scaled by gesture.");
            return false;
        }

        // The placeholder blocks other input during the 16 ms delay, as in onScaleEnd.
        mZoom = new Zoom(1f, 0, 0);
        // Start the actual zoom after a short delay.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // If mapping back from the ancestor fails, it falls back to the tap point in the
                // hit child's own coordinates.
                float transX = finalTargetX;
                float transY = finalTargetY;
                if (convertFromParentViewToChild(rootView, ZoomView.this, coordinates[0], coordinates[1], coordinates, false)) {
                    transX = coordinates[0];
                    transY = coordinates[1];
                }

                mZoom = new Zoom(targetZoom, transX, transY);
                compatPostOnAnimation(mZoom);
            }
        }, 16);

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps the size from before the change, since the next measure overwrites mViewWidth and
        // mViewHeight.
        super.onConfigurationChanged(newConfig);
        savePreviousImageValues();
    }

    private void savePreviousImageValues() {
        mPrevViewHeight = mViewHeight;
        mPrevViewWidth = mViewWidth;
    }

    /**
     * Copies the clamped translation into the stored fields. When unzoomed, it zeroes them
     * instead.
     */
    private void fixTranslation() {
        if (mZoomed) {
            mCurrentTranslateX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
            mCurrentTranslateY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);
        } else {
            mCurrentTranslateX = 0f;
            mCurrentTranslateY = 0f;
        }
    }

    /**
     * Ignored while unzoomed. The point is in the zoomed view's unscaled coordinates and is
     * applied at the next layout, using the scale in effect then.
     */
    public void panContentPointToCenter(float x, float y) {
        if (!mZoomed) {
            return;
        }

        mHasPendingTranslate = true;
        requestLayout();
        mPendingTranslateX = x;
        mPendingTranslateY = y;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The pending point is centred at the current scale: translation = half the view size −
        // point × scale. For example, width 1000, point 300 and scale 2 give 500 − 600 = −100, so
        // the point shows at 600 − 100 = 500.
        if (mHasPendingTranslate) {
            mHasPendingTranslate = false;
            float transX = mViewWidth / 2f - mPendingTranslateX * mCurrentScale;
            float transY = mViewHeight / 2f - mPendingTranslateY * mCurrentScale;

            mCurrentTranslateX = transX;
            mCurrentTranslateY = transY;

            // During a zoom animation the value is left unclamped; updateTranslation below then
            // restarts the animation from it.
            if (mState != State.ANIMATE_ZOOM) {
                fixTranslation();
            }

            updateContentTransform();
        }

        // Any animation restarts from the current values so that it targets the new layout.
        if (mZoom != null) {
            mZoom.updateTranslation();
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used directly as this view's size. The transform is refreshed because
        // the clamping depends on the view size.
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mViewWidth, mViewHeight);

        mNeedsZoomedViewLayout = false;
        updateContentTransform();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Always intercept multi-touch events.
        if ( event.getPointerCount() > 1) {
            return true;
        }
        // Intercept if we're zoomed.
        return mZoomed;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The keys match onSaveInstanceState. Zoomed mode is derived from a scale above 1. The
        // saved size goes to the previous-size fields, and no listener is notified.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mCurrentScale = bundle.getFloat("saveScale");
            mCurrentTranslateX = bundle.getFloat("translateX");
            mCurrentTranslateY = bundle.getFloat("translateY");
            mZoomed = mCurrentScale > 1f;
            mPrevViewHeight = bundle.getInt("viewHeight");
            mPrevViewWidth = bundle.getInt("viewWidth");
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The superclass state is nested under its own key next to the zoom values.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("saveScale", mCurrentScale);
        bundle.putFloat("translateX", mCurrentTranslateX);
        bundle.putFloat("translateY", mCurrentTranslateY);
        bundle.putInt("viewWidth", mViewWidth);
        bundle.putInt("viewHeight", mViewHeight);
        return bundle;
    }

    /**
     * With no listener, zooming is always allowed.
     */
    public boolean canBeZoomed() {
        ZoomViewListener listener = getZoomViewListener();
        return listener == null || listener.canBeginZooming(this);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mZoomedView == null || !mZoomed) {
            return false;
        }
        // An ongoing zoom animation keeps the scroll.
        if (mZoom != null) {
            return true;
        }
        // contentX is the displayed left edge of the content.
        float contentX = mContentOriginX * mCurrentScale + mZoomedView.getTranslationX();
        if (getCurrentContentWidth() < mViewWidth) {
            return false;
        }
        if (direction < 0 && contentX >= -1f) {
            return false;
        }
        // With content 1000 at scale 2 (2000), view 1000 and contentX −1000, this gives 1000 +
        // 1000 + 1 ≥ 2000, so the content is at the right edge and cannot scroll further.
        if (direction > 0 && Math.abs(contentX) + mViewWidth + 1f >= getCurrentContentWidth()) {
            return false;
        }
        return true;
    }

    public boolean isZoomed() {
        return mZoomed;
    }

    /**
     * Returns the the minimum Zoom level
     * @return  min zoom level
     */
    public float getMinZoom() {
        return mMinScale;
    }

    /**
     * Return maximum Zoom level
     * @return max level for the zoom.
     */
    public float getMaxZoom() {
        return mMaxScale;
    }

    /**
     * Set a different minimum zoom level for the ZoomView
     *
     * @param minZoomValue  The new minimum Zoom
     */
    public void setMinZoom(float minZoomValue) {
        // The super minimum follows; for example, 0.5 gives 0.375.
        mMinScale = minZoomValue;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
    }

    /**
     * Set the maximum zoom level for the ZoomView
     *
     * @param maxZoomValue The new maximum Zoom
     */
    public void setMaxZoom(float maxZoomValue) {
        // The super maximum follows; for example, 4 gives 5.
        mMaxScale = maxZoomValue;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;
    }

    /**
     * Constrains a translation along one axis so that the scaled content stays in view.
     *
     * @param scale the current scale
     * @param translate the translation to constrain
     * @param origin the content origin on this axis
     * @param size the unscaled content size on this axis
     * @param viewSize the view size on this axis
     * @return the constrained translation
     */
    public static float constrainTranslation(float scale, float translate, float origin, float size, float viewSize) {
        // Returns the translation that keeps the content in view for a given scale; callers use it
        // for display, for stored values and for fling bounds.
        float scaledContentSize = scale * size;
        float result;

        // In this branch the passed translation is ignored, so content that fits cannot be panned.
        // With origin 100, size 400, scale 2 and view 1000: the centre is 300, startSpace = −100
        // and endSpace = 300, so the result is −300 + 100 = −200, which puts the left edge at 0.
        if (scaledContentSize <= viewSize) {
            // Content fits: keep its center in place and push it back inside the view if it sticks out.
            float contentCenter = size / 2 + origin;
            float scaledContentSizeHalf = scaledContentSize / 2;
            float startSpace = contentCenter - scaledContentSizeHalf;
            float endSpace = viewSize - (scaledContentSizeHalf + contentCenter);
            result = -(scale * contentCenter - contentCenter);
            if (endSpace < 0) {
                result += endSpace;
            }
            if (startSpace < 0) {
                result -= startSpace;
            }
        } else {
            // Content larger than the view: keep the content edges outside the view.
            float contentStart = origin * scale + translate;
            float clampedStart = 0f;
            // A positive start would leave a gap at the leading edge, so the start is clamped to
            // at most 0.
            if (!(contentStart > 0)) {
                clampedStart = contentStart;
            }
            // The start may not go below viewSize − scaled size. With origin 0, size 1000, scale 2
            // and view 1000, translation 200 gives 0 and translation −1500 gives −1000.
            float minStart = viewSize - scaledContentSize;
            result = -origin * scale + (clampedStart < minStart ? minStart : clampedStart);
        }
        return result;
    }

    /**
     * Public form that always clamps the displayed translation.
     */
    public void updateContentTransform() {
        updateContentTransform(true);
    }

    /**
     * Only Zoom.run passes false, so that its frames follow the interpolated path exactly.
     */
    private void updateContentTransform(boolean shouldFixTranslation) {
        if (!isZoomed()) {
            // In unzoomed state, both zoomed view and auxiliary views reset to origin.
            updateContentTransformForUnzoomedState();
        } else {
            updateContentTransformForZoomedState(shouldFixTranslation);
        }
    }

    /**
     * Only the displayed value is clamped; the stored fields keep any overshoot.
     */
    private void updateContentTransformForZoomedState(boolean shouldFixTranslation) {
        // Get the scale, translation, and origin.
        float scale = mCurrentScale;
        float transX = mCurrentTranslateX;
        float transY = mCurrentTranslateY;

        // Constrain the translation if requested.
        if (shouldFixTranslation) {
            transX = constrainTranslation(scale, transX, mContentOriginX, mContentWidth, mViewWidth);
            transY = constrainTranslation(scale, transY, mContentOriginY, mContentHeight, mViewHeight);
        }

        // Set the actual transform.
        setViewTransform(mZoomedView, scale, scale, transX, transY);

        // Move the auxiliary views with the translation.
        for (AuxiliaryView av : mAuxiliaryViews) {
            float avScale = av.getOriginalScale();
            // The scale is multiplied by the view's original scale. If the view is laid out at its
            // original x, the view lands where that content point does: original x 100, scale 2
            // and transX −50 give 50, so its edge shows at 150 = 100×2 − 50.
            float avTransX = transX + (scale - 1) * av.getOriginalX();
            float avTransY = transY + (scale - 1) * av.getOriginalY();

            setViewTransform(av.getView(), avScale * scale, avScale * scale, avTransX, avTransY);
        }
    }

    /**
     * Auxiliary views keep only their original scale, with zero translation.
     */
    private void updateContentTransformForUnzoomedState() {
        // Zoomed view needs no scaling nor translation in unzoomed state.
        setViewTransform(mZoomedView, 1f, 1f, 0f, 0f);

        // All the auxiliary views are set at their original transform values.
        for (AuxiliaryView av : mAuxiliaryViews) {
            View view = av.getView();
            float originalScale = av.getOriginalScale();
            float originalX = 0f;
            float originalY = 0f;

            setViewTransform(view, originalScale, originalScale, originalX, originalY);
        }
    }

    /**
     * Scales about the focus: t' = t·f + focus·(1 − f) keeps the point under the focus still. For
     * example, t 0, focus 500 and f 2 give −500, and content 500 still shows at 1000 − 500 = 500.
     * A step that leaves the super bounds is dropped whole; for example, 3.5 × 1.1 = 3.85 > 3.75.
     */
    private void scaleWithFocus(float scaleFactor, float focusX, float focusY) {
        if(!mZoomed) {
            Log.error("Changing mCurrentScale while not zoomed.");
            return;
        }
        float newScale = mCurrentScale * scaleFactor;
        // Bail if we're going too far out or too close.
        if (newScale < mSuperMinScale) {
            return;
        } else if(newScale > mSuperMaxScale) {
            return;
        }

        mCurrentScale = newScale;

        mCurrentTranslateX = mCurrentTranslateX * scaleFactor + focusX * (1 - scaleFactor);
        mCurrentTranslateY = mCurrentTranslateY * scaleFactor + focusY * (1 - scaleFactor);
    }

    /**
     * The only writer of mState.
     */
    private void setState(State state) {
        this.mState = state;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void compatPostOnAnimation(Runnable runnable) {
        postOnAnimation(runnable);
    }

    /**
     * The rectangle is in the zoomed view's unscaled coordinates. It is not applied until the next
     * measure or transform update.
     */
    public void setContentRect(Rect bounds) {
        mContentOriginX = bounds.left;
        mContentOriginY = bounds.top;
        mContentWidth = bounds.width();
        mContentHeight = bounds.height();

        mNeedsZoomedViewLayout = true;
    }

    public void setZoomedView(View zoomedView) {
        // Only direct children are accepted.
        if (indexOfChild(zoomedView) == -1) {
            throw new UnsupportedOperationException("ZoomedView must be a child view of ZoomView");
        }
        mZoomedView = zoomedView;

        mNeedsZoomedViewLayout = true;
    }

    /**
     * Matches by identity and returns null when the view is not registered.
     */
    public AuxiliaryView getAuxiliaryView(View view) {
        for(AuxiliaryView availableView : mAuxiliaryViews) {
            if (availableView.getView() == view) {
                return availableView;
            }
        }
        return null;
    }

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        // The view is also added as a child; its transform is set at the next
        // updateContentTransform.
        mAuxiliaryViews.add(auxiliaryView);
        addView(auxiliaryView.getView());
    }

    /**
     * An unknown view only logs a warning.
     */
    public void removeAuxiliaryView(View view) {
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view not found.");
            return;
        }
        removeView(view);
        mAuxiliaryViews.remove(auxiliaryView);
    }

    /**
     * Removes every registered view from the children, then empties the list.
     */
    public void removeAllAuxiliaryViews() {
        for(AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            removeView(auxiliaryView.getView());
        }
        mAuxiliaryViews.clear();
    }

    /**
     * Inverts the displayed mapping, content = (screen − t)/scale, using the clamped t. For
     * example, scale 2 and t −1000 map screen 500 to 750. Unzoomed points are returned as they
     * are. It throws while a centre request is pending, so call it after layout.
     */
    public PointF getContentPoint(float screenX, float screenY) {
        float contentX = screenX;
        float contentY = screenY;

        if (mZoomed) {
            if (mHasPendingTranslate) {
                throw new IllegalStateException("Pending translation not handled");
            }
            float transX = -constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
            float transY = -constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);
            contentX = (screenX + transX) / mCurrentScale;
            contentY = (screenY + transY) / mCurrentScale;
        }

        return new PointF(contentX, contentY);
    }

    public MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(View view, MotionEvent event) {
        // For an unregistered view, the same event object is returned.
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView == null) {
            return event;
        }

        // Scales by the view's original scale and then adds its original offset. The new event
        // carries only one pointer and the meta state.
        float x = event.getX();
        x *= auxiliaryView.getOriginalScale();
        float y = event.getY();
        y *= auxiliaryView.getOriginalScale();

        x += auxiliaryView.getOriginalX();
        y += auxiliaryView.getOriginalY();

        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState());
    }

    /**
     * Walks up from child to the topmost View ancestor, applying each view's matrix and then its
     * left/top minus its scroll. It writes the point in that ancestor's space and returns the
     * ancestor.
     */
    public static View convertPointFromChildView(View child, float x, float y, float[] promisedOutput) {
        float[] coordinates = new float[2];
        while (true) {
            ViewParent parent = child.getParent();
            if (parent == null || !(parent instanceof View)) {
                break;
            }

            Matrix matrix = child.getMatrix();
            coordinates[0] = x;
            coordinates[1] = y;
            matrix.mapPoints(coordinates);
            x = coordinates[0];
            y = coordinates[1];

            x += child.getLeft() - child.getScrollX();
            y += child.getTop() - child.getScrollY();

            child = (View)parent;
        }

        // The topmost view's own scroll is subtracted last.
        x -= child.getScrollX();
        y -= child.getScrollY();
        promisedOutput[0] = x;
        promisedOutput[1] = y;
        return child;
    }

    /**
     * Translates x,y to given view (which should be in view hierarchy of treeRoot)
     * @param treeRoot the root of the hierarchy the coordinates are given in
     * @param view the view to translate the coordinates to
     * @param x the x coordinate in treeRoot
     * @param y the y coordinate in treeRoot
     * @param promisedOutput receives the translated coordinates
     * @param sameLevel if true, scrolling of given view doesn't affect promisedOutput values.
     * @return true if the view was found under treeRoot
     */
    public static boolean convertFromParentViewToChild(View treeRoot, View view, float x, float y, float[] promisedOutput, boolean sameLevel) {
        ArrayList<View> hierarchy = new ArrayList<>();
        boolean found = false;
        View child = view;
        while (true) {
            hierarchy.add(child);
            ViewParent parent = child.getParent();
            if (parent == null || !(parent instanceof View)) {
                break;
            }
            if (parent == treeRoot) {
                found = true;
                break;
            }

            child = (View)parent;
        }

        if (!found) {
            Log.error("Given treeRootView '" + treeRoot + "' not in view hierarchy '" + hierarchy + "'.");
            return false;
        }

        // treeRoot's scroll is applied first, just as it would be for its children's hit testing.
        x += treeRoot.getScrollX();
        y += treeRoot.getScrollY();
        float[] coordinates = new float[2];
        Matrix invertMatrix = new Matrix();

        int count = hierarchy.size();
        for (int i = count - 1; i >= 0; --i) {
            View hit = hierarchy.get(i);
            float scrollX = 0f;
            float scrollY = 0f;
            if (hit != view || !sameLevel) {
                scrollX = hit.getScrollX();
                scrollY = hit.getScrollY();
            }
            x -= hit.getLeft();
            x += scrollX;
            y -= hit.getTop();
            y += scrollY;
            Matrix matrix = hit.getMatrix();
            if (!matrix.isIdentity()) {
                if (matrix.invert(invertMatrix)) {
                    coordinates[0] = x;
                    coordinates[1] = y;
                    invertMatrix.mapPoints(coordinates);
                    x = coordinates[0];
                    y = coordinates[1];
                } else {
                    Log.error("Cannot invert matrix '" + matrix + "' for view '" + treeRoot + "'.");
                }
            }
        }

        promisedOutput[0] = x;
        promisedOutput[1] = y;
        return true;
    }

    /**
     * Temporary objects are allocated once for this level; a nested call through recursion
     * allocates its own.
     */
    public static View findDeepestChild(final ViewGroup parent, final float x, final float y) {
        Rect bounds = new Rect();
        float[] coordinates = new float[2];
        Matrix invertMatrix = new Matrix();
        return findDeepestChildRecursive(parent, x, y, bounds, coordinates, invertMatrix);
    }

    /**
     * Children are tried from last to first, so the child drawn on top wins. Coordinates are
     * truncated to ints for the hit test, which uses getHitRect and includes the child's
     * transform. If no child contains the point, parent is returned.
     */
    public static View findDeepestChildRecursive(final ViewGroup parent, final float x, final float y, final Rect temporaryBounds, final float[] coordinates, final Matrix invertMatrix) {
        float transformedX = x;
        float transformedY = y;
        transformedX += parent.getScrollX();
        transformedY += parent.getScrollY();

        int count = parent.getChildCount();
        for (int i = count - 1; i >= 0; --i) {
            View child = parent.getChildAt(i);
            // Hidden or gone children are skipped unless they are animating.
            if (child.getVisibility() != View.VISIBLE && child.getAnimation() == null) {
                continue;
            }
            child.getHitRect(temporaryBounds);
            if (temporaryBounds.contains((int) transformedX, (int) transformedY)) {
                if (child instanceof ViewGroup) {
                    // Before recursing, the point is moved into the child group's local
                    // coordinates through its inverse matrix.
                    float delegatedX = transformedX;
                    float delegatedY = transformedY;
                    delegatedX -= child.getLeft();
                    delegatedY -= child.getTop();

                    Matrix matrix = child.getMatrix();
                    if (!matrix.isIdentity()) {
                        if (matrix.invert(invertMatrix)) {
                            coordinates[0] = delegatedX;
                            coordinates[1] = delegatedY;
                            invertMatrix.mapPoints(coordinates);
                            delegatedX = coordinates[0];
                            delegatedY = coordinates[1];
                        } else {
                            Log.error("Cannot invert matrix '" + matrix + "' for view '" + child + "'.");
                        }
                    }
                    return findDeepestChild((ViewGroup) child, delegatedX, delegatedY);
                } else {
                    return child;
                }
            }
        }
        return parent;
    }

    public int getContentOriginX() {
        return mContentOriginX;
    }

    public int getContentOriginY() {
        return mContentOriginY;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    /**
     * Returns the current actual width (in device pixels) of the zoomed content with given mCurrentScale factor.
     */
    public float getCurrentContentWidth() {
        // For example, width 800 at scale 1.5 gives 1200.
        return mContentWidth * mCurrentScale;
    }

    /**
     * Returns the current actual height (in device pixels) of the zoomed content with given mCurrentScale factor.
     */
    public float getCurrentContentHeight() {
        return mContentHeight * mCurrentScale;
    }

    public float getCurrentScale() {
        return mCurrentScale;
    }

    public float getCurrentTranslateX() {
        return mCurrentTranslateX;
    }

    public float getCurrentTranslateY() {
        return mCurrentTranslateY;
    }

    /**
     * Sets the zoom to a specific value for the current content view.
     * @param zoom The value of the new ZoomLevel
     */
    public void setZoom(float zoom) {
        // Focuses on the middle of the content rectangle's size.
        setZoom(zoom, mContentWidth / 2f, mContentHeight / 2f);
    }

    /**
     * Sets the zoom to a specific value and focus point in the content
     * 
     * @param zoom The level of zoom
     * @param focusX the X coordinate of the focus point
     * @param focusY the Y coordinate of the focus point
     */
    public void setZoom(float zoom, float focusX, float focusY) {
        // Throws outside [min, max] and for a focus outside 0 to the content size. It resets
        // first, so the scale starts from 1 and the factor equals zoom. For example, zoom 2 and
        // focus 400 give translation 0·2 + 400·(1 − 2) = −400, which is clamped when displayed.
        if(zoom < mMinScale || zoom > mMaxScale) {
            throw new UnsupportedOperationException("Scale must be greater than mMinScale " +
                    "and less than mMaxScale");
        }
        if(focusX < 0 || focusX > mContentWidth || focusY < 0 || focusY > mContentHeight) {
            throw new UnsupportedOperationException("focusX and focusY must range in value " +
                    "between 0 and mContent(Width|Height)");
        }

        resetZoom();

        boolean wasZoomed = mZoomed;

        // A zoom of exactly 1 stays unzoomed, and scaleWithFocus then leaves the transform alone.
        if (zoom != 1.0) {
            mZoomed = true;
        }

        // resetZoom has just cleared mZoomed, so wasZoomed is false here; any zoom other than 1
        // announces began.
        if (zoom != 1.0 && !wasZoomed) {
            notifyZoomingBegan();
        }

        // Follows resetZoom();
        float scale = zoom / mCurrentScale;
        scaleWithFocus(scale, focusX, focusY);

        // Assigned directly, so the stored scale equals the request even if scaleWithFocus dropped
        // the step.
        mCurrentScale = zoom;

        updateContentTransform();
    }

    /**
     * Restores the zoom level to its original state
     *
     */
    public void resetZoom() {
        // Bumping the generation is what stops a pinch in progress; the check below only logs.
        ++mZoomGeneration;

        boolean hasZoomed = isZoomed();

        if (mScaleDetector.isInProgress()) {
            Log.debug("resetZoom invoked while ScaleDetector already in progress, scale will be ignored");
        }

        mCurrentScale = 1f;
        mCurrentTranslateX = 0f;
        mCurrentTranslateY = 0f;

        mZoomed = false;
        setState(State.NONE);
        mHasPendingTranslate = false;

        // Running animations are cancelled before the identity transform is written, so none of
        // their frames can undo the reset.
        if (mZoom != null) {
            mZoom.cancel();
            mZoom = null;
        }

        if (mFling != null) {
            mFling.cancel();
            mFling = null;
        }

        updateContentTransform();

        // Ended is sent only if the view had been zoomed and began had been announced.
        if (hasZoomed && mHasNotifiedZoomingBegan) {
            notifyZoomingEnded();
        }
    }

    @Override
    public String toString() {
        // Lists the zoom fields for logging; mZoomedView, mFling and mZoom use their own toString.
        return "ZoomView{" +
                "mContentOriginX=" + mContentOriginX +
                ", mContentOriginY=" + mContentOriginY +
                ", mContentWidth=" + mContentWidth +
                ", mContentHeight=" + mContentHeight +
                ", mZoomedView=" + mZoomedView +
                ", mNeedsZoomedViewLayout=" + mNeedsZoomedViewLayout +
                ", mZoomed=" + mZoomed +
                ", mHasNotifiedZoomingBegan=" + mHasNotifiedZoomingBegan +
                ", mCurrentScale=" + mCurrentScale +
                ", mCurrentTranslateX=" + mCurrentTranslateX +
                ", mCurrentTranslateY=" + mCurrentTranslateY +
                ", mHasPendingTranslate=" + mHasPendingTranslate +
                ", mPendingTranslateX=" + mPendingTranslateX +
                ", mPendingTranslateY=" + mPendingTranslateY +
                ", mState=" + mState +
                ", mMinScale=" + mMinScale +
                ", mMaxScale=" + mMaxScale +
                ", mSuperMinScale=" + mSuperMinScale +
                ", mSuperMaxScale=" + mSuperMaxScale +
                ", mFling=" + mFling +
                ", mZoom=" + mZoom +
                ", mViewWidth=" + mViewWidth +
                ", mViewHeight=" + mViewHeight +
                ", mPrevViewWidth=" + mPrevViewWidth +
                ", mPrevViewHeight=" + mPrevViewHeight +
                '}';
    }
}
