// Stand-in for the host editor's RecyclerMark: marks objects in use, and hands the rectangles among them
// back to their pools on recycle().
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

class RecyclerMark private constructor() {
    private val marked = ArrayList<Any>()

    /** An object that is handed back with this mark. */
    var wrappedObj: Any? = null

    fun add(obj: Any) {
        marked += obj
    }

    fun setRecycler(pool: RecyclerMark): RecyclerMark = also { pool.add(it) }

    fun recycle() {
        (marked + listOfNotNull(wrappedObj)).forEach {
            when (it) {
                is RecyclerMark -> it.recycle()
                is MultiRect -> MultiRect.recycle(it)
                is Rect -> RectRecycler.recycle(it)
            }
        }
        marked.clear()
        wrappedObj = null
    }

    companion object {
        fun obtain() = RecyclerMark()
    }
}
