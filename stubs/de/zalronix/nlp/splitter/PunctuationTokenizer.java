/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

/**
 * Recognises one punctuation character.
 */
public class PunctuationTokenizer extends AbstractTokenizer {

    public PunctuationTokenizer() {
        super("\\p{P}");
    }
}
