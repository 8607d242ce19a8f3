// Stand-in for kotlinx.coroutines' default Delay, which Kotlin cannot reach.
package unnamed;

import kotlinx.coroutines.DefaultExecutorKt;
import kotlinx.coroutines.Delay;

public final class DefaultDelay {
    public static final Delay instance = DefaultExecutorKt.getDefaultDelay();

    private DefaultDelay() {
    }
}
