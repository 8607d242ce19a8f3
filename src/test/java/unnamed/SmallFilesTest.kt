/*
 * Checks three small types: how SizeMode prints itself, the key and message that
 * NetworkErrorException carries as an AppError, and that a Resolver returns whatever its lambda
 * builds.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmallFilesTest {
    @Test
    fun sizeModePrintsBareLabelForKindsZeroAndOneElseBracketed() {
        // Entries of kind 0 and 1 print their bare label, while kind 2 prints it in angle
        // brackets.
        assertEquals("NONE", SizeMode.NONE.toString())
        assertEquals("FULL", SizeMode.FULL.toString())
        assertEquals("HALF", SizeMode("HALF", 1).toString())
        assertEquals("<PENDING>", SizeMode("PENDING", 2).toString())
    }

    @Test
    fun networkErrorIsAnAppErrorWithItsKey() {
        val error: Throwable = NetworkErrorException()
        assertTrue(error is AppError)
        assertEquals("network_error", (error as AppError).key)
        // The key doubles as the exception message.
        assertEquals("network_error", error.message)
    }

    @Test
    fun resolverReturnsWhatItsImplementationBuilds() {
        val context = object : ResolveContext {}
        // The lambda returns null for any context other than the one it was built with.
        val resolver = Resolver { ctx, items -> if (ctx === context) items.joinToString("+") else null }
        assertEquals("a+b", resolver.handle(context, arrayListOf("a", "b")))
    }
}
