package uk.co.ixrerix.tickle.control

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date
import java.util.Objects
import kotlin.math.min
import uk.co.ixrerix.tickle.warn
import uk.co.ixrerix.tickle.misc.clamp

class TextDocument {

    /**
     * Orders by line first, then by column, so any position on an earlier line sorts before every
     * position on a later line.
     */
    class Position(val line: Int, val column: Int) : Comparable<Position> {

        override fun compareTo(other: Position): Int {
            return if (line == other.line) {
                column - other.column
            } else {
                line - other.line
            }
        }

        override fun equals(other: Any?): Boolean {
            return other is Position && line == other.line && column == other.column
        }

        override fun hashCode(): Int {
            return Objects.hash(line, column)
        }

        override fun toString(): String {
            return "($line,$column)"
        }

        /**
         * Subtracts each field on its own. This is not a character distance: (3,1) - (1,4) gives
         * (2,-3).
         */
        operator fun minus(other: Position): Position {
            return Position(line - other.line, column - other.column)
        }

        operator fun plus(other: Position): Position {
            return Position(line + other.line, column + other.column)
        }

        fun clamp(min: Position, max: Position): Position {
            return if (this < min) min else if (this > max) max else this
        }

        companion object {
            val START = Position(0, 0)
        }
    }

    /**
     * The list always holds at least one paragraph. An empty document is a single empty line,
     * which matches endPosition starting at START.
     */
    private val privateParagraphs = mutableListOf("")

    val paragraphs = Collections.unmodifiableList(privateParagraphs)

    val indentSize = 4

    val maxHistory = 100

    // TODO Overlapping ranges is problematic.
    private val highlightRanges = ArrayList<HighlightRange>()
    val ranges = Collections.unmodifiableList(highlightRanges)

    interface Listener {

        /**
         * from -> removedTo : the text that was removed between those positions
         * from -> to : The text that was added.
         *
         * Note, no need for a "removedFrom" field
         */
        fun replaced(document: TextDocument, from: Position, to: Position, removedTo: Position)
    }

    private val listeners = ArrayList<WeakReference<Listener>>()

    /**
     * Cached end of the document. Every Replacement delete and add updates it, so that safe() can
     * clamp without scanning the lines.
     */
    private var endPosition = Position.START

    //-----------------------------------------------------------------------------------
    // PUBLIC METHODS

    var text: String
        get() = privateParagraphs.joinToString("\n")
        set(v) {
            // Delete the old text, insert the new text.
            // Replaces the whole document from (0,0) as one recorded change, so undo can restore
            // the previous text. For example, "a\nb" becomes the lines ["a","b"].
            makeChange(Replacement(Position.START, paragraphs.toList(), v.split("\n")))
        }


    /**
     * A column equal to the line length refers to the line break, including on the last line.
     */
    fun charAt(position: Position): Char {
        val str = paragraphs[position.line]
        return if (position.column == str.length) {
            '\n'
        } else {
            str[position.column]
        }
    }

    fun endPosition() = endPosition

    fun lineCount() = privateParagraphs.size

    /**
     * Clamps the line into 0..lineCount-1 and then the column into 0..length of that line, so the
     * result is always a valid position.
     */
    fun position(line: Int, column: Int): Position {
        val l = clamp(line, 0, paragraphs.size - 1)
        val c = clamp(column, 0, paragraphs[l].length)
        return Position(l, c)
    }

    fun safe(position: Position) = position.clamp(Position.START, endPosition())

    fun addLines(position: Position, n: Int): Position {
        val l = clamp(position.line + n, 0, paragraphs.size - 1)
        val c = clamp(position.column, 0, privateParagraphs[l].length)
        return Position(l, c)
    }

    /**
     * Moves across line breaks, counting each break as one character. With lines ["ab","cde"],
     * (0,1) plus 3 gives (1,1). Moving before the start returns (0,0), and moving past the end
     * returns the end position.
     */
    fun addColumns(position: Position, columns: Int): Position {
        var l = position.line
        var c = position.column + columns
        while (c < 0) {
            if (l <= 0) {
                return Position.START
            }
            l--
            c += privateParagraphs[l].length + 1
        }
        while (c > privateParagraphs[l].length) {
            c -= privateParagraphs[l].length + 1
            if (l >= privateParagraphs.size - 1) {
                return Position(privateParagraphs.size - 1, privateParagraphs.last().length)
            }
            l++
        }
        return Position(l, c)
    }


