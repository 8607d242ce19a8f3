/*
 * A named size-mode value with a label and an integer kind. toString prints the bare label for
 * kinds 0 and 1; for any other kind it passes the label to TextBuilders.appendClosing between '<'
 * and '>'. NONE and FULL both use kind 0.
 */
package unnamed;

public final class SizeMode {
    public static final SizeMode NONE = new SizeMode("NONE", 0);
    public static final SizeMode FULL = new SizeMode("FULL", 0);
    public final int kind;
    public final String label;

    public SizeMode(String label, int kind) {
        this.kind = kind;
        this.label = label;
    }

    @Override
    public final String toString() {
        int kind = this.kind;
        String label = this.label;
        switch (kind) {
            case 0:
            case 1:
                break;
            default:
                label = TextBuilders.appendClosing(new StringBuilder("<"), label, '>');
                break;
        }
        return label;
    }
}
