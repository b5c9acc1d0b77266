/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.performance;

import java.util.Objects;

/**
 * One measured value: which label, which measure (name) and which figure of it (type).
 * Two metrics are equal when label, name and type are.
 */
public class Metric {

    private final String label;
    private final String name;
    private final String type;
    private final double value;

    public Metric(String label, String name, String type, double value) {
        this.label = label;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Metric)) {
            return false;
        }
        Metric metric = (Metric) other;
        return label.equals(metric.label) && name.equals(metric.name) && type.equals(metric.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, name, type);
    }
}
