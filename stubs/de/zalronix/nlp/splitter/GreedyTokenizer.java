/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

/**
 * Recognises a run of non-white-space.
 */
public class GreedyTokenizer extends AbstractTokenizer {

    public GreedyTokenizer() {
        super("\\S+");
    }
}
