/*
 * Models types for substitution. A TypeConstructor names a class or a type parameter, and
 * SimpleType pairs it with argument projections and a nullability flag. Substitutor rewrites a
 * type by asking a SubstitutionSource which projection replaces each constructor. Sources come as
 * a map, as an index into parallel parameter and argument arrays, as a wrapper that may capture
 * projections, or as a chain of two. Substitution walks arguments recursively and returns the same
 * projection instance when nothing changed, so callers can test by identity. TypeChecks looks for
 * a type parameter's reference to itself in its bounds.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsBinaryVersion

/** A declaration: a class, a function, a module or a type parameter. */
interface DeclarationBase

/** A declaration that type parameters can be declared in. */
interface ContainerDescriptor : DeclarationBase

/** A module, the owner of builtins fragments. */
interface ModuleRef : ContainerDescriptor

/** A module capability, named. */
class NamedToken(private val name: String, case: Int) {
    override fun toString() = name
}

typealias TypeParamInfo = MutableTypeParam
typealias ProjectionRef = Projection

/** What types are made from; [declarationDescriptor] is its class or type parameter, or null for a captured type. */
open class TypeConstructor(private val declaration: Any?) {
    fun declarationDescriptor(): Any? = declaration
}

/** A type: its constructor, its arguments and whether it admits null. */
interface TypeRef {
    fun constructorRef(): TypeConstructor
    fun arguments(): List<ProjectionRef>
    fun isNullable(): Boolean
}

class SimpleType(
    private val constructor: TypeConstructor,
    private val arguments: List<ProjectionRef> = emptyList(),
    private val nullable: Boolean = false,
) : TypeRef {
    override fun constructorRef() = constructor
    override fun arguments() = arguments
    override fun isNullable() = nullable
}

/** A type argument: [kind] 1 invariant, 2 in, 3 out; a star projection is out its bound. */
class Projection(private val kind: Int, private val type: TypeRef, private val star: Boolean = false) {
    /**
     * The one-argument form is invariant (kind 1) and never a star projection.
     */
    constructor(type: TypeRef) : this(1, type)

    fun projectionKind(): Int = kind
    fun isStarProjection(): Boolean = star
    fun type(): TypeRef = type
}

/** A type parameter declared in [owner] at [index], with [variance] as a projection kind; its bounds go into [upperBounds] until it is [initialized]. */
class MutableTypeParam private constructor(
    private val owner: ContainerDescriptor,
    private val annotations: Any?,
    private val reified: Boolean,
    private val variance: Int,
    private val name: Any?,
    private val index: Int,
    private val source: Any?,
) : DeclarationBase {
    /**
     * Each parameter builds a constructor around itself, so declarationDescriptor on it returns
     * this parameter. IndexedSubstitution matches parameters by the identity of this constructor.
     */
    private val constructor = TypeConstructor(this)
    /**
     * defaultType is a non-nullable type with no arguments over this parameter's own constructor.
     */
    private val type = SimpleType(constructor)

    @get:JvmName("upperBoundList")
    val upperBounds: MutableList<TypeRef> = ArrayList()
    var initialized = false

    fun getAnnotations(): Any? = annotations
    fun isReified(): Boolean = reified
    fun variance(): Int = variance
    fun getName(): Any? = name
    fun source(): Any? = source
    fun typeConstructor(): TypeConstructor = constructor
    fun getUpperBounds(): List<TypeRef> = upperBounds
    fun defaultType(): TypeRef = type
    fun describe(): String = "$name (type parameter $index of $owner)"

    companion object {
        fun createForCopy(owner: ContainerDescriptor, annotations: Any?, reified: Boolean, variance: Int, name: Any?, index: Int, source: Any?) =
            MutableTypeParam(owner, annotations, reified, variance, name, index, source)
    }
}

/** Gives the projection that replaces a type, or null to keep it. */
fun interface SubstitutionSource {
    fun get(type: TypeRef): ProjectionRef?
}

/** Replaces the types whose constructor is a key of [map] by its value. */
class MapSubstitution(case: Int, private val map: Map<Any?, Any?>) : SubstitutionSource {
    /**
     * Lookup is keyed by the constructor object itself, and a missing key yields null, which keeps
     * the type.
     */
    override fun get(type: TypeRef) = map[type.constructorRef()] as ProjectionRef?
}

/** Hands [substitution] on; case 0 captures each projection it gives against its type parameter, case 1 gives it as is. */
class WrappedSubstitution(private val substitution: SubstitutionSource, private val case: Int) : SubstitutionSource {
    override fun get(type: TypeRef): ProjectionRef? {
        val projection = substitution.get(type) ?: return null
        // Only case 0 passes the projection through createCapturedIfNeeded, together with the type
        // parameter behind the constructor, or null when the constructor is not a type
        // parameter's.
        return if (case == 0) ComposeHelpers.createCapturedIfNeeded(projection, type.constructorRef().declarationDescriptor() as? TypeParamInfo) else projection
    }
}

/** Replaces each of [parameters] by the argument at its index; [approximateCapturedTypes] marks captured arguments. */
class IndexedSubstitution(
    val parameters: Array<TypeParamInfo>,
    val arguments: Array<ProjectionRef>,
    val approximateCapturedTypes: Boolean,
) : SubstitutionSource {
    /**
     * When no parameter matches, indexOfFirst gives -1 and getOrNull(-1) is null, so the type is
     * kept. A parameter beyond the arguments is kept too: with parameters [T, U] and arguments
     * [String], U has index 1 and stays.
     */
    override fun get(type: TypeRef) = arguments.getOrNull(parameters.indexOfFirst { it.typeConstructor() === type.constructorRef() })
}

