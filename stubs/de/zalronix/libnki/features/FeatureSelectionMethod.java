/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.features;

import java.util.List;
import java.util.Set;

/**
 * Ranks features by how much they tell about the labels of the vectors they occur in.
 *
 * @param <V> the feature vector type
 * @param <T> the feature type
 */
public interface FeatureSelectionMethod<V, T> {

    /** Adds to the counts. */
    void addFeatureVectors(List<V> featureVectors);

    /** Replaces the counts with those of the given vectors. */
    void setFeatureVectors(List<List<V>> featureVectors);

    /** Scores the features from the counts. */
    void computeFeatureStatistics();

    /** @return the k best features */
    Set<T> getTopFeatures(int k);

    int numberOfDistinctFeatures();

    /** @return the k best features for one label */
    default Set<T> selectFeaturesPerLabel(int k, String label) {
        throw new UnsupportedOperationException("This method does not rank features per label.");
    }
}
