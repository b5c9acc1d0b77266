/*
 * Trains a CRF sequence labeller on documents, then uses it to label new documents or to score its
 * labels. Each entry point runs the configured pipeline over a document and turns it into groups
 * of feature vectors with DocumentToFeatureVectorConverter: one group per region of the configured
 * annotation type, or one for the whole document. Training adds each group as an instance.
 * Labelling and scoring run inference per group and write the predictions back into a document.
 * The model field is shared state: train replaces it, and apply and evaluate read it. Parameters
 * and the region type are read again on every call, so both must match between training and
 * inference.
 */
package de.zalronix.itag.workflow;

import com.google.common.base.Preconditions;

import de.zalronix.itag.converter.DocumentToFeatureVectorConverter;
import de.zalronix.itag.model.Performance;
import de.zalronix.itag.statistics.LabelStatistics;
import de.zalronix.libcrf.CRF;
import de.zalronix.libcrf.mallet.MalletCRF;
import de.zalronix.libcrf.model.FeatureVector;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.evaluation.performance.DocumentLevelPerformance;
import de.zalronix.libnki.evaluation.performance.Metric;
import de.zalronix.libnki.evaluation.performance.MultiTokenPerformance;
import de.zalronix.libnki.evaluation.performance.PerformanceMetricStatistics;
import de.zalronix.libnki.evaluation.performance.PerformanceMetricsMultiClass;
import de.zalronix.libnki.evaluation.performance.TokenPerformance;
import de.zalronix.libnki.evaluation.workflow.CrossValidation;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizableWorkflowTemplate;
import de.zalronix.libnki.model.LearningException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements standard workflow for training.
 *
 * If a region annotation type is set, the converter only uses the text of annotations of that type as training and
 * inference instances; otherwise whole documents are used.
 */
@NotThreadSafe
public class ITagTrainer implements OptimizableWorkflowTemplate<Document, FeatureParameters> {

    public static final Logger LOGGER = LoggerFactory.getLogger(ITagTrainer.class);
    private Parameters parameters;
    /**
     * The CRF read by apply and evaluate; it stays null after the default constructor until train
     * or setModel supplies one.
     */
    private CRF model;

    /**
     * If set, the text correspoindeng to this annotation type will be labeled.
     * If set to null (defalt) the whole document will be labeled.
     */
    private String regionAnnotationType = null;

    /**
     * Default constructor, creates a Parameters object and no model.
     */
    public ITagTrainer() {
        this(new Parameters(), null);
    }

    /**
     * Both arguments are stored as given, with no copy; a null model must be replaced before apply
     * or evaluate run inference.
     */
    public ITagTrainer(Parameters parameters, CRF model) {
        this.parameters = parameters;
        this.model = model;
    }

    /**
     * Trains the CRF. State is updated by this function.
     *
     * @param trainingDocuments The documents that have gold standard annotations.
     */
    public void train(List<Document> trainingDocuments) {
        train(trainingDocuments, new MalletCRF(MalletCRF.TrainingMethod.LABEL_LIKELIHOOD));

    }

    /**
     * This training method is not thread safe. The state may get ruined by async operations.
     *
     * @param trainingDocuments
     * @param newModel
     * @throws LearningException
     */
    public void train(List<Document> trainingDocuments, CRF newModel)
            throws LearningException {
        // A fresh converter is built on each call, so it picks up the current feature set, region
        // type and filter flag.
        DocumentToFeatureVectorConverter documentConverter = new DocumentToFeatureVectorConverter(parameters.getFeatures(), regionAnnotationType, parameters.isFilterFalseFeatures());

        // The new model replaces the previous one before any instance is added, so the old model
        // is dropped even if conversion or training fails later.
        this.model = newModel;
        int trainingInstances = 0;

        for (Document document : trainingDocuments) {
            // The pipeline runs on a clone rather than on the caller's document.
            Document processedDocument = parameters.getPipeline().process(document.clone());
            List<List<FeatureVector>> featureVectorGroups = documentConverter.convert(processedDocument);
            for (int i = 0; i < featureVectorGroups.size(); i++) {
                List<FeatureVector> featureVectorGroup = featureVectorGroups.get(i);

                // Empty groups are skipped, but i still counts them: with regions 0 to 2 and
                // region 1 empty, the warning names region #1 and two instances are added.
                if (featureVectorGroup.isEmpty()) {
                    LOGGER.warn("Document {} (region #{}) is empty. Will not be used for training", document.getId(), i);
                    continue;
                }

                model.addTrainingInstance(featureVectorGroup);

                // Only groups actually added are counted, for the log line below.
                trainingInstances++;
            }
        }

        LOGGER.info("Starting training with {} instances. Instances are {}.",
                trainingInstances,
                (regionAnnotationType == null) ? "whole documents" : "regions of type " + regionAnnotationType
        );

        // A false result only produces a warning; the model is kept and training is treated as
        // finished.
        boolean trainingWithoutOptimizationException = model.train();

        if (!trainingWithoutOptimizationException) {
            LOGGER.warn("Internal OptimizationException while optimizing the feature weights.");
        }

        LOGGER.info("Finished training.");
    }

