/*
 * Capture group numbers for each version part, valid in both jdeps version patterns.
 */
package unnamed;

public enum VersionPart
{
    MAJOR(1),
    MINOR(3),
    PATCH(5);

    final int groupIndex;

    private VersionPart(int groupIndex)
    {
        this.groupIndex = groupIndex;
    }
}
