/*
 * Tests how the evaluator scores a pipeline with and without the "exTag" attribute in its vertical
 * neighbours feature, using the mean weighted entity F-score over the imported sample. The
 * extended configuration should be returned only when its score strictly beats the given best
 * value. On a tie, the input and the given value should come back unchanged. Without a vertical
 * neighbours feature, nothing should be trained. A metric name the performance never produces
 * should fail with a LearningException.
 */
package de.zalronix.itag.workflow.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zalronix.itag.importer.ConllImporter;
import de.zalronix.itag.workflow.FeatureParameters;
import de.zalronix.itag.workflow.ITagTrainer;
import de.zalronix.itag.workflow.Parameters;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizationResult;
import de.zalronix.libnki.model.LearningException;
import de.zalronix.nlp.annotator.Tokenizer;
import de.zalronix.nlp.annotator.neighbours.VerticalNeighboursFeature;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class VerticalTagMatchEvaluatorTest {

    /**
     * The sample corpus is imported once, before all tests, and all tests share it.
     */
    private static List<Document> documents;

    @BeforeClass
    public static void importSample() throws IOException {
        documents = new ConllImporter().importData();
    }

    private static FeatureParameters parameters(DocumentProcessor... processors) {
        // The processors become a pipeline with an empty feature whitelist; every test passes the
        // same flag.
        return new FeatureParameters(new DocumentPipeline(List.of(processors)), Set.<String>of(), true);
    }

    @Test
    public void keepsStructuralFeaturesOnlyOnAStrictGain() {
        ITagTrainer trainer = new ITagTrainer(new Parameters(), null);
        VerticalTagMatchEvaluator<Document> evaluator = new VerticalTagMatchEvaluator<>(trainer, 2, 7L, "MultiTokenPerformance", "fScoreWeighted");
        FeatureParameters input = parameters(new Tokenizer(), new VerticalNeighboursFeature(2, 1, "token"));

        // The weighted F-score comes from Metrics.ratio and fScore, so it cannot be negative; any
        // score beats -1.0, and the extension must be kept.
        OptimizationResult<FeatureParameters> gain = evaluator.evaluate(documents, input, -1.0);

        assertNotSame(input, gain.getConfiguration());
        assertTrue(gain.getBestValue() > 0.5);
        // Index 1 is the vertical neighbours feature, after the tokenizer at index 0, so the
        // returned pipeline keeps the input's order.
        VerticalNeighboursFeature extended = (VerticalNeighboursFeature) gain.getConfiguration().getPipeline().getPipeline().get(1);
        assertEquals(Set.of("token", "exTag"), Set.of(extended.getConfiguration().getAttributeKeys()));

        // the same score again is a tie: the input stays with its baseline
        OptimizationResult<FeatureParameters> tie = evaluator.evaluate(documents, input, gain.getBestValue());
        // assertSame requires the very input object, not an equal copy.
        assertSame(input, tie.getConfiguration());
        // A delta of 0 demands that the given best value is passed back exactly.
        assertEquals(gain.getBestValue(), tie.getBestValue(), 0);
    }

    @Test
    public void returnsTheInputWithoutAVerticalNeighboursFeature() {
        ITagTrainer trainer = new ITagTrainer(new Parameters(), null);
        VerticalTagMatchEvaluator<Document> evaluator = new VerticalTagMatchEvaluator<>(trainer, 2, 7L, "MultiTokenPerformance", "fScoreWeighted");
        FeatureParameters input = parameters(new Tokenizer());

        OptimizationResult<FeatureParameters> result = evaluator.evaluate(documents, input, 0.25);

        // With no vertical neighbours feature to extend, the input and the given 0.25 come back
        // unchanged.
        assertSame(input, result.getConfiguration());
        assertEquals(0.25, result.getBestValue(), 0);
        // The trainer still has no model, which shows no training was run.
        assertNull(trainer.getModel());
    }

    @Test(expected = LearningException.class)
    public void failsOnAMetricThatIsNotComputed() {
        ITagTrainer trainer = new ITagTrainer(new Parameters(), null);
        // "unknown" is not one of the types MultiTokenPerformance emits (precision, recall,
        // fScore, fScoreWeighted), so the metric lookup fails.
        new VerticalTagMatchEvaluator<Document>(trainer, 2, 7L, "MultiTokenPerformance", "unknown")
                .evaluate(documents, parameters(new Tokenizer(), new VerticalNeighboursFeature(1, 1, "token")), 0);
    }
}