    /**
     * Uses the CRF to label the document.
     *
     * @param document
     */
    @Override
    public Document apply(Document document) {
        // The converter must use the same features, region type and filter flag as in training, or
        // the vectors will not match the learned weights.
        DocumentToFeatureVectorConverter documentConverter = new DocumentToFeatureVectorConverter(parameters.getFeatures(), regionAnnotationType, parameters.isFilterFalseFeatures());

        // Unlike train and evaluate, no clone is made here, so the pipeline runs on the document
        // passed in.
        Document processedDocument = parameters.getPipeline().process(document);

        List<List<FeatureVector>> featureVectorGroups = documentConverter.convert(processedDocument);

        List<List<FeatureVector>> featureVectorGroupsInferenced = inference(model, featureVectorGroups, document.getId());

        LOGGER.debug("Finished inference on document with id '{}'. Inference on {}.", document.getId(),
                (regionAnnotationType == null) ? "whole document" : "annotation: " + regionAnnotationType
        );

        // Predictions are written into the caller's document, which is returned.
        return documentConverter.addPredictionToDocument(document, featureVectorGroupsInferenced);
    }

    /**
     * Uses the CRF to evaluate method on the given documents.
     *
     * @param documents to evaluate on
     * @return measures of averaged performance
     */
    public List<Metric> evaluate(List<Document> documents) {
        DocumentToFeatureVectorConverter documentConverter = new DocumentToFeatureVectorConverter(parameters.getFeatures(), regionAnnotationType, parameters.isFilterFalseFeatures());

        List<Metric> measures = new ArrayList<>();
        PerformanceMetricsMultiClass<String> tokenPerformanceMetrics = new PerformanceMetricsMultiClass<>();
        // "O" is passed as the label for tokens outside any entity.
        MultiTokenPerformance multiTokenPerformance = new MultiTokenPerformance("O");
        // The flag is false here and true for the second instance, whose result is reported as the
        // "unique entities" score.
        DocumentLevelPerformance documentLevelPerformance = new DocumentLevelPerformance(false);
        DocumentLevelPerformance uniqueDocumentLevelPerformance = new DocumentLevelPerformance(true);
        // Labels are read as BIO tags, using the "B-" and "I-" prefixes.
        TokenPerformance tokenPerformance = new TokenPerformance("B-", "I-");

        int numberOfPerfectDocuments = 0;
        int numberOfPerfectDocumentsUniqueEntities = 0;
        for (Document document : documents) {

            // Each document is cloned, so the predictions added below land in the copy, not in the
            // caller's list.
            Document processedDocument = parameters.getPipeline().process(document.clone());
            List<List<FeatureVector>> featureVectorGroups = documentConverter.convert(processedDocument);
            List<List<FeatureVector>> inferencedFeatureVectorGroups = inference(model, featureVectorGroups, document.getId());
            // Each token's gold label is compared with its predicted label.
            for (List<FeatureVector> fvgroup : inferencedFeatureVectorGroups) {
                for (FeatureVector fv : fvgroup) {
                    ((PerformanceMetricsMultiClass) tokenPerformanceMetrics).add(fv.getLabel(), fv.getPrediction());
                    tokenPerformance.add((String) fv.getLabel(), (String) fv.getPrediction());
                }
            }
            // The document-level and multi-token evaluators read the predictions written into the
            // processed copy here.
            documentConverter.addPredictionToDocument(processedDocument, inferencedFeatureVectorGroups);
            multiTokenPerformance.evaluate(processedDocument);
            boolean fullyCorrect = documentLevelPerformance.evaluate(processedDocument);
            if (fullyCorrect) {
                numberOfPerfectDocuments++;
            }
            boolean fullyCorrectUnique = uniqueDocumentLevelPerformance.evaluate(processedDocument);
            if (fullyCorrectUnique) {
                numberOfPerfectDocumentsUniqueEntities++;
            }
        }
        for (String label : multiTokenPerformance.labels()) {
            LOGGER.debug(label + " precision: " + multiTokenPerformance.precision(label) + " recall: " + multiTokenPerformance.recall(label));
        }
        measures.addAll(tokenPerformanceMetrics.collectMetrices());
        measures.addAll(multiTokenPerformance.collectMetrices());
        measures.addAll(tokenPerformance.collectMetrices());
        // The share of fully correct documents; for example, 3 of 4 gives 0.75. An empty list
        // gives 0.0 / 0, which is NaN.
        measures.add(new Metric("", "DocumentLevelPerformance", "", (double) numberOfPerfectDocuments / documents.size()));
        measures.add(new Metric("", "DocumentLevelPerformance unique entities", "", (double) numberOfPerfectDocumentsUniqueEntities / documents.size()));

        return measures;
    }

