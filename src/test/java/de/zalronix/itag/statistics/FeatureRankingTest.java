/*
 * Tests two feature rankers, chi-square and mutual information, on 20 synthetic vectors. Both must
 * rank "cap" first, because it occurs on exactly the 5 B-PER vectors. Both must also leave "bias"
 * unranked, because it occurs on every vector. The tests also check that setFeatureVectors
 * replaces earlier counts, and that a ranked chi-square test survives Java serialization. Finally,
 * they check that repeating a feature inside one vector changes neither ranking.
 */
package de.zalronix.itag.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.zalronix.libcrf.model.FeatureVector;
import de.zalronix.libnki.features.FeatureTuple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.javatuples.Pair;
import org.junit.Test;

public class FeatureRankingTest {

    /**
     * This FeatureTuple("cap", "true") is expected to equal the feature the vectors get from
     * add("cap", true).
     */
    private static final FeatureTuple CAPITALIZED = new FeatureTuple("cap", "true");
    private static final FeatureTuple ALWAYS = new FeatureTuple("bias", "1");

    /** 20 vectors, 5 of them B-PER: "cap" marks exactly those, "noise" alternates, "bias" is always there. */
    private static List<FeatureVector> vectors() {
        List<FeatureVector> vectors = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            FeatureVector vector = new FeatureVector();
            vector.setLabel(i < 5 ? "B-PER" : "O");
            vector.add("bias", 1);
            // This creates two features, noise=0 and noise=1. Among the five B-PER vectors they
            // split 3 to 2, so neither follows the label as cap does.
            vector.add("noise", i % 2);
            if (i < 5) {
                vector.add("cap", true);
            }
            vectors.add(vector);
        }
        return vectors;
    }

    @Test
    public void chiSquareRanksAFeatureTiedToALabelFirst() {
        ChiSquareTest chiSquare = new ChiSquareTest();
        chiSquare.addFeatureVectors(vectors());
        chiSquare.computeFeatureStatistics();

        assertEquals(Set.of(CAPITALIZED), chiSquare.getTopFeatures(1));
        // the always-active feature has no valid significance and is not ranked
        assertEquals(3, chiSquare.numberOfDistinctFeatures());
        assertFalse(chiSquare.getTopFeatures(10).contains(ALWAYS));
    }

    @Test
    public void chiSquareSetReplacesTheCounts() {
        ChiSquareTest chiSquare = new ChiSquareTest();
        chiSquare.addFeatureVectors(vectors());
        // only "O" vectors are left, so no feature tells labels apart
        chiSquare.setFeatureVectors(List.of(vectors().subList(5, 20)));
        chiSquare.computeFeatureStatistics();

        assertEquals(0, chiSquare.numberOfDistinctFeatures());
    }

    @Test
    public void chiSquareSerializesAfterRanking() throws Exception {
        ChiSquareTest chiSquare = new ChiSquareTest();
        chiSquare.addFeatureVectors(vectors());
        chiSquare.computeFeatureStatistics();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Serialization happens after computeFeatureStatistics, so the ranking itself must be
            // carried in the serialized state.
            out.writeObject(chiSquare);
        }

        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(Set.of(CAPITALIZED), ((ChiSquareTest) in.readObject()).getTopFeatures(1));
        }
    }

    @Test
    public void mutualInformationRanksOverallAndPerLabel() {
        MutualInformation mutualInformation = new MutualInformation();
        // Mutual information takes a list of vector lists.
        mutualInformation.setFeatureVectors(List.of(vectors()));
        mutualInformation.computeFeatureStatistics();

        assertEquals(Set.of(CAPITALIZED), mutualInformation.getTopFeatures(1));
        // The per-label selection for B-PER also puts cap first.
        assertEquals(Set.of(CAPITALIZED), mutualInformation.selectFeaturesPerLabel(1, "B-PER"));
        // the always-active feature is left out, however many features are asked for
        assertEquals(4, mutualInformation.numberOfDistinctFeatures());
        // bias counts as a distinct feature here, but asking for four top features still yields
        // only three.
        assertEquals(3, mutualInformation.getTopFeatures(4).size());
        assertEquals(3, mutualInformation.getTopFeatures(3).size());
        // The per-label scores for O leave out bias as well.
        for (Pair<FeatureTuple, Double> score : mutualInformation.getMutualInformation().get("O")) {
            assertFalse(score.getValue0().equals(ALWAYS));
        }
    }

    @Test
    public void aFeatureRepeatedInOneVectorCountsOnce() {
        List<FeatureVector> repeated = vectors();
        for (FeatureVector vector : repeated.subList(0, 5)) {
            // Each B-PER vector now holds cap twice.
            vector.add("cap", true);
        }
        ChiSquareTest chiSquare = new ChiSquareTest();
        chiSquare.addFeatureVectors(repeated);
        chiSquare.computeFeatureStatistics();
        MutualInformation plain = new MutualInformation();
        plain.setFeatureVectors(List.of(vectors()));
        plain.computeFeatureStatistics();
        MutualInformation mutualInformation = new MutualInformation();
        mutualInformation.setFeatureVectors(List.of(repeated));
        mutualInformation.computeFeatureStatistics();

        assertEquals(Set.of(CAPITALIZED), chiSquare.getTopFeatures(1));
        // The mutual information scores match those of the unrepeated vectors, so a feature counts
        // once per vector, however often it occurs.
        assertEquals(plain.getMutualInformation(), mutualInformation.getMutualInformation());
    }
}
