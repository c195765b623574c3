/*
 * Enum singleton that builds the one shared DotnetLoader instance.
 */
package unnamed;

enum LoaderHolder {
    INSTANCE;
    DotnetLoader loader;

    LoaderHolder() {
        loader = new DotnetLoader();
    }
}
