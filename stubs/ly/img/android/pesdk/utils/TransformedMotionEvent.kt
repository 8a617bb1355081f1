// Stand-in for the host editor's TransformedMotionEvent: a MotionEvent read in view coordinates, with the
// movement since the gesture went down.
package ly.img.android.pesdk.utils

import android.graphics.RectF
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark

class TransformedMotionEvent private constructor(private val event: MotionEvent) {
    class TransformDifference(val currentX: Float, val xDiff: Float) {
        fun setRecycler(pool: RecyclerMark): TransformDifference = also { pool.add(it) }
    }

    fun setRecycler(pool: RecyclerMark): TransformedMotionEvent = also { pool.add(it) }

    fun isCheckpoint() = event.actionMasked == MotionEvent.ACTION_DOWN

    fun isRelease() = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL

    fun isPositionHitting(rect: RectF) = rect.contains(event.x, event.y)

    fun obtainTransformDifference() = TransformDifference(event.x, event.x - downX)

    companion object {
        private var downX = 0f

        fun obtain(event: MotionEvent): TransformedMotionEvent {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) downX = event.x
            return TransformedMotionEvent(event)
        }
    }
}
