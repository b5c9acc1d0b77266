/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.performance;

import de.zalronix.libnki.document.Document;

import java.util.HashSet;
import java.util.Set;

import org.javatuples.Pair;
import org.javatuples.Triplet;

/**
 * Tells whether a document's predicted entities are exactly its gold entities.
 */
public class DocumentLevelPerformance {

    private final boolean uniqueEntities;

    /**
     * @param uniqueEntities true to compare entities as (label, covered text), false as (start, end, label)
     */
    public DocumentLevelPerformance(boolean uniqueEntities) {
        this.uniqueEntities = uniqueEntities;
    }

    public boolean evaluate(Document document) {
        Set<Triplet<Integer, Integer, String>> gold = MultiTokenPerformance.goldEntities(document, "O");
        Set<Triplet<Integer, Integer, String>> predicted = MultiTokenPerformance.predictedEntities(document);
        if (uniqueEntities) {
            return coveredTexts(document, gold).equals(coveredTexts(document, predicted));
        }
        return gold.equals(predicted);
    }

    private static Set<Pair<String, String>> coveredTexts(Document document, Set<Triplet<Integer, Integer, String>> entities) {
        Set<Pair<String, String>> texts = new HashSet<>();
        for (Triplet<Integer, Integer, String> entity : entities) {
            texts.add(Pair.with(entity.getValue2(), document.getText().substring(entity.getValue0(), entity.getValue1())));
        }
        return texts;
    }
}
