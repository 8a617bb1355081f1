/*
 * Adapts a Kotlin function to Android's AnimatorUpdateListener by passing each update's
 * ValueAnimator on to that function.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.ValueAnimator

class TrimSliderAnimatorUpdateListener(
    private val function: (ValueAnimator) -> Unit
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        function(animation)
    }
}
