/*
 * Tests the feature iterator on three sample documents whose tokens are windowed two positions
 * each way and ranked by chi-square. Each step must yield a strictly smaller whitelist, and the
 * step's pipeline must window only the whitelisted features. windowGroups takes the part before
 * '=' of every whitelist entry that starts with "window". windowAttributes collects the window
 * attribute names found on tokens after the pipeline has run. Iteration must stop once a whitelist
 * falls below a tenth of the first one.
 */
package de.zalronix.itag.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.itag.importer.ConllImporter;
import de.zalronix.itag.statistics.ChiSquareTest;
import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.nlp.annotator.Tokenizer;
import de.zalronix.nlp.annotator.neighbours.WindowFeature;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ITagFeatureIteratorTest {

    private static Set<String> windowGroups(Set<String> whitelist) {
        Set<String> groups = new HashSet<>();
        for (String feature : whitelist) {
            if (feature.startsWith("window")) {
                groups.add(feature.substring(0, feature.indexOf('=')));
            }
        }
        return groups;
    }

    private static Set<String> windowAttributes(Document document) {
        Set<String> attributes = new HashSet<>();
        for (Annotation token : document.getAnnotations("token")) {
            for (String attribute : token.getAttributes()) {
                if (attribute.startsWith("window")) {
                    attributes.add(attribute);
                }
            }
        }
        return attributes;
    }

    @Test
    public void shrinksTheWhitelistUntilBelowATenth() throws IOException {
        List<Document> documents = new ConllImporter().importData().subList(0, 3);
        DocumentPipeline pipeline = new DocumentPipeline(List.<DocumentProcessor>of(new Tokenizer(),
                new WindowFeature(WindowFeature.configure().attribute("token", "token", 2, 2))));
        ITagFeatureIterator iterator = new ITagFeatureIterator(new ChiSquareTest(), pipeline, 0.5, 1, 1);

        // initialize has to run before hasNext and getNext.
        iterator.initialize(documents);
        int previous = Integer.MAX_VALUE;
        int first = -1;
        int steps = 0;
        while (iterator.hasNext()) {
            FeatureParameters parameters = iterator.getNext();
            Set<String> whitelist = parameters.getFeatureWhitelist();
            assertTrue(whitelist.size() < previous);
            if (first < 0) {
                first = whitelist.size();
                // the raw window of two is cut to one on each side
                assertTrue(whitelist.stream().anyMatch(feature -> feature.startsWith("window[-1]token=")));
                assertFalse(whitelist.stream().anyMatch(feature -> feature.startsWith("window[-2]token=")));
            } else {
                // A further step is produced only while the previous whitelist still held at least
                // a tenth of the first. For example, with a first size of 200, steps continue
                // while the previous size is 20 or more.
                assertTrue(previous >= first / 10.);
            }
            // the step's pipeline windows just the kept window features
            List<DocumentProcessor> processors = parameters.getPipeline().getPipeline();
            assertTrue(processors.get(processors.size() - 1) instanceof WindowFeature);
            // The pipeline runs on a clone, so the imported document stays unchanged for later
            // steps.
            assertEquals(windowGroups(whitelist), windowAttributes(parameters.getPipeline().process(documents.get(0).clone())));
            previous = whitelist.size();
            steps++;
        }
        // The loop ended because the last whitelist dropped below that tenth.
        assertTrue(previous < first / 10.);
        assertTrue(steps > 2);
    }
}
