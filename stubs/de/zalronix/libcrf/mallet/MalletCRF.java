/* Stand-in for the maker's libcrf library (not served by any registry): hands the work to MALLET's CRF. */
package de.zalronix.libcrf.mallet;

import cc.mallet.fst.CRFTrainerByLabelLikelihood;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.pipe.Noop;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVectorSequence;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelSequence;
import cc.mallet.types.Sequence;

import de.zalronix.libcrf.CRF;
import de.zalronix.libcrf.model.Feature;
import de.zalronix.libcrf.model.FeatureVector;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A CRF trained and applied by MALLET.
 */
public class MalletCRF implements CRF {

    public enum TrainingMethod {
        LABEL_LIKELIHOOD
    }

    /** MALLET logs each step of its optimizer; only its warnings are shown. Held so that the level stays. */
    private static final Logger MALLET_LOGGER = Logger.getLogger("cc.mallet");

    static {
        MALLET_LOGGER.setLevel(Level.WARNING);
    }

    private final Alphabet featureAlphabet = new Alphabet();
    private final LabelAlphabet labelAlphabet = new LabelAlphabet();
    private final InstanceList trainingInstances = new InstanceList(new Noop(featureAlphabet, labelAlphabet));
    private cc.mallet.fst.CRF crf;

    /**
     * @param trainingMethod how to train; LABEL_LIKELIHOOD, MALLET's CRFTrainerByLabelLikelihood, is the one method
     */
    public MalletCRF(TrainingMethod trainingMethod) {
    }

    @Override
    public void addTrainingInstance(List<FeatureVector> featureVectors) {
        int[] labels = new int[featureVectors.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = labelAlphabet.lookupIndex(featureVectors.get(i).getLabel());
        }
        trainingInstances.add(new Instance(toSequence(featureVectors), new LabelSequence(labelAlphabet, labels), null, null));
    }

    @Override
    public boolean train() {
        // Features first seen in inference are ignored.
        featureAlphabet.stopGrowth();
        crf = new cc.mallet.fst.CRF(trainingInstances.getPipe(), null);
        crf.addFullyConnectedStatesForLabels();
        try {
            // MALLET's trainer would swallow the optimizer's exception, so its optimizer is run directly.
            new CRFTrainerByLabelLikelihood(crf).getOptimizer(trainingInstances).optimize();
            return true;
        } catch (OptimizationException e) {
            return false;
        }
    }

    @Override
    public List<FeatureVector> inference(List<FeatureVector> featureVectors) {
        Sequence<?> bestLabels = crf.transduce(toSequence(featureVectors));
        for (int i = 0; i < featureVectors.size(); i++) {
            featureVectors.get(i).setPrediction(bestLabels.get(i).toString());
        }
        return featureVectors;
    }

    private FeatureVectorSequence toSequence(List<FeatureVector> featureVectors) {
        cc.mallet.types.FeatureVector[] sequence = new cc.mallet.types.FeatureVector[featureVectors.size()];
        for (int i = 0; i < sequence.length; i++) {
            FeatureVector featureVector = featureVectors.get(i);
            Set<Integer> indices = new LinkedHashSet<>();
            for (String group : featureVector.getGroups()) {
                for (Feature feature : featureVector.getGroup(group)) {
                    int index = featureAlphabet.lookupIndex(FeatureVector.asString(group, feature.getName()));
                    if (index >= 0) {
                        indices.add(index);
                    }
                }
            }
            sequence[i] = new cc.mallet.types.FeatureVector(featureAlphabet, indices.stream().mapToInt(Integer::intValue).toArray());
        }
        return new FeatureVectorSequence(sequence);
    }
}
