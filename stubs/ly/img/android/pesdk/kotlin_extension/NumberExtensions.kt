// Stand-in for the host editor's Kotlin number extensions: butMin is "but at least", butMax "but at most".
package ly.img.android.pesdk.kotlin_extension

fun Long.butMin(min: Long): Long = if (this < min) min else this

fun Long.butMin(min: Float): Float = toFloat().butMin(min)

fun Int.butMin(min: Int): Int = if (this < min) min else this

fun Float.butMin(min: Float): Float = if (this < min) min else this

fun Long.butMax(max: Long): Long = if (this > max) max else this

fun Float.butMax(max: Float): Float = if (this > max) max else this

/** The smallest power of two that is at least this; 1 for anything below. */
fun Int.upscaleToLog2(): Int = if (this <= 1) 1 else Integer.highestOneBit(this - 1) shl 1
