/*
 * Single-method contract taking a ResolveContext and an item list, returning any object.
 */
package unnamed;

import java.util.ArrayList;

public interface Resolver {
    Object handle(ResolveContext context, ArrayList items);
}
