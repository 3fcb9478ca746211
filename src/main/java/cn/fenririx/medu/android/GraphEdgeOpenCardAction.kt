package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState

/** Closes the edge menu, then opens the linked card. */
internal fun graphEdgeOpenCardAction(
    onOpenLinkedCard: (String) -> Unit,
    cardId: String,
    menuOpen: MutableState<Boolean>,
): () -> Unit = {
    menuOpen.value = false
    onOpenLinkedCard(cardId)
}
