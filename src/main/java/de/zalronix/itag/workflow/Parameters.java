/*
 * Mutable holder for the trainer's settings: the document pipeline, the set of feature names and
 * the filter flag. It also holds the score and performance results. ITagTrainer reads these
 * settings on every call and stores cross-validation performance here.
 */
package de.zalronix.itag.workflow;

import de.zalronix.itag.model.Performance;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.nlp.annotator.neighbours.WindowFeature;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Bundles the parameters used by the trainer. The optimization parameters are taken from FeatureParameters.
 */
@NotThreadSafe
public class Parameters implements Serializable {

    private static final long serialVersionUID = 7862353412030112563L;
    /**
     * Only stored and returned here; nothing in this class computes it.
     */
    private double score = 0.0;
    /**
     * Null means no features are configured; the getter hides this by returning an empty set.
     */
    private Set<String> features = null;
    private DocumentPipeline pipeline = null;
    /**
     * Set by ITagTrainer's cross validation; stays null until then.
     */
    private Performance performance = null;
    private boolean filterFalseFeatures = false;

    public Parameters() {
    }

    public Parameters(DocumentPipeline pipeline) {
        setPipeline(pipeline);
    }

    /**
     * @return the feature set, or an empty set if none is set
     */
    public Set<String> getFeatures() {
        // A new set is returned each time, so anything added to it is not stored.
        if (features == null) {
            return new HashSet<>();
        }
        return features;
    }

    public void setFeatures(Set<String> features) {
        this.features = features;
    }

    public DocumentPipeline getPipeline() {
        return pipeline;
    }

    /**
     * Scans the pipeline's processors in order and returns the last WindowFeature found, or null
     * if there is none. The pipeline must be set first.
     */
    public WindowFeature getWindowFeature() {
        WindowFeature windowFeature = null;

        for (DocumentProcessor processor : pipeline.getPipeline()) {
            if (processor instanceof WindowFeature) {
                windowFeature = (WindowFeature) processor;
            }
        }

        return windowFeature;
    }

    public void setPipeline(DocumentPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public Performance getPerformance() {
        return performance;
    }

    public void setPerformance(Performance performance) {
        this.performance = performance;
    }

    public boolean isFilterFalseFeatures() {
        return filterFalseFeatures;
    }

    public void setFilterFalseFeatures(boolean filterFalseFeatures) {
        this.filterFalseFeatures = filterFalseFeatures;
    }

    @Override
    public String toString() {
        return "Parameters{" +
                "score=" + score +
                ", features=" + features +
                ", pipeline=" + pipeline +
                ", performance=" + performance +
                ", filterFalseFeatures=" + filterFalseFeatures +
                '}';
    }
}
