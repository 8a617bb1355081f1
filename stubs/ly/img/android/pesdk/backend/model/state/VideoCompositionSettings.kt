// Stand-in for the host editor's VideoCompositionSettings: the video parts, lying end to end.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.Settings

class VideoCompositionSettings : Settings<VideoCompositionSettings>() {
    private val parts = ArrayList<CompositionPart>()

    val videos: List<CompositionPart>
        get() = parts.toList()

    val durationInNano: Long
        get() = parts.sumOf { it.trimEndInNano - it.trimStartInNano }

    fun addCompositionPart(part: CompositionPart) {
        part.composition = this
        parts += part
        dispatchEvent("VideoCompositionSettings.VIDEO_LIST_CHANGED")
    }

    fun removeCompositionPart(part: CompositionPart) {
        parts -= part
        dispatchEvent("VideoCompositionSettings.VIDEO_LIST_CHANGED")
    }

    internal fun onPartTrimChanged() = dispatchEvent("VideoCompositionSettings.VIDEO_START_TIME")

    internal fun globalStartOf(part: CompositionPart): Long =
        parts.takeWhile { it !== part }.sumOf { it.trimEndInNano - it.trimStartInNano }

    /**
     * The part covering [timeInNano], moved by [offset] parts; null where there is none. [loop] lets the offset
     * wrap around the list; [clampTime] takes a time outside the composition to its first or last part.
     */
    fun getPart(timeInNano: Long, offset: Int, loop: Boolean, clampTime: Boolean): CompositionPart? {
        val index = when {
            parts.isEmpty() -> return null
            clampTime && timeInNano < 0 -> 0
            clampTime && timeInNano >= durationInNano -> parts.lastIndex
            else -> parts.indexOfFirst { timeInNano >= it.globalStartInNano && timeInNano < it.globalEndInNano }
                .takeIf { it >= 0 } ?: return null
        } + offset
        return if (loop) parts[Math.floorMod(index, parts.size)] else parts.getOrNull(index)
    }
}
