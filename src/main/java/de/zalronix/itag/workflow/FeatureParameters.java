package de.zalronix.itag.workflow;

import de.zalronix.libnki.document.DocumentPipeline;

import java.util.Set;

/**
 * Encapsulates features and an associated processor pipeline for evaluation.
 */
public class FeatureParameters {

    private final DocumentPipeline pipeline;

    private final Set<String> featureWhiteList;

    /**
     * When true, false instances are excluded from training, per the constructor's parameter
     * description.
     */
    private final boolean filterFalseFeatures;

    /**
     * Create a new instance.
     *
     * @param pipeline the pipeline used to generate features
     * @param featureWhitelist the set of features to use
     * @param filterFalseFeatures whether or not false instances should be considered for training
     */
    public FeatureParameters(DocumentPipeline pipeline, Set<String> featureWhitelist, boolean filterFalseFeatures) {
        // The whitelist set is stored as passed in and returned by getFeatureWhitelist as the same
        // reference.
        this.pipeline = pipeline;
        this.featureWhiteList = featureWhitelist;
        this.filterFalseFeatures = filterFalseFeatures;
    }

    public DocumentPipeline getPipeline() {
        return pipeline;
    }

    public Set<String> getFeatureWhitelist() {
        return featureWhiteList;
    }

    public boolean isFilterFalseFeatures() {
        return filterFalseFeatures;
    }
}
