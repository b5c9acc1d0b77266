/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.features;

import java.io.Serializable;
import java.util.Objects;

/**
 * A feature: its group (the attribute) and its value.
 */
public class FeatureTuple implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String group;
    private final Object value;

    public FeatureTuple(String group, Object value) {
        this.group = group;
        this.value = value;
    }

    public String getGroup() {
        return group;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FeatureTuple)) {
            return false;
        }
        FeatureTuple tuple = (FeatureTuple) other;
        return Objects.equals(group, tuple.group) && Objects.equals(value, tuple.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, value);
    }

    @Override
    public String toString() {
        return group + "=" + value;
    }
}
