// Stand-in for the host editor's ForgettableTreeMap: a sorted map that forgets its oldest entries.
package ly.img.android.pesdk.utils

import java.util.TreeMap

class ForgettableTreeMap<K, V>(private val maxSize: Int) : TreeMap<K, V>() where K : Number, K : Comparable<K> {
    private val insertionOrder = ArrayDeque<K>()

    override fun put(key: K, value: V): V? {
        val previous = super.put(key, value)
        if (previous == null) insertionOrder.addLast(key)
        while (size > maxSize) remove(insertionOrder.removeFirst())
        return previous
    }

    /** The entry whose key lies nearest to [key]; null when empty. */
    fun nearestEntry(key: K): Map.Entry<K, V>? {
        val below = floorEntry(key)
        val above = ceilingEntry(key)
        return when {
            below == null -> above
            above == null -> below
            key.toDouble() - below.key.toDouble() <= above.key.toDouble() - key.toDouble() -> below
            else -> above
        }
    }
}
