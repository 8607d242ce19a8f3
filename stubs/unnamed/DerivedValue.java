// Stand-in for the Compose runtime's derived state: a value computed from others each time it is read.
package unnamed;

import kotlin.jvm.functions.Function0;

public class DerivedValue {
    private final Function0<Object> calculation;

    public DerivedValue(Function0<Object> calculation) {
        this.calculation = calculation;
    }

    public Object getValue() {
        // Compose's derived state caches this value until an input changes.
        return calculation.invoke();
    }
}