    /**
     * Runs inference with the given model on the featureVectorGroups. Per featureVectorGroup, the predictions are added
     * inside the feature vectors. If the featureVectorGroups just represent different regions of one document, the
     * order will be maintained.
     *
     * @param model The CRF model with the weights.
     * @param featureVectorGroups The list of region annotations.
     * @param docId The document id that is processed.
     * @return the inferenced feature vector groups, an empty list for each empty group
     */
    private List<List<FeatureVector>> inference(CRF model, List<List<FeatureVector>> featureVectorGroups, String docId) {
        // No groups means nothing to label, and an empty list is returned.
        if (featureVectorGroups.isEmpty()) {
            LOGGER.warn("Document {} is empty. No inference possible.", docId);
            return Collections.emptyList();
        }

        List<List<FeatureVector>> inferencedFeatureVectorGroups = new ArrayList<>(featureVectorGroups.size());

        // Used only in the log message, which shows the last index; for example, the third of five
        // groups logs "region #2/4".
        int regionIndex = 0;
        for (List<FeatureVector> featureVectorGroup : featureVectorGroups) {
            if (featureVectorGroup.isEmpty()) {
                LOGGER.warn("Document {} (region #{}/{}) is empty. Skipping.", docId, regionIndex, featureVectorGroups.size() - 1);
                // An empty placeholder keeps output index i aligned with input group i.
                inferencedFeatureVectorGroups.add(Collections.emptyList());
            } else {
                inferencedFeatureVectorGroups.add(model.inference(featureVectorGroup));
            }
            regionIndex++;
        }

        return inferencedFeatureVectorGroups;
    }

