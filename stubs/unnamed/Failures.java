// Stand-in for the Kotlin compiler's throw after a call typed Nothing returns, which Kotlin source cannot write.
package unnamed;

import kotlin.KotlinNothingValueException;

public final class Failures {
    private Failures() {
    }

    /** Throws: a call that never returns came back. */
    public static Void nothingValue() {
        throw new KotlinNothingValueException();
    }
}
