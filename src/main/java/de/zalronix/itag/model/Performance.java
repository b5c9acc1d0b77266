/*
 * Holds evaluation results as mean and variance pairs: one for whole documents, one for documents
 * at unique-entity level, and two maps keyed by label for multi-token and per-token results, which
 * toString prints one line each.
 */
package de.zalronix.itag.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Performance class with setter and getter methods
 * Inner class Moment is used for storing mean and variance 
 *
 */
public class Performance implements Serializable{
	/**
	 * Pairs a mean with a variance; the single constructor sets both, and the setters allow
	 * changing them later.
	 */
	public static class Moments implements Serializable {
		private static final long serialVersionUID = 5427859442306797960L;
		double mean = -1.0;
		double variance = -1.0;
		public Moments(double mean, double variance) {
			this.mean = mean;
			this.variance = variance;
		}
		public double getMean() {
			return mean;
		}

		public void setMean(double mean) {
			this.mean = mean;
		}
		
		public double getVariance() {
			return variance;
		}

		public void setVariance(double variance) {
			this.variance = variance;
		}
	}
	
	private static final long serialVersionUID = -417424312886892858L;

	/** Performance for a document as a whole */
	private Moments documentPerformance;
	
	/**
	 * Document-level result computed over unique entities; toString reads it, so it must be set
	 * before that call.
	 */
	private Moments documentPerformanceUnique;

	/** Map BILO Label to Moment*/
	private Map<String, Moments> multiTokenPerformance = new HashMap<>();

	/**
	 * Per-token results keyed by label; a later put for the same label replaces the earlier pair.
	 */
	private Map<String, Moments> tokenPerformance = new HashMap<>();

	/**
	 * @return Moments containing the mean and the variance for the document performance
	 */
	public Moments getDocumentPerformance() {
		return documentPerformance;
	}

	public void setDocumentPerformance(Moments moments) {
		this.documentPerformance = moments;
	}

	/**
	 * @return unique entity document performance
	 */
	public Moments getDocumentPerformanceUniqueEntities() {
		return this.documentPerformanceUnique;
	}

	/**
	 * Sets the performance at unique entity level
	 * @param moments
	 */
	public void setDocumentPerformanceUniqueEntities(Moments moments) {
		this.documentPerformanceUnique = moments;
	}
	
	/**
	 * Returns the map held by this object, not a copy, so changes made by the caller alter this
	 * object.
	 */
	public Map<String, Moments> getMultiTokenPerformance() {
		return multiTokenPerformance;
	}

	public void setMultiTokenPerformance(String label, Moments moments) {
		this.multiTokenPerformance.put(label, moments);
	}

	public Map<String, Moments> getTokenPerformance() {
		return tokenPerformance;
	}

	public void setTokenPerformance(String label, Moments moments) {
		this.tokenPerformance.put(label, moments);
	}
	
	@Override
	public String toString() {
		StringBuffer performanceString = new StringBuffer();
		// Both document-level pairs must be set before this call; each value is printed with four
		// decimals in the default locale, e.g. mean 0.8 and variance 0.01 print as "0.8000
		// (var=0.0100)".
		performanceString.append(String.format("%s: %.4f (var=%.4f)\n", "document level performance", documentPerformance.mean, documentPerformance.variance));
		performanceString.append(String.format("%s: %.4f (var=%.4f)\n", "document level performance (unique)", documentPerformanceUnique.mean, documentPerformanceUnique.variance));
		performanceString.append("multiTokenPerformance: \n");
		// Labels come in the hash map's iteration order, which is not sorted.
		for (String label : multiTokenPerformance.keySet()) {
			performanceString.append(String.format("%s: %.4f (var=%.4f)\n", label, multiTokenPerformance.get(label).mean, multiTokenPerformance.get(label).variance));
		}
		performanceString.append("tokenPerformance: \n");
		for (String label : tokenPerformance.keySet()) {
			performanceString.append(String.format("%s: %.4f (var=%.4f)\n", label, tokenPerformance.get(label).mean, tokenPerformance.get(label).variance));
		}
		return  performanceString.toString();
	}
}
