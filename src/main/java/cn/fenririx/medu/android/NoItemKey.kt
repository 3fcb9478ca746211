package cn.fenririx.medu.android

// Default per-item function for lazy lists: always yields no value
object NoItemKey : (Any?) -> Nothing? {
    
    /**
     * The Nothing? return type means only null can come back.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
