/*
 * Builds one candidate preprocessing setup per tokenizer configuration, each a fresh pipeline that
 * puts the tokenizer ahead of the processors of a fixed base pipeline. The constructor fixes the
 * base pipeline and starts an iterator over the three enum constants, and that iterator is never
 * reset. An instance therefore yields at most three candidates, SINGLE, DEFAULT and WITHOUT_DATE
 * in that order, and is then exhausted. Callers should check hasNext before each getNext, because
 * getNext throws once the configurations run out.
 */
package de.zalronix.itag.workflow.optimization;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import de.zalronix.itag.workflow.FeatureParameters;
import de.zalronix.libnki.document.Document;
import de.zalronix.libnki.document.DocumentPipeline;
import de.zalronix.libnki.document.DocumentProcessor;
import de.zalronix.libnki.evaluation.workflow.optimization.OptimizationParameterIterator;
import de.zalronix.nlp.annotator.Tokenizer;
import de.zalronix.nlp.splitter.AbstractTokenizer;
import de.zalronix.nlp.splitter.AcronymTokenizer;
import de.zalronix.nlp.splitter.DefaultTokenizationPipeline;
import de.zalronix.nlp.splitter.EmailTokenizer;
import de.zalronix.nlp.splitter.GreedyTokenizer;
import de.zalronix.nlp.splitter.HyphenatedTokenizer;
import de.zalronix.nlp.splitter.PunctuationTokenizer;
import de.zalronix.nlp.splitter.TokenizationPipeline;
import de.zalronix.nlp.splitter.UrlTokenizer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterator for testing several tokenizer configurations with cross-validation
 * on the provided documents.
 */
public class ITagTokenizerIterator implements
        OptimizationParameterIterator<Document, FeatureParameters> {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ITagTokenizerIterator.class);

    /**
     * Base processors that are copied after the tokenizer into every candidate; this pipeline
     * itself is never modified here.
     */
    private DocumentPipeline processingPipeline;
    /**
     * Single-pass cursor over the enum constants; initialize does not rewind it, so reusing the
     * instance yields nothing.
     */
    private Iterator<TokenizerConfiguration> tokenizerIterator;

    /**
     * Configurations for tokenizing 1. One configuration with a single basic
     * tokenizer. 2. One configuration with the default tokenization pipeline.
     * 3. One configuration with all tokenizers except the one for recognizing
     * date and time structures.
     */
    enum TokenizerConfiguration {
        /**
         * Declaration order is the order in which candidates are tried. Enum constants are created
         * once per class load, so every candidate pipeline built from the same constant shares one
         * tokenizer object.
         */
        SINGLE(new Tokenizer()), DEFAULT(new DefaultTokenizationPipeline()), WITHOUT_DATE(
                new TokenizationPipeline(new AbstractTokenizer[] {
                        new UrlTokenizer(), new EmailTokenizer(),
                        new HyphenatedTokenizer(), new AcronymTokenizer(),
                        new PunctuationTokenizer(), new GreedyTokenizer() }));

        DocumentProcessor tokenizer;

        TokenizerConfiguration(DocumentProcessor tokenizer) {
            this.tokenizer = tokenizer;
        }
    }

    /**
     * Creates a new tokenizer iterator.
     * 
     * @param pipelineWithoutTokeniser
     *            Processing pipeline to use. This pipeline will be extended by
     *            a tokenizer configuration on each iteration.
     */
    public ITagTokenizerIterator(DocumentPipeline pipelineWithoutTokeniser) {
        this.processingPipeline = pipelineWithoutTokeniser;
        // values() returns a new array, so each iterator gets its own three-element sequence.
        tokenizerIterator = Iterators.forArray(TokenizerConfiguration.values());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.zalronix.libnki.evaluation.workflow.optimization.OptimizationParameterIterator
     * #initialize(java.util.Collection)
     */
    public void initialize(Collection<Document> documents) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.zalronix.libnki.evaluation.workflow.optimization.OptimizationParameterIterator
     * #hasNext()
     */
    @Override
    public boolean hasNext() {
        // Delegates to the cursor; once it is exhausted, every further call logs the stop message
        // again.
        boolean hasNext = tokenizerIterator.hasNext();
        if (!hasNext) {
            LOGGER.info("Stopping optimization. No tokenizer configuration available.");
        }
        return hasNext;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.zalronix.libnki.evaluation.workflow.optimization.OptimizationParameterIterator
     * #getNext()
     */
    @Override
    public FeatureParameters getNext() {
        // Repeats the check so that calling past the end raises IllegalStateException with a clear
        // message.
        if (tokenizerIterator.hasNext()) {
            TokenizerConfiguration nextTokenizerConfiguration = tokenizerIterator
                    .next();
            LOGGER.info(
                    "Created new tokenizer configuration '{}' for optimization.",
                    nextTokenizerConfiguration.toString());
            // The new list holds the tokenizer first, then the base processors. For example, base
            // [A, B] with DEFAULT yields [DEFAULT pipeline, A, B].
            List<DocumentProcessor> documentProcessors = Lists.newArrayList();
            documentProcessors.add(nextTokenizerConfiguration.tokenizer);
            documentProcessors.addAll(processingPipeline.getPipeline());
            DocumentPipeline pipeline = new DocumentPipeline(
                    documentProcessors);
            // Every candidate starts with an empty feature whitelist, whatever the base pipeline
            // contained.
            FeatureParameters featureParameters = new FeatureParameters(
                    pipeline, Collections.<String> emptySet(), true);
            return featureParameters;
        } else {
            throw new IllegalStateException(
                    "Error while retrieving next tokenizer configuration. No configuration available.");
        }
    }
}
