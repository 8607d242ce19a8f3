// The short names the app's files use for Koin's global context and scopes, handed on to koin-core.
package unnamed

import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

typealias Registry = ScopeRegistry
typealias u27 = Scope

fun qx5.U(): Koin = GlobalContext.get()

val Koin.a: Registry get() = scopeRegistry

fun u27.c(type: KClass<*>, qualifier: Qualifier?, parameters: ParametersDefinition?): Any? = get(type, qualifier, parameters)
