/*
 * Prints a one-line warning to standard error, prefixed with "Warning:".
 */
package uk.co.ixrerix.tickle

fun warn(message: String) {
    System.err.println("Warning: $message")
}
