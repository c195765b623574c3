/*
 * An immutable Value holding one int, read through its public field.
 */
package unnamed;

public final class IntValue implements Value {

    public final int value;

    public IntValue(int value) {
        this.value = value;
    }

}
