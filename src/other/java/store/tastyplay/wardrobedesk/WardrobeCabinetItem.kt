/*
 * Renders one cabinet entry of a lazy list as a full-width card with 4dp vertical spacing, passing
 * the indexed Cabinet with the shared projects, book and both mutable states to
 * CabinetCardContent.
 */
package store.tastyplay.wardrobedesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class WardrobeCabinetItem(private val items: List<*>, private val projects: List<*>, private val book: DeskBook, private val selected: MutableState<*>, private val tab: MutableState<*>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Fails with ClassCastException if the element at i is not a Cabinet.
        val cabinet = items[i] as Cabinet
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
            content = { CabinetCardContent(cabinet, projects, book, selected, tab) },
        )
    }
}
