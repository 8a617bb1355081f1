/*
 * Robolectric tests for the video trim module, each run against a fresh VideoTrimExampleActivity
 * with its 12 s composition and 2 to 10 s trim. The helpers turn seconds into slider x positions
 * through the padding and the range in view, dispatch MotionEvents and drain the main looper so
 * that the slider's posted handle loop, tooltip and zoom run. Some tests read private TrimSlider
 * fields by name through reflection, so renaming those fields breaks them.
 */
package ly.img.android.pesdk.ui.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.locks.ReentrantReadWriteLock
import ly.img.android.Feature
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.example.ExampleHostMain
import ly.img.android.pesdk.example.VideoTrimExampleActivity
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel
import ly.img.android.pesdk.ui.panels.`$VideoTrimToolPanel_EventAccessor`
import ly.img.android.pesdk.ui.video_trim.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * JUnit creates a new instance for each test method, so the property initialisers below build a
 * new activity every time.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoTrimTest {
    private val activity = Robolectric.buildActivity(VideoTrimExampleActivity::class.java).setup().get()
    private val trim = activity.stateHandler[TrimSettings::class]
    private val video = activity.stateHandler[VideoState::class]
    private val composition = activity.stateHandler[VideoCompositionSettings::class]
    private val slider = activity.panelView.findViewById<TrimSlider>(R.id.trimSlider)
    private val dp = slider.uiDensity
    /**
     * A getter, not a stored value, so the result follows relayouts such as the narrowing in
     * zoomsToTheRange.
     */
    private val span get() = slider.width - slider.paddingLeft - slider.paddingRight

    /**
     * The default of 800 ms lets the time-based work queued on the main looper run, such as the
     * panel's fade and the slider's zoom animation.
     */
    private fun idle(ms: Long = 800) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The x of [time] while the slider is focused on the range [start, end]. */
    private fun xOf(time: Double, start: Double = trim.startTimeInNanoseconds / 1e9, end: Double = trim.endTimeInNanoseconds / 1e9) =
        (slider.paddingLeft + span * (time - start) / (end - start)).toFloat()

    /**
     * 60% along the span; with a range of 2 to 10 s this is second 2 + 0.6 × 8 = 6.8, inside the
     * range and away from both handles.
     */
    private val middle get() = slider.paddingLeft + span * 0.6f
    /**
     * The next two points lie 12 dp inside the view's edges, outside the range, and are used to
     * push a handle as far as it will go.
     */
    private val farLeft get() = 12 * dp
    private val farRight get() = slider.width - 12 * dp
    /**
     * The handles are hit 12 dp outside each end of the range.
     */
    private fun leftHandle() = slider.paddingLeft - 12 * dp
    private fun rightHandle() = slider.paddingLeft + span + 12 * dp
    private fun seconds(nanoseconds: Long) = nanoseconds / 1e9

    /**
     * The event is at the slider's vertical centre, with downTime, eventTime and meta state all
     * set to 0.
     */
    private fun touch(action: Int, x: Float) = slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slider.height / 2f, 0))

    /** Moves the finger, then lets the slider's handle loop run, which updates the tooltip and the limit state. */
    private fun moveTo(x: Float) {
        touch(MotionEvent.ACTION_MOVE, x)
        runHandleLoop()
    }

    /**
     * Runs only the next three queued tasks and does not advance the clock, so state during a drag
     * can be read before anything later takes effect.
     */
    private fun runHandleLoop() = repeat(3) { shadowOf(Looper.getMainLooper()).runOneTask() }

    /**
     * The tooltip is the application's most recent PopupWindow, and its content is expected to be
     * a TextView; any other view makes the cast throw.
     */
    private fun tooltip() = (shadowOf(activity.application).latestPopupWindow.contentView as TextView).text.toString()

    /** Drags from [fromX] to [toX] and releases; returns the tooltip text shown while dragging. */
    private fun drag(fromX: Float, toX: Float = fromX): String {
        touch(MotionEvent.ACTION_DOWN, fromX)
        moveTo(toX)
        // The tooltip is read before ACTION_UP, so it shows the text during the drag.
        val tooltip = tooltip()
        touch(MotionEvent.ACTION_UP, toX)
        idle()
        return tooltip
    }

    /** A tap that hits no handle ends like a drag: the slider zooms to the range. */
    private fun refocus() = drag(middle)

    /**
     * Draws the slider on its own into a new bitmap of its size;
     * pendingRequestsAreAskedOnceAndClosedOnDetach shows that drawing also asks for thumbnails.
     */
    private fun drawSlider() = Bitmap.createBitmap(slider.width, slider.height, Bitmap.Config.ARGB_8888)
        .also { slider.draw(Canvas(it)) }

    @Test
    fun hostLoadsThePanel() {
        val view = activity.panelView
        assertTrue(view.findViewById<View>(R.id.currentTime) is TextView)
        assertTrue(view.findViewById<View>(R.id.duration) is TextView)
        assertTrue(view.findViewById<View>(R.id.playPauseToggle) is ToggleButton)
        assertTrue(view.findViewById<View>(R.id.trimSlider) is TrimSlider)
        assertEquals(Feature.TRIM, activity.panel.feature())
        assertArrayEquals(arrayOf(TrimSettings::class.java), activity.panel.getHistorySettings())

        // Detaching animates on a hardware layer, which is dropped once the animation ends,
        // leaving the view transparent and moved down by its own height; attaching reverses this.
        activity.panel.detach(view)
        assertEquals(View.LAYER_TYPE_HARDWARE, view.layerType)
        idle()
        assertEquals(View.LAYER_TYPE_NONE, view.layerType)
        assertEquals(0f, view.alpha)
        assertEquals(view.height.toFloat(), view.translationY)

        activity.panel.attach(activity, view)
        assertEquals(View.LAYER_TYPE_HARDWARE, view.layerType)
        idle()
        assertEquals(View.LAYER_TYPE_NONE, view.layerType)
        assertEquals(1f, view.alpha)
        assertEquals(0f, view.translationY)
    }

    @Test
    fun toggleStartsAndStopsTheVideo() {
        val toggle = activity.panelView.findViewById<ToggleButton>(R.id.playPauseToggle)
        // The toggle is checked while the video is stopped, so each click flips playback and
        // leaves isChecked as its opposite.
        assertTrue(toggle.isChecked)
        toggle.performClick()
        assertTrue(video.isPlaying)
        assertFalse(toggle.isChecked)
        toggle.performClick()
        assertFalse(video.isPlaying)
        assertTrue(toggle.isChecked)
    }

    @Test
    fun timeViewsShowCurrentTimeAndTrimmedLength() {
        val currentTime = activity.panelView.findViewById<TextView>(R.id.currentTime)
        val duration = activity.panelView.findViewById<TextView>(R.id.duration)
        video.seekTimeInNano = SECONDS.toNanos(7)
        assertEquals("0:07", currentTime.text)
        // The duration shows the trimmed length, 8 s here and 9 s after the next change, not the
        // 12 s of the composition.
        assertEquals("0:08", duration.text)
        trim.setStartAndDuration(1, 9, SECONDS)
        assertEquals("0:09", duration.text)

        // A panel attached after the events: no end set means the whole video; a negative time shows as 0.
        val stateHandler = StateHandler()
        stateHandler[VideoCompositionSettings::class].addCompositionPart(CompositionPart(VideoSource(SECONDS.toNanos(75), 30.0)))
        stateHandler[VideoState::class].seekTimeInNano = -SECONDS.toNanos(5)
        val panel = VideoTrimToolPanel(stateHandler)
        val view = activity.layoutInflater.inflate(panel.getLayoutResource(), null)
        panel.attach(activity, view)
        assertEquals("0:00", view.findViewById<TextView>(R.id.currentTime).text)
        // 75 s shows as 1:15 in minutes and seconds.
        assertEquals("1:15", view.findViewById<TextView>(R.id.duration).text)
    }

    @Test
    fun drawsThumbnailsRangeAndPlayhead() {
        // Thumbnails arrive from a worker thread, so they have to be settled in before the pixels
        // are read.
        ExampleHostMain.settle(activity)
        val bitmap = drawSlider()
        val y = slider.height / 2
        // The second part begins on its own tile, with its first frame.
        assertEquals(Color.rgb(40, 60, 200), bitmap.getPixel(xOf(8.0).toInt() + 3, y))
        // Left of the range the tiles are dimmed.
        assertTrue(Color.alpha(bitmap.getPixel((4 * dp).toInt(), y)) in 30..120)
        // These checks read fixed pixel offsets around the 2 s start, so changing the handle's
        // width or colours means updating them.
        assertEquals(Color.WHITE, bitmap.getPixel((xOf(2.0) - 3 * dp).toInt(), y))
        assertEquals(0xFF424242.toInt(), bitmap.getPixel(xOf(2.0).toInt() + 1, y))
    }

    @Test
    fun startHandleMovesTheStart() {
        val tooltip = drag(leftHandle(), xOf(3.0))
        assertEquals(3.0, seconds(trim.startTimeInNanoseconds), 0.01)
        assertEquals(trim.startTimeInNanoseconds, video.seekTimeInNano)
        // The regex accepts 0:02 or 0:03 followed by tenths of 0 or 9, which allows for the float
        // position of 3 s landing on either side.
        assertTrue(tooltip, tooltip.matches(Regex("0:0[23]\\.[09]")))
    }

    @Test
    fun endHandleMovesTheEnd() {
        drag(rightHandle(), xOf(9.0))
        assertEquals(9.0, seconds(trim.endTimeInNanoseconds), 0.01)
        assertEquals(trim.endTimeInNanoseconds, video.seekTimeInNano)
    }

    @Test
    fun handlesKeepOneSecondApartAndInsideTheVideo() {
        // With the trim's own minimum at 0, only the slider's gap of 1 s holds the handles apart:
        // a start dragged onto the 10 s end stops at 9 s.
        trim.minimalVideoLengthInNanoseconds = 0
        drag(leftHandle(), rightHandle())
        assertEquals(9.0, seconds(trim.startTimeInNanoseconds), 0.01)
        trim.setStartAndDuration(1, 10, SECONDS)
        // refocus after each new range, so that the zoom matches it before the handle positions
        // are computed.
        refocus()
        drag(rightHandle(), leftHandle())
        assertEquals(2.0, seconds(trim.endTimeInNanoseconds), 0.01)
        trim.setStartAndDuration(500, 8000, MILLISECONDS)
        refocus()
        drag(leftHandle(), farLeft)
        assertEquals(0L, trim.startTimeInNanoseconds)
        trim.setStartAndDuration(3500, 8000, MILLISECONDS)
        refocus()
        drag(rightHandle(), farRight)
        // From 3.5 to 11.5 s, pushing the end outward stops at the composition's 12 s end.
        assertEquals(SECONDS.toNanos(12), trim.endTimeInNanoseconds)
    }

    @Test
    fun playheadSeeksWithinTheRange() {
        video.seekTimeInNano = SECONDS.toNanos(6)
        drag(xOf(6.0), xOf(7.0))
        assertEquals(7.0, seconds(video.seekTimeInNano), 0.01)
        drag(xOf(7.0), farRight)
        // Dragging the playhead past the range stops it at the 10 s end and leaves the trim as it
        // was.
        assertEquals(SECONDS.toNanos(10), video.seekTimeInNano)
        assertEquals(SECONDS.toNanos(2), trim.startTimeInNanoseconds)
    }

    @Test
    fun draggingElsewhereScrollsTheRange() {
        // span / 8 is 1 s of an 8 s range; dragging left by that moves the range 1 s later, from 2
        // to 3 s, and keeps its length.
        drag(xOf(5.0), xOf(5.0) - span / 8f)
        assertEquals(3.0, seconds(trim.startTimeInNanoseconds), 0.01)
        assertEquals(SECONDS.toNanos(8), trim.endTimeInNanoseconds - trim.startTimeInNanoseconds)
        // Dragging right by 4 s would put the start at -1 s; it stops at 0 instead, and the seek
        // follows the start to 0.
        drag(xOf(6.0), xOf(6.0) + span / 2f)
        assertEquals(0L, trim.startTimeInNanoseconds)
        assertEquals(SECONDS.toNanos(8), trim.endTimeInNanoseconds)
        assertEquals(0L, video.seekTimeInNano)
    }

    @Test
    fun limitsColourTheHandlesAndChooseTheTooltip() {
        // A range from 1 to 10.5 s leaves only 0.5 s before the 10 s maximum, so pushing the end
        // reaches the limit.
        trim.setStartAndDuration(1000, 9500, MILLISECONDS)
        refocus()
        touch(MotionEvent.ACTION_DOWN, rightHandle())
        moveTo(farRight)
        val limitColour = drawSlider().getPixel(leftHandle().toInt(), slider.height / 2)
        // While the limit is held, the opposite handle turns red, then fades back to white after
        // LIMIT_REACHED_COLOR_ANIMATION_TIME.
        assertTrue(Color.red(limitColour) > Color.green(limitColour) + 50)
        Thread.sleep(TrimSlider.LIMIT_REACHED_COLOR_ANIMATION_TIME + 100)
        assertEquals(Color.WHITE, drawSlider().getPixel(leftHandle().toInt(), slider.height / 2))
        touch(MotionEvent.ACTION_UP, farRight)
        idle()
        assertEquals("Maximal length reached", drag(rightHandle(), farRight))
        // The 10 s maximum stops the end at 1 + 10 = 11 s.
        assertEquals(SECONDS.toNanos(11), trim.endTimeInNanoseconds)

        assertEquals("Minimal length reached", drag(leftHandle(), rightHandle()))
        assertEquals(SECONDS.toNanos(2), trim.endTimeInNanoseconds - trim.startTimeInNanoseconds)

        trim.minimalVideoLengthInNanoseconds = SECONDS.toNanos(3)
        // Raising the minimum to 3 s above the current 2 s length makes even a touch away from
        // both handles show "Too short".
        touch(MotionEvent.ACTION_DOWN, middle)
        runHandleLoop()
        assertEquals("Too short", tooltip())
    }

    @Test
    fun zoomsToTheRange() {
        trim.setStartAndDuration(0, 6, SECONDS)
        touch(MotionEvent.ACTION_DOWN, xOf(4.0))
        touch(MotionEvent.ACTION_UP, xOf(4.0))
        // Zoom is the composition length divided by the range length: 12 / 8 = 1.5 until the
        // animation runs, then 12 / 6 = 2.
        assertEquals(1.5f, slider.timeViewZoom, 0.01f)
        idle()
        assertEquals(2f, slider.timeViewZoom, 0.01f)

        trim.setStartAndDuration(0, 4, SECONDS)
        slider.layout(slider.left, slider.top, slider.right - 10, slider.bottom)
        // A relayout sets the new zoom, 12 / 4 = 3, without going through the looper.
        assertEquals(3f, slider.timeViewZoom, 0.01f)
    }

    @Test
    fun advancedInformationModeDrawsTheLength() {
        val plain = drawSlider()
        slider.advancedInformationMode = true
        assertFalse(plain.sameAs(drawSlider()))
    }

    @Test
    fun selectedVideoTrimsThatPart() {
        val part = composition.videos[1]
        slider.selectedVideo = part
        refocus()
        // Once a part is selected, the slider is focused on that part's own 0 to 4 s, so 3 s is
        // mapped against that range and not against the trim.
        drag(rightHandle(), xOf(3.0, 0.0, 4.0))
        assertEquals(3.0, seconds(part.trimEndInNano), 0.01)
        assertEquals(SECONDS.toNanos(10), trim.endTimeInNanoseconds)
        drag(leftHandle(), rightHandle())
        // The part's start stops 500 ms before its end, and the global trim keeps its 2 s start
        // and 10 s end.
        assertEquals(part.trimEndInNano - 500_000_000L, part.trimStartInNano)
        assertEquals(SECONDS.toNanos(2), trim.startTimeInNanoseconds)
    }

    @Test
    fun eventsReachTheSlider() {
        shadowOf(slider).clearWasInvalidated()
        video.seekTimeInNano = SECONDS.toNanos(6)
        assertTrue(shadowOf(slider).wasInvalidated())

        // A slider registered after the composition events still zooms to the range.
        val late = TrimSlider(activity)
        (activity.panelView as ViewGroup).addView(late, 0, 0)
        idle()
        assertEquals(1.5f, late.timeViewZoom, 0.01f)

        ExampleHostMain.settle(activity)
        val removed = composition.videos[1]
        composition.removeCompositionPart(removed)
        // Removing a part drops its thumbnails within the call, while those of the remaining part
        // stay; after idling, 8 s of composition over an 8 s range gives a zoom of 1.
        assertFalse(frameThumbnails().containsKey(removed.videoSource))
        assertTrue(frameThumbnails().containsKey(composition.videos[0].videoSource))
        idle()
        assertEquals(1f, slider.timeViewZoom, 0.01f)
    }

    @Test
    fun pendingRequestsAreAskedOnceAndClosedOnDetach() {
        // Holding the cache lock keeps the thumbnails that arrive from being filed, so their requests stay pending.
        val cacheLock = (field("frameMapLock") as ReentrantReadWriteLock).readLock()
        // The read lock blocks whatever needs the write lock to file thumbnails, so requests stay
        // in thumbnailRequests.
        cacheLock.lock()
        drawSlider()
        @Suppress("UNCHECKED_CAST")
        val pending = (field("thumbnailRequests") as Map<Int, Closeable>).values.toList()
        assertTrue(pending.isNotEmpty())
        // Drawing again while they are pending asks for none of them again.
        drawSlider()
        assertEquals(pending, (field("thumbnailRequests") as Map<*, *>).values.toList())
        (activity.panelView.parent as ViewGroup).removeView(activity.panelView)
        cacheLock.unlock()
        assertTrue(pending.all { (it as VideoThumbnailGenerator.FrameRequest).isClosed })
        assertTrue((field("thumbnailRequests") as Map<*, *>).isEmpty())
    }

    @Test
    fun moduleRegistersItsAccessorsAndResolvesModels() {
        val map = ly.img.android.events.`$EventAccessorMap`.classAccessorsMap
        assertEquals(`$TrimSlider_EventAccessor`::class.java, map[TrimSlider::class.java])
        assertEquals(`$VideoTrimToolPanel_EventAccessor`::class.java, map[VideoTrimToolPanel::class.java])

        // Each observable resolves its model from the activity's StateHandler and hands back the
        // same instance that the tests hold.
        assertSame(trim, TrimSliderTrimSettingsObservable(activity)())
        assertSame(video, TrimSliderVideoStateObservable(activity)())
        assertSame(composition, TrimSliderVideoCompositionSettingsObservable(activity)())
        assertSame(activity.stateHandler[LoadState::class], TrimSliderLoadStateObservable(activity)())
        assertEquals(slider.durationTimeTextPaint.color, TrimSliderDrawableFont(slider)().paint.color)
        assertNotEquals(0, slider.durationTimeTextPaint.color)
    }

    private fun frameThumbnails() = field("frameThumbnails") as Map<*, *>

    /**
     * getDeclaredField throws NoSuchFieldException when the named field is not declared on
     * TrimSlider itself.
     */
    private fun field(name: String) = TrimSlider::class.java.getDeclaredField(name).apply { isAccessible = true }.get(slider)
}
