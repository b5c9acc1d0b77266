/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.splitter;

import de.zalronix.itag.features.FeatureNames;
import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tokenizer that recognises one kind of token by its pattern.
 */
public abstract class AbstractTokenizer {

    private final Pattern pattern;

    protected AbstractTokenizer(String regex) {
        this.pattern = Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
    }

    Matcher matcher(CharSequence text) {
        return pattern.matcher(text);
    }

    /**
     * Adds a token over [start, end) with the features its text shows.
     */
    static void addToken(Document document, int start, int end) {
        Annotation token = document.addAnnotation(start, end, FeatureNames.TOKEN);
        String text = token.getOriginalText();
        boolean hasUpper = text.chars().anyMatch(Character::isUpperCase);
        boolean hasLower = text.chars().anyMatch(Character::isLowerCase);
        token.addAttribute(FeatureNames.TOKEN, text);
        token.addAttribute(FeatureNames.FIRST_UPPER, Character.isUpperCase(text.charAt(0)));
        token.addAttribute(FeatureNames.IS_UPPERCASE, hasUpper && !hasLower);
        token.addAttribute(FeatureNames.IS_LOWERCASE, hasLower && !hasUpper);
        token.addAttribute(FeatureNames.IS_MIXEDCASE, hasUpper && hasLower);
        token.addAttribute(FeatureNames.IS_DIGIT, text.chars().allMatch(Character::isDigit));
        token.addAttribute(FeatureNames.HAS_DASHES, text.indexOf('-') >= 0);
        token.addAttribute(FeatureNames.HAS_DOTS, text.indexOf('.') >= 0);
        token.addAttribute(FeatureNames.PREFIX, text.substring(0, Math.min(3, text.length())));
        token.addAttribute(FeatureNames.SUFFIX, text.substring(Math.max(0, text.length() - 3)));
        token.addAttribute(FeatureNames.TOKEN_LENGTH, text.length());
    }
}
