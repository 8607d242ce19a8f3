// Stand-in for the Compose runtime's MutableState: one value that a composition reads and writes.
package unnamed;

public class MutableState implements State {
    private volatile Object value;

    public MutableState(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // Compose would tell the snapshot readers of this value about the write; here no reader is
        // told.
        this.value = value;
    }
}