    /**
     * Transient ranges are added directly, without being recorded in the history.
     */
    fun addHighlightRange(item: HighlightRange) {
        // A position is valid only if clamping leaves it unchanged.
        if (item.from != safe(item.from)) throw IllegalArgumentException("Invalid from position ${item.from}")
        if (item.to != safe(item.to)) throw IllegalArgumentException("Invalid to position ${item.to}")

        if (item.transient) {
            highlightRanges.add(item)

        } else {
            makeChange(AddHighlightRanges(listOf(item)))
        }
    }

    fun removeHighlightRange(item: HighlightRange) {
        if (item.transient) {
            highlightRanges.remove(item)
        } else {
            makeChange(RemoveHighlightRanges(listOf(item)))
        }
    }

    /*
    * Transient ranges are added directly, without being recorded in the history.
    */
    fun addHighlightRanges(items: List<HighlightRange>) {
        // Every item is checked before any is added, so one invalid range means none of them are
        // added.
        for (item in items) {
            if (item.from != safe(item.from)) throw IllegalArgumentException("Invalid from position ${item.from}")
            if (item.to != safe(item.to)) throw IllegalArgumentException("Invalid to position ${item.to}")
        }

        items.filter { it.transient }.forEach { hr ->
            highlightRanges.add(hr)
        }

        val nonTransient = items.filter { !it.transient }
        if (nonTransient.isNotEmpty()) {
            makeChange(AddHighlightRanges(nonTransient))
        }
    }

    fun removeHighlightRanges(items: List<HighlightRange>) {
        items.filter { it.transient }.forEach { hr ->
            highlightRanges.remove(hr)
        }
        val nonTransient = items.filter { !it.transient }
        if (nonTransient.isNotEmpty()) {
            makeChange(RemoveHighlightRanges(nonTransient))
        }
    }

    fun removeHighlightRanges(owner: Any) {
        // Matches owners by identity, not by equals.
        highlightRanges.removeAll(highlightRanges.filter { it.owner === owner && it.transient })

        val nonTransient = highlightRanges.filter { it.owner === owner && !it.transient }
        if (nonTransient.isNotEmpty()) {
            makeChange(RemoveHighlightRanges(nonTransient))
        }
    }

    /**
     * Listeners are held by weak references.
     * Once you no longer need to listen to the text document, then call [removeListener].
     */
    fun addListener(listener: Listener) {
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: Listener) {
        // Compares by equals against the referent. Entries whose referent has been collected never
        // match here; they are pruned after the next notification.
        listeners.removeAll { it.get() == listener }
    }

    private fun replaced(from: Position, to: Position, removedTo: Position) {
        listeners.forEach {
            it.get()?.replaced(this, from, to, removedTo)
        }
        // Prunes listeners that have been garbage collected since they were added.
        listeners.removeAll { it.get() == null }
    }

    fun delete(from: Position, to: Position) {
        val safeFrom = safe(from)
        val safeTo = safe(to)

        // If from is after to, part returns [""], so nothing is removed.
        makeChange(Replacement(safeFrom, part(safeFrom, safeTo), listOf("")))
    }

    fun insert(from: Position, newText: String) {
        val safeFrom = safe(from)
        makeChange(Replacement(safeFrom, listOf(""), newText.split("\n")))
    }

    fun replace(from: Position, to: Position, newText: String) {
        // Swaps reversed ends so that the replacement always starts at the earlier position.
        if (from > to) {
            replace(to, from, newText)
            return
        }

        val safeFrom = safe(from)
        val safeTo = safe(to)

        makeChange(Replacement(safeFrom, part(safeFrom, safeTo), newText.split("\n")))
    }

    /**
     * Returns everything from position (inclusive until the end of the document).
     */
    fun substring(from: Position): String {
        return substring(from, endPosition())
    }

    fun substring(from: Position, to: Position): String {
        // Checked before clamping, so reversed or equal positions yield "" even when they lie
        // outside the document.
        if (from >= to) return ""

        val safeFrom = safe(from)
        val safeTo = safe(to)

        if (safeFrom.line == safeTo.line) {
            return privateParagraphs[safeFrom.line].substring(safeFrom.column, safeTo.column)
        }
        // Multiple lines
        val buffer = StringBuffer()
        buffer.append(privateParagraphs[safeFrom.line].substring(safeFrom.column))
        buffer.append('\n')

        for (l in safeFrom.line + 1 until safeTo.line) {
            buffer.append(privateParagraphs[l])
            buffer.append('\n')
        }
        buffer.append(privateParagraphs[safeTo.line].substring(0, safeTo.column))
        return buffer.toString()
    }

