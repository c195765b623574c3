package unnamed;

import java.net.URL;

/**
 * A script's code as a method of the call graph; its source is the position it was read from.
 * Each kind of script code extends it with the method's members.
 */
public abstract class JsModule implements MethodNode {
    public Source source;

    /**
     * Where a script's code comes from.
     */
    public static final class Source {
        private Position position;

        public Position getPosition() {
            return position;
        }
    }

    /**
     * The file a script was read from, as a URL.
     */
    public static final class Position {
        private URL url;

        public URL getUrl() {
            return url;
        }
    }
}
