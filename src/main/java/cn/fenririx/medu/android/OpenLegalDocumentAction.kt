/*
 * Stores the bound document's raw value in the shared active-legal-document state when invoked, so
 * one instance per document kind serves as a click handler.
 */
package cn.fenririx.medu.android

import androidx.compose.runtime.MutableState
import cn.fenririx.medu.android.data.MeduLegalDocumentKind

private class OpenLegalDocumentAction(
    private val document: MeduLegalDocumentKind,
    private val activeLegalDocumentRawState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setActiveLegalDocumentRaw(
            state = activeLegalDocumentRawState,
            value = document.rawValue,
        )
    }
}
