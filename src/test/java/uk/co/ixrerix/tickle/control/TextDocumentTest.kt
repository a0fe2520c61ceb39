/*
 * Tests TextDocument's editing, its clamped position arithmetic, its undo and redo history
 * (including how typing merges and the history limit), its highlight ranges and its listeners.
 * Each test starts from document(), which sets the text and then clears the history, so the first
 * undo in a test reverses only what that test did. Positions are (line, column) pairs, and a
 * newline counts as one column at the end of its line.
 */
package uk.co.ixrerix.tickle.control

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uk.co.ixrerix.tickle.control.TextDocument.Position

class TextDocumentTest {

    private fun p(line: Int, column: Int) = Position(line, column)

    /**
     * clearHistory runs after setting text, so setting the text is not itself an undo step.
     */
    private fun document(text: String) = TextDocument().apply { this.text = text; clearHistory() }

    private fun assertRange(from: Position, to: Position, range: HighlightRange) {
        assertEquals(from to to, range.from to range.to)
    }

    @Test
    fun editing() {
        val doc = document("abc\ndef")
        doc.insert(p(0, 1), "X\nY")
        assertEquals("aX\nYbc\ndef", doc.text)
        assertEquals(3, doc.lineCount())
        assertEquals(p(2, 3), doc.endPosition())
        doc.delete(p(0, 2), p(1, 1))
        assertEquals("aXbc\ndef", doc.text)
        // The end comes first here: replace takes the two positions in either order. "c\nd" is
        // swapped for "-\n", leaving "aXb-\nef".
        doc.replace(p(1, 1), p(0, 3), "-\n")
        assertEquals("aXb-\nef", doc.text)
        assertEquals("b-\ne", doc.substring(p(0, 2), p(1, 1)))
        assertEquals(listOf("b-", "e"), doc.part(p(0, 2), p(1, 1)))
        // With one position, substring runs from there to the end of the text.
        assertEquals("f", doc.substring(p(1, 1)))
        assertEquals('\n', doc.charAt(p(0, 4)))
        assertEquals('e', doc.charAt(p(1, 0)))
    }

    @Test
    fun positions() {
        val doc = document("ab\ncde")
        assertEquals(p(1, 3), doc.position(5, 9))
        assertEquals(p(0, 0), doc.position(-1, -1))
        assertEquals(p(1, 3), doc.safe(p(4, 0)))
        assertEquals(p(0, 2), doc.addLines(p(1, 3), -1))
        // Columns run across the newline: from (0, 1) three steps go to (0, 2), then (1, 0), then
        // (1, 1).
        assertEquals(p(1, 1), doc.addColumns(p(0, 1), 3))
        assertEquals(p(0, 2), doc.addColumns(p(1, 0), -1))
        assertEquals(p(0, 0), doc.addColumns(p(0, 1), -5))
        assertEquals(p(1, 3), doc.addColumns(p(1, 1), 10))
        assertTrue(p(0, 9) < p(1, 0))
        // Subtraction is done per component, so the column can go negative.
        assertEquals(p(2, -3), p(3, 1) - p(1, 4))
        assertEquals(p(4, 5), p(3, 1) + p(1, 4))
        assertEquals(p(1, 0), p(2, 0).clamp(p(0, 1), p(1, 0)))
    }

    @Test
    fun undoAndRedo() {
        val doc = document("hello")
        doc.insert(p(0, 0), "X")
        // The insert at 0 and the delete at 3 are not adjacent, so they stay two undo steps.
        doc.delete(p(0, 3), p(0, 5))
        assertEquals("Xheo", doc.text)
        doc.undo()
        assertEquals("Xhello", doc.text)
        doc.undo()
        assertEquals("hello", doc.text)
        assertFalse(doc.canUndo())
        doc.redo()
        assertEquals("Xhello", doc.text)
        // A new edit after an undo drops the redo step.
        doc.insert(p(0, 0), "Y")
        assertFalse(doc.canRedo())
        doc.undo()
        doc.undo()
        assertEquals("hello", doc.text)
        doc.clearHistory()
        doc.undo()
        assertEquals("hello", doc.text)
    }

    @Test
    fun typingMergesIntoOneStep() {
        val doc = document("hello")
        doc.insert(p(0, 5), " ")
        // The second insert starts where the first ended, so the two merge into one step.
        doc.insert(p(0, 6), "you")
        doc.undo()
        assertEquals("hello", doc.text)

        // Forward delete at one place, then backspace.
        doc.delete(p(0, 1), p(0, 2))
        // A forward delete at the same position merges with the one before, and the backspace
        // ending at that position merges too; a single undo restores all three characters.
        doc.delete(p(0, 1), p(0, 2))
        assertEquals("hlo", doc.text)
        doc.delete(p(0, 0), p(0, 1))
        assertEquals("lo", doc.text)
        doc.undo()
        assertEquals("hello", doc.text)
        assertFalse(doc.canUndo())
    }

    @Test
    fun changesMoreThanASecondApartStaySeparate() {
        val doc = document("a")
        doc.insert(p(0, 1), "b")
        // Sleeping past one second keeps "c" out of the step that holds "b".
        Thread.sleep(1100)
        doc.insert(p(0, 2), "c")
        doc.undo()
        assertEquals("ab", doc.text)
    }

    @Test
    fun historyKeepsAtMostMaxHistorySteps() {
        val doc = document("")
        // Each "x" goes in at column 0, not where the last one ended, so none of them merge. Only
        // maxHistory steps are kept, so after all the undos five x's remain.
        repeat(doc.maxHistory + 5) { doc.insert(p(0, 0), "x") }
        repeat(doc.maxHistory + 5) { doc.undo() }
        assertEquals("xxxxx", doc.text)
    }

