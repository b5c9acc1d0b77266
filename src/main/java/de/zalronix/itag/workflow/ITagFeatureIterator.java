package de.zalronix.itag.workflow;

import static com.google.common.collect.Lists.newArrayList;
import static de.zalronix.nlp.annotator.neighbours.WindowFeature.configure;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import de.zalronix.itag.converter.DocumentToFeatureVectorConverter;
import de.zalronix.libcrf.model.FeatureVector;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizationParameterIterator;
import de.zalronix.libnki.features.FeatureSelection;
import de.zalronix.libnki.features.FeatureSelectionMethod;
import de.zalronix.libnki.features.FeatureTuple;
import de.zalronix.nlp.annotator.neighbours.WindowFeature;
import de.zalronix.nlp.annotator.neighbours.WindowFeature.Window;
import de.zalronix.nlp.annotator.neighbours.WindowFeature.WindowConfiguration;
import de.zalronix.nlp.annotator.neighbours.WindowUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ITagFeatureIterator - provide iterator for feature that should be selected in each iteration.
 */
public class ITagFeatureIterator implements OptimizationParameterIterator<Document, FeatureParameters>  {

    private final static Logger LOGGER = LoggerFactory.getLogger(ITagFeatureIterator.class);

    private FeatureSelection<FeatureVector> featureSelection;

    private DocumentPipeline pipeline;

    private double featureReduction = .05; // in [0,1] fraction of features to be removed in each iteration.

    private int featureStartSetSize;

    private int numFeaturesToRetain;

    private boolean hasNext;

    /**
     * Creates a new iterator for the given {@code pipeline}.
     *
     * @param featureSelectionMethod the methods used to remove features from the model
     * @param rawPipeline the pipeline used to generate windows
     */
    public ITagFeatureIterator(FeatureSelectionMethod<FeatureVector, FeatureTuple> featureSelectionMethod, DocumentPipeline rawPipeline) {
        this(featureSelectionMethod, rawPipeline, 0.05, 5, 5);
    }

    /**
     * Creates a new iterator for the given {@code pipeline} with custom feature window size limits.
     *
     * @param featureSelectionMethod the methods used to remove features from the model
     * @param rawPipeline the pipeline used to generate windows
     * @param featureReduction the feature reduction for each iteration step
     * @param maxLeft the max. size for the left context windows
     * @param maxRight the max. size for the right context windows
     */
    public ITagFeatureIterator(FeatureSelectionMethod<FeatureVector, FeatureTuple> featureSelectionMethod, DocumentPipeline rawPipeline, double featureReduction, int maxLeft, int maxRight) {
        this.featureSelection = new FeatureSelection<>(featureSelectionMethod);
        this.featureReduction = featureReduction;
        // The window ranges come from the raw pipeline's processors and the given maxLeft and
        // maxRight limits.
        this.pipeline = buildPipelineWithWindow(rawPipeline, WindowUtil.windowConfigurationsInRange(rawPipeline.getPipeline(), maxLeft, maxRight));
        this.numFeaturesToRetain = 0;
        this.featureStartSetSize = 0;
        this.hasNext = false;
    }

    /**
     * Initialize the iterator by setting up statistics for all available features.
     * <p>
     * This must be called exactly once before using the iterator.
     *
     * @param documents the complete set of documents considered for evaluating all features.
     */
    public void initialize(Collection<Document> documents) {
        LOGGER.debug("Computing feature statistics for optimization.");
        DocumentToFeatureVectorConverter documentConverter = new DocumentToFeatureVectorConverter(null, null, true);

        for (Document trainingDocument : documents) {
            // Processing runs on a clone, so the documents passed in are not themselves given to
            // the pipeline.
            Document processedDocument = pipeline.process(trainingDocument.clone());
            List<List<FeatureVector>> trainingVectorGroups = documentConverter.convert(processedDocument);

            for (List<FeatureVector> trainingVectorGroup : trainingVectorGroups) {
                featureSelection.addFeatureVectors(trainingVectorGroup);
            }
        }

        featureSelection.computeStatistics();
        featureStartSetSize = featureSelection.numberOfDistinctFeatures();
        numFeaturesToRetain = featureStartSetSize;
        // With no features at all, iteration never starts.
        hasNext = featureStartSetSize > 0;
    }

