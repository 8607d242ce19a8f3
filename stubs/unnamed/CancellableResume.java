// Stand-in for the cancellable continuation that kotlinx.coroutines' delay builds, reached from the app's delay helpers.
package unnamed;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CancellableContinuationImpl;

/** A continuation that a delay resumes and a cancellation ends; it resumes its delegate in the given mode. */
public final class CancellableResume extends CancellableContinuationImpl<Object> {
    public CancellableResume(int mode, Continuation<Object> delegate) {
        super(delegate, mode);
    }

    /** getResult, which Kotlin cannot call: the value, or COROUTINE_SUSPENDED while it waits. */
    static Object resultOf(CancellableResume resume) {
        return resume.getResult();
    }
}
