// Stand-in for the Compose UI, foundation and Material pieces the message list and its actions call, and for the Koin-compose scope name they use.
package unnamed

import android.content.Context
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.Flow
import java.util.Collections
import kotlin.coroutines.Continuation
import org.koin.core.context.GlobalContext
import org.koin.core.scope.Scope

/** HapticFeedback: the feedback types it performed, latest last. */
class HapticsRef {
    val performed: MutableList<Int> = Collections.synchronizedList(ArrayList())

    fun performHapticFeedback(type: Int) {
        // Only records the type in this stub, unlike Compose's HapticFeedback, which asks the
        // device to vibrate.
        performed.add(type)
    }
}

/** ViewConfiguration; nothing here reads its values. */
class ViewConfigRef

/** Clipboard: the clip it holds, a label and a text. */
class ClipboardRef {
    @Volatile var clip: Pair<String, String>? = null
        private set

    suspend fun setClipEntry(label: String, text: String) {
        // Keeps the label and text in this object only, unlike Compose's Clipboard, which puts the
        // clip on the system clipboard where other apps can read it.
        clip = label to text
    }
}

private val haptics = CompositionLocal<Any?> { HapticsRef() }
private val viewConfig = CompositionLocal<Any?> { ViewConfigRef() }
private val clipboard = CompositionLocal<Any?> { ClipboardRef() }

val UiLocals.HAPTICS: CompositionLocal<Any?> get() = haptics
val UiLocals.VIEW_CONFIG: CompositionLocal<Any?> get() = viewConfig
val UiLocals.CLIPBOARD: CompositionLocal<Any?> get() = clipboard

object WindowMetrics {
    /** The screen's height in dp, from the composition's context. */
    fun screenHeight(composer: UiComposer): Float = (composer.consume(LocalContext) as Context).resources.configuration.screenHeightDp.toFloat()
}

/** Dp: a length in density-independent pixels. */
data class DpValue(val value: Float)

data class VerticalScrollElement(val state: ScrollStateRef?) : UiModifier

/** ScrollState; nothing is measured here, so it holds no position. */
class ScrollStateRef

/** Places a popup: [onOffset] learns the offset it takes. */
class PopupPositioner(val onOffset: (Any?) -> Any?) {
    companion object {
        const val ZERO_OFFSET = 0L
    }
}

object ScrollAndMenus {
    fun rememberScroll(composer: UiComposer): ScrollStateRef = remember(composer) { ScrollStateRef() }

    fun verticalScroll(modifier: UiModifier, state: ScrollStateRef?) = modifier.then(VerticalScrollElement(state))

    /** A dropdown menu's state: hidden at first. */
    fun rememberMenuState(composer: UiComposer): ChatFlags = remember(composer) { ChatFlags() }

    /** DropdownMenu: the popup that [SupportFns.tooltipBox] shows while [state] is visible. */
    fun dropdownMenu(
        state: ChatFlags, unused: Any?, onDismiss: () -> Any?, offset: Long, positioner: PopupPositioner, padding: PaddingValueSource, a: Long, b: Long,
        elevation: Float, c: Any?, d: Any?, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int, changed1: Int, defaults: Int,
    ) = SupportFns.tooltipBox(
        state, unused, onDismiss, offset, TooltipPositioner({ positioner.onOffset.invoke(it) }, onDismiss), padding, a, b, elevation, c, d, content,
        composer, changed, changed1, defaults,
    )

    private fun <T> remember(composer: UiComposer, init: () -> T): T {
        var value = composer.rememberedValue()
        if (value === ComposerDefaults.EMPTY) {
            value = init()
            composer.updateRememberedValue(value)
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}

typealias BoxPolicy = LayoutPolicy

object OverlayPolicies {
    /** A box whose children lie on top of each other. */
    @JvmField val STACKED: BoxPolicy = BoxPolicies.boxPolicy(null, false)
}

object UiUtils {
    /** A slot inside the replace group its caller opened: composes [slot], then closes that group. */
    fun alignedSlot(changed: Int, composer: UiComposer, slot: (UiComposer, Int) -> Unit, unused: Boolean) {
        slot(composer, changed)
        composer.endGroup(false)
    }
}

/** collectAsState(initial): a state that holds [initial] until the flow gives a value, collected by an effect keyed on the flow. */
fun StateHelpers.collectAsStateWith(flow: Flow<*>, initial: Any?, composer: UiComposer, changed: Int): MutableState {
    var state = composer.rememberedValue()
    if (state === ComposerDefaults.EMPTY) {
        state = MutableState(initial)
        composer.updateRememberedValue(state)
    }
    val holder = state as MutableState
    ComposeUtils.launchEffect(composer, object : (Any?, Any?) -> Any? {
        override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) { flow.collect { holder.value = it } }
    }, flow)
    return holder
}

object ScopeLocator {
    /** currentKoinScope: the root scope of the global Koin. */
    fun currentScope(composer: UiComposer): Scope = GlobalContext.get().scopeRegistry.rootScope
}
