// Stand-in for the Compose runtime's MutableState: one value that a composition reads and writes.
package unnamed;

public class fk5 implements rr7 {
    private volatile Object value;

    public fk5(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
