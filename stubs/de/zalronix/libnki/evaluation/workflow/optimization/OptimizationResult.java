/* Stand-in for the maker's libnki library (not served by any registry): written for iTag from its callers. */
package de.zalronix.libnki.evaluation.workflow.optimization;

/**
 * The best configuration found, with its value.
 *
 * @param <P> the parameter type
 */
public class OptimizationResult<P> {

    private final P configuration;
    private final double bestValue;

    public OptimizationResult(P configuration, double bestValue) {
        this.configuration = configuration;
        this.bestValue = bestValue;
    }

    public P getConfiguration() {
        return configuration;
    }

    public double getBestValue() {
        return bestValue;
    }
}
