/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

import de.zalronix.itag.features.FeatureNames;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentProcessor;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Replaces a document's tokens: each tokenizer in turn takes its matches from the text that those before it left.
 */
public class TokenizationPipeline implements DocumentProcessor {

    private final AbstractTokenizer[] tokenizers;

    public TokenizationPipeline(AbstractTokenizer[] tokenizers) {
        this.tokenizers = tokenizers;
    }

    @Override
    public Document process(Document document) {
        document.removeAnnotations(FeatureNames.TOKEN);
        // What a tokenizer takes becomes white space for those after it; white space is never a token.
        char[] rest = document.getText().toCharArray();
        Map<Integer, Integer> tokens = new TreeMap<>();
        for (AbstractTokenizer tokenizer : tokenizers) {
            Matcher matcher = tokenizer.matcher(new String(rest));
            while (matcher.find()) {
                tokens.put(matcher.start(), matcher.end());
                Arrays.fill(rest, matcher.start(), matcher.end(), ' ');
            }
        }
        for (Map.Entry<Integer, Integer> token : tokens.entrySet()) {
            AbstractTokenizer.addToken(document, token.getKey(), token.getValue());
        }
        return document;
    }
}
