// Stand-in for the host editor's tooltip: a plain text popup above a view.
package ly.img.android.pesdk.ui.widgets

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.math.roundToInt

class ImgLyTooltip private constructor(private val anchor: View) {
    private val textView = TextView(anchor.context).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(0xCC000000.toInt())
    }
    private val popup = PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    var text: CharSequence
        get() = textView.text
        set(value) {
            textView.text = value
        }

    /** Centres the tooltip's bottom on ([x], [y]) of the anchor view. */
    fun updatePos(x: Float, y: Float) {
        val location = IntArray(2).also { anchor.getLocationInWindow(it) }
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val left = location[0] + x.roundToInt() - textView.measuredWidth / 2
        val top = location[1] + y.roundToInt() - textView.measuredHeight
        if (popup.isShowing) popup.update(left, top, -1, -1) else popup.showAtLocation(anchor, Gravity.NO_GRAVITY, left, top)
    }

    fun remove() = popup.dismiss()

    companion object {
        fun showIn(anchor: View, text: CharSequence) = ImgLyTooltip(anchor).also {
            it.text = text
            it.updatePos(anchor.width / 2f, 0f)
        }
    }
}
