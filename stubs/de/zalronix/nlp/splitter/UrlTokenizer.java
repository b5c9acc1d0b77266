/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

/**
 * Recognises web addresses.
 */
public class UrlTokenizer extends AbstractTokenizer {

    public UrlTokenizer() {
        super("(?:https?://|www\\.)\\S*[\\w/]");
    }
}
