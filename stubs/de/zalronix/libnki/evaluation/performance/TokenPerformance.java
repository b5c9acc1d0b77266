/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.performance;

/**
 * Token performance per label with the begin and inside prefixes stripped, so B-PER and I-PER count as PER.
 */
public class TokenPerformance extends PerformanceMetricsMultiClass<String> {

    private final String beginPrefix;
    private final String insidePrefix;

    public TokenPerformance(String beginPrefix, String insidePrefix) {
        super("TokenPerformance");
        this.beginPrefix = beginPrefix;
        this.insidePrefix = insidePrefix;
    }

    @Override
    public void add(String goldLabel, String predictedLabel) {
        super.add(strip(goldLabel), strip(predictedLabel));
    }

    private String strip(String label) {
        if (label.startsWith(beginPrefix)) {
            return label.substring(beginPrefix.length());
        }
        if (label.startsWith(insidePrefix)) {
            return label.substring(insidePrefix.length());
        }
        return label;
    }
}
