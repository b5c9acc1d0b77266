package de.zalronix.itag.statistics;

import de.zalronix.libnki.features.FeatureTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Stateless; each call sorts its own new list.
 */
@ThreadSafe
public final class MapUtil {
	private MapUtil() {
		// prohibit instantiation.
	}
    /**
     * Sorts a Map of (key,value) pairs according to the decreasing order of the value. 
     * 
     * @param map Map to sort
     * @return entries sorted by decreasing value
     */
    public static List<Map.Entry<FeatureTuple, Double>> entriesSortedByValues(Map<FeatureTuple,Double> map) {
        
    	// Sorting this new list leaves the map's own iteration unchanged.
    	List<Map.Entry<FeatureTuple, Double>> sortedEntries = new ArrayList<Map.Entry<FeatureTuple, Double>>(map.entrySet());
        
        Collections.sort(sortedEntries, 
                new Comparator<Map.Entry<FeatureTuple, Double>>() {
                    @Override
                    public int compare(Map.Entry<FeatureTuple, Double> e1, Map.Entry<FeatureTuple, Double> e2) {
                        // Descending order. Collections.sort is stable, so equal values keep the
                        // map's iteration order. Null values throw.
                        return e2.getValue().compareTo(e1.getValue());
                    }
                }
        );
        
        return sortedEntries;
    }
}
