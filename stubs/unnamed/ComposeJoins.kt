// The Compose stand-in under the names ComposeHelpers uses for it: each name hands on to the one
// implementation in UiComposer.kt and ComposeUi.kt.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

typealias ComposableBlock = MemoizedComposable
typealias StateFactory = StateFlowFactory
typealias ProvidedEntry = ProvidedValue
typealias StateValue = DerivedValue
typealias Typography = TextStyleSet
typealias TextStyling = TextStyleSpec
typealias TextUnits = Units
typealias FontWeightValue = FontWeight
typealias ColorUtils = ColorOps
typealias DensityRef = DensityInfo
typealias InteractionSource = InteractionTracker
typealias Shape = ShapeSpec
typealias SettingsStore = AppSettings

val AppSettings.remoteCache get() = cache
val AppSettings.storage get() = kv
val AppSettings.remoteIds get() = settingsTag

object SettingsSync {
    fun recordRemoteId(kv: com.tencent.mmkv.MMKV, idKey: String, tag: String, name: String) = MmkvUtils.recordRemoteSetting(kv, idKey, tag, name)
}

object ComposerDefaults {
    @JvmField val EMPTY: Any = ComposerConsts.empty
}

class EmptyModifier private constructor() {
    companion object {
        @JvmField val INSTANCE: UiModifier = BaseModifier.instance
    }
}

fun ComposableBlock.invokeWithScope(scope: Any?, composer: UiComposer, changed: Int) = invoke(composer, changed)

object EffectHelpers {
    fun materialize(composer: UiComposer, modifier: UiModifier) = ComposeUtils.materialize(composer, modifier)

    /** rememberCoroutineScope: the composer's scope, with [context] added. */
    fun rememberScope(context: CoroutineContext, composer: UiComposer): CoroutineScope {
        var scope = composer.rememberedValue()
        if (scope === ComposerConsts.empty) {
            // This scope is never cancelled when the call leaves the composition, unlike Compose's
            // rememberCoroutineScope.
            scope = CoroutineScope(composer.scope.coroutineContext + context + Job(composer.scope.coroutineContext[Job]))
            composer.updateRememberedValue(scope)
        }
        return scope as CoroutineScope
    }

    fun launchedEffectSingle(composer: UiComposer, block: Any, key: Any?) = ComposeUtils.launchEffect(composer, block as (Any?, Any?) -> Any?, key)
    fun launchedEffectPair(key1: Any?, key2: Any?, block: Any, composer: UiComposer) = ComposeUtils.launchEffect2(key1, key2, block as (Any?, Any?) -> Any?, composer)
    fun launchedEffectTriple(key1: Any?, key2: Any?, key3: Any?, block: Any, composer: UiComposer) =
        ComposeUtils.launchEffect3(key1, key2, key3, block as (Any?, Any?) -> Any?, composer)

    /** DisposableEffect: runs [effect] when [key] changes; what it returns is called back on the next change. */
    fun disposableEffect(key: Any?, effect: (Any?) -> Any?, composer: UiComposer) {
        val changed = composer.changedValue(key)
        val previous = composer.rememberedValue()
        if (changed || previous === ComposerConsts.empty) {
            @Suppress("UNCHECKED_CAST")
            (previous as? () -> Any?)?.invoke()
            // The effect runs at once, inside composition, and its disposer only on a key change,
            // unlike Compose's DisposableEffect, which runs after the composition is applied and
            // also disposes when leaving it.
            composer.updateRememberedValue(effect.invoke(null))
        }
    }
}

object StateHelpers {
    fun rememberLambda(key: Int, block: Any, composer: UiComposer): ComposableBlock = RuntimeFns.composableLambda(key, block, composer) as ComposableBlock
    fun collectAsState(flow: kotlinx.coroutines.flow.Flow<*>?, context: Any?, composer: UiComposer, changed: Int, defaults: Int): MutableState =
        RuntimeFns.collectAsState(flow, context, composer, changed, defaults)
}

object SaveableHelpers {
    fun rememberSaveable(keys: Array<Any?>, init: () -> Any?, composer: UiComposer, changed: Int): Any? = SharedUtils.rememberSaveable(keys, init, composer, changed)
}

object SaveableInits {
    @JvmField val INITIAL: () -> Any? = { MutableState(false) }
}

object CompositionProviders {
    fun provide(entry: ProvidedEntry, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int) = LocalProviders.provide(entry, content, composer, changed)
    fun provideAll(entries: Array<ProvidedEntry>, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int) =
        composer.provide(entries.toList()) { content(composer, 0) }
}

object ModifierUtils

object Strings {
    fun stringResource(id: Int, composer: UiComposer) = ResourceUtils.string(id, composer)
}

object LayoutUtils {
    fun padding(modifier: UiModifier, padding: PaddingValueSource) = PaddingModifiers.paddingValues(modifier, padding)
    fun paddingOf(start: Float, top: Float, end: Float, bottom: Float, mask: Int): PaddingSpec = PaddingSpec(
        if (mask and 1 != 0) 0f else start, if (mask and 2 != 0) 0f else top, if (mask and 4 != 0) 0f else end, if (mask and 8 != 0) 0f else bottom,
    )
}

/** Padding given side by side. */
class Padding(start: Float, top: Float, end: Float, bottom: Float) : PaddingSpec(start, top, end, bottom)

fun SizeModifiers.minHeight(modifier: UiModifier?, min: Float, mask: Int) = heightInDefault(modifier ?: BaseModifier.instance, min, 0f, 2)
fun SizeModifiers.fillMaxWidth(modifier: UiModifier, fraction: Float) = fillWidth(modifier, fraction)
fun SizeModifiers.heightRange(modifier: UiModifier, min: Float, max: Float, mask: Int) = heightInDefault(modifier, min, max, mask)
fun SizeModifiers.widthRange(modifier: UiModifier, min: Float, max: Float, mask: Int) =
    modifier.then(SizeElement(if (mask and 1 != 0) Float.NaN else min, if (mask and 2 != 0) Float.NaN else max, 0f, Float.NaN))
/**
 * The modifier comes back unchanged, where Compose's wrapContent modifiers add an element that
 * measures the content at its wanted size and aligns it.
 */
fun SizeModifiers.wrapContent(modifier: UiModifier) = modifier
val SizeModifiers.FILL_MAX_WIDTH: UiModifier get() = fillWidth(BaseModifier.instance, 1f)
