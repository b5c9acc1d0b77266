/*
 * Counts, over labelled feature vectors, how many vectors contain each attribute/value tuple, how
 * many vectors carry each label, and how many vectors of each label contain each tuple. It then
 * turns these counts into a mutual information score for each label and tuple, and ranks tuples by
 * that score. Vectors enter through addFeatureVectors or setFeatureVectors, which only update the
 * three count fields. computeFeatureStatistics must run afterwards to fill
 * mutualInformationPerLabel, which both selection methods read. An optional attribute-name
 * substring limits which groups are counted, and all state is mutable and unsynchronised.
 */
package de.zalronix.itag.statistics;

import com.google.common.base.Function;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import de.zalronix.libcrf.model.Feature;
import de.zalronix.libcrf.model.FeatureVector;
import de.zalronix.libnki.features.FeatureSelectionMethod;
import de.zalronix.libnki.features.FeatureTuple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MutualInformation - Implements a mutual information model to select features.
 */
@NotThreadSafe
public class MutualInformation
        implements FeatureSelectionMethod<FeatureVector, FeatureTuple>, Serializable {

    private static final long serialVersionUID = 2206883051591568739L;
    private static final Logger LOGGER = LoggerFactory.getLogger(MutualInformation.class);

    /**
     * Number of vectors seen per label; as a multiset its size() is the total number of vectors
     * added, which computeFeatureStatistics uses as N.
     */
    Multiset<String> labelStatistics;
    /**
     * Per label, how many of that label's vectors contain each tuple, giving the joint count n11.
     */
    Map<String, Multiset<FeatureTuple>> labelAttributeValueStatistics;
    /**
     * How many vectors contain each tuple, whatever their label; its distinct elements are the
     * distinct features.
     */
    Multiset<FeatureTuple> attributeStatistics;
    /**
     * Null until computeFeatureStatistics first runs; after that it maps each label to its scored
     * tuples, unsorted.
     */
    Map<String, List<Pair<FeatureTuple, Double>>> mutualInformationPerLabel;
    /**
     * Null means every attribute group is counted; otherwise any group whose name lacks this
     * substring is skipped.
     */
    private final String attributeFilter;

    /**
     * Create a new mutual information instance which computes statistics on all
     * available attributes.
     */
    public MutualInformation() {
        this(null);
    }

    /**
     * Create a new mutual information instance which only computes statistics on
     * attributes with the given substring in their name.
     * 
     * @param attributeFilter
     *            A substring used to filter attribute names; only attributes
     *            containing the name will be considered.
     */
    public MutualInformation(String attributeFilter) {
        this.attributeFilter = attributeFilter;
        labelStatistics = HashMultiset.create();
        attributeStatistics = HashMultiset.create();
        labelAttributeValueStatistics = new HashMap<String, Multiset<FeatureTuple>>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<FeatureTuple> selectFeaturesPerLabel(int k, String label) {
        return mostInfluentionalFeaturesPerLabel(k, label);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFeatureVectors(List<FeatureVector> featureVectors) {
        for (FeatureVector ftVector : featureVectors) {
            // The label is cast to String, and every vector adds one to its label's count even
            // when no group passes the filter.
            String label = (String) ftVector.getLabel();
            // Creating the per-label multiset here means a label appears in evaluateStatistics
            // even when none of its tuples were counted; it then gets an empty score list.
            if (!labelAttributeValueStatistics.containsKey(label)) {
                labelAttributeValueStatistics.put(label, HashMultiset.<FeatureTuple> create());
            }
            labelStatistics.add(label);

            // Scoped to one vector, so every count is a number of vectors containing a tuple; this
            // keeps n11 <= n1dot <= N and n11 <= ndot1, which the four-cell table in
            // evaluateStatistics relies on.
            Set<FeatureTuple> counted = new HashSet<FeatureTuple>();
            for (String attribute : ftVector.getGroups()) {
                if (attributeFilter != null && !attribute.contains(attributeFilter)) {
                    continue;
                }
                for (Feature ftValue : ftVector.getGroup(attribute)) {
                    FeatureTuple tuple = new FeatureTuple(attribute, ftValue.getName());
                    // A feature occurring several times in one vector is counted once.
                    if (!counted.add(tuple)) {
                        continue;
                    }
                    attributeStatistics.add(tuple);
                    labelAttributeValueStatistics.get(label).add(tuple);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFeatureVectors(List<List<FeatureVector>> featureVectorGroups) {
        // Replaces all counts rather than adding to them; any earlier score map is emptied, so
        // scores must be recomputed before selecting.
        labelStatistics.clear();
        attributeStatistics.clear();
        labelAttributeValueStatistics.clear();
        // only set once statistics have been computed
        if (mutualInformationPerLabel != null) {
            mutualInformationPerLabel.clear();
        }

        for (List<FeatureVector> featureVectors : featureVectorGroups) {
            this.addFeatureVectors(featureVectors);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void computeFeatureStatistics() {
        evaluateStatistics(labelStatistics.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<FeatureTuple> getTopFeatures(int k) {
        return mostInfluentionalOverallFeatures(k);
    }

    /**
     * Computes the mutual information between each feature and each label.
     * 
     * @param numInstances
     *            the total number of feature vectors
     */
    private void evaluateStatistics(int numInstances) {
        mutualInformationPerLabel = new HashMap<String, List<Pair<FeatureTuple, Double>>>();
        for (String label : labelAttributeValueStatistics.keySet()) {
            mutualInformationPerLabel.put(label, new ArrayList<Pair<FeatureTuple, Double>>());

            Multiset<FeatureTuple> jointOccurences = labelAttributeValueStatistics.get(label);
            // Number of vectors with this label; ndot0 below is the number without it.
            double ndot1 = labelStatistics.count(label);

            for (FeatureTuple feature : jointOccurences.elementSet()) {
                double ndot0 = numInstances - ndot1;
                double n1dot = attributeStatistics.count(feature);

                // A tuple present in every vector leaves n0dot at zero, which would divide by zero
                // in the formula, so it gets no score and is never selected.
                if (n1dot == numInstances) {
                    LOGGER.debug(
                            "Feature {} is always active for all instances. Deamed useless and ignored.",
                            feature);
                    continue;
                }

                double n0dot = numInstances - n1dot;

                // Worked example: N=10, ndot1=4, n1dot=3 and n11=2 give n01=2, n10=1, n00=5,
                // ndot0=6 and n0dot=7.
                double n11 = jointOccurences.count(feature);
                double n01 = ndot1 - n11;
                double n10 = n1dot - jointOccurences.count(feature);
                double n00 = numInstances - n11 - n01 - n10;

                // Sums p(cell)*log2(p(cell)/(p(row)*p(col))) over the 2x2 table of feature
                // present/absent against label present/absent. For the example above the four
                // terms are about 0.147, -0.097, -0.085 and 0.126, so mi is about 0.091.
                double mi = n11 / numInstances * log2(numInstances * n11 / (n1dot * ndot1))
                        + n01 / numInstances * log2(numInstances * n01 / (n0dot * ndot1))
                        + n10 / numInstances * log2(numInstances * n10 / (n1dot * ndot0))
                        + n00 / numInstances * log2(numInstances * n00 / (n0dot * ndot0));

                // The score is stored even when it is NaN; that case is only logged.
                mutualInformationPerLabel.get(label).add(
                        new Pair<FeatureTuple, Double>(feature, mi));

                if (Double.isNaN(mi)) {
                    LOGGER.error("NaN value for {}.", feature);
                }
            }
        }
    }

    /**
     * Calculates the log with base 2 of {@code num}
     * 
     * @param num
     *            the logarithms operand
     * @return {@code log2 num}
     */
    private double log2(double num) {
        // Returning 0 for zero makes an empty cell's term 0 instead of 0 times negative infinity,
        // which would be NaN.
        if (num == 0) {
            return 0;
        } else {
            return Math.log(num) / Math.log(2);
        }
    }

    /**
     * Select feature by mutual information
     * 
     * @param k
     *            The number of features to be selected
     * @param label
     *            The label of the relevant class
     */
    private Set<FeatureTuple> mostInfluentionalFeaturesPerLabel(int k, String label) {
        // Insertion order is kept, so callers receive the tuples best first.
        Set<FeatureTuple> result = new LinkedHashSet<FeatureTuple>();
        // Copying the list means sorting does not reorder the stored scores; the label must
        // already have been scored by computeFeatureStatistics.
        List<Pair<FeatureTuple, Double>> values = new ArrayList<Pair<FeatureTuple, Double>>(
                mutualInformationPerLabel.get(label));
        // Sorts descending by score, so the highest mutual information comes first.
        Collections.sort(values, new ValueComparator());

        for (Pair<FeatureTuple, Double> pair : values) {
            // The size is checked before adding, so k of 0 or less yields no feature.
            if (result.size() >= k)
                break;
            result.add(pair.getValue0());
        }
        return result;
    }

    /**
     * Ranks features across all labels by the best score each reaches for any label, and returns
     * at most k of them. When k covers every distinct counted tuple, all scored tuples are
     * returned unranked; tuples skipped as always active are not among them.
     */
    private Set<FeatureTuple> mostInfluentionalOverallFeatures(int k) {
        if (k >= attributeStatistics.elementSet().size()) {
            return getFeatures(mutualInformationPerLabel);
        }

        Map<FeatureTuple, Double> uniqueFeatures = new HashMap<FeatureTuple, Double>();
        for (String label : mutualInformationPerLabel.keySet()) {
            for (Pair<FeatureTuple, Double> featureTuple : mutualInformationPerLabel.get(label)) {
                // Keeps the highest score seen for each feature across labels; an equal later
                // score overwrites it with the same value.
                if (uniqueFeatures.containsKey(featureTuple.getValue0())
                        && uniqueFeatures.get(featureTuple.getValue0()) > featureTuple.getValue1()) {
                    continue;
                } else {
                    uniqueFeatures.put(featureTuple.getValue0(), featureTuple.getValue1());
                }
            }
        }
        // The first k entries, in the order MapUtil.entriesSortedByValues returns, have their keys
        // copied into an ImmutableSet, which preserves that order.
        List<Map.Entry<FeatureTuple, Double>> entriesSorted = MapUtil
                .entriesSortedByValues(uniqueFeatures);
        return ImmutableSet.copyOf(Iterables.limit(
                Lists.transform(entriesSorted, new Function<Map.Entry<FeatureTuple, Double>, FeatureTuple>() {
                    @Override
                    public FeatureTuple apply(Map.Entry<FeatureTuple, Double> input) {
                        return input.getKey();
                    }
                }), k));
    }

    /**
     * Builds the union of every tuple scored for any label; a tuple scored under several labels
     * appears once.
     */
    private Set<FeatureTuple> getFeatures(Map<String, List<Pair<FeatureTuple, Double>>> map) {
        Set<FeatureTuple> features = new HashSet<FeatureTuple>();
        for (String label : map.keySet()) {
            for (Pair<FeatureTuple, Double> pair : map.get(label)) {
                features.add(pair.getValue0());
            }
        }
        return features;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the four statistic fields only; attributeFilter plays no part, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((attributeStatistics == null) ? 0 : attributeStatistics.hashCode());
        result = prime
                * result
                + ((labelAttributeValueStatistics == null) ? 0 : labelAttributeValueStatistics
                        .hashCode());
        result = prime * result + ((labelStatistics == null) ? 0 : labelStatistics.hashCode());
        result = prime
                * result
                + ((mutualInformationPerLabel == null) ? 0 : mutualInformationPerLabel.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Instances are equal when all count fields and score maps match, including when neither
        // has scores yet.
        MutualInformation other = (MutualInformation) obj;
        if (attributeStatistics == null) {
            if (other.attributeStatistics != null)
                return false;
        } else if (!attributeStatistics.equals(other.attributeStatistics))
            return false;
        if (labelAttributeValueStatistics == null) {
            if (other.labelAttributeValueStatistics != null)
                return false;
        } else if (!labelAttributeValueStatistics.equals(other.labelAttributeValueStatistics))
            return false;
        if (labelStatistics == null) {
            if (other.labelStatistics != null)
                return false;
        } else if (!labelStatistics.equals(other.labelStatistics))
            return false;
        if (mutualInformationPerLabel == null) {
            if (other.mutualInformationPerLabel != null)
                return false;
        } else if (!mutualInformationPerLabel.equals(other.mutualInformationPerLabel))
            return false;
        return true;
    }

    /**
     * Returns the live score map, which is null before the first computeFeatureStatistics; changes
     * made through it affect later selections.
     */
    public Map<String, List<Pair<FeatureTuple, Double>>> getMutualInformation() {
        return mutualInformationPerLabel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int numberOfDistinctFeatures() {
        // Counts tuples that passed the filter in at least one vector, including those later
        // skipped as always active.
        return attributeStatistics.elementSet().size();
    }
}
