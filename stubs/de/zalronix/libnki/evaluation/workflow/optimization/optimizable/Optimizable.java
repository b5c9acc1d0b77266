/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.workflow.optimization.optimizable;

/**
 * Marks what an optimizer optimizes; nothing calls a member of it.
 */
public interface Optimizable {
}
