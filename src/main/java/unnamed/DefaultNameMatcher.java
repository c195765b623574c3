package unnamed;

/**
 * Walks every name further and marks none as an entry by itself; the entry finders then take the
 * names that match the application.
 */
public final class DefaultNameMatcher implements EntryClassifier {

    @Override
    public final boolean acceptsName(String name) {
        return name != null;
    }

    @Override
    public final boolean rejectsName(String name) {
        return false;
    }
}
