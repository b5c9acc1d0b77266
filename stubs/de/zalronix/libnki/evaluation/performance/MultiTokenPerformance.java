/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.performance;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.javatuples.Triplet;

/**
 * Entity-level performance: a predicted entity is correct when a gold entity has its start, end and label.
 */
public class MultiTokenPerformance {

    private static final String NAME = "MultiTokenPerformance";

    private final String outsideLabel;
    private final Set<String> labels = new LinkedHashSet<>();
    private final Multiset<String> gold = HashMultiset.create();
    private final Multiset<String> predicted = HashMultiset.create();
    private final Multiset<String> correct = HashMultiset.create();

    public MultiTokenPerformance(String outsideLabel) {
        this.outsideLabel = outsideLabel;
    }

    /**
     * Compares the document's gold entities with its "prediction" annotations.
     */
    public void evaluate(Document document) {
        Set<Triplet<Integer, Integer, String>> predictedEntities = predictedEntities(document);
        for (Triplet<Integer, Integer, String> entity : goldEntities(document, outsideLabel)) {
            labels.add(entity.getValue2());
            gold.add(entity.getValue2());
            if (predictedEntities.contains(entity)) {
                correct.add(entity.getValue2());
            }
        }
        for (Triplet<Integer, Integer, String> entity : predictedEntities) {
            labels.add(entity.getValue2());
            predicted.add(entity.getValue2());
        }
    }

    /**
     * Reads the gold entities (start, end, label) from the "label" annotations, in text order: the outside label
     * closes an open entity, "B-X" opens X, "I-X" continues an open X (else opens one), and a label with no prefix
     * is an entity of its own.
     */
    static Set<Triplet<Integer, Integer, String>> goldEntities(Document document, String outsideLabel) {
        Set<Triplet<Integer, Integer, String>> entities = new LinkedHashSet<>();
        String open = null;
        int start = 0;
        int end = 0;
        for (Annotation annotation : document.getAnnotations("label")) {
            String label = (String) annotation.getAttribute("label");
            if (open != null && label.equals("I-" + open)) {
                end = annotation.end();
                continue;
            }
            if (open != null) {
                entities.add(Triplet.with(start, end, open));
                open = null;
            }
            if (label.startsWith("B-") || label.startsWith("I-")) {
                open = label.substring(2);
                start = annotation.start();
                end = annotation.end();
            } else if (!label.equals(outsideLabel)) {
                entities.add(Triplet.with(annotation.start(), annotation.end(), label));
            }
        }
        if (open != null) {
            entities.add(Triplet.with(start, end, open));
        }
        return entities;
    }

    /**
     * @return the entities (start, end, label) of the "prediction" annotations
     */
    static Set<Triplet<Integer, Integer, String>> predictedEntities(Document document) {
        Set<Triplet<Integer, Integer, String>> entities = new LinkedHashSet<>();
        for (Annotation annotation : document.getAnnotations("prediction")) {
            entities.add(Triplet.with(annotation.start(), annotation.end(), (String) annotation.getAttribute("label")));
        }
        return entities;
    }

    public Set<String> labels() {
        return labels;
    }

    public double precision(String label) {
        return Metrics.ratio(correct.count(label), predicted.count(label));
    }

    public double recall(String label) {
        return Metrics.ratio(correct.count(label), gold.count(label));
    }

    /**
     * @return precision, recall and F-score per label, and the F-scores weighted by the gold counts (label "")
     */
    public List<Metric> collectMetrices() {
        List<Metric> metrics = new ArrayList<>();
        double weightedFScore = 0;
        for (String label : labels) {
            double fScore = Metrics.fScore(precision(label), recall(label));
            metrics.add(new Metric(label, NAME, "precision", precision(label)));
            metrics.add(new Metric(label, NAME, "recall", recall(label)));
            metrics.add(new Metric(label, NAME, "fScore", fScore));
            weightedFScore += fScore * gold.count(label);
        }
        metrics.add(new Metric("", NAME, "fScoreWeighted", Metrics.ratio(weightedFScore, gold.size())));
        return metrics;
    }
}
