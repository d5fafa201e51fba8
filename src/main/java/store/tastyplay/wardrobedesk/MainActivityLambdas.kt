/*
 * Keeps composable lambdas as object fields, so each is built once and reused, not recreated on
 * each recomposition; two supply RowScope label texts.
 */
package store.tastyplay.wardrobedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared non-capturing composable lambdas used in `MainActivity.kt`.
 */
internal object MainActivityLambdas {
    internal val wardrobeApp: @Composable () -> Unit = { WardrobeApp() }

    /**
     * Passes the shared wardrobeApp lambda to ProShell.
     */
    internal val proShell: @Composable () -> Unit = { ProShell(wardrobeApp) }

    internal val openLabel: @Composable RowScope.() -> Unit = { Text("Открыть") }

    internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Удалить") }
}
