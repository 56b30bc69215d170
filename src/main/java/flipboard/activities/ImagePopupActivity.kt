/*
 * Shows a tapped image full screen, growing it out of the rectangle it occupied on the previous
 * screen and shrinking it back on dismiss. onCreate reads the URL, rectangle and colour written by
 * createIntent, then waits for the first pre-draw so the root has a size. It then builds a
 * PopupViewContainer around an FLMediaView and starts loading the image into it. The container
 * owns all gestures (pinch, pan, swipe-to-dismiss, single and double tap) and counter-rotates the
 * image as the device turns. Its showing and animating flags gate both touch handling and the back
 * button, and it reports SHOWING, WILL_DISMISS and DISMISSED to an ImagePopupDismissListener.
 */
package flipboard.activities

import android.content.pm.ActivityInfo
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ScaleGestureDetectorCompat
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import butterknife.ButterKnife
import butterknife.bindView

import flipboard.app.R
import flipboard.gui.CompositeTouchHandler
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.util.ImageSave
import flipboard.util.Load

import java.util.concurrent.TimeUnit

/**
 * Intent extra keys shared by createIntent, which writes them, and onCreate, which reads them;
 * both sides must use the same names.
 */
val imageUrlKey = "extra_image_url"
val sourceUrlKey = "extra_source_url"
val imageRectKey = "extra_image_rect"
val backgroundColorKey = "extra_background_color"
val requestCode = 33

/** How high (in dp) the image rises above the dimmed screen while it is shown. */
const val IMAGE_ELEVATION = 8f

class ImagePopupActivity : FlipboardActivity() {

    lateinit var imgUrl: String
    internal lateinit var imgRect: Rect
    internal var backgroundColor: Int = 0
    internal var popupContainer: PopupViewContainer? = null
    /**
     * Captured in onCreate and handed back to the system by applyOrientation.
     */
    private var originalOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    /**
     * A FeedItem built only to carry the image URL and source URL, so canSaveImage and
     * ImageSave.saveImage can be reused for a bare image.
     */
    internal lateinit var feedItemFacade: FeedItem

    /**
     * Bound lazily, so these views are only usable after setContentView in onCreate.
     */
    val root: ViewGroup by bindView<ViewGroup>(R.id.root)

    private val downloadButton: View by bindView<View>(R.id.download)

    val chrome: ViewGroup by bindView<ViewGroup>(R.id.chrome)


    /**
     * Full-screen overlay holding a black dim layer and the image view, which is laid out centred
     * at the source rectangle's size. The view starts translated back onto the source rectangle;
     * animateIn moves it to the centre at targetScale and fades the dim in, and animateOut
     * reverses that.
     */
    @SuppressLint("ViewConstructor")
    class PopupViewContainer(parent: ViewGroup, val view: View, private val imageRect: Rect, backgroundColor: Int, rotation: Int) : FrameLayout(view.context) {
        val parentView: View
        val dimView: View
        //true when the image is animating in or out. Should disable touch handling while true
        var animating = false
        // True from the end of animateIn until the end of animateOut; together with animating it
        // decides whether touches are handled.
        var showing = false


        // Scale that fits the whole image inside the parent; recomputed in setRotation when the
        // image is turned a quarter turn.
        var targetScale: Float
        private val initialTranslationX: Float
        private val initialTranslationY: Float
        private val backgroundPaint: Paint
        private var targetRotation: Float = 0.toFloat()

        // Height over width of the source rectangle, used to decide which parent side limits the
        // fit.
        private val imageAspectRatio: Float

        private val orientationListener: OrientationEventListener
        // Up to the last ten rotations offered to setRotation, used to ignore a sensor that
        // flickers between values.
        private val rotationHistory = ArrayList<Float>()
        private val touchListener: View.OnTouchListener
        // Five times the system touch slop, so pan and dismiss drags need a deliberate movement
        // before they start.
        val touchSlop: Float

        var onDismissListener: ((View, State) -> Unit)? = null

        enum class State {
            SHOWING,
            DISMISSED,
            WILL_DISMISS
        }

