/*
 * Checks the non-UI helpers of ComposeHelpers: key-event packing, font classification, view-model
 * creation through a Koin scope, type-parameter substitution and capture, loading of built-in
 * definitions, and small stream and flow utilities. The type tests build parameters with param(),
 * which adds upper bounds and then marks the parameter initialized. MapSubstitution replaces any
 * type built on a parameter's constructor with a chosen projection. The built-ins tests read the
 * stdlib's kotlin_builtins resource, may rewrite its version header with withVersion, and wrap it
 * in Tracked so each test can check that the stream was closed on every path.
 */
package unnamed

import android.view.KeyEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsBinaryVersion

/**
 * A no-argument model, registered as a Koin factory, used to check caching per store and key.
 */
class CounterModel

/**
 * Gets its name from the Koin parameters passed at creation.
 */
class NamedModel(val name: String)

@RunWith(RobolectricTestRunner::class)
class ComposeHelpersTypesTest {
    /**
     * Containing declaration shared by all parameters that param() creates.
     */
    private val owner = object : ContainerDescriptor {}
    private val anyType = SimpleType(TypeConstructor(Any::class), nullable = true)
    private val stringType = SimpleType(TypeConstructor(String::class))
    private val listConstructor = TypeConstructor(List::class)

    /**
     * Creates a parameter with index 0 and the given variance and bounds, adds the bounds, and
     * only then sets initialized.
     */
    private fun param(name: String, variance: Int = 1, vararg bounds: TypeRef) =
        MutableTypeParam.createForCopy(owner, null, false, variance, name, 0, null).apply {
            upperBounds += bounds
            initialized = true
        }

    /**
     * Maps the parameter's type constructor to the projection, so every use of that parameter is
     * substituted.
     */
    private fun substitution(param: TypeParamInfo, projection: ProjectionRef) = MapSubstitution(1, hashMapOf<Any?, Any?>(param.typeConstructor() to projection))

    /**
     * Builds List<type> with type as its one argument.
     */
    private fun listType(type: TypeRef) = SimpleType(listConstructor, listOf(Projection(type)))

    @Test
    fun unwrapLayoutNodeFindsTheClassThroughWrappers() {
        // Unwrapping goes through any number of WrappedTypeNode layers down to the ClassTypeNode's
        // class.
        assertEquals(String::class, ComposeHelpers.unwrapLayoutNode(WrappedTypeNode(WrappedTypeNode(ClassTypeNode(String::class)))))
        // A wrapper with no inner node, or a node of an unknown kind, gives null instead of
        // throwing.
        assertNull(ComposeHelpers.unwrapLayoutNode(WrappedTypeNode(null)))
        assertNull(ComposeHelpers.unwrapLayoutNode(object : TypeNode {}))
    }

