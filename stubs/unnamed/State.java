// Stand-in for the Compose runtime's State: a value a composition reads.
package unnamed;

public interface State {
    Object getValue();
}
