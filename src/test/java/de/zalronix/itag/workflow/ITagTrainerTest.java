/*
 * Tests the trainer on the bundled sample. It trains and tags the training text back, tags new
 * plain text either whole or per region, and evaluates predictions against gold "label"
 * annotations. It also checks cross-validation statistics, the minimum corpus size, and how
 * Parameters finds its window feature. The sample is imported once per class. Each test builds a
 * fresh trainer whose pipeline tokenizes and then windows the token and suffix of one neighbour on
 * each side.
 */
package de.zalronix.itag.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zalronix.itag.importer.ConllImporter;
import de.zalronix.itag.model.Performance;
import de.zalronix.libcrf.mallet.MalletCRF;
import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.libnki.evaluation.performance.Metric;
import de.zalronix.nlp.annotator.Tokenizer;
import de.zalronix.nlp.annotator.neighbours.WindowFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ITagTrainerTest {

    private static List<Document> documents;

    @BeforeClass
    public static void importSample() throws IOException {
        documents = new ConllImporter().importData();
    }

    private static WindowFeature window() {
        return new WindowFeature(WindowFeature.configure().attribute("token", "token", 1, 1).attribute("token", "suffix", 1, 1));
    }

    private static ITagTrainer trainer() {
        return new ITagTrainer(new Parameters(new DocumentPipeline(List.<DocumentProcessor>of(new Tokenizer(), window()))), null);
    }

    private static List<String> predictions(Document document) {
        List<String> predictions = new ArrayList<>();
        for (Annotation prediction : document.getAnnotations("prediction")) {
            predictions.add(prediction.getOriginalText() + "/" + prediction.getAttribute("label"));
        }
        return predictions;
    }

    private static double metric(List<Metric> metrics, String label, String name, String type) {
        // indexOf builds the key with value 0, so the metric is found only if Metric equality
        // ignores the value.
        return metrics.get(metrics.indexOf(new Metric(label, name, type, 0))).getValue();
    }

    @Test
    public void trainedModelTagsTheTrainingEntitiesBack() {
        ITagTrainer trainer = trainer();
        trainer.train(documents);

        // Tagging a clone keeps the shared sample document free of predictions for the other
        // tests.
        Document tagged = trainer.apply(documents.get(0).clone());

        assertTrue(predictions(tagged).containsAll(List.of("Anna Becker/PER", "Berlin/LOC", "Siemens/ORG", "München/LOC")));
    }

    @Test
    public void tagsPlainTextWholeAndPerRegion() {
        ITagTrainer trainer = trainer();
        MalletCRF model = new MalletCRF(MalletCRF.TrainingMethod.LABEL_LIKELIHOOD);
        trainer.train(documents, model);
        // Training with an explicit model keeps that very instance as the trainer's model.
        assertSame(model, trainer.getModel());

        Document document = new Document("new", "Am Montag fuhr Thomas Wagner von Hamburg nach Dresden.");
        trainer.apply(document);
        assertEquals(List.of("Thomas Wagner/PER", "Hamburg/LOC", "Dresden/LOC"), predictions(document));

        // The region type takes effect at the next training. The regions 0-28 and 29-66 cover the
        // two sentences, each ending with its period.
        trainer.setRegionAnnotationType("sentence");
        trainer.train(documents);
        Document regions = new Document("regions", "Anna Becker wohnt in Berlin. Dann fuhr Klaus Schmidt nach Leipzig.");
        regions.addAnnotation(0, 28, "sentence");
        regions.addAnnotation(29, 66, "sentence");
        trainer.apply(regions);
        assertEquals(List.of("Anna Becker/PER", "Berlin/LOC", "Klaus Schmidt/PER", "Leipzig/LOC"), predictions(regions));
    }

    @Test
    public void evaluateComputesMetricsFromTheGoldLabels() {
        ITagTrainer trainer = trainer();
        trainer.train(documents);
        Document right = new Document("right", "Anna Becker wohnt in Berlin.");
        right.addAnnotation(0, 11, "label").addAttribute("label", "PER");
        // 21-27 covers "Berlin" without the period.
        right.addAnnotation(21, 27, "label").addAttribute("label", "LOC");
        Document wrong = new Document("wrong", "Anna Becker wohnt in Berlin.");
        wrong.addAnnotation(0, 11, "label").addAttribute("label", "PER");
        wrong.addAnnotation(21, 27, "label").addAttribute("label", "ORG");

        List<Metric> metrics = trainer.evaluate(List.of(right));
        // Every entity in the only document is right, so document-level performance is 1.0.
        assertEquals(1.0, metric(metrics, "", "DocumentLevelPerformance", ""), 0);
        assertEquals(1.0, metric(metrics, "LOC", "MultiTokenPerformance", "fScore"), 0);
        assertEquals(1.0, metric(metrics, "PER", "TokenPerformance", "fScore"), 0);

        metrics = trainer.evaluate(List.of(right, wrong));
        // One of the two documents is fully right, giving 0.5.
        assertEquals(0.5, metric(metrics, "", "DocumentLevelPerformance", ""), 0);
        assertEquals(0.5, metric(metrics, "", "DocumentLevelPerformance unique entities", ""), 0);
        // LOC is presumably predicted for Berlin in both documents, but only one gold label says
        // LOC, so precision is 1/2.
        assertEquals(0.5, metric(metrics, "LOC", "MultiTokenPerformance", "precision"), 0);
        // The gold ORG is never predicted, so its recall is 0.
        assertEquals(0.0, metric(metrics, "ORG", "MultiTokenPerformance", "recall"), 0);
        assertEquals(0.0, metric(metrics, "ORG", "TokenPerformance", "fScore"), 0);
        assertEquals(1.0, metric(metrics, "PER", "MultiTokenPerformance", "fScore"), 0);
        // The F-scores are weighted by gold entity count: PER has 2 entities at 1.0, LOC has 1 at
        // 2·0.5·1/1.5 = 2/3, and ORG has 1 at 0. The total is divided by the 4 gold entities.
        assertEquals((2 * 1.0 + 1 * 2.0 / 3) / 4, metric(metrics, "", "MultiTokenPerformance", "fScoreWeighted"), 1e-9);
    }

    @Test
    public void crossValidationStoresMeanAndVariancePerMetric() {
        ITagTrainer trainer = trainer();

        trainer.doCrossValidation(documents);

        Performance performance = trainer.getParameters().getPerformance();
        assertTrue(performance.getMultiTokenPerformance().get("PER").getMean() > 0.5);
        assertTrue(performance.getTokenPerformance().get("LOC").getMean() > 0.5);
        // Cross-validation stores a mean and a variance for each metric, and the variance cannot
        // be negative.
        assertTrue(performance.getDocumentPerformance().getVariance() >= 0);
        assertTrue(performance.toString().startsWith("document level performance: "));
    }

    @Test(expected = IllegalArgumentException.class)
    public void crossValidationNeedsFiveDocuments() {
        // Four documents are too few for cross-validation.
        trainer().doCrossValidation(documents.subList(0, 4));
    }

    @Test
    public void findsTheWindowFeatureOfThePipeline() {
        WindowFeature window = window();
        // getWindowFeature returns the pipeline's own instance, or null when the pipeline has
        // none.
        assertSame(window, new Parameters(new DocumentPipeline(List.<DocumentProcessor>of(new Tokenizer(), window))).getWindowFeature());
        assertNull(new Parameters(new DocumentPipeline(List.<DocumentProcessor>of(new Tokenizer()))).getWindowFeature());
    }
}
