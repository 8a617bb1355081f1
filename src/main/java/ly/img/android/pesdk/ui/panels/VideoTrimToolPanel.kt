/*
 * A tool panel for trimming video that reads video playback and trim state from the state handler,
 * wires a play/pause toggle to start or stop playback, and shows the current playback time and the
 * trimmed length as minutes and seconds. The view fields stay null until onAttached looks them up,
 * so updatePlayState and updateTimeViews leave the views alone before then. Both update methods
 * are marked for the main thread. The show and exit animations fade and slide the panel over the
 * same 300 ms.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import androidx.annotation.Keep
import androidx.annotation.MainThread
import kotlin.math.floor
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider.Companion.ONE_SECOND_IN_NANOSECONDS
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

open class VideoTrimToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val loadState = stateHandler[LoadState::class]
    private val videoState = stateHandler.get(VideoState::class.java)
    private val trimSettings = stateHandler.get(TrimSettings::class.java)
    private var durationTextView: TextView? = null
    private var currentTimeTextView: TextView? = null
    private var playPauseToggle: ToggleButton? = null

    final override fun feature(): Feature = Feature.TRIM

    /**
     * Only TrimSettings is registered as history-tracked settings for this panel.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>>? = arrayOf(TrimSettings::class.java)

    override fun getLayoutResource(): Int = LAYOUT

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        durationTextView = panelView.findViewById(R.id.duration)
        currentTimeTextView = panelView.findViewById(R.id.currentTime)

        playPauseToggle = panelView.findViewById<ToggleButton>(R.id.playPauseToggle)?.apply {
            // The listener asks videoState whether it is playing at click time rather than reading
            // the toggle's checked state.
            setOnClickListener {
                if (videoState.isPlaying) {
                    videoState.stopVideo()
                } else {
                    videoState.startVideo()
                }
            }
        }
    }

    @MainThread
    open fun updatePlayState() {
        // The toggle is checked exactly while playback is stopped, the inverse of isPlaying.
        playPauseToggle?.isChecked = !videoState.isPlaying
    }

    @MainThread
    open fun updateTimeViews() {
        val currentTime = videoState.resultFramePresentationTimeInNano.butMin(0L)
        // A negative trim end falls back to the full video duration, and the trim start is
        // subtracted from the chosen end: end 10 s and start 3 s give 7 s.
        val duration: Long = (if (trimSettings.endTimeInNanoseconds < 0) {
            videoState.durationInNano
        } else {
            trimSettings.endTimeInNanoseconds
        } - trimSettings.startTimeInNanoseconds).butMin(0L)

        currentTimeTextView?.let { textView ->
            val s = (currentTime / ONE_SECOND_IN_NANOSECONDS).toFloat()
            val m = floor(s / 60).toLong()
            val ss = (s - m * 60).toLong()
            textView.text = textView.resources.getString(R.string.vesdk_trim_current_time, m, ss)
        }

        durationTextView?.let { textView ->
            val s = (duration / ONE_SECOND_IN_NANOSECONDS).toFloat()
            val m = floor(s / 60).toLong()
            val ss = (s - m * 60).toLong()
            textView.text = textView.resources.getString(R.string.vesdk_trim_duration, m, ss)
        }
    }

    override fun onDetached() {
    }

    /**
     * Overridden to make sure that the hardware rendering is turned on while animation and turned off after that.
     */
    override fun createShowAnimator(panelView: View): Animator = AnimatorSet().apply {
        // Fades in while sliding up from one panel height below its resting position to zero
        // offset.
        playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        addListener(SetHardwareAnimatedViews(panelView))
        duration = 300
    }

    /**
     * Overridden to make sure that the hardware rendering is turned on while animation and turned off after that.
     */
    override fun createExitAnimator(panelView: View): Animator = AnimatorSet().apply {
        // Reverses the show animation: fades out while sliding down by the panel height.
        playTogether(
            ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0F),
            ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
        )
        addListener(SetHardwareAnimatedViews(panelView))
        duration = 300
    }

    companion object {
        /**
         * The layout that getLayoutResource returns for this panel.
         */
        private val LAYOUT = R.layout.imgly_panel_tool_video_trim

        const val TOOL_ID = "imgly_tool_trim"
    }
}
