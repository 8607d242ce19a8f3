// Stand-in for the library pieces ComposeHelpers' non-UI helpers call: kotlinx-serialization's class descriptors, lifecycle's view-model store with Koin's factory, the builtins version reader and message check, flow completion, key codes and Kotlin stdlib internals.
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import org.koin.core.parameter.ParametersHolder
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsBinaryVersion
import kotlin.reflect.jvm.internal.impl.protobuf.InvalidProtocolBufferException
import kotlin.reflect.jvm.internal.impl.protobuf.MessageLite
import java.io.DataInputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import org.koin.core.scope.Scope

typealias CompletionAction = suspend FlowCollector<Any?>.(Throwable?) -> Unit

/** A serial descriptor: one that names its class, or one that wraps another (a nullable one). */
interface TypeNode
class ClassTypeNode(@JvmField val classRef: KClass<*>?) : TypeNode
class WrappedTypeNode(@JvmField val inner: TypeNode?) : TypeNode


/** The view models an owner keeps, by key. */
class ModelStore {
    val models = HashMap<String, Any>()
}

/** Koin's view-model factory: resolves [type] in [scope], with the parameters [parameters] gives. */
class ScopedFactory(private val type: KClass<*>, private val scope: Scope, private val parameters: (() -> Any?)?) {
    fun create(): Any = scope.get(type, null, parameters?.let { { it() as ParametersHolder } })
}

/** The view model [store] keeps under a key, made by [factory] when it holds none of that class; [extras] are its creation extras. */
class ModelProvider(private val store: ModelStore, private val factory: ScopedFactory, val extras: Map<String, Any?>) {
    /**
     * Unlike ViewModelProvider, [extras] never reach the factory. ViewModelStore would also clear
     * a model that a new one replaces under the same key; here the old one is simply dropped.
     */
    fun get(type: KClass<*>, key: String): Any =
        store.models[key]?.takeIf { type.isInstance(it) } ?: factory.create().also { store.models[key] = it }
}

fun Errors.illegalArgument(message: String): Nothing = Preconditions.reportIllegalArgument(message)
fun Errors.unsupported() = UiHelpers.unsupported()

object CommonHelpers {
    /** An enum passed as its ordinal plus one (0 is null): its ordinal. */
    fun ordinalOf(value: Int): Int = value - 1
}

object ModeMappings {
    @JvmField val TABLE = intArrayOf(1, 2)
}

object CollectionUtils {
    fun collectionSizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

object ExecutorUtils {
    /** Shuts [executor] down and waits for its tasks to end. */
    fun shutdownAndWait(executor: ExecutorService) {
        executor.shutdown()
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
    }
}


/** A key's code as Compose packs it: the platform key code in the high 32 bits. */
fun PlatformValues.keyOf(keyCode: Int): Long = keyCode.toLong() shl 32


/** The version a builtins file starts with: its count of numbers, then the numbers. */
fun SharedHelpers.readBinaryVersion(stream: InputStream): BuiltInsBinaryVersion =
    DataInputStream(stream).run { BuiltInsBinaryVersion(*IntArray(readInt()) { readInt() }) }

object ParserBase {
    fun checkInitialized(message: MessageLite) {
        if (!message.isInitialized) throw InvalidProtocolBufferException("Message was missing required fields.").setUnfinishedMessage(message)
    }
}
