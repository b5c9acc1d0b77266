/*
 * Defines string constants that name token features, grouped by kind, plus the token annotation
 * type that the converter passes to document lookups to find tokens; a private constructor keeps
 * the class from being instantiated.
 */
package de.zalronix.itag.features;

import javax.annotation.concurrent.Immutable;

/**
 * Collection of all names used as features.
 */
@Immutable
public final class FeatureNames {

    /**
     * Make constructor private to prevent instantiation.
     */
    private FeatureNames() {
    }

    // token feature names
    public static final String TOKEN = "token";

    // binary features
    public static final String FIRST_UPPER            = "firstupper";
    public static final String HAS_DASHES             = "has_dashes";
    public static final String SUFFIX                 = "suffix";
    public static final String PREFIX                 = "prefix";
    /**
     * Constant names and string values differ here, as with IS_UPPERCASE and IS_MIXEDCASE; any
     * code reading these sees only the value "lowercase", not the Java name.
     */
    public static final String IS_LOWERCASE           = "lowercase";
    public static final String IS_UPPERCASE           = "uppercase";
    public static final String HAS_DOTS               = "has_dots";
    public static final String IS_MIXEDCASE           = "mixedcase";
    public static final String IS_DIGIT               = "digit";

    // skalars
    public static final String POS                    = "pos";
    public static final String WINDOW                 = "window";

    // ratios
    public static final String DIGIT_RATIO            = "digitToCharacterRatio";

    // non binary properties
    public static final String TOKEN_LENGTH           = "tokenLength";
    public static final String CURRENCY               = "currency";

    // utility features
    public static final String IS_ALPHA_NUMERIC       = "isAlphaNumeric";
    /**
     * These utility values use camelCase, unlike the underscore style of the binary group, so keys
     * must be matched exactly as written.
     */
    public static final String IS_END_OF_SENTENCE_PUNCTUATION = "isEndOfSentencePunctuation";
    public static final String IS_IN_SENTENCE_PUNCTUATION = "isInSentencePunctuation";
    public static final String IS_COLON               = "isColon";
}
