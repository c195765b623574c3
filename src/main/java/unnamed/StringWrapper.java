/*
 * Wraps a public, mutable string so that wrappers compare and hash by its content;
 * Objects.hash(value) is 31 plus the string's hash, e.g. 128 for "a".
 */
package unnamed;

import java.util.Objects;

public final class StringWrapper {

    public String value;

    public StringWrapper(String value){
        this.value = value;
    }

    @Override public final boolean equals(Object obj){
        if(this.value == null){
            return false;
        }
        if(this == obj){
            return true;
        }
        if(!(obj instanceof StringWrapper)){
            return false;
        }
        StringWrapper wrapper = (StringWrapper)obj;
        return this.value.equals(wrapper.value);
    }

    @Override public final int hashCode(){
        return Objects.hash(this.value);
    }

}
