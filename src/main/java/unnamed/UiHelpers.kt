/*
 * Holds an abstract Intent contract together with a companion object of shared helpers that the
 * rest of the program calls statically. A subclass builds an Intent from an input and maps the
 * returned Intent and result code back to a value. The companion covers several areas: modifier
 * builders, animation-state copies, 4x4 float matrix products, and coroutine delays that run
 * delayDuration → toDelayMillis → delayMillis → delayOf. It also builds JSON error messages that
 * funnel through abbreviateAround, reads picture-compression settings, and caches and reports HTTP
 * responses. The rest are UI functions that all open a restart group, build nodes, and register a
 * restart lambda on exit. ChatInputPanel drives ScrollSync, FooterStateSync and TitleSync, and
 * every companion field is one instance shared by the whole process.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.os.SystemClock
import android.view.DragEvent
import android.view.View
import android.view.ViewParent

import androidx.compose.ui.platform.LocalContext

import com.deepseek.chatwk.R
import com.tencent.mmkv.MMKV

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import org.json.JSONException
import org.json.JSONObject
import org.koin.core.scope.Scope
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.flow.Flow
import kotlinx.io.Source
import kotlinx.io.readByteArray
import kotlin.math.roundToInt
import io.ktor.utils.io.readRemaining

/**
 * Subclasses supply createIntent and parseResult and may override getSynchronousResult; the
 * companion members do not depend on any instance of this class.
 */
public abstract class UiHelpers {

    /**
     * Returns null for every host and input unless a subclass overrides it, so by default no input
     * produces a result without going through an Intent.
     */
    public open fun getSynchronousResult(host: Context, input: Any?): SyncResult? {
        return null
    }

    /**
     * Builds the Intent for the given input; the host Context is passed so the subclass can
     * resolve components or resources from it.
     */
    public abstract fun createIntent(host: Context, input: Any?): Intent

    /**
     * Maps the Intent that came back, plus its result code, into the subclass's output value; a
     * null return is allowed by the signature.
     */
    public abstract fun parseResult(intent: Intent, resultCode: Int): Any?

