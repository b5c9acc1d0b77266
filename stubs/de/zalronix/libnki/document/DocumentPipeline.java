/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.document;

import java.util.List;

/**
 * Runs its processors in turn, each on the result of the one before.
 */
public class DocumentPipeline implements DocumentProcessor {

    private final List<DocumentProcessor> pipeline;

    public DocumentPipeline(List<DocumentProcessor> pipeline) {
        this.pipeline = pipeline;
    }

    public List<DocumentProcessor> getPipeline() {
        return pipeline;
    }

    @Override
    public Document process(Document document) {
        Document result = document;
        for (DocumentProcessor processor : pipeline) {
            result = processor.process(result);
        }
        return result;
    }

    @Override
    public String toString() {
        return "DocumentPipeline" + pipeline;
    }
}
