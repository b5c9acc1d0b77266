/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.model;

/**
 * Thrown when a model cannot be learned or optimized.
 */
public class LearningException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LearningException(String message) {
        super(message);
    }
}
