// Stand-in for the host editor's DrawableFont: a typeface with the paint that draws it.
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import ly.img.android.pesdk.backend.model.chunk.MultiRect

class DrawableFont(typeface: Typeface) {
    val paint = Paint().apply {
        isAntiAlias = true
        this.typeface = typeface
    }

    /** The bounds of [text] drawn at [size] from the origin; the paint keeps that size for drawing it. */
    fun boundsOf(text: String, size: Float): MultiRect {
        paint.textSize = size
        val bounds = Rect().also { paint.getTextBounds(text, 0, text.length, it) }
        return MultiRect.obtain(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())
    }
}