    @Test
    fun keyEventsGiveTheirPackedKeyAndType() {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        // The key id carries the key code in the upper 32 bits; for A that is KEYCODE_A shl 32.
        assertEquals(KeyEvent.KEYCODE_A.toLong() shl 32, ComposeHelpers.keyEventToKeyId(down))
        // The type is expected as 2 for a down action, 1 for up, and 0 for any other action such
        // as ACTION_MULTIPLE.
        assertEquals(2, ComposeHelpers.keyEventType(down))
        assertEquals(1, ComposeHelpers.keyEventType(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)))
        assertEquals(0, ComposeHelpers.keyEventType(KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A)))
    }

    @Test
    fun sizeClassOfTellsBoldAndItalic() {
        val bold = FontWeight(700)
        val regular = FontWeight(400)
        // Read as a two-bit value: bold adds 1 and a second argument of 1 adds 2. For example,
        // weight 700 with 1 gives 3, and weight 400 with 1 gives 2.
        assertEquals(listOf(3, 1, 2, 0), listOf(bold to 1, bold to 0, regular to 1, regular to 0).map { ComposeHelpers.sizeClassOf(it.first, it.second) })
        assertEquals(1, ComposeHelpers.sizeClassOf(FontWeight(900), 0))
        // Weight 900 still counts as bold, while 600 does not.
        assertEquals(0, ComposeHelpers.sizeClassOf(FontWeight(600), 0))
    }

    @Test
    fun createViewModelKeepsOneInstancePerStoreAndKey() {
        // Registered as factories, so Koin builds a new object on each resolve; any sharing must
        // come from the ModelStore.
        loadKoinModules(module {
            factory { CounterModel() }
            factory { params -> NamedModel(params.get()) }
        })
        val scope = GlobalContext.get().scopeRegistry.rootScope
        val store = ModelStore()
        val first = ComposeHelpers.createViewModel(CounterModel::class, store, null, emptyMap(), scope, null)
        assertSame(first, ComposeHelpers.createViewModel(CounterModel::class, store, null, emptyMap(), scope, null))
        // Without an explicit key, the store key is the default-key prefix followed by the class's
        // qualified name.
        assertEquals(setOf("androidx.lifecycle.ViewModelProvider.DefaultKey:unnamed.CounterModel"), store.models.keys)
        // An explicit key, or a different store, yields a different instance.
        assertNotSame(first, ComposeHelpers.createViewModel(CounterModel::class, store, "other", emptyMap(), scope, null))
        assertNotSame(first, ComposeHelpers.createViewModel(CounterModel::class, ModelStore(), null, emptyMap(), scope, null))
        // The parameters lambda passes "chat" to the NamedModel factory.
        val named = ComposeHelpers.createViewModel(NamedModel::class, store, null, emptyMap(), scope) { parametersOf("chat") } as NamedModel
        assertEquals("chat", named.name)
    }

    @Test
    fun createViewModelRefusesLocalClassesWithoutAKey() {
        // A local class has no qualified name, so no default key can be built and creation must
        // fail.
        class Local
        val error = runCatching {
            ComposeHelpers.createViewModel(Local::class, ModelStore(), null, emptyMap(), GlobalContext.get().scopeRegistry.rootScope, null)
        }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        assertEquals("Local and anonymous classes can not be ViewModels", error!!.message)
    }

    @Test
    fun substituteTypeParametersCopiesParametersWithSubstitutedBounds() {
        val u = param("U")
        // T gets variance 3 and a bound of List<U>, so substituting U changes T's bound.
        val t = param("T", 3, listType(u.defaultType()))
        // S is created at index 1 and bounded by Comparable<S>; this checks that self-references
        // are redirected to the copy.
        val self = MutableTypeParam.createForCopy(owner, null, false, 1, "S", 1, null)
        self.upperBounds += SimpleType(TypeConstructor(Comparable::class), listOf(Projection(self.defaultType())))
        self.initialized = true
        // P has only an Any? bound.
        val plain = param("P", 1, anyType)
        val newOwner = object : ContainerDescriptor {}
        val result = ArrayList<Any?>()
        val changed = BooleanArray(1)
        // Copies T, S and P into newOwner while substituting U with String. The copies are
        // appended to result, and changed[0] records whether any bound changed.
        val substitutor = ComposeHelpers.substituteTypeParameters(listOf(t, self, plain), substitution(u, Projection(stringType)), newOwner, result, changed)!!
        val (t2, self2, plain2) = result.map { it as MutableTypeParam }
        assertTrue(changed[0])
        assertEquals(listOf("T", "S", "P"), result.map { (it as MutableTypeParam).getName() })
        // The copies are renumbered by their position in the list, 0 to 2, whatever indexes the
        // originals had.
        assertEquals(listOf(0, 1, 2), result.map { (it as MutableTypeParam).describe().substringAfter("parameter ").substringBefore(" ").toInt() })
        assertTrue(t2.initialized && self2.initialized && plain2.initialized)
        assertEquals(3, t2.variance())
        // T's copy keeps variance 3, and its bound becomes List<String>, holding the very
        // stringType object.
        assertSame(stringType, t2.getUpperBounds().single().arguments().single().type())
        // S's bound now points at S2 itself, not at the original S.
        assertSame(self2.defaultType(), self2.getUpperBounds().single().arguments().single().type())
        // P's copy ends up with no upper bounds after copying.
        assertTrue(plain2.getUpperBounds().isEmpty())
        // The returned substitutor maps the original T to its copy and still maps U to String.
        assertSame(t2.defaultType(), substitutor.substitute(1, t.defaultType()))
        assertSame(stringType, substitutor.substitute(1, u.defaultType()))
    }

    @Test
    fun substituteTypeParametersLeavesUnchangedBoundsUnflagged() {
        val changed = BooleanArray(1)
        val result = ArrayList<Any?>()
        // A substitution that maps nothing leaves the List<String> bound as it was, so changed[0]
        // stays false.
        ComposeHelpers.substituteTypeParameters(listOf(param("T", 1, listType(stringType))), { null }, owner, result, changed)
        assertFalse(changed[0])
        assertEquals(1, (result.single() as MutableTypeParam).getUpperBounds().size)
    }

    @Test
    fun substituteTypeParametersFailsOnARepeatedParameterOrAConflictingBound() {
        val t = param("T", 1, listType(stringType))
        // Copying the same parameter twice fails on the second copy with an IllegalStateException
        // that names the parameter.
        val repeated = runCatching { ComposeHelpers.substituteTypeParameters(listOf(t, t), { null }, owner, ArrayList()) }.exceptionOrNull()
        assertTrue(repeated is IllegalStateException)
        assertTrue(repeated!!.message!!.startsWith("Type parameter descriptor is already initialized: T"))
        val u = param("U")
        val bounded = param("B", 1, u.defaultType())
        // Maps U to a String projection of kind 2, which B's bound on U cannot take.
        val conflicting = substitution(u, Projection(2, stringType))
        // With null passed as the last argument, the failed substitution returns null.
        assertNull(ComposeHelpers.substituteTypeParameters(listOf(bounded), conflicting, owner, ArrayList(), null))
        // With that argument left at its default, the same failure throws
        // AssertionError("Substitution failed").
        val failed = runCatching { ComposeHelpers.substituteTypeParameters(listOf(bounded), conflicting, owner, ArrayList()) }.exceptionOrNull()
        assertTrue(failed is AssertionError)
        assertEquals("Substitution failed", failed!!.message)
    }

    @Test
    fun resolveModeMapsEachValue() {
        // Inputs 0 and 1 map to 2, and input 2 maps to 1.
        assertEquals(listOf(2, 2, 1), listOf(0, 1, 2).map(ComposeHelpers::resolveMode))
    }

    @Test
    fun wrapWithCapturingSubstitutionCapturesEachArgument() {
        val p = param("P", 1, anyType)
        val out = Projection(3, stringType)
        // For an IndexedSubstitution, the same parameters are kept, each argument becomes a
        // CapturedTypeRef around the original projection, and approximation of captured types is
        // turned on.
        val wrapped = ComposeHelpers.wrapWithCapturingSubstitution(IndexedSubstitution(arrayOf(p), arrayOf(out), false)) as IndexedSubstitution
        assertTrue(wrapped.approximateCapturedTypes)
        assertSame(p, wrapped.parameters.single())
        val captured = wrapped.arguments.single().type() as CapturedTypeRef
        assertSame(out, captured.projection)
        assertSame(out, (captured.constructorRef() as CapturedConstructor).projection)
        // Any other substitution is wrapped in a delegating WrappedSubstitution that captures
        // mapped types and returns null for unmapped ones.
        val delegating = ComposeHelpers.wrapWithCapturingSubstitution(substitution(p, out))
        assertTrue(delegating is WrappedSubstitution)
        assertSame(out, (delegating.get(p.defaultType())!!.type() as CapturedTypeRef).projection)
        assertNull(delegating.get(stringType))
    }

    @Test
    fun createCapturedIfNeededCapturesOnlyMismatchedProjections() {
        val out = Projection(3, stringType)
        val outParam = param("O", 3, anyType)
        // With no parameter to compare against, the projection is returned unchanged.
        assertSame(out, ComposeHelpers.createCapturedIfNeeded(out, null))
        val invariant = Projection(stringType)
        // A Projection(stringType) against a variance-3 parameter is returned as the same object.
        assertSame(invariant, ComposeHelpers.createCapturedIfNeeded(invariant, outParam))
        // When the projection's kind equals the parameter's variance, both 3 here, the result
        // drops to kind 1 on the same type instead of being captured.
        val same = ComposeHelpers.createCapturedIfNeeded(out, outParam)
        assertEquals(1, same.projectionKind())
        assertSame(stringType, same.type())
        // A star projection (third argument true) yields a LazyType over the same constructor.
        val star = ComposeHelpers.createCapturedIfNeeded(Projection(3, stringType, true), outParam)
        assertTrue(star.type() is LazyType)
        assertSame(stringType.constructorRef(), star.type().constructorRef())
        // A kind 3 projection against a variance 2 parameter is captured, as a non-nullable type
        // with empty attributes.
        val captured = ComposeHelpers.createCapturedIfNeeded(out, param("I", 2, anyType)).type() as CapturedTypeRef
        assertFalse(captured.isNullable())
        assertEquals(TypeAttributes.EMPTY, captured.attributes)
    }

    /**
     * Reads the stdlib's serialized built-in definitions from the classpath.
     */
    private fun builtins(): ByteArray = Unit::class.java.getResourceAsStream("/kotlin/kotlin.kotlin_builtins")!!.use { it.readBytes() }

    private fun withVersion(bytes: ByteArray, vararg version: Int): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply { writeInt(version.size); version.forEach(::writeInt) }
        // The header is a big-endian int count followed by that many ints. The fold reads the
        // count from the first four bytes and drops 4 * (1 + count) bytes; for a count of 3, that
        // is 16 bytes. The new header is then put in front of the rest.
        return out.toByteArray() + bytes.copyOfRange(4 * (1 + bytes.take(4).fold(0) { n, b -> n shl 8 or (b.toInt() and 0xff) }), bytes.size)
    }

    /**
     * Its close only records the call, so the tests can see whether loadBuiltins closed the
     * stream.
     */
    private class Tracked(bytes: ByteArray) : InputStream() {
        private val input = ByteArrayInputStream(bytes)
        var closed = false
        override fun read() = input.read()
        override fun read(b: ByteArray, off: Int, len: Int) = input.read(b, off, len)
        override fun close() {
            closed = true
        }
    }

    @Test
    fun loadBuiltinsParsesTheStdlibBuiltinsAndClosesTheStream() {
        val stream = Tracked(builtins())
        val fragment = ComposeHelpers.loadBuiltins(Storages.NO_LOCKS, object : ModuleRef {}, stream)
        // The stream must be closed after a successful load.
        assertTrue(stream.closed)
        assertEquals(1, fragment.version.major)
        assertTrue(fragment.proto.class_Count > 10)
        assertTrue(fragment.proto.strings.stringList.containsAll(listOf("Any", "String", "Int")))
        // A header rewritten to 1.0.0 must still load and give the same class count.
        assertEquals(fragment.proto.class_Count, ComposeHelpers.loadBuiltins(Storages.NO_LOCKS, object : ModuleRef {}, Tracked(withVersion(builtins(), 1, 0, 0))).proto.class_Count)
    }

    @Test
    fun loadBuiltinsRefusesOtherVersionsAndBrokenInput() {
        // A higher major version, or a minor version one above the supported one, must be refused.
        for (version in listOf(intArrayOf(2, 0, 0), intArrayOf(1, BuiltInsBinaryVersion.INSTANCE.minor + 1, 0))) {
            val stream = Tracked(withVersion(builtins(), *version))
            val error = runCatching { ComposeHelpers.loadBuiltins(Storages.NO_LOCKS, object : ModuleRef {}, stream) }.exceptionOrNull()
            assertTrue(error is UnsupportedOperationException)
            assertEquals(
                "Kotlin built-in definition format version is not supported: expected ${BuiltInsBinaryVersion.INSTANCE}, actual ${version.joinToString(".")}. Please update Kotlin",
                error!!.message,
            )
            // The stream is closed even when the version check fails.
            assertTrue(stream.closed)
        }
        // Input cut to 2000 bytes must fail with an IOException and still close the stream.
        val broken = Tracked(builtins().copyOf(2000))
        assertTrue(runCatching { ComposeHelpers.loadBuiltins(Storages.NO_LOCKS, object : ModuleRef {}, broken) }.exceptionOrNull() is IOException)
        assertTrue(broken.closed)
    }

    /**
     * Counts close calls and, if given a failure, throws it on every close.
     */
    private class Closing(private val failure: Throwable? = null) : AutoCloseable {
        var closed = 0
        override fun close() {
            closed++
            if (failure != null) throw failure
        }
    }

    @Test
    fun closeFinallyClosesOrKeepsTheCloseFailureAsSuppressed() {
        // A null resource is skipped without error.
        ComposeHelpers.closeFinally(null, null)
        val plain = Closing()
        ComposeHelpers.closeFinally(plain, null)
        assertEquals(1, plain.closed)
        val cause = IllegalStateException("work failed")
        val failure = IOException("close failed")
        val failing = Closing(failure)
        // With a pending cause, a failing close is added to the cause's suppressed list instead of
        // being thrown.
        ComposeHelpers.closeFinally(failing, cause)
        assertEquals(1, failing.closed)
        assertSame(failure, cause.suppressed.single())
        // Without a cause, the close failure itself is thrown.
        assertSame(failure, runCatching { ComposeHelpers.closeFinally(Closing(failure), null) }.exceptionOrNull())
    }

    @Test
    fun entryMatchesComparesValueAndPresence() {
        val map = hashMapOf<Any?, Any?>("a" to 1, "b" to null)
        val entries = listOf("a" to 1, "a" to 2, "b" to null, "c" to null, "b" to 1)
        // An entry matches only if its key is present and the stored value is equal. "b" to null
        // matches because "b" is stored with null, while "c" to null fails because "c" is absent.
        assertEquals(listOf(true, false, true, false, false), entries.map { ComposeHelpers.entryMatches(map, mapOf(it).entries.single()) })
    }

    @Test
    fun awaitWithCauseRunsTheActionAndKeepsTheCause() = runBlocking<Unit> {
        val collector = FlowCollector<Any?> {}
        val seen = ArrayList<Any?>()
        val cause = IllegalStateException("upstream")
        // The action runs with the collector as its receiver and the cause as its argument.
        ComposeHelpers.awaitWithCause(collector, { seen += this; seen += it }, cause)
        assertEquals(listOf(collector, cause), seen)
        val failure = IOException("action")
        // When the action fails, its exception is rethrown with the cause attached as suppressed.
        assertSame(failure, runCatching { ComposeHelpers.awaitWithCause(collector, { throw failure }, cause) }.exceptionOrNull())
        assertSame(cause, failure.suppressed.single())
        // When the action throws the cause itself, nothing is suppressed, since an exception
        // cannot suppress itself.
        assertTrue(runCatching { ComposeHelpers.awaitWithCause(collector, { throw cause }, cause) }.exceptionOrNull()!!.suppressed.isEmpty())
    }
}
