/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Collects the metrics of several folds: per measure, the statistics of its values.
 */
public class PerformanceMetricStatistics {

    private final Map<Metric, SummaryStatistics> statistics = new LinkedHashMap<>();

    /**
     * Adds the metrics of one fold.
     */
    public void addMetrics(List<Metric> metrics) {
        for (Metric metric : metrics) {
            statistics.computeIfAbsent(metric, key -> new SummaryStatistics()).addValue(metric.getValue());
        }
    }

    /**
     * @return one metric per label, name and type, in the order first seen
     */
    public List<Metric> getMeasures() {
        return new ArrayList<>(statistics.keySet());
    }

    public SummaryStatistics getStatistics(Metric measure) {
        return statistics.get(measure);
    }
}
