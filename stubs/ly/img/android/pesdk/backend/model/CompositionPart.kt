// Stand-in for the host editor's CompositionPart: one video of the composition, with its own trim.
package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings

class CompositionPart(val videoSource: VideoSource) {
    internal var composition: VideoCompositionSettings? = null

    var trimStartInNano = 0L
        set(value) {
            field = value
            composition?.onPartTrimChanged()
        }

    var trimEndInNano = videoSource.durationInNano
        set(value) {
            field = value
            composition?.onPartTrimChanged()
        }

    /** The length of the whole source, untrimmed. */
    fun getDurationInNano(): Long = videoSource.durationInNano

    val globalStartInNano: Long
        get() = composition?.globalStartOf(this) ?: 0L

    val globalEndInNano: Long
        get() = globalStartInNano + trimEndInNano - trimStartInNano

    fun getInternalPresentationTimeInNano(globalTimeInNano: Long): Long = globalTimeInNano - globalStartInNano + trimStartInNano

    fun getGlobalPresentationTimeInNano(internalTimeInNano: Long): Long = internalTimeInNano - trimStartInNano + globalStartInNano
}
