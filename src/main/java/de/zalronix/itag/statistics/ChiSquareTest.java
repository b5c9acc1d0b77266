/*
 * Ranks feature values by how strongly they depend on a label. Feature vectors are first counted
 * per label and per attribute group through setFeatureVectors or addFeatureVectors.
 * computeFeatureStatistics then builds a 2x2 table for each label, attribute and value, runs the
 * chi-square test from Commons Math, and keeps one minus the p-value as importance, taking the
 * highest over all labels. getTopFeatures, getSignificantFeatureTuples and
 * numberOfDistinctFeatures read the map and the ranked list that computeFeatureStatistics fills,
 * so it must run before them.
 */
package de.zalronix.itag.statistics;

import com.google.common.base.Function;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import de.zalronix.libcrf.model.Feature;
import de.zalronix.libcrf.model.FeatureVector;
import de.zalronix.libnki.features.FeatureSelectionMethod;
import de.zalronix.libnki.features.FeatureTuple;

import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.decorator.TObjectDoubleHashMapDecorator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.math.MathException;
import org.apache.commons.math.stat.inference.ChiSquareTestImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ChiSquare Test as feature selection method. 
 */
@NotThreadSafe
public class ChiSquareTest implements FeatureSelectionMethod<FeatureVector, FeatureTuple>, Serializable {
	private static final long serialVersionUID = 5391886091357009798L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ChiSquareTest.class);

	private final String attributeFilter;
	/**
	 * Importance per feature tuple, filled by computeFeatureStatistics.
	 */
	Map<FeatureTuple, Double> chiSquare;
	/**
	 * The tuples of chiSquare in decreasing order of importance.
	 */
	List<FeatureTuple> significantFeatureTuples;
	/**
	 * Number of counted vectors per label; its total size is the number of instances used in every
	 * table.
	 */
	Multiset<String> labelStatistics;
	/**
	 * Per label and attribute group, the number of vectors that contain each feature name.
	 */
	Map<String, Map<String, Multiset<Object>>> labelAttributeStatistics;
	Map<String, Multiset<Object>> attributeStatistics;
	
	/**
	 * Tables skipped because the test returned NaN; the count is logged after each run.
	 */
	private int numberIllegalFeatures;
	
	private final boolean ignoreBI;

	private List<String> ignoredLabels;

	/**
	 * Default Constructor.
	 */
	public ChiSquareTest() {
		// The ignored list holds only the empty string, so only vectors whose label is empty are
		// skipped; a null filter counts every group.
		this(true, Lists.<String>newArrayList(""), null);
	}
	
	/**
	 * @param ignoreBI
	 */
	public ChiSquareTest(boolean ignoreBI) {
		this(ignoreBI, Lists.<String>newArrayList(""), null);
	}
	
	/**
	 * @param ignoreBI
	 * @param ignoredLabels
	 * @param attributeFilter
	 */
	public ChiSquareTest(boolean ignoreBI, List<String> ignoredLabels, String attributeFilter) {
		this.ignoreBI = ignoreBI;
		this.ignoredLabels = ignoredLabels;
		this.attributeFilter = attributeFilter;
		this.labelStatistics = HashMultiset.create();
		this.labelAttributeStatistics = new HashMap<>();
		this.attributeStatistics = new HashMap<>();
	}
	
	public void addFeatureVectors(List<FeatureVector> featureVectors) {
		for (FeatureVector featureVector : featureVectors) {
			String label = (String) featureVector.getLabel();
			if (ignoreBI) {
				// Strips both prefixes anywhere in the label, so "B-PER" and "I-PER" are both
				// counted as "PER".
				label = label.replace("B-", "").replace("I-", "");
			}
			if (ignoredLabels.contains(label))
				continue;
			if (!labelAttributeStatistics.containsKey(label)) {
				labelAttributeStatistics.put(label, new HashMap<String, Multiset<Object>>());
			}
			labelStatistics.add(label);
			// go through each group
			for (String attribute : featureVector.getGroups()) {
				// The filter is a substring match on the group name, e.g. filter "word" keeps both
				// "word" and "prevword".
				if (attributeFilter != null && !attribute.contains(attributeFilter))
					continue;
				// initialize multisets, if not present
				if (!attributeStatistics.containsKey(attribute)) {
					attributeStatistics.put(attribute, HashMultiset.create());
				}
				if (!labelAttributeStatistics.get(label).containsKey(attribute)) {
					labelAttributeStatistics.get(label).put(attribute, HashMultiset.create());
				}
				// get all features of the attribute group.
				Set<String> counted = new HashSet<>();
				for(Feature value : featureVector.getGroup(attribute)) {
					// A name repeated within one vector is counted once.
					if (!counted.add(value.getName()))
						continue;
					labelAttributeStatistics.get(label).get(attribute).add(value.getName());
					attributeStatistics.get(attribute).add(value.getName());
				}
			}
		} // for each feature vector
	}
	
	@Override
	public void setFeatureVectors(List<List<FeatureVector>> featureVectorLists) {
		// Resets all counts so the statistics reflect only the given lists; the importance map and
		// ranking are emptied if they were computed before.
		labelStatistics.clear();
		labelAttributeStatistics.clear();
		attributeStatistics.clear();
		if (chiSquare != null) {
			chiSquare.clear();
		}
		if (significantFeatureTuples != null) {
			significantFeatureTuples.clear();
		}
		for (List<FeatureVector> featureVectors : featureVectorLists) {
			addFeatureVectors(featureVectors);
		}
	}

	public List<FeatureTuple> getSignificantFeatureTuples() {
		return significantFeatureTuples;
	}
	
	/* (non-Javadoc)
	 * @see de.zalronix.libnki.features.FeatureSelectionMethod#computeFeatureStatistics()
	 */
	@Override
	public void computeFeatureStatistics() {
		// primitive-backed map from feature tuple to importance
		chiSquare = new TObjectDoubleHashMapDecorator(new TObjectDoubleHashMap());

		// we now need to go through each label and assess the significance for each feature.
		// this is done using two loops.
		int numberOfInstances = labelStatistics.size(); 
		ChiSquareTestImpl impl = new ChiSquareTestImpl();
		for (String label : labelAttributeStatistics.keySet()) {
			int numberOfLabelInstantiations = labelStatistics.count(label);
			
			for (String attribute : attributeStatistics.keySet()) {
				for (Object value : attributeStatistics.get(attribute).elementSet()) {
					// create a 2x2 frequency dependency table.
					int numVariableActiveLabelActive; 
					if (!labelAttributeStatistics.get(label).containsKey(attribute)) {
						numVariableActiveLabelActive = 0;
					} else {
						numVariableActiveLabelActive = labelAttributeStatistics.get(label).get(attribute).count(value);
					}
					int numVariableActiveLabelInactive = attributeStatistics.get(attribute).count(value) - numVariableActiveLabelActive;
					int numVariableInactiveLabelActive = numberOfLabelInstantiations - numVariableActiveLabelActive;
					// Example: 100 vectors, 20 labelled PER, a value present in 15 of them, 12 of
					// those with PER: the cells are 12, 3, 8 and 100 - 12 - 3 - 8 = 77.
					int numVariableInactiveLabelInactive = numberOfInstances - numVariableActiveLabelActive - numVariableActiveLabelInactive - numVariableInactiveLabelActive;
					// populate frequency matrix for numberOfOccurrences for statistic test
					long counts[][] = new long[2][2];
					// Row 0 holds the counts with the value present, column 0 those with the label
					// present.
					counts[0][0] = numVariableActiveLabelActive; 
					counts[1][1] = numVariableInactiveLabelInactive; 
					counts[1][0] = numVariableInactiveLabelActive; 
					counts[0][1] = numVariableActiveLabelInactive;
					try {
						// compute chiSquare
						double significanceLevel = impl.chiSquareTest(counts);
						// first check if significance level is valid
						if (Double.isNaN(significanceLevel)) {
							numberIllegalFeatures++;
							continue;
						}
						// A p-value of 0.02 gives importance 0.98; a higher importance means a
						// stronger dependence between value and label.
						double importance = 1.0 - significanceLevel;
						
						FeatureTuple tuple = new FeatureTuple(attribute, value);
						// Each tuple is tested once per label; only its highest importance is
						// kept.
						if (chiSquare.containsKey(tuple)) {
							if (chiSquare.get(tuple) < importance) {
								chiSquare.put(tuple, importance);
							}
						} else {
							chiSquare.put(tuple, importance);
						}
					} catch (IllegalArgumentException | MathException e) {
						// A failing test is logged, and that table leaves no entry.
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
		}
		
		
		// Ties keep the map's iteration order because the sort is stable.
		significantFeatureTuples = entriesSortedByValues(chiSquare);
		LOGGER.info("number of ignored features with NaN significance: {} ", numberIllegalFeatures);
	}
	
	/* (non-Javadoc)
	 * @see de.zalronix.libnki.features.FeatureSelectionMethod#getTopFeatures(int)
	 */
	@Override
	public Set<FeatureTuple> getTopFeatures(int k) {
		// With k at least the number of tuples, every tuple is returned; ImmutableSet keeps the
		// order of its input, so the set iterates from most to least important.
		if (k >= chiSquare.keySet().size()) {
			return ImmutableSet.copyOf(significantFeatureTuples);
		} else {
			return ImmutableSet.copyOf(Iterables.<FeatureTuple>limit(significantFeatureTuples, k));
		}
	}
	
	/**
     * Sorts a Map of (key,value) pairs according to the decreasing order of the value. 
     * 
     * @param map Map to sort
     * @return keys sorted by decreasing value
     */
    protected List<FeatureTuple> entriesSortedByValues(Map<FeatureTuple,Double> map) {
        
    	List<Map.Entry<FeatureTuple, Double>> sortedEntries = new ArrayList<Map.Entry<FeatureTuple, Double>>(map.entrySet());
        
        Collections.sort(sortedEntries, 
                new Comparator<Map.Entry<FeatureTuple, Double>>() {

					@Override
					public int compare(Map.Entry<FeatureTuple, Double> e1, Map.Entry<FeatureTuple, Double> e2) {
						// Comparing the second entry to the first orders values descending, e.g.
						// 0.98 before 0.5.
						return e2.getValue().compareTo(e1.getValue());
					}
                }
        );
        
        // A copy of the keys, so no function or map entry is kept with the result.
        return Lists.newArrayList(Lists.transform(sortedEntries, new Function<Map.Entry<FeatureTuple, Double>,FeatureTuple>() {
			@Override
			public FeatureTuple apply(Map.Entry<FeatureTuple, Double> input) {
				return input.getKey();
			}
        }));
    }

	/**
	 * Counts the tuples that got a valid p-value in the last computeFeatureStatistics run.
	 */
	public int numberOfDistinctFeatures() {
		return chiSquare.keySet().size();
	}
}