    @Test
    fun highlightRangesFollowTheText() {
        val doc = document("hello world")
        val transient = HighlightRange(p(0, 6), p(0, 11), transient = true)
        doc.addHighlightRange(transient)
        // Adding a transient range leaves no step to undo.
        assertFalse(doc.canUndo())

        val recorded = HighlightRange(p(0, 0), p(0, 5))
        doc.addHighlightRange(recorded)
        doc.insert(p(0, 5), "!\n")
        assertRange(p(1, 1), p(1, 6), transient)
        assertRange(p(0, 0), p(0, 5), recorded)
        // Typed as two keys, merged into one step.
        doc.insert(p(0, 0), "A")
        doc.insert(p(0, 1), " ")
        assertRange(p(0, 2), p(0, 7), recorded)
        doc.undo()
        assertRange(p(0, 0), p(0, 5), recorded)
        doc.undo()
        assertRange(p(0, 6), p(0, 11), transient)
        // The third undo reverses adding the recorded range, while the transient range stays in
        // place.
        doc.undo()
        assertEquals(listOf(transient), doc.ranges)
        doc.redo()
        doc.redo()
        doc.redo()
        assertRange(p(0, 2), p(0, 7), recorded)
        // Redo restores the ranges in the order they were added.
        assertEquals(listOf(transient, recorded), doc.ranges)
    }

    @Test
    fun removeHighlightRangesByOwner() {
        val doc = document("hello world")
        val owner = Any()
        val other = HighlightRange(p(0, 0), p(0, 1))
        doc.addHighlightRanges(listOf(
                HighlightRange(p(0, 0), p(0, 1), owner, transient = true),
                HighlightRange(p(0, 0), p(0, 1), owner), other))
        // Both ranges with this owner go, transient or not.
        doc.removeHighlightRanges(owner)
        assertEquals(listOf(other), doc.ranges)
        doc.undo()
        // Undo brings back only the recorded range; removing the transient one was not kept in the
        // history.
        assertEquals(2, doc.ranges.size)
    }

    @Test
    fun rangesOutsideTheTextAreRefused() {
        val doc = document("hello")
        assertThrows<IllegalArgumentException> { doc.addHighlightRange(HighlightRange(p(0, 1), p(0, 6))) }
        assertThrows<IllegalArgumentException> {
            doc.addHighlightRanges(listOf(HighlightRange(p(0, 0), p(0, 1), transient = true), HighlightRange(p(1, 0), p(1, 0))))
        }
        assertTrue(doc.ranges.isEmpty())
    }

    @Test
    fun howRangesMove() {
        // Each case: a range over "0123456789", a change, then where the range ends up.
        fun moved(from: Int, to: Int, expand: Boolean = false, change: TextDocument.() -> Unit): Pair<Int, Int> {
            val doc = document("0123456789")
            // Transient, so the change under test is the only thing in the history.
            val range = HighlightRange(p(0, from), p(0, to), transient = true, expand = expand)
            doc.addHighlightRange(range)
            doc.change()
            return range.from.column to range.to.column
        }
        // The range's own text is replaced: it holds the new text.
        assertEquals(2 to 5, moved(2, 4) { replace(p(0, 2), p(0, 4), "abc") })
        // The whole range is deleted: it shrinks to nothing.
        assertEquals(2 to 2, moved(3, 5) { delete(p(0, 2), p(0, 7)) })
        assertEquals(2 to 2, moved(3, 7) { delete(p(0, 2), p(0, 7)) })
        // Typing at the end grows only an expanding range.
        assertEquals(2 to 6, moved(2, 4, expand = true) { insert(p(0, 4), "ab") })
        assertEquals(2 to 4, moved(2, 4) { insert(p(0, 4), "ab") })
        assertEquals(2 to 4, moved(2, 4, expand = true) { delete(p(0, 4), p(0, 5)) })
        // Changes after or before the range.
        assertEquals(2 to 4, moved(2, 4) { delete(p(0, 6), p(0, 8)) })
        // Replacing two characters with one before the range shifts it left by one.
        assertEquals(4 to 6, moved(5, 7) { replace(p(0, 1), p(0, 3), "a") })
        // Text deleted within the range, over its start and over its end.
        assertEquals(2 to 6, moved(2, 8) { delete(p(0, 3), p(0, 5)) })
        // Where the deleted text overlaps the start, the start moves to the deletion's start and
        // the end moves back by the 2 characters removed.
        assertEquals(1 to 4, moved(2, 6) { delete(p(0, 1), p(0, 3)) })
        assertEquals(2 to 4, moved(2, 6) { delete(p(0, 4), p(0, 8)) })
    }

    @Test
    fun listenersHearEachChange() {
        val doc = document("hello")
        val heard = mutableListOf<String>()
        val listener = object : TextDocument.Listener {
            override fun replaced(document: TextDocument, from: Position, to: Position, removedTo: Position) {
                heard.add("$from$to$removedTo")
            }
        }
        doc.addListener(listener)
        doc.replace(p(0, 1), p(0, 3), "abc")
        doc.undo()
        doc.redo()
        // Each entry is from, to, removedTo. Replacing "el" with "abc" ends the new text at (0, 4)
        // where the removed text ended at (0, 3). Undo reports the reverse replace, and redo
        // reports the first one again.
        assertEquals(listOf("(0,1)(0,4)(0,3)", "(0,1)(0,3)(0,4)", "(0,1)(0,4)(0,3)"), heard)
        doc.removeListener(listener)
        doc.insert(p(0, 0), "x")
        // After removeListener, the insert adds nothing to heard.
        assertEquals(3, heard.size)
    }
}
