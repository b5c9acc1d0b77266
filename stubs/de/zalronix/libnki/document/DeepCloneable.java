/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.document;

/**
 * An object that can copy itself with everything it holds.
 *
 * @param <T> the type of the copy
 */
public interface DeepCloneable<T> {

    /**
     * @return a deep copy; changing it leaves this object as it was.
     */
    T clone();
}
