/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.workflow.optimization;

import de.zalronix.libnki.evaluation.CorpusSplitter;

/**
 * An optimizer whose splits are the folds of a cross-validation.
 *
 * @param <D> the document type
 * @param <P> the parameter type
 */
public class OptimizerWithCrossvalidation<D, P> extends Optimizer<D, P> {

    public OptimizerWithCrossvalidation(OptimizableWorkflowTemplate<D, P> workflow,
            OptimizationParameterIterator<D, P> iterator, int numberOfFolds, long seed,
            String metricName, String metricType) {
        super(workflow, null, iterator, new CorpusSplitter<D>(numberOfFolds, seed), metricName, metricType);
    }
}