        init {
            this.parentView = parent
            this.backgroundPaint = Paint()

            dimView = View(context)
            dimView.setBackgroundColor(-0x1000000)
            dimView.alpha = 0f
            addView(dimView)
            val centeringParams = FrameLayout.LayoutParams(imageRect.width(), imageRect.height())
            centeringParams.gravity = Gravity.CENTER
            addView(view, centeringParams)

            // The child is centred by its layout params, so the translation is the offset from the
            // centred position back to the source rectangle. Example: parent 1080x1920 and rect
            // left 100, top 300, 400x200 give X = 100 - (540 - 200) = -240 and Y = 300 - (960 -
            // 100) = -560.
            val centeredX = parent.width / 2
            val centeredY = parent.height / 2
            initialTranslationX = (imageRect.left - (centeredX - imageRect.width() / 2.toFloat()))
            initialTranslationY = (imageRect.top - (centeredY - imageRect.height() / 2.toFloat()))
            view.translationX = (initialTranslationX)
            view.translationY = (initialTranslationY)
            view.visibility = View.INVISIBLE

            // Fit by width unless that would overflow the height. Example: 200/400 = 0.5 and 0.5 *
            // 1080 = 540 < 1920, so targetScale = 1080/400 = 2.7 and the scaled image is 1080x540.
            imageAspectRatio = imageRect.height().toFloat() / imageRect.width()
            if (imageAspectRatio * parent.width < parent.height) {
                targetScale = parent.width.toFloat() / imageRect.width()
            } else {
                targetScale = parent.height.toFloat() / imageRect.height()
            }

            // Used by onDraw to paint the source rectangle's spot while the popup is up.
            backgroundPaint.color = backgroundColor
            // FrameLayout skips onDraw by default; without this the background rectangle would
            // never be painted.
            setWillNotDraw(false)

            touchSlop = (ViewConfiguration.get(context).scaledTouchSlop * 5).toFloat()
            // The scale, pan, dismiss and tap handlers are combined into one listener by
            // CompositeTouchHandler, in this order, and fed from onTouchEvent.
            touchListener = CompositeTouchHandler(
                    ScaleTouchListener(),
                    PanTouchListener(),
                    DismissTouchListener(),
                    TapTouchListener()
            )

            // Turns the sensor angle into the rotation that keeps the image upright relative to
            // the user.
            orientationListener = object : OrientationEventListener(context) {
                override fun onOrientationChanged(orientation: Int) {
                    // The sensor angle is snapped to the nearest quarter turn and negated, then
                    // the display rotation at opening is subtracted and the result is folded into
                    // [-180, 180]. Example: sensor 270 and display 0 gives -270, which % 360 keeps
                    // at -270 and +360 makes 90.
                    var zeroRotation = -(Math.round(orientation / 90f) * 90).toFloat()
                    //take into account the device rotation before the image was opened
                    zeroRotation -= rotation.toFloat()
                    //mod 360
                    zeroRotation %= 360
                    // if rotating 180deg, rotate the shortest direction
                    if (zeroRotation > 180) {
                        zeroRotation -= 360f
                    } else if (zeroRotation < -180) {
                        zeroRotation += 360f
                    }
                    // This goes through the setRotation override below, which never calls super,
                    // so the container itself never turns; the value only sets targetRotation for
                    // the image view.
                    this@PopupViewContainer.rotation = zeroRotation
                }
            }
        }

        // A new rotation is accepted only when every entry in the history equals it. With ten
        // entries stored, that needs ten identical readings in a row; before the history fills, a
        // shorter run is enough. Values equal to the current target are still recorded but change
        // nothing.
        override fun setRotation(rotation: Float) {
            //only apply rotation after multiple identical values. this is to combat the orientation sensor floating between values
            rotationHistory.add(rotation)
            if (rotationHistory.size > 10) {
                rotationHistory.removeAt(0)
            }
            if (targetRotation == rotation) {
                return
            }
            if (rotationHistory.all { it == rotation }) {
                targetRotation = rotation
                // At 0 or 180 degrees the fit is computed as in init. At 90 or 270 the image's
                // width lies along the parent's height. Example: 1080x1920 with a 400x200 rect:
                // 0.5 * 1920 = 960 < 1080, so targetScale = 1920/400 = 4.8.
                if (targetRotation % 180 == 0f) {
                    if (imageAspectRatio * parentView.width < parentView.height) {
                        targetScale = parentView.width.toFloat() / imageRect.width()
                    } else {
                        targetScale = parentView.height.toFloat() / imageRect.height()
                    }
                } else {
                    if (imageAspectRatio * parentView.height < parentView.width) {
                        targetScale = parentView.height.toFloat() / imageRect.width()
                    } else {
                        targetScale = parentView.width.toFloat() / imageRect.height()
                    }
                }
                // Re-running animateIn turns and rescales the image to the new target, and also
                // recentres it, discarding any pan.
                animateIn()
            }
        }


