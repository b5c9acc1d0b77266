/* Stand-in for the maker's nlp library (not served by any registry): written for iTag from its callers. */
package de.zalronix.nlp.annotator.neighbours;

import de.zalronix.itag.features.FeatureNames;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.nlp.annotator.neighbours.WindowFeature.Window;
import de.zalronix.nlp.annotator.neighbours.WindowFeature.WindowConfiguration;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of window attributes, as "window[-1]token" for the token before, and window configurations.
 */
public final class WindowUtil {

    private static final Pattern WINDOW_NAME = Pattern.compile(Pattern.quote(FeatureNames.WINDOW) + "\\[(-?\\d+)\\](.*)");

    private WindowUtil() {
    }

    static String name(String attribute, int offset) {
        return FeatureNames.WINDOW + "[" + offset + "]" + attribute;
    }

    /**
     * @return the window of a window attribute's name: left n for offset -n, right n for +n; a name that is no
     *         window name decodes to itself with 0 and 0
     */
    public static Window decode(String group) {
        Matcher matcher = WINDOW_NAME.matcher(group);
        if (!matcher.matches()) {
            return new Window(null, group, 0, 0);
        }
        int offset = Integer.parseInt(matcher.group(1));
        return new Window(null, matcher.group(2), Math.max(0, -offset), Math.max(0, offset));
    }

    /**
     * @return the windows of the WindowFeatures among the processors, each cut to maxLeft and maxRight
     */
    public static WindowConfiguration windowConfigurationsInRange(List<DocumentProcessor> processors, int maxLeft, int maxRight) {
        WindowConfiguration configuration = WindowFeature.configure();
        for (DocumentProcessor processor : processors) {
            if (processor instanceof WindowFeature) {
                for (Window window : ((WindowFeature) processor).getConfiguration().windows) {
                    configuration.attribute(window.annotationType, window.getAttribute(),
                            Math.min(window.getLeft(), maxLeft), Math.min(window.getRight(), maxRight));
                }
            }
        }
        return configuration;
    }
}
