/*
 * Holds a message text with an optional MessageCode and description, rendered two ways: format
 * joins code and description, toString joins code and text. Equality and hash use text,
 * description and code together, so messages that differ only in description are distinct.
 */
package unnamed;

import java.util.Objects;

import lorlerix.analysis.utils.MessageCode;

public final class CodedMessage {

    /**
     * Public and mutable, yet part of equals and hashCode.
     */
    public MessageCode code;
    private final String text;
    private String description;

    /**
     * Leaves code and description null, so format() on such a message yields " null".
     */
    public CodedMessage(String text) {
        this.text = text;
    }

    public CodedMessage(String text, MessageCode code, String description) {
        this(text);
        this.code = code;
        this.description = description;
    }

    public final String format() {
        Object codeStr = "";
        if (this.hasCode()) {
            codeStr = this.code.toString();
        }

        // Without a code the result starts with a space, and a null description prints as the word
        // null.
        return String.format("%s %s", codeStr, this.description);
    }

    public final MessageCode getCode() {
        return this.code;
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.hasCode()) {
            builder.append(this.code.toString());
        }

        // The separator is appended even without a code, so a codeless message prints as ", "
        // followed by the text.
        builder.append(", ").append(this.text);
        return builder.toString();
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            CodedMessage that = (CodedMessage)o;
            if (Objects.equals(this.text, that.text) && Objects.equals(this.description, that.description) && this.code == that.code) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final int hashCode() {
        return Objects.hash(this.text, this.description, this.code);
    }

    public final boolean hasCode() {
        return this.code != null;
    }
}
