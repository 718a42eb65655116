/*
 * Pads values below 10 to two characters: 7 becomes "07" and 12 stays "12".
 */
package com.ralteto.blog

object PaddedNumberFormatter : (Int) -> String {
    override fun invoke(num: Int): String {
        return if (num < 10) "0$num" else num.toString()
    }
}
