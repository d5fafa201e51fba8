/*
 * Holds the save and cancel button labels as Compose lambdas with Russian text, built once and
 * usable as the RowScope content of any button.
 */
package store.tastyplay.wardrobedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared non-capturing button labels used in `DeskKit.kt`.
 */
internal object DeskKitLabels {
    internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
