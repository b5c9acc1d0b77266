/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.document;

/**
 * A step that adds annotations to a document.
 */
public interface DocumentProcessor {

    /**
     * Processes the document in place.
     *
     * @param document the document to process
     * @return the same document
     */
    Document process(Document document);
}
