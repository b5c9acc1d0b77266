/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

/**
 * Recognises mail addresses.
 */
public class EmailTokenizer extends AbstractTokenizer {

    public EmailTokenizer() {
        super("[\\w.+-]+@\\w[\\w-]*(?:\\.[\\w-]+)+");
    }
}
