/*
 * Checks on the JVM the cabinet rules and the export formatting: validation bounds, section clear
 * widths, the part list, reading from JSON, area rounding, deskDecimal and deskCsv. Every case
 * starts from one 1200 × 2000 cabinet, 16 mm thick, with 2 sections, 3 shelves and a back panel.
 */
package store.tastyplay.wardrobedesk

import java.math.BigDecimal
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CabinetRulesTest {
    private val seed = Cabinet("a", "Шкаф", 1200, 2000, 500, 16, 2, 3, true)

    /**
     * Width 200 with one section passes; each listed variation alone must throw.
     */
    @Test fun validateBounds() {
        seed.copy(width = 200, cells = 1).validate()
        listOf(seed.copy(width = 199), seed.copy(cells = 7), seed.copy(name = " "), seed.copy(width = 300, cells = 3),
            seed.copy(height = 250, shelves = 12)).forEach { assertThrows(IllegalArgumentException::class.java) { it.validate() } }
    }

    /**
     * The numbers fit width less (sections + 1) thicknesses, split evenly with the remainder to
     * the first section: 1000 − 4 × 18 = 928 gives 310/309/309, and 1200 − 3 × 16 = 1152 gives 576
     * twice.
     */
    @Test fun clearWidthsSpreadRemainder() {
        assertEquals(listOf(310, 309, 309), seed.copy(width = 1000, thickness = 18, cells = 3).clearWidths())
        assertEquals(listOf(576, 576), seed.clearWidths())
    }

    /**
     * The back panel changes the shelf depth, to 494 with it and 497 without.
     */
    @Test fun partsFollowBackSectionsAndShelves() {
        val withBack = seed.parts()
        assertEquals(CabinetPart("Полка секции 2", 3, 576, 494, 16), withBack[4])
        assertEquals(CabinetPart("Накладная задняя стенка", 1, 1200, 2000, 3), withBack.last())
        val plain = seed.copy(back = false, cells = 1, shelves = 0).parts()
        assertEquals(listOf("Боковина", "Верх / низ между боковинами"), plain.map { it.name })
        assertEquals(497, seed.copy(back = false).parts()[3].b)
    }

    @Test fun readNeedsEveryKey() {
        assertEquals(seed, Cabinet.read(seed.json()))
        assertThrows(JSONException::class.java) { Cabinet.read(seed.json().apply { remove("back") }) }
    }

    /**
     * 2 × 2000 × 600 mm² is 2.4 m² kept at four places; 50 × 1 mm² is 0.00005 m², which rounds
     * half up to 0.0001.
     */
    @Test fun areaRoundsHalfUp() {
        assertEquals(BigDecimal("2.4000"), CabinetPart("x", 2, 2000, 600, 16).area())
        assertEquals(BigDecimal("0.0001"), CabinetPart("x", 1, 50, 1, 16).area())
        assertEquals("2,4", deskDecimal(BigDecimal("2.4000")))
    }

    /**
     * An empty row still ends with CRLF.
     */
    @Test fun csvQuotesFieldsAndEndsLines() {
        val csv = deskCsv(listOf(listOf("Полка", "a,b", "1\"2", "x\ny"), listOf("")))
        assertEquals("Полка,\"a,b\",\"1\"\"2\",\"x\ny\"\r\n\r\n", csv.decodeToString())
    }
}
