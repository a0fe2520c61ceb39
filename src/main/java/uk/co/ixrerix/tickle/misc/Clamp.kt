package uk.co.ixrerix.tickle.misc

fun clamp(value: Int, min: Int, max: Int) = if (value < min) min else if (value > max) max else value
