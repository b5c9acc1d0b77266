/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A text with typed annotations over it.
 */
public class Document implements DeepCloneable<Document> {

    private final String id;
    private final String text;
    /** The annotations of each type, in text order (by start, then end). */
    private final Map<String, List<Annotation>> annotations = new LinkedHashMap<>();

    public Document(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Adds an annotation over [start, end), end exclusive as in substring.
     *
     * @return the new annotation, to add attributes to
     */
    public Annotation addAnnotation(int start, int end, String type) {
        Annotation annotation = new Annotation(type, start, end, text.substring(start, end));
        insert(type, annotation);
        return annotation;
    }

    private void insert(String type, Annotation annotation) {
        List<Annotation> ofType = annotations.computeIfAbsent(type, key -> new ArrayList<>());
        int index = ofType.size();
        while (index > 0 && (ofType.get(index - 1).start() > annotation.start()
                || ofType.get(index - 1).start() == annotation.start() && ofType.get(index - 1).end() > annotation.end())) {
            index--;
        }
        ofType.add(index, annotation);
    }

    /**
     * Removes every annotation of the given type.
     */
    public void removeAnnotations(String type) {
        annotations.remove(type);
    }

    /**
     * @return the annotations of the type, in text order
     */
    public List<Annotation> getAnnotations(String type) {
        return Collections.unmodifiableList(annotations.getOrDefault(type, Collections.<Annotation>emptyList()));
    }

    /**
     * @return the annotations of the type that overlap [start, end), in text order
     */
    public List<Annotation> getAnnotationsIntersectingRange(String type, int start, int end) {
        List<Annotation> result = new ArrayList<>();
        for (Annotation annotation : getAnnotations(type)) {
            if (annotation.start() < end && annotation.end() > start) {
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * @return the annotations of the type that lie wholly inside [start, end), in text order
     */
    public List<Annotation> getAnnotationsInRange(String type, int start, int end) {
        List<Annotation> result = new ArrayList<>();
        for (Annotation annotation : getAnnotations(type)) {
            if (annotation.start() >= start && annotation.end() <= end) {
                result.add(annotation);
            }
        }
        return result;
    }

    @Override
    public Document clone() {
        Document copy = new Document(id, text);
        for (Map.Entry<String, List<Annotation>> entry : annotations.entrySet()) {
            for (Annotation annotation : entry.getValue()) {
                copy.insert(entry.getKey(), annotation.copy());
            }
        }
        return copy;
    }
}
