package de.zalronix.itag.importer;

import com.google.common.base.Charsets;
import com.google.common.collect.Range;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import de.zalronix.libnki.document.Annotation;
import de.zalronix.libnki.document.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Imports named entity training data in the CoNLL format.
 * These training data look like the following pattern:<br/>
 * <pre>
 * {@code  
 * -DOCSTART- -X- -X- -X- O
 * word1 lemma1 pos1 chunk1 tag1
 * word2 lemma2 pos2 chunk2 tag2
 * ..
 * 
 * wordX lemmaX posX chunkX tagX
 * ..
 * // sentence delimiter
 * -DOCSTART- -X- -X- -X- O
 * ..
 * // end of document
 * }
 * </pre>
 * 
 */
public class ConllImporter {

	private static final String DOCUMENT_DELIMITER = "-DOCSTART- -X- -X- -X- O";
	private static final List<String> VALID_LABELS = Arrays.asList("O", "B-PER", "I-PER", "B-LOC", "I-LOC", "B-ORG", "I-ORG");
	/**
	 * Null reads the classpath resource /deuMod.all; setDataFile replaces it and must be called
	 * before importData to take effect.
	 */
	private File dataFile;

	public void setDataFile(File dataFile) {
		this.dataFile = dataFile;
	}
	
	/**
	 * Creates a document ID based on the line number of the token {@code -DOCSTART- -X- -X- -X- O}.
	 * @throws IOException if the data file cannot be read
	 */
	public List<Document> importData() throws IOException {
		// The whole file is read into memory as UTF-8 before parsing.
		List<String> lines = dataFile == null ? Resources.readLines(Resources.getResource(ConllImporter.class, "/deuMod.all"), Charsets.UTF_8) : Files.readLines(dataFile, Charsets.UTF_8);
		List<Document> instances = new ArrayList<>(lines.size());
		StringBuilder documentText = new StringBuilder();
		List<Range<Integer>> tokens = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		List<Range<Integer>> sentences = new ArrayList<>();
		int lastSentenceStart = 0;
		// loop over each line.
		for (int lineIdx = 0; lineIdx < lines.size(); lineIdx++) {
			// Lines are trimmed, so the delimiter and blank lines still match when surrounded by
			// whitespace.
			String line = lines.get(lineIdx).trim();
			if (line.equals(DOCUMENT_DELIMITER)) {
				// A leading delimiter or repeated delimiters close nothing, so no empty documents
				// are produced.
				if (documentText.length() != 0) {
					// we just finished a document, store this and clear all buffer.
					if (lastSentenceStart != documentText.length()) {
						sentences.add(Range.<Integer>openClosed(lastSentenceStart, documentText.length()));
					}
					Document doc = new Document(""+lineIdx, documentText.toString());
					for (int i = 0; i < tokens.size(); i++) {
						Range<Integer> tokenRange = tokens.get(i);
						String label = labels.get(i);
						doc.addAnnotation(tokenRange.lowerEndpoint(), tokenRange.upperEndpoint(), "token");
						Annotation labelAnnotation = doc.addAnnotation(tokenRange.lowerEndpoint(), tokenRange.upperEndpoint(), "label");
						labelAnnotation.addAttribute("label", label);
					}
					for (Range<Integer> sentence : sentences) {
						doc.addAnnotation(sentence.lowerEndpoint(), sentence.upperEndpoint(), "sentence");
					}
					sentences.clear();
					tokens.clear();
					labels.clear();
					documentText.delete(0, documentText.length());
					// Reset so the next document's sentence offsets start at 0 again.
					lastSentenceStart = 0;
					
					instances.add(doc);
				}
			} else if (!line.isEmpty()) {
				// split string according to patterns
				String[] fields = line.split(" ");
				String tokenString = fields[0];
				// Each token line needs at least five space-separated fields, or indexing throws;
				// the tag is always the fifth field.
				String labelString = fields[4];
				// MISC entities become "O" because VALID_LABELS has no MISC labels.
				if (labelString.endsWith("-MISC")) {
					labelString = "O";
				}
				if (!VALID_LABELS.contains(labelString)) {
					throw new RuntimeException(String.format("Line %d contains an invalid label field declaration '%s'.", lineIdx, labelString));
				}
				// Both ends are open: "Haus" appended at offset 10 gives (10,14). Every token is
				// followed by one space.
				tokens.add(Range.<Integer>open(documentText.length(), documentText.length() + tokenString.length()));
				documentText.append(tokenString).append(" ");
				// fixLabel must see only the earlier labels, so the current label is added after
				// the call.
				labels.add(fixLabel(labels, labelString));
			} else if (documentText.length() != lastSentenceStart) {
				// empty line closing a non-empty sentence
				sentences.add(Range.<Integer>openClosed(lastSentenceStart, documentText.length()));
				lastSentenceStart = documentText.length();
			}
		}
		// we should have stored a document here.
		if (documentText.length() != 0)	{
			// we just finished a document, store this and clear all buffer.
			if (lastSentenceStart != documentText.length()) {
				sentences.add(Range.<Integer>openClosed(lastSentenceStart, documentText.length()));
			}
			Document doc = new Document(""+lines.size(), documentText.toString());
			for (int i = 0; i < tokens.size(); i++) {
				Range<Integer> tokenRange = tokens.get(i);
				String label = labels.get(i);
				doc.addAnnotation(tokenRange.lowerEndpoint(), tokenRange.upperEndpoint(), "token");
				Annotation labelAnnotation = doc.addAnnotation(tokenRange.lowerEndpoint(), tokenRange.upperEndpoint(), "label");
				labelAnnotation.addAttribute("label", label);
			}
			for (Range<Integer> sentence : sentences) {
				doc.addAnnotation(sentence.lowerEndpoint(), sentence.upperEndpoint(), "sentence");
			}
			sentences.clear();
			tokens.clear();
			labels.clear();
			
			instances.add(doc);
		}
		return instances;
	}

	// turns an entity label that does not continue the previous entity into a begin label
	private String fixLabel(List<String> labels, String label) {
		if (labels.size() > 0) {
			String pastLabel = labels.get(labels.size() - 1);
			if (pastLabel.equals("O") && label.startsWith("I-")) {
				return "B-" + label.substring(2);
			} else if (!label.startsWith("B-") && !label.equals("O") && !pastLabel.substring(2).equals(label.substring(2))) {
				return "B-" + label.substring(2);
			}
		} else if (label.startsWith("I-")) {
			return "B-" + label.substring(2);
		}
		return label;
	}
}
