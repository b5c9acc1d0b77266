/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.performance;

/**
 * Helpers for metrics.
 */
public final class Metrics {

    private Metrics() {
    }

    /**
     * @return the mean over the folds of the measure with the given name and type
     * @throws IllegalArgumentException where no such measure was collected
     */
    public static double meanValue(PerformanceMetricStatistics statistics, String name, String type) {
        for (Metric measure : statistics.getMeasures()) {
            if (measure.getName().equals(name) && measure.getType().equals(type)) {
                return statistics.getStatistics(measure).getMean();
            }
        }
        throw new IllegalArgumentException("No metric with name " + name + " and type " + type + ".");
    }

    /** @return numerator / denominator, or 0 where the denominator is 0 */
    static double ratio(double numerator, double denominator) {
        return denominator == 0 ? 0 : numerator / denominator;
    }

    /** @return the harmonic mean of precision and recall, or 0 where both are 0 */
    static double fScore(double precision, double recall) {
        return ratio(2 * precision * recall, precision + recall);
    }
}