    /**
     * Joining the result with "\n" gives substring(from, to). With lines ["abc","de","fgh"],
     * (0,1)..(2,2) gives ["bc","de","fg"].
     */
    fun part(from: Position, to: Position): List<String> {
        val safeFrom = safe(from)
        val safeTo = safe(to)

        if (safeFrom >= safeTo) return listOf("")

        if (safeFrom.line == safeTo.line) {
            return listOf(privateParagraphs[safeFrom.line].substring(safeFrom.column, safeTo.column))
        }

        // Multiple lines
        val result = ArrayList<String>()
        result.add(privateParagraphs[safeFrom.line].substring(safeFrom.column))
        for (l in safeFrom.line + 1 until safeTo.line) {
            result.add(privateParagraphs[l])
        }
        result.add(privateParagraphs[safeTo.line].substring(0, safeTo.column))

        return result
    }


    //-----------------------------------------------------------------------------------
    // HISTORY


    /**
     * A change recorded in the history, which can be undone and redone.
     */
    private interface Change {

        fun undo()

        fun redo()

        fun mergeWith(older: Change): Change?

    }

    private abstract inner class TimedChange : Change {
        /**
         * Creation time in milliseconds. mergeWith uses it to join changes made within one second
         * of each other.
         */
        val time = Date().time
    }

    private inner class AddHighlightRanges(val items: List<HighlightRange>) : Change {

        override fun mergeWith(older: Change) = null

        override fun redo() {
            highlightRanges.addAll(items)
        }

        override fun undo() {
            highlightRanges.removeAll(items)
        }
    }

    /**
     * The filter runs at construction, so undo only re-adds ranges that were actually present when
     * the change was made.
     */
    private inner class RemoveHighlightRanges(items: List<HighlightRange>) : Change {

        // Ignore items that don't exist in the main list.
        val items = items.filter { highlightRanges.contains(it) }

        override fun mergeWith(older: Change) = null

        override fun redo() {
            highlightRanges.removeAll(items)
        }

        override fun undo() {
            highlightRanges.addAll(items)
        }

    }

    private class AlteredRange(val range: HighlightRange,
                               val oldFrom: Position, val oldTo: Position,
                               val newFrom: Position, val newTo: Position)

