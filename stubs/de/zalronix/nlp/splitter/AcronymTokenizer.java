/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

/**
 * Recognises letters with dots, as in "U.S." or "z.B.".
 */
public class AcronymTokenizer extends AbstractTokenizer {

    public AcronymTokenizer() {
        super("(?<![\\w.])(?:\\p{L}\\.){2,}");
    }
}
