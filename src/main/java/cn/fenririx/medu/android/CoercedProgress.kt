/*
 * Clamps a progress value into 0..1; for example, 1.3 gives 1.0.
 */
package cn.fenririx.medu.android

internal class CoercedProgress(
    private val progress: Float,
) : Function0<Float> {
    override fun invoke(): Float = progress.coerceIn(0f, 1f)
}
