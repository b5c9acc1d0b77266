/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.workflow;

import de.zalronix.libnki.evaluation.CorpusSplitter;
import de.zalronix.libnki.evaluation.performance.PerformanceMetricStatistics;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizableWorkflowTemplate;

import java.util.List;

import org.javatuples.Pair;

/**
 * Trains a workflow on all folds but one and evaluates it on that one, for each fold.
 *
 * @param <D> the document type
 */
public class CrossValidation<D> {

    private static final int DEFAULT_NUMBER_OF_FOLDS = 5;
    private static final long DEFAULT_SEED = 42L;

    private final OptimizableWorkflowTemplate<D, ?> workflow;
    private final CorpusSplitter<D> splitter;

    /**
     * Five folds, shuffled by a fixed seed.
     */
    public CrossValidation(OptimizableWorkflowTemplate<D, ?> workflow) {
        this(workflow, DEFAULT_NUMBER_OF_FOLDS, DEFAULT_SEED, true);
    }

    public CrossValidation(OptimizableWorkflowTemplate<D, ?> workflow, int numberOfFolds, long seed, boolean shuffle) {
        this(workflow, new CorpusSplitter<D>(numberOfFolds, seed, shuffle));
    }

    /**
     * Folds as the splitter makes them.
     */
    public CrossValidation(OptimizableWorkflowTemplate<D, ?> workflow, CorpusSplitter<D> splitter) {
        this.workflow = workflow;
        this.splitter = splitter;
    }

    /**
     * Adds each fold's metrics to the statistics.
     *
     * @throws IllegalArgumentException with fewer documents than folds
     */
    public void doCrossValidation(List<D> documents, PerformanceMetricStatistics statistics) {
        for (Pair<List<D>, List<D>> fold : splitter.split(documents)) {
            workflow.train(fold.getValue0());
            statistics.addMetrics(workflow.evaluate(fold.getValue1()));
        }
    }

    public int getNumberOfFolds() {
        return splitter.getNumberOfFolds();
    }
}
