// Stand-in for the host editor's small Android helpers.
package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TypeEvaluator
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View

object ResourceUtils {
    /** The colour that [attr] names in [theme], or in the context's theme when it is null. */
    fun getStyledColor(context: Context, attr: Int, theme: Resources.Theme?): Int {
        val values = (theme ?: context.theme).obtainStyledAttributes(intArrayOf(attr))
        return try { values.getColor(0, 0) } finally { values.recycle() }
    }
}

object BitmapFactoryUtils {
    /** Shown where no thumbnail is had: one transparent pixel. */
    @JvmField
    val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
}

class DoubleEvaluator : TypeEvaluator<Number> {
    override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Double =
        startValue.toDouble() + fraction * (endValue.toDouble() - startValue.toDouble())
}

/** Gives the views a hardware layer only while the animation runs. */
class SetHardwareAnimatedViews(private vararg val views: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) = views.forEach { it.setLayerType(View.LAYER_TYPE_HARDWARE, null) }

    override fun onAnimationEnd(animation: Animator) = views.forEach { it.setLayerType(View.LAYER_TYPE_NONE, null) }
}

object ThreadUtils {
    abstract class MainThreadRunnable : Runnable

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Runs at once on the main thread, else posts to it. */
    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }
}
