package store.tastyplay.wardrobedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared non-capturing composable lambdas used in `MainActivity.kt`.
 */
internal object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$-1237163039`: @Composable () -> Unit = { WardrobeApp() }

    /**
     * Properties initialize in declaration order, so the WardrobeApp lambda above must stay
     * declared before this one or ProShell receives null.
     */
    internal val `lambda$-380656431`: @Composable () -> Unit = { ProShell(`lambda$-1237163039`) }

    internal val `lambda$-1392495814`: @Composable RowScope.() -> Unit = { Text("Открыть") }

    internal val `lambda$-381755627`: @Composable RowScope.() -> Unit = { Text("Удалить") }
}