/** Substitutes types through and through; a projection that lands where its kind is the opposite (in for out) fails the substitution. */
class Substitutor(private val substitution: SubstitutionSource) {
    /** [type] substituted where it is used as [variance], the same instance when nothing changes, or null when it fails. */
    fun substitute(variance: Int, type: TypeRef): TypeRef? = substitute(Projection(variance, type))?.type()

    private fun substitute(projection: ProjectionRef): ProjectionRef? {
        // Star projections are returned unchanged and are never looked up.
        if (projection.isStarProjection()) return projection
        val type = projection.type()
        val replacement = substitution.get(type)
        if (replacement != null) {
            val position = projection.projectionKind()
            val kind = replacement.projectionKind()
            // Kind 1 is invariant, so a conflict arises only when both position and replacement
            // are variant and differ. An in replacement (2) in an out position (3) returns null,
            // while a 1 on either side passes.
            if (position != 1 && kind != 1 && position != kind) return null
            val replaced = replacement.type()
            // The original's nullability carries over: replacing T? by String yields a new String?
            // type with the replacement's kind. The replacement's own arguments are not
            // substituted further.
            return if (!type.isNullable() || replaced.isNullable()) replacement
            else Projection(kind, SimpleType(replaced.constructorRef(), replaced.arguments(), true))
        }
        val arguments = type.arguments()
        // The non-local return makes the whole substitution null as soon as any argument fails.
        val substituted = arguments.map { substitute(it) ?: return null }
        // The comparison is by identity: if every argument came back as the same instance, the
        // original projection is returned.
        if (substituted.indices.all { substituted[it] === arguments[it] }) return projection
        // Otherwise a new SimpleType keeps the constructor and nullability, and the outer
        // projection keeps its kind.
        return Projection(projection.projectionKind(), SimpleType(type.constructorRef(), substituted, type.isNullable()))
    }

    companion object {
        /** Substitutes by [first], and by [second] where [first] keeps a type. */
        fun createChained(first: SubstitutionSource, second: SubstitutionSource) = Substitutor { first.get(it) ?: second.get(it) }
    }
}

object TypeChecks {
    /** Whether a bound of [parameter] refers to the parameter itself (and, given [self], is a [self] type), looking through arguments but not into the type parameters [visited]. */
    fun isReferencedIn(parameter: TypeParamInfo, self: TypeConstructor?, visited: Set<*>?): Boolean {
        // refers is true when the type is the parameter itself, or when a non-star argument, whose
        // declaration is not in visited, refers to it in turn. A null visited set excludes
        // nothing.
        fun refers(type: TypeRef): Boolean = type.constructorRef() === parameter.typeConstructor() ||
            type.arguments().any { !it.isStarProjection() && visited?.contains(it.type().constructorRef().declarationDescriptor()) != true && refers(it.type()) }
        // A bound counts only when it refers to the parameter and, if self is given, its own
        // constructor is self. For example, T : Comparable<T> with self set to Comparable's
        // constructor gives true.
        return parameter.getUpperBounds().any { refers(it) && (self == null || it.constructorRef() === self) }
    }
}

/** Whether [type] is `Any?`, the bound a type parameter has when it names none. */
fun SharedUtils.isDefaultUpperBound(type: TypeRef): Boolean = type.isNullable() && type.constructorRef().declarationDescriptor() == Any::class

object Storages {
    /**
     * NONE does no synchronization, so a lazy value built with it must only be touched from one
     * thread.
     */
    @JvmField val NO_LOCKS: LazyThreadSafetyMode = LazyThreadSafetyMode.NONE
}

/** A type that [block] computes on first use, guarded as [storage] says. */
class LazyType(storage: LazyThreadSafetyMode, block: () -> TypeRef) : TypeRef {
    /**
     * block runs on the first call to any of the three methods below, and all later calls reuse
     * its result.
     */
    private val type by lazy(storage, block)

    override fun constructorRef() = type.constructorRef()
    override fun arguments() = type.arguments()
    override fun isNullable() = type.isNullable()
}

/** The type of [projection]. */
class LazyTypeBlock(case: Int, private val projection: ProjectionRef) : () -> TypeRef {
    override fun invoke() = projection.type()
}

/** The constructor of a type captured from [projection]. */
class CapturedConstructor(val projection: ProjectionRef) : TypeConstructor(null)

enum class TypeAttributes { EMPTY }

/** A type captured from [projection]. */
class CapturedTypeRef(val projection: ProjectionRef, private val constructor: CapturedConstructor, private val nullable: Boolean, val attributes: TypeAttributes) : TypeRef {
    override fun constructorRef() = constructor
    /**
     * A captured type has no arguments, so Substitutor's recursion stops at it unless the source
     * replaces it directly.
     */
    override fun arguments() = emptyList<ProjectionRef>()
    override fun isNullable() = nullable
}

/** A builtins package fragment read from [version]'s format into [proto]. */
class BuiltInsFragment(val storage: LazyThreadSafetyMode, val module: ModuleRef, val proto: ProtoBuf.PackageFragment, val version: BuiltInsBinaryVersion)
