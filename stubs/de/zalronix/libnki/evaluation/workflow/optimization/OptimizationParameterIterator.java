/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.workflow.optimization;

import java.util.Collection;

/**
 * Gives the configurations an optimizer tries.
 *
 * @param <D> the document type
 * @param <P> the parameter type
 */
public interface OptimizationParameterIterator<D, P> {

    void initialize(Collection<D> documents);

    boolean hasNext();

    P getNext();
}
