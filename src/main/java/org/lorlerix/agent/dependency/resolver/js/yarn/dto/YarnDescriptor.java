package org.lorlerix.agent.dependency.resolver.js.yarn.dto;

import java.util.Objects;

/**
 * A package name with the version range asked for it, as in "lodash@^4.17.0". Two descriptors
 * are equal when name and range are; the optional flag does not count.
 */
public class YarnDescriptor {

    private final String name;
    private final String range;
    private boolean optional;

    public YarnDescriptor(String name, String range) {
        this.name = name;
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof YarnDescriptor)) {
            return false;
        }
        YarnDescriptor that = (YarnDescriptor) o;
        return Objects.equals(name, that.name) && Objects.equals(range, that.range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, range);
    }
}
