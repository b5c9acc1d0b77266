/*
 * Tests the CoNLL importer in three ways: on the bundled sample, on that same sample loaded
 * through an isolated class loader whose path contains a space, and on small temporary files. The
 * temporary files check label repair, document splitting and error messages. importLines writes
 * the given lines as UTF-8 to a fresh file, which the TemporaryFolder rule removes after each
 * test, and points the importer at it with setDataFile in place of the bundled resource. Each data
 * line holds five space-separated columns, and the last column is the label.
 */
package de.zalronix.itag.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Range;

import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConllImporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<Document> importLines(String... lines) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), List.of(lines), StandardCharsets.UTF_8);
        ConllImporter importer = new ConllImporter();
        importer.setDataFile(file);
        return importer.importData();
    }

    private static List<String> labels(Document document) {
        List<String> labels = new ArrayList<>();
        for (Annotation label : document.getAnnotations("label")) {
            labels.add(label.getOriginalText() + "/" + label.getAttribute("label"));
        }
        return labels;
    }

    @Test
    public void importsTheBundledSample() throws IOException {
        List<Document> documents = new ConllImporter().importData();

        // The bundled sample splits into 13 documents.
        assertEquals(13, documents.size());
        Document first = documents.get(0);
        // Tokens, punctuation included, are joined by single spaces to form the document text.
        assertTrue(first.getText().startsWith("Anna Becker wohnt seit drei Jahren in Berlin . "));
        // The importer adds one label annotation for every token, O included.
        assertEquals(first.getAnnotations("token").size(), first.getAnnotations("label").size());
        assertEquals(3, first.getAnnotations("sentence").size());
        assertEquals(List.of("Anna/B-PER", "Becker/I-PER", "wohnt/O"), labels(first).subList(0, 3));
    }

    @Test
    public void importsTheBundledSampleFromAFolderWithASpaceInItsPath() throws Exception {
        File classes = folder.newFolder("i tag");
        // The copy goes into a folder named "i tag", so the resource URL the importer resolves
        // contains a space.
        Files.copy(Path.of(ConllImporter.class.getResource("/deuMod.all").toURI()), classes.toPath().resolve("deuMod.all"));
        // The copy's folder comes first on the path, ahead of the importer's own location, so the
        // resource is found there. Guava's location is added because the platform parent loader
        // does not provide it.
        URL[] classPath = {classes.toURI().toURL(), ConllImporter.class.getProtectionDomain().getCodeSource().getLocation(),
                Range.class.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            // A class from this loader differs from the test's ConllImporter class, so it is
            // created and called through reflection.
            Class<?> importer = loader.loadClass(ConllImporter.class.getName());
            assertEquals(13, ((List<?>) importer.getMethod("importData").invoke(importer.getConstructor().newInstance())).size());
        }
    }

    @Test
    public void fixesLabelsAndSplitsDocuments() throws IOException {
        List<Document> documents = importLines(
                "-DOCSTART- -X- -X- -X- O",
                "",
                "Anna Anna NE I-NC I-PER",
                "Becker Becker NE I-NC I-PER",
                "Werder Werder NE I-NC I-ORG",
                "in in APPR I-PC O",
                "Neu Neu NE I-NC B-MISC",
                "Berlin Berlin NE I-NC I-LOC",
                "",
                "-DOCSTART- -X- -X- -X- O",
                "Hans Hans NE I-NC B-PER",
                "");

        // Each -DOCSTART- line starts a document, and the blank line right after the first one
        // does not add an empty document.
        assertEquals(2, documents.size());
        // a stray I- becomes B-, a change of type begins a new entity, MISC becomes O
        assertEquals(List.of("Anna/B-PER", "Becker/I-PER", "Werder/B-ORG", "in/O", "Neu/O", "Berlin/B-LOC"),
                labels(documents.get(0)));
        assertEquals(List.of("Hans/B-PER"), labels(documents.get(1)));
        // The sentence text includes the space appended after its last token.
        assertEquals("Hans ", documents.get(1).getAnnotations("sentence").get(0).getOriginalText());
    }

    @Test
    public void rejectsAnUnknownLabelWithItsLine() throws IOException {
        try {
            // The bad label is on the file's second line.
            importLines("-DOCSTART- -X- -X- -X- O", "Hans Hans NE I-NC B-XYZ");
            fail("an unknown label must be rejected");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Line 1 ") && e.getMessage().contains("'B-XYZ'"));
        }
    }
}
