/*
 * Orders tuple/score pairs by descending score, so a sort puts the highest mutual information
 * first.
 */
package de.zalronix.itag.statistics;

import de.zalronix.libnki.features.FeatureTuple;

import java.util.Comparator;

import javax.annotation.concurrent.ThreadSafe;

import org.javatuples.Pair;

@ThreadSafe
public class ValueComparator implements Comparator<Pair<FeatureTuple, Double>> {

    @Override
    public int compare(Pair<FeatureTuple, Double> o1, Pair<FeatureTuple, Double> o2) {
        if (o1.getValue1() < o2.getValue1()) {
            return 1;
        } else if (o1.getValue1() == o2.getValue1()) {
            return 0;
        } else if (o1.getValue1() > o2.getValue1()) {
            return -1;
        } else {
            // Reached when no comparison holds, such as with NaN scores; those pairs compare as
            // equal.
            return 0;
        }
    }

}
