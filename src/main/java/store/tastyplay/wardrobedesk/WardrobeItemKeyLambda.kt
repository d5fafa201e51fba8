/*
 * Adapts a per-item key function into a lookup by list index.
 */
package store.tastyplay.wardrobedesk

class WardrobeItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