    public companion object {
        @JvmField
        public val instance: EmptyMarker = EmptyMarker()
        // Four process-wide MemoizedComposable values, each built once from a lambda holder, a
        // false flag and a fixed integer key, so every reader shares the same instance rather than
        // allocating per call.
        @JvmField
        public val sharedCacheA: MemoizedComposable = MemoizedComposable(ComposableBodyLambda(14), false, -559977395)
        @JvmField
        public val sharedCacheB: MemoizedComposable = MemoizedComposable(ComposableContentLambda(14), false, 584896343)
        @JvmField
        public val sharedCacheC: MemoizedComposable = MemoizedComposable(ComposableContentLambda(15), false, -2042484544)
        @JvmField
        public val sharedCacheD: MemoizedComposable = MemoizedComposable(ComposableBlockLambda(13), false, 1379485778)

        // Built once with its constructor argument and shared by every caller through the
        // companion.
        @JvmField
        public val lockPool: PoolHolder = PoolHolder(8)
        @JvmField
        public val sharedQueue: QueueHolder = QueueHolder(14)
        // A single zero-length array that callers can reuse wherever an empty stack trace is
        // required, instead of allocating a new one each time.
        @JvmField
        public val emptyStackTrace: Array<StackTraceElement> = arrayOf()
        // A plain object with no fields; only its identity is meaningful, so every caller that
        // uses it refers to the same instance.
        @JvmField
        public val lock: Any = Any()

        // The padding element is chained after whatever the incoming modifier already holds, so
        // earlier elements keep their place ahead of it.
        @JvmStatic
        public fun withPadding(modifier: UiModifier, padding: PaddingSpec): UiModifier {
            return modifier.then(PaddingElement(padding))
        }

        @JvmStatic
        public fun windowInsetsPadding(modifier: UiModifier, insets: InsetsSpec): UiModifier {
            return modifier.then(InsetsPaddingElement(insets))
        }

        // Builds a new AnimState from an existing one, and mask picks which inputs are ignored.
        // With bit 1 set, the state's current value wins over the value argument. With bit 2 set,
        // the state's velocity wins over the velocity argument. For example, mask 3 yields a plain
        // copy, and mask 0 takes both value and velocity from the arguments. Converter, both
        // timestamps and the running flag are always carried over.
        @JvmStatic
        public fun copyAnimState(state: AnimState, value: Float, velocity: Float, mask: Int): AnimState {
            // The stored value is read as a Number and converted, so the state's value must be
            // numeric when bit 1 is set or the cast fails.
            val newValue: Float = if ((mask and 1) != 0) (state.valueState.value as Number).toFloat() else value
            val newVelocity: Float = if ((mask and 2) != 0) (state.velocity as FloatVector).value else velocity
            val lastFrame: Long = state.lastFrameNanos
            val finished: Long = state.finishedNanos
            val running: Boolean = state.running
            // The velocity is rewrapped in a new FloatVector rather than reusing the old vector
            // object.
            return AnimState(state.converter, newValue, FloatVector(newVelocity), lastFrame, finished, running)
        }

        // Pairs the key and the supplied factory with a fresh InitialValueFactory(19) instance
        // each time this is called.
        @JvmStatic
        public fun createKeyed(key: String, factory: (Any?) -> Any?): KeyedEntry {
            val initial = InitialValueFactory(19)
            return KeyedEntry(key, initial, factory)
        }

        // Suspends the caller for timeMillis, returning either Unit or the suspension marker. Zero
        // or negative values skip straight to Unit without creating a continuation.
        @JvmStatic
        public fun delayMillis(timeMillis: Long, frame: Continuation<Any?>): Any {
            if (timeMillis > 0L) {
                // The continuation is intercepted first, so the resume later happens through the
                // caller's dispatcher.
                val resume = CancellableResume(1, ContinuationUtils.intercepted(frame))
                resume.initCancellability()
                // Long.MAX_VALUE is never handed to the scheduler, so such a call stays suspended
                // until something else resumes or cancels it.
                if (timeMillis < Long.MAX_VALUE) {
                    delayOf(resume.context).scheduleResumeAfterDelay(timeMillis, resume)
                }
                // If the result is the suspension marker, it is passed up so the caller suspends.
                // Any other result means the wait already finished, and Unit is returned.
                val result: Any? = resume.getResult()
                if (result === COROUTINE_SUSPENDED) {
                    return result
                }
            }
            return Unit
        }

        // Converts the duration with toDelayMillis, then waits through delayMillis. A 1 ns
        // duration therefore waits 1 ms rather than 0.
        @JvmStatic
        public fun delayDuration(duration: Long, frame: SuspendFrameImpl): Any {
            val result: Any = delayMillis(toDelayMillis(duration), frame)
            if (result === COROUTINE_SUSPENDED) {
                return result
            }
            return Unit
        }

        // Returns the incoming flow unchanged when it is already a DistinctFlow built with the
        // same selector and equivalence. Both are compared by reference, so equal but separate
        // lambdas still produce a new wrapper. This keeps repeated calls from stacking identical
        // layers.
        @JvmStatic
        public fun distinctBy(flow: Flow<Any?>, keySelector: (Any?) -> Any?, equivalence: (Any?, Any?) -> Any?): DistinctFlow {
            if (flow is DistinctFlow) {
                if (flow.keySelector === keySelector && flow.equivalence === equivalence) {
                    return flow
                }
            }
            return DistinctFlow(flow, keySelector, equivalence)
        }

        // Dot product of a row of the left 4x4 matrix with a column of the right one.
        @JvmStatic
        public fun matrixDot(left: FloatArray, row: Int, right: FloatArray, column: Int): Float {
            // Both arrays are row-major with 16 entries. The row starts at row*4 in left, and the
            // column is read with stride 4 from right. For row 2 and column 1, this multiplies
            // left[8..11] by right[1], right[5], right[9] and right[13].
            val base: Int = row * 4
            val sum0: Float = left[base] * right[column]
            val sum1: Float = left[base + 1] * right[4 + column] + sum0
            val sum2: Float = left[base + 2] * right[8 + column] + sum1
            return left[base + 3] * right[12 + column] + sum2
        }

        // Converts a quality fraction to a whole percentage. For example, 0.85 gives 85. A reading
        // below 0 or above 1, such as 1.5, falls back to 80. Note that pictureQuality is read a
        // second time when the range check passes.
        @JvmStatic
        public fun compressQualityPercent(settings: AppSettings): Int {
            val quality: Float = settings.pictureQuality()
            if (0.0f <= quality && quality <= 1.0f) {
                return (settings.pictureQuality() * 100.0f).roundToInt()
            }
            return 80.0f.roundToInt()
        }

        // delayMillis uses this to find the scheduler that will resume a waiting continuation.
        @JvmStatic
        public fun delayOf(context: CoroutineContext): Delay {
            val element = context.get(ContinuationInterceptor)
            // This falls back to DefaultDelay when the context has no interceptor or its
            // interceptor does not also implement Delay.
            val scheduler: Delay? = if (element is Delay) element else null
            return scheduler ?: DefaultDelay.instance
        }

        // Returns the layout id only when the measurable's parent data is a LayoutIdData; any
        // other parent data, including null, yields null.
        @JvmStatic
        public fun layoutIdOf(measurable: LayoutMeasurable): Any? {
            val data: Any? = measurable.parentData()
            val idData: LayoutIdData? = if (data is LayoutIdData) data else null
            if (idData != null) {
                return idData.layoutId
            }
            return null
        }

        // Picks the picture format in three tiers. A locally stored key wins first, then a value
        // already held in the in-memory cache, then the remote setting with "jpg" as its default.
        // Only the exact string "webp" yields WEBP; every other value, null included, yields JPEG.
        @JvmStatic
        public fun pictureCompressFormat(settings: AppSettings): PictureFormat {
            val cache = settings.cache
            val kv: MMKV = settings.kv
            var format: String?
            if (kv.contains("kv_settings_picture_compress_format")) {
                // A stored null is replaced so the later comparison has a non-null string; it then
                // maps to JPEG.
                format = kv.decodeString("kv_settings_picture_compress_format")
                if (format == null) {
                    format = ""
                }
            } else if (cache.containsKey("picture_compress_format")) {
                // The cached entry is read as a nullable String. A null entry falls through to
                // JPEG.
                format = cache.get("picture_compress_format") as String?
            } else {
                // The fallback is written into the cache just below, so later calls take the
                // cheaper cache branch until the local key appears.
                format = kv.decodeString("kv_remote_settings_picture_compress_format", "jpg")
                if (format == null) {
                    format = "jpg"
                }
                cache.put("picture_compress_format", format)
                // The remote-setting usage is recorded only when the remote id key exists, and
                // only on this first uncached read.
                if (kv.contains("kv_remote_settings_id_picture_compress_format")) {
                    MmkvUtils.recordRemoteSetting(kv, "kv_remote_settings_id_picture_compress_format", settings.settingsTag, "picture_compress_format")
                }
            }
            if (format == "webp") {
                return PictureFormat.WEBP
            }
            return PictureFormat.JPEG
        }

        // Packs the drag position's x and y into one long.
        @JvmStatic
        public fun dragPosition(drag: DragEventWrapper): Long {
            val event: DragEvent = drag.event
            val x: Float = event.x
            val y: Float = event.y
            // x's raw float bits fill the high 32 bits and y's the low 32. The mask on y keeps its
            // sign bit from spreading into the high half. For example, x = 1.0f (bits 0x3F800000)
            // and y = 2.0f (bits 0x40000000) pack to 0x3F80000040000000.
            return (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
        }

        // Reports a trailing comma through the reader and never returns normally.
        @JvmStatic
        public fun trailingCommaError(reader: JsonTokenReader, entity: String) {
            val message: String = "Trailing comma before the end of JSON " + entity
            // The offset passed is one before the cursor, which points at the character the reader
            // has just passed.
            reader.failAt(
                reader.cursor - 1,
                message,
                "Trailing commas are non-complaint JSON and not allowed by default. Use 'allowTrailingComma = true' in 'Json {}' builder to support them.",
            )
            // This throw is reached only if failAt returns, so callers can treat the method as
            // always throwing.
            throw NullPointerException()
        }

        // Delegates with the entity name "object", which makes the message read "Trailing comma
        // before the end of JSON object".
        @JvmStatic
        public fun objectTrailingCommaError(reader: JsonTokenReader) {
            trailingCommaError(reader, "object")
            throw NullPointerException()
        }

        // Reports whether this node starts its own lookahead scope.
        @JvmStatic
        public fun hasOwnLookahead(node: UiNode): Boolean {
            if (node.lookaheadRoot != null) {
                val parent: UiNode? = node.parentNode()
                // True when the node has a lookahead root and either its parent has none
                // (including when there is no parent) or the node's layout state is detached. A
                // node without a lookahead root always returns false.
                if ((if (parent != null) parent.lookaheadRoot else null) == null || node.layoutState.detached) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        public fun layoutId(id: Any): UiModifier {
            return LayoutIdElement(id)
        }

        // Shortens long text for error messages. Text under 200 characters is always returned
        // whole. For longer text, an index other than -1 keeps a window from index-30 to index+30,
        // while -1 keeps only the last 60 characters behind a "....." prefix.
        @JvmStatic
        internal fun abbreviateAround(text: CharSequence, index: Int): CharSequence {
            // With 300 characters and index 100, the result is "....." + characters 70..129 +
            // ".....". With index 10, the start is -20, so there is no prefix, and the slice is
            // 0..40 followed by ".....".
            if (text.length >= 200 && index != -1) {
                val startIndex: Int = index - 30
                val endIndex: Int = index + 30
                // The marker is added only when the window was actually cut at that end, so a
                // window touching the start or end shows no dots on that side.
                val prefix: String = if (startIndex <= 0) "" else "....."
                val suffix: String = if (endIndex >= text.length) "" else "....."
                val builder: StringBuilder = StringBuilder(prefix)
                return builder
                    .append(
                        text.subSequence(startIndex.coerceAtLeast(0), endIndex.coerceAtMost(text.length))
                            .toString(),
                    )
                    .append(suffix)
                    .toString()
            }
            // Reached only for long text with index -1 or short text; short text of any index is
            // returned unchanged.
            if (text.length < 200 || index != -1) {
                return text
            }
            // For 250 characters this keeps characters 190..249, behind the "....." prefix.
            val startIndex2: Int = text.length - 60
            if (startIndex2 <= 0) {
                return text
            }
            val tail: String = text.subSequence(startIndex2, text.length).toString()
            return "....." + tail
        }

        @JvmStatic
        public fun withCallback(modifier: UiModifier, callback: (Any?) -> Any?): UiModifier {
            return modifier.then(CallbackElement(callback))
        }

        // Replaces target with the 4x4 product other * target.
        @JvmStatic
        public fun timesAssign(target: FloatArray, other: FloatArray) {
            // Computes other * target, with every product held in a temporary before any entry of
            // target is written. target is also an input, so writing m00 into target[0] early
            // would corrupt the later dots that still read column 0.
            val m00: Float = matrixDot(other, 0, target, 0)
            val m01: Float = matrixDot(other, 0, target, 1)
            val m02: Float = matrixDot(other, 0, target, 2)
            val m03: Float = matrixDot(other, 0, target, 3)
            val m10: Float = matrixDot(other, 1, target, 0)
            val m11: Float = matrixDot(other, 1, target, 1)
            val m12: Float = matrixDot(other, 1, target, 2)
            val m13: Float = matrixDot(other, 1, target, 3)
            val m20: Float = matrixDot(other, 2, target, 0)
            val m21: Float = matrixDot(other, 2, target, 1)
            val m22: Float = matrixDot(other, 2, target, 2)
            val m23: Float = matrixDot(other, 2, target, 3)
            val m30: Float = matrixDot(other, 3, target, 0)
            val m31: Float = matrixDot(other, 3, target, 1)
            val m32: Float = matrixDot(other, 3, target, 2)
            val m33: Float = matrixDot(other, 3, target, 3)
            // The write-back follows the same row-major layout that matrixDot reads, row r at
            // indices r*4 to r*4+3.
            target[0] = m00
            target[1] = m01
            target[2] = m02
            target[3] = m03
            target[4] = m10
            target[5] = m11
            target[6] = m12
            target[7] = m13
            target[8] = m20
            target[9] = m21
            target[10] = m22
            target[11] = m23
            target[12] = m30
            target[13] = m31
            target[14] = m32
            target[15] = m33
        }

        // Nulls entries from fromIndex inclusive to toIndex exclusive. An empty or reversed range
        // leaves the array untouched, and indices outside the array throw on the first write.
        @JvmStatic
        public fun clearRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
            var index: Int = fromIndex
            while (index < toIndex) {
                array[index] = null
                index++
            }
        }

        // Sends a "http_bad_response_data" analytics event for a response whose body failed to
        // decode. put can throw JSONException, which is why the method declares it.
        @JvmStatic
        @Throws(JSONException::class)
        public fun reportBadResponse(info: HttpResponseInfo, description: String) {
            val path: String? = info.path
            val traceId: String? = info.traceId
            val cfRayId: String? = info.cfRayId
            val hwcRay: String? = info.hwcRay
            val clientTraceId: String? = info.clientTraceId
            val body: String? = info.body
            val servedBy: String? = info.servedBy
            // Path and trace id seed the object, and each remaining field is added one by one
            // under its own key.
            val json: JSONObject = JsonUtils.objectOf("http_request_path", path, "http_trace_id", traceId)
            // Status code, body size and content length are written as fixed constants here, not
            // read from info; only the string fields come from the response.
            json.put("http_status_code", 200)
            json.put("cf_ray_id", cfRayId)
            json.put("hwc_ray", hwcRay)
            json.put("http_client_trace_id", clientTraceId)
            json.put("http_response_body", body)
            json.put("http_response_body_size", 0)
            json.put("http_response_content_length", -1)
            json.put("http_served_by", servedBy)
            json.put("http_bad_response_data_type", "decodeError")
            json.put("description", description)
            // The event is tracked only after every field has been put, so a JSONException from
            // any put stops the report entirely.
            Analytics.track("http_bad_response_data", json)
        }

        // Builds three spring specs and attaches them as one element. Placement and exit use
        // identical arguments, and fade differs only in its second argument.
        @JvmStatic
        public fun animateItem(modifier: UiModifier, scope: ItemScope): UiModifier {
            val fadeSpec = CommonFns.spring(0.0f, 1400.0f, null, 5)
            val placementSpec = CommonFns.spring(0.0f, 1600.0f, null, 5)
            val exitSpec = CommonFns.spring(0.0f, 1600.0f, null, 5)
            // The element takes the specs in the order placement, fade, exit, which differs from
            // the order they are created in.
            return modifier.then(AnimateItemElement(placementSpec, fadeSpec, exitSpec))
        }

        // Creates a fresh float AnimState that is not running, with both timestamps set to
        // Long.MIN_VALUE. Setting bit 2 in mask forces the starting velocity to 0 regardless of
        // the velocity argument.
        @JvmStatic
        public fun newAnimState(value: Float, velocity: Float, mask: Int): AnimState {
            val startVelocity: Float = if ((mask and 2) != 0) 0.0f else velocity
            return AnimState(CommonDefs.floatConverter, value, FloatVector(startVelocity), Long.MIN_VALUE, Long.MIN_VALUE, false)
        }

        // Reads the whole response body into memory, builds a cache entry from the response
        // metadata and the given vary keys, stores it, and returns the same entry. The call
        // suspends while the body is drained.
        @JvmStatic
        public suspend fun saveResponse(saver: ResponseSaver, response: HttpResp, varyKeys: Map<*, *>): CachedEntry {
            val requestUrl = response.call().request().getUrl()
            // readRemaining consumes the response content, so the body cannot be read again from
            // this response after this point.
            val packet = response.content().readRemaining()
            val bytes: ByteArray = (packet as Source).readByteArray()
            val url = response.call().request().getUrl()
            val status = response.status()
            val requestTime = response.requestTime()
            val headers = response.headers()
            val version = response.version()
            val responseTime = response.responseTime()
            val expires = CommonFns.cacheExpires(response)
            val entry = CachedEntry(url, status, requestTime, responseTime, version, expires, headers, varyKeys, bytes)
            // The entry is stored under the request URL, and the stored entry is the one handed
            // back to the caller.
            saver.store(requestUrl, entry)
            return entry
        }

        // Draws a clickable text button: clip to the shape, make it clickable, pad it, then place
        // the content in a box whose text style carries the button color. When endRestartGroup
        // hands back a scope, the restart lambda reruns it with the same arguments.
        @JvmStatic
        public fun TextActionButton(
            onClick: () -> Any?,
            modifier: UiModifier,
            enabled: Boolean,
            shape: ShapeSpec,
            color: Long,
            style: TextStyleSpec,
            padding: PaddingValueSource,
            interaction: InteractionTracker,
            composer: UiComposer,
            changed: Int,
        ) {
            var isEnabled: Boolean = enabled
            composer.startRestartGroup(-1767067633)
            // Each argument's change check sets one of two bits in its own slot, the higher bit
            // when the argument changed. Slots with no check are filled from fixed constants.
            val bitFlag: Int = changed or (if (composer.changedInstance(onClick)) 4 else 2) or 0xd80 or
                (if (composer.changedLong(color)) 16384 else 8192) or
                (if (composer.changedValue(style)) 131072 else 65536) or 0xc80000
            val usedShape: ShapeSpec
            val usedPadding: PaddingValueSource
            val usedInteraction: InteractionTracker
            // The second argument is true when the masked bits differ from the fixed pattern. When
            // the composer declines, the whole body is skipped and the incoming shape, padding and
            // interaction are reused.
            if (composer.shouldExecute(bitFlag and 1, (0x2492493 and bitFlag) != 38347922)) {
                composer.startDefaults()
                // If bit 1 of changed is set and the defaults are still valid, the defaults group
                // is skipped and the passed-in values are kept.
                if ((changed and 1) != 0 && !composer.getDefaultsInvalid()) {
                    composer.skipToGroupEnd()
                    usedShape = shape
                    usedPadding = padding
                    usedInteraction = interaction
                } else {
                    // Defaults are a rectangle shape, padding of 16 and 10 on the horizontal and
                    // vertical edges, and a remembered interaction source that is created only
                    // when the slot is still empty.
                    usedShape = Shapes.rectangle
                    usedPadding = PaddingSpec(16.0f, 10.0f, 16.0f, 10.0f)
                    val remembered: Any? = composer.rememberedValue()
                    usedInteraction = (if (remembered === ComposerConsts.empty) ComposeShortcuts.rememberInteractionSource(composer) else remembered) as InteractionTracker
                    isEnabled = true
                }
                composer.endDefaults()
                // Clipping comes before clickable so the click area follows the shape, and padding
                // is applied last so it sits inside the clickable area.
                val clickable: UiModifier = PaddingModifiers.paddingValues(
                    ClickModifiers.clickable(ClipModifiers.clip(modifier, usedShape), isEnabled, null, usedInteraction, onClick, composer, 102),
                    usedPadding,
                )
                val policy = BoxPolicies.boxPolicy(Alignments.buttonContent, false)
                val keyHash: Long = composer.compositeKeyHash
                // Folds the 64-bit key hash into an int by xoring its high and low halves. For
                // example, 0x0000000100000002 becomes 3.
                val hash: Int = (keyHash xor (keyHash ushr 32)).toInt()
                val locals = composer.currentCompositionLocalMap()
                val materialized: UiModifier = ComposeUtils.materialize(composer, clickable)
                val factory = NodeSetters.nodeFactory
                // A node is created while the composer is inserting, and reused otherwise. The
                // setters then run in a fixed order: measure policy, locals, key hash, attach
                // hook, modifier. The other node-building functions here keep the same order.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(composer, NodeSetters.applyMeasurePolicy, policy)
                NodeUpdater.set(composer, NodeSetters.applyLocals, locals)
                NodeUpdater.updateKeyHash(composer, hash, NodeSetters.applyKeyHash)
                NodeUpdater.runHook(composer, NodeSetters.onNodeAttached)
                NodeUpdater.set(composer, NodeSetters.applyModifier, materialized)
                // When disabled, the color's own alpha is scaled by 0.4; a fully opaque color ends
                // up at alpha 0.4. Every other style field is left to the copy defaults.
                TextComposables.provideTextStyle(
                    TextStyleSpec.copy(
                        style,
                        if (!isEnabled) ColorOps.withAlpha(ColorOps.alphaOf(color) * 0.4f, color) else color,
                        0L, null, null, null, 0L, 0, 0, 0L, null, 0, 16777214,
                    ),
                    RuntimeFns.composableLambda(942709510, ContentLambda(11), composer),
                    composer,
                    48,
                )
                // Closes the node group opened by startReusableNode.
                composer.endGroup(true)
            } else {
                composer.skipToGroupEnd()
                usedShape = shape
                usedPadding = padding
                usedInteraction = interaction
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = TextButtonRestart(onClick, modifier, isEnabled, usedShape, color, style, usedPadding, usedInteraction, changed)
            }
        }

        // Reads one attribute from the Animation_Activity style and returns its resource id, or -1
        // when the attribute has no resource.
        @JvmStatic
        public fun resolveAttrResource(context: Context, attr: Int): Int {
            val array: TypedArray = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            val resourceId: Int = array.getResourceId(0, -1)
            // The TypedArray is recycled before returning, so it must not be read after this
            // point.
            array.recycle()
            return resourceId
        }

        // Shows a header text for a label and text, both pulled from the two source lambdas during
        // composition. The content is wrapped in the theme's primary text color and the body style
        // at 15 sp, medium weight, with a 24 sp centered line height.
        @JvmStatic
        public fun TextContent(
            labelSource: () -> Any?,
            textSource: () -> Any?,
            onClick: () -> Any?,
            modifier: UiModifier,
            composer: UiComposer,
            changed: Int,
        ) {
            composer.startRestartGroup(-51598200)
            val bitFlag: Int = changed or (if (composer.changedInstance(labelSource)) 4 else 2) or
                (if (composer.changedInstance(textSource)) 32 else 16) or
                (if (composer.changedInstance(onClick)) 256 else 128) or
                (if (composer.changedValue(modifier)) 2048 else 1024)
            // The sources are invoked only when this check passes, so a skipped recomposition does
            // not run them.
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x493) != 1170)) {
                // The label source must return a LabelValue, or this cast fails; its text may be
                // null.
                val label: String? = (labelSource.invoke() as LabelValue).text
                val text: String? = textSource.invoke() as String?
                val color: Long = (composer.consume(ThemeLocals.colors) as AppColors).text.primary
                // Theme colors and typography are read through the composer, so a change to either
                // makes this group read them again on its next run.
                val body = (composer.consume(TypographyLocals.current) as TextStyleSet).body
                val fontSize: Long = Units.sp(15)
                val lineHeight: Long = Units.sp(24)
                ContentProviders.provideColorAndStyle(
                    color,
                    TextStyleSpec.copy(body, 0L, fontSize, Weights.medium, null, null, 0L, 0, 0, lineHeight, LineHeightSpec(0, 0, LineHeightAlign.center), 0, 16121849),
                    RuntimeFns.composableLambda(1221155504, HeaderLambda(modifier, label, text, onClick, 1), composer),
                    composer,
                    384,
                )
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                // The restart lambda holds the original sources rather than their invoked values,
                // so a rerun reads them afresh.
                scope.block = HeaderLambda(labelSource, textSource, onClick, modifier, changed, 2)
            }
        }

