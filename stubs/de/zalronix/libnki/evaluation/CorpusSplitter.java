/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.javatuples.Pair;

/**
 * Splits a corpus into folds: pairs of training and test parts, each document in exactly one test part.
 *
 * @param <D> the document type
 */
public class CorpusSplitter<D> {

    private final int numberOfFolds;
    private final long seed;
    private final boolean shuffle;

    /**
     * Shuffles the documents by the seed before splitting.
     */
    public CorpusSplitter(int numberOfFolds, long seed) {
        this(numberOfFolds, seed, true);
    }

    public CorpusSplitter(int numberOfFolds, long seed, boolean shuffle) {
        this.numberOfFolds = numberOfFolds;
        this.seed = seed;
        this.shuffle = shuffle;
    }

    public int getNumberOfFolds() {
        return numberOfFolds;
    }

    /**
     * @return one (training, test) pair per fold
     * @throws IllegalArgumentException with fewer documents than folds
     */
    public List<Pair<List<D>, List<D>>> split(List<D> documents) {
        if (documents.size() < numberOfFolds) {
            throw new IllegalArgumentException("There must be at least " + numberOfFolds + " documents for " + numberOfFolds + " folds but only " + documents.size() + " are given.");
        }
        List<D> order = new ArrayList<>(documents);
        if (shuffle) {
            Collections.shuffle(order, new Random(seed));
        }
        List<Pair<List<D>, List<D>>> folds = new ArrayList<>(numberOfFolds);
        for (int fold = 0; fold < numberOfFolds; fold++) {
            List<D> training = new ArrayList<>();
            List<D> test = new ArrayList<>();
            for (int i = 0; i < order.size(); i++) {
                (i % numberOfFolds == fold ? test : training).add(order.get(i));
            }
            folds.add(Pair.with(training, test));
        }
        return folds;
    }
}
