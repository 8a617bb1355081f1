/*
 * Sets up a minimal editor host: a composition of an 8 s part followed by a 4 s part, both at 30
 * fps and 12 s in all, and a trim from 2 s lasting 8 s, kept between 2 and 10 s long. The trim
 * panel sits at the bottom of a FrameLayout. All state is written into stateHandler before the
 * panel is created and attached, so the panel finds it already set. Tests and ExampleHostMain
 * reach panel and panelView directly.
 */
package ly.img.android.pesdk.example

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import java.util.concurrent.TimeUnit.SECONDS
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.video_trim.events.`$EventAccessorMap`

/**
 * Does the host editor's part, and no more: holds the StateHandler, loads a stand-in video of two parts and
 * attaches the trim panel.
 */
class VideoTrimExampleActivity : Activity(), StateHandlerContext {
    override val stateHandler = StateHandler()
    lateinit var panel: VideoTrimToolPanel
    lateinit var panelView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and before inflation, or the panel layout
        // cannot resolve its theme attributes.
        setTheme(R.style.Theme_Imgly_VideoTrim)
        super.onCreate(savedInstanceState)
        // The size is discarded; reading it makes the JVM load and initialise this class before
        // the panel registers with the state handler.
        `$EventAccessorMap`.classAccessorsMap.size

        val firstVideo = VideoSource(SECONDS.toNanos(8), 30.0)
        stateHandler[VideoCompositionSettings::class].apply {
            addCompositionPart(CompositionPart(firstVideo))
            addCompositionPart(CompositionPart(VideoSource(SECONDS.toNanos(4), 30.0)))
        }
        // LoadState points at the first part's source, not at the composition.
        stateHandler[LoadState::class].videoSource = firstVideo
        stateHandler[TrimSettings::class].apply {
            minimalVideoLengthInNanoseconds = SECONDS.toNanos(2)
            maximumVideoLengthInNanoseconds = SECONDS.toNanos(10)
            // With a 2 s start and an 8 s length the range ends at 10 s, which is also the maximum
            // length.
            setStartAndDuration(2, 8, SECONDS)
        }

        val root = FrameLayout(this)
        panel = VideoTrimToolPanel(stateHandler)
        // The root is passed only so the layout params resolve; attachToRoot is false because the
        // view is added on the next line with its own params.
        panelView = layoutInflater.inflate(panel.getLayoutResource(), root, false)
        root.addView(panelView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        // attach comes after setContentView, so the panel works on a view that is already in the
        // window.
        panel.attach(this, panelView)
    }
}
