/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.performance;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Accuracy, and precision, recall and F-score per class, of pairs of gold and predicted classes.
 *
 * @param <T> the class type
 */
public class PerformanceMetricsMultiClass<T> {

    private final String name;
    private final Set<T> classes = new LinkedHashSet<>();
    private final Multiset<T> gold = HashMultiset.create();
    private final Multiset<T> predicted = HashMultiset.create();
    private final Multiset<T> correct = HashMultiset.create();

    public PerformanceMetricsMultiClass() {
        this("PerformanceMetricsMultiClass");
    }

    PerformanceMetricsMultiClass(String name) {
        this.name = name;
    }

    public void add(T goldClass, T predictedClass) {
        classes.add(goldClass);
        classes.add(predictedClass);
        gold.add(goldClass);
        predicted.add(predictedClass);
        if (goldClass.equals(predictedClass)) {
            correct.add(goldClass);
        }
    }

    public List<Metric> collectMetrices() {
        List<Metric> metrics = new ArrayList<>();
        metrics.add(new Metric("", name, "accuracy", Metrics.ratio(correct.size(), gold.size())));
        for (T clazz : classes) {
            double precision = Metrics.ratio(correct.count(clazz), predicted.count(clazz));
            double recall = Metrics.ratio(correct.count(clazz), gold.count(clazz));
            metrics.add(new Metric(String.valueOf(clazz), name, "precision", precision));
            metrics.add(new Metric(String.valueOf(clazz), name, "recall", recall));
            metrics.add(new Metric(String.valueOf(clazz), name, "fScore", Metrics.fScore(precision, recall)));
        }
        return metrics;
    }
}
