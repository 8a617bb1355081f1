// Stand-in for the host editor's VideoSource. The decoder is a device: a source is made with its length
// and frame rate, and nothing is decoded.
package ly.img.android.pesdk.backend.decoder

import kotlin.math.roundToLong

class VideoSource(val durationInNano: Long, private val frameRate: Double) {
    class FormatInfo(val frameRate: Double)

    fun fetchFormatInfo(): FormatInfo? = FormatInfo(frameRate)

    companion object {
        fun framesDurationInNano(frames: Int, frameRate: Double): Long = (frames * 1_000_000_000.0 / frameRate).roundToLong()
    }
}
