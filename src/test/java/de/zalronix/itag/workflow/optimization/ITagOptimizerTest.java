/*
 * Tests the optimizer on the bundled sample, judged by weighted multi-token F-score. The optimizer
 * cross-validates tokenizer variants on a pipeline that starts without a tokenizer. It optionally
 * runs feature selection with a chi-square feature iterator, and then stores the winning
 * configuration in the trainer's parameters. Both runs must score above 0.5 and yield a pipeline
 * that starts with a TokenizationPipeline.
 */
package de.zalronix.itag.workflow.optimization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zalronix.itag.importer.ConllImporter;
import de.zalronix.itag.statistics.ChiSquareTest;
import de.zalronix.itag.workflow.FeatureParameters;
import de.zalronix.itag.workflow.ITagTrainer;
import de.zalronix.itag.workflow.Parameters;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.libnki.evaluation.CorpusSplitter;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizationResult;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizerWithCrossvalidation;
import de.zalronix.nlp.annotator.neighbours.WindowFeature;
import de.zalronix.nlp.splitter.TokenizationPipeline;

import java.io.IOException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ITagOptimizerTest {

    private static final String NAME = "MultiTokenPerformance";
    private static final String TYPE = "fScoreWeighted";

    private static List<Document> documents;

    @BeforeClass
    public static void importSample() throws IOException {
        documents = new ConllImporter().importData();
    }

    private static OptimizationResult<FeatureParameters> optimize(ITagTrainer trainer, boolean doFeatureSelection) {
        // This pipeline only windows tokens, and the tokenizer iterator supplies the tokenizer
        // that is placed first.
        DocumentPipeline pipelineWithoutTokenizer = new DocumentPipeline(List.<DocumentProcessor>of(
                new WindowFeature(WindowFeature.configure().attribute("token", "token", 1, 1))));
        ITagOptimizer optimizer = new ITagOptimizer(trainer,
                new OptimizerWithCrossvalidation<Document, FeatureParameters>(trainer, new ITagTokenizerIterator(pipelineWithoutTokenizer), 2, 3L, NAME, TYPE),
                new VerticalTagMatchEvaluator<Document>(trainer, 2, 3L, NAME, TYPE), null,
                new ITagOptimizer.FeatureIteratorConfiguration(new ChiSquareTest(), 0.5, 1, 1),
                new CorpusSplitter<Document>(2, 3L), doFeatureSelection);
        return optimizer.optimize(documents);
    }

    @Test
    public void picksATokenizerWithoutFeatureSelection() {
        // The trainer starts from default parameters, which the optimizer replaces with its
        // result.
        ITagTrainer trainer = new ITagTrainer(new Parameters(), null);

        OptimizationResult<FeatureParameters> result = optimize(trainer, false);

        FeatureParameters best = result.getConfiguration();
        assertTrue(best.getPipeline().getPipeline().get(0) instanceof TokenizationPipeline);
        // Without feature selection, the best configuration has an empty whitelist.
        assertTrue(best.getFeatureWhitelist().isEmpty());
        assertTrue(result.getBestValue() > 0.5);
        // The trainer holds the same pipeline object as the best configuration.
        assertSame(best.getPipeline(), trainer.getParameters().getPipeline());
    }

    @Test
    public void selectsFeaturesWhenAsked() {
        ITagTrainer trainer = new ITagTrainer(new Parameters(), null);

        OptimizationResult<FeatureParameters> result = optimize(trainer, true);

        FeatureParameters best = result.getConfiguration();
        // With feature selection, a non-empty whitelist is chosen.
        assertFalse(best.getFeatureWhitelist().isEmpty());
        assertTrue(best.getPipeline().getPipeline().get(0) instanceof TokenizationPipeline);
        assertTrue(result.getBestValue() > 0.5);
        // The trainer's features are the very whitelist set of the best configuration.
        assertSame(best.getFeatureWhitelist(), trainer.getParameters().getFeatures());
    }
}
