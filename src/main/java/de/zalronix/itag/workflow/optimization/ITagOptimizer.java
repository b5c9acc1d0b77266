package de.zalronix.itag.workflow.optimization;

import com.google.common.collect.Lists;

import de.zalronix.itag.workflow.FeatureParameters;
import de.zalronix.itag.workflow.ITagFeatureIterator;
import de.zalronix.libcrf.model.FeatureVector;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.evaluation.CorpusSplitter;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizableWorkflowTemplate;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizationResult;
import de.zalronix.libnki.evaluation.workflow.optimization.Optimizer;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizerWithCrossvalidation;
import de.zalronix.libnki.evaluation.workflow.optimization.optimizable.Optimizable;
import de.zalronix.libnki.features.FeatureSelectionMethod;
import de.zalronix.libnki.features.FeatureTuple;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ITag optimization process.
 * 
 * Optimizes a {@link Document} classification configuration based on
 * cross-validation, steered by a metric, e.g., F-Score weighted by Tags from
 * a gold standard annotation.
 */
public class ITagOptimizer {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ITagOptimizer.class);

    private OptimizerWithCrossvalidation<Document, FeatureParameters> tokenizerOptimizer;
    private VerticalTagMatchEvaluator<Document> exTagEvaluator;
    private OptimizableWorkflowTemplate<Document, FeatureParameters> workflow;
    private Optimizable featureOptimizable;
    private FeatureIteratorConfiguration featureIteratorConfiguration;
    private CorpusSplitter<Document> corpusSplitter;
    private boolean doFeatureSelection;

    /**
     * Constructor for setting all parameters.
     * 
     * @param workflow
     *            Workflow organizing preprocessing, feature extraction,
     *            classificationModel learning and classification.
     * @param tokenizerOptimizer
     *            Optimizer for performing tokenization parameter selection.
     * @param exTagEvaluator
     *            Evaluator for performing structural information extraction
     *            features.
     * @param featureSelectionOptimizable
     *            {@link Optimizable} specifying the base feature extractors and
     *            combinations to be optimized.
     * @param featureIteratorConfiguration
     *            Configuration parameters for the iterator to incrementally
     *            traverse the feature selction space.
     * @param corpusSplitter
     *            Splitter setting up splits for the inner part of the
     *            nested-cross-validation. This splitter also determines how
     *            many documents are used in the inner folds.
     * @param doFeatureSelection
     *            True if feature selection should be performed, false
     *            otherwise.
     */
    public ITagOptimizer(
            OptimizableWorkflowTemplate<Document, FeatureParameters> workflow,
            OptimizerWithCrossvalidation<Document, FeatureParameters> tokenizerOptimizer,
            VerticalTagMatchEvaluator<Document> exTagEvaluator,
            Optimizable featureSelectionOptimizable,
            FeatureIteratorConfiguration featureIteratorConfiguration,
            CorpusSplitter<Document> corpusSplitter, boolean doFeatureSelection) {
        this.workflow = workflow;
        this.tokenizerOptimizer = tokenizerOptimizer;
        this.exTagEvaluator = exTagEvaluator;
        this.featureOptimizable = featureSelectionOptimizable;
        this.featureIteratorConfiguration = featureIteratorConfiguration;
        this.corpusSplitter = corpusSplitter;
        this.doFeatureSelection = doFeatureSelection;
    }

    /**
     * Optimizes the classification configuration for the provided list of
     * documents using the metric and aggregation strategy specified in
     * construction.
     * 
     * Optimizing includes:
     * 
     * 1. Tokenizer selection.
     * 
     * 2. Proving the impact of nearby information extraction features on the
     * classification outcome.
     * 
     * 3. Feature selection by incrementally traversing the feature space.
     * 
     * @param documents
     *            Documents to optimize on.
     * @return Statistics of the overall process including the
     *         {@link FeatureParameters} yielding the best model for future
     *         classification.
     */
    public OptimizationResult<FeatureParameters> optimize(
            List<Document> documents) {
        LOGGER.info("Starting ITag optimization.");
        long start = System.currentTimeMillis();

        LOGGER.info("Start evaluating different preprocessing configurations.");
        long startSubWorkflow = System.currentTimeMillis();
        // Each step gets its own shallow copy of the list, so reordering the list inside one step
        // does not change the order seen by later steps. The Document objects themselves are
        // shared.
        OptimizationResult<FeatureParameters> tokenizerOptimizationResult = tokenizerOptimizer
                .optimize(Lists.newArrayList(documents));
        LOGGER.info(
                "Finished evaluating different preprocessing configurations in {} ",
                elapsedTime(System.currentTimeMillis() - startSubWorkflow));

        startSubWorkflow = System.currentTimeMillis();
        // The tokenizer step's configuration and best value become the input and baseline here.
        // The result is either that configuration with that value, or the configuration extended
        // by structural features with a strictly higher value.
        OptimizationResult<FeatureParameters> exTagOptimizationResult = exTagEvaluator
                .evaluate(Lists.newArrayList(documents),
                        tokenizerOptimizationResult.getConfiguration(),
                        tokenizerOptimizationResult.getBestValue());
        LOGGER.info(
                "Finished evaluating structural information extraction features in {} ",
                elapsedTime(System.currentTimeMillis() - startSubWorkflow));

        // step 3: create feature iterator
        OptimizationResult<FeatureParameters> optimizationResult;
        // When feature selection is off, the structural-feature result is returned as the final
        // result.
        if (doFeatureSelection) {
            LOGGER.info("Start optimizing features.");
            startSubWorkflow = System.currentTimeMillis();
            // The iterator is built from the pipeline chosen by the two previous steps, so feature
            // selection runs on the selected tokenizer and, if it won, the extended neighbour
            // features.
            ITagFeatureIterator featureSelectionIterator = featureIteratorConfiguration
                    .createIterator(
                            exTagOptimizationResult.getConfiguration()
                                    .getPipeline());
            // The metric is fixed here and does not depend on the metric names given to
            // exTagEvaluator. The best value from the earlier steps is not passed in, so the
            // result of this step replaces the earlier result without a comparison.
            Optimizer<Document, FeatureParameters> featureOptimizer = new Optimizer<Document, FeatureParameters>(
                    workflow, featureOptimizable, featureSelectionIterator,
                    corpusSplitter, "MultiTokenPerformance", "fScoreWeighted");
            optimizationResult = featureOptimizer.optimize(Lists
                    .newArrayList(documents));
            LOGGER.info("Finished optimizing features in {} ",
                    elapsedTime(System.currentTimeMillis() - startSubWorkflow));
        } else {
            LOGGER.info("Skipping feature selection.");
            optimizationResult = exTagOptimizationResult;
        }
        LOGGER.info("Finished ITag optimization in {} ",
                elapsedTime(System.currentTimeMillis() - start));
        return optimizationResult;
    }

    /**
     * Formats whole hours and remaining whole minutes, dropping seconds. For example, 5,430,000 ms
     * gives 1 hour (3,600,000 ms), and the remaining 1,830,000 ms gives 30 minutes: "1 Hours 30
     * Minutes ". Anything under a minute prints "0 Hours 0 Minutes ".
     */
    private static String elapsedTime(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        return hours + " Hours " + minutes + " Minutes ";
    }

    /**
     * Helper class keeping the configuration for the feature selection step.
     */
    public static class FeatureIteratorConfiguration {
        private FeatureSelectionMethod<FeatureVector, FeatureTuple> featureSelectionMethod;
        private double featureReduction;
        private int maxLeft;
        private int maxRight;

        /**
         * Constructor for creating a feature iterator.
         * 
         * @param featureSelectionMethod
         *            Feature ranking method.
         * @param featureReduction
         *            Quota between 0 and 1 indicating the percentage of
         *            features to discard with each iteration in feature space.
         * @param maxLeft
         *            Maximum number of left neighbors to consider.
         * @param maxRight
         *            Maximum number of right neighbors to consider.
         */
        public FeatureIteratorConfiguration(
                FeatureSelectionMethod<FeatureVector, FeatureTuple> featureSelectionMethod,
                double featureReduction, int maxLeft, int maxRight) {
            this.featureSelectionMethod = featureSelectionMethod;
            this.featureReduction = featureReduction;
            this.maxLeft = maxLeft;
            this.maxRight = maxRight;
        }

        /**
         * Returns a new iterator on each call, so repeated optimization runs do not share
         * iteration state.
         */
        public ITagFeatureIterator createIterator(DocumentPipeline pipeline) {
            return new ITagFeatureIterator(featureSelectionMethod, pipeline,
                    featureReduction, maxLeft, maxRight);
        }
    }

}
