/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

/**
 * Dates and times ("17.12.2026", "14:30") first, then web and mail addresses, hyphenated words, acronyms,
 * punctuation and the rest.
 */
public class DefaultTokenizationPipeline extends TokenizationPipeline {

    public DefaultTokenizationPipeline() {
        super(new AbstractTokenizer[] {
                new AbstractTokenizer("(?<![\\d.:])(?:\\d{1,2}\\.\\d{1,2}\\.\\d{2,4}|\\d{1,2}:\\d{2}(?::\\d{2})?)(?![\\d:])") { },
                new UrlTokenizer(), new EmailTokenizer(), new HyphenatedTokenizer(),
                new AcronymTokenizer(), new PunctuationTokenizer(), new GreedyTokenizer() });
    }
}
