/*
 * Describes a cabinet carcass by its outer size, board thickness, section count, shelves per
 * section and an optional back, and turns it into a cut list. read builds a cabinet from JSON and
 * validates it, and json writes the same keys back. parts validates again and then lists the
 * sides, top and bottom, dividers, shelves for each section and the back.
 */
package store.tastyplay.wardrobedesk

import org.json.JSONObject

data class Cabinet(
    val id: String,
    val name: String,
    val width: Int,
    val height: Int,
    val depth: Int,
    val thickness: Int,
    val cells: Int,
    val shelves: Int,
    val back: Boolean
) {
    fun validate() {
        require(name.isNotBlank() && name.length <= 120)
        require(width in 200..6000)
        require(height in 200..4000)
        require(depth in 150..1500)
        require(thickness in 8..40)
        require(cells in 1..6)
        require(shelves in 0..12)
        // Example: width 1000, three cells and thickness 16 give (1000 - 64) / 3 = 312, which
        // passes the 80 minimum.
        val clearWidth = (width - (cells + 1) * thickness) / cells
        require(clearWidth >= 80)
        // The inner height between top and bottom must exceed the stacked shelf thickness plus 40.
        require(height - thickness * 2 > shelves * thickness + 40)
    }

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("width", width).put("height", height)
        .put("depth", depth).put("thickness", thickness).put("cells", cells)
        .put("shelves", shelves).put("back", back)

    fun clearWidths(): List<Int> {
        // Example: width 1001, three cells and thickness 16 leave 937, which is split as 313, 312,
        // 312.
        val total = width - thickness * (cells + 1)
        // Spread the remainder over the first sections so the widths add up to the total.
        return List(cells) { index -> total / cells + if (index < total % cells) 1 else 0 }
    }

    fun parts(): List<CabinetPart> {
        validate()
        val parts = mutableListOf(
            CabinetPart("Боковина", 2, height, depth, thickness),
            CabinetPart("Верх / низ между боковинами", 2, width - thickness * 2, depth, thickness)
        )
        if (cells > 1) {
            parts += CabinetPart("Вертикальная перегородка", cells - 1, height - thickness * 2, depth, thickness)
        }
        clearWidths().forEachIndexed { index, clear ->
            if (shelves > 0) {
                // Shelves lose 3 from the depth, and 3 more when there is a back, matching the
                // 3-thick back panel added below.
                parts += CabinetPart("Полка секции ${index + 1}", shelves, clear, depth - (if (back) 3 else 0) - 3, thickness)
            }
        }
        if (back) parts += CabinetPart("Накладная задняя стенка", 1, width, height, 3)
        return parts
    }

    companion object {
        fun read(j: JSONObject) = Cabinet(
            j.getString("id"), j.getString("name"), j.getInt("width"), j.getInt("height"),
            j.getInt("depth"), j.getInt("thickness"), j.getInt("cells"), j.getInt("shelves"),
            j.getBoolean("back")
        ).also { it.validate() }
    }
}
