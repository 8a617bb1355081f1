/*
 * Draws a zoomable time line of video frame thumbnails with a trim frame, and lets the user drag
 * the start thumb, the end thumb, the play-time thumb or the whole range. Trim values are read
 * from and written to the shared TrimSettings or, when selectedVideo is set, that one
 * CompositionPart; each trim getter and setter branches on selectedVideo. A touch picks a
 * DraggedThump, and move events update the trim or seek state. While the drag lasts,
 * startHandleUpdateLoop re-posts itself to shift the range past the edges and to refresh the
 * tooltip and the limit coloring. draw maps times to pixels through timeViewOffset and
 * timeViewZoom, asks a VideoThumbnailGenerator for missing frames, whose callback fills
 * frameThumbnails under frameMapLock, and cancels requests for frames no longer on screen;
 * updateFocus re-fits zoom and offset so the trimmed range fills the width.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.annotation.AttrRes
import androidx.annotation.MainThread

import java.io.Closeable
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.NANOSECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.upscaleToLog2
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.DoubleEvaluator
import ly.img.android.pesdk.utils.ForgettableTreeMap
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TimeUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

open class TrimSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImgLyUIView(context, attrs, defStyleAttr) {

    /**
     * Each state object is resolved through stateHandlerResolve only when it is first accessed,
     * not when the view is constructed.
     */
    private val videoComposition: VideoCompositionSettings by lazy { stateHandlerResolve() }
    private val trimSettings: TrimSettings by lazy { stateHandlerResolve() }
    private val videoState: VideoState by lazy { stateHandlerResolve() }
    private val loadState by lazy { stateHandlerResolve<LoadState>() }
    /**
     * Created when a touch starts a drag and removed on release, so it is non-null only while a
     * finger is down.
     */
    private var currentToolTip: ImgLyTooltip? = null

    /**
     * Fair read/write lock around frameThumbnails: the generator callback and updateVideoList
     * write, getFrame reads.
     */
    private val frameMapLock = ReentrantReadWriteLock(true)
    /**
     * One thumbnail cache per video source, keyed by presentation time in nanoseconds inside that
     * source, not by global composition time.
     */
    private val frameThumbnails = HashMap<VideoSource, ForgettableTreeMap<Long, Bitmap>>()
    /**
     * Left and right edge strips passed to setSystemGestureExclusionRects; they are refilled in
     * place on every layout.
     */
    private val exclusionRects = listOf(Rect(), Rect())
    /**
     * The running zoom/offset animation from updateFocus; it is cancelled before a new one starts
     * so two animations never fight over the same properties.
     */
    private var keepFocusAnimation: Animator? = null

    /**
     * When false, updateFocus does nothing, so zoom and offset keep whatever values they were
     * given.
     */
    var autoZoomEnabled: Boolean = true

    /**
     * Nanoseconds per frame, using the loaded source's frame rate or 60 when unknown. Being lazy,
     * it is computed once and does not follow a later source change; convertTimeToText divides by
     * it in frame display mode.
     */
    private val singleFrameDuration: Long by lazy {
        VideoSource.framesDurationInNano(1, loadState.videoSource?.fetchFormatInfo()
            ?.frameRate ?: 60.0)
    }

    /**
     * Pending thumbnail requests keyed by frame id; closing a handle is how cancelOutdatedRequests
     * and onDetachedFromUI stop a request. Guarded by thumbnailRequestsLock.
     */
    private val thumbnailRequests = mutableMapOf<Int, Closeable>()
    private val thumbnailRequestsLock = ReentrantLock()

    /**
     * Generator callback: stores the finished bitmap in its source's cache under its time, then
     * drops the pending request for its frame id. It takes frameMapLock and then
     * thumbnailRequestsLock inside it, so any code that holds both must take them in this order.
     * postInvalidate is used because it works from any thread.
     */
    private val onThumbnailGenerated: (request: VideoThumbnailGenerator.FrameRequest) -> Unit = { request ->
        frameMapLock.write {
            // The payload is the frameId that getFrame passed to requestThumbnail.
            val frameId = request.payload as Int
            val cache = frameThumbnails.getOrPut(request.videoSource) {
                ForgettableTreeMap(1000)
            }
            cache.put(request.timeInNanoseconds, request.result)
            thumbnailRequestsLock.withLock {
                thumbnailRequests.remove(frameId)
            }
        }

        postInvalidate()
    }

    /**
     * Acquired on attach and released and nulled on detach; while it is null, getFrame cannot
     * request anything and returns only cached frames.
     */
    private var thumbnailGenerator: VideoThumbnailGenerator? = null

    /**
     * Time in nanoseconds shown at paddingLeft. The setter redraws, so each animation step from
     * updateFocus is visible.
     */
    private var timeViewOffset: Long = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Scale of the time line: at 1 the whole video fills the span width, at 4 a quarter of it
     * does. The generated setter is what ObjectAnimator finds by the name "timeViewZoom" in
     * updateFocus.
     */
    var timeViewZoom: Float = 1f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * If true then the duration of the trimmed range is shown
     */
    var advancedInformationMode = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * If not null then the trim slider shows only this item for trimming
     */
    var selectedVideo: CompositionPart? = null

    /**
     * Tunables shared by every instance. The color attributes are read when an instance's paints
     * are built, so changing them affects only sliders created afterwards.
     */
    companion object {
        /**
         * The duration in milli seconds the limit reached coloring takes.
         */
        @JvmField
        var LIMIT_REACHED_COLOR_ANIMATION_TIME = 500L

        /**
         * Color resource of the time line. Changing this field only in the class
         * initialization can result in an unpredictable behaviour.
         * The Attr pointing to the color.
         */
        @Suppress("unused")
        @JvmField
        @AttrRes
        var TIME_LINE_RANGE_THUMB_LIMIT_REACHED_COLOR_ATTR: Int = R.attr.imgly_time_line_range_limit_reached_color

        /**
         * The Attr pointing to the color.
         */
        @Suppress("unused")
        @JvmField
        @AttrRes
        var TIME_LINE_RANGE_THUMB_MARK_LIMIT_MARK_COLOR_ATTR: Int = R.attr.imgly_thumb_handle_limit_reached_color

        /**
         * Color resource of the time line. Changing this field only in the class
         * initialization can result in an unpredictable behaviour.
         * The Attr pointing to the color.
         */
        @Suppress("unused")
        @JvmField
        @AttrRes
        var TIME_LINE_RANGE_THUMB_COLOR_ATTR: Int = R.attr.imgly_time_line_range_color

        /**
         * Color resource of the time line. Changing this field only in the class
         * initialization can result in an unpredictable behaviour.
         * The Attr pointing to the color.
         */
        @Suppress("unused")
        @JvmField
        @AttrRes
        var TIME_LINE_RANGE_THUMB_MARK_COLOR_ATTR: Int = R.attr.imgly_thumb_handle_color

        /**
         * Color resource of the time line. Changing this field only in the class
         * initialization can result in an unpredictable behaviour.
         * The Attr pointing to the color.
         */
        @Suppress("unused")
        @JvmField
        @AttrRes
        var TIME_LINE_THUMB_COLOR_ATTR: Int = R.attr.imgly_thumb_handle_color

        /**
         * Theme attribute for the fill behind the duration label that draw shows in
         * advancedInformationMode.
         */
        @Suppress("unused")
        @JvmField
        @AttrRes
        var DURATION_TIME_BACKGROUND_COLOR_ATTR: Int = R.attr.imgly_tooltip_background_color

        /**
         * Theme attribute read into durationTimeTextPaint for the duration label.
         */
        @Suppress("unused")
        @JvmField
        @AttrRes
        var DURATION_TIME_TEXT_COLOR_ATTR: Int = R.attr.imgly_text_on_image_color

        /**
         * The width/height ratio used to estimate how many frame thumbnails fit into the time line.
         */
        @Suppress("unused")
        @JvmField
        var TARGET_FRAME_IMAGE_ASPECT = 0.34090909090909092f

        /**
         *  The alpha of the canvas when drawing the area outside the slider
         *  Value range of [0...1]
         */
        @Suppress("unused")
        @JvmField
        var TIME_LINE_OUTSIDE_ALPHA = 0.30f

        /**
         * The vertical padding of the time line thumb in dp
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_THUMB_PADDING_IN_DP = 4f

        /**
         * The width of the time line thumb in dp
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_THUMB_WIDTH_IN_DP = 4f

        /**
         * The corner radius of the time line range in dp
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_RANGE_CORNER_RADIUS_IN_DP = 4f

        /**
         * The width of the time line range thumbs in dp
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_RANGE_THUMB_WIDTH_IN_DP = 24f

        /**
         * The thickness of the time line border in dpi
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP = 4f

        /**
         * The width of the range thumb mark in dp
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP = 8f

        /**
         * The height of the range thumb mark in dp
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP = 20f

        /**
         * The line thickness of the range thumb mark in dp
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP = 2f

        /**
         * The additional touch area which will be used to search a related thump
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP = 46f

        /**
         * Used by onTouchEvent to place its acceleration marks this far outside the time line:
         * past them a dragged finger sets a nonzero timeShiftInNanosecondsPerSecond.
         */
        @Suppress("MemberVisibilityCanBePrivate")

        /**
         * The overlaped offset in dpi witch will used to accelerate the position
         */
        @JvmField
        var ACCELERATION_OFFSET_IN_DP = 23f

        /**
         * Switch between frame number and fractions of a second.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND = false

        /**
         * Smallest trim range kept by the setters: one second for TrimSettings, half a second for
         * a selected part.
         */
        const val ONE_SECOND_IN_NANOSECONDS = 1_000_000_000L
        const val HALF_SECOND_IN_NANOSECONDS = 500_000_000L

        /**
         * Margin kept by startHandleUpdateLoop between the trim edges and the view edges while it
         * shifts timeViewOffset.
         */
        const val RUBBER_BAND_OFFSET_IN_DP = 10

        /**
         * When true, the min-reached tooltip includes the minimal length formatted by TimeUtils;
         * SHOW_TIME_IN_MAX_LABEL does the same for the max tooltip.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SHOW_TIME_IN_MIN_LABEL = false

        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SHOW_TIME_IN_MAX_LABEL = false
    }

    /**
     * Forced to left-to-right because every position is measured from paddingLeft towards the
     * right.
     */
    init {
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR)

        // Clears the will-not-draw flag so the framework calls draw for this view.
        setWillNotDraw(false)
    }

    /**
     * Rounded to the nearest whole rate, so 29.97 becomes 30; 60 is used when no source or rate is
     * known.
     */
    private fun getFrameRate(): Int {
        return loadState.videoSource?.fetchFormatInfo()?.frameRate?.roundToInt()
            ?: 60
    }

    /**
     * Example: 10 s at 30 fps gives 1e10 × 30 = 3e11, which converts from nanoseconds to seconds
     * as 300 frames.
     */
    private fun getTotalFrameCount(): Int {
        return (getVideoDurationInNanoseconds() * getFrameRate())
            .convert(NANOSECONDS, SECONDS).toInt()
    }

    /**
     * Closes and forgets every pending request whose frame id is listed; ids with no pending
     * request are skipped.
     */
    private fun cancelOutdatedRequests(notNeeded: List<Int>) {
        thumbnailRequestsLock.withLock {
            thumbnailRequests.filter { notNeeded.contains(it.key) }
                .forEach { it.value.close() }
            notNeeded.forEach { thumbnailRequests.remove(it) }
        }
    }

    /**
     * Drag state: the auto-shift rate set by onTouchEvent and used by startHandleUpdateLoop, the
     * kind of drag, and the start time, duration and start position captured when the drag began.
     */
    private var timeShiftInNanosecondsPerSecond: Long = 0
    private var currentDraggingThump: DraggedThump? = null
    private var dragTrimDuration: Long = 0
    private var dragTrimStartTime: Long = 0
    private var dragTrimStartPos: Float = 0f

    /**
     * Part-internal trim start in single-part mode, otherwise the global trim start.
     */
    private fun getStartTimeInNanoseconds(): Long {
        return selectedVideo?.trimStartInNano ?: trimSettings.startTimeInNanoseconds
    }

    /**
     * The start is clamped between 0 and end minus the minimum range, and that upper bound is
     * itself kept at least 0. Example with TrimSettings: end 5 s and value 4.6 s give 4 s.
     */
    private fun setStartTimeInNanoseconds(value: Long) {
        val selectedVideo = selectedVideo
        if (selectedVideo != null) {
            selectedVideo.trimStartInNano = value.clamp(0, (selectedVideo.trimEndInNano - HALF_SECOND_IN_NANOSECONDS).butMin(0))
        } else {
            trimSettings.setStartTimeInNanoseconds(value.clamp(0, (getEndTimeInNanoseconds() - ONE_SECOND_IN_NANOSECONDS).butMin(0)))
        }

        invalidate()
    }

    /**
     * Holds the play time while the play thumb is dragged, so the thumb follows the finger rather
     * than the player's reported time.
     */
    private var currentTimeInNanoseconds = 0L
    /**
     * Outside a play-thumb drag the preview time is mapped into the selected part's time when
     * there is one, and is never shown before the trim start.
     */
    private fun getCurrentTimeInNanoseconds(): Long {
        return if (currentDraggingThump == DraggedThump.TIME) currentTimeInNanoseconds
               else (selectedVideo?.getInternalPresentationTimeInNano(videoState.previewPlayTimeInNano)
                        ?: videoState.previewPlayTimeInNano).butMin(getStartTimeInNanoseconds())
    }

    /**
     * Clamps into the trim range, remembers the value for drawing and asks videoState to seek,
     * converting part-internal time back to global time in single-part mode.
     */
    private fun setCurrentTimeInNanoseconds(value: Long) {
        val clampedValue = value.clamp(getStartTimeInNanoseconds(), getEndTimeInNanoseconds())
        currentTimeInNanoseconds = clampedValue

        videoState.seekTimeInNano =  selectedVideo?.getGlobalPresentationTimeInNano(clampedValue) ?: clampedValue
    }

    private fun getVideoDurationInNanoseconds(): Long {
        return selectedVideo?.getDurationInNano() ?: videoState.durationInNano
    }

    /**
     * A negative stored end means no end has been set, so the full duration is used.
     */
    private fun getEndTimeInNanoseconds(): Long {
        var value = selectedVideo?.trimEndInNano ?: trimSettings.endTimeInNanoseconds
        if (value < 0L) {
            value = getVideoDurationInNanoseconds()
        }
        return value
    }


    /**
     * Start in milliseconds of the limit-reached coloring. The getter is true for
     * LIMIT_REACHED_COLOR_ANIMATION_TIME after the last true assignment, and never in single-part
     * mode; assigning false does not end a running window.
     */
    private var isLimitReachedTime: Long = 0
    private var isLimitReached: Boolean = false
        get() = selectedVideo == null
                && System.currentTimeMillis() - isLimitReachedTime < LIMIT_REACHED_COLOR_ANIMATION_TIME
        set(value) {
            field = value

            if (value) {
                isLimitReachedTime = System.currentTimeMillis()
            }
        }

    /**
     * Fades from 1 to 0 over the window. Example: 125 ms after the limit with the default 500 ms
     * gives 1 − 125/500 = 0.75.
     */
    private val isLimitReachedProgress: Float
        get() {
            return if (isLimitReached)
                1f - (System.currentTimeMillis() - isLimitReachedTime).absoluteValue.butMax(
                    LIMIT_REACHED_COLOR_ANIMATION_TIME
                ).toFloat() / LIMIT_REACHED_COLOR_ANIMATION_TIME
            else 0f
        }

    /**
     * The lower bound is start plus the minimum range, but no more than the duration. Example with
     * TrimSettings: duration 10 s and start 9.5 s give a bound of min(10.5 s, 10 s) = 10 s, so the
     * end is 10 s.
     */
    private fun setEndTimeInNanoseconds(value: Long) {
        val selectedVideo = selectedVideo
        if (selectedVideo != null) {
            selectedVideo.trimEndInNano = value.clamp((selectedVideo.trimStartInNano + HALF_SECOND_IN_NANOSECONDS)
                    .butMax(getVideoDurationInNanoseconds()), selectedVideo.getDurationInNano())
        } else {
            trimSettings.setEndTimeInNanoseconds(value.clamp((getStartTimeInNanoseconds() + ONE_SECOND_IN_NANOSECONDS)
                    .butMax(getVideoDurationInNanoseconds()), getVideoDurationInNanoseconds()))
        }

        invalidate()
    }

    private fun getTrimDurationInNanoseconds(): Long {
        return getEndTimeInNanoseconds() - getStartTimeInNanoseconds()
    }

    /**
     * A duration of 0 or 1 ns counts as not loaded; touches are then ignored and no thumbnails are
     * drawn.
     */
    private fun isVideoLoaded(): Boolean = getVideoDurationInNanoseconds() > 1

    /**
     * In single-part mode the selected part is returned for any time.
     */
    private fun getPartAtNanoTime(globalTime: Long, offset: Int = 0): CompositionPart? =
            selectedVideo ?: videoComposition.getPart(globalTime, offset, false, true)

    /**
     * Maps a frame index to a time, finds the source, requests the thumbnail if it is neither
     * cached nor pending, and returns whatever cached entry nearestEntry picks. It may return null
     * when nothing of that source is cached yet. Example: frame 45 at 30 fps is 45 × 1e9 / 30 =
     * 1.5e9 ns.
     */
    private fun getFrame(frameId: Int): Bitmap? {
        val globalTime = frameId.toLong().convert(SECONDS, NANOSECONDS) / getFrameRate()

        val time: Long
        val source: VideoSource

        val selectedVideo = selectedVideo
        if (selectedVideo != null) {
            time = globalTime
            source = selectedVideo.videoSource
        } else {
            // In composition mode, a time covered by no part yields no frame.
            val part = getPartAtNanoTime(globalTime) ?: return null
            time = part.getInternalPresentationTimeInNano(globalTime)
            source = part.videoSource
        }

        // The check runs under the read lock only, and the request is made after that lock is
        // released, so a frame finishing in between can be requested again.
        val needsRequest = frameMapLock.read {
            val cache = frameThumbnails[source]
            !(cache != null
                && cache.containsKey(time)
                || thumbnailRequests.containsKey(frameId))
        }

        if (needsRequest) {
            thumbnailRequestsLock.withLock {
                val closable = thumbnailGenerator?.requestThumbnail(
                    source, time, height, height, frameId, onThumbnailGenerated
                )
                if (closable != null) {
                    thumbnailRequests[frameId] = closable
                }
            }
        }

        // Read again after requesting, so a thumbnail that finished meanwhile is used on this
        // draw.
        return frameMapLock.read {
            frameThumbnails[source]?.nearestEntry(time)
        }?.value
    }

    /**
     * Redraws so the play thumb follows playback; invalidate needs the main thread.
     */
    @MainThread
    protected fun onUpdateCurrentTime() {
        invalidate()
    }

    /**
     * Outside single-part mode, drops the caches of sources no longer in the composition, then
     * refits the view with animation.
     */
    @MainThread
    protected fun updateVideoList() {
        selectedVideo ?: frameMapLock.write {
            val removedSources = ArrayList(frameThumbnails.keys)
            videoComposition.videos.forEach { removedSources.remove(it.videoSource) }
            removedSources.forEach { frameThumbnails.remove(it) }
        }

        updateFocus()
    }

    /**
     * Refits without animation so the new size starts framed on the trim range.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (parent != null) {
            isAttached = true
        }

        updateFocus(false)
    }

    /**
     * The generator is acquired only once per attach. The posted requestLayout runs onLayout
     * again, which refreshes the gesture exclusion rects.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (thumbnailGenerator == null) {
            thumbnailGenerator = VideoThumbnailGenerator.acquire()
        }

        post {
            requestLayout()
        }
    }

    /**
     * The generator is released first so nothing new is queued, then every pending request is
     * closed and forgotten.
     */
    override fun onDetachedFromUI(stateHandler: StateHandler?) {
        isAttached = false

        thumbnailGenerator?.release()
        thumbnailGenerator = null

        thumbnailRequestsLock.withLock {
            thumbnailRequests.forEach { it.value.close() }
            thumbnailRequests.clear()
        }

        super.onDetachedFromUI(stateHandler)
    }

    private fun getSpanWidth() = width - paddingRight - paddingLeft

    /**
     * Example: span 1000 px, zoom 2 and duration 10 s give 100 px → 100 × 1e10 / 2000 = 0.5 s.
     */
    private fun convertDisplayDistanceInTime(distanceInPixel: Float): Long {
        return (distanceInPixel * getVideoDurationInNanoseconds() / (getSpanWidth() * timeViewZoom))
            .roundToLong()
    }

    /**
     * Example: offset 3 s, span 1000 px, zoom 2, duration 10 s and posX 500 px right of
     * paddingLeft give 3 s + 2.5 s = 5.5 s. clamp=false lets draw map positions outside the video.
     */
    private fun convertPosToTime(posX: Float, clamp: Boolean = true): Long {
        return (timeViewOffset + (posX - paddingLeft).let {
            it * getVideoDurationInNanoseconds() / (getSpanWidth() * timeViewZoom)
        }.roundToLong()).let {
            if (clamp) MathUtils.clamp(it, 0L, getVideoDurationInNanoseconds()) else it
        }
    }

    /**
     * Inverse of convertPosToTime; the duration is kept at least 1 so an empty video does not
     * divide by zero. Example with the numbers above: 5.5 s maps back to 500 px right of
     * paddingLeft.
     */
    private fun convertTimeToScreenPos(timeInNanoseconds: Long): Float {
        return getSpanWidth() * timeViewZoom *
                (timeInNanoseconds - timeViewOffset) /
                getVideoDurationInNanoseconds().butMin(1F) + paddingLeft
    }


    /**
     * The whole view including padding, used as the bounds for layers and dimming.
     */
    private fun obtainViewArea(): MultiRect {
        val spanHeight = height - paddingTop - paddingBottom
        return MultiRect.obtain(
            0f,
            0f,
            (paddingLeft + getSpanWidth() + paddingRight).toFloat(),
            (paddingTop + spanHeight + paddingBottom).toFloat()
        )
    }

    /**
     * The padded content area where thumbnails are laid out.
     */
    private fun obtainTimeLineArea(): MultiRect {
        val spanHeight = height - paddingTop - paddingBottom
        return MultiRect.obtain(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            (paddingLeft + getSpanWidth()).toFloat(),
            (paddingTop + spanHeight).toFloat()
        )
    }

    /**
     * The selected range in screen pixels; the right edge is never left of the left edge, and the
     * end time is at least 1 ns.
     */
    private fun obtainTimeLineSelectionArea(): MultiRect {
        val spanHeight = height - paddingTop - paddingBottom
        val startOffset = convertTimeToScreenPos(getStartTimeInNanoseconds())
        return MultiRect.obtain(
            startOffset,
            paddingTop.toFloat(),
            startOffset.butMin(convertTimeToScreenPos(getEndTimeInNanoseconds().butMin(1L))),
            paddingTop + spanHeight.toFloat()
        )
    }

    /**
     * The selection grown by the range thumb width sideways and the border thickness up and down
     * through addMargin; this forms the trim frame drawn around it.
     */
    private fun obtainTimeLineBounds(): MultiRect {
        return obtainTimeLineSelectionArea().also {
            it.addMargin(TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity,
                TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP * uiDensity)
        }
    }

    /**
     * A bar of TIME_LINE_THUMB_WIDTH centered on the play time, inset from top and bottom by the
     * thumb padding.
     */
    private fun obtainThumbRect(): MultiRect {
        val playTimeThumpPos = convertTimeToScreenPos(getCurrentTimeInNanoseconds())

        val playTimeThumpPadding = TIME_LINE_THUMB_PADDING_IN_DP * uiDensity

        return MultiRect.obtain(
            playTimeThumpPos - TIME_LINE_THUMB_WIDTH_IN_DP * uiDensity / 2F,
            playTimeThumpPadding,
            playTimeThumpPos + TIME_LINE_THUMB_WIDTH_IN_DP * uiDensity / 2F,
            height - playTimeThumpPadding
        )
    }

    /**
     * A strip of range thumb width directly left of the selection.
     */
    private fun obtainLeftThumbRect(): MultiRect {
        return obtainTimeLineSelectionArea().also {
            it.right = it.left
            it.left = it.left - TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity
        }
    }

    /**
     * A strip of range thumb width directly right of the selection.
     */
    private fun obtainRightThumbRect(): MultiRect {
        return obtainTimeLineSelectionArea().also {
            it.left = it.right
            it.right = it.right + TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity
        }
    }

    /**
     * A mark-sized rectangle centered on the given point.
     */
    private fun obtainThumbMarkRect(posX: Float, posY: Float): MultiRect {
        return MultiRect.obtain(
            posX - TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP * uiDensity / 2F,
            posY - TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP * uiDensity / 2F,
            posX + TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP * uiDensity / 2F,
            posY + TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP * uiDensity / 2F
        )
    }

    /**
     * Blends each ARGB channel from the normal to the limit color by the fade progress, then draws
     * two vertical lines at the rect's sides, inset by half the stroke so they stay inside.
     * Example: red 0 to 255 at progress 0.75 gives 191.25 → 191.
     */
    private fun drawRangeMarker(canvas: Canvas, rect: MultiRect) {
        val offset = timeLineRangeThumbMarkPaint.strokeWidth / 2F

        val progress = isLimitReachedProgress.clamp(0f, 1f)

        timeLineRangeThumbMarkPaint.color = Color.argb(
                Color.alpha(timeLineRangeThumbMarkColor)
                        .plus((Color.alpha(timeLineRangeThumbMarkLimitReachedColor) -
                                Color.alpha(timeLineRangeThumbMarkColor)) * progress)
                        .roundToInt(),
                Color.red(timeLineRangeThumbMarkColor)
                        .plus((Color.red(timeLineRangeThumbMarkLimitReachedColor) -
                                Color.red(timeLineRangeThumbMarkColor)) * progress)
                        .roundToInt(),
                Color.green(timeLineRangeThumbMarkColor)
                        .plus((Color.green(timeLineRangeThumbMarkLimitReachedColor) -
                                Color.green(timeLineRangeThumbMarkColor)) * progress)
                        .roundToInt(),
                Color.blue(timeLineRangeThumbMarkColor)
                        .plus((Color.blue(timeLineRangeThumbMarkLimitReachedColor) -
                                Color.blue(timeLineRangeThumbMarkColor)) * progress)
                        .roundToInt())

        canvas.drawLine(rect.left + offset, rect.top, rect.left + offset, rect.bottom, timeLineRangeThumbMarkPaint)
        canvas.drawLine(rect.right - offset, rect.top, rect.right - offset, rect.bottom, timeLineRangeThumbMarkPaint)
    }


    /**
     * Updates the tooltip and the limit state while a thumb is dragged and, when a range thumb is
     * dragged beyond the time line, keeps moving [getStartTimeInNanoseconds] or [getEndTimeInNanoseconds].
     * Reschedules itself as long as a thumb is dragged.
     */
    private fun startHandleUpdateLoop(lastTime: Long = System.currentTimeMillis()) {

        // Taken before the work so that the re-posted call measures the time since this one.
        val time = System.currentTimeMillis()

        if (currentDraggingThump == DraggedThump.START || currentDraggingThump == DraggedThump.END) {
            val timeShiftInNanosecondsPerSecond = this.timeShiftInNanosecondsPerSecond
            val timeDiff = time - lastTime

            // Converts the per-second shift rate into a shift for the elapsed time. Example: 2e9
            // ns/s over 16 ms gives 2e9 / 62.5 = 3.2e7 ns.
            if (timeDiff > 0 && timeShiftInNanosecondsPerSecond != 0L) {
                val shift = (timeShiftInNanosecondsPerSecond / (1_000F / timeDiff)).roundToLong()
                // A negative rate (finger left of the time line) extends the start, a positive one
                // extends the end.
                if (shift < 0) {
                    setStartTimeInNanoseconds(getStartTimeInNanoseconds() + shift)
                } else {
                    setEndTimeInNanoseconds(getEndTimeInNanoseconds() + shift)
                }

                // The view offset moves with the shift, clamped so the start stays at least the
                // rubber band margin right of the left edge and the end at most that margin left
                // of the right edge.
                timeViewOffset = (timeViewOffset + shift)
                    .clamp(
                        getStartTimeInNanoseconds() - convertDisplayDistanceInTime(RUBBER_BAND_OFFSET_IN_DP * uiDensity),
                        getEndTimeInNanoseconds() - convertDisplayDistanceInTime(getSpanWidth() - RUBBER_BAND_OFFSET_IN_DP * uiDensity)
                    )
            }
        }

        val currentToolTip: ImgLyTooltip? = currentToolTip
        // Time the tooltip points at; -1 for no drag, which the last tooltip branch skips.
        val lableValue = when (currentDraggingThump) {
            DraggedThump.START -> getStartTimeInNanoseconds()
            DraggedThump.END -> getEndTimeInNanoseconds()
            DraggedThump.TIME -> getCurrentTimeInNanoseconds()
            DraggedThump.SCROLL -> getStartTimeInNanoseconds()
            else -> -1L
        }
        // The min and max checks allow 1 ns of slack; length limits apply only to TrimSettings,
        // not to a selected part.
        val trimDurationInNanoseconds = getTrimDurationInNanoseconds()
        val tooShort = selectedVideo == null && trimDurationInNanoseconds < trimSettings.minimalVideoLengthInNanoseconds
        val minReached = selectedVideo == null && trimDurationInNanoseconds <= trimSettings.minimalVideoLengthInNanoseconds + 1
        val maxReached = selectedVideo == null && trimDurationInNanoseconds >= trimSettings.maximumVideoLengthInNanoseconds - 1
        val videoMinReacted = getStartTimeInNanoseconds() <= 0L
        val videoMaxReacted = getEndTimeInNanoseconds() >= trimSettings.videoDurationInNanoseconds

        // A start drag flags the limit at the video start or a length limit, an end drag at the
        // video end or a length limit, any other drag only at either video edge.
        isLimitReached = when(currentDraggingThump) {
            //if < than maximum - but if start shrinks end can't expand to bigger length
            //if > than minimal - but if end shrinks start can't shrink to smaller length
            DraggedThump.START -> videoMinReacted || minReached || maxReached
            DraggedThump.END -> videoMaxReacted || minReached || maxReached
            else -> videoMinReacted || videoMaxReacted
        }

        if (currentToolTip != null) {
            // A length-limit message is shown unless the dragged thumb is also at the video edge
            // while the maximum is reached.
            if ((minReached || maxReached) && (
                        (
                        currentDraggingThump == DraggedThump.START && (!videoMinReacted || !maxReached)
                       ) || (
                        currentDraggingThump == DraggedThump.END && (!videoMaxReacted || !maxReached)
                      ))
            ) {
                currentToolTip.text = getLimitText(minReached)
                currentToolTip.updatePos(convertTimeToScreenPos(lableValue), -5 * uiDensity)
            } else if (tooShort && currentDraggingThump != DraggedThump.TIME) {
                currentToolTip.text = context.getString(R.string.vesdk_trim_too_short)
                currentToolTip.updatePos(convertTimeToScreenPos(lableValue), -5 * uiDensity)
            } else if (lableValue >= 0) {
                currentToolTip.text = convertTimeToText(lableValue)
                currentToolTip.updatePos(convertTimeToScreenPos(lableValue), -5 * uiDensity)
            }
        }

        // Re-posts itself with this call's time as lastTime; the loop stops once release clears
        // currentDraggingThump.
        if (currentDraggingThump != null) {
            post { startHandleUpdateLoop(time) }
        }
    }

    /**
     * With the label flags set, the limit is passed as a format argument for the string resource.
     */
    @SuppressLint("StringFormatInvalid")
    private fun getLimitText(isMin: Boolean): String {
        return if (isMin) {
            if (SHOW_TIME_IN_MIN_LABEL) {
                context.getString(
                    R.string.vesdk_trim_min_reached,
                    TimeUtils.convertDurationInText(trimSettings.minimalVideoLengthInNanoseconds)
                );
            } else {
                context.getString(R.string.vesdk_trim_min_reached);
            }
        } else {
            if (SHOW_TIME_IN_MAX_LABEL) {
                context.getString(
                    R.string.vesdk_trim_max_reached,
                    TimeUtils.convertDurationInText(trimSettings.maximumVideoLengthInNanoseconds)
                );
            } else {
                context.getString(R.string.vesdk_trim_max_reached);
            }
        }
    }

    /**
     * What the current drag moves: the whole range, a range thumb, or the play time.
     */
    enum class DraggedThump {
        SCROLL, START, TIME, END
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
        /**
         * The recycler to recycle used rectangles and so on
         * @see RecyclerMark
         */
        val pool = RecyclerMark.obtain()

        // Set when this view handles the event, so it can claim the gesture without the
        // superclass.
        var doRespondToEvent = false

        if (!isVideoLoaded()) {
            // there is no video so there is nothing to do
        } else {
            // build a TransformedMotionEvent to respond to rotations like rotation
            val event = TransformedMotionEvent.obtain(rawEvent)
                    .setRecycler(pool)

            // At a checkpoint the start, its screen position and the duration are captured, so a
            // SCROLL drag moves relative to them and keeps the length.
            if (event.isCheckpoint()) {
                dragTrimStartPos = convertTimeToScreenPos(getStartTimeInNanoseconds())
                dragTrimStartTime = getStartTimeInNanoseconds()
                dragTrimDuration = getEndTimeInNanoseconds() - getStartTimeInNanoseconds()
                // Hit areas are enlarged to the touch minimum and tested in order left thumb,
                // right thumb, play thumb; where they overlap the earlier one wins, and a miss on
                // all three scrolls the whole range.
                if ((event.isPositionHitting(obtainLeftThumbRect()
                                .setRecycler(pool)
                                .also { it.setMinSize(TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity) }))) {
                    currentDraggingThump = DraggedThump.START
                    doRespondToEvent = true
                } else if ((event.isPositionHitting(obtainRightThumbRect()
                                .setRecycler(pool)
                                .also { it.setMinSize(TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity) }))) {
                    currentDraggingThump = DraggedThump.END
                    doRespondToEvent = true
                } else if ((event.isPositionHitting(obtainThumbRect()
                                .setRecycler(pool)
                                .also { it.setMinSize(TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity) }))) {
                    currentDraggingThump = DraggedThump.TIME
                    doRespondToEvent = true
                } else {
                    doRespondToEvent = true
                    currentDraggingThump = DraggedThump.SCROLL
                }
                // Starts the update loop, replaces any tooltip with an empty one that the loop
                // fills, and starts seeking.
                startHandleUpdateLoop()
                currentToolTip?.remove()
                currentToolTip = ImgLyTooltip.showIn(this, "")
                videoState.startSeek(currentDraggingThump != DraggedThump.TIME)
            } else if (event.isRelease()) {
                currentToolTip?.remove()
                currentToolTip = null

                if (currentDraggingThump != null) {
                    videoState.stopSeek()
                }

                currentDraggingThump = null

                updateFocus()
            } else {
                // Away from the checkpoint: the shift rate is time per pixel × pixels past a mark
                // × 20, magnitude at least 1. Example: 2 s range over 1000 px is 2e6 ns/px, so 10
                // px past the right mark gives 4e8 ns/s.
                val timeLineArea = obtainTimeLineArea().setRecycler(pool)
                val diff = event.obtainTransformDifference().setRecycler(pool)
                val timePerPixel = dragTrimDuration / timeLineArea.width
                val decelerationMark = timeLineArea.left - ACCELERATION_OFFSET_IN_DP * uiDensity
                val accelerationMark = timeLineArea.right + ACCELERATION_OFFSET_IN_DP * uiDensity
                val timeShiftInNanosecondsPerSecond: Long = when {
                    diff.currentX < decelerationMark ->
                        -(timePerPixel * (decelerationMark - diff.currentX) * 20).butMin(1F)
                    diff.currentX > accelerationMark ->
                        (timePerPixel * (diff.currentX - accelerationMark) * 20).butMin(1F)
                    else -> 0F
                }.roundToLong()

                this.timeShiftInNanosecondsPerSecond = timeShiftInNanosecondsPerSecond

                // Finger position as a clamped video time, used by the thumb drags.
                val value = convertPosToTime(diff.currentX)
                if (currentDraggingThump != null) {
                    doRespondToEvent = true

                    when (currentDraggingThump) {
                        // Converts the finger's horizontal travel into time and moves the captured
                        // start by it, never before 0, keeping the captured duration; the play
                        // time jumps to the new start.
                        DraggedThump.SCROLL -> {
                            val timeDifferenz = (diff.xDiff * getVideoDurationInNanoseconds() / (getSpanWidth() * timeViewZoom)).roundToLong()

                            val newStartTime = (dragTrimStartTime - timeDifferenz).butMin(0)

                            setStartAndDuration(newStartTime, dragTrimDuration)

                            setCurrentTimeInNanoseconds(this.getStartTimeInNanoseconds())
                            updateFocus(false)
                        }
                        // The play time follows the moved edge so the preview shows the frame at
                        // that edge.
                        DraggedThump.START -> {
                            setStartTimeInNanoseconds(value)
                            setCurrentTimeInNanoseconds(this.getStartTimeInNanoseconds())
                        }
                        DraggedThump.TIME -> setCurrentTimeInNanoseconds(value)
                        DraggedThump.END -> {
                            setEndTimeInNanoseconds(value)
                            setCurrentTimeInNanoseconds(this.getEndTimeInNanoseconds())
                        }
                        else -> {}
                    }
                } else {
                    setCurrentTimeInNanoseconds(value - 1)
                }
            }
        }

        // Redrawn after every event so thumbs and tooltip follow the finger.
        postInvalidate()

        val result = doRespondToEvent || super.onTouchEvent(rawEvent)

        // Recycling the pool frees every rect and event attached to it during this call, so none
        // of them may be kept.
        pool.recycle()

        return result
    }

    /*
     * Avoid switch to smaller duration on scroll
     */
    private fun setStartAndDuration(startTime: Long, duration: Long) {
        // TrimSettings receives the captured dragTrimDuration. For a selected part the start is
        // capped so start plus duration fits the part; example: part 10 s, duration 3 s and start
        // 8 s give 7 s to 10 s.
        if (selectedVideo == null) {
            trimSettings.setStartAndDuration(startTime, dragTrimDuration, NANOSECONDS)
        } else {
            val newStartInNano = startTime.butMax(getVideoDurationInNanoseconds() - duration)

            setStartTimeInNanoseconds(newStartInNano)
            setEndTimeInNanoseconds(newStartInNano + duration)
        }
    }

    /**
     * Reused per draw: it starts with every pending frame id, ids drawn this pass are removed, and
     * the rest are cancelled afterwards.
     */
    private val cancelRequest: ArrayList<Int> = ArrayList(10000)

    /**
     * Example: 75.35 s gives minute 1, second 15 and, in fraction mode, 350 ms / 100 = 3 tenths.
     * In frame mode the remainder within the second is divided by singleFrameDuration.
     */
    private fun convertTimeToText(timeInNanoseconds: Long): String {

        val seconds = timeInNanoseconds.convert(NANOSECONDS, SECONDS)

        val minute = seconds / 60
        val second = seconds - minute * 60
        val frameOrHundredMS = if (DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND)
            (timeInNanoseconds % ONE_SECOND_IN_NANOSECONDS) / singleFrameDuration
        else (timeInNanoseconds.convert(NANOSECONDS, MILLISECONDS) % 1_000) / 100

        return resources.getString(
            R.string.vesdk_trim_slider_duration,
            minute,
            second,
            frameOrHundredMS.toInt()
        )
    }

    /**
     * Fits the trim range to the span width. Example: 10 s video and 2 s range give zoom 5 with
     * the offset at the start, so the start maps to paddingLeft and the end to the right edge. The
     * range is at least 1 ns to avoid dividing by zero.
     */
    private fun updateFocus(animated: Boolean = true) {
        if (autoZoomEnabled) {
            keepFocusAnimation?.cancel()

            val trimDuration =
                (getEndTimeInNanoseconds() - getStartTimeInNanoseconds()).butMin(1)

            val newZoom = getVideoDurationInNanoseconds().toFloat() / trimDuration
            val newTime = getStartTimeInNanoseconds()

            // Zoom animates through the ObjectAnimator property and offset through an update
            // listener; both run together for 500 ms after a 100 ms delay.
            if (animated) {
                keepFocusAnimation = AnimatorSet().apply {
                    val scaleAnimation = ObjectAnimator.ofFloat(
                        this@TrimSlider,
                        "timeViewZoom",
                        timeViewZoom,
                        newZoom
                    ).apply {
                        interpolator = AccelerateDecelerateInterpolator()
                    }

                    val offsetAnimation = ValueAnimator.ofObject(
                        DoubleEvaluator(),
                        timeViewOffset,
                        newTime
                    ).apply {
                        addUpdateListener { valueAnimator ->
                            timeViewOffset = (valueAnimator.animatedValue as Double).roundToLong()
                        }
                        interpolator = DecelerateInterpolator()
                    }

                    playTogether(scaleAnimation, offsetAnimation)

                    duration = 500
                    startDelay = 100

                    start()

                }

            } else {
                // Assigned directly; each setter invalidates.
                timeViewZoom = newZoom
                timeViewOffset = newTime
            }
        }
    }

    // Paints

    private val frameThumbnailPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    /**
     * Opaque white with alpha TIME_LINE_OUTSIDE_ALPHA × 255: the default 0.30 gives 76.5 → 77.
     * Under DST_IN the layer keeps only that share of its alpha where it is drawn, which dims the
     * thumbnails outside the selection.
     */
    private val outSideAlphaCleanPaint =
        Paint().apply {
            val color = 0
                .or((TIME_LINE_OUTSIDE_ALPHA * 0xFF).roundToInt().shl(32 - 8))
                .or(0xFF.shl(24 - 8))
                .or(0xFF.shl(16 - 8))
                .or(0xFF.shl(8 - 8))

            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            setColor(color)
        }

    /**
     * The colors are read once here; drawing then blends the paints between normal and limit
     * colors.
     */
    private val timeLineBoundsColor =
        ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_COLOR_ATTR, null)

    private val timeLineBoundsLimitReachedColor =
        ResourceUtils.getStyledColor(context,
            TIME_LINE_RANGE_THUMB_LIMIT_REACHED_COLOR_ATTR, null)

    private val timeLineRangeThumbMarkColor =
        ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_MARK_COLOR_ATTR, null)

    private val timeLineRangeThumbMarkLimitReachedColor =
        ResourceUtils.getStyledColor(context,
            TIME_LINE_RANGE_THUMB_MARK_LIMIT_MARK_COLOR_ATTR, null)

    private var timeLineBoundsPaint = Paint().apply {
        isAntiAlias = true
        color = timeLineBoundsColor
        style = Paint.Style.FILL
    }

    /**
     * Has no explicit style, so it is used only for drawLine in drawRangeMarker.
     */
    private var timeLineRangeThumbMarkPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP * uiDensity
        color = timeLineRangeThumbMarkColor
    }

    private var durationTimeBackgroundPaint =
            Paint().apply {
                isAntiAlias = true
                strokeWidth = TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP + uiDensity
                color = ResourceUtils.getStyledColor(context, DURATION_TIME_BACKGROUND_COLOR_ATTR, null)
                style = Paint.Style.FILL
    }

    internal var durationTimeTextPaint =
            Paint().apply {
                isAntiAlias = true
                strokeWidth = TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP + uiDensity
                color = ResourceUtils.getStyledColor(context, DURATION_TIME_TEXT_COLOR_ATTR, null)
    }


    /**
     * DST_OUT clears the layer where drawn; draw uses it to punch the selection out of the trim
     * frame.
     */
    private var cutOutPaint = Paint().apply {
        isAntiAlias = true
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    private val timeLineThumpPaint = Paint().apply {
        isAntiAlias = true
        color = ResourceUtils.getStyledColor(context, TIME_LINE_THUMB_COLOR_ATTR, null)
    }

    protected val drawableFont: DrawableFont by lazy(TrimSliderDrawableFont(this))

    /**
     * Draws thumbnails, dims them outside the selection, draws the trim frame with its marks, then
     * the optional duration label and the play thumb; everything attached to pool is recycled at
     * the end.
     */
    override fun draw(canvas: Canvas) {
        val pool = RecyclerMark.obtain()

        super.draw(canvas)

        val cornerRadius = TIME_LINE_RANGE_CORNER_RADIUS_IN_DP * uiDensity

        val viewArea = obtainViewArea()
        val timeLineArea = obtainTimeLineArea()
        val timeLineSelectedArea = obtainTimeLineSelectionArea().setRecycler(pool)
        val timeLineBounds = obtainTimeLineBounds().setRecycler(pool)
        val playTimeThumpRect = obtainThumbRect().setRecycler(pool)

        // Marks sit halfway between the selection edge and the outer frame edge, vertically
        // centered.
        val thumbMarkLeft = obtainThumbMarkRect(
            (timeLineSelectedArea.left + timeLineBounds.left) / 2,
            timeLineBounds.centerY()
        ).setRecycler(pool)

        val thumbMarkRight = obtainThumbMarkRect(
            (timeLineSelectedArea.right + timeLineBounds.right) / 2,
            timeLineBounds.centerY()
        ).setRecycler(pool)

        // Estimates how many tiles of the target aspect fit the width; maxZoom and zoomStep are
        // both rounded by upscaleToLog2, so the tile count changes in steps instead of with every
        // zoom change.
        val thumbnailHeight = timeLineArea.height
        val exampleFrameCount = (timeLineArea.width / (thumbnailHeight * TARGET_FRAME_IMAGE_ASPECT))

        val totalFrameCount = getTotalFrameCount()
        val maxZoom =
            (totalFrameCount / exampleFrameCount).roundToInt().upscaleToLog2()
        val zoomStep = timeViewZoom.roundToInt().upscaleToLog2()

        val currentFrameCount =
            totalFrameCount / maxZoom.butMin(1) * zoomStep

        // Tile width so that currentFrameCount tiles span the zoomed width of the whole video.
        val thumbnailWidth = timeLineArea.width * timeViewZoom / currentFrameCount

        val videoDurationInNanoseconds = getVideoDurationInNanoseconds()
        val minPos = convertTimeToScreenPos(0L)
        val maxPos = convertTimeToScreenPos(videoDurationInNanoseconds)

        // When the video starts left of the view, the tile grid is moved to the nearest tile
        // position not before the view's left edge. Example: −250 with 100 px tiles gives −50.
        var frameOffset = convertTimeToScreenPos(0L)

        if (frameOffset < 0) {
            frameOffset %= thumbnailWidth
        }

        /**
         * Used to store the center crooped position and size.
         * @see MultiRect.generateCenteredRect
         */
        val frameCutOut = RectRecycler.obtain()
            .also { RecyclerMark.obtain().apply { wrappedObj = it }.setRecycler(pool) }

        val thumbnailPostion = MultiRect.obtain(
            frameOffset,
            timeLineArea.top,
            frameOffset + thumbnailWidth,
            timeLineArea.bottom
        ).setRecycler(pool)

        val singeVideoMode = selectedVideo != null

        // Thumbnails go into their own layer so the DST_IN dimming touches only them.
        if (currentFrameCount > 0 && isVideoLoaded()) {
            canvas.saveLayer(viewArea, null, Canvas.ALL_SAVE_FLAG)

            cancelRequest.clear()

            // Copied under the lock so the draw loop can edit the list without holding it.
            thumbnailRequestsLock.withLock {
                cancelRequest.addAll(thumbnailRequests.keys)
            }

            try {
                // Walks tiles left to right across the view; each iteration draws one tile and
                // moves thumbnailPostion on.
                while (thumbnailPostion.left < viewArea.right) {
                    // The tile's left edge is snapped to the nearest frame of the current step,
                    // then scaled up to an index among all frames.
                    val timeLeft = convertPosToTime(thumbnailPostion.left, false)
                    val frameUnderLeft = (
                            timeLeft.toDouble() * currentFrameCount / videoDurationInNanoseconds
                        ).roundToInt()
                            .let { it * totalFrameCount / currentFrameCount }

                    val videoPart = getPartAtNanoTime(timeLeft.butMin(1))

                    if (videoPart != null) {
                        // In composition mode a tile must not draw past its part's end.
                        val partMaxPos = if (!singeVideoMode) maxPos.butMax(convertTimeToScreenPos(videoPart.globalEndInNano))
                                         else maxPos


                        // Tiles crossing the video start or the part end are drawn inside a layer
                        // bounded to the visible part.
                        val needTrim = thumbnailPostion.left < minPos || thumbnailPostion.right > partMaxPos

                        // The index is clamped to the part's own frame range, so a tile at a
                        // boundary shows a frame of this part.
                        val thumbnailFrame = if (!singeVideoMode)
                            frameUnderLeft.clamp(
                                1 + (videoPart.globalStartInNano * totalFrameCount / videoDurationInNanoseconds).toInt(),
                                (videoPart.globalEndInNano * totalFrameCount / videoDurationInNanoseconds).toInt()
                            )
                        else frameUnderLeft

                        // Still visible, so its pending request is kept.
                        cancelRequest.remove(thumbnailFrame)

                        // A frame not yet cached draws the placeholder bitmap.
                        val frameContent = getFrame(thumbnailFrame) ?: BitmapFactoryUtils.NOTHING_BITMAP

                        if (frameContent.width != frameCutOut.width()
                            || frameContent.height != frameCutOut.height()
                        ) {
                            MultiRect.generateCenteredRect(MultiRect.obtainIn(pool),
                                thumbnailPostion.width.roundToInt(),
                                thumbnailPostion.height.roundToInt(),
                                frameContent.width,
                                frameContent.height,
                                true
                            ).also { croppedFrameMatrix ->
                                croppedFrameMatrix.round(frameCutOut)
                            }
                        }

                        if (needTrim) {
                            canvas.saveLayer(
                                    MultiRect.obtainIn(pool, thumbnailPostion).also { tmpRect ->
                                tmpRect.left = tmpRect.left.butMin(minPos)
                                tmpRect.right = tmpRect.right.butMax(partMaxPos)
                            }, null, Canvas.ALL_SAVE_FLAG)
                        }

                        canvas.drawBitmap(frameContent, frameCutOut, thumbnailPostion, frameThumbnailPaint)

                        if (needTrim) {
                            canvas.restore()

                            // After a trimmed tile, the next one starts at the part end; once the
                            // part end is passed, it jumps to the next part's start plus 1 px, or
                            // the loop ends when there is none.
                            if (thumbnailPostion.left < partMaxPos) {
                                thumbnailPostion.offsetTo(partMaxPos, thumbnailPostion.top)
                            } else {
                                val nextVideo = getPartAtNanoTime(timeLeft.butMin(1), 1)

                                if (nextVideo != null && nextVideo.globalStartInNano >= videoPart.globalEndInNano) {
                                    thumbnailPostion
                                            .offsetTo(convertTimeToScreenPos(nextVideo.globalStartInNano) + 1,
                                                thumbnailPostion.top)
                                } else {
                                    break
                                }
                            }
                        } else {
                            thumbnailPostion.offset(thumbnailPostion.width, 0f)
                        }
                    } else {
                        thumbnailPostion.offset(thumbnailPostion.width, 0f)
                    }
                }
            } finally {
                // Dims the layer left and right of the selection; being in finally, this and the
                // restore also run if the loop throws.
                canvas.drawRect(
                    MultiRect.obtainIn(pool, viewArea).also {
                        it.right = timeLineSelectedArea.left
                    }, outSideAlphaCleanPaint)

                canvas.drawRect(
                    MultiRect.obtainIn(pool, viewArea).also {
                        it.left = timeLineSelectedArea.right
                    },
                    outSideAlphaCleanPaint
                )

                canvas.restore()
            }
        }

        // Requests left in cancelRequest were not drawn this pass and are closed.
        cancelOutdatedRequests(cancelRequest)

        // The frame is drawn in its own layer so the cut-out clears only the frame, not the
        // thumbnails below.
        canvas.saveLayer(timeLineBounds, null, Canvas.ALL_SAVE_FLAG)

        val progress = isLimitReachedProgress.clamp(0f, 1f)

        // Same channel blend as drawRangeMarker, here for the frame color.
        timeLineBoundsPaint.color = Color.argb(
                Color.alpha(timeLineBoundsColor)
                        .plus((Color.alpha(timeLineBoundsLimitReachedColor) -
                                Color.alpha(timeLineBoundsColor)) * progress)
                        .roundToInt(),
                Color.red(timeLineBoundsColor)
                        .plus((Color.red(timeLineBoundsLimitReachedColor) -
                                Color.red(timeLineBoundsColor)) * progress)
                        .roundToInt(),
                Color.green(timeLineBoundsColor)
                        .plus((Color.green(timeLineBoundsLimitReachedColor) -
                                Color.green(timeLineBoundsColor)) * progress)
                        .roundToInt(),
                Color.blue(timeLineBoundsColor)
                        .plus((Color.blue(timeLineBoundsLimitReachedColor) -
                                Color.blue(timeLineBoundsColor)) * progress)
                        .roundToInt())

        canvas.drawRoundRect(
            timeLineBounds,
            cornerRadius,
            cornerRadius,
            timeLineBoundsPaint
        )

        // Removes the selected area from the rounded rect, leaving the thumbs and top and bottom
        // borders.
        canvas.drawRect(
            timeLineSelectedArea,
            cutOutPaint
        )

        canvas.restore()

        drawRangeMarker(canvas, thumbMarkLeft)
        drawRangeMarker(canvas, thumbMarkRight)

        // The label is right-aligned to the selection's right edge, capped at the view's right
        // edge, and placed at the selection top.
        if (advancedInformationMode) {
            val time = (getEndTimeInNanoseconds() - getStartTimeInNanoseconds()).butMin(0L)

            if (time > 0L) {
                val text = convertTimeToText(time)
                val textBounds = drawableFont.boundsOf(text, 12 * uiDensity).setRecycler(pool)
                val backgroundBounds = MultiRect.obtain(textBounds)
                        .also { it.addMargin(8 * uiDensity, 8 * uiDensity) }
                        .setRecycler(pool)

                canvas.save()

                try {

                    canvas.translate(
                        timeLineSelectedArea.right.butMax(viewArea.right) - backgroundBounds.width -
                                backgroundBounds.left,
                        timeLineSelectedArea.top - backgroundBounds.top
                    )

                    canvas.drawRect(backgroundBounds, durationTimeBackgroundPaint)

                    canvas.drawText(text, 0F, 0F, drawableFont.paint)
                } finally {
                    canvas.restore()
                }
            }
        }

        // The play thumb is hidden while a range thumb is dragged or the range scrolled.
        if (currentDraggingThump == DraggedThump.TIME || currentDraggingThump == null) {
            canvas.drawRoundRect(
                playTimeThumpRect,
                playTimeThumpRect.width(),
                playTimeThumpRect.width(),
                timeLineThumpPaint
            )
        }

        // Keeps redrawing until the limit color has faded out.
        if (isLimitReachedProgress > 0.0001F) {
            postInvalidate()
        }

        pool.recycle()
    }

    /**
     * On Android Q and later, marks strips as wide as the system gesture insets at the left and
     * right edges, so horizontal drags there reach this view.
     */
    override fun onLayout(changedCanvas: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changedCanvas, left, top, right, bottom)

        // Update exclusion rects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val insets = rootView.rootWindowInsets.systemGestureInsets
            exclusionRects[0].set(0, 0, insets.left, height)
            exclusionRects[1].set(width - insets.right, 0, width, height)
            setSystemGestureExclusionRects(exclusionRects)
        }
    }
}
