package cn.fenririx.medu.android

// The paper chips are informational only; clicking does nothing.
internal object ThirdChipClick : Function0<Unit> {
    /**
     * One shared object, so every recomposition hands the chip the same handler.
     */
    override fun invoke() {
    }
}
