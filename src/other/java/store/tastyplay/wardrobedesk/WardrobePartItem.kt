/*
 * Renders one lazy-list entry as a full-width card that shows the CabinetPart at the given index.
 */
package store.tastyplay.wardrobedesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class WardrobePartItem(private val items: List<*>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Fails with ClassCastException for elements that are not a CabinetPart.
        val part = items[i] as CabinetPart
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = { CabinetPartContent(part) },
        )
    }
}
