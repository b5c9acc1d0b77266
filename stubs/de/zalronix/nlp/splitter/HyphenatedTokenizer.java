/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

/**
 * Recognises words joined by hyphens.
 */
public class HyphenatedTokenizer extends AbstractTokenizer {

    public HyphenatedTokenizer() {
        super("\\w+(?:-\\w+)+");
    }
}
