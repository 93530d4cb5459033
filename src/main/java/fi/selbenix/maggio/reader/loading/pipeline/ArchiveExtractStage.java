/*
 * Runs one Extractor over an input stream, passing what it extracts to a FileReceiver, as a single
 * pipe stage. Extraction errors propagate out of process(), and AbstractPipe.call() turns them
 * into a failure Result.
 */
package fi.selbenix.maggio.reader.loading.pipeline;

import fi.selbenix.common.extraction.Extractor;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Basic extraction stage, just invokes Extractor with provided InputStream and output FileReceiver.
 */
public class ArchiveExtractStage extends PipelineProcessor.AbstractPipe {

    public Extractor mExtractor;
    public InputStream mInputStream;
    public Extractor.FileReceiver mOutputFileReceiver;


    public ArchiveExtractStage(
            Extractor extractor,
            InputStream inputStream,
            Extractor.FileReceiver outputFileReceiver) {

        mExtractor = extractor;
        mInputStream = inputStream;
        mOutputFileReceiver = outputFileReceiver;
    }

    @Override
    public Result process() throws Exception {
        try {
            mExtractor.extract(mInputStream, mOutputFileReceiver);

        } finally {
            // Closes the stream quietly on both paths, so a close error never replaces an
            // extraction exception.
            IOUtils.closeQuietly(mInputStream);
        }

        return Result.success();
    }
}
