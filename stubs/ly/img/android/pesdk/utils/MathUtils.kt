// Stand-in for the host editor's math and time helpers.
package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

object MathUtils {
    fun clamp(value: Long, min: Long, max: Long): Long = value.clamp(min, max)
}

/** Kept at [min] when below it, else at most [max]. */
fun Long.clamp(min: Long, max: Long): Long = if (this < min) min else if (this > max) max else this

fun Int.clamp(min: Int, max: Int): Int = if (this < min) min else if (this > max) max else this

fun Float.clamp(min: Float, max: Float): Float = if (this < min) min else if (this > max) max else this

fun Long.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this, from)

object TimeUtils {
    /** m:ss of a duration in nanoseconds. */
    fun convertDurationInText(durationInNanoseconds: Long): String {
        val seconds = TimeUnit.NANOSECONDS.toSeconds(durationInNanoseconds)
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
