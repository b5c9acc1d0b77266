/*
 * Tests the converter in both directions. First, it turns token annotations into one list of
 * labelled feature vectors per region. Second, it writes predicted label sequences back as
 * "prediction" annotations. The helpers build documents with one token per space-separated word
 * and add "label" spans. They also read vector labels, make vectors that carry only a prediction,
 * and render predictions as "text/label". The tests cover BIO labels derived from spans, splitting
 * by region, feature filtering, closing spans, and rejecting predictions whose shape does not
 * match the document.
 */
package de.zalronix.itag.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.libcrf.model.FeatureVector;
import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class DocumentToFeatureVectorConverterTest {

    /** A document with a token (attributes "token" and "firstupper") for each space-separated word. */
    private static Document document(String text) {
        Document document = new Document("test", text);
        int start = 0;
        for (String word : text.split(" ")) {
            Annotation token = document.addAnnotation(start, start + word.length(), "token");
            token.addAttribute("token", word);
            // Words must be non-empty, so the text must have no leading, trailing or doubled
            // spaces; an empty word would make charAt(0) throw.
            token.addAttribute("firstupper", Character.isUpperCase(word.charAt(0)));
            // Moves past the word and the one space after it, so "Anna Becker" yields tokens at
            // 0-4 and 5-11.
            start += word.length() + 1;
        }
        return document;
    }

    private static void label(Document document, int start, int end, String label) {
        document.addAnnotation(start, end, "label").addAttribute("label", label);
    }

    private static List<String> labels(List<FeatureVector> vectors) {
        List<String> labels = new ArrayList<>();
        for (FeatureVector vector : vectors) {
            labels.add((String) vector.getLabel());
        }
        return labels;
    }

    private static List<FeatureVector> predicted(String... predictions) {
        List<FeatureVector> vectors = new ArrayList<>();
        for (String prediction : predictions) {
            FeatureVector vector = new FeatureVector();
            vector.setPrediction(prediction);
            vectors.add(vector);
        }
        return vectors;
    }

    private static List<String> predictions(Document document) {
        List<String> predictions = new ArrayList<>();
        for (Annotation prediction : document.getAnnotations("prediction")) {
            predictions.add(prediction.getOriginalText() + "/" + prediction.getAttribute("label"));
        }
        return predictions;
    }

    @Test
    public void convertsTokensToLabelledFeatureVectors() {
        Document document = document("Anna Becker lebt in Berlin");
        // Offsets 0-11 cover "Anna Becker", and 20-26 cover "Berlin", since lebt is 12-16 and in
        // is 17-19.
        label(document, 0, 11, "PER");
        label(document, 20, 26, "LOC");

        // With no whitelist and no region type, the whole document forms the single region checked
        // below.
        List<List<FeatureVector>> regions = new DocumentToFeatureVectorConverter(null, null).convert(document);

        assertEquals(1, regions.size());
        List<FeatureVector> vectors = regions.get(0);
        // A span's first token gets B-, its later tokens get I-, and tokens outside every span get
        // O.
        assertEquals(List.of("B-PER", "I-PER", "O", "O", "B-LOC"), labels(vectors));
        assertEquals("Anna", vectors.get(0).getGroup("token").get(0).getName());
        // The boolean attribute becomes a feature whose name is its string value.
        assertEquals("true", vectors.get(0).getGroup("firstupper").get(0).getName());
    }

    @Test
    public void derivesBioLabelsFromSpansAndKeepsGivenOnes() {
        Document document = document("Anna Becker Klaus Schmidt in Berlin");
        // two adjacent persons, the second's span starting after the first's token
        label(document, 0, 11, "PER");
        label(document, 12, 25, "PER");
        label(document, 29, 35, "I-LOC");

        List<FeatureVector> vectors = new DocumentToFeatureVectorConverter(null, null).convert(document).get(0);

        assertEquals(List.of("B-PER", "I-PER", "B-PER", "I-PER", "O", "I-LOC"), labels(vectors));
    }

    @Test
    public void convertsPerRegionAndDropsTokensCrossingItsBounds() {
        Document document = document("Anna Becker Klaus Schmidt");
        // One PER span covers all four tokens, but each paragraph restarts it: both regions come
        // out as B-PER, I-PER.
        label(document, 0, 25, "PER");
        document.addAnnotation(0, 11, "paragraph");
        document.addAnnotation(12, 25, "paragraph");
        DocumentToFeatureVectorConverter converter = new DocumentToFeatureVectorConverter(null, "paragraph");

        List<List<FeatureVector>> regions = converter.convert(document);

        assertEquals(2, regions.size());
        assertEquals(List.of("B-PER", "I-PER"), labels(regions.get(0)));
        assertEquals(List.of("B-PER", "I-PER"), labels(regions.get(1)));

        Document crossing = document("Anna Becker Klaus");
        // The paragraph at 2-14 cuts into Anna (0-4) and Klaus (12-17), so only Becker (5-11) lies
        // fully inside and is converted.
        crossing.addAnnotation(2, 14, "paragraph");
        List<FeatureVector> vectors = converter.convert(crossing).get(0);
        assertEquals(1, vectors.size());
        assertEquals("Becker", vectors.get(0).getGroup("token").get(0).getName());
    }

    @Test
    public void appliesWhitelistAndFalseFeatureFilter() {
        Document document = document("Anna lebt");

        // With an empty whitelist, all features are kept, yet the two-argument constructor drops
        // lebt's firstupper=false.
        List<FeatureVector> filtered = new DocumentToFeatureVectorConverter(Collections.<String>emptySet(), null).convert(document).get(0);
        assertEquals(Set.of("token", "firstupper"), filtered.get(0).getGroups());
        assertEquals(Set.of("token"), filtered.get(1).getGroups());

        // Passing false as the third argument keeps features whose value is false.
        List<FeatureVector> unfiltered = new DocumentToFeatureVectorConverter(null, null, false).convert(document).get(0);
        assertEquals("false", unfiltered.get(1).getGroup("firstupper").get(0).getName());

        // Whitelist entries have the form group=value. Anna keeps token=Anna but loses
        // firstupper=true, and lebt keeps only firstupper=false.
        List<FeatureVector> whitelisted = new DocumentToFeatureVectorConverter(Set.of("token=Anna", "firstupper=false"), null, false).convert(document).get(0);
        assertEquals(Set.of("token"), whitelisted.get(0).getGroups());
        assertEquals(Set.of("firstupper"), whitelisted.get(1).getGroups());
    }

    @Test
    public void writesPredictedEntitiesIntoTheDocument() {
        Document document = document("Anna Becker lebt in Berlin");
        DocumentToFeatureVectorConverter converter = new DocumentToFeatureVectorConverter(null, null);

        // Five predictions match the five tokens. B- opens a span, I- extends it, and O closes it,
        // and the stored label has its prefix stripped.
        converter.addPredictionToDocument(document, List.of(predicted("B-PER", "I-PER", "O", "O", "B-LOC")));

        assertEquals(List.of("Anna Becker/PER", "Berlin/LOC"), predictions(document));
    }

    @Test
    public void writesPredictionsPerRegionAndSkipsAnInsideWithoutBegin() {
        Document document = document("Anna Becker Klaus Schmidt");
        document.addAnnotation(0, 11, "paragraph");
        document.addAnnotation(12, 25, "paragraph");
        DocumentToFeatureVectorConverter converter = new DocumentToFeatureVectorConverter(null, "paragraph");

        // Lists are given in region order. In the first paragraph, the leading I-PER has no open
        // span and is skipped, so Becker begins a PER. In the second, B-PER closes Klaus's ORG and
        // starts Schmidt's.
        converter.addPredictionToDocument(document, List.of(predicted("I-PER", "B-PER"), predicted("B-ORG", "B-PER")));

        assertEquals(List.of("Becker/PER", "Klaus/ORG", "Schmidt/PER"), predictions(document));
    }

    @Test
    public void closesTheOpenSpanAtAnOTokenOrAnotherLabel() {
        Document document = document("Anna lebt Becker Berlin Mitte");

        // Trace: Anna opens PER and the O closes it. Becker's I-PER follows an O and is skipped.
        // Berlin opens LOC. Mitte's I-PER has a different type, so it closes LOC without starting
        // anything.
        new DocumentToFeatureVectorConverter(null, null).addPredictionToDocument(document, List.of(predicted("B-PER", "O", "I-PER", "B-LOC", "I-PER")));

        assertEquals(List.of("Anna/PER", "Berlin/LOC"), predictions(document));
    }

    @Test
    public void rejectsPredictionsThatDoNotMatchTheDocument() {
        Document document = document("Anna Becker");
        document.addAnnotation(0, 11, "paragraph");
        int rejected = 0;
        try {
            // One prediction for two tokens is rejected.
            new DocumentToFeatureVectorConverter(null, null).addPredictionToDocument(document, List.of(predicted("B-PER")));
        } catch (IllegalStateException e) {
            rejected++;
        }
        try {
            // Two region lists for a document with one paragraph are rejected, even though the
            // first list matches its two tokens.
            new DocumentToFeatureVectorConverter(null, "paragraph").addPredictionToDocument(document, List.of(predicted("O", "O"), predicted("O")));
        } catch (IllegalStateException e) {
            rejected++;
        }
        assertEquals(2, rejected);
        // Neither rejected call leaves any prediction annotation behind.
        assertTrue(document.getAnnotations("prediction").isEmpty());
    }
}
