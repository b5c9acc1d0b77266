/* Stand-in for the maker's libcrf library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libcrf.model;

/**
 * One feature of a feature vector group.
 */
public class Feature {

    private final String name;

    public Feature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
