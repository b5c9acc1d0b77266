/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.features;

import de.zalronix.libcrf.model.FeatureVector;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the best features of a feature selection method.
 *
 * @param <V> the feature vector type
 */
public class FeatureSelection<V> {

    private final FeatureSelectionMethod<V, FeatureTuple> method;
    private Set<FeatureTuple> selectedFeatures = Collections.emptySet();

    public FeatureSelection(FeatureSelectionMethod<V, FeatureTuple> method) {
        this.method = method;
    }

    public void addFeatureVectors(List<V> featureVectors) {
        method.addFeatureVectors(featureVectors);
    }

    public void computeStatistics() {
        method.computeFeatureStatistics();
    }

    public int numberOfDistinctFeatures() {
        return method.numberOfDistinctFeatures();
    }

    /**
     * Keeps the k best features.
     */
    public void selectFeatures(int k) {
        selectedFeatures = method.getTopFeatures(k);
    }

    public Set<FeatureTuple> getSelectedFeatures() {
        return selectedFeatures;
    }

    /**
     * @return the selected features as whitelist strings
     */
    public Set<String> asString() {
        Set<String> whitelist = new LinkedHashSet<>();
        for (FeatureTuple feature : selectedFeatures) {
            whitelist.add(FeatureVector.asString(feature.getGroup(), feature.getValue()));
        }
        return whitelist;
    }
}
