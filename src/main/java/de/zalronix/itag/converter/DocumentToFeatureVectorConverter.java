package de.zalronix.itag.converter;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.zalronix.itag.features.FeatureNames;
import de.zalronix.libcrf.model.FeatureVector;
import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for takes a document and transforms into an aggregated ITagFeatureVector.
 * The aggregated feature vector for IOB notations can also be transformed back into an document.
 *
 */
@ThreadSafe
@Immutable
public class DocumentToFeatureVectorConverter {

    /** Logger for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentToFeatureVectorConverter.class);

    /** Whitelist for following elements. */
    private final Set<String> whitelist;

    /**
     * Filter (not include) those features which are always false, i.e., all features with value == false.
     */
    private final boolean filterFalseFeatures;

    /**
     * Annotation type which regions refer to. May be null.
     * If this is null, it is assumed that the whole document is one region.
     * The value specified here should be a coarser annotation like "paragraph".
     */
    private final String regionAnnotationType;

    /**
     * Constructor with whitelist.
     *
     * @param whitelist             whitelist used for the features.
     * @param regionAnnotationType  the annotation type which regions refer to (may be null)
     */
    public DocumentToFeatureVectorConverter(final Set<String> whitelist, final String regionAnnotationType) {
        // Dropping Boolean false features is the default.
        this(whitelist, regionAnnotationType, true);
    }

    /**
     * Constructor with whitelist.
     *
     * @param whitelist             whitelist used for the features.
     * @param regionAnnotationType  the annotation type which regions refer to (may be null)
     * @param filterFalseFeatures   true if we want to get rid of features which can always be assumed false
     */
    public DocumentToFeatureVectorConverter(final Set<String> whitelist, final String regionAnnotationType, final boolean filterFalseFeatures) {
        this.filterFalseFeatures = filterFalseFeatures;
        // A null whitelist becomes empty, and an empty whitelist lets every feature through.
        this.whitelist = whitelist == null ? Collections.<String>emptySet() : whitelist;
        this.regionAnnotationType = regionAnnotationType;
    }

    /**
     * Create IIagFeatureVectors from the given nki document.
     *
     * @param document The document. Must NOT be null.
     *
     * @return a list of resulting regions. Each region is a list of feature vector groups.
     *          If a regionAnnotationType is specified, the result should contain as many elements
     *          as annotations of this type. Matching tokens are inside of those region annotations.
     *          Otherwise, there is exactly one result containing all tokens of the document.
     */
    public List<List<FeatureVector>> convert(final Document document) {
        if (regionAnnotationType == null) {
            // With no region type the whole text is one region, so the result always has exactly
            // one element, even for empty text.
            return Collections.singletonList(convertRegion(document, 0 /* start of document */, document.getText().length() /* end of document */));
        }

        // One result element per region annotation, in the order returned here;
        // addPredictionToDocument depends on the same order and count.
        final List<Annotation> regionAnnotations = document.getAnnotations(regionAnnotationType);
        final List<List<FeatureVector>> vectors = new ArrayList<>(regionAnnotations.size());
        for (Annotation region : regionAnnotations) {
            vectors.add(convertRegion(document, region.start(), region.end()));
        }
        return ImmutableList.copyOf(vectors);
    }

    /**
     * Create IIagFeatureVectors from the given nki document.
     *
     * @param documents The document list. Must NOT be null.
     * @return a list of List of ITagFeatureVectorGroups
     */
    public List<List<List<FeatureVector>>> convert(final List<Document> documents) {
        final List<List<List<FeatureVector>>> results = new ArrayList<>(documents.size());
        for (Document document : documents) {
            results.add(convert(document));
        }
        return ImmutableList.copyOf(results);
    }

    /**
     * Convert a region of the document to a list of feature vectors.
     *
     * @param document        the document to read
     * @param regionStart     the region start index
     * @param regionEnd       the region end index
     * @return a list of feature vectors.
     */
    private List<FeatureVector> convertRegion(final Document document, int regionStart, int regionEnd) {
        // The intersecting query also returns tokens that only partly overlap the region, so
        // boundary-crossing tokens are removed next.
        List<Annotation> tokens = document.getAnnotationsIntersectingRange(FeatureNames.TOKEN, regionStart, regionEnd);
        tokens = removeIntersectingTokens(tokens, regionStart, regionEnd);
        // Only logs; it does not change which tokens or labels are used.
        checkForIntersectingLabels(document, regionStart, regionEnd);

        final List<Annotation> tokensWithFeatureVectors = new ArrayList<>(tokens.size());
        final List<FeatureVector> featureVectors = new ArrayList<>(tokens.size());
        for (final Annotation token : tokens) {
            final FeatureVector featureVector = createFeatureVectorForToken(token);

            // labels covering this token
            final List<Annotation> labelsForToken = document.getAnnotationsIntersectingRange("label", token.start(), token.end());
            // Must run before the current token is appended, so the last entries of both lists are
            // the previous token and its vector.
            setLabel(featureVector, tokensWithFeatureVectors, labelsForToken, featureVectors);
            tokensWithFeatureVectors.add(token);
            featureVectors.add(featureVector);
        }

        return featureVectors;
    }

