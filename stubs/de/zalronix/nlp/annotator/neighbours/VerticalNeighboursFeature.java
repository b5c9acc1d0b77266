/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.annotator.neighbours;

import de.zalronix.itag.features.FeatureNames;
import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copies attributes of the tokens on the lines above and below a token, in overlapping columns, onto it.
 */
public class VerticalNeighboursFeature implements DocumentProcessor {

    private final Configuration configuration;

    /**
     * @param maxNeighbours   the most neighbours taken per token, nearest lines first
     * @param maxLineDistance the most lines above or below a neighbour may be
     * @param attributeKeys   the attributes copied from the neighbours
     */
    public VerticalNeighboursFeature(int maxNeighbours, int maxLineDistance, String... attributeKeys) {
        this.configuration = new Configuration(maxNeighbours, maxLineDistance, attributeKeys);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Document process(Document document) {
        String text = document.getText();
        List<Integer> lineStarts = new ArrayList<>();
        lineStarts.add(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineStarts.add(i + 1);
            }
        }
        List<List<Annotation>> lines = new ArrayList<>();
        for (int i = 0; i < lineStarts.size(); i++) {
            lines.add(new ArrayList<Annotation>());
        }
        for (Annotation token : document.getAnnotations(FeatureNames.TOKEN)) {
            lines.get(line(lineStarts, token.start())).add(token);
        }
        for (int line = 0; line < lines.size(); line++) {
            for (Annotation token : lines.get(line)) {
                addNeighbourAttributes(token, line, lines, lineStarts);
            }
        }
        return document;
    }

    /**
     * Copies the attributes of the token's neighbours, nearest lines first, onto it.
     */
    private void addNeighbourAttributes(Annotation token, int line, List<List<Annotation>> lines, List<Integer> lineStarts) {
        int column = token.start() - lineStarts.get(line);
        int columnEnd = token.end() - lineStarts.get(line);
        int neighbours = 0;
        for (int distance = 1; distance <= configuration.maxLineDistance; distance++) {
            for (int offset : new int[] { -distance, distance }) {
                if (line + offset < 0 || line + offset >= lines.size()) {
                    continue;
                }
                for (Annotation neighbour : lines.get(line + offset)) {
                    int neighbourColumn = neighbour.start() - lineStarts.get(line + offset);
                    int neighbourColumnEnd = neighbour.end() - lineStarts.get(line + offset);
                    if (neighbours < configuration.maxNeighbours && neighbourColumn < columnEnd && neighbourColumnEnd > column) {
                        neighbours++;
                        for (String key : configuration.attributeKeys) {
                            Object value = neighbour.getAttribute(key);
                            if (value != null) {
                                token.addAttribute("vertical[" + offset + "]" + key, value);
                            }
                        }
                    }
                }
            }
        }
    }

    private static int line(List<Integer> lineStarts, int offset) {
        int index = Collections.binarySearch(lineStarts, offset);
        return index >= 0 ? index : -index - 2;
    }

    /**
     * The settings of a VerticalNeighboursFeature.
     */
    public static class Configuration {

        private final int maxNeighbours;
        private final int maxLineDistance;
        private final String[] attributeKeys;

        Configuration(int maxNeighbours, int maxLineDistance, String[] attributeKeys) {
            this.maxNeighbours = maxNeighbours;
            this.maxLineDistance = maxLineDistance;
            this.attributeKeys = attributeKeys;
        }

        public int getMaxNeighbours() {
            return maxNeighbours;
        }

        public int getMaxLineDistance() {
            return maxLineDistance;
        }

        public String[] getAttributeKeys() {
            return attributeKeys;
        }
    }
}
