/* Stand-in for the maker's libcrf library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libcrf;

import de.zalronix.libcrf.model.FeatureVector;

import java.util.List;

/**
 * A linear-chain conditional random field over sequences of feature vectors.
 */
public interface CRF {

    /** Adds one labelled sequence to train on. */
    void addTrainingInstance(List<FeatureVector> featureVectors);

    /** @return false when the optimizer stopped with an exception, else true */
    boolean train();

    /** @return the vectors with their predictions set; their labels are kept */
    List<FeatureVector> inference(List<FeatureVector> featureVectors);
}
