package cn.fenririx.medu.android

// Maps a lazy list index to the key of the item at that index
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    
    /**
     * Throws IndexOutOfBoundsException when index lies outside items.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