    private inner class Replacement(
            /** The position of the start of the text that is deleted and/or added. */
            val position: Position,
            /**
             * Lines that are deleted. The first and last lines may be parts of lines.
             */
            val oldText: List<String>,
            /**
             * Lines that are added. The first line is joined to the start of the current line,
             * and the last line is joined to the remainder of that line.
             */
            val newText: List<String>) : TimedChange() {

        private var firstRedo = true

        private val alteredRanges = ArrayList<AlteredRange>()

        /**
         * Transient ranges are moved immediately on every redo and undo. Non-transient ranges are
         * only recorded during the first redo; the recorded values are then applied at the end of
         * redo and undo.
         */
        private fun alterRange(r: HighlightRange, from: Position, to: Position) {
            if (r.transient) {
                // Just change the range without changing the history.
                r.from = from
                r.to = to
            } else {
                if (firstRedo) {
                    // AFTER firstRedo, we just need to handle redo and undo.
                    alteredRanges.add(AlteredRange(r, r.from, r.to, from, to))
                }
            }
        }

        /**
         * Positions on the removedTo line shift by the column difference, and later lines shift by
         * the line difference. With removedTo (2,5) and addedTo (3,1), (2,8) becomes (3,4) and
         * (4,2) becomes (5,2).
         */
        private fun adjust(removedTo: Position, addedTo: Position, pos: Position): Position {

            return if (pos.line == removedTo.line) {
                if (pos.line == addedTo.line) {
                    Position(pos.line, pos.column + addedTo.column - removedTo.column)
                } else {
                    Position(addedTo.line, addedTo.column + pos.column - removedTo.column)
                }
            } else {
                Position(pos.line + addedTo.line - removedTo.line, pos.column)
            }

        }

        private fun updateRanges(from: Position, removedTo: Position, addedTo: Position) {

            // The branches are tested in order and the first match wins, so reordering them
            // changes how ranges move.
            highlightRanges.forEach { r ->
                if (r.from == from && r.to == removedTo) {
                    // FIXME Think about when r.expand is true
                    // Replace the text within the range, so it now encompasses the added text.
                    alterRange(r, r.from, addedTo)

                } else if (r.from > from && r.to < removedTo) {
                    // This call removes all text within r. In this case, shrink the range to a 0 width range.
                    alterRange(r, from, from)

                } else if (r.to == from) {
                    // Just grows on the right. Ignore this case if r.expand is false.
                    if (r.expand) {
                        // The range only grows for a pure insertion at its end.
                        if (removedTo == from) {
                            alterRange(r, r.from, addedTo)
                        }
                    }

                } else if (r.to >= from) {
                    if (r.from >= removedTo) {
                        // The range is after the removed text, so it moves entirely.

                        alterRange(r, adjust(removedTo, addedTo, r.from), adjust(removedTo, addedTo, r.to))

                    } else if (r.from < position && r.to >= removedTo) {
                        // Just the right hand edge moves

                        alterRange(r, r.from, adjust(removedTo, addedTo, r.to))

                    } else if (removedTo > r.from && removedTo < r.to) {
                        // Most of range is deleted.

                        alterRange(r, addedTo, adjust(removedTo, addedTo, r.to))

                    } else if (position < r.to) {
                        // Range is deleted.
                        // TODO Should we just delete the range?
                        alterRange(r, minOf(r.from, position), position)

                    } else {
                        warn("Hmm, range=${r.from}..${r.to} and removed $from..$removedTo")
                    }
                }
            }
        }

        /**
         * Uses only the line count and the lengths of the first and last lines. It assumes those
         * lines are the text at position. ["cd","ef"] at (0,2) over ["abcd","efgh"] leaves
         * ["abgh"].
         */
        private fun delete(lines: List<String>) {
            require(lines.isNotEmpty())

            if (lines.size == 1) {
                if (lines.first().isEmpty()) {
                    return
                }
                val old = privateParagraphs[position.line]
                privateParagraphs[position.line] = old.substring(0, position.column) + old.substring(position.column + lines.first().length)
            } else {
                privateParagraphs[position.line] = privateParagraphs[position.line].substring(0, position.column) + privateParagraphs[position.line + lines.size - 1].substring(lines.last().length)
                privateParagraphs.subList(position.line + 1, min(position.line + lines.size, privateParagraphs.size)).clear()
            }
            // Just in case the above code has successfully deleted ALL paragraphs!
            if (privateParagraphs.isEmpty()) {
                warn("paragraphs were empty")
                privateParagraphs.add("")
            }
            endPosition = Position(privateParagraphs.size - 1, privateParagraphs.last().length)
        }

        /**
         * Splits the current line at the column. The first new line joins the head, the last new
         * line joins the tail, and any middle lines are inserted between them.
         */
        private fun add(lines: List<String>) {
            require(lines.isNotEmpty())

            if (lines.size == 1) {
                if (lines.first().isEmpty()) {
                    return
                }
                val old = privateParagraphs[position.line]
                privateParagraphs[position.line] = old.substring(0, position.column) + lines.first() + old.substring(position.column)
            } else {
                val old = privateParagraphs[position.line]
                val oldEnd = old.substring(position.column)
                privateParagraphs[position.line] = privateParagraphs[position.line].substring(0, position.column) + lines.first()
                if (lines.size > 2) {
                    privateParagraphs.addAll(position.line + 1, lines.subList(1, lines.size - 1))
                }
                privateParagraphs.add(position.line + lines.size - 1, lines.last() + oldEnd)
            }
            endPosition = Position(privateParagraphs.size - 1, privateParagraphs.last().length)
        }

        /**
         * End position of the lines when placed at position. At (2,3), ["ab"] gives (2,5) and
         * ["ab","c"] gives (3,1).
         */
        private fun toPosition(lines: List<String>): Position {
            return if (lines.size == 1) {
                Position(position.line, position.column + lines.first().length)
            } else {
                Position(position.line + lines.size - 1, lines.last().length)
            }
        }

        override fun redo() {

            // The order matters: both steps work from position, so the old text must be removed
            // before the new text is inserted.
            delete(oldText)
            add(newText)

            val removedTo = toPosition(oldText)
            val addedTo = toPosition(newText)

            // Notify listeners that the text changed (so they can update the GUI)
            // before we update the ranges.
            replaced(position, addedTo, removedTo)

            updateRanges(position, removedTo, addedTo)

            // Cleared before the recorded values are applied, so that later redo and undo calls
            // reuse the first run's records instead of adding more.
            firstRedo = false
            alteredRanges.forEach {
                it.range.from = it.newFrom
                it.range.to = it.newTo
            }
        }

        override fun undo() {

            // This mirrors redo. updateRanges runs again so that transient ranges follow the text;
            // recorded ranges are then reset to their old values.
            delete(newText)
            add(oldText)

            val removedTo = toPosition(newText)
            val addedTo = toPosition(oldText)

            replaced(position, addedTo, removedTo)

            updateRanges(position, removedTo, addedTo)

            // Newest records first, so a merged change leaves each range where the oldest found it.
            alteredRanges.asReversed().forEach {
                it.range.from = it.oldFrom
                it.range.to = it.oldTo
            }
        }

        override fun mergeWith(older: Change): Change? {
            if (older !is Replacement) {
                return null
            }

            if (time - older.time > 1000) {
                return null
            }

            // Typing continues where the previous change ended, so the insertions merge into one
            // undo step.
            if (position == older.toPosition(older.newText) && isNothing(oldText)) {
                // OLD delete or insert, new insert
                // Merge the two insertions together.
                return merged(older, older.position, older.oldText, merge(older.newText, newText))

            }

            // A repeated forward delete at the same position.
            if (isNothing(newText) && isNothing(older.newText) && position == older.position) {
                // OLD delete or insert, NEW delete. Old delete is at the same position.
                // Merge the two deletions together.
                return merged(older, older.position, merge(older.oldText, oldText), newText)
            }

            // A backspace-style delete that ends where the previous delete began, so the new text
            // goes in front.
            if (isNothing(newText) && isNothing(older.newText) && toPosition(oldText) == older.position) {
                // OLD delete or insert, NEW delete. New delete ends where the old delete started.
                // Merge the two deletions together.
                return merged(older, position, merge(oldText, older.oldText), newText)
            }

            return null
        }

        override fun toString(): String {
            return "Replacement @ $position = $newText"
        }

        /**
         * Joins the last line of a to the first line of b. ["ab","c"] with ["d","e"] gives
         * ["ab","cd","e"].
         */
        private fun merge(a: List<String>, b: List<String>): List<String> {
            val result = ArrayList<String>(a.size + b.size)
            result.addAll(a.subList(0, a.size - 1))
            result.add(a.last() + b.first())
            result.addAll(b.subList(1, b.size))
            return result
        }

        /**
         * The merged change keeps the range moves recorded by both changes, older first, so that
         * undo and redo move recorded ranges as well as the text. Those are its records, so its
         * redo records none of its own.
         */
        private fun merged(older: Replacement, position: Position, oldText: List<String>, newText: List<String>) =
                Replacement(position, oldText, newText).also {
                    it.alteredRanges.addAll(older.alteredRanges)
                    it.alteredRanges.addAll(alteredRanges)
                    it.firstRedo = false
                }

        private fun isNothing(a: List<String>) = (a.size == 1 && a.first().isEmpty())
    }

