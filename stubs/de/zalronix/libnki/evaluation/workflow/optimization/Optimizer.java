/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.workflow.optimization;

import de.zalronix.libnki.evaluation.CorpusSplitter;
import de.zalronix.libnki.evaluation.performance.Metrics;
import de.zalronix.libnki.evaluation.performance.PerformanceMetricStatistics;
import de.zalronix.libnki.evaluation.workflow.CrossValidation;
import de.zalronix.libnki.evaluation.workflow.optimization.optimizable.Optimizable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tries each configuration of an iterator on the splits of a corpus (train on one part, evaluate on the other) and keeps the one with the best mean metric.
 *
 * @param <D> the document type
 * @param <P> the parameter type
 */
public class Optimizer<D, P> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Optimizer.class);

    private final OptimizableWorkflowTemplate<D, P> workflow;
    private final OptimizationParameterIterator<D, P> iterator;
    private final CorpusSplitter<D> corpusSplitter;
    private final String metricName;
    private final String metricType;

    public Optimizer(OptimizableWorkflowTemplate<D, P> workflow, Optimizable optimizable,
            OptimizationParameterIterator<D, P> iterator, CorpusSplitter<D> corpusSplitter,
            String metricName, String metricType) {
        this.workflow = workflow;
        this.iterator = iterator;
        this.corpusSplitter = corpusSplitter;
        this.metricName = metricName;
        this.metricType = metricType;
    }

    /**
     * A later configuration wins only when it is strictly better; the workflow is left updated with the winner.
     *
     * @return the winning configuration with its mean metric
     */
    public OptimizationResult<P> optimize(List<D> documents) {
        iterator.initialize(documents);
        CrossValidation<D> crossValidation = new CrossValidation<>(workflow, corpusSplitter);
        P bestConfiguration = null;
        double bestValue = Double.NEGATIVE_INFINITY;
        while (iterator.hasNext()) {
            P configuration = iterator.getNext();
            workflow.updateParameters(configuration);
            PerformanceMetricStatistics statistics = new PerformanceMetricStatistics();
            crossValidation.doCrossValidation(documents, statistics);
            double value = Metrics.meanValue(statistics, metricName, metricType);
            LOGGER.info("Configuration yields {} {} of {}.", metricName, metricType, value);
            if (bestConfiguration == null || value > bestValue) {
                bestConfiguration = configuration;
                bestValue = value;
            }
        }
        if (bestConfiguration != null) {
            workflow.updateParameters(bestConfiguration);
        }
        return new OptimizationResult<>(bestConfiguration, bestValue);
    }
}
