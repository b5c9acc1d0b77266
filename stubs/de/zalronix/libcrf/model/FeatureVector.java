/* Stand-in for the maker's libcrf library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libcrf.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The features of one token, in named groups, with its gold label and its predicted label.
 */
public class FeatureVector {

    private final Map<String, List<Feature>> groups = new LinkedHashMap<>();
    private Object label;
    private Object prediction;

    /**
     * Adds a feature named after the value to the group.
     */
    public void add(String group, Object value) {
        groups.computeIfAbsent(group, key -> new ArrayList<>()).add(new Feature(String.valueOf(value)));
    }

    public Set<String> getGroups() {
        return groups.keySet();
    }

    public List<Feature> getGroup(String group) {
        return groups.get(group);
    }

    public Object getLabel() {
        return label;
    }

    public void setLabel(Object label) {
        this.label = label;
    }

    public Object getPrediction() {
        return prediction;
    }

    public void setPrediction(Object prediction) {
        this.prediction = prediction;
    }

    /**
     * @return the one string form of a feature, as whitelists and the CRF name it
     */
    public static String asString(String group, Object value) {
        return group + "=" + value;
    }
}
