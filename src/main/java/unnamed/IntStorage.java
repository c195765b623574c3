package unnamed;

/**
 * Ints stored by non-negative index.
 */
public interface IntStorage {

    int get(int x);

    void set(int x, int value);
}
