/*
 * Each call builds a new DrawableFont on the default typeface whose paint copies the slider's
 * current duration-time text paint.
 */
package ly.img.android.pesdk.ui.widgets

import android.graphics.Typeface
import ly.img.android.pesdk.backend.text_design.type.DrawableFont

internal class TrimSliderDrawableFont(
    private val trimSlider: TrimSlider
) : () -> DrawableFont {
    override fun invoke(): DrawableFont = DrawableFont(Typeface.DEFAULT).apply {
        paint.set(trimSlider.durationTimeTextPaint)
    }
}
