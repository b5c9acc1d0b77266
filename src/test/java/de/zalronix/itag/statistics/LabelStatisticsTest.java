/*
 * Tests per-label counts over a corpus: total frequency, the number of documents that contain a
 * label, the ratio of two frequencies, the per-document mean, and the results for a label that
 * never occurs.
 */
package de.zalronix.itag.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.zalronix.libnki.document.Document;

import java.util.List;

import org.javatuples.Pair;
import org.junit.Test;

public class LabelStatisticsTest {

    private static Document document(String id, String... labels) {
        // The text has one character per label, so each label annotation covers exactly one
        // character.
        Document document = new Document(id, "x".repeat(labels.length));
        for (int i = 0; i < labels.length; i++) {
            document.addAnnotation(i, i + 1, "label").addAttribute("label", labels[i]);
        }
        return document;
    }

    @Test
    public void countsLabelsPerCorpusAndDocument() {
        LabelStatistics statistics = new LabelStatistics();

        statistics.extractLabelStatistics(List.of(document("1", "PER", "PER", "LOC"), document("2", "PER")));

        assertEquals(3, statistics.getFrequency("PER"));
        assertEquals(2, statistics.getDocumentFrequency("PER"));
        assertEquals(1, statistics.getDocumentFrequency("LOC"));
        // PER occurs three times and LOC once, giving a ratio of 3.0.
        assertEquals(3.0, statistics.getLabelRatio("PER", "LOC"), 0);
        // PER occurs twice in the first document and once in the second, so its mean is (2 + 1) /
        // 2 = 1.5.
        assertEquals(1.5, statistics.getStatistics("PER").getMean(), 0);
        assertEquals(new Pair<>(1, 1), statistics.getLabelStatistics().get("LOC"));
        assertEquals(0, statistics.getFrequency("ORG"));
        // A ratio against a label with zero frequency gives 0.0, not infinity.
        assertEquals(0.0, statistics.getLabelRatio("PER", "ORG"), 0);
        // A label that never occurs has no statistics object.
        assertNull(statistics.getStatistics("ORG"));
    }
}
