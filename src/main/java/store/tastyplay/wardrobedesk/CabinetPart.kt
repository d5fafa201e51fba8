/*
 * Holds one cut-list line: a panel size, how many are needed, and the board thickness.
 */
package store.tastyplay.wardrobedesk

import java.math.BigDecimal
import java.math.RoundingMode

data class CabinetPart(
    val name: String,
    val count: Int,
    // Side lengths of one panel.
    val a: Int,
    val b: Int,
    val thickness: Int
) {
    /**
     * Example: 700 by 500 with count 2 gives 700000 / 1000000 = 0.7000, rounded half-up to four
     * places.
     */
    fun area(): BigDecimal = BigDecimal(a)
        .multiply(BigDecimal(b))
        .multiply(BigDecimal(count))
        .divide(BigDecimal(1_000_000), 4, RoundingMode.HALF_UP)
}
