/*
 * Gives each body side a fixed list of five indices.
 */
package pl.britezo.aitrainer.training

enum class BodySide(val indices: List<Int>) { LEFT(listOf(11, 23, 25, 27, 31)), RIGHT(listOf(12, 24, 26, 28, 32)) }