        // Rounds a positive duration up to whole milliseconds and returns 0 for zero or negative
        // durations.
        @JvmStatic
        public fun toDelayMillis(duration: Long): Long {
            if (duration > 0L) {
                // Adding 999,999 ns before truncating rounds up. 1 ns becomes 1,000,000 ns, which
                // is 1 ms. Exactly 2 ms becomes 2,999,999 ns, which stays 2 ms.
                return DurationOps.inWholeMillis(DurationOps.plus(duration, RuntimeFns.durationOf(999999L, DurationUnit.NANOSECONDS)))
            }
            return 0L
        }

        // Renders a footer notice about token limits: a rounded box with the footer background,
        // holding a padded full-width column with one bold caption line and a spacer below it. The
        // text is chosen from the state.
        @JvmStatic
        public fun TokenLimitFooter(
            state: TokenLimitState,
            modifier: UiModifier,
            composer: UiComposer,
            changed: Int,
        ) {
            composer.startRestartGroup(963097764)
            val bitFlag: Int = changed or (if (composer.changedValue(state)) 4 else 2)
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x13) != 18)) {
                // The first two corner radii are 22 and the last two are 4, so two corners are
                // noticeably rounder than the other two.
                val shape = RoundedCornerShapes.rounded(22.0f, 22.0f, 4.0f, 4.0f)
                val colorsKey = ThemeLocals.colors
                // Background and content colors both come from the same footer palette, so they
                // change together with the theme.
                val background: UiModifier = BackgroundModifiers.background(
                    modifier,
                    ((composer.consume(colorsKey) as AppColors).footer.palette as SurfacePair).background,
                    shape,
                )
                val boxPolicy = BoxPolicies.boxPolicy(Alignments.footerBox, false)
                val keyHash: Long = composer.compositeKeyHash
                val hash: Int = (keyHash xor (keyHash ushr 32)).toInt()
                val locals = composer.currentCompositionLocalMap()
                val boxModifier: UiModifier = ComposeUtils.materialize(composer, background)
                val factory = NodeSetters.nodeFactory
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                val setPolicy = NodeSetters.applyMeasurePolicy
                NodeUpdater.set(composer, setPolicy, boxPolicy)
                val setLocals = NodeSetters.applyLocals
                NodeUpdater.set(composer, setLocals, locals)
                val setKeyHash = NodeSetters.applyKeyHash
                NodeUpdater.updateKeyHash(composer, hash, setKeyHash)
                val attachHook = NodeSetters.onNodeAttached
                NodeUpdater.runHook(composer, attachHook)
                val setModifier = NodeSetters.applyModifier
                NodeUpdater.set(composer, setModifier, boxModifier)
                val base: UiModifier = BaseModifier.instance
                val rowPadding: UiModifier = PaddingModifiers.paddingSymmetric(SizeModifiers.fillWidth(base, 1.0f), 14.0f, 10.0f)
                val rowAlignment = Alignments.footerRow
                val columnPolicy = ColumnPolicies.columnPolicy(Arrangements.tipColumn, rowAlignment, composer, 48)
                val columnKeyHash: Long = composer.compositeKeyHash
                val columnHash: Int = (columnKeyHash xor (columnKeyHash ushr 32)).toInt()
                val columnLocals = composer.currentCompositionLocalMap()
                val columnModifier: UiModifier = ComposeUtils.materialize(composer, rowPadding)
                // The inner column is a second reusable node nested inside the box. The factory
                // and setters are reused, and the key hash and attach hook go through
                // ComposeShortcuts.setKeyHash in one call.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(composer, setPolicy, columnPolicy)
                NodeUpdater.set(composer, setLocals, columnLocals)
                ComposeShortcuts.setKeyHash(columnHash, composer, setKeyHash, composer, attachHook)
                NodeUpdater.set(composer, setModifier, columnModifier)
                val text: String
                // newChatSuggested and tokensOverSize are matched by equals against shared
                // constants, and TokenLimitExceeded by type. Any other state throws, so a new
                // state kind needs its own branch here.
                if (state.equals(ChatLimitConstants.newChatSuggested)) {
                    text = TextResources.stringInGroup(composer, -1403365830, R.string.session_send_tip_new_chat, composer, false)
                } else if (!state.equals(SharedConstants.tokensOverSize)) {
                    if (state !is TokenLimitExceeded) {
                        throw Errors.unexpectedBranch(-1403369168, composer, false)
                    }
                    composer.startReplaceGroup(-1403356569)
                    // Only this branch formats with an argument, the exceeded count, and it sits
                    // in its own replace group.
                    text = ResourceUtils.formatted(R.string.file_token_exceeds, arrayOf<Any?>(state.count), composer)
                    composer.endGroup(false)
                } else {
                    text = TextResources.stringInGroup(composer, -1403361162, R.string.file_tokens_over_size, composer, false)
                }
                val caption = (composer.consume(TypographyLocals.current) as TextStyleSet).caption
                val fontSize: Long = Units.sp(14)
                val letterSpacing: Long = Units.sp(0)
                // The caption style becomes 14 sp, bold, with 0 letter spacing and an 18 sp line
                // height.
                val style = TextStyleSpec.copy(caption, 0L, fontSize, Weights.bold, null, null, letterSpacing, 3, 0, Units.sp(18), null, 0, 16613241)
                TextComposables.text(
                    text, base, ((composer.consume(colorsKey) as AppColors).footer.palette as SurfacePair).content,
                    null, 0L, null, 0L, null, 0L, 0, false, 0, 0, style, composer, 48, 0, 131064,
                )
                Spacers.spacer(composer, SizeModifiers.height(base, Dimens.footerGap))
                // The first endGroup closes the column node and the second closes the box node, in
                // reverse order of opening.
                composer.endGroup(true)
                composer.endGroup(true)
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = FooterRestart(state, modifier, changed, 18)
            }
        }

        // Hex form of the value without leading zeros.
        @JvmStatic
        public fun toHexString(value: Int): String {
            // Zero is handled here because stripping leading zeros from "00000000" would leave
            // nothing.
            if (value == 0) {
                return "0"
            }
            val digits: CharArray = CommonFns.hexDigits
            val chars = CharArray(8)
            // Each of the eight nibbles, from the top 4 bits down, maps through the hexDigits
            // table. The mask after each shift also keeps negative values working, so -1 gives
            // eight digits.
            chars[0] = digits[(value shr 28) and 0xf]
            chars[1] = digits[(value shr 24) and 0xf]
            chars[2] = digits[(value shr 20) and 0xf]
            chars[3] = digits[(value shr 16) and 0xf]
            chars[4] = digits[(value shr 12) and 0xf]
            chars[5] = digits[(value shr 8) and 0xf]
            chars[6] = digits[(value shr 4) and 0xf]
            chars[7] = digits[value and 0xf]
            var start = 0
            // Skips leading zero digits. 0x1A3 fills "000001a3" when the table holds lowercase
            // digits, and the result keeps the last three characters.
            while (start < 8 && chars[start] == '0') {
                start++
            }
            return chars.concatToString(start, 8)
        }

        // Draws one chat-session row with a tooltip menu, plus rename and delete dialogs that open
        // while their saved flags are true. The session title is collected from the session's
        // flow. Clicks and long clicks go to the caller, and menu choices come from menuFlow
        // through a launched effect. The restart lambda keeps every argument, including flag.
        @JvmStatic
        public fun SessionMenu(
            session: ChatSession,
            menuFlow: Flow<Any?>,
            selected: Boolean,
            onClick: () -> Any?,
            onLongClick: () -> Any?,
            tooltipState: ChatFlags,
            onRename: (Any?) -> Any?,
            onDelete: () -> Any?,
            onAction: (Any?) -> Any?,
            modifier: UiModifier,
            composer: UiComposer,
            flag: Int,
        ) {
            composer.startRestartGroup(2130537047)
            // Ten arguments each get a two-value slot in bitFlag, the higher bit meaning changed.
            // Later code tests single slots to decide whether a remembered lambda must be rebuilt.
            val bitFlag: Int = flag or (if (composer.changedValue(session)) 4 else 2) or
                (if (composer.changedInstance(menuFlow)) 32 else 16) or
                (if (composer.changedBoolean(selected)) 256 else 128) or
                (if (composer.changedInstance(onClick)) 2048 else 1024) or
                (if (composer.changedInstance(onLongClick)) 16384 else 8192) or
                (if (composer.changedValue(tooltipState)) 131072 else 65536) or
                (if (composer.changedInstance(onRename)) 1048576 else 524288) or
                (if (composer.changedInstance(onDelete)) 8388608 else 4194304) or
                (if (composer.changedInstance(onAction)) 67108864 else 33554432) or
                (if (composer.changedValue(modifier)) 536870912 else 268435456)
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x12492493) != 306783378)) {
                // The title starts as null until the flow emits; the rename dialog below treats a
                // null or blank title specially.
                val titleState: MutableState = RuntimeFns.collectAsState(session.titleFlow, null, composer, 0, 7)
                val colors: AppColors = composer.consume(ThemeLocals.colors) as AppColors
                val title = (composer.consume(TypographyLocals.current) as TextStyleSet).title
                val letterSpacing: Long = Units.sp(0)
                val fontSize: Long = Units.sp(16)
                val baseStyle = TextStyleSpec.copy(title, colors.text.tertiary, fontSize, null, null, null, letterSpacing, 0, 0, 0L, null, 0, 16777084)
                // Background priority is selected first, then a visible tooltip, then the default
                // color.
                val background: Long = if (selected) {
                    ((colors.selection.state as HighlightGroup).active as ColorToken).color
                } else if (tooltipState.isVisible()) {
                    colors.accent.color
                } else {
                    ColorOps.defaultValue
                }
                val titleStyle = TextStyleSpec.copy(baseStyle, colors.title.color, 0L, Weights.bold, null, null, 0L, 0, 0, 0L, null, 0, 16777210)
                val remembered: Any? = composer.rememberedValue()
                val empty = ComposerConsts.empty
                val interaction: InteractionTracker = (if (remembered === empty) ComposeShortcuts.rememberInteractionSource(composer) else remembered) as InteractionTracker
                var renameFactory: Any? = composer.rememberedValue()
                if (renameFactory === empty) {
                    renameFactory = InitialValueFactory(14)
                    composer.updateRememberedValue(renameFactory)
                }
                // Both dialog flags are saved across configuration changes. Their factories are
                // remembered once, so the same factory is handed to rememberSaveable on every run.
                val renameVisible: MutableState = SharedUtils.rememberSaveable(arrayOfNulls<Any>(0), renameFactory as () -> Any?, composer, 48) as MutableState
                var deleteFactory: Any? = composer.rememberedValue()
                if (deleteFactory === empty) {
                    deleteFactory = InitialValueFactory(15)
                    composer.updateRememberedValue(deleteFactory)
                }
                val deleteVisible: MutableState = SharedUtils.rememberSaveable(arrayOfNulls<Any>(0), deleteFactory as () -> Any?, composer, 48) as MutableState
                // The menu effect is rebuilt when menuFlow or either dialog-flag state object
                // changes, and it is relaunched keyed on menuFlow.
                val menuChanged: Boolean = composer.changedInstance(menuFlow) or composer.changedValue(renameVisible) or composer.changedValue(deleteVisible)
                var menuEffect: Any? = composer.rememberedValue()
                if (menuChanged || menuEffect === empty) {
                    menuEffect = SuspendEffect(menuFlow, renameVisible, deleteVisible, null, 26)
                    composer.updateRememberedValue(menuEffect)
                }
                ComposeUtils.launchEffect(composer, menuEffect as (Any?, Any?) -> Any?, menuFlow)
                val menuLabel: String = ResourceUtils.string(R.string.show_menu, composer)
                var longClick: Any? = composer.rememberedValue()
                // The onLongClick slot holds 16384 only when changedInstance reported a change and
                // flag adds nothing there. A stale wrapper would otherwise keep calling an old
                // callback.
                if ((0xe000 and bitFlag) == 16384 || longClick === empty) {
                    longClick = ClickLambda(20, onLongClick)
                    composer.updateRememberedValue(longClick)
                }
                val longClickSlot: () -> Any? = longClick as () -> Any?
                var click: Any? = composer.rememberedValue()
                // The same check for onClick, using its slot and the value 2048.
                if ((bitFlag and 0x1c00) == 2048 || click === empty) {
                    click = ClickLambda(21, onClick)
                    composer.updateRememberedValue(click)
                }
                // The row is clickable for both gestures and labelled with the show_menu string
                // for accessibility, then padded 10 horizontally.
                val rowModifier: UiModifier = PaddingModifiers.paddingSymmetricDefault(
                    GestureAndLists.combinedClickable(modifier, interaction, false, menuLabel, longClickSlot, null, click as () -> Any?, 412),
                    10.0f,
                    0.0f,
                    2,
                )
                val rowPolicy = RowPolicies.rowPolicy(Arrangements.menuRow, Alignments.menuRow, composer, 0)
                val keyHash: Long = composer.compositeKeyHash
                val hash: Int = (keyHash xor (keyHash ushr 32)).toInt()
                val locals = composer.currentCompositionLocalMap()
                val materialized: UiModifier = ComposeUtils.materialize(composer, rowModifier)
                val factory = NodeSetters.nodeFactory
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(composer, NodeSetters.applyMeasurePolicy, rowPolicy)
                NodeUpdater.set(composer, NodeSetters.applyLocals, locals)
                NodeUpdater.updateKeyHash(composer, hash, NodeSetters.applyKeyHash)
                NodeUpdater.runHook(composer, NodeSetters.onNodeAttached)
                NodeUpdater.set(composer, NodeSetters.applyModifier, materialized)
                val rippleKey = RippleLocals.current
                val ripple: RippleConfig? = composer.consume(rippleKey) as RippleConfig?
                val contentColor: Long = (composer.consume(ContentColorLocals.current) as ColorOps).packed
                val rippleChanged: Boolean = composer.changedValue(ripple)
                var rippleValue: Any? = composer.rememberedValue()
                if (rippleChanged || rippleValue === empty) {
                    // The ripple color comes from the provided ripple config when there is one,
                    // and from the current content color otherwise; its alpha is fixed at 0.06.
                    rippleValue = RippleConfig(if (ripple != null) ripple.color else contentColor, RippleAlpha(0.06f))
                    composer.updateRememberedValue(rippleValue)
                }
                LocalProviders.provide(
                    rippleKey.provides(rippleValue as RippleConfig),
                    RuntimeFns.composableLambda(1922499451, MenuRowContent(interaction, selected, tooltipState, background, titleStyle, baseStyle, titleState), composer),
                    composer,
                    56,
                )
                // The tooltip size starts at TooltipPositioner.initialSize, and the positioner
                // below reads it through a lambda so later size updates reach it.
                var sizeState: Any? = composer.rememberedValue()
                if (sizeState === empty) {
                    val initialSize: Long = TooltipPositioner.initialSize
                    sizeState = StateFlowFactory.mutableStateOf(SizeValue(initialSize))
                    composer.updateRememberedValue(sizeState)
                }
                val tooltipSize: MutableState = sizeState as MutableState
                var positionerValue: Any? = composer.rememberedValue()
                if (positionerValue === empty) {
                    // The positioner is remembered once with no keys, so it keeps referring to the
                    // first tooltipState and size state it saw.
                    positionerValue = TooltipPositioner(SizeLambda(16, tooltipSize), TooltipLambda(tooltipState, 2))
                    composer.updateRememberedValue(positionerValue)
                }
                val positioner: TooltipPositioner = positionerValue as TooltipPositioner
                val tooltipBits: Int = bitFlag and 0x70000
                var tooltipEffect: Any? = composer.rememberedValue()
                // The tooltip effect is rebuilt when the tooltipState slot holds 131072, that is,
                // when changedValue(tooltipState) reported a change, or when the slot is empty.
                if (tooltipBits == 131072 || tooltipEffect === empty) {
                    tooltipEffect = TooltipEffect(tooltipState, positioner, null, 28)
                    composer.updateRememberedValue(tooltipEffect)
                }
                val tooltipEffectCallback: (Any?, Any?) -> Any? = tooltipEffect as (Any?, Any?) -> Any?
                val tooltipFlags: Int = (bitFlag shr 15) and 0xe
                // The effect is keyed on both tooltipState and positioner, so changing either
                // relaunches it.
                ComposeUtils.launchEffect2(tooltipState, positioner, tooltipEffectCallback, composer)
                val size: Long = (tooltipSize.value as SizeValue).packed
                val tooltipPadding = PaddingModifiers.paddingSpec(0.0f, 8.0f, 1)
                var dismissTooltip: Any? = composer.rememberedValue()
                if (tooltipBits == 131072 || dismissTooltip === empty) {
                    dismissTooltip = TooltipLambda(tooltipState, 3)
                    composer.updateRememberedValue(dismissTooltip)
                }
                // The tooltip content gets the dialog flags so its menu items can open rename or
                // delete. The dismiss lambda shares the rebuild rule of the tooltip effect.
                SupportFns.tooltipBox(
                    tooltipState, null, dismissTooltip as () -> Any?, size, positioner, tooltipPadding, 0L, 0L, 0.0f, null, null,
                    RuntimeFns.composableLambda(-1569600403, TooltipContent(tooltipState, renameVisible, session, onAction, deleteVisible, 8), composer),
                    composer, tooltipFlags or 0x36000, 48, 1986,
                )
                // Closes the row node. The dialogs below are placed after it, outside the row.
                composer.endGroup(true)
                // Each dialog branch opens and closes a replace group even when hidden, so the
                // group structure stays stable as the flags flip.
                if (renameVisible.value as Boolean) {
                    composer.startReplaceGroup(-189918114)
                    val scope: CoroutineScope = composer.consume(ScopeLocals.current) as CoroutineScope
                    composer.startReplaceGroup(-1253048850)
                    val currentTitle: String? = titleState.value as String?
                    // A null or blank title falls back to session_init_title.
                    val dialogTitle: String = if (currentTitle.isNullOrBlank()) ResourceUtils.string(R.string.session_init_title, composer) else currentTitle
                    composer.endGroup(false)
                    val dismissChanged: Boolean = composer.changedValue(renameVisible)
                    var dismiss: Any? = composer.rememberedValue()
                    if (dismissChanged || dismiss === empty) {
                        dismiss = DismissLambda(22, renameVisible)
                        composer.updateRememberedValue(dismiss)
                    }
                    val dismissSlot: () -> Any? = dismiss as () -> Any?
                    val confirmChanged: Boolean = ((bitFlag and 0x380000) == 1048576) or composer.changedInstance(scope) or
                        ((bitFlag and 0xe) == 4) or composer.changedValue(titleState)
                    var confirm: Any? = composer.rememberedValue()
                    // The confirm lambda is rebuilt when the onRename slot shows a change, the
                    // coroutine scope changes, the session slot shows a change, or the title state
                    // object changes.
                    if (confirmChanged || confirm === empty) {
                        val rename = RenameLambda(onRename, scope, session, titleState, 8)
                        composer.updateRememberedValue(rename)
                        confirm = rename
                    }
                    RenameDialogs.renameDialog(dialogTitle, dismissSlot, confirm as (Any?) -> Any?, composer, 0)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(-189352085)
                    composer.endGroup(false)
                }
                // The delete dialog follows the same pattern as rename, with its own dismiss
                // lambda that clears deleteVisible.
                if (deleteVisible.value as Boolean) {
                    composer.startReplaceGroup(-189300284)
                    val scope: CoroutineScope = composer.consume(ScopeLocals.current) as CoroutineScope
                    val dismissChanged: Boolean = composer.changedValue(deleteVisible)
                    var dismiss: Any? = composer.rememberedValue()
                    if (dismissChanged || dismiss === empty) {
                        dismiss = DismissLambda(23, deleteVisible)
                        composer.updateRememberedValue(dismiss)
                    }
                    val dismissSlot: () -> Any? = dismiss as () -> Any?
                    val deleteChanged: Boolean = (bitFlag and 0x1c00000) == 8388608
                    val confirmChanged: Boolean = composer.changedInstance(scope) or deleteChanged or ((bitFlag and 0xe) == 4)
                    var confirm: Any? = composer.rememberedValue()
                    if (confirmChanged || confirm === empty) {
                        // The confirm lambda closes over onDelete, the current scope and the
                        // session, and is rebuilt when any of them is reported changed.
                        confirm = ConfirmLambda(onDelete, scope, session, 13)
                        composer.updateRememberedValue(confirm)
                    }
                    DialogParts.deleteDialog(dismissSlot, confirm as () -> Any?, composer, 0)
                    composer.endGroup(false)
                } else {
                    composer.startReplaceGroup(-188955285)
                    composer.endGroup(false)
                }
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = SessionMenuRestart(session, menuFlow, selected, onClick, onLongClick, tooltipState, onRename, onDelete, onAction, modifier, flag)
            }
        }

        // Always throws UnsupportedOperationException; it has no other outcome.
        @JvmStatic
        public fun unsupported() {
            throw UnsupportedOperationException()
        }

        // Draws the chat message list and wires its scrolling. It remembers list state,
        // user-scroll and drag flags, and two timers. It launches effects that react to dragging,
        // to arg and to incoming messages. It runs ScrollSync, FooterStateSync and TitleSync
        // against the same list state, then renders a lazy column whose content lambda gets the
        // derived command, saved state, edge info and footer state.
        @JvmStatic
        public fun ChatInputPanel(
            input: InputState,
            source: Flow<Any?>,
            scrollFlow: Flow<Any?>,
            titleFlow: Flow<Any?>,
            onLoadMore: (Any?) -> Any?,
            onFooterChange: (Any?) -> Any?,
            color: Long,
            modifier: UiModifier,
            onScrollEnd: () -> Any?,
            arg: String,
            onScrolled: () -> Any?,
            composer: UiComposer,
            flag: Int,
        ) {
            composer.startRestartGroup(2036530094)
            val bitFlag: Int = flag or (if (composer.changedValue(input)) 4 else 2) or
                (if (composer.changedInstance(source)) 32 else 16) or
                (if (composer.changedInstance(scrollFlow)) 256 else 128) or
                (if (composer.changedInstance(titleFlow)) 2048 else 1024) or
                (if (composer.changedInstance(onLoadMore)) 16384 else 8192) or
                (if (composer.changedInstance(onFooterChange)) 131072 else 65536) or
                (if (composer.changedLong(color)) 1048576 else 524288) or 0xc00000 or
                (if (composer.changedInstance(onScrollEnd)) 67108864 else 33554432) or
                (if (composer.changedValue(arg)) 536870912 else 268435456)
            val usedModifier: UiModifier
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x12492493) != 306783378)) {
                // The list state is shared with every helper below, so all of them observe and
                // move the same list.
                val listState: LazyListState = ListStates.rememberListState(0, 0, composer, 0, 3)
                val density: DensityInfo = composer.consume(UiLocals.density) as DensityInfo
                val inset: Float = InsetHelpers.bottomInset(composer)
                // The derived command is rebuilt when the input's current value changes; otherwise
                // the remembered derived state is reused.
                val inputChanged: Boolean = composer.changedValue(input.currentInput())
                var derived: Any? = composer.rememberedValue()
                val empty = ComposerConsts.empty
                if (inputChanged || derived === empty) {
                    derived = StateFlowFactory.derivedStateOf(InputDerived(input, 2))
                    composer.updateRememberedValue(derived)
                }
                val command: DerivedValue = derived as DerivedValue
                var textFactory: Any? = composer.rememberedValue()
                if (textFactory === empty) {
                    textFactory = InitialValueFactory(13)
                    composer.updateRememberedValue(textFactory)
                }
                // Saved across configuration changes. Its factory is remembered once, so
                // rememberSaveable sees the same factory on each run.
                val savedState: MutableState = SharedUtils.rememberSaveable(arrayOfNulls<Any>(0), textFactory as () -> Any?, composer, 48) as MutableState
                var timerValue: Any? = composer.rememberedValue()
                if (timerValue === empty) {
                    timerValue = ElapsedTimer(0L)
                    composer.updateRememberedValue(timerValue)
                }
                val timer: ElapsedTimer = timerValue as ElapsedTimer
                var scrolledValue: Any? = composer.rememberedValue()
                if (scrolledValue === empty) {
                    scrolledValue = StateFlowFactory.mutableStateOf(java.lang.Boolean.FALSE)
                    composer.updateRememberedValue(scrolledValue)
                }
                // scrolledByUser and dragging start false and are shared with the scroll
                // connection and the drag effect, so both read and write the same flags.
                val scrolledByUser: MutableState = scrolledValue as MutableState
                var draggingValue: Any? = composer.rememberedValue()
                if (draggingValue === empty) {
                    draggingValue = StateFlowFactory.mutableStateOf(java.lang.Boolean.FALSE)
                    composer.updateRememberedValue(draggingValue)
                }
                val dragging: MutableState = draggingValue as MutableState
                var connectionValue: Any? = composer.rememberedValue()
                if (connectionValue === empty) {
                    // The connection is remembered once with no keys and keeps the first flag
                    // states and timer.
                    connectionValue = ScrollConnection(scrolledByUser, dragging, timer)
                    composer.updateRememberedValue(connectionValue)
                }
                val connection: ScrollConnection = connectionValue as ScrollConnection
                val listChanged: Boolean = composer.changedValue(listState)
                var dragEffect: Any? = composer.rememberedValue()
                if (listChanged || dragEffect === empty) {
                    // The drag effect is keyed on listState and rebuilt only when the list state
                    // object changes.
                    dragEffect = SuspendEffect(listState, dragging, scrolledByUser, null, 27)
                    composer.updateRememberedValue(dragEffect)
                }
                ComposeUtils.launchEffect(composer, dragEffect as (Any?, Any?) -> Any?, listState)
                // The scroll effect is rebuilt when arg or input is reported changed, or when the
                // saved state, density, bottom inset or list state changes. It is launched keyed
                // on arg alone.
                val scrollChanged: Boolean = ((bitFlag and 0x70000000) == 536870912) or ((bitFlag and 0xe) == 4) or
                    composer.changedValue(savedState) or composer.changedValue(density) or composer.changedFloat(inset) or
                    composer.changedValue(listState)
                val rememberedScroll: Any? = composer.rememberedValue()
                val scrollEffect: Any?
                if (!scrollChanged && rememberedScroll !== empty) {
                    scrollEffect = rememberedScroll
                } else {
                    scrollEffect = InputScrollEffect(arg, input, density, listState, onScrolled, savedState, inset, null)
                    composer.updateRememberedValue(scrollEffect)
                }
                // Because the key is arg, a new arg value cancels the running effect and starts
                // the current one.
                ComposeUtils.launchEffect(composer, scrollEffect as (Any?, Any?) -> Any?, arg)
                var timerLambda: Any? = composer.rememberedValue()
                if (timerLambda === empty) {
                    timerLambda = TimerLambda(23, timer)
                    composer.updateRememberedValue(timerLambda)
                }
                val onTimer: () -> Any? = timerLambda as () -> Any?
                var dismissLambda: Any? = composer.rememberedValue()
                if (dismissLambda === empty) {
                    dismissLambda = DismissLambda(24, scrolledByUser)
                    composer.updateRememberedValue(dismissLambda)
                }
                val onUserScroll: () -> Any? = dismissLambda as () -> Any?
                val footerBits: Int = bitFlag and 0x70000
                var footerCallback: Any? = composer.rememberedValue()
                // The footer callback wrapper is rebuilt only when the onFooterChange slot holds
                // 131072, meaning it was reported changed.
                if (footerBits == 131072 || footerCallback === empty) {
                    footerCallback = CallbackLambda(onFooterChange, 7)
                    composer.updateRememberedValue(footerCallback)
                }
                // ScrollSync gets the source flow's change slot shifted to match its second
                // parameter, with constant bits filling its callback slots.
                ScrollSync(listState, source, onTimer, onUserScroll, footerCallback as () -> Any?, composer, (bitFlag and 0x70) or 0xd80)
                // The messages state starts at null until source emits.
                val messages: MutableState = RuntimeFns.collectAsState(source, null, composer, (bitFlag shr 3) and 0xe, 7)
                var footerValue: Any? = composer.rememberedValue()
                if (footerValue === empty) {
                    // The footer starts as FooterState.None and is updated only by the footer
                    // effect launched below.
                    footerValue = StateFlowFactory.mutableStateOf(FooterState.None)
                    composer.updateRememberedValue(footerValue)
                }
                val footerState: MutableState = footerValue as MutableState
                var footerTimerValue: Any? = composer.rememberedValue()
                if (footerTimerValue === empty) {
                    footerTimerValue = ElapsedTimer(0L)
                    composer.updateRememberedValue(footerTimerValue)
                }
                val footerTimer: ElapsedTimer = footerTimerValue as ElapsedTimer
                val currentMessages: MessageListState? = messages.value as MessageListState?
                val messagesChanged: Boolean = composer.changedValue(messages)
                var footerEffect: Any? = composer.rememberedValue()
                if (messagesChanged || footerEffect === empty) {
                    // The footer effect shares footerTimer and footerState with nothing else, and
                    // it is relaunched whenever the current messages value changes.
                    footerEffect = FooterStateEffect(messages, footerTimer, footerState, null)
                    composer.updateRememberedValue(footerEffect)
                }
                ComposeUtils.launchEffect(composer, footerEffect as (Any?, Any?) -> Any?, currentMessages)
                val footer: FooterState = footerState.value as FooterState
                // FooterStateSync reads the current footer value, so each footer change recomposes
                // it with the new state.
                FooterStateSync(listState, footer, composer, 0)
                var scrollDerived: Any? = composer.rememberedValue()
                if (scrollDerived === empty) {
                    // Both derived states are remembered without keys and read listState directly,
                    // so they follow list changes without being rebuilt.
                    scrollDerived = StateFlowFactory.derivedStateOf(ScrollDerived(listState, 5))
                    composer.updateRememberedValue(scrollDerived)
                }
                val atEdge: DerivedValue = scrollDerived as DerivedValue
                var pairDerived: Any? = composer.rememberedValue()
                if (pairDerived === empty) {
                    pairDerived = StateFlowFactory.derivedStateOf(PairDerived(20, listState, atEdge))
                    composer.updateRememberedValue(pairDerived)
                }
                val edgeInfo: DerivedValue = pairDerived as DerivedValue
                // TitleSync gets the current derived command value, cast to ScrollCommand, and
                // recomposes when that value changes.
                TitleSync(listState, titleFlow, command.value as ScrollCommand, composer, (bitFlag shr 6) and 0x70)
                val fill: UiModifier = SizeModifiers.fillSize
                // The decoration is drawn only while the list reports it is scrolled. The
                // nested-scroll connection sees scroll events before the list consumes them.
                val listModifier: UiModifier = NestedScrolls.nestedScroll(
                    if (listState.isScrolled()) CommonDefs.decorate(fill, DrawLambda(6, color)) else fill,
                    connection,
                    null,
                )
                val fling = FlingConfig(2.0f, true, ContentLambda(12))
                // The content lambda is rebuilt when onScrollEnd, onLoadMore, onFooterChange or
                // color are reported changed, when command, savedState or scrollFlow change, or
                // when the footer ordinal changes.
                val contentChanged: Boolean = ((bitFlag and 0xe000000) == 67108864) or composer.changedValue(command) or
                    composer.changedValue(savedState) or ((bitFlag and 0x380000) == 1048576) or composer.changedInstance(scrollFlow) or
                    ((bitFlag and 0xe000) == 16384) or (footerBits == 131072) or composer.changedInt(footer.ordinal)
                var content: Any? = composer.rememberedValue()
                if (contentChanged || content === empty) {
                    val listContent = ListContent(onScrollEnd, command, color, savedState, atEdge, edgeInfo, scrollFlow, onLoadMore, onFooterChange, footer)
                    composer.updateRememberedValue(listContent)
                    content = listContent
                }
                // The lazy column uses the decorated full-size modifier and the fling config, and
                // the remembered content lambda draws the items.
                GestureAndLists.lazyColumn(listModifier, listState, null, fling, null, null, false, null, content as (Any?) -> Any?, composer, 100687872, 236)
                usedModifier = BaseModifier.instance
            } else {
                composer.skipToGroupEnd()
                usedModifier = modifier
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = ChatInputRestart(input, source, scrollFlow, titleFlow, onLoadMore, onFooterChange, color, usedModifier, onScrollEnd, arg, onScrolled, flag)
            }
        }

        @JvmStatic
        public fun consumeInsets(modifier: UiModifier, insets: InsetsSpec): UiModifier {
            return modifier.then(InsetsConsumeElement(insets))
        }

        // Animates between footer states, labelled "FooterTransition". The state's ordinal drives
        // the change check, so two states with the same ordinal count as unchanged.
        @JvmStatic
        public fun FooterTransition(modifier: UiModifier, state: FooterState, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(1840224481)
            val bitFlag: Int = (if (composer.changedInt(state.ordinal)) 32 else 16) or changed
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x13) != 18)) {
                // The transition spec is remembered once and reused for every state change.
                var spec: Any? = composer.rememberedValue()
                if (spec === ComposerConsts.empty) {
                    spec = TransitionSpecLambda(12)
                    composer.updateRememberedValue(spec)
                }
                ComposeMath.animatedContent(
                    state, modifier, spec as (Any?) -> Any?, null, "FooterTransition", null, DialogParts.footerContent,
                    composer, ((bitFlag shr 3) and 0xe) or 0x1861b0, 40,
                )
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = FooterSyncRestart(modifier, state, changed, 2)
            }
        }

        // Shows an alert dialog with fixed title and text slots; dismissing calls onDismiss.
        @JvmStatic
        public fun ConfirmDialog(onConfirm: () -> Any?, onDismiss: () -> Any?, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(567624544)
            val bitFlag: Int = (if (composer.changedInstance(onConfirm)) 4 else 2) or changed or (if (composer.changedInstance(onDismiss)) 32 else 16)
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x13) != 18)) {
                val titleSlot = DialogSlots.title
                val textSlot = DialogSlots.text
                // The confirm wrapper is rebuilt when either callback's slot shows a change, so it
                // never calls a stale callback.
                val callbacksChanged: Boolean = ((bitFlag and 0x70) == 32) or ((bitFlag and 0xe) == 4)
                var confirm: Any? = composer.rememberedValue()
                if (callbacksChanged || confirm === ComposerConsts.empty) {
                    confirm = DialogConfirm(onDismiss, onConfirm, 2)
                    composer.updateRememberedValue(confirm)
                }
                // onDismiss is passed as the dialog's dismiss request, and the wrapper built above
                // is the confirm action.
                Dialogs.alertDialog(onDismiss, titleSlot, textSlot, null, 0L, null, null, confirm as (Any?) -> Any?, composer, ((bitFlag shr 3) and 0xe) or 0x1b0, 120)
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = DialogRestart(onConfirm, onDismiss, changed, 1)
            }
        }

        // Shows a clickable intercom_entry text that opens support for userId. Bits of defaults
        // decide which arguments are replaced: bit 2 takes the color from the theme, and bit 4
        // resolves the launcher from the current Koin scope.
        @JvmStatic
        public fun IntercomEntry(
            modifier: UiModifier,
            color: Long,
            launcher: IntercomLauncher?,
            userId: String?,
            composer: UiComposer,
            changed: Int,
            defaults: Int,
        ) {
            var textColor: Long = color
            composer.startRestartGroup(-683840645)
            val withModifier: Int = changed or 6
            // When bit 2 of defaults is set, the color argument is not checked at all, because it
            // is replaced below.
            val colorBits: Int = if ((defaults and 2) == 0 && composer.changedLong(textColor)) 32 else 16
            val withColor: Int = withModifier or colorBits
            val launcherBits: Int
            var usedLauncher: IntercomLauncher?
            if ((defaults and 4) == 0) {
                // With bit 4 clear, the passed launcher is checked for change. With bit 4 set, its
                // slot is marked unchanged, since the launcher is resolved later.
                usedLauncher = launcher
                launcherBits = if (composer.changedInstance(launcher)) 256 else 128
            } else {
                usedLauncher = launcher
                launcherBits = 128
            }
            val bitFlag: Int = withColor or launcherBits
            val usedModifier: UiModifier
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x493) != 1170)) {
                composer.startDefaults()
                val empty = ComposerConsts.empty
                if ((changed and 1) != 0 && !composer.getDefaultsInvalid()) {
                    composer.skipToGroupEnd()
                    usedModifier = modifier
                } else {
                    // The color is replaced by the theme's tertiary text color only while defaults
                    // are being computed.
                    if ((defaults and 2) != 0) {
                        textColor = (composer.consume(ThemeLocals.colors) as AppColors).text.tertiary
                    }
                    val base: UiModifier = BaseModifier.instance
                    // The launcher is resolved from the Koin scope and remembered, and it is
                    // looked up again only when the scope object changes.
                    if ((defaults and 4) != 0) {
                        val diScope: Scope = ComposeShortcuts.currentScope(composer, -1168520582, composer, 855681850)
                        val scopeChanged: Boolean = composer.changedValue(null) or composer.changedValue(diScope)
                        var resolved: Any? = composer.rememberedValue()
                        if (scopeChanged || resolved === empty) {
                            resolved = diScope.get(IntercomLauncher::class, null, null)
                            composer.updateRememberedValue(resolved)
                        }
                        composer.endGroup(false)
                        composer.endGroup(false)
                        usedLauncher = resolved as IntercomLauncher?
                    }
                    usedModifier = base
                }
                composer.endDefaults()
                val uriLauncher: UriLauncher? = composer.consume(UiLocals.uriLauncher) as UriLauncher?
                val context: Context? = composer.consume(LocalContext) as Context?
                val label: String = ResourceUtils.string(R.string.intercom_entry, composer)
                // 12 units of padding go on every side before the click modifier is applied, so
                // the padding is part of the tap area.
                val padded: UiModifier = PaddingModifiers.paddingAll(usedModifier, 12.0f)
                // The click lambda is rebuilt when the launcher, context or URI launcher changes.
                // userId is captured but does not trigger a rebuild.
                val clickChanged: Boolean = composer.changedInstance(usedLauncher) or composer.changedInstance(context) or composer.changedInstance(uriLauncher)
                var click: Any? = composer.rememberedValue()
                if (clickChanged || click === empty) {
                    val intercomClick = IntercomClick(userId, usedLauncher, context, uriLauncher, 6)
                    composer.updateRememberedValue(intercomClick)
                    click = intercomClick
                }
                TextComposables.text(
                    label,
                    ClickModifiers.clickable(padded, false, null, null, click as () -> Any?, composer, 127),
                    0L, null, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                    TextStyleSpec.copy(
                        (composer.consume(TypographyLocals.current) as TextStyleSet).body,
                        textColor, Units.sp(15), null, null, null, 0L, 3, 0, Units.sp(20), null, 0, 16613372,
                    ),
                    composer, 0, 0, 131068,
                )
            } else {
                composer.skipToGroupEnd()
                usedModifier = modifier
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = IntercomRestart(usedModifier, textColor, usedLauncher, userId, changed, defaults)
            }
        }

        // Keeps list scrolling in step with the footer state through one effect, keyed on the list
        // state and density.
        @JvmStatic
        public fun FooterStateSync(listState: LazyListState, state: FooterState, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(-1479744042)
            val bitFlag: Int = (if (composer.changedValue(listState)) 4 else 2) or changed or (if (composer.changedInt(state.ordinal)) 32 else 16)
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x13) != 18)) {
                val density: DensityInfo = composer.consume(UiLocals.density) as DensityInfo
                // rememberUpdated keeps the latest state in a holder, so the running effect sees
                // new states without being relaunched.
                val current: MutableState = StateFlowFactory.rememberUpdated(state, composer)
                val effectChanged: Boolean = composer.changedValue(current) or composer.changedValue(density) or ((bitFlag and 0xe) == 4)
                var effect: Any? = composer.rememberedValue()
                if (effectChanged || effect === ComposerConsts.empty) {
                    val scrollEffect = SuspendEffect(current, density, listState, null, 28)
                    composer.updateRememberedValue(scrollEffect)
                    effect = scrollEffect
                }
                // Changing listState or density cancels and restarts the effect.
                ComposeUtils.launchEffect2(listState, density, effect as (Any?, Any?) -> Any?, composer)
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = FooterSyncRestart(listState, state, changed, 1)
            }
        }

        // Builds a decode error whose message names the value and key and ends with the output's
        // tail, via abbreviateAround with -1. The offset of -1 leaves out the "at offset" prefix.
        @JvmStatic
        public fun specialFloatDecodeError(number: Number, key: String, output: String): JsonDecodeError {
            return jsonDecodingError(
                -1,
                "Unexpected special floating-point value " + number + " with key " + key +
                    ". By default, non-finite floating point values are prohibited because they do not conform JSON specification. It is possible to deserialize them using 'JsonBuilder.allowSpecialFloatingPointValues = true'\nCurrent output: " +
                    abbreviateAround(output, -1),
            )
        }

        // Same message as the decode variant but without a key, wrapped in an encode error.
        @JvmStatic
        public fun specialFloatEncodeError(number: Number, output: String): JsonEncodeError {
            return JsonEncodeError(
                "Unexpected special floating-point value " + number +
                    ". By default, non-finite floating point values are prohibited because they do not conform JSON specification. It is possible to deserialize them using 'JsonBuilder.allowSpecialFloatingPointValues = true'\nCurrent output: " +
                    abbreviateAround(output, -1),
            )
        }

        // The message names the descriptor's serial name and kind and points to
        // allowStructuredMapKeys.
        @JvmStatic
        public fun invalidKeyKindError(descriptor: SerialDesc): JsonEncodeError {
            return JsonEncodeError(
                "Value of type '" + descriptor.serialName() +
                    "' can't be used in JSON as a key in the map. It should have either primitive or enum kind, but its kind is '" +
                    descriptor.kind() +
                    "'.\nUse 'allowStructuredMapKeys = true' in 'Json {}' builder to convert such maps to [key1, value1, key2, value2,...] arrays.",
            )
        }

        // A negative offset returns the message alone. Offset 5 with "bad" gives "Unexpected JSON
        // token at offset 5: bad".
        @JvmStatic
        public fun jsonDecodingError(offset: Int, message: String): JsonDecodeError {
            return JsonDecodeError(if (offset >= 0) "Unexpected JSON token at offset " + offset + ": " + message else message)
        }

        // Appends the input as a window of about 60 characters around the offset, or the whole
        // input if it is under 200 characters.
        @JvmStatic
        public fun jsonDecodingErrorAt(offset: Int, message: String, input: CharSequence): JsonDecodeError {
            return jsonDecodingError(offset, StringBuilder(message).append("\nJSON input: ").append(abbreviateAround(input, offset) as Any).toString())
        }

        // Launches two effects that connect the source flow to the list state, sharing one private
        // timer and an updated footer-callback holder.
        @JvmStatic
        public fun ScrollSync(
            listState: LazyListState,
            source: Flow<Any?>,
            onTimer: () -> Any?,
            onUserScroll: () -> Any?,
            onFooter: () -> Any?,
            composer: UiComposer,
            changed: Int,
        ) {
            composer.startRestartGroup(1936743638)
            var bitFlag: Int
            // Each slot is computed here only when the caller left it empty in changed; otherwise
            // the caller's bits are kept as given.
            if ((changed and 6) == 0) {
                bitFlag = (if (composer.changedValue(listState)) 4 else 2) or changed
            } else {
                bitFlag = changed
            }
            if ((changed and 0x30) == 0) {
                bitFlag = bitFlag or (if (composer.changedInstance(source)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                bitFlag = bitFlag or (if (composer.changedInstance(onTimer)) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                bitFlag = bitFlag or (if (composer.changedInstance(onUserScroll)) 2048 else 1024)
            }
            if ((changed and 0x6000) == 0) {
                bitFlag = bitFlag or (if (composer.changedInstance(onFooter)) 16384 else 8192)
            }
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x2493) != 9362)) {
                val footerCallback: MutableState = StateFlowFactory.rememberUpdated(onFooter, composer)
                var timerValue: Any? = composer.rememberedValue()
                val empty = ComposerConsts.empty
                if (timerValue === empty) {
                    timerValue = ElapsedTimer(0L)
                    composer.updateRememberedValue(timerValue)
                }
                val timer: ElapsedTimer = timerValue as ElapsedTimer
                val listBits: Int = bitFlag and 0xe
                val timerBits: Int = bitFlag and 0x380
                // The first effect is rebuilt when onUserScroll, listState or onTimer show a
                // change, or when the source instance or the footer holder changes.
                val firstChanged: Boolean = ((bitFlag and 0x1c00) == 2048) or ((listBits == 4) or (timerBits == 256)) or
                    composer.changedInstance(source) or composer.changedValue(footerCallback)
                val rememberedFirst: Any? = composer.rememberedValue()
                val firstEffect: Any?
                if (!firstChanged && rememberedFirst !== empty) {
                    firstEffect = rememberedFirst
                } else {
                    firstEffect = ScrollSyncEffect(listState, onTimer, onUserScroll, source, timer, footerCallback, null)
                    composer.updateRememberedValue(firstEffect)
                }
                // Both effects are keyed on listState and source, so a new flow instance restarts
                // both.
                ComposeUtils.launchEffect2(listState, source, firstEffect as (Any?, Any?) -> Any?, composer)
                // The second effect does not depend on onUserScroll, so that callback is left out
                // of its rebuild check.
                val secondChanged: Boolean = (timerBits == 256) or (listBits == 4) or composer.changedInstance(source) or composer.changedValue(footerCallback)
                var secondEffect: Any? = composer.rememberedValue()
                if (secondChanged || secondEffect === empty) {
                    val effect = ScrollEffectGroup(onTimer, timer, listState, source, footerCallback, null, 10)
                    composer.updateRememberedValue(effect)
                    secondEffect = effect
                }
                ComposeUtils.launchEffect2(listState, source, secondEffect as (Any?, Any?) -> Any?, composer)
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = ScrollSyncRestart(listState, source, onTimer, onUserScroll, onFooter, changed)
            }
        }

        // Shows one timestamp label in a colored, rectangular column with a fixed 29 minimum
        // height argument. The text is in the caption style, bold, using the theme's secondary
        // text color.
        @JvmStatic
        public fun ShowTimestampLabel(
            color: Long,
            text: String,
            modifier: UiModifier,
            composer: UiComposer,
            changed: Int,
        ) {
            composer.startRestartGroup(1134650553)
            var bitFlag: Int = (if (composer.changedLong(color)) 4 else 2) or changed or (if (composer.changedValue(text)) 32 else 16)
            // The modifier is checked only when the caller left its slot empty.
            if ((changed and 0x180) == 0) {
                bitFlag = bitFlag or (if (composer.changedValue(modifier)) 256 else 128)
            }
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x93) != 146)) {
                val background: UiModifier = BackgroundModifiers.background(SizeModifiers.heightInDefault(modifier, 29.0f, 0.0f, 2), color, Shapes.rectangle)
                val policy = ColumnPolicies.columnPolicy(Arrangements.labelColumn, Alignments.labelColumn, composer, 6)
                val keyHash: Long = composer.compositeKeyHash
                val hash: Int = ((keyHash ushr 32) xor keyHash).toInt()
                val locals = composer.currentCompositionLocalMap()
                val materialized: UiModifier = ComposeUtils.materialize(composer, background)
                val factory = NodeSetters.nodeFactory
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                NodeUpdater.set(composer, NodeSetters.applyMeasurePolicy, policy)
                NodeUpdater.set(composer, NodeSetters.applyLocals, locals)
                NodeUpdater.updateKeyHash(composer, hash, NodeSetters.applyKeyHash)
                NodeUpdater.runHook(composer, NodeSetters.onNodeAttached)
                NodeUpdater.set(composer, NodeSetters.applyModifier, materialized)
                val caption = (composer.consume(TypographyLocals.current) as TextStyleSet).caption
                val weight = Weights.bold
                val style = TextStyleSpec.copy(caption, (composer.consume(ThemeLocals.colors) as AppColors).text.secondary, 0L, weight, null, null, 0L, 0, 0, 0L, null, 0, 16777210)
                // Padding is 4 on top and 2.5 at the bottom, and the text is limited to a single
                // line.
                TextComposables.text(
                    text, PaddingModifiers.paddingEdgesDefault(BaseModifier.instance, 0.0f, 4.0f, 0.0f, 2.5f, 5),
                    0L, null, 0L, null, 0L, null, 0L, 5, false, 1, 0, style, composer,
                    ((bitFlag shr 3) and 0xe) or 0x30, 24960, 110588,
                )
                composer.endGroup(true)
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = LabelRestart(color, text, modifier, changed, 1)
            }
        }

        // Launches one effect that ties the title flow to the list, reading the latest command
        // through an updated holder.
        @JvmStatic
        public fun TitleSync(listState: LazyListState, titleFlow: Flow<Any?>, command: ScrollCommand?, composer: UiComposer, changed: Int) {
            composer.startRestartGroup(-1198058063)
            var bitFlag: Int
            if ((changed and 6) == 0) {
                bitFlag = (if (composer.changedValue(listState)) 4 else 2) or changed
            } else {
                bitFlag = changed
            }
            if ((changed and 0x30) == 0) {
                bitFlag = bitFlag or (if (composer.changedInstance(titleFlow)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                bitFlag = bitFlag or (if (composer.changedInstance(command)) 256 else 128)
            }
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x93) != 146)) {
                // A new command value goes into the holder without relaunching the effect; only a
                // new titleFlow or listState restarts it.
                val currentCommand: MutableState = StateFlowFactory.rememberUpdated(command, composer)
                val effectChanged: Boolean = composer.changedInstance(titleFlow) or ((bitFlag and 0xe) == 4) or composer.changedValue(currentCommand)
                val remembered: Any? = composer.rememberedValue()
                val effect: Any?
                if (!effectChanged && remembered !== ComposerConsts.empty) {
                    effect = remembered
                } else {
                    effect = TitleEffect(titleFlow, listState, currentCommand, null, 1)
                    composer.updateRememberedValue(effect)
                }
                // The effect is keyed on all three: titleFlow, the command holder and listState.
                ComposeUtils.launchEffect3(titleFlow, currentCommand, listState, effect as (Any?, Any?) -> Any?, composer)
            } else {
                composer.skipToGroupEnd()
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = TitleSyncRestart(changed, 15, listState, titleFlow, command)
            }
        }

        // Shows plain text with no style override on two lines. The executed branch passes
        // BaseModifier.instance both to the text and to the restart lambda.
        @JvmStatic
        public fun ShowHeaderText(
            text: String,
            modifier: UiModifier,
            composer: UiComposer,
            changed: Int,
        ) {
            composer.startRestartGroup(2130086297)
            // The modifier slot is filled with a constant rather than a change check.
            val bitFlag: Int = changed or (if (composer.changedValue(text)) 4 else 2) or 0x30
            val usedModifier: UiModifier
            if (composer.shouldExecute(bitFlag and 1, (bitFlag and 0x13) != 18)) {
                usedModifier = BaseModifier.instance
                TextComposables.text(
                    text, usedModifier, 0L, null, 0L, null, 0L, null, 0L, 2, false, 1, 0, null, composer,
                    bitFlag and 0x7e, 24960, 241660,
                )
            } else {
                composer.skipToGroupEnd()
                usedModifier = modifier
            }
            val scope: ClientState? = composer.endRestartGroup()
            if (scope != null) {
                scope.block = HeaderTextRestart(text, usedModifier, changed, 2)
            }
        }

        // Walks up the parent chain comparing by reference, and returns true if it finds the
        // ancestor.
        @JvmStatic
        public fun isAncestor(ancestor: View, child: View): Boolean {
            // A view equal to the ancestor returns false at once, so a view is never its own
            // ancestor.
            if (!child.equals(ancestor)) {
                var parent: ViewParent? = child.parent
                while (parent != null) {
                    // Identity is used here rather than equals, and the walk ends at a null parent
                    // at the top of the hierarchy.
                    if (parent === ancestor) {
                        return true
                    }
                    parent = parent.parent
                }
            }
            return false
        }

        // Waits until at least 800 ms have passed since startedAt.
        @JvmStatic
        public fun waitMinimumDuration(startedAt: Long, frame: FooterStateEffect): Any {
            // The start time must come from SystemClock.elapsedRealtime, since the elapsed time is
            // measured on that clock.
            val elapsed: Long = SystemClock.elapsedRealtime() - startedAt
            // A negative elapsed time counts as 0, giving the full 800 ms wait. Started 300 ms ago
            // gives a 500 ms wait. At 800 ms or more, the remaining time is clamped to 0 and Unit
            // is returned without delaying.
            var remaining: Long = 800L - (if (elapsed < 0L) 0L else elapsed)
            if (remaining < 0L) {
                remaining = 0L
            }
            if (remaining > 0L) {
                val result: Any = delayMillis(remaining, frame)
                if (result === COROUTINE_SUSPENDED) {
                    return result
                }
            }
            return Unit
        }

        // Formats length items from offset as "[a, b]". An entry that is the owner collection
        // itself is written as "(this Collection)", which avoids endless recursion on
        // self-references.
        @JvmStatic
        public fun collectionToString(items: Array<Any?>, offset: Int, length: Int, owner: Collection<*>): String {
            // Reserves about three characters per item plus the brackets; longer items simply grow
            // the builder.
            val builder = StringBuilder(length * 3 + 2)
            builder.append("[")
            for (index in 0 until length) {
                if (index > 0) {
                    builder.append(", ")
                }
                val item: Any? = items[offset + index]
                if (item === owner) {
                    builder.append("(this Collection)")
                } else {
                    builder.append(item)
                }
            }
            return builder.append("]").toString()
        }

        // Compares byteCount bytes from each offset and stops at the first mismatch. A byteCount
        // of 0 returns true. Offsets past either array throw from the index read.
        @JvmStatic
        public fun rangeEquals(aOffset: Int, bOffset: Int, byteCount: Int, a: ByteArray, b: ByteArray): Boolean {
            for (index in 0 until byteCount) {
                if (a[index + aOffset] != b[index + bOffset]) {
                    return false
                }
            }
            return true
        }

        // Suspends the caller with a cancellable continuation that nothing in this method resumes,
        // so it stays suspended until cancelled.
        @JvmStatic
        public suspend fun awaitForever() {
            suspendCoroutineUninterceptedOrReturn<Any?> { cont ->
                val resume = CancellableResume(1, ContinuationUtils.intercepted(cont))
                resume.initCancellability()
                // The continuation's result becomes the value of the suspend block; the suspension
                // marker means the caller suspends here.
                resume.getResult()
            }
            Failures.nothingValue()
        }

        // Returns quietly when the counts match. Otherwise it reports a message such as "Callable
        // expects 2 arguments, but 3 were provided."
        @JvmStatic
        public fun checkArgumentCount(callable: CallableRef, args: Array<Any?>) {
            if (callable.parameters().size == args.size) {
                return
            }
            Preconditions.reportIllegalArgument(
                StringBuilder("Callable expects ").append(callable.parameters().size).append(" arguments, but ")
                    .append(args.size).append(" were provided.").toString(),
            )
        }

        // Throws when offset or byteCount is negative, when offset is past size, or when fewer
        // than byteCount bytes remain after offset.
        @JvmStatic
        public fun checkBounds(size: Long, offset: Long, byteCount: Long) {
            // OR-ing offset with byteCount catches a negative value in either one, since the sign
            // bit survives the OR. Subtracting size - offset avoids the overflow that offset +
            // byteCount could hit. For example, size 10, offset 8 and byteCount 3 throws because
            // only 2 bytes remain.
            if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException(
                    StringBuilder("size=").append(size).append(" offset=")
                        .append(offset)
                        .append(" byteCount=")
                        .append(byteCount)
                        .toString(),
                )
            }
        }
    }
}