    /**
     * Ignore tokens that cross region boundaries (first and/or last token of region).
     * This should only happen when tokens or regions are imported externally.
     * @param tokens          list of tokens
     * @param regionStart     the region start index
     * @param regionEnd       the region end index
     * @return a new list of tokens. Alternatively the list given as input (if no token must be removed).
     */
    private List<Annotation> removeIntersectingTokens(final List<Annotation> tokens, final int regionStart, final int regionEnd) {
        // An empty input is returned as is.
        if (tokens.isEmpty()) {
            return tokens;
        }
        List<Annotation> result = tokens;
        // Only the first and last entries are checked; this relies on the list being in text
        // order.
        if (result.get(0).start() < regionStart) {
            LOGGER.warn("Invalid region: First token crosses start of {} [{};{}]: '{}' - ignoring token.", regionAnnotationType, regionStart, regionEnd, tokens.get(0).getOriginalText());
            // A subList view of the input, not a copy.
            result = result.subList(1, result.size());
        }

        // A token that crosses both ends and is the only one is removed once, by the first check,
        // which leaves the list empty.
        if (!result.isEmpty() && tokens.get(tokens.size() - 1).end() > regionEnd) {
            LOGGER.warn("Invalid region: Last token crosses end of {} [{};{}]: '{}' - ignoring token.", regionAnnotationType, regionStart, regionEnd, tokens.get(tokens.size() - 1).getOriginalText());
            result = result.subList(0, result.size() - 1);
        }
        return result;
    }

    /**
     * Log warnings for the first and last label of the region if they contain no tokens
     * or span tokens of different regions.
     * @param document      the document
     * @param regionStart   start index of the region
     * @param regionEnd     end index of the region
     */
    private void checkForIntersectingLabels(final Document document, final int regionStart, final int regionEnd) {
        // Every check below only produces warnings, so the annotation lookups are skipped when
        // warnings are off.
        if (!LOGGER.isWarnEnabled()) {
            return;
        }
        final List<Annotation> labelsInRegion = document.getAnnotationsIntersectingRange("label", regionStart, regionEnd);
        if (labelsInRegion.isEmpty()) {
            return;
        }
        // Only the first and last label can reach outside the region; inner labels are not
        // checked.
        checkForIntersectingLabel(document, labelsInRegion.get(0)); // labels starting before region
        if (labelsInRegion.size() > 1) {
            checkForIntersectingLabel(document, labelsInRegion.get(labelsInRegion.size() - 1)); // labels ending after region
        }
    }

    /**
     * Check whether labeled region cover more than one (sub) region, i.e. if it cover more than one paragraph.
     * This is only done when a regionAnnotationType other than "document" (=null) is used. Otherwise there cannot
     * be multiple regions anyway.
     * @param document               the document
     * @param labelAnnotation        the label annotation
     */
    private void checkForIntersectingLabel(final Document document, final Annotation labelAnnotation) {
        final List<Annotation> tokensInLabel = getAnnotationsIntersectingAnnotation(document, FeatureNames.TOKEN, labelAnnotation);
        if (tokensInLabel.isEmpty()) {
            LOGGER.warn("Label annotation does not contain any tokens. Annotation is ignored during training. Annotation: {}", labelAnnotation);
            return;
        }
        if (regionAnnotationType == null) return; // no need to check if we know that we are using "document"
        // A single token cannot sit in two regions.
        if (tokensInLabel.size() == 1) return; // no need to check for start or end together
        final List<Annotation> regionsOfFirstToken = getAnnotationsIntersectingAnnotation(document, regionAnnotationType, tokensInLabel.get(0));
        final List<Annotation> regionsOfLastToken = getAnnotationsIntersectingAnnotation(document, regionAnnotationType, tokensInLabel.get(tokensInLabel.size() - 1));
        // Compares the full lists of regions that touch the first and the last token.
        if (regionsOfFirstToken.equals(regionsOfLastToken)) {
            return;
        }

        String labelString = (String) labelAnnotation.getAttribute("label");
        LOGGER.warn("Label annotation contains tokens in two different {} regions. At least one token will be treated as B-{} when it would be I-{} with 'document' (null) region type. Annotation: {}",
                regionAnnotationType, labelString, labelString, labelAnnotation);
    }

