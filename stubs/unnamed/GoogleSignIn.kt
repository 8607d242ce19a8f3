// Stand-in for Google Sign-In and the Credential Manager's Google credential: there is no Google service
// here. A sign-in is cancelled by the user unless a caller sets what it gives.
package unnamed

import kotlinx.coroutines.awaitCancellation

class GoogleSignInAccount(val idToken: String?)

/** A failed sign-in with Google's status code (12501: the user cancelled). */
class ApiException(val statusCode: Int) : Exception("Google sign-in status $statusCode")

class GoogleSignInClient {
    /** The account or the failure the next sign-in gives; null: the user cancels. */
    @Volatile var next: Result<GoogleSignInAccount>? = null

    /** Whether the sign-in screen stays open without an answer. */
    @Volatile var waits = false

    suspend fun signIn(): GoogleSignInAccount {
        if (waits) awaitCancellation()
        return next?.getOrThrow() ?: throw ApiException(12501)
    }
}

/** A Google ID-token credential. */
class GoogleCredential(val idToken: String)
