/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.workflow.optimization;

import de.zalronix.libnki.evaluation.performance.Metric;

import java.util.List;

/**
 * A workflow that trains, applies and evaluates a model, configured by parameters of type P.
 *
 * @param <D> the document type
 * @param <P> the parameter type
 */
public interface OptimizableWorkflowTemplate<D, P> {

    void train(List<D> documents);

    D apply(D document);

    List<Metric> evaluate(List<D> documents);

    void updateParameters(P parameters);
}