    /**
     * Get the list of annotations which intersect the given range annotation.
     * @param document           the document
     * @param typeToFind         the type to be found
     * @param rangeAnnotation    the range annotation
     * @return a list of annotations.
     */
    private List<Annotation> getAnnotationsIntersectingAnnotation(final Document document, final String typeToFind, final Annotation rangeAnnotation) {
        return document.getAnnotationsIntersectingRange(typeToFind, rangeAnnotation.start(), rangeAnnotation.end());
    }

    /**
     * Fill a feature vector for the token.
     * @param tokenAnnotation   the annotation representing the token.
     * @return a created feature vector.
     */
    private FeatureVector createFeatureVectorForToken(final Annotation tokenAnnotation) {

        final FeatureVector featureVector = new FeatureVector();
        for (String attribute : tokenAnnotation.getAttributes()) {
            Object attributeValue = tokenAnnotation.getAttribute(attribute);
            if (includeFeature(attribute, attributeValue)) {
                featureVector.add(attribute, attributeValue);
            }
        }
        return featureVector;
    }

    /**
     * Check whether a key/value pair should be included in the feature vector.
     *
     * @param element   the element name
     * @param value     the value
     *
     * @return true if feature should be included.
     */
    private boolean includeFeature(final String element, final Object value) {
        // delete all zero feature vector items since we won't use them anyways
        if (filterFalseFeatures && value instanceof Boolean && !((Boolean) value).booleanValue()) {
            return false;
        }

        // The whitelist holds key/value strings as built by FeatureVector.asString, not bare
        // attribute names.
        if (!whitelist.isEmpty() && !whitelist.contains(FeatureVector.asString(element, value))) {
            return false;
        }
        return true;
    }

    /**
     * Sets the label to the current feature vector.
     *
     * @param currentFeatureVector  the current feature vector to set the label to
     * @param tokens                the tokens for further checks for e.g. the closest label available
     * @param labels                the labels which belongs to the current feature vector
     * @param result                the resulting feature vectors which were processed before. Necessary for IOB notation checks.
     */
    private void setLabel(final FeatureVector currentFeatureVector, final List<Annotation> tokens, final List<Annotation> labels, final List<FeatureVector> result) {
        // start with default label
        currentFeatureVector.setLabel("O");

        // When several labels cover one token, each one overwrites the result, so the last non-"O"
        // label decides.
        for (final Annotation labelAnnotation : labels) {
            final String label = (String) labelAnnotation.getAttribute("label");

            boolean labelIsOther = label.equals("O");
            if (labelIsOther) {
                continue;
            }

            // label is already IOB-notation
            boolean alreadyIsBIOLabeled = label.startsWith("B-") || label.startsWith("I-");
            // Labels that already carry a B- or I- prefix are copied unchanged, with no check
            // against the previous token.
            if (alreadyIsBIOLabeled) {
                currentFeatureVector.setLabel(label);
                continue;
            }

            FeatureVector featureVectorBefore = null;
            Annotation tokenBefore = null;

            if (result.size() > 0) {
                featureVectorBefore = result.get(result.size() - 1);
                // The token list and the result list grow together, so the same index gives the
                // previous token.
                tokenBefore = tokens.get(result.size() - 1);
            }

            // first element
            if (featureVectorBefore == null) {
                currentFeatureVector.setLabel("B-" + label);
                continue;
            }

            // If the previous token ends strictly before this label starts, it lies outside the
            // label, so this token begins a new span.
            if (tokenBefore.end() < labelAnnotation.start()) {
                currentFeatureVector.setLabel("B-" + label);
                continue;
            }

            // what was the label of the previous token? was it the same label?
            String labelBefore = (String) featureVectorBefore.getLabel();

            // For example, a previous "B-PER" or "I-PER" and a current "PER" count as the same
            // label and give "I-PER". Any other previous label is treated as "O" and gives
            // "B-PER".
            boolean notSameLabelAsBefore = !labelBefore.endsWith(label);

            if (notSameLabelAsBefore) {
                labelBefore = "O";
            }

            boolean labelBeforeIsBeginning = labelBefore.startsWith("B-");
            boolean labelBeforeIsInside = labelBefore.startsWith("I-");
            boolean labelBeforeIsOther = labelBefore.startsWith("O");

            if (labelBeforeIsBeginning) {
                currentFeatureVector.setLabel("I-" + label);
                continue;
            }

            if (labelBeforeIsInside) {
                currentFeatureVector.setLabel("I-" + label);
                continue;
            }

            if (labelBeforeIsOther) {
                currentFeatureVector.setLabel("B-" + label);
            }
        }
    }

