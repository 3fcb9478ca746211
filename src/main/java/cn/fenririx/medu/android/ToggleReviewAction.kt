/*
 * Flips the shared showReview flag on each call, so two calls restore it.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

internal class ToggleReviewAction(
    private val showReview: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showReview.value = !showReview.value
    }
}