        // While the popup is up or moving, the source rectangle is covered with backgroundColor,
        // behind the dim layer and image.
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (showing || animating) {
                canvas.drawRect(imageRect, backgroundPaint)
            }
        }

        // All animators share startAnimator's 500 ms duration, so completion is tracked on the
        // last one, SCALE_Y. Its end sets showing, clears animating and reports SHOWING. The
        // orientation listener only runs while the image is shown.
        @TargetApi(21)
        fun animateIn() {
            view.visibility = View.VISIBLE
            val density = resources.displayMetrics.density
            animating = true
            startAnimator(ObjectAnimator.ofFloat(dimView, View.ALPHA, 1f))
            if (Build.VERSION.SDK_INT >= 21) {
                //elevate the image
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, density * IMAGE_ELEVATION))
            }
            startAnimator(ObjectAnimator.ofFloat(view, View.ROTATION, targetRotation))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f))
            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale))
            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale)).addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    showing = true
                    animating = false
                    onDismissListener?.invoke(this@PopupViewContainer, State.SHOWING)
                }
            })
            orientationListener.enable()

        }

        // WILL_DISMISS is reported at once and DISMISSED when the shrink finishes. The orientation
        // listener is switched off immediately, so a rotation reading cannot call animateIn in the
        // middle of the dismiss.
        @TargetApi(21)
        fun animateOut() {
            onDismissListener?.invoke(this, State.WILL_DISMISS)
            animating = true
            startAnimator(ObjectAnimator.ofFloat(dimView, View.ALPHA, 0f))
            if (Build.VERSION.SDK_INT >= 21) {
                //reset z
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 0f))
            }
            startAnimator(ObjectAnimator.ofFloat(view, View.ROTATION, 0f))
            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f))
            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, initialTranslationX))
            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, initialTranslationY)).addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.INVISIBLE
                    animating = false
                    showing = false
                    onDismissListener?.invoke(this@PopupViewContainer, State.DISMISSED)
                }
            })
            orientationListener.disable()
        }

        // Stops the sensor listener when the overlay leaves the window, even if animateOut never
        // ran.
        override fun onDetachedFromWindow() {
            orientationListener.disable()
            super.onDetachedFromWindow()
        }

        // Every touch is taken from the children, so the image view never sees touches and all
        // gestures run through onTouchEvent.
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            //intercept all touch events
            return true
        }

        // Returning false while hidden or animating leaves the gesture unconsumed; under Android's
        // dispatch rules, a DOWN that is refused means the rest of that gesture is not delivered
        // here.
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (showing && !animating) {
                touchListener.onTouch(this, event)
                return true
            }
            return false
        }

        // Pans the image only while it is zoomed past targetScale, so it never competes with
        // DismissTouchListener, which needs scale to equal targetScale.
        inner class PanTouchListener : View.OnTouchListener {

            private var startY: Float = 0.toFloat()
            private var startX: Float = 0.toFloat()

            private var startTranslationX: Float = 0.toFloat()
            private var startTranslationY: Float = 0.toFloat()
            private var dragging = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startY = event.y
                    startX = event.x
                    startTranslationX = view.translationX
                    startTranslationY = view.translationY
                }
                var deltaX = event.x - startX
                var deltaY = event.y - startY
                val scale = view.scaleX
                // A drag already under way continues even if the scale has since dropped;
                // otherwise panning needs zoom above the fit scale and movement beyond touchSlop.
                if (dragging || scale > targetScale) {
                    //if we're not ready to drag yet, but the scale factor allows it, we're newly dragging
                    val newlyStarted = !dragging
                    if (!dragging) {
                        dragging = Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop
                    }
                    if (dragging) {
                        // Restarting the deltas from here stops the image jumping by the slop
                        // distance the finger already moved.
                        if (newlyStarted) {
                            //reset start coordinates
                            startX = event.x
                            startY = event.y
                            deltaX = 0f
                            deltaY = 0f
                        }
                        // On release or cancel the image is allowed past its limits only briefly:
                        // snapToBounds animates it back inside.
                        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                            dragging = false
                            snapToBounds()
                        } else {
                            val translateX = startTranslationX + deltaX
                            val translateY = startTranslationY + deltaY
                            translateWithinBounds(translateX, translateY)
                        }

                    }
                }
                // Reports whether this listener is currently handling a drag.
                return dragging
            }
        }

        // Pinch-zoom around the fingers' focal point, with elastic resistance beyond the scale
        // limits.
        private inner class ScaleTouchListener : ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
            private val scaleDetector: ScaleGestureDetector
            private var startTranslationX: Float = 0.toFloat()
            private var startTranslationY: Float = 0.toFloat()
            private var focusStartX: Float = 0.toFloat()
            private var focusStartY: Float = 0.toFloat()
            private var startScale: Float = 0.toFloat()

            init {
                scaleDetector = ScaleGestureDetector(context, this)
                // Quick scale is turned off, so a double tap followed by a drag does not start a
                // scale.
                ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false)
            }

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                scaleDetector.onTouchEvent(event)
                return scaleDetector.isInProgress
            }

            /**
             * Past maxScale while growing, or below targetScale while shrinking, only a fifth of
             * the step applies. Example: at 10.8 (4 * 2.7) with factor 1.1, the scale becomes 10.8
             * * 1.02 = 11.016 instead of 11.88.
             */
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                var newScale = view.scaleX * detector.scaleFactor
                val isOverMax = newScale > maxScale() && newScale > view.scaleX
                val isUnderMin = newScale < targetScale && newScale < view.scaleX
                if (isOverMax || isUnderMin) {
                    //only apply 20% of scale
                    newScale = view.scaleX * (1 + (detector.scaleFactor - 1) / 5)
                }
                view.scaleX = newScale
                view.scaleY = newScale
                // The start focus is measured from the image centre. Scaling by
                // newScale/startScale moves that point by (ratio - 1) * offset, and the
                // subtraction cancels this so the pinched spot stays under the fingers. Example:
                // focus 100 px right of centre and scale doubling give -(200 - 100) = -100.
                val originalTranslationDeltaX = focusStartX - width / 2 - startTranslationX
                val originalTranslationDeltaY = focusStartY - height / 2 - startTranslationY
                val scaledTranslationDeltaX = -(newScale / startScale * originalTranslationDeltaX - originalTranslationDeltaX)
                val scaledTranslationDeltaY = -(newScale / startScale * originalTranslationDeltaY - originalTranslationDeltaY)
                val translateX = startTranslationX + (detector.focusX - focusStartX) + scaledTranslationDeltaX
                val translateY = startTranslationY + (detector.focusY - focusStartY) + scaledTranslationDeltaY
                translateWithinBounds(translateX, translateY)
                return true
            }

            /**
             * Records the baseline that onScale measures every later step against.
             */
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                startTranslationX = view.translationX
                startTranslationY = view.translationY
                focusStartX = detector.focusX
                focusStartY = detector.focusY
                startScale = view.scaleX
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val scale = view.scaleX
                if (scale > maxScale()) {
                    startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, maxScale()))
                    startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, maxScale()))
                } else if (scale < targetScale || Math.abs(scale - targetScale) < 0.1) {
                    startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale))
                    startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale))
                }
                snapToBounds()
            }

            /**
             * Zoom is capped at four times the fit scale.
             */
            private fun maxScale(): Float {
                return 4f * targetScale
            }
        }

        // Swipe-to-dismiss, active only when the image sits exactly at targetScale, meaning not
        // zoomed.
        private inner class DismissTouchListener : View.OnTouchListener {

            private var startY: Float = 0.toFloat()
            private var startX: Float = 0.toFloat()
            /**
             * 50 dp in pixels; on a density of 3 that is 150 px of travel from the drag start.
             */
            private val dismissThreshold = 50 * resources.displayMetrics.density
            private var dragging = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startY = event.y
                    startX = event.x
                }
                val deltaX = event.x - startX
                var deltaY = event.y - startY
                val scale = view.scaleX
                var translateX = deltaX
                // Once past the slop, the drag reports WILL_DISMISS, fades the dim layer (fully
                // from API 21, to 0.1 below) and shrinks the image to 90%.
                if (dragging || scale == targetScale) {
                    val newlyStarted = !dragging
                    if (!dragging) {
                        dragging = Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop
                    }
                    if (dragging) {
                        if (newlyStarted) {
                            startX = event.x
                            startY = event.y
                            translateX = 0f
                            deltaY = 0f
                            onDismissListener?.invoke(this@PopupViewContainer, State.WILL_DISMISS)
                            if (Build.VERSION.SDK_INT >= 21) {
                                startAnimator(ObjectAnimator.ofFloat(dimView, View.ALPHA, 0f))
                            } else {
                                startAnimator(ObjectAnimator.ofFloat(dimView, View.ALPHA, 0.1f))
                            }
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale * 0.9f))
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale * 0.9f))
                        }
                        // On release the travel since the drag began decides: more than
                        // dismissThreshold on either axis dismisses, anything less animates back
                        // to the shown state.
                        if (event.action == MotionEvent.ACTION_UP) {
                            dragging = false
                            if (Math.abs(translateX) > dismissThreshold || Math.abs(deltaY) > dismissThreshold) {
                                animateOut()
                            } else {
                                //not a dismiss... animate back in
                                animateIn()
                            }
                        } else if (event.action == MotionEvent.ACTION_CANCEL) {
                            dragging = false
                            animateIn()
                        } else {
                            // While moving, the image follows the finger directly from the centre;
                            // the deltas are relative to where the drag began.
                            view.translationX = translateX
                            view.translationY = deltaY
                        }

                    }
                }
                return dragging
            }


        }

        // Single taps dismiss; double taps toggle between the fit scale and twice the fit scale.
        private inner class TapTouchListener : View.OnTouchListener {

            private val gestureDetector: GestureDetector

            init {
                gestureDetector = GestureDetector(context, GestureListener())
            }

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(event)
            }

            fun zoomedInScale(): Float {
                return 2f * targetScale
            }

            inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

                /**
                 * Only fires once the detector knows the tap is not the first half of a double
                 * tap.
                 */
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    animateOut()
                    return true
                }

                override fun onDoubleTapEvent(event: MotionEvent): Boolean {
                    // Acts on the second tap's ACTION_UP only, so the zoom happens once per double
                    // tap.
                    if (event.action == MotionEvent.ACTION_UP) {
                        //zoom in/out to completely fit the screen
                        if (view.scaleX > targetScale) {
                            //if we're over target scale, zoom all the way out
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, targetScale))
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, targetScale))

                            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f))
                            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f))
                        } else {
                            //otherwise zoom in to 2x the target scale
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_X, zoomedInScale()))
                            startAnimator(ObjectAnimator.ofFloat(view, View.SCALE_Y, zoomedInScale()))
                            //calculate position of tap in 2x image
                            val maxTranslateX = Math.max(0f, (view.width * zoomedInScale() - width) / 2)
                            val maxTranslateY = Math.max(0f, (view.height * zoomedInScale() - height) / 2)
                            var translateX = Math.max(parentView.width / 2 - event.x, -maxTranslateX)
                            translateX = Math.min(translateX, maxTranslateX)
                            var translateY = Math.max(parentView.height / 2 - event.y, -maxTranslateY)
                            translateY = Math.min(translateY, maxTranslateY)
                            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, translateX))
                            startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translateY))

                        }
                        return true
                    }
                    return false
                }
            }
        }

        /**
         * @param x new translationX value
         * @param y new translationY value
         */
        fun translateWithinBounds(x: Float, y: Float) {
            val maxX = Math.max(0f, (view.width * view.scaleX - width) / 2)
            val minX = -maxX
            val maxY = Math.max(0f, (view.height * view.scaleY - height) / 2)
            val minY = -maxY
            val divisor = 5f
            val translateX: Float
            val translateY: Float
            if (x > maxX) {
                translateX = maxX + (x - maxX) / divisor
            } else if (x < minX) {
                translateX = minX - (minX - x) / divisor
            } else {
                translateX = x
            }
            if (y > maxY) {
                translateY = maxY + (y - maxY) / divisor
            } else if (y < minY) {
                translateY = minY - (minY - y) / divisor
            } else {
                translateY = y
            }

            view.translationX = translateX
            view.translationY = translateY
        }

        /**
         * animate image to within the bounds of this view
         */
        fun snapToBounds() {
            val maxX = Math.max(0f, (view.width * view.scaleX - width) / 2)
            val minX = -maxX
            val maxY = Math.max(0f, (view.height * view.scaleY - height) / 2)
            val minY = -maxY

            if (view.translationX > maxX) {
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, maxX))
            } else if (view.translationX < minX) {
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, minX))
            }
            if (view.translationY > maxY) {
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, maxY))
            } else if (view.translationY < minY) {
                startAnimator(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, minY))
            }
        }

        companion object {
            @JvmStatic
            fun startAnimator(anim: ObjectAnimator): ObjectAnimator {
                anim.duration = 500
                anim.interpolator = DecelerateInterpolator(3f)
                anim.start()
                return anim
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops early when the activity is already finishing, leaving the views unbound.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.activity_image_popup)
        ButterKnife.bind(this)
        originalOrientation = AndroidUtil.getOrientation(this)
        swipeToCloseEnabled = false

        // The !! make a missing URL or rect fail at once; intents from createIntent always carry
        // both.
        imgUrl = intent.getStringExtra(imageUrlKey)!!
        imgRect = intent.getParcelableExtra(imageRectKey)!!
        backgroundColor = intent.getIntExtra(backgroundColorKey, -0x1)

        val sourceUrl = intent.getStringExtra(sourceUrlKey)

        feedItemFacade = FeedItem(FeedItem.TYPE_UNKNOWN)
        feedItemFacade.image = Image(largeURL = imgUrl)
        feedItemFacade.sourceURL = sourceUrl

        // The download button is shown only when the facade says the image can be saved.
        if (!feedItemFacade.canSaveImage()) {
            downloadButton.visibility = View.GONE
        } else {
            downloadButton.setOnClickListener {
                ImageSave.saveImage(this@ImagePopupActivity, feedItemFacade, null)
            }
        }

        // The container reads root's width and height when it is built, so construction waits for
        // the first pre-draw, when layout is done. The listener removes itself first so this runs
        // once, and returning true lets that frame draw.
        root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                root.viewTreeObserver.removeOnPreDrawListener(this)

                val view = FLMediaView(this@ImagePopupActivity)
                view.setBackgroundColor(backgroundColor)
                // The display's rotation when opened is passed as degrees, and the orientation
                // listener subtracts it from sensor angles.
                val rotation = windowManager.defaultDisplay.rotation
                val rotationAngle: Int
                when (rotation) {
                    Surface.ROTATION_90 -> rotationAngle = 90
                    Surface.ROTATION_180 -> rotationAngle = 180
                    Surface.ROTATION_270 -> rotationAngle = 270
                    else // Surface.ROTATION_0
                    -> rotationAngle = 0
                }
                popupContainer = PopupViewContainer(root, view, imgRect, backgroundColor, rotationAngle)
                root.addView(popupContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                popupContainer?.onDismissListener = ImagePopupDismissListener(this@ImagePopupActivity)

                // The image is requested without a size limit and with a 5 second timeout. The
                // result is delivered on the main thread to ImagePopupLoadObserver, which holds
                // the activity and the media view.
                Load.createLoader(view.context).loadUrl(imgUrl)
                        .resizeToDimensions(Integer.MAX_VALUE, Integer.MAX_VALUE)
                        .timeout(5, TimeUnit.SECONDS)
                        .observeOnMainThread()
                        .subscribe(ImagePopupLoadObserver(this@ImagePopupActivity, view))
                return true
            }
        })
        chrome.alpha = 0f
    }

    /** The popup has gone away (see [ImagePopupDismissListener]). */
    fun clearPopupContainer() {
        popupContainer = null
    }

    override fun applyOrientation() {
        // Requests the orientation recorded in onCreate; device turns are shown by the container
        // rotating the image instead.
        requestedOrientation = originalOrientation
    }

    override fun onBackPressed() {
        //don't dismiss while the image is animating
        if (popupContainer?.showing == true && popupContainer?.animating != true) {
            popupContainer?.animateOut()
        } else {
            super.onBackPressed()
        }
    }

    override fun getPageName(): String {
        return "view_image"
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, imageUrl: String, sourceUrl: String, imageRect: Rect, backgroundColor: Int): Intent {
            val intent = Intent(context, ImagePopupActivity::class.java)
            intent.putExtra(imageUrlKey, imageUrl)
            intent.putExtra(sourceUrlKey, sourceUrl)
            intent.putExtra(imageRectKey, imageRect)
            intent.putExtra(backgroundColorKey, backgroundColor)
            return intent
        }
    }
}