    /**
     * @return {@code true} if further feature families are available for parameter optimization {@code false} otherwise.
     */
    public boolean hasNext() {
        if (! hasNext) {
            LOGGER.info("Stopping optimization: not enough features remaining for further selection.");
        }
        return hasNext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FeatureParameters getNext() {
        // On the first call this keeps all features, since numFeaturesToRetain starts at the full
        // count.
        featureSelection.selectFeatures(numFeaturesToRetain);
        Set<String> currentFeatureWhiteList = featureSelection.asString();
        LOGGER.info("Created new feature configuration for optimization with {} features.", currentFeatureWhiteList.size());

        // compute the number of features to remove for the subsequent iteration
        double numberOfFeaturesToRemoveNext = Math.max(1, currentFeatureWhiteList.size() * featureReduction);
        // The cast truncates toward zero.
        numFeaturesToRetain = (int) (currentFeatureWhiteList.size() - numberOfFeaturesToRemoveNext);
        LOGGER.debug("Removing {} features in next round, keeping {} features.", (int) numberOfFeaturesToRemoveNext, numFeaturesToRetain);

        // The check runs after this configuration is built, so the first set below a tenth of the
        // start size is still returned before iteration stops. Example: starting at 200, iteration
        // stops after a set of fewer than 20.
        if (currentFeatureWhiteList.size() < featureStartSetSize / 10.) {
            hasNext = false; // stop at 10% of total available features
        }

        // Windows are derived only from the selected features, narrowing the pipeline to the
        // contexts still in use.
        DocumentPipeline documentPipeline = buildPipelineWithWindow(pipeline, getFeatureWindows(featureSelection.getSelectedFeatures()));
        return new FeatureParameters(documentPipeline, currentFeatureWhiteList, true);
    }

    private DocumentPipeline buildPipelineWithWindow(DocumentPipeline base, WindowConfiguration windowConfiguration) {
        List<DocumentProcessor> processors = newArrayList();
        processors.addAll(base.getPipeline());
        // Every existing WindowFeature is dropped and one new one appended, so the result has
        // exactly one, run last. The base pipeline's list is copied, not modified.
        Iterables.removeIf(processors, Predicates.instanceOf(WindowFeature.class));
        processors.add(new WindowFeature(windowConfiguration));
        return new DocumentPipeline(processors);
    }

    private static WindowConfiguration getFeatureWindows(Set<FeatureTuple> features) {

        Map<String, Pair<Integer,Integer>> windows = new HashMap<>();
        for (FeatureTuple featureTuple: features) {
            Window window = WindowUtil.decode(featureTuple.getGroup());
            String attribute = window.getAttribute();
            // Features on the start and end attributes get no window entry.
            if (attribute.equals("start") || attribute.equals("end")) {
                continue;
            }
            if (windows.containsKey(attribute)) {
                Pair<Integer,Integer> pair = windows.get(attribute);
                // The widest left and widest right extent are kept per attribute, possibly from
                // different features. The left update is stored in pair first, so the right check
                // builds on it.
                if (pair.getValue0() < window.getLeft()) {
                    pair = new Pair<>(window.getLeft(), pair.getValue1());
                    windows.put(attribute, pair);
                }
                if (pair.getValue1() < window.getRight()) {
                    windows.put(attribute, new Pair<>(pair.getValue0(), window.getRight()));
                }

            } else {
                windows.put(attribute, new Pair<>(window.getLeft(), window.getRight()));
            }
        }

        WindowConfiguration configuration = configure();
        for (String attribute: windows.keySet()) {
            configuration.attribute("token", attribute, windows.get(attribute).getValue0(), windows.get(attribute).getValue1());
        }

        return configuration;
    }

}
