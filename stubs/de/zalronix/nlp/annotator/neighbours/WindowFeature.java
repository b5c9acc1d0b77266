/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.annotator.neighbours;

import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies attributes of neighbouring annotations onto each annotation, named by their offset (see WindowUtil).
 */
public class WindowFeature implements DocumentProcessor {

    private final WindowConfiguration configuration;

    public WindowFeature(WindowConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return an empty configuration to add windows to
     */
    public static WindowConfiguration configure() {
        return new WindowConfiguration();
    }

    WindowConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public Document process(Document document) {
        for (Window window : configuration.windows) {
            List<Annotation> annotations = document.getAnnotations(window.annotationType);
            for (int i = 0; i < annotations.size(); i++) {
                for (int offset = -window.left; offset <= window.right; offset++) {
                    int neighbour = i + offset;
                    if (offset == 0 || neighbour < 0 || neighbour >= annotations.size()) {
                        continue;
                    }
                    Object value = annotations.get(neighbour).getAttribute(window.attribute);
                    if (value != null) {
                        annotations.get(i).addAttribute(WindowUtil.name(window.attribute, offset), value);
                    }
                }
            }
        }
        return document;
    }

    /**
     * The windows of a WindowFeature.
     */
    public static class WindowConfiguration {

        final List<Window> windows = new ArrayList<>();

        /**
         * Adds a window: the attribute of up to left annotations before and right after.
         *
         * @return this configuration
         */
        public WindowConfiguration attribute(String annotationType, String attribute, int left, int right) {
            windows.add(new Window(annotationType, attribute, left, right));
            return this;
        }
    }

    /**
     * One window: an attribute of the annotations of a type, up to left before and right after.
     */
    public static class Window {

        final String annotationType;
        private final String attribute;
        private final int left;
        private final int right;

        Window(String annotationType, String attribute, int left, int right) {
            this.annotationType = annotationType;
            this.attribute = attribute;
            this.left = left;
            this.right = right;
        }

        public String getAttribute() {
            return attribute;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }
    }
}
