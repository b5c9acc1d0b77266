package de.zalronix.itag.workflow.optimization;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.zalronix.itag.workflow.FeatureParameters;
import de.zalronix.libnki.document.DeepCloneable;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.libnki.evaluation.performance.Metrics;
import de.zalronix.libnki.evaluation.performance.PerformanceMetricStatistics;
import de.zalronix.libnki.evaluation.workflow.CrossValidation;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizableWorkflowTemplate;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizationResult;
import de.zalronix.libnki.model.LearningException;
import de.zalronix.nlp.annotator.neighbours.VerticalNeighboursFeature;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluator checking whether structural information tags including information
 * on nearby information improve the classification result.
 * 
 * Cross-validation is performed to decide which preprocessing configuration
 * yields the best overall performance with consideration of structural
 * information tags.
 * 
 * @param <D>
 *            Document to classify.
 */
public final class VerticalTagMatchEvaluator<D extends DeepCloneable<?>>
        implements Serializable {

    /**
     * Default ID for serialization.
     */
    private static final long serialVersionUID = -1526112590470034073L;

    private static final Logger LOGGER = LoggerFactory
            .getLogger(VerticalTagMatchEvaluator.class);

    private final CrossValidation<D> crossValidation;
    private OptimizableWorkflowTemplate<D, FeatureParameters> workflow;
    private String metricName;
    private String metricType;

    /**
     * Creates a new vertical tag matching evaluator.
     * 
     * @param optimizableWorkflowTemplate
     *            Template for setting up a workflow that contains parameters to
     *            optimize.
     * @param numberOfFolds
     *            Number of folds to create during cross-validation.
     * @param seed
     *            Seed for randomization.
     * @param metricName
     *            Name of the metric to optimize.
     * @param metricType
     *            Name of the metric type to optimize.
     */
    public VerticalTagMatchEvaluator(
            OptimizableWorkflowTemplate<D, FeatureParameters> optimizableWorkflowTemplate,
            int numberOfFolds, long seed, final String metricName,
            final String metricType) {
        this.workflow = optimizableWorkflowTemplate;
        this.crossValidation = new CrossValidation<D>(workflow, numberOfFolds,
                seed, true);
        this.metricName = metricName;
        this.metricType = metricType;
    }

    /**
     * Performs evaluation on the provided documents and returns the evaluation
     * result.
     * 
     * @param documents
     *            Documents to use for performing cross-validation.
     * @param featureParameters
     *            Parameters established so far. Currently, these parameters
     *            contain configured and optimized preprocessing parameters.
     * @param baseline
     *            Baseline to compare the result to. In case the evaluation did
     *            not improve the baseline is returned. If the evaluation
     *            improved the baseline, the returned value overrides the
     *            baseline.
     * @return Resulting result of the evaluation with the fit baseline.
     */
    public OptimizationResult<FeatureParameters> evaluate(
            final List<D> documents, final FeatureParameters featureParameters,
            final double baseline) {
        LOGGER.info("Start evaluating structural information extraction features.");
        final FeatureParameters otherParameters = createFeatureParametersToEvaluate(featureParameters);

        // A null pipeline means the input contained no VerticalNeighboursFeature. The input
        // parameters and baseline are returned unchanged, and no cross-validation runs.
        if (otherParameters.getPipeline() == null) {
            LOGGER.warn("No document processor found for evaluating structural information extraction features. Aborting.");
            return new OptimizationResult<FeatureParameters>(featureParameters,
                    baseline);
        }
        // cross-validate the pipeline extended by structural features
        workflow.updateParameters(otherParameters);
        // Fresh statistics for each call, so scores from earlier calls are not mixed in. The
        // workflow keeps otherParameters after this method returns, even when the baseline wins.
        PerformanceMetricStatistics performanceMetricStatistics = new PerformanceMetricStatistics();
        crossValidation.doCrossValidation(documents,
                performanceMetricStatistics);

        // This start value never reaches the comparison: either meanValue succeeds or the catch
        // block throws.
        double scoreWithStructuralFeatures = Double.NEGATIVE_INFINITY;
        try {
            scoreWithStructuralFeatures = Metrics.meanValue(
                    performanceMetricStatistics, metricName, metricType);
        } catch (IllegalArgumentException e) {
            LOGGER.error(
                    "No metric with name {} and type {} has been computed.",
                    metricName, metricType);
            // A missing metric is fatal, because no comparison with the baseline is possible.
            throw new LearningException(
                    "Can not optimize a measure that is not being computed!");
        }

        FeatureParameters optimizedParameters;
        double bestValueObserved;
        // A tie keeps the baseline, so the extended features are adopted only on strict
        // improvement. Double.compare orders NaN above every other value, so a NaN score counts as
        // an improvement over any non-NaN baseline.
        if (Double.compare(baseline, scoreWithStructuralFeatures) >= 0) {
            LOGGER.info(
                    "No improvement observed. Incorporating structural information extraction features yields a target value of {}. Best value was {}.",
                    scoreWithStructuralFeatures,
                    baseline);
            optimizedParameters = featureParameters;
            bestValueObserved = baseline;
        } else {
            LOGGER.info(
                    "Target value improved by incorporating structural information extraction features and yields a target value of {}. Best value was {}.",
                    scoreWithStructuralFeatures, baseline);
            optimizedParameters = otherParameters;
            bestValueObserved = scoreWithStructuralFeatures;
        }
        return new OptimizationResult<FeatureParameters>(optimizedParameters,
                bestValueObserved);
    }

    private FeatureParameters createFeatureParametersToEvaluate(
            FeatureParameters inputParameters) {
        DocumentPipeline otherPipeline = createPipeline(inputParameters
                .getPipeline());
        // Copies the whitelist so that later changes to the input set do not affect the new
        // parameters. ImmutableSet.copyOf rejects null elements.
        Set<String> featureWhitelist = ImmutableSet.copyOf(inputParameters
                .getFeatureWhitelist());
        FeatureParameters featureParameters = new FeatureParameters(
                otherPipeline, featureWhitelist, true);
        return featureParameters;
    }

    private DocumentPipeline createPipeline(DocumentPipeline pipeline) {
        // The returned pipeline is always flat: nested pipelines are dissolved into their
        // processors, in the same order.
        List<DocumentProcessor> processors = ImmutableList
                .copyOf(unpackProcessors(pipeline));
        List<DocumentProcessor> otherProcessors = Lists
                .newArrayListWithCapacity(processors.size());
        boolean verticalNeighboursFeatureFound = false;
        for (DocumentProcessor processor : processors) {
            // Every VerticalNeighboursFeature is replaced, not just the first. All other
            // processors keep their position. A new instance is built so the input pipeline and
            // its configuration stay unchanged.
            if (processor instanceof VerticalNeighboursFeature) {
                VerticalNeighboursFeature currentVerticalNeighboursFeature = (VerticalNeighboursFeature) processor;
                VerticalNeighboursFeature.Configuration configuration = currentVerticalNeighboursFeature
                        .getConfiguration();
                Set<String> attributeKeys = Sets.newHashSet(configuration
                        .getAttributeKeys());
                // If "exTag" is already configured, the set ignores the duplicate. HashSet does
                // not keep the original key order, so {"a", "b"} becomes "a", "b", "exTag" in hash
                // order.
                attributeKeys.add("exTag");
                VerticalNeighboursFeature newVerticalNeighboursFeature = new VerticalNeighboursFeature(
                        configuration.getMaxNeighbours(),
                        configuration.getMaxLineDistance(),
                        attributeKeys.toArray(new String[0]));
                otherProcessors.add(newVerticalNeighboursFeature);
                verticalNeighboursFeatureFound = true;
            } else {
                otherProcessors.add(processor);
            }
        }
        // Without a neighbour feature there is nothing to extend, and null tells evaluate to keep
        // the baseline.
        if (!verticalNeighboursFeatureFound) {
            return null;
        }
        return new DocumentPipeline(otherProcessors);
    }

    /**
     * Flattens depth-first and keeps order. For example, [A, P[B, P[C]], D] becomes [A, B, C, D].
     */
    private List<DocumentProcessor> unpackProcessors(DocumentPipeline pipeline) {
        List<DocumentProcessor> documentProcessors = Lists.newArrayList();
        for (DocumentProcessor documentProcessor : pipeline.getPipeline()) {
            if (documentProcessor instanceof DocumentPipeline) {
                DocumentPipeline wrappedPipeline = (DocumentPipeline) documentProcessor;
                documentProcessors.addAll(unpackProcessors(wrappedPipeline));
            } else {
                documentProcessors.add(documentProcessor);
            }
        }
        return documentProcessors;
    }

}
