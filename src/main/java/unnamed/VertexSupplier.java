/*
 * Vertex supplier passed to MethodCallGraph; get hands back the single vertex field it holds.
 */
package unnamed;

import java.util.function.Supplier;

final class VertexSupplier implements Supplier<MethodVertex> {

    private MethodVertex vertex;

    @Override
    public final MethodVertex get() {
        return vertex;
    }

}
