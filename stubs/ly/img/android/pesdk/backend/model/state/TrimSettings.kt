// Stand-in for the host editor's TrimSettings: the trimmed range of the whole composition.
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.clamp

class TrimSettings : Settings<TrimSettings>() {
    var startTimeInNanoseconds = 0L
        private set

    /** -1 while no end is set: the range then runs to the video's end. */
    var endTimeInNanoseconds = -1L
        private set

    var minimalVideoLengthInNanoseconds = 0L

    /** Long.MAX_VALUE: no maximum. */
    var maximumVideoLengthInNanoseconds = Long.MAX_VALUE

    val videoDurationInNanoseconds: Long
        get() = stateHandler[VideoCompositionSettings::class].durationInNano

    private val effectiveEnd get() = if (endTimeInNanoseconds < 0) videoDurationInNanoseconds else endTimeInNanoseconds

    /** The start stays in the video and keeps the length within [minimal, maximal]. */
    fun setStartTimeInNanoseconds(value: Long) {
        val end = effectiveEnd
        startTimeInNanoseconds = value.clamp((end - maximumVideoLengthInNanoseconds.butMax(end)).butMin(0), end - minimalVideoLengthInNanoseconds)
            .butMin(0)
        dispatchEvent("TrimSettings.START_TIME")
    }

    /** The end stays in the video and keeps the length within [minimal, maximal]. */
    fun setEndTimeInNanoseconds(value: Long) {
        val duration = videoDurationInNanoseconds
        endTimeInNanoseconds = value.clamp(
            startTimeInNanoseconds + minimalVideoLengthInNanoseconds,
            startTimeInNanoseconds + maximumVideoLengthInNanoseconds.butMax(duration - startTimeInNanoseconds)
        ).butMax(duration)
        dispatchEvent("TrimSettings.END_TIME")
    }

    /** Moves the range, its length kept within [minimal, maximal] and the range inside the video. */
    fun setStartAndDuration(start: Long, duration: Long, unit: TimeUnit) {
        val videoDuration = videoDurationInNanoseconds
        val length = unit.toNanos(duration).clamp(minimalVideoLengthInNanoseconds, maximumVideoLengthInNanoseconds).butMax(videoDuration)
        startTimeInNanoseconds = unit.toNanos(start).clamp(0, videoDuration - length)
        endTimeInNanoseconds = startTimeInNanoseconds + length
        dispatchEvent("TrimSettings.START_TIME")
        dispatchEvent("TrimSettings.END_TIME")
    }
}