    private val history = ArrayList<Change>()

    private var historyIndex = 0


    private fun makeChange(change: Change) {

        // Remove redo history
        while (canRedo()) {
            history.removeAt(history.size - 1)
        }

        // Applied before merging, so that a merged entry can keep the range moves it records.
        change.redo()

        // Try to merge with the most recent change in the history
        val merged = if (historyIndex > 0) change.mergeWith(history[historyIndex - 1]) else null
        if (merged == null) {
            history.add(change)
            historyIndex = history.size
        } else {
            // The merged entry replaces the previous one, so historyIndex stays the same. Undo
            // then reverts both changes at once.
            history[historyIndex - 1] = merged
        }

        // Drops the oldest entries beyond maxHistory, and keeps historyIndex pointing at the same
        // change.
        while (history.size > maxHistory) {
            history.removeAt(0)
            historyIndex--
        }
    }

    fun clearHistory() {
        history.clear()
        historyIndex = 0
    }

    /**
     * historyIndex is the number of changes currently applied: history[historyIndex - 1] is the
     * next to undo, and history[historyIndex] is the next to redo.
     */
    fun canUndo() = historyIndex > 0

    fun canRedo() = historyIndex < history.size


    fun undo() {
        if (canUndo()) {
            history[historyIndex - 1].undo()
            historyIndex--
        }
    }

    fun redo() {
        if (canRedo()) {
            history[historyIndex].redo()
            historyIndex++
        }
    }

}
