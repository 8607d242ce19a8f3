package unnamed

import android.content.ContentProviderClient
import android.content.res.TypedArray
import android.drm.DrmManagerClient
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.view.KeyEvent
import com.deepseek.chatwk.R
import com.tencent.mmkv.MMKV
import java.util.concurrent.ConcurrentHashMap
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.flow.FlowCollector
import org.koin.core.scope.Scope
import kotlin.reflect.KClass
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsBinaryVersion
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion
import kotlin.reflect.jvm.internal.impl.protobuf.InvalidProtocolBufferException
import kotlin.reflect.jvm.internal.impl.protobuf.MessageLite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsProtoBuf
import kotlin.reflect.jvm.internal.impl.protobuf.CodedInputStream
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite
import kotlin.coroutines.EmptyCoroutineContext

abstract class ComposeHelpers {

    companion object {

        @JvmField
        var currentHandle: SharedHandle? = null

        @JvmField
        var currentTriple: NullableTriple? = null

        @JvmField
        val defaultMultiplier: Float = 4.0f

        @JvmField
        var initialized: Boolean = false

        @JvmField
        var counter: Int = 0

        @JvmField
        val positiveInfinity1D = Vector1D(Float.POSITIVE_INFINITY)

        @JvmField
        val positiveInfinity2D = Vector2D(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

        @JvmField
        val positiveInfinity3D = Vector3D(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

        @JvmField
        val positiveInfinity4D = Vector4D(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

        @JvmField
        val negativeInfinity1D = Vector1D(Float.NEGATIVE_INFINITY)

        @JvmField
        val negativeInfinity2D = Vector2D(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)

        @JvmField
        val negativeInfinity3D = Vector3D(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)

        @JvmField
        val negativeInfinity4D = Vector4D(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)

        @JvmField
        val contentLambda = ComposableBlock(ContentLambdas(2), false, 372642476)

        @JvmField
        val itemLambdaFirst = ComposableBlock(ItemLambdas(7), false, -1597052812)

        @JvmField
        val itemLambdaSecond = ComposableBlock(ItemLambdas(8), false, 1707147868)

        @JvmField
        val iconLambdaFirst = ComposableBlock(IconLambdas(2), false, -1317534147)

        @JvmField
        val iconLambdaSecond = ComposableBlock(IconLambdas(3), false, -388708021)

        @JvmField
        val emptyTriple = NullableTriple(null, null, null)

        @JvmField
        val resolutionAnchorProvider = NamedToken("ResolutionAnchorProvider", 1)

        @JvmField
        val sharedRegistry = SharedRegistry()

        @JvmField
        val lock = Any()

        @JvmStatic
        fun unwrapLayoutNode(type: TypeNode?): KClass<*>? {
            if (type is ClassTypeNode) {
                return type.classRef
            }
            if (type is WrappedTypeNode) {
                return unwrapLayoutNode(type.inner)
            }
            return null
        }

        @JvmStatic
        fun keyEventToKeyId(keyEvent: KeyEvent): Long {
            return PlatformValues.keyOf(keyEvent.keyCode)
        }

        @JvmStatic
        fun keyEventType(keyEvent: KeyEvent): Int {
            return when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> 2
                KeyEvent.ACTION_UP -> 1
                else -> 0
            }
        }

        @JvmStatic
        fun applyOnClick(modifier: UiModifier, onClick: (Any?) -> Any?): UiModifier {
            return modifier.then(ClickElement(onClick))
        }

        @JvmStatic
        fun applyGraphicsLayer(
            modifier: UiModifier, scaleX: Float, scaleY: Float, alpha: Float, elevation: Float, rotationZ: Float,
            transformOrigin: Long, shape: Shape?, clip: Boolean, ambientColor: Long, spotColor: Long,
        ): UiModifier {
            return modifier.then(GraphicsLayerElement(scaleX, scaleY, alpha, elevation, rotationZ, transformOrigin, shape, clip, ambientColor, spotColor))
        }

        /** Applies a graphics layer where each set bit of [mask] selects the default for that argument. */
        @JvmStatic
        fun applyGraphicsLayer(modifier: UiModifier, scaleX: Float, scaleY: Float, alpha: Float, rotationZ: Float, shape: Shape?, mask: Int): UiModifier {
            val shadowColor = ShadowDefaults.COLOR
            return applyGraphicsLayer(
                modifier,
                if ((mask and 1) != 0) 1.0f else scaleX,
                if ((mask and 2) != 0) 1.0f else scaleY,
                if ((mask and 4) != 0) 1.0f else alpha,
                0.0f,
                if ((mask and 0x100) != 0) 0.0f else rotationZ,
                PackedOffset.CENTER,
                if ((mask and 0x800) != 0) SharedHelpers.RECTANGLE else shape,
                (mask and 0x1000) == 0,
                shadowColor,
                shadowColor,
            )
        }

        @JvmStatic
        fun rememberIndicationFactory(composer: UiComposer): (UiComposer, Int) -> Unit {
            val color = ColorUtils.withAlpha(
                if (ThemeMode.isDark((composer.consume(AppLocals.THEME_MODE) as ThemeMode).mode, composer)) 0.12f else 0.05f,
                (composer.consume(ThemeLocals.COLORS) as AppColors).palette.textSecondary,
            )
            val shape: CornerShape = (composer.consume(ShapeLocals.LOCAL) as ShapeSet).medium
            val padding = DefaultPaddings.VALUE
            val changed = composer.changed(padding) or composer.changed(shape) or composer.changedLong(color)
            var remembered = composer.rememberedValue()
            if (changed || remembered === ComposerDefaults.EMPTY) {
                val factory = IndicationFactory(padding, shape, color, 2)
                composer.updateRememberedValue(factory)
                remembered = factory
            }
            return remembered as (UiComposer, Int) -> Unit
        }

        @JvmStatic
        fun createHolder(source: HolderSource): SourceHolder {
            return SourceHolder(1, source)
        }

        /** Inverts a column-major 3x3 matrix. */
        @JvmStatic
        fun invertMatrix3x3(matrix: FloatArray): FloatArray {
            val m00 = matrix[0]
            val m01 = matrix[3]
            val m02 = matrix[6]
            val m10 = matrix[1]
            val m11 = matrix[4]
            val m12 = matrix[7]
            val m20 = matrix[2]
            val m21 = matrix[5]
            val m22 = matrix[8]
            val c00 = m11 * m22 - m12 * m21
            val c10 = m12 * m20 - m10 * m22
            val c20 = m10 * m21 - m11 * m20
            val det = m02 * c20 + (m01 * c10 + m00 * c00)
            val inverse = FloatArray(matrix.size)
            inverse[0] = c00 / det
            inverse[1] = c10 / det
            inverse[2] = c20 / det
            inverse[3] = (m02 * m21 - m01 * m22) / det
            inverse[4] = (m22 * m00 - m02 * m20) / det
            inverse[5] = (m20 * m01 - m21 * m00) / det
            inverse[6] = (m01 * m12 - m02 * m11) / det
            inverse[7] = (m02 * m10 - m12 * m00) / det
            inverse[8] = (m00 * m11 - m01 * m10) / det
            return inverse
        }

        @JvmStatic
        fun isFocusedState(state: Int): Boolean {
            return state == 2;
        }

        @JvmStatic
        fun getLastItemOffset(listState: LazyListState): Int {
            val info = listState.layoutInfo()
            val items = info.visibleItemsInfo
            var footerItem: LazyListItemInfo? = null
            var index = items.size - 1
            while (index >= 0) {
                val item = items[index] as LazyListItemInfo
                if (item.key is FooterKey) {
                    footerItem = item
                    break
                }
                index--
            }
            if (footerItem == null) {
                return 0
            }
            return info.viewportEndOffset - info.afterContentPadding - (footerItem.offset + footerItem.size)
        }

        @JvmStatic
        fun multiplyMatrix3x3(lhs: FloatArray, rhs: FloatArray): FloatArray {
            val result = FloatArray(9);
            if (lhs.size < 9) return result;
            if (rhs.size < 9) return result;
            result[0] = (lhs[0] * rhs[0]) + (lhs[3] * rhs[1]) + (lhs[6] * rhs[2]);
            result[1] = (lhs[1] * rhs[0]) + (lhs[4] * rhs[1]) + (lhs[7] * rhs[2]);
            result[2] = (lhs[2] * rhs[0]) + (lhs[5] * rhs[1]) + (lhs[8] * rhs[2]);
            result[3] = (rhs[3] * lhs[0]) + (rhs[4] * lhs[3]) + (rhs[5] * lhs[6]);
            result[4] = (rhs[3] * lhs[1]) + (rhs[4] * lhs[4]) + (rhs[5] * lhs[7]);
            result[5] = (rhs[3] * lhs[2]) + (rhs[4] * lhs[5]) + (rhs[5] * lhs[8]);
            result[6] = (lhs[0] * rhs[6]) + (lhs[3] * rhs[7]) + (lhs[6] * rhs[8]);
            result[7] = (lhs[1] * rhs[6]) + (lhs[4] * rhs[7]) + (lhs[7] * rhs[8]);
            result[8] = (lhs[2] * rhs[6]) + (lhs[5] * rhs[7]) + (lhs[8] * rhs[8]);
            return result;
        }

        @JvmStatic
        fun transformVector3(matrix: FloatArray, vector: FloatArray): FloatArray {
            if (matrix.size < 9) return vector;
            if (vector.size < 3) {
                return vector;
            }
            val x = vector[0];
            val y = vector[1];
            val z = vector[2];
            vector[0] = (matrix[0] * x) + (matrix[3] * y) + (matrix[6] * z);
            vector[1] = (matrix[1] * x) + (matrix[4] * y) + (matrix[7] * z);
            vector[2] = (matrix[2] * x) + (matrix[5] * y) + (matrix[8] * z);
            return vector;
        }

        @JvmStatic
        fun createViewModel(
            modelClass: KClass<*>, store: ModelStore, key: String?, extras: Map<String, Any?>,
            scope: Scope, parameters: (() -> Any?)?,
        ): Any? {
            val factory = ScopedFactory(modelClass, scope, parameters)
            val provider = ModelProvider(store, factory, extras)
            modelClass.qualifiedName
            if (key != null) {
                return provider.get(modelClass, key)
            }
            val name = modelClass.qualifiedName
            if (name != null) {
                return provider.get(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:" + name)
            }
            Errors.illegalArgument("Local and anonymous classes can not be ViewModels")
            return null
        }

        @JvmStatic
        fun substituteTypeParameters(
            typeParameters: List<*>, originalSubstitution: SubstitutionSource,
            newContainingDeclaration: ContainerDescriptor, result: ArrayList<Any?>,
        ): Substitutor {
            val substitutor = substituteTypeParameters(typeParameters, originalSubstitution, newContainingDeclaration, result, null)
            if (substitutor == null) {
                throw AssertionError("Substitution failed")
            }
            return substitutor
        }

        @JvmStatic
        fun substituteTypeParameters(
            typeParameters: List<*>, originalSubstitution: SubstitutionSource,
            newContainingDeclaration: ContainerDescriptor, result: MutableList<Any?>, changed: BooleanArray?,
        ): Substitutor? {
            val substitutionMap = HashMap<Any?, Any?>()
            val descriptors = HashMap<TypeParamInfo, DeclarationBase>()
            var index = 0
            for (parameter in typeParameters as List<TypeParamInfo>) {
                val descriptor = MutableTypeParam.createForCopy(
                    newContainingDeclaration, parameter.getAnnotations(), parameter.isReified(), parameter.variance(),
                    parameter.getName(), index, parameter.source(),
                )
                substitutionMap.put(parameter.typeConstructor(), Projection(1, descriptor.defaultType()))
                descriptors.put(parameter, descriptor)
                result.add(descriptor)
                index++
            }
            val mapSubstitution = MapSubstitution(1, substitutionMap)
            val substitutor = Substitutor.createChained(originalSubstitution, mapSubstitution)
            val fallbackSubstitutor = Substitutor.createChained(WrappedSubstitution(originalSubstitution, 1), mapSubstitution)
            for (parameter in typeParameters as List<TypeParamInfo>) {
                val descriptor = descriptors.get(parameter) as MutableTypeParam
                for (bound in parameter.getUpperBounds() as List<TypeRef>) {
                    val classifier = bound.constructorRef().declarationDescriptor()
                    val substituted = (if (classifier is TypeParamInfo && TypeChecks.isReferencedIn(classifier, null, null)) substitutor else fallbackSubstitutor)
                        .substitute(3, bound)
                    if (substituted == null) {
                        return null
                    }
                    if (substituted !== bound && changed != null) {
                        changed[0] = true
                    }
                    if (!descriptor.initialized) {
                        if (SharedUtils.isDefaultUpperBound(substituted)) {
                            continue
                        }
                        descriptor.upperBounds.add(substituted)
                        continue
                    }
                    error("Type parameter descriptor is already initialized: " + descriptor.describe())
                    return null
                }
                if (!descriptor.initialized) {
                    descriptor.initialized = true
                    continue
                }
                error("Type parameter descriptor is already initialized: " + descriptor.describe())
                return null
            }
            return substitutor
        }

        @JvmStatic
        fun resolveMode(value: Int): Int {
            val mapped: Int = if (value == 0) {
                -1
            } else {
                ModeMappings.TABLE[CommonHelpers.ordinalOf(value)]
            }
            if (mapped != -1 && mapped != 1) {
                if (mapped == 2) {
                    return 1
                }
                throw NoWhenBranchMatchedException()
                return 0
            }
            return 2
        }

        @JvmStatic
        fun wrapWithCapturingSubstitution(substitution: SubstitutionSource): SubstitutionSource {
            if (substitution is IndexedSubstitution) {
                val parameters = substitution.parameters
                val pairs = substitution.arguments.zip(parameters)
                val projections = ArrayList<ProjectionRef>(CollectionUtils.collectionSizeOrDefault(pairs, 10))
                for (item in pairs) {
                    val pair = item as Pair<*, *>
                    projections.add(createCapturedIfNeeded(pair.first as ProjectionRef, pair.second as TypeParamInfo?))
                }
                val arguments = projections.toTypedArray()
                return IndexedSubstitution(parameters, arguments, true)
            }
            return WrappedSubstitution(substitution, 0)
        }

        @JvmStatic
        fun createFloatState(value: Float): Animatable {
            return Animatable(value, Converters.FLOAT_CONVERTER, 0.01f, 8)
        }

        @JvmStatic
        fun sizedButton(
            onClick: () -> Any?, modifier: UiModifier?, enabled: Boolean, size: Int, interactionSource: InteractionSource?,
            content: ComposableBlock, composer: UiComposer, changed: Int,
        ) {
            var isEnabled = enabled
            composer.startRestartGroup(-959572510)
            var dirty = (if ((changed and 6) == 0) (if (composer.changedInstance(onClick)) 4 else 2) or changed else changed) or 0x1b0
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.changedInt(CommonHelpers.ordinalOf(3))) 2048 else 1024)
            }
            val dirty2 = (if ((changed and 0x6000) == 0) dirty or (if (composer.changedInt(CommonHelpers.ordinalOf(size))) 16384 else 8192) else dirty) or 0x30000
            val dirty3 = if ((0x180000 and changed) == 0) dirty2 or (if (composer.changedInstance(content)) 1048576 else 524288) else dirty2
            val resolvedSource: InteractionSource?
            val resolvedModifier: UiModifier?
            if (composer.shouldExecute(dirty3 and 1, (0x92493 and dirty3) != 599186)) {
                val remembered = composer.rememberedValue()
                resolvedSource = (if (remembered === ComposerDefaults.EMPTY) ComposeShortcuts.newInteractionSource(composer) else remembered) as InteractionSource
                val minHeight: Float = when (CommonHelpers.ordinalOf(size)) {
                    0 -> 32.0f
                    1 -> 36.0f
                    2 -> 44.0f
                    3 -> 48.0f
                    else -> {
                        throw NoWhenBranchMatchedException()
                        return
                    }
                }
                val empty = EmptyModifier.INSTANCE
                val sizedModifier = SizeModifiers.minHeight(empty, minHeight, 1)
                val textStyle: TextStyling
                when (CommonHelpers.ordinalOf(size)) {
                    0 -> {
                        composer.startReplaceGroup(-1105004909)
                        val body = (composer.consume(TypographyLocals.TYPOGRAPHY) as Typography).body
                        val weight = FontWeightValue.MEDIUM
                        val fontSize = TextUnits.sp(14)
                        val lineHeight = TextUnits.sp(20)
                        textStyle = TextStyling.copyWith(body, 0L, fontSize, weight, null, null, TextUnits.unspecified(), 3, 0, lineHeight, null, 0, 16613241)
                        composer.endGroup(false)
                    }
                    1 -> {
                        composer.startReplaceGroup(-1105003186)
                        val body = (composer.consume(TypographyLocals.TYPOGRAPHY) as Typography).body
                        val weight = FontWeightValue.MEDIUM
                        val fontSize = TextUnits.sp(14)
                        val lineHeight = TextUnits.spOf(1.4)
                        textStyle = TextStyling.copyWith(body, 0L, fontSize, weight, null, null, TextUnits.unspecified(), 3, 0, lineHeight, null, 0, 16613241)
                        composer.endGroup(false)
                    }
                    2 -> {
                        composer.startReplaceGroup(-1105001585)
                        textStyle = ButtonStyles.mediumText(composer)
                        composer.endGroup(false)
                    }
                    3 -> {
                        composer.startReplaceGroup(-1104999986)
                        textStyle = ButtonStyles.largeText(composer)
                        composer.endGroup(false)
                    }
                    else -> throw CommonHelpers.noBranchError(-1105006331, composer, false)
                }
                val colors: ButtonColorSet
                when (CommonHelpers.ordinalOf(3)) {
                    0 -> {
                        composer.startReplaceGroup(2017416055)
                        colors = ButtonStyles.filledColors(0L, 0L, composer, 15)
                        composer.endGroup(false)
                    }
                    1 -> {
                        composer.startReplaceGroup(2017417753)
                        colors = ButtonStyles.outlinedColors(0L, 0L, composer, 15)
                        composer.endGroup(false)
                    }
                    2 -> {
                        composer.startReplaceGroup(2017419480)
                        colors = ButtonStyles.tonalColors(composer)
                        composer.endGroup(false)
                    }
                    else -> throw CommonHelpers.noBranchError(2017414623, composer, false)
                }
                composer.startReplaceGroup(1268812082)
                val border = ButtonStyles.border(composer)
                composer.endGroup(false)
                val padding: Padding = when (CommonHelpers.ordinalOf(size)) {
                    0 -> Padding(12.0f, 6.0f, 12.0f, 6.0f)
                    1 -> Padding(12.0f, 8.0f, 12.0f, 8.0f)
                    2 -> Padding(16.0f, 8.0f, 16.0f, 8.0f)
                    3 -> Padding(16.0f, 10.0f, 16.0f, 10.0f)
                    else -> {
                        throw NoWhenBranchMatchedException()
                        return
                    }
                }
                val shape: RoundedShape = when (CommonHelpers.ordinalOf(size)) {
                    0 -> Shapes.PILL
                    1 -> Shapes.PILL
                    2 -> Shapes.PILL
                    3 -> Shapes.PILL
                    else -> {
                        throw NoWhenBranchMatchedException()
                        return
                    }
                }
                val shifted = dirty3 shl 9
                styledButton(
                    onClick, sizedModifier, true, shape, colors, textStyle, padding, border, resolvedSource, content, composer,
                    (dirty3 and 0x38e) or (0xe000000 and shifted) or (shifted and 0x70000000), 0,
                )
                isEnabled = true
                resolvedModifier = empty
            } else {
                composer.skipToGroupEnd()
                resolvedModifier = modifier
                resolvedSource = interactionSource
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = SizedButtonRestart(onClick, resolvedModifier, isEnabled, size, resolvedSource, content, changed)
            }
        }

        @JvmStatic
        fun styledButton(
            onClick: () -> Any?, modifier: UiModifier?, enabled: Boolean, shape: Shape?, colors: ButtonColorSet?,
            textStyle: TextStyling?, padding: PaddingSpec?, border: BorderSpec?, interactionSource: InteractionSource?,
            content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int, defaults: Int,
        ) {
            var isEnabled = enabled
            composer.startRestartGroup(2065499138)
            var dirty: Int = if ((changed and 6) == 0) {
                (if (composer.changedInstance(onClick)) 4 else 2) or changed
            } else {
                changed
            }
            val modifierDefault = defaults and 2
            var resolvedModifier: UiModifier?
            if (modifierDefault != 0) {
                dirty = dirty or 0x30
                resolvedModifier = modifier
            } else if ((changed and 0x30) == 0) {
                resolvedModifier = modifier
                dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
            } else {
                resolvedModifier = modifier
            }
            val enabledDefault = defaults and 4
            if (enabledDefault != 0) {
                dirty = dirty or 0x180
            } else if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changedBoolean(isEnabled)) 256 else 128)
            }
            var resolvedShape: Shape?
            if ((changed and 0xc00) == 0) {
                val flag: Int
                if ((defaults and 8) == 0) {
                    resolvedShape = shape
                    flag = if (composer.changed(shape)) 2048 else 1024
                } else {
                    resolvedShape = shape
                    flag = 1024
                }
                dirty = dirty or flag
            } else {
                resolvedShape = shape
            }
            var resolvedColors: ButtonColorSet?
            if ((changed and 0x6000) == 0) {
                val flag: Int
                if ((defaults and 0x10) == 0) {
                    resolvedColors = colors
                    flag = if (composer.changed(colors)) 16384 else 8192
                } else {
                    resolvedColors = colors
                    flag = 8192
                }
                dirty = dirty or flag
            } else {
                resolvedColors = colors
            }
            var resolvedStyle: TextStyling?
            if ((0x30000 and changed) == 0) {
                val flag: Int
                if ((defaults and 0x20) == 0) {
                    resolvedStyle = textStyle
                    flag = if (composer.changed(textStyle)) 131072 else 65536
                } else {
                    resolvedStyle = textStyle
                    flag = 65536
                }
                dirty = dirty or flag
            } else {
                resolvedStyle = textStyle
            }
            var resolvedPadding: PaddingSpec?
            if ((0x180000 and changed) == 0) {
                val flag: Int
                if ((defaults and 0x40) == 0) {
                    resolvedPadding = padding
                    flag = if (composer.changed(padding)) 1048576 else 524288
                } else {
                    resolvedPadding = padding
                    flag = 524288
                }
                dirty = dirty or flag
            } else {
                resolvedPadding = padding
            }
            val borderDefault = defaults and 0x80
            if (borderDefault != 0) {
                dirty = dirty or 0xc00000
            } else if ((changed and 0xc00000) == 0) {
                dirty = dirty or (if (composer.changed(border)) 8388608 else 4194304)
            }
            val sourceDefault = defaults and 0x100
            if (sourceDefault != 0) {
                dirty = dirty or 0x6000000
            } else if ((changed and 0x6000000) == 0) {
                dirty = dirty or (if (composer.changed(interactionSource)) 67108864 else 33554432)
            }
            if ((changed and 0x30000000) == 0) {
                dirty = dirty or (if (composer.changedInstance(content)) 536870912 else 268435456)
            }
            val resolvedBorder: BorderSpec?
            val resolvedSource: InteractionSource?
            if (composer.shouldExecute(dirty and 1, (dirty and 0x12492493) != 306783378)) {
                composer.startDefaults()
                if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
                    composer.skipToGroupEnd()
                    if ((defaults and 8) != 0) {
                        dirty = dirty and 0x1c00.inv()
                    }
                    if ((defaults and 0x10) != 0) {
                        dirty = dirty and 0xe000.inv()
                    }
                    if ((defaults and 0x20) != 0) {
                        dirty = dirty and 0x70000.inv()
                    }
                    resolvedBorder = border
                    resolvedSource = interactionSource
                    dirty = if ((defaults and 0x40) != 0) dirty and 0x380000.inv() else dirty
                } else {
                    if (modifierDefault != 0) {
                        resolvedModifier = EmptyModifier.INSTANCE
                    }
                    if (enabledDefault != 0) {
                        isEnabled = true
                    }
                    if ((defaults and 8) != 0) {
                        val pill = Shapes.PILL
                        dirty = dirty and 0x1c00.inv()
                        resolvedShape = pill
                    }
                    if ((defaults and 0x10) != 0) {
                        val colorsLocal = ThemeLocals.COLORS
                        val container = ((composer.consume(colorsLocal) as AppColors).toggles.primary as ToggleColors).contentColor
                        val onPrimary = (composer.consume(colorsLocal) as AppColors).palette.onPrimary
                        resolvedColors = ButtonColorSet(container, onPrimary, container, onPrimary)
                        dirty = dirty and 0xe000.inv()
                    }
                    if ((defaults and 0x20) != 0) {
                        val body = (composer.consume(TypographyLocals.TYPOGRAPHY) as Typography).body
                        val weight = FontWeightValue.MEDIUM
                        val fontSize = TextUnits.sp(17)
                        val lineHeight = TextUnits.sp(24)
                        resolvedStyle = TextStyling.copyWith(body, 0L, fontSize, weight, null, null, TextUnits.unspecified(), 3, 0, lineHeight, null, 0, 16613241)
                        dirty = dirty and 0x70000.inv()
                    }
                    if ((defaults and 0x40) != 0) {
                        resolvedPadding = Padding(16.0f, 10.0f, 16.0f, 10.0f)
                        dirty = dirty and 0x380000.inv()
                    }
                    resolvedBorder = if (borderDefault != 0) {
                        null
                    } else {
                        border
                    }
                    resolvedSource = if (sourceDefault != 0) {
                        val remembered = composer.rememberedValue()
                        (if (remembered === ComposerDefaults.EMPTY) ComposeShortcuts.newInteractionSource(composer) else remembered) as InteractionSource
                    } else {
                        interactionSource
                    }
                }
                composer.endDefaults()
                val localEnabled = composer.consume(AppLocals.ENABLED) as Boolean
                val sizedModifier = SizeModifiers.minHeight(resolvedModifier, 48.0f, 1)
                val active = isEnabled && localEnabled
                val containerColor: Long = if (isEnabled) {
                    resolvedColors!!.containerColor
                } else {
                    resolvedColors!!.disabledContainerColor
                }
                val contentColor = if (isEnabled) resolvedColors.contentColor else resolvedColors.disabledContentColor
                val body = StateHelpers.rememberLambda(-2011114355, ContentBlock(resolvedPadding, resolvedStyle, content, 2), composer)
                val shifted = dirty shl 3
                ButtonSurface.render(
                    onClick, sizedModifier, active, resolvedShape, containerColor, contentColor, 0.0f, resolvedBorder, resolvedSource, body,
                    composer, (dirty and 0x1c0e) or (0xe000000 and shifted) or (shifted and 0x70000000), 192,
                )
            } else {
                composer.skipToGroupEnd()
                resolvedBorder = border
                resolvedSource = interactionSource
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = StyledButtonRestart(
                    onClick, resolvedModifier, isEnabled, resolvedShape, resolvedColors, resolvedStyle, resolvedPadding,
                    resolvedBorder, resolvedSource, content, changed, defaults,
                )
            }
        }

        @JvmStatic
        fun fullWidthButton(
            onClick: () -> Any?, modifier: UiModifier, enabled: Boolean, shape: Shape?, colors: ButtonColorSet?,
            textStyle: TextStyling?, padding: PaddingSpec?, interactionSource: InteractionSource?, content: ComposableBlock,
            composer: UiComposer, changed: Int, defaults: Int,
        ) {
            var isEnabled = enabled
            composer.startRestartGroup(-1035614381)
            var dirty: Int = if ((changed and 6) == 0) {
                (if (composer.changedInstance(onClick)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
            }
            val enabledDefault = defaults and 4
            if (enabledDefault != 0) {
                dirty = dirty or 0x180
            } else if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changedBoolean(isEnabled)) 256 else 128)
            }
            var resolvedShape: Shape?
            if ((changed and 0xc00) == 0) {
                val flag: Int
                if ((defaults and 8) == 0) {
                    resolvedShape = shape
                    flag = if (composer.changed(shape)) 2048 else 1024
                } else {
                    resolvedShape = shape
                    flag = 1024
                }
                dirty = dirty or flag
            } else {
                resolvedShape = shape
            }
            if ((changed and 0x6000) == 0) {
                dirty = dirty or 0x2000
            }
            if ((0x30000 and changed) == 0) {
                dirty = dirty or 0x10000
            }
            var dirty2 = (if ((0x180000 and changed) == 0) dirty or 0x80000 else dirty) or 0x6c00000
            if ((0x30000000 and changed) == 0) {
                dirty2 = dirty2 or (if (composer.changedInstance(content)) 536870912 else 268435456)
            }
            val resolvedColors: ButtonColorSet?
            val resolvedStyle: TextStyling?
            val resolvedPadding: PaddingSpec?
            val resolvedSource: InteractionSource?
            if (composer.shouldExecute(dirty2 and 1, (0x12492493 and dirty2) != 306783378)) {
                composer.startDefaults()
                val finalDirty: Int
                if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
                    composer.skipToGroupEnd()
                    finalDirty = (if ((defaults and 8) != 0) dirty2 and 0x1c00.inv() else dirty2) and 0x3fe000.inv()
                    resolvedColors = colors
                    resolvedStyle = textStyle
                    resolvedPadding = padding
                    resolvedSource = interactionSource
                } else {
                    if (enabledDefault != 0) {
                        isEnabled = true
                    }
                    if ((defaults and 8) != 0) {
                        resolvedShape = Shapes.PILL
                        dirty2 = dirty2 and 0x1c00.inv()
                    }
                    val colorsLocal = ThemeLocals.COLORS
                    val container = ((composer.consume(colorsLocal) as AppColors).toggles.primary as ToggleColors).contentColor
                    val onPrimary = (composer.consume(colorsLocal) as AppColors).palette.onPrimary
                    resolvedColors = ButtonColorSet(container, onPrimary, container, onPrimary)
                    val body = (composer.consume(TypographyLocals.TYPOGRAPHY) as Typography).body
                    val weight = FontWeightValue.MEDIUM
                    val fontSize = TextUnits.sp(17)
                    val lineHeight = TextUnits.sp(24)
                    resolvedStyle = TextStyling.copyWith(body, 0L, fontSize, weight, null, null, TextUnits.unspecified(), 3, 0, lineHeight, null, 0, 16613241)
                    val defaultPadding = Padding(16.0f, 10.0f, 16.0f, 10.0f)
                    finalDirty = dirty2 and 0x3fe000.inv()
                    val remembered = composer.rememberedValue()
                    resolvedSource = (if (remembered === ComposerDefaults.EMPTY) ComposeShortcuts.newInteractionSource(composer) else remembered) as InteractionSource
                    resolvedPadding = defaultPadding
                }
                composer.endDefaults()
                styledButton(
                    onClick, SizeModifiers.minHeight(SizeModifiers.fillMaxWidth(modifier, 1.0f), 48.0f, 1), isEnabled, resolvedShape,
                    resolvedColors, resolvedStyle, resolvedPadding, null, resolvedSource, content, composer, finalDirty and 0x7fffff8e, 0,
                )
            } else {
                composer.skipToGroupEnd()
                resolvedPadding = padding
                resolvedSource = interactionSource
                resolvedColors = colors
                resolvedStyle = textStyle
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = FullWidthButtonRestart(
                    onClick, modifier, isEnabled, resolvedShape, resolvedColors, resolvedStyle, resolvedPadding, resolvedSource,
                    content, changed, defaults,
                )
            }
        }

        @JvmStatic
        fun messageActionBar(
            message: ChatMessage, settings: ChatSession, isStreaming: Boolean, config: ActionConfig, onAction: (Any?) -> Any?,
            onLongAction: (Any?) -> Any?, onDismiss: () -> Any?, renderer: ResponseRenderer, modifier: UiModifier, options: MessageOptions,
            composer: UiComposer, changed: Int,
        ) {
            composer.startRestartGroup(-626902289)
            val dirty = changed or (if (composer.changedInstance(message)) 4 else 2) or (if (composer.changed(settings)) 32 else 16) or
                (if (composer.changedBoolean(isStreaming)) 256 else 128) or (if (composer.changed(config)) 2048 else 1024) or
                (if (composer.changedInstance(onAction)) 16384 else 8192) or (if (composer.changedInstance(onLongAction)) 131072 else 65536) or
                (if (composer.changedInstance(onDismiss)) 1048576 else 524288) or (if (composer.changed(renderer)) 8388608 else 4194304) or
                (if (composer.changedInstance(options)) 536870912 else 268435456)
            if (composer.shouldExecute(dirty and 1, (0x12492493 and dirty) != 306783378)) {
                val noAttachments = if ((SharedHelpers.rememberAttachments(message, composer).invoke() as List<*>).isEmpty() &&
                    message.attachmentsInfo().items.isEmpty()
                ) 1 else 0
                val isStreamingRenderer = renderer is StreamingRenderer
                val empty = EmptyModifier.INSTANCE
                val scrollModifier: UiModifier
                if (isStreamingRenderer) {
                    composer.startReplaceGroup(-1157656608)
                    scrollModifier = Widgets.scrollableModifier(0.0f, null, composer, 7)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(-1157655881)
                    composer.endGroup(false)
                    scrollModifier = empty
                }
                val spacing = Spacing.SMALL
                val columnPolicy = ColumnPolicies.columnPolicy(SpacedArrangement(spacing, false, ArrangementAlignment(13)), Alignments.START, composer, 0)
                val hash = composer.compoundKeyHash
                val localMap = composer.currentLocalMap()
                val materialized = EffectHelpers.materialize(composer, modifier)
                val factory = NodeSetters.FACTORY
                composer.startReusableNode()
                val keyHash = (hash xor (hash ushr 32)).toInt()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(composer, NodeSetters.MEASURE_POLICY, columnPolicy)
                NodeUpdater.set(composer, NodeSetters.LOCAL_MAP, localMap)
                NodeUpdater.setKeyHash(composer, keyHash, NodeSetters.KEY_HASH)
                NodeUpdater.runHook(composer, NodeSetters.MODIFIER_HOOK)
                NodeUpdater.set(composer, NodeSetters.MODIFIER, materialized)
                if (noAttachments == 0) {
                    composer.startReplaceGroup(-1120579831)
                    Spacers.spacer(composer, empty)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(-1120518327)
                    composer.endGroup(false)
                }
                val primaryVisible = config.primaryVisible
                val emptyMarker = ComposerDefaults.EMPTY
                if (primaryVisible) {
                    composer.startReplaceGroup(-1120458807)
                    val end = Alignments.END
                    val alignedModifier = ModifierChains.combine(AlignElement(end), scrollModifier)
                    val actionChanged = ((dirty and 0xe000) == 16384) or composer.changedInstance(message)
                    var remembered = composer.rememberedValue()
                    if (actionChanged || remembered === emptyMarker) {
                        remembered = MessageClick(onAction, message, 5)
                        composer.updateRememberedValue(remembered)
                    }
                    outlinedChip(0, composer, remembered as () -> Any?, alignedModifier)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(-1120233623)
                    composer.endGroup(false)
                }
                if (config.secondaryVisible) {
                    composer.startReplaceGroup(-1120180303)
                    val actionChanged = ((dirty and 0xe000) == 16384) or composer.changedInstance(message)
                    var remembered = composer.rememberedValue()
                    if (actionChanged || remembered === emptyMarker) {
                        remembered = MessageClick(onAction, message, 6)
                        composer.updateRememberedValue(remembered)
                    }
                    MessageUi.actionButton(0, 2, composer, remembered as () -> Any?, null)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(-1119972727)
                    composer.endGroup(false)
                }
                val extraLabel = config.extraLabel
                if (extraLabel == null) {
                    composer.startReplaceGroup(-1119914076)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(-1119914075)
                    val actionChanged = ((dirty and 0xe000) == 16384) or composer.changedInstance(message)
                    var remembered = composer.rememberedValue()
                    if (actionChanged || remembered === emptyMarker) {
                        remembered = MessageClick(onAction, message, 7)
                        composer.updateRememberedValue(remembered)
                    }
                    LabelChips.labelChip(0, composer, remembered as () -> Any?, scrollModifier, extraLabel)
                    composer.endGroup(false)
                }
                val contentColorKey = ContentLocals.CONTENT_COLOR
                CompositionProviders.provide(
                    CommonHelpers.provideColor((composer.consume(ThemeLocals.COLORS) as AppColors).palette.textPrimary, contentColorKey),
                    StateHelpers.rememberLambda(
                        -379347591,
                        ActionBarContent(config, isStreamingRenderer, onAction, message, settings, isStreaming, onLongAction, onDismiss, renderer, options, scrollModifier),
                        composer,
                    ),
                    composer, 56,
                )
                composer.endGroup(true)
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = ActionBarRestart(message, settings, isStreaming, config, onAction, onLongAction, onDismiss, renderer, modifier, options, changed)
            }
        }

        @JvmStatic
        fun outlinedChip(changed: Int, composer: UiComposer, onClick: () -> Any?, modifier: UiModifier) {
            composer.startRestartGroup(231117451)
            val dirty: Int = if ((changed and 6) == 0) {
                (if (composer.changedInstance(onClick)) 4 else 2) or changed
            } else {
                changed
            }
            val dirty2 = if ((changed and 0x30) == 0) dirty or (if (composer.changed(modifier)) 32 else 16) else dirty
            if (composer.shouldExecute(dirty2 and 1, (dirty2 and 0x13) != 18)) {
                val sizedModifier = SizeModifiers.heightRange(modifier, 36.0f, 0.0f, 2)
                val colorsLocal = ThemeLocals.COLORS
                val outline = ((composer.consume(colorsLocal) as AppColors).strokes.primary as StrokeColors).outline
                val pill = Shapes.PILL
                val borderedModifier = ModifierUtils.border(sizedModifier, 1.0f, outline, pill)
                val padding = Padding(12.0f, 6.0f, 12.0f, 6.0f)
                Widgets.textButton(
                    onClick, borderedModifier, false, pill,
                    ButtonColorDefaults.colors(0L, (composer.consume(colorsLocal) as AppColors).palette.primary, 0L, composer, 11),
                    padding, null, ChipContents.chipLabel, composer, (dirty2 and 0xe) or 0xc00000, 68,
                )
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = ChipRestart(onClick, modifier, changed, 0)
            }
        }

        @JvmStatic
        fun messageList(
            listState: MessageListState, target: ScrollTarget, settings: ChatSession, controller: ChatController,
            model: ChatModelRef, renderer: ResponseRenderer, padding: PaddingSpec, composer: UiComposer, changed: Int,
        ) {
            composer.startRestartGroup(-2010118337)
            val boxScope = BoxContext.INSTANCE
            var dirty: Int = if ((changed and 6) == 0) {
                (if (composer.changed(boxScope)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(listState)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (if ((changed and 0x200) == 0) composer.changed(target) else composer.changedInstance(target)) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.changed(settings)) 2048 else 1024)
            }
            if ((changed and 0x6000) == 0) {
                dirty = dirty or (if (if ((changed and 0x8000) == 0) composer.changed(controller) else composer.changedInstance(controller)) 16384 else 8192)
            }
            if ((0x30000 and changed) == 0) {
                dirty = dirty or (if (composer.changedInstance(model)) 131072 else 65536)
            }
            if ((0x180000 and changed) == 0) {
                dirty = dirty or (if (if ((0x200000 and changed) == 0) composer.changed(renderer) else composer.changedInstance(renderer)) 1048576 else 524288)
            }
            if ((0xc00000 and changed) == 0) {
                dirty = dirty or (if (composer.changed(padding)) 8388608 else 4194304)
            }
            val modifierBits = 0x6000000 and changed
            val empty = EmptyModifier.INSTANCE
            if (modifierBits == 0) {
                dirty = dirty or (if (composer.changed(empty)) 67108864 else 33554432)
            }
            if (composer.shouldExecute(dirty and 1, (0x2492493 and dirty) != 38347922)) {
                val networkStatus = StateHelpers.collectAsState(controller.networkStatus(), null, composer, 0, 7)
                val isIdle = networkStatus.getValue() as NetworkStatus == IdleStatus.INSTANCE
                val busy = !isIdle
                val scrollEvents = controller.scrollEvents()
                var rememberedScope = composer.rememberedValue()
                val emptyMarker = ComposerDefaults.EMPTY
                if (rememberedScope === emptyMarker) {
                    rememberedScope = EffectHelpers.rememberScope(EmptyCoroutineContext, composer)
                    composer.updateRememberedValue(rememberedScope)
                }
                val density = composer.consume(UiLocals.DENSITY) as DensityRef
                val haptics = composer.consume(UiLocals.HAPTICS) as HapticsRef
                val toastHost = composer.consume(ToastLocals.LOCAL) as ToastHost
                val viewConfig = composer.consume(UiLocals.VIEW_CONFIG) as ViewConfigRef
                val settingsScope = ComposeShortcuts.currentScope(composer, -1168520582, composer, 855681850)
                val settingsChanged = composer.changed(null) or composer.changed(settingsScope)
                var rememberedSettings = composer.rememberedValue()
                if (settingsChanged || rememberedSettings === emptyMarker) {
                    rememberedSettings = settingsScope.get(SettingsStore::class, null, null)
                    composer.updateRememberedValue(rememberedSettings)
                }
                composer.endGroup(false)
                composer.endGroup(false)
                val settingsStore = rememberedSettings as SettingsStore
                val accountScope = ComposeShortcuts.currentScope(composer, -1168520582, composer, 855681850)
                val nullChanged = composer.changed(null)
                val accountChanged = composer.changed(accountScope) or nullChanged
                var rememberedAccount = composer.rememberedValue()
                if (accountChanged || rememberedAccount === emptyMarker) {
                    rememberedAccount = accountScope.get(AccountStore::class, null, null)
                    composer.updateRememberedValue(rememberedAccount)
                }
                composer.endGroup(false)
                composer.endGroup(false)
                StateHelpers.collectAsState((rememberedAccount as AccountStore).quotaFlow, null, composer, 0, 7)
                val messages = listState.messages
                StateHelpers.collectAsState(model.stateFlow, null, composer, 0, 7)
                val isStreamingRenderer = renderer is StreamingRenderer
                val isIndexed = target is IndexedScrollTarget
                val indexedTarget: IndexedScrollTarget? = if (isIndexed) {
                    target as IndexedScrollTarget
                } else {
                    null
                }
                val highlight: HighlightInfo? = if (indexedTarget != null) {
                    indexedTarget.highlight
                } else {
                    null
                }
                val targetIndex: Int? = if (isIndexed) {
                    (target as IndexedScrollTarget).index
                } else {
                    null
                }
                val screenHeight = WindowMetrics.screenHeight(composer)
                var rememberedOffset = composer.rememberedValue()
                if (rememberedOffset === emptyMarker) {
                    val initialOffset: Int
                    if (targetIndex == null) {
                        initialOffset = 0
                    } else {
                        val bottom = padding.bottom()
                        initialOffset = -density.roundToPx(screenHeight - (padding.top() + bottom)) / 8
                    }
                    rememberedOffset = initialOffset
                    composer.updateRememberedValue(rememberedOffset)
                }
                val scrollOffset = (rememberedOffset as Number).toInt()
                val lazyState = ListStates.rememberListState(targetIndex ?: (messages.size + 1), scrollOffset, composer, 48, 0)
                val conversationId = listState.conversationId
                val saveKeys = arrayOfNulls<Any>(0)
                var rememberedInit = composer.rememberedValue()
                if (rememberedInit === emptyMarker) {
                    rememberedInit = SaveableInits.INITIAL
                    composer.updateRememberedValue(rememberedInit)
                }
                val restoredFlag = SaveableHelpers.rememberSaveable(saveKeys, rememberedInit as () -> Any?, composer, 48) as MutableState
                EffectHelpers.launchedEffectSingle(composer, InitialScroll(restoredFlag, conversationId, null, targetIndex, lazyState), conversationId)
                val listChanged = composer.changed(lazyState) or composer.changed(messages)
                val followChanged = composer.changedBoolean(busy) or listChanged
                var rememberedFollow = composer.rememberedValue()
                if (followChanged || rememberedFollow === emptyMarker) {
                    rememberedFollow = StateFactory.mutableStateOf(false)
                    composer.updateRememberedValue(rememberedFollow)
                }
                val followFlag = rememberedFollow as MutableState
                val syncChanged = composer.changedInstance(scrollEvents) or composer.changed(followFlag) or composer.changed(lazyState) or ((dirty and 0x1c00) == 2048)
                var rememberedSync = composer.rememberedValue()
                if (syncChanged || rememberedSync === emptyMarker) {
                    rememberedSync = LoginFlowTask(scrollEvents, followFlag, lazyState, settings, null, 12)
                    composer.updateRememberedValue(rememberedSync)
                }
                EffectHelpers.launchedEffectTriple(lazyState, scrollEvents, followFlag, rememberedSync as (UiComposer, Int) -> Unit, composer)
                var rememberedDp = composer.rememberedValue()
                if (rememberedDp === emptyMarker) {
                    rememberedDp = DpValue(18.0f)
                    composer.updateRememberedValue(rememberedDp)
                }
                val threshold = (rememberedDp as DpValue).value
                val thresholdKeys = arrayOf<Any?>(density, DpValue(threshold))
                val densityChanged = composer.changed(density)
                var rememberedCalc = composer.rememberedValue()
                if (densityChanged || rememberedCalc === emptyMarker) {
                    rememberedCalc = DensityCalc(density, threshold, 0)
                    composer.updateRememberedValue(rememberedCalc)
                }
                val thresholdState = SaveableHelpers.rememberSaveable(thresholdKeys, rememberedCalc as () -> Any?, composer, 0) as ThresholdState
                val thresholdValue = thresholdState.currentValue()
                val offsetChanged = ((0x1c00000 and dirty) == 8388608) or composer.changed(density) or composer.changedInt(thresholdValue)
                var rememberedBottomOffset = composer.rememberedValue()
                if (offsetChanged || rememberedBottomOffset === emptyMarker) {
                    rememberedBottomOffset = StateFactory.derivedStateOf(BottomOffsetCalc(density, padding, thresholdState, 11))
                    composer.updateRememberedValue(rememberedBottomOffset)
                }
                val bottomOffset = rememberedBottomOffset as StateValue
                val buttonHeightPx = density.toPx(48.0f)
                val thresholdValue2 = thresholdState.currentValue()
                val lazyChanged = composer.changed(lazyState)
                val atEndChanged = composer.changedInt(thresholdValue2) or lazyChanged
                var rememberedAtEnd = composer.rememberedValue()
                if (atEndChanged || rememberedAtEnd === emptyMarker) {
                    rememberedAtEnd = StateFactory.derivedStateOf(AtEndCalc(lazyState, 1))
                    composer.updateRememberedValue(rememberedAtEnd)
                }
                val atEnd = rememberedAtEnd as StateValue
                val thresholdValue3 = thresholdState.currentValue()
                val lazyChanged2 = composer.changed(lazyState)
                val scrolledAwayChanged = composer.changedInt(thresholdValue3) or lazyChanged2
                var rememberedScrolledAway = composer.rememberedValue()
                if (scrolledAwayChanged || rememberedScrolledAway === emptyMarker) {
                    rememberedScrolledAway = StateFactory.derivedStateOf(DensityCalc(lazyState, buttonHeightPx, 1))
                    composer.updateRememberedValue(rememberedScrolledAway)
                }
                val scrolledAway = rememberedScrolledAway as StateValue
                val revisionChanged = composer.changed(messages.revision())
                var rememberedLast = composer.rememberedValue()
                if (revisionChanged || rememberedLast === emptyMarker) {
                    rememberedLast = StateFactory.derivedStateOf(LastMessageCalc(messages, 1))
                    composer.updateRememberedValue(rememberedLast)
                }
                val lastMessage = rememberedLast as StateValue
                val lastValue = lastMessage.getValue() as ChatMessage?
                val contentState: (() -> Any?)?
                if (lastValue == null) {
                    composer.startReplaceGroup(1298320242)
                    composer.endGroup(false)
                    contentState = null
                } else {
                    composer.startReplaceGroup(1011712623)
                    contentState = SharedHelpers.rememberContentState(lastValue, composer)
                    composer.endGroup(false)
                }
                val contentChanged = composer.changed(contentState)
                var rememberedContent = composer.rememberedValue()
                if (contentChanged || rememberedContent === emptyMarker) {
                    rememberedContent = StateFactory.derivedStateOf(CallbackValue(16, contentState))
                    composer.updateRememberedValue(rememberedContent)
                }
                val lastContent = rememberedContent as StateValue
                val atEndValue = atEnd.getValue()
                val lastContentValue = lastContent.getValue()
                val effectChanged = composer.changed(atEnd) or composer.changed(lastContent) or composer.changed(followFlag)
                var rememberedEffect = composer.rememberedValue()
                if (effectChanged || rememberedEffect === emptyMarker) {
                    rememberedEffect = FollowScrollEffect(atEnd, lastContent, followFlag, null, 3)
                    composer.updateRememberedValue(rememberedEffect)
                }
                EffectHelpers.launchedEffectPair(atEndValue, lastContentValue, rememberedEffect as (UiComposer, Int) -> Unit, composer)
                val feedbackChanged = composer.changed(haptics) or composer.changed(followFlag) or
                    ((0xe000 and dirty) == 16384 || (dirty and 0x8000) != 0 && composer.changed(controller))
                var rememberedFeedback = composer.rememberedValue()
                if (feedbackChanged || rememberedFeedback === emptyMarker) {
                    rememberedFeedback = ScrollFeedback(followFlag, haptics)
                    composer.updateRememberedValue(rememberedFeedback)
                }
                val feedback = rememberedFeedback as ScrollFeedback
                if (isIdle) {
                    composer.startReplaceGroup(1299427873)
                    ScrollBehaviors.trackScroll(lazyState, (bottomOffset.getValue() as Number).toInt(), atEnd, lastMessage, composer, 0)
                    val remoteCache: ConcurrentHashMap<String, Any> = settingsStore.remoteCache
                    val storage: MMKV = settingsStore.storage
                    val scrollOneScreen: Boolean
                    if (storage.contains("kv_settings_sse_auto_scroll_one_screen")) {
                        scrollOneScreen = storage.decodeBool("kv_settings_sse_auto_scroll_one_screen")
                    } else if (remoteCache.containsKey("sse_auto_scroll_one_screen")) {
                        scrollOneScreen = remoteCache.get("sse_auto_scroll_one_screen") as Boolean
                    } else {
                        scrollOneScreen = storage.decodeBool("kv_remote_settings_sse_auto_scroll_one_screen", false)
                        remoteCache.put("sse_auto_scroll_one_screen", scrollOneScreen)
                        if (storage.contains("kv_remote_settings_id_sse_auto_scroll_one_screen")) {
                            SettingsSync.recordRemoteId(
                                storage, "kv_remote_settings_id_sse_auto_scroll_one_screen", settingsStore.remoteIds,
                                "sse_auto_scroll_one_screen",
                            )
                        }
                    }
                    if (scrollOneScreen) {
                        composer.startReplaceGroup(1299710469)
                        ScrollBehaviors.autoScrollOneScreen(lazyState, lastMessage, followFlag, lastContent, composer, 0)
                        composer.endGroup(false)
                    } else {
                        composer.startReplaceGroup(1300000319)
                        ScrollBehaviors.autoScrollToBottom(lazyState, lastMessage, followFlag, lastContent, composer, 0)
                        composer.endGroup(false)
                    }
                    val flagChanged = composer.changed(followFlag)
                    var rememberedReset = composer.rememberedValue()
                    if (flagChanged || rememberedReset === emptyMarker) {
                        rememberedReset = FlagReset(19, followFlag)
                        composer.updateRememberedValue(rememberedReset)
                    }
                    ScrollBehaviors.observeConversation(settings, rememberedReset as () -> Any?, composer, (dirty shr 9) and 0xe)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(1300444611)
                    composer.endGroup(false)
                }
                val idChanged = composer.changed(settings.id)
                var rememberedShown = composer.rememberedValue()
                if (idChanged || rememberedShown === emptyMarker) {
                    rememberedShown = LinkedHashSet<Any?>()
                    composer.updateRememberedValue(rememberedShown)
                }
                val shownItems = rememberedShown as MutableSet<*>
                CompositionProviders.provideAll(
                    arrayOf<ProvidedEntry>(
                        ResponseModeLocals.LOCAL.provides(renderer),
                        NetworkLocals.LOCAL.provides(networkStatus.getValue() as NetworkStatus),
                        ShownItemsLocals.LOCAL.provides(shownItems),
                    ),
                    StateHelpers.rememberLambda(
                        -1344787841,
                        MessageListContent(
                            isStreamingRenderer, controller, toastHost, renderer, haptics, viewConfig, padding, threshold, feedback,
                            listState, lazyState, highlight, settings, messages,
                        ),
                        composer,
                    ),
                    composer, 56,
                )
                if (isIdle) {
                    composer.startReplaceGroup(1301886607)
                    val showButton = scrolledAway.getValue() as Boolean
                    val atEndFlag = atEnd.getValue() as Boolean
                    val buttonModifier = LayoutUtils.padding(boxScope.align(empty, Alignments.BOTTOM_CENTER), padding)
                    val scrollChanged = composer.changed(lazyState) or composer.changed(followFlag)
                    var rememberedScroll = composer.rememberedValue()
                    if (scrollChanged || rememberedScroll === emptyMarker) {
                        rememberedScroll = ScrollToBottomAction(15, lazyState, followFlag)
                        composer.updateRememberedValue(rememberedScroll)
                    }
                    val scrollAction = rememberedScroll as () -> Any?
                    val readerChanged = composer.changed(lastContent)
                    var rememberedReader = composer.rememberedValue()
                    if (readerChanged || rememberedReader === emptyMarker) {
                        rememberedReader = StateReader(lastContent, 15)
                        composer.updateRememberedValue(rememberedReader)
                    }
                    ScrollButtons.scrollToBottomButton(scrollAction, showButton, atEndFlag, buttonModifier, 0, rememberedReader as () -> Any?, composer, 0, 16)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(1302280803)
                    composer.endGroup(false)
                }
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = MessageListRestart(listState, target, settings, controller, model, renderer, padding, changed, 2)
            }
        }

        @JvmStatic
        fun paddedColumn(padding: PaddingSpec, modifier: UiModifier?, scrollState: ScrollStateRef?, content: ComposableBlock, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(-563086405)
            val dirty: Int = if ((changed and 6) == 0) {
                (if (composer.changed(padding)) 4 else 2) or changed
            } else {
                changed
            }
            var dirty2 = dirty or 0x30
            if ((changed and 0x180) == 0) {
                dirty2 = dirty or 0xb0
            }
            if ((changed and 0xc00) == 0) {
                dirty2 = dirty2 or (if (composer.changedInstance(content)) 2048 else 1024)
            }
            val resolvedScroll: ScrollStateRef?
            val resolvedModifier: UiModifier?
            if (composer.shouldExecute(dirty2 and 1, (dirty2 and 0x493) != 1170)) {
                composer.startDefaults()
                val empty: UiModifier = EmptyModifier.INSTANCE
                val finalDirty: Int
                if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
                    composer.skipToGroupEnd()
                    resolvedScroll = scrollState
                    finalDirty = dirty2 and 0x380.inv()
                    resolvedModifier = modifier
                } else {
                    resolvedScroll = ScrollAndMenus.rememberScroll(composer)
                    finalDirty = dirty2 and 0x380.inv()
                    resolvedModifier = empty
                }
                composer.endDefaults()
                val outerModifier = LayoutUtils.padding(ScrollAndMenus.verticalScroll(resolvedModifier!!.then(SizeModifiers.FILL_MAX_WIDTH), resolvedScroll), padding)
                val centerHorizontally = Alignments.CENTER_HORIZONTALLY
                val arrangement = SharedUtils.CENTERED_ARRANGEMENT
                val outerPolicy = ColumnPolicies.columnPolicy(arrangement, centerHorizontally, composer, 48)
                val hash = composer.compoundKeyHash
                val keyHash = (hash xor (hash ushr 32)).toInt()
                val localMap = composer.currentLocalMap()
                val materialized = EffectHelpers.materialize(composer, outerModifier)
                val factory = NodeSetters.FACTORY
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                val measureSetter = NodeSetters.MEASURE_POLICY
                NodeUpdater.set(composer, measureSetter, outerPolicy)
                val localMapSetter = NodeSetters.LOCAL_MAP
                NodeUpdater.set(composer, localMapSetter, localMap)
                val boxedHash: Int = keyHash
                val keyHashSetter = NodeSetters.KEY_HASH
                NodeUpdater.setKeyHash(composer, boxedHash, keyHashSetter)
                val modifierHook = NodeSetters.MODIFIER_HOOK
                NodeUpdater.runHook(composer, modifierHook)
                val modifierSetter = NodeSetters.MODIFIER
                NodeUpdater.set(composer, modifierSetter, materialized)
                val innerModifier = SizeModifiers.widthRange(empty, 0.0f, Dimens.MAX_CONTENT_WIDTH, 1)
                val innerDirty = (finalDirty and 0x1c00) or 6
                val innerPolicy = ColumnPolicies.columnPolicy(arrangement, Alignments.START, composer, 0)
                val innerHash = composer.compoundKeyHash
                val innerKeyHash = (innerHash xor (innerHash ushr 32)).toInt()
                val innerLocalMap = composer.currentLocalMap()
                val innerMaterialized = EffectHelpers.materialize(composer, innerModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(composer, measureSetter, innerPolicy)
                NodeUpdater.set(composer, localMapSetter, innerLocalMap)
                ComposeShortcuts.applyKeyHash(innerKeyHash, composer, keyHashSetter, composer, modifierHook)
                NodeUpdater.set(composer, modifierSetter, innerMaterialized)
                val contentFlags: Int = ((innerDirty shr 6) and 0x70) or 6
                content.invokeWithScope(ColumnContext.INSTANCE, composer, contentFlags)
                composer.endGroup(true)
                composer.endGroup(true)
            } else {
                composer.skipToGroupEnd()
                resolvedModifier = modifier
                resolvedScroll = scrollState
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = ColumnRestart(padding, resolvedModifier, resolvedScroll, content, changed)
            }
        }

        @JvmStatic
        fun messageActions(
            message: ChatMessage, settings: ChatSession, isStreaming: Boolean, onAction: (Any?) -> Any?, onLongAction: (Any?) -> Any?,
            onDismiss: () -> Any?, renderer: ResponseRenderer, options: MessageOptions, accountStore: AccountStore?, composer: UiComposer, changed: Int,
        ) {
            composer.startRestartGroup(1608061562)
            val contentFlags: Int = 6
            val dirty = changed or (if (composer.changedInstance(message)) 4 else 2) or (if (composer.changed(settings)) 32 else 16) or
                (if (composer.changedBoolean(isStreaming)) 256 else 128) or (if (composer.changedInstance(onAction)) 2048 else 1024) or
                (if (composer.changedInstance(onLongAction)) 16384 else 8192) or (if (composer.changedInstance(onDismiss)) 131072 else 65536) or
                (if (composer.changed(renderer)) 1048576 else 524288) or (if (composer.changedInstance(options)) 67108864 else 33554432)
            val resolvedAccount: AccountStore?
            if (composer.shouldExecute(dirty and 1, (dirty and 0x12492493) != 306783378)) {
                composer.startDefaults()
                val emptyMarker = ComposerDefaults.EMPTY
                if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
                    composer.skipToGroupEnd()
                    resolvedAccount = accountStore
                } else {
                    val accountScope = ComposeShortcuts.currentScope(composer, -1168520582, composer, 855681850)
                    val accountChanged = composer.changed(null) or composer.changed(accountScope)
                    var rememberedAccount = composer.rememberedValue()
                    if (accountChanged || rememberedAccount === emptyMarker) {
                        rememberedAccount = accountScope.get(AccountStore::class, null, null)
                        composer.updateRememberedValue(rememberedAccount)
                    }
                    composer.endGroup(false)
                    composer.endGroup(false)
                    resolvedAccount = rememberedAccount as AccountStore
                }
                composer.endDefaults()
                var rememberedScope = composer.rememberedValue()
                if (rememberedScope === emptyMarker) {
                    rememberedScope = EffectHelpers.rememberScope(EmptyCoroutineContext, composer)
                    composer.updateRememberedValue(rememberedScope)
                }
                val coroutineScope = rememberedScope as CoroutineScope
                val copyLabel = Strings.stringResource(R.string.message_copy_label, composer)
                val clipboard = composer.consume(UiLocals.CLIPBOARD) as ClipboardRef
                val shareScope = ComposeShortcuts.currentScope(composer, -1168520582, composer, 855681850)
                val shareChanged = composer.changed(null) or composer.changed(shareScope)
                var rememberedShare = composer.rememberedValue()
                if (shareChanged || rememberedShare === emptyMarker) {
                    rememberedShare = shareScope.get(ShareService::class, null, null)
                    composer.updateRememberedValue(rememberedShare)
                }
                composer.endGroup(false)
                composer.endGroup(false)
                val shareService = rememberedShare as ShareService
                val colorsLocal = ThemeLocals.COLORS
                val buttonColors = ButtonColorDefaults.colors(0L, (composer.consume(colorsLocal) as AppColors).palette.textPrimary, 0L, composer, 11)
                val contentText = StateHelpers.collectAsState(message.contentFlow(), null, composer, 0, 7)
                val messageBits = dirty and 0xe
                val contentState = SharedHelpers.rememberContentState(message, composer)
                composer.startReplaceGroup(124964522)
                val textSource: () -> Any?
                if (message is UserMessage) {
                    composer.startReplaceGroup(-918463096)
                    val messageChanged = composer.changedInstance(message)
                    var remembered = composer.rememberedValue()
                    if (messageChanged || remembered === emptyMarker) {
                        remembered = MessageTextValue(message, 5)
                        composer.updateRememberedValue(remembered)
                    }
                    textSource = remembered as () -> Any?
                    composer.endGroup(false)
                } else {
                    if (message !is AssistantMessage) {
                        throw CommonHelpers.noBranchError(-168176398, composer, false)
                    }
                    composer.startReplaceGroup(-918377257)
                    val thinking = StateHelpers.collectAsState(message.thinkingFlow, null, composer, 0, 7)
                    val thinkingChanged = composer.changed(thinking)
                    var remembered = composer.rememberedValue()
                    if (thinkingChanged || remembered === emptyMarker) {
                        remembered = StateReader(thinking, 4)
                        composer.updateRememberedValue(remembered)
                    }
                    textSource = remembered as () -> Any?
                    composer.endGroup(false)
                }
                composer.endGroup(false)
                val visibilityChanged = ((dirty and 0x380) == 256) or composer.changed(contentState) or composer.changed(textSource)
                var rememberedVisibility = composer.rememberedValue()
                if (visibilityChanged || rememberedVisibility === emptyMarker) {
                    rememberedVisibility = StateFactory.derivedStateOf(ActionsVisibility(isStreaming, textSource, contentState, 0))
                    composer.updateRememberedValue(rememberedVisibility)
                }
                val actionsVisible = rememberedVisibility as StateValue
                val toastHost = composer.consume(ToastLocals.LOCAL) as ToastHost
                val empty = EmptyModifier.INSTANCE
                val rowModifier = SizeModifiers.heightRange(empty, 30.0f, 0.0f, 2)
                val rowPolicy = RowPolicies.rowPolicy(SpacedArrangement(16.0f, true, ArrangementAlignment(12)), Alignments.CENTER_VERTICALLY, composer, 54)
                val hash = composer.compoundKeyHash
                val keyHash = (hash xor (hash ushr 32)).toInt()
                val localMap = composer.currentLocalMap()
                val materialized = EffectHelpers.materialize(composer, rowModifier)
                val factory = NodeSetters.FACTORY
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                val measureSetter = NodeSetters.MEASURE_POLICY
                NodeUpdater.set(composer, measureSetter, rowPolicy)
                val localMapSetter = NodeSetters.LOCAL_MAP
                NodeUpdater.set(composer, localMapSetter, localMap)
                val boxedHash: Int = keyHash
                val keyHashSetter = NodeSetters.KEY_HASH
                NodeUpdater.setKeyHash(composer, boxedHash, keyHashSetter)
                val modifierHook = NodeSetters.MODIFIER_HOOK
                NodeUpdater.runHook(composer, modifierHook)
                val modifierSetter = NodeSetters.MODIFIER
                NodeUpdater.set(composer, modifierSetter, materialized)
                composer.startReplaceableGroup(-1168520582)
                val settingsScope = ScopeLocator.currentScope(composer)
                composer.startReplaceableGroup(855681850)
                val settingsChanged = composer.changed(null) or composer.changed(settingsScope)
                var rememberedSettings = composer.rememberedValue()
                if (settingsChanged || rememberedSettings === emptyMarker) {
                    rememberedSettings = settingsScope.get(SettingsStore::class, null, null)
                    composer.updateRememberedValue(rememberedSettings)
                }
                composer.endGroup(false)
                composer.endGroup(false)
                val settingsStore = rememberedSettings as SettingsStore
                val copyPadding = Padding(2.0f, 2.0f, 2.0f, 2.0f)
                val copyChanged = composer.changedInstance(message) or composer.changedInstance(coroutineScope) or composer.changedInstance(settingsStore) or
                    composer.changed(copyLabel) or composer.changedInstance(clipboard) or composer.changedInstance(toastHost) or composer.changedInstance(shareService)
                var rememberedCopy = composer.rememberedValue()
                if (copyChanged || rememberedCopy === emptyMarker) {
                    rememberedCopy = CopyMessageAction(message, coroutineScope, settingsStore, copyLabel, clipboard, toastHost, shareService, 0)
                    composer.updateRememberedValue(rememberedCopy)
                }
                Widgets.textButton(rememberedCopy as () -> Any?, null, false, null, buttonColors, copyPadding, null, ChipContents.copyContent, composer, 12779520, 78)
                val quota = StateHelpers.collectAsState(resolvedAccount!!.quotaFlow, null, composer, 0, 7)
                val phase = SharedHelpers.rememberContentState(message, composer).invoke() as ResponsePhase
                val versionChanged = composer.changedInt(message.version())
                var rememberedPhaseFlow = composer.rememberedValue()
                if (versionChanged || rememberedPhaseFlow === emptyMarker) {
                    rememberedPhaseFlow = renderer.stateFor(message)
                    composer.updateRememberedValue(rememberedPhaseFlow)
                }
                val phaseActive = StateHelpers.collectAsStateWith(rememberedPhaseFlow as Flow<Any?>, ResponseModeLocals.initialFor(phase), composer, 0).getValue() as Boolean
                val showQuotaContent = if (!isStreaming && (phaseActive || phase is FinishedPhase) && (quota.getValue() as QuotaInfo).remaining == 0) 1 else 0
                var rememberedLike = composer.rememberedValue()
                if (rememberedLike === emptyMarker) {
                    rememberedLike = StateFactory.derivedStateOf(StateReader(contentText, 8))
                    composer.updateRememberedValue(rememberedLike)
                }
                val likedState = rememberedLike as StateValue
                var rememberedDislike = composer.rememberedValue()
                if (rememberedDislike === emptyMarker) {
                    rememberedDislike = StateFactory.derivedStateOf(StateReader(contentText, 9))
                    composer.updateRememberedValue(rememberedDislike)
                }
                val dislikedState = rememberedDislike as StateValue
                val quotaContent = StateHelpers.rememberLambda(1845689209, ContentBlock(onLongAction, message, buttonColors, 6), composer)
                composer.startReplaceGroup(934000684)
                composer.endGroup(false)
                if (!isStreaming) {
                    composer.startReplaceGroup(934043464)
                    feedbackButtons(
                        message, likedState.getValue() as Boolean, dislikedState.getValue() as Boolean, toastHost, onAction, onDismiss, composer,
                        messageBits or 0x8c00 or ((dirty shl 6) and 0x70000) or ((dirty shl 3) and 0x380000),
                    )
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(934416332)
                    composer.endGroup(false)
                }
                if (showQuotaContent != 0) {
                    composer.startReplaceGroup(934462119)
                    quotaContent.invoke(composer, contentFlags)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(934497676)
                    composer.endGroup(false)
                }
                if (actionsVisible.getValue() as Boolean) {
                    composer.startReplaceGroup(934698587)
                    Spacers.spacer(composer, WeightElement(1.0f, true))
                    val menuItems = options.menuItems
                    val noMenu: Boolean = menuItems == null || menuItems.size == 0
                    val hasMenu = !noMenu
                    val versionCount = MessageUi.countFor(settings, message)
                    val versionLimit = options.versionLimit
                    val overLimit: Boolean = versionCount > (versionLimit ?: 5)
                    val moreColor: Long
                    if (overLimit) {
                        composer.startReplaceGroup(-246932932)
                        moreColor = (composer.consume(colorsLocal) as AppColors).palette.textDisabled
                        composer.endGroup(false)
                    } else {
                        composer.startReplaceGroup(-246930690)
                        moreColor = (composer.consume(colorsLocal) as AppColors).palette.textPrimary
                        composer.endGroup(false)
                    }
                    val moreColors = ButtonColorDefaults.colors(0L, moreColor, 0L, composer, 11)
                    val boxPolicy = BoxPolicies.boxPolicy(Alignments.TOP_START, false)
                    val boxHash = composer.compoundKeyHash
                    val boxKeyHash = (boxHash xor (boxHash ushr 32)).toInt()
                    val boxLocalMap = composer.currentLocalMap()
                    val boxMaterialized = EffectHelpers.materialize(composer, empty)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    NodeUpdater.set(composer, measureSetter, boxPolicy)
                    NodeUpdater.set(composer, localMapSetter, boxLocalMap)
                    ComposeShortcuts.applyKeyHash(boxKeyHash, composer, keyHashSetter, composer, modifierHook)
                    NodeUpdater.set(composer, modifierSetter, boxMaterialized)
                    val menuState = ScrollAndMenus.rememberMenuState(composer)
                    val menuChanged = composer.changed(menuState)
                    var rememberedDisposer = composer.rememberedValue()
                    if (menuChanged || rememberedDisposer === emptyMarker) {
                        rememberedDisposer = MenuDisposer(9, menuState)
                        composer.updateRememberedValue(rememberedDisposer)
                    }
                    EffectHelpers.disposableEffect(menuState, rememberedDisposer as (Any?) -> Any?, composer)
                    val morePadding = Padding(2.0f, 2.0f, 2.0f, 2.0f)
                    val moreChanged = composer.changedBoolean(overLimit) or ((dirty and 0x70) == 32) or composer.changedInstance(message) or
                        composer.changedInstance(shareService) or composer.changedBoolean(hasMenu) or composer.changed(menuState) or ((dirty and 0x1c00) == 2048)
                    var rememberedMore = composer.rememberedValue()
                    if (moreChanged || rememberedMore === emptyMarker) {
                        val moreAction = MoreMessageAction(overLimit, settings, message, shareService, hasMenu, menuState, onAction, 0)
                        composer.updateRememberedValue(moreAction)
                        rememberedMore = moreAction
                    }
                    Widgets.textButton(rememberedMore as () -> Any?, null, false, null, moreColors, morePadding, null, ChipContents.moreContent, composer, 12779520, 78)
                    if (!noMenu) {
                        composer.startReplaceGroup(2022443174)
                        var rememberedOffset = composer.rememberedValue()
                        if (rememberedOffset === emptyMarker) {
                            val zeroOffset = PopupPositioner.ZERO_OFFSET
                            rememberedOffset = StateFactory.mutableStateOf(PackedOffset(zeroOffset))
                            composer.updateRememberedValue(rememberedOffset)
                        }
                        val menuOffset = rememberedOffset as MutableState
                        var rememberedPositioner = composer.rememberedValue()
                        if (rememberedPositioner === emptyMarker) {
                            rememberedPositioner = PopupPositioner(OffsetCallback(2, menuOffset))
                            composer.updateRememberedValue(rememberedPositioner)
                        }
                        val positioner = rememberedPositioner as PopupPositioner
                        val dismissChanged = composer.changed(menuState)
                        var rememberedDismiss = composer.rememberedValue()
                        if (dismissChanged || rememberedDismiss === emptyMarker) {
                            rememberedDismiss = MenuDismiss(menuState, 1)
                            composer.updateRememberedValue(rememberedDismiss)
                        }
                        ScrollAndMenus.dropdownMenu(
                            menuState, null, rememberedDismiss as () -> Any?, (menuOffset.getValue() as PackedOffset).packed, positioner,
                            LayoutUtils.paddingOf(0.0f, 0.0f, 16.0f, 16.0f, 3), 0L, 0L, 0.0f, null, null,
                            StateHelpers.rememberLambda(1016859151, MessageMenuContent(message, settings, options, onAction, menuState, 3), composer),
                            composer, 221184, 48, 1986,
                        )
                        composer.endGroup(false)
                    } else {
                        composer.startReplaceGroup(2024349798)
                        composer.endGroup(false)
                    }
                    composer.endGroup(true)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(940004268)
                    composer.endGroup(false)
                }
                composer.endGroup(true)
            } else {
                composer.skipToGroupEnd()
                resolvedAccount = accountStore
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = MessageActionsRestart(message, settings, isStreaming, onAction, onLongAction, onDismiss, renderer, options, resolvedAccount, changed)
            }
        }

        @JvmStatic
        fun overlayOrRow(modifier: UiModifier, first: ((UiComposer, Int) -> Unit)?, second: ((UiComposer, Int) -> Unit)?, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(-244515547)
            val dirty = (if (composer.changed(modifier)) 4 else 2) or changed or (if (composer.changedInstance(first)) 32 else 16) or
                (if (composer.changedInstance(second)) 256 else 128)
            if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                if (first != null && second != null) {
                    composer.startReplaceGroup(-97702889)
                    var remembered = composer.rememberedValue()
                    if (remembered === ComposerDefaults.EMPTY) {
                        remembered = OverlayPolicies.STACKED
                        composer.updateRememberedValue(remembered)
                    }
                    val policy = remembered as BoxPolicy
                    val hash = composer.compoundKeyHash
                    val keyHash = ((hash ushr 32) xor hash).toInt()
                    val localMap = composer.currentLocalMap()
                    val materialized = EffectHelpers.materialize(composer, modifier)
                    val factory = NodeSetters.FACTORY
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    NodeUpdater.set(composer, NodeSetters.MEASURE_POLICY, policy)
                    NodeUpdater.set(composer, NodeSetters.LOCAL_MAP, localMap)
                    NodeUpdater.setKeyHash(composer, keyHash, NodeSetters.KEY_HASH)
                    NodeUpdater.runHook(composer, NodeSetters.MODIFIER_HOOK)
                    NodeUpdater.set(composer, NodeSetters.MODIFIER, materialized)
                    second.invoke(composer, (dirty shr 6) and 0xe)
                    first.invoke(composer, (dirty shr 3) and 0xe)
                    composer.endGroup(true)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(-97915673)
                    val rowPolicy = RowPolicies.rowPolicy(SharedUtils.START_ARRANGEMENT, Alignments.TOP, composer, 0)
                    val hash = composer.compoundKeyHash
                    val keyHash = ((hash ushr 32) xor hash).toInt()
                    val localMap = composer.currentLocalMap()
                    val materialized = EffectHelpers.materialize(composer, modifier)
                    val factory = NodeSetters.FACTORY
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    NodeUpdater.set(composer, NodeSetters.MEASURE_POLICY, rowPolicy)
                    NodeUpdater.set(composer, NodeSetters.LOCAL_MAP, localMap)
                    NodeUpdater.setKeyHash(composer, keyHash, NodeSetters.KEY_HASH)
                    NodeUpdater.runHook(composer, NodeSetters.MODIFIER_HOOK)
                    NodeUpdater.set(composer, NodeSetters.MODIFIER, materialized)
                    if (first == null) {
                        composer.startReplaceGroup(470065587)
                        composer.endGroup(false)
                    } else {
                        composer.startReplaceGroup(15163406)
                        UiUtils.alignedSlot((dirty shr 3) and 0xe, composer, first, false)
                    }
                    if (second == null) {
                        composer.startReplaceGroup(470102291)
                        composer.endGroup(false)
                    } else {
                        composer.startReplaceGroup(15164590)
                        UiUtils.alignedSlot((dirty shr 6) and 0xe, composer, second, false)
                    }
                    composer.endGroup(true)
                    composer.endGroup(false)
                }
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = OverlayRestart(modifier, first, second, changed, 1)
            }
        }

        @JvmStatic
        fun lazyPresenter(factory: () -> Any?, modifier: UiModifier, state: PresenterState, style: PresenterStyle, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(1055276397)
            val dirty = (if (composer.changedInstance(factory)) 4 else 2) or changed or (if (composer.changed(modifier)) 32 else 16) or
                (if (composer.changed(state)) 256 else 128) or (if (composer.changed(style)) 2048 else 1024)
            if (composer.shouldExecute(dirty and 1, (dirty and 0x493) != 1170)) {
                val latestFactory = StateFactory.rememberUpdated(factory, composer)
                Presenters.present(StateHelpers.rememberLambda(-933153643, PresenterContent(state, modifier, style, latestFactory, 1), composer), composer, 6)
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = PresenterRestart(factory, modifier, state, style, changed, 17)
            }
        }

        @JvmStatic
        fun feedbackButtons(
            message: ChatMessage, liked: Boolean, disliked: Boolean, toastHost: ToastHost, onAction: (Any?) -> Any?, onDismiss: () -> Any?,
            composer: UiComposer, changed: Int,
        ) {
            composer.startRestartGroup(-14661535)
            var dirty: Int = if ((changed and 6) == 0) {
                (if (composer.changedInstance(message)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changedBoolean(liked)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changedBoolean(disliked)) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.changedBoolean(false)) 2048 else 1024)
            }
            if ((changed and 0x6000) == 0) {
                dirty = dirty or (if (if ((changed and 0x8000) == 0) composer.changed(toastHost) else composer.changedInstance(toastHost)) 16384 else 8192)
            }
            if ((0x30000 and changed) == 0) {
                dirty = dirty or (if (composer.changedInstance(onAction)) 131072 else 65536)
            }
            if ((0x180000 and changed) == 0) {
                dirty = dirty or (if (composer.changedInstance(onDismiss)) 1048576 else 524288)
            }
            if (composer.shouldExecute(dirty and 1, (dirty and 0x92493) != 599186)) {
                composer.startReplaceGroup(1310795389)
                val colorsLocal = ThemeLocals.COLORS
                var checkedContent = (composer.consume(colorsLocal) as AppColors).palette.textPrimary
                val uncheckedContent = (composer.consume(colorsLocal) as AppColors).palette.textPrimary
                val transparent = ColorUtils.TRANSPARENT
                if ((0x1d and 2) != 0) {
                    checkedContent = (composer.consume(ThemeLocals.COLORS) as AppColors).palette.textSecondary
                }
                val disabledContainer = ColorUtils.withAlpha(Math.min(0.45f, ColorUtils.alphaOf(transparent)), transparent)
                val disabledContent = ColorUtils.withAlpha(0.45f, checkedContent)
                val activeContent = if ((0x1d and 0x20) != 0) checkedContent else uncheckedContent
                val toggleColors = ToggleColors(transparent, checkedContent, disabledContainer, disabledContent, transparent, activeContent)
                val likePadding = Padding(2.0f, 2.0f, 2.0f, 2.0f)
                val actionBits = 0x70000 and dirty
                val likeChanged = (actionBits == 131072) or composer.changedInstance(message) or ((dirty and 0x70) == 32)
                val toastBits = 0xe000 and dirty
                val likeChanged2 = likeChanged or (toastBits == 16384 || (dirty and 0x8000) != 0 && composer.changedInstance(toastHost))
                var rememberedLike = composer.rememberedValue()
                val emptyMarker = ComposerDefaults.EMPTY
                if (likeChanged2 || rememberedLike === emptyMarker) {
                    rememberedLike = LikeClick(onAction, message, liked, toastHost)
                    composer.updateRememberedValue(rememberedLike)
                }
                Widgets.iconToggleButton(
                    liked, rememberedLike as (Any?) -> Any?, null, false, null, toggleColors, likePadding, null,
                    StateHelpers.rememberLambda(-2042357552, ToggleIcon(liked, 1), composer), composer,
                    ((dirty shr 3) and 0xe) or 0x6180000,
                )
                val dislikePadding = Padding(2.0f, 2.0f, 2.0f, 2.0f)
                val dislikeChanged = ((0x380000 and dirty) == 1048576) or ((dirty and 0x380) == 256) or (actionBits == 131072) or composer.changedInstance(message) or
                    (toastBits == 16384 || (dirty and 0x8000) != 0 && composer.changedInstance(toastHost))
                var rememberedDislike = composer.rememberedValue()
                if (dislikeChanged || rememberedDislike === emptyMarker) {
                    val dislikeClick = DislikeClick(disliked, onDismiss, onAction, message, toastHost)
                    composer.updateRememberedValue(dislikeClick)
                    rememberedDislike = dislikeClick
                }
                Widgets.iconToggleButton(
                    disliked, rememberedDislike as (Any?) -> Any?, null, false, null, toggleColors, dislikePadding, null,
                    StateHelpers.rememberLambda(2100052153, ToggleIcon(disliked, 2), composer), composer,
                    ((dirty shr 6) and 0xe) or 0x6180000,
                )
                composer.endGroup(false)
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = RestartBlock(message, liked, disliked, toastHost, onAction, onDismiss, changed)
            }
        }

        @JvmStatic
        fun toggleSwitch(
            checked: Boolean, onCheckedChange: ((Any?) -> Any?)?, modifier: UiModifier, enabled: Boolean, colors: SwitchColors,
            interactionSource: InteractionSource?, composer: UiComposer, changed: Int, defaults: Int,
        ) {
            composer.startRestartGroup(-263339167)
            var dirty = changed or (if (composer.changedBoolean(checked)) 4 else 2) or (if (composer.changedInstance(onCheckedChange)) 32 else 16) or
                (if (composer.changed(modifier)) 256 else 128) or 0x6c00 or (if (composer.changed(colors)) 131072 else 65536)
            val sourceDefault = defaults and 0x40
            var resolvedSource: InteractionSource?
            if (sourceDefault != 0) {
                dirty = dirty or 0x180000
                resolvedSource = interactionSource
            } else if ((changed and 0x180000) == 0) {
                resolvedSource = interactionSource
                dirty = dirty or (if (composer.changed(interactionSource)) 1048576 else 524288)
            } else {
                resolvedSource = interactionSource
            }
            var isEnabled = true
            if (composer.shouldExecute(dirty and 1, (0x92493 and dirty) != 599186)) {
                composer.startDefaults()
                if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
                    composer.skipToGroupEnd()
                    isEnabled = enabled
                } else if (sourceDefault != 0) {
                    resolvedSource = null
                }
                composer.endDefaults()
                val source: InteractionSource
                if (resolvedSource == null) {
                    composer.startReplaceGroup(1768604058)
                    val remembered = composer.rememberedValue()
                    source = (if (remembered === ComposerDefaults.EMPTY) ComposeShortcuts.newInteractionSource(composer) else remembered) as InteractionSource
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(334145757)
                    composer.endGroup(false)
                    source = resolvedSource
                }
                val toggleModifier: UiModifier = if (onCheckedChange != null) {
                    SharedUtils.toggleable(IndicationDefaults.DEFAULT, checked, source, null, isEnabled, RoleValue(2), onCheckedChange)
                } else {
                    EmptyModifier.INSTANCE
                }
                switchTrack(
                    SizeModifiers.wrapContent(modifier.then(toggleModifier)).then(SizeElement(52.0f, 32.0f, 52.0f, 32.0f, false)), checked, isEnabled,
                    colors, source, ShapeLocals.rememberShape(7, composer), composer,
                    ((dirty shl 3) and 0x70) or 0x180 or ((dirty shr 6) and 0x1c00) or 0x6000,
                )
            } else {
                composer.skipToGroupEnd()
                isEnabled = enabled
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = SwitchRestart(checked, onCheckedChange, modifier, isEnabled, colors, resolvedSource, changed, defaults)
            }
        }

        @JvmStatic
        fun switchTrack(
            modifier: UiModifier, checked: Boolean, enabled: Boolean, colors: SwitchColors, interactionSource: InteractionSource,
            thumbShape: Shape, composer: UiComposer, changed: Int,
        ) {
            composer.startRestartGroup(-670917213)
            var dirty: Int = if ((changed and 6) == 0) {
                (if (composer.changed(modifier)) 4 else 2) or changed
            } else {
                changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changedBoolean(checked)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changedBoolean(enabled)) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.changed(colors)) 2048 else 1024)
            }
            if ((changed and 0x6000) == 0) {
                dirty = dirty or (if (composer.changedInstance(null)) 16384 else 8192)
            }
            if ((0x30000 and changed) == 0) {
                dirty = dirty or (if (composer.changed(interactionSource)) 131072 else 65536)
            }
            if ((0x180000 and changed) == 0) {
                dirty = dirty or (if (composer.changed(thumbShape)) 1048576 else 524288)
            }
            if (composer.shouldExecute(dirty and 1, (0x92493 and dirty) != 599186)) {
                val trackColor = if (enabled) (if (checked) colors.checkedTrackColor else colors.uncheckedTrackColor) else (if (checked) colors.disabledCheckedTrackColor else colors.disabledUncheckedTrackColor)
                val thumbColor = if (enabled) (if (checked) colors.checkedThumbColor else colors.uncheckedThumbColor) else (if (checked) colors.disabledCheckedThumbColor else colors.disabledUncheckedThumbColor)
                val trackShape = ShapeLocals.rememberShape(7, composer)
                val trackModifier = Widgets.background(
                    ModifierUtils.border(modifier, 2.0f, if (enabled) (if (checked) colors.checkedBorderColor else colors.uncheckedBorderColor) else (if (checked) colors.disabledCheckedBorderColor else colors.disabledUncheckedBorderColor), trackShape),
                    trackColor, trackShape,
                )
                val trackPolicy = BoxPolicies.boxPolicy(Alignments.TOP_START, false)
                val keyHash = SharedUtils.currentKeyHash(composer)
                val localMap = composer.currentLocalMap()
                val materialized = EffectHelpers.materialize(composer, trackModifier)
                val factory = NodeSetters.FACTORY
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                val measureSetter = NodeSetters.MEASURE_POLICY
                NodeUpdater.set(composer, measureSetter, trackPolicy)
                val localMapSetter = NodeSetters.LOCAL_MAP
                NodeUpdater.set(composer, localMapSetter, localMap)
                val keyHashSetter = NodeSetters.KEY_HASH
                if (composer.inserting || composer.rememberedValue() != keyHash) {
                    CommonHelpers.updateKeyHash(keyHash, composer, keyHash, keyHashSetter)
                }
                val modifierSetter = NodeSetters.MODIFIER
                NodeUpdater.set(composer, modifierSetter, materialized)
                val empty = EmptyModifier.INSTANCE
                val centerStart = Alignments.CENTER_START
                val thumbModifier = Widgets.background(
                    Indications.indication(
                        BoxContext.INSTANCE.align(empty, centerStart).then(ThumbElement(interactionSource, checked, ThumbSizes.thumbSize(2, composer))),
                        interactionSource, ShapeFactory.rounded(4),
                    ),
                    thumbColor, thumbShape,
                )
                val thumbPolicy = BoxPolicies.boxPolicy(Alignments.CENTER, false)
                val thumbKeyHash = SharedUtils.currentKeyHash(composer)
                val thumbLocalMap = composer.currentLocalMap()
                val thumbMaterialized = EffectHelpers.materialize(composer, thumbModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(composer, measureSetter, thumbPolicy)
                NodeUpdater.set(composer, localMapSetter, thumbLocalMap)
                if (composer.inserting || composer.rememberedValue() != thumbKeyHash) {
                    CommonHelpers.updateKeyHash(thumbKeyHash, composer, thumbKeyHash, keyHashSetter)
                }
                NodeUpdater.set(composer, modifierSetter, thumbMaterialized)
                composer.startReplaceGroup(1236071411)
                composer.endGroup(false)
                composer.endGroup(true)
                composer.endGroup(true)
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = SwitchTrackRestart(modifier, checked, enabled, colors, interactionSource, thumbShape, changed)
            }
        }

        /** Runs [action] and, if it fails, attaches [cause] to the thrown error as suppressed. */
        @JvmStatic
        suspend fun awaitWithCause(collector: FlowCollector<Any?>, action: CompletionAction, cause: Throwable?) {
            try {
                action.invoke(collector, cause)
            } catch (e: Throwable) {
                if (cause != null && cause !== e) {
                    e.addSuppressed(cause)
                }
                throw e
            }
        }

        @JvmStatic
        fun adaptColorSpace(colorSpace: ColorSpaceRef): ColorSpaceRef {
            val referenceWhite = PlatformValues.REFERENCE_WHITE
            val adaptation = Adaptations.BRADFORD
            if (colorSpace.model == 12884901888L) {
                val rgb = colorSpace as RgbSpace
                val whitePoint = rgb.whitePoint
                if (!areColorSpacesEqual(whitePoint, referenceWhite)) {
                    val referenceXyz = referenceWhite.toXyz()
                    val transform = multiplyMatrix3x3(chromaticAdaptation(adaptation.matrix as FloatArray, whitePoint.toXyz(), referenceXyz), rgb.transform)
                    return RgbSpace(rgb.name, rgb.primaries, referenceWhite, transform, rgb.oetf, rgb.eotf, rgb.minValue, rgb.maxValue, rgb.transferParams, -1)
                }
            }
            return colorSpace
        }

        @JvmStatic
        fun chromaticAdaptation(matrix: FloatArray, srcWhitePoint: FloatArray, dstWhitePoint: FloatArray): FloatArray {
            transformVector3(matrix, srcWhitePoint)
            transformVector3(matrix, dstWhitePoint)
            val ratios = floatArrayOf(dstWhitePoint[0] / srcWhitePoint[0], dstWhitePoint[1] / srcWhitePoint[1], dstWhitePoint[2] / srcWhitePoint[2])
            val inverse = invertMatrix3x3(matrix)
            val r0 = ratios[0]
            val m00 = matrix[0] * r0
            val r1 = ratios[1]
            val m10 = matrix[1] * r1
            val r2 = ratios[2]
            return multiplyMatrix3x3(
                inverse,
                floatArrayOf(
                    m00, m10, matrix[2] * r2, matrix[3] * r0, matrix[4] * r1, matrix[5] * r2, r0 * matrix[6], r1 * matrix[7],
                    r2 * matrix[8],
                ),
            )
        }

        @JvmStatic
        fun closeFinally(closeable: AutoCloseable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    if (closeable is AutoCloseable) {
                        closeable.close()
                        return
                    }
                    if (closeable is ExecutorService) {
                        ExecutorUtils.shutdownAndWait(closeable)
                        return
                    }
                    if (closeable is TypedArray) {
                        closeable.recycle()
                        return
                    }
                    if (closeable is MediaMetadataRetriever) {
                        closeable.release()
                        return
                    }
                    if (closeable is MediaDrm) {
                        closeable.release()
                        return
                    }
                    if (closeable is DrmManagerClient) {
                        closeable.release()
                        return
                    }
                    if (closeable is ContentProviderClient) {
                        closeable.release()
                        return
                    }
                    Errors.unsupported()
                    return
                }
                try {
                    closeable.close()
                    return
                } catch (e: Throwable) {
                    cause.addSuppressed(e)
                    return
                }
            }
        }

        @JvmStatic
        fun areColorSpacesEqual(whitePoint: WhitePointRef, otherWhitePoint: WhitePointRef): Boolean {
            if (whitePoint === otherWhitePoint) return true;
            val epsilon = 0.001f;
            val xMatches = kotlin.math.abs(whitePoint.x - otherWhitePoint.x) < epsilon;
            val yMatches = kotlin.math.abs(whitePoint.y - otherWhitePoint.y) < epsilon;
            return xMatches && yMatches;
        }

        @JvmStatic
        fun entryMatches(map: Map<Any?, Any?>, entry: Map.Entry<*, *>): Boolean {
            val value = map.get(entry.key)
            if (value != null) {
                return value.equals(entry.value)
            }
            return entry.value == null && map.containsKey(entry.key)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun loadBuiltins(storage: LazyThreadSafetyMode, module: ModuleRef, stream: InputStream): BuiltInsFragment {
            val version: BuiltInsBinaryVersion
            val expected: BinaryVersion
            val packageProto: ProtoBuf.PackageFragment?
            try {
                version = SharedHelpers.readBinaryVersion(stream)
                expected = BuiltInsBinaryVersion.INSTANCE
                val minor = version.minor
                val major = version.major
                if (if (major == 0) expected.major == 0 && minor == expected.minor else major == expected.major && minor <= expected.minor) {
                    val registry = ExtensionRegistryLite.newInstance()
                    BuiltInsProtoBuf.registerAllExtensions(registry)
                    val parser = ProtoBuf.PackageFragment.PARSER
                    val input = CodedInputStream.newInstance(stream)
                    val message = parser.parsePartialFrom(input, registry) as MessageLite
                    try {
                        input.checkLastTagWas(0)
                    } catch (e: InvalidProtocolBufferException) {
                        e.unfinishedMessage = message
                        throw e
                    }
                    ParserBase.checkInitialized(message)
                    packageProto = message as ProtoBuf.PackageFragment
                } else {
                    packageProto = null
                }
            } catch (e: Throwable) {
                try {
                    throw e
                } finally {
                    closeFinally(stream, e)
                }
            }
            stream.close()
            if (packageProto == null) {
                throw UnsupportedOperationException(
                    "Kotlin built-in definition format version is not supported: expected " + expected + ", actual " + version + ". Please update Kotlin",
                )
            }
            return BuiltInsFragment(storage, module, packageProto, version)
        }

        @JvmStatic
        fun createCapturedIfNeeded(projection: ProjectionRef, parameter: TypeParamInfo?): ProjectionRef {
            if (parameter != null && projection.projectionKind() != 1) {
                if (parameter.variance() == projection.projectionKind()) {
                    if (projection.isStarProjection()) {
                        val storageManager = Storages.NO_LOCKS
                        val block = LazyTypeBlock(10, projection)
                        val lazyType = LazyType(storageManager, block)
                        return Projection(1, lazyType)
                    }
                    val type = projection.type()
                    return Projection(type)
                }
                val constructor = CapturedConstructor(projection)
                val attributes = TypeAttributes.EMPTY
                val captured = CapturedTypeRef(projection, constructor, false, attributes)
                return Projection(1, captured)
            }
            return projection
        }

        @JvmStatic
        fun createConnector(source: ColorSpaceRef, destination: ColorSpaceRef): ColorConnector {
            if (source === destination) {
                return IdentityConnector(source, source, 1)
            }
            if (source.model == 12884901888L && destination.model == 12884901888L) {
                return RgbConnector(source as RgbSpace, destination as RgbSpace)
            }
            return ColorConnector(source, destination, 0)
        }

        /** Resolves chip colors, replacing unspecified (16L) values with the cached theme defaults. */
        @JvmStatic
        fun textStyleDefaults(containerColor: Long, contentColor: Long, composer: UiComposer): ChipColorSet {
            val unspecified = ColorUtils.UNSPECIFIED
            val colors = (composer.consume(ToneLocals.LOCAL) as ToneColors)
            val defaults = colors.cachedChipColors ?: (ChipColorSet(
                ToneLocals.tone(colors, 26),
                ToneLocals.tone(colors, 10),
                ColorUtils.withAlpha(0.1f, ToneLocals.tone(colors, 18)),
                ColorUtils.withAlpha(0.38f, ToneLocals.tone(colors, 18)),
            ).also { colors.cachedChipColors = it })

            val container = if (containerColor != 16L) containerColor else defaults.containerColor
            val content = if (contentColor != 16L) contentColor else defaults.contentColor
            val disabledContainer = if (unspecified != 16L) unspecified else defaults.disabledContainerColor
            val disabledContent = if (unspecified == 16L) defaults.disabledContentColor else unspecified

            return ChipColorSet(container, content, disabledContainer, disabledContent)
        }

        @JvmStatic
        fun sizeClassOf(weight: FontWeightValue, style: Int): Int {
            val isBold = weight.weight >= FontWeightValue.BOLD.weight;
            val isItalic = style == 1;
            if (isItalic && isBold) return 3;
            if (isBold) return 1;
            return if (isItalic) 2 else 0;
        }
    }

    abstract fun onError(error: Throwable)

    abstract fun onSuccess(provider: ModelProvider)
}
