package de.zalronix.itag.statistics;

import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.javatuples.Pair;

/**
 * Stores ngram frequencies and document frequencies of labels. 
 *
 */
@NotThreadSafe
public class LabelStatistics {

    /** Map from label to map containing documents with document frenquencies and frequencies.
     */
    private Map<String, Map<String, SummaryStatistics>> labelStatistics;
    
    /** Collected document identifier
     */
    private Set<String> documentIds;
    
    /**
     * Default Constructor. 
     * Initializes Label -> SummaryStatistics
     */
    public LabelStatistics() {
        // Layout: label -> document id -> statistics of the frequencies added for that pair.
        this.labelStatistics = new HashMap<String, Map<String, SummaryStatistics>> ();
        this.documentIds = new HashSet<>();
    }
    
    /**
     * helper method. As DocumentId, LabelAnnotation and SummaryStatistics are optional,
     * if not set, all are initialized.
     * @param label
     * @param documentId
     */
    private void initializeIfNotPresent(String label, String documentId) {
        // Creates the inner entries so addLabelFrequency can call addValue without a null check.
        if (!labelStatistics.containsKey(label)) {
            // initialize new SummaryStatistics for label
            HashMap<String, SummaryStatistics> documentStatistic = new HashMap<String, SummaryStatistics>();
            documentStatistic.put(documentId, new SummaryStatistics());
            labelStatistics.put(label, documentStatistic);
        } else if (!labelStatistics.get(label).containsKey(documentId)) {
            // initialize new SummaryStatistics for current document id
            labelStatistics.get(label).put(documentId, new SummaryStatistics());
        }
        // Every document that received a label is recorded, even with frequency 0.
        this.documentIds.add(documentId);
    }
    
    /**
     * @return labels contained
     */
    public Set<String> getLabels() {
        // Returns the live key set of the internal map.
        return labelStatistics.keySet();
    }
    
    /**
     * Adds label to SummaryStatistics for this label
     * @param label label
     */
    public void addLabel(String label, String documentId) {
        addLabelFrequency(label, documentId, 1);
    }
    
    /**
     * Adds a frequency for a label. The frequency is added to the internal 
     * SummaryStatistic object.
     * 
     * @param label Label of ngram
     * @param documentId Document containing the ngram
     * @param frequency Frequency of ngram
     * 
     */
    public void addLabelFrequency(String label, String documentId, int frequency) {
        initializeIfNotPresent(label, documentId);
        // Each call adds one value, and the values are summed later: two addLabel calls plus a
        // frequency of 3 for one document sum to 5.
        labelStatistics.get(label).get(documentId).addValue(frequency);
    }
    
    /**
     * Returns the frequency of the passed label.
     * @param label label for which frequency is returned
     * @return frequency frequency of label
     */
    public int getFrequency(String label) {
        int labelFrequency = 0;
        if (!labelStatistics.containsKey(label))
            return labelFrequency;
            
        // sum over all documents for this label
        Map<String, SummaryStatistics> documentStatistics = labelStatistics.get(label);
        for (String documentId : documentStatistics.keySet()) {
            // The compound assignment narrows the double sum to int. The values are ints, so
            // nothing fractional is lost.
            labelFrequency += documentStatistics.get(documentId).getSum();
        }  
        return labelFrequency;
    }
    
    /**
     * Returns the document frequency of the passed label.
     * @param label label for which document frequency is returned
     * @return documentFrequency number of documents containing the label
     */
    public int getDocumentFrequency(String label) {
        int documentFrequency = 0;
        if (!labelStatistics.containsKey(label))
            return documentFrequency;
        
        // Counts documents with at least one call for this label, including calls with frequency
        // 0.
        documentFrequency = labelStatistics.get(label).keySet().size();
        
        return documentFrequency;
    }

    /**
     * Returns the ratio of frequency(label1) / frequency(label2)
     * @param label1 first label
     * @param label2 second label
     * @return labelRatio label1 is x% like label2
     */
    public double getLabelRatio(String label1, String label2) {
        double labelRatio = 0.0;
        if (!labelStatistics.containsKey(label1) || !labelStatistics.containsKey(label2))
            return labelRatio;
        
        // Example: frequencies 6 and 4 give 1.5. A label2 frequency of 0 gives Infinity or NaN.
        labelRatio = (double) getFrequency(label1) / getFrequency(label2); 
        
        return labelRatio;
    }

    /**
     * Returns the SummaryStatistics for the use of the calculation of mean and std
     * @param label Get statistics for this label
     * @return SummaryStatistics statistics object
     */
    public SummaryStatistics getStatistics(String label) {
        // Returns null for an unknown label.
        if (!labelStatistics.containsKey(label))
            return null;
        
        SummaryStatistics summary = new SummaryStatistics();
        Map<String, SummaryStatistics> docStatistics = labelStatistics.get(label);
        for (String documentId : docStatistics.keySet()) {
            // One value per document that has the label, so the mean ignores documents without it.
            summary.addValue(docStatistics.get(documentId).getSum());
        }
        
        return summary;
    }

    /**
     * Counts the label attribute of every label annotation in the given documents.
     * @param documents documents to collect labels from
     */
	public void extractLabelStatistics(List<Document> documents) {
		for (Document document : documents) {
			List<Annotation> annotations = document.getAnnotations("label");
			for (Annotation annotation : annotations) {
				// The "label" attribute must be a String, or the cast throws.
				this.addLabel((String) annotation.getAttribute("label"), document.getId());
			}
		}
	}

    /**
     * @return Map of Pair containing frequency and document frequency.
     */
	public Map<String, Pair<Integer, Integer>> getLabelStatistics() {
	    // Builds a new map on each call; changing it does not affect the stored statistics.
	    Map<String, Pair<Integer, Integer>> labelStatistics = new HashMap<>();
	    for (String label : getLabels()) {
	        labelStatistics.put(label, new Pair<Integer, Integer>(getFrequency(label), getDocumentFrequency(label)));
	    }
	    return labelStatistics;
	}
    
}
