/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.annotator;

import de.zalronix.nlp.splitter.AbstractTokenizer;
import de.zalronix.nlp.splitter.GreedyTokenizer;
import de.zalronix.nlp.splitter.PunctuationTokenizer;
import de.zalronix.nlp.splitter.TokenizationPipeline;

/**
 * The single basic tokenizer: splits at white space and before and after each punctuation character.
 */
public class Tokenizer extends TokenizationPipeline {

    public Tokenizer() {
        super(new AbstractTokenizer[] { new PunctuationTokenizer(), new GreedyTokenizer() });
    }
}
