import de.zalronix.itag.features.FeatureNames;
import de.zalronix.itag.importer.ConllImporter;
import de.zalronix.itag.workflow.ITagTrainer;
import de.zalronix.itag.workflow.Parameters;
import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.nlp.annotator.Tokenizer;
import de.zalronix.nlp.annotator.neighbours.WindowFeature;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * iTag's example: cross-validates a tagger on the bundled sample, trains it on all of it and tags
 * the text given as arguments (a German sentence when there are none).
 */
public class ITagExample {

    public static void main(String[] args) throws IOException {
        List<Document> documents = new ConllImporter().importData();

        // Tokens, with the token and suffix of one neighbour to the left and one to the right.
        Parameters parameters = new Parameters(new DocumentPipeline(Arrays.<DocumentProcessor>asList(
                new Tokenizer(),
                new WindowFeature(WindowFeature.configure()
                        .attribute(FeatureNames.TOKEN, FeatureNames.TOKEN, 1, 1)
                        .attribute(FeatureNames.TOKEN, FeatureNames.SUFFIX, 1, 1)))));
        ITagTrainer trainer = new ITagTrainer(parameters, null);

        trainer.doCrossValidation(documents);
        System.out.println("Cross-validation on " + documents.size() + " documents:");
        System.out.print(parameters.getPerformance());

        trainer.train(documents);
        String text = String.join(" ", args).trim();
        Document document = new Document("example", text.isEmpty() ? "Am Montag fuhr Thomas Wagner von Hamburg nach Dresden." : text);
        trainer.apply(document);
        System.out.println("Entities in \"" + document.getText() + "\":");
        for (Annotation prediction : document.getAnnotations("prediction")) {
            System.out.println("  " + prediction.getOriginalText() + " -> " + prediction.getAttribute("label"));
        }
    }
}
