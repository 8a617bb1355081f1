// Stand-in for the host editor's RectRecycler: a pool of Rects.
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler {
    private val pool = ArrayDeque<Rect>()

    fun obtain(): Rect = synchronized(pool) { pool.removeLastOrNull() } ?: Rect()

    fun recycle(rect: Rect) = synchronized(pool) { rect.setEmpty(); pool.addLast(rect) }
}
