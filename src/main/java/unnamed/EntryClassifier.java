/*
 * Contract for judging a name, with separate accept and reject checks.
 */
package unnamed;

public interface EntryClassifier
{
    boolean acceptsName(final String name);

    boolean rejectsName(final String name);
}
