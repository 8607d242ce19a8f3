// Stand-in for Compose UI's LocalContext: the Android context a composition runs in.
package androidx.compose.ui.platform

import android.content.Context
import unnamed.CompositionLocal

/**
 * Unprovided, this gives null in this stub, unlike Compose, which throws.
 */
val LocalContext = CompositionLocal<Context?> { null }
