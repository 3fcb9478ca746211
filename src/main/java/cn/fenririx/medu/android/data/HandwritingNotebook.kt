/*
 * Keeps ink strokes with undo and redo. Each edit returns a new notebook through copy rather than
 * changing this one, and undone strokes stack on redoStack so that redo restores the most recently
 * undone stroke first.
 */
package cn.fenririx.medu.android.data

data class HandwritingNotebook(
    val strokes: List<InkStroke> = emptyList(),
    val redoStack: List<InkStroke> = emptyList()
) {
    val isEmpty: Boolean get() = strokes.isEmpty()

    /**
     * Adding a stroke empties redoStack, so redo after a new stroke does nothing.
     */
    fun addStroke(stroke: InkStroke): HandwritingNotebook =
        copy(strokes = strokes + stroke, redoStack = emptyList())

    fun undo(): HandwritingNotebook {
        if (strokes.isEmpty()) return this
        val next = strokes.last()
        return copy(strokes = strokes.dropLast(1), redoStack = redoStack + next)
    }

    fun redo(): HandwritingNotebook {
        if (redoStack.isEmpty()) return this
        val restored = redoStack.last()
        return copy(strokes = strokes + restored, redoStack = redoStack.dropLast(1))
    }

    fun clear(): HandwritingNotebook = copy(strokes = emptyList(), redoStack = emptyList())
}
