package unnamed;

/**
 * A member of a class, named by its class, its name and its type.
 */
public interface NameAndType {

    /**
     * The class that declares the member.
     */
    Info getInfo();

    final class Info {
        public final Name site;

        Info(Name site) {
            this.site = site;
        }
    }

    /**
     * The name of a class.
     */
    final class Name {
        public final Location location;

        Name(Location location) {
            this.location = location;
        }
    }

    /**
     * Where a class lies: its package.
     */
    final class Location {
        public final ProgramPoint point;

        Location(ProgramPoint point) {
            this.point = point;
        }
    }
}
