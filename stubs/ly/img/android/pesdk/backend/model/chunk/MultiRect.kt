// Stand-in for the host editor's MultiRect: a pooled RectF with a few layout helpers.
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

class MultiRect private constructor() : RectF() {
    val width: Float
        get() = width()

    val height: Float
        get() = height()

    fun setRecycler(pool: RecyclerMark): MultiRect = also { pool.add(it) }

    fun addMargin(horizontal: Float, vertical: Float) {
        set(left - horizontal, top - vertical, right + horizontal, bottom + vertical)
    }

    /** Grows the rect around its centre to at least [size] in width and height. */
    fun setMinSize(size: Float) {
        if (width < size) inset((width - size) / 2, 0f)
        if (height < size) inset(0f, (height - size) / 2)
    }

    companion object {
        private val pool = ArrayDeque<MultiRect>()

        fun obtain(): MultiRect = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()

        fun obtain(left: Float, top: Float, right: Float, bottom: Float) = obtain().apply { set(left, top, right, bottom) }

        fun obtain(rect: RectF) = obtain().apply { set(rect) }

        fun obtainIn(pool: RecyclerMark) = obtain().setRecycler(pool)

        fun obtainIn(pool: RecyclerMark, rect: RectF) = obtain(rect).setRecycler(pool)

        internal fun recycle(rect: MultiRect) = synchronized(pool) { rect.setEmpty(); pool.addLast(rect) }

        /**
         * Sets [target] to the part of an [imageWidth] x [imageHeight] image that fills a [width] x [height] view,
         * centred: cropped when [crop] is true, else the whole image fitted in.
         */
        fun generateCenteredRect(target: MultiRect, width: Int, height: Int, imageWidth: Int, imageHeight: Int, crop: Boolean): MultiRect {
            val viewRatio = width.toFloat() / height
            val imageRatio = imageWidth.toFloat() / imageHeight
            var w = imageWidth.toFloat()
            var h = imageHeight.toFloat()
            if ((imageRatio > viewRatio) == crop) w = h * viewRatio else h = w / viewRatio
            target.set((imageWidth - w) / 2, (imageHeight - h) / 2, (imageWidth + w) / 2, (imageHeight + h) / 2)
            return target
        }
    }
}
