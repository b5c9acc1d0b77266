/*
 * Checks that the tokenizer iterator yields exactly three pipelines, each pairing a different
 * tokenizer with the base pipeline it was given, and then reports exhaustion. The test runs every
 * candidate on one sentence and compares the token texts. It also checks that the base window
 * feature has tagged each token.
 */
package de.zalronix.itag.workflow.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.itag.workflow.FeatureParameters;
import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.nlp.annotator.neighbours.WindowFeature;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ITagTokenizerIteratorTest {

    private static List<String> tokens(FeatureParameters parameters) {
        Document document = parameters.getPipeline().process(new Document("t", "Am 17.12.2026 um 14:30 in Baden-Württemberg."));
        List<String> tokens = new ArrayList<>();
        // The last token ends at the text's end and has no right neighbour, so it alone may lack
        // the window attribute.
        for (Annotation token : document.getAnnotations("token")) {
            tokens.add(token.getOriginalText());
            // the base pipeline runs after the tokenizer
            assertTrue(token.getAttributes().contains("window[1]token") || token.end() == document.getText().length());
        }
        return tokens;
    }

    @Test
    public void triesThreeTokenizersThenIsExhausted() {
        ITagTokenizerIterator iterator = new ITagTokenizerIterator(new DocumentPipeline(List.<DocumentProcessor>of(
                new WindowFeature(WindowFeature.configure().attribute("token", "token", 0, 1)))));
        // An empty corpus is passed; the expected tokenizations below are fixed strings.
        iterator.initialize(List.<Document>of());

        FeatureParameters single = iterator.getNext();
        // The first candidate starts with an empty feature whitelist.
        assertTrue(single.getFeatureWhitelist().isEmpty());
        assertEquals(List.of("Am", "17", ".", "12", ".", "2026", "um", "14", ":", "30", "in", "Baden", "-", "Württemberg", "."), tokens(single));
        // The second candidate keeps the date, the time and the hyphenated compound as single
        // tokens.
        assertEquals(List.of("Am", "17.12.2026", "um", "14:30", "in", "Baden-Württemberg", "."), tokens(iterator.getNext()));
        assertTrue(iterator.hasNext());
        // The third candidate splits the date and the time but keeps the compound whole.
        assertEquals(List.of("Am", "17", ".", "12", ".", "2026", "um", "14", ":", "30", "in", "Baden-Württemberg", "."), tokens(iterator.getNext()));

        assertFalse(iterator.hasNext());
        try {
            iterator.getNext();
            // This line is reached only if the exhausted iterator returns instead of throwing.
            throw new AssertionError("an exhausted iterator must throw");
        } catch (IllegalStateException expected) {
            // exhausted
        }
    }
}
