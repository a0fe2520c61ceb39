package uk.co.ixrerix.tickle.control

/**
 * A marked range of a [TextDocument], which moves as the document's text changes.
 * Transient ranges are kept out of the document's history. An expanding range grows when text
 * is typed at its end. Ranges are compared by identity, so two ranges over the same text are
 * distinct.
 */
class HighlightRange(
        var from: TextDocument.Position,
        var to: TextDocument.Position,
        val owner: Any? = null,
        val transient: Boolean = false,
        val expand: Boolean = false)
