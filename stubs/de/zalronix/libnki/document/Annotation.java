/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.document;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A typed span [start, end) of a document's text with named attributes.
 */
public class Annotation {

    private final String type;
    private final int start;
    private final int end;
    private final String originalText;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    Annotation(String type, int start, int end, String originalText) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.originalText = originalText;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    /**
     * @return the text this annotation covers
     */
    public String getOriginalText() {
        return originalText;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * @return the attribute names, in the order they were added
     */
    public Set<String> getAttributes() {
        return attributes.keySet();
    }

    /**
     * Adds an attribute; a name that is already there gets the new value.
     */
    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    Annotation copy() {
        Annotation copy = new Annotation(type, start, end, originalText);
        copy.attributes.putAll(attributes);
        return copy;
    }

    @Override
    public String toString() {
        return type + "[" + start + "," + end + ") '" + originalText + "' " + attributes;
    }
}