    /**
     * Annotate a document with predictions.
     *
     * @param document                          the document to be annotated
     * @param regionsOfFeatureVectorsWithLabels the (classified) feature vector groups.
     *                                          There is expected to be one group per region, or at most
     *                                          one group if no region annotation type is set
     *
     * @return      the given document with additional annotations of the given predictions.
     */
    public Document addPredictionToDocument(final Document document, final List<List<FeatureVector>> regionsOfFeatureVectorsWithLabels) {
        if (regionAnnotationType == null) {
            // With no region type, an empty list adds nothing and a single group covers the whole
            // text.
            Preconditions.checkState(regionsOfFeatureVectorsWithLabels.size() <= 1, "There must be exactly zero or one feature vector groups but " + regionsOfFeatureVectorsWithLabels.size() + " groups were given.");
            if (regionsOfFeatureVectorsWithLabels.size() == 1) {
                addPredictionToParagraph(document, 0 /* start of document */, document.getText().length() /* end of document */, regionsOfFeatureVectorsWithLabels.get(0));
            }
        } else {
            final List<Annotation> paragraphs = document.getAnnotations(regionAnnotationType);
            // Groups are matched to region annotations by position, so the count must match the
            // output of convert.
            Preconditions.checkState(regionsOfFeatureVectorsWithLabels.size() == paragraphs.size(), "Number of regions must be the same as feature vector groups. Please check the supplied document.");

            final Iterator<List<FeatureVector>> featureVectorGroupIterator = regionsOfFeatureVectorsWithLabels.iterator();
            for (final Annotation paragraph : paragraphs) {
                addPredictionToParagraph(document, paragraph.start(), paragraph.end(), featureVectorGroupIterator.next());
            }
        }

        return document;
    }

    /**
     * Add prediction annotations to the given document (of a region) for all the given feature vectors with predictions set.
     *
     * @param document                      the document to annotate
     * @param regionStart                   region start index
     * @param regionEnd                     region end index
     * @param featureVectorsWithPredictions the feature vector with predictions to write into the document
     */
    public void addPredictionToParagraph(final Document document, final int regionStart, final int regionEnd, final List<FeatureVector> featureVectorsWithPredictions) {
        // Uses the in-range query, unlike the intersecting query in convertRegion, and the counts
        // must still agree, otherwise an IllegalStateException is thrown.
        final List<Annotation> tokens = document.getAnnotationsInRange(FeatureNames.TOKEN, regionStart, regionEnd);
        Preconditions.checkState(featureVectorsWithPredictions.size() == tokens.size(), "Number of tokens must be the same as feature vectors. Please check the supplied document.");

        int start = 0;
        int end = 0;
        // Null means no span is open.
        String targetLabel = null;

        for (int i = 0; i < tokens.size(); i++) {
            final Annotation token = tokens.get(i);
            final FeatureVector featureVector = featureVectorsWithPredictions.get(i);

            String label = (String) featureVector.getPrediction();

            boolean labelIsBegin = label.startsWith("B-");
            boolean labelIsInside = label.startsWith("I-");

            // An O token or an I- token of another label closes the open span.
            if (targetLabel != null && !labelIsBegin && !label.equals("I-" + targetLabel)) {
                addPredictionAnnotationToDocument(document, start, end, targetLabel);
                targetLabel = null;
            }

            // I-... bio label
            if (labelIsInside) {
                // An I- token with no span of its label open is logged and left out of every
                // annotation.
                if (targetLabel == null) {
                    LOGGER.warn("Annotation start 'B-' is missing. Wrong splitting or incorrect annotation.");
                } else {
                    // An I- token only moves the end of the open span forward; the span is written
                    // out when a token outside it appears or after the loop.
                    end = token.end();
                }
            }

            // B-... bio label
            if (labelIsBegin) {
                // add previous annotation
                if (targetLabel != null) {
                    // The previous span is closed before the new B- token starts its own span.
                    addPredictionAnnotationToDocument(document, start, end, targetLabel);
                }

                // For example, "B-ORG" becomes "ORG", which is stored as the "label" attribute.
                targetLabel = label.replace("B-", "");
                start = token.start();
                end = token.end();
            }
        }

        // add the last open annotation, if any
        addPredictionAnnotationToDocument(document, start, end, targetLabel);
    }

    /**
     * Add a new prediction annotation with a label into the document.
     *
     * @param document      the document
     * @param start         the start index of the prediction annotation
     * @param end           the end index of the prediction annotation
     * @param targetLabel   the label
     */
    private void addPredictionAnnotationToDocument(Document document, int start, int end, String targetLabel) {
        // Null means no B- token was seen, so nothing is added.
        if (targetLabel != null) {
            final Annotation annotation = document.addAnnotation(start, end, "prediction");
            annotation.addAttribute("label", targetLabel);
        }
    }
}
