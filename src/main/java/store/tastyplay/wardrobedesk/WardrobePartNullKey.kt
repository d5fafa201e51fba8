/*
 * A key function that ignores its item and always returns null.
 */
package store.tastyplay.wardrobedesk

object WardrobePartNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