    /**
     * Performs cross validation on the given list of documents and stores the summarized performance in the
     * parameters.
     *
     * @param documents
     */
    @Deprecated
    public void doCrossValidation(final List<Document> documents) {
        // Fewer than five documents raises IllegalArgumentException before any statistics are
        // computed.
        Preconditions.checkArgument(documents.size() >= 5, "There  must be at least 5 training documents but only " + documents.size() + " are given.");

        LabelStatistics statistics = new LabelStatistics();
        statistics.extractLabelStatistics(documents);
        // Per label, value0 is the total frequency and value1 is the number of documents, as the
        // log line below reports.
        Map<String, Pair<Integer, Integer>> labelStatistics = statistics.getLabelStatistics();

        // output some statistics about the training data
        LOGGER.info("Number of documents in the {} corpus: {}.", "cross validation", documents.size());
        for (Map.Entry<String, Pair<Integer, Integer>> labelStatistic : labelStatistics.entrySet()) {
            Pair<Integer, Integer> labelFrequencyPair = labelStatistic.getValue();
            LOGGER.info("Label '{}' has a frequency of {} and appears in {} document(s).", labelStatistic.getKey(), labelFrequencyPair.getValue0(), labelFrequencyPair.getValue1());
        }

        LOGGER.info("Performing cross-validation to estimate model performance.");
        PerformanceMetricStatistics metrics = new PerformanceMetricStatistics();
        // This trainer is passed as the workflow that cross validation runs on each fold.
        CrossValidation<Document> crossValidation = new CrossValidation<>(this);
        // The per-fold results are collected into metrics, which then provides the mean and
        // variance per measure.
        crossValidation.doCrossValidation(documents, metrics);
        Performance performance = summarizePerformance(metrics);
        // The summary replaces any performance stored earlier in the shared Parameters object.
        parameters.setPerformance(performance);

        LOGGER.info("Average performance over {} folds:", crossValidation.getNumberOfFolds());

        for (Metric measure : metrics.getMeasures()) {
            // Token and multi-token measures are reported per label, so the label is added to the
            // line.
            if (measure.getName().equals("TokenPerformance") || measure.getName().equals("MultiTokenPerformance")) {
                LOGGER.info(String.format(Locale.ENGLISH, "%s %s %s: mean=%.4f, variance=%.4f.", measure.getLabel(), measure.getName(), measure.getType(), metrics.getStatistics(measure).getMean(), metrics.getStatistics(measure).getVariance()));
            } else {
                LOGGER.info(String.format(Locale.ENGLISH, "%s %s: mean=%.4f, variance=%.4f.", measure.getName(), measure.getType(), metrics.getStatistics(measure).getMean(), metrics.getStatistics(measure).getVariance()));
            }
        }
    }

    /**
     * Maps cross-validation statistics to Performance fields by metric name. For token and
     * multi-token measures only the fScore type is kept, keyed by label. The two document-level
     * names are matched on name alone. For example, a TokenPerformance fScore for label "PER" with
     * mean 0.8 and variance 0.01 becomes setTokenPerformance("PER", Moments(0.8, 0.01)).
     */
    private Performance summarizePerformance(PerformanceMetricStatistics metrics) {
        Performance performance = new Performance();

        for (Metric measure : metrics.getMeasures()) {
            Performance.Moments value = new Performance.Moments(metrics.getStatistics(measure).getMean(), metrics.getStatistics(measure).getVariance());
            // If several measures share this name, whichever comes last overwrites the ones before
            // it.
            if (measure.getName().equals("DocumentLevelPerformance")) {
                performance.setDocumentPerformance(value);
            }
            if (measure.getName().equals("DocumentLevelPerformance unique entities")) {
                performance.setDocumentPerformanceUniqueEntities(value);
            }
            if (measure.getName().equals("TokenPerformance") && measure.getType().equals("fScore")) {
                performance.setTokenPerformance(measure.getLabel(), value);
            }
            if (measure.getName().equals("MultiTokenPerformance") && measure.getType().equals("fScore")) {
                performance.setMultiTokenPerformance(measure.getLabel(), value);
            }
        }

        return performance;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Replaces the whole object, unlike updateParameters, which changes the current one in place.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public CRF getModel() {
        return model;
    }

    /**
     * Lets apply and evaluate use a model trained elsewhere without calling train.
     */
    public void setModel(CRF model) {
        this.model = model;
    }

    public String getRegionAnnotationType() {
        return regionAnnotationType;
    }

    /**
     * Null labels whole documents; a type name labels only the text of annotations of that type.
     */
    public void setRegionAnnotationType(String regionAnnotationType) {
        this.regionAnnotationType = regionAnnotationType;
    }

    @Override
    public void updateParameters(FeatureParameters featureParameters) {
        parameters.setPipeline(featureParameters.getPipeline());
        parameters.setFeatures(featureParameters.getFeatureWhitelist());
        parameters.setFilterFalseFeatures(featureParameters.isFilterFalseFeatures());
    }

}
