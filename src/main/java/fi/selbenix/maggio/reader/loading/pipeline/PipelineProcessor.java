package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.common.extraction.Untar;
import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * General tool for reading in a file that may or may not be fully present yet, processing it, and
 * extracting it.
 * <p/>
 * A pipe system is built, and each instance of AbstractPipe handles its own part of the problem:
 * one reads bytes from the source file and passes them through the DataProcessor, the other
 * extracts the processed data. The stages are connected via an NIO Pipe and run concurrently.
 */
public class PipelineProcessor {

    /** ExecutorService that runs our pipes. */
    public ExecutorService mExecutorService;


    /**
     * Creates a new pipeline execution on the given executor.
     */
    public PipelineProcessor(ExecutorService executorService) {
        mExecutorService = executorService;
    }


    /**
     * Starts each given pipe on its own thread and returns the processor controlling them.
     */
    public static PipelineProcessor execute(AbstractPipe... pipes) throws InterruptedException, ExecutionException, IOException {
        Log.debug("starting pipeline");

        // One thread per pipe is required: the read and extract stages block on each other through
        // the NIO pipe and would deadlock on a single thread.
        ExecutorService executorService = Executors.newFixedThreadPool(pipes.length);
        PipelineProcessor processor = new PipelineProcessor(executorService);

        // schedule pipes
        for (AbstractPipe pipe : pipes) {
            // returned Future is ignored, results are reported through the pipe listener
            executorService.submit(pipe);
        }

        // shutdown only stops new submissions; the already submitted pipes keep running to
        // completion.
        executorService.shutdown();
        Log.debug("pipeline started");

        return processor;
    }


    /**
     * Shuts down the pipeline execution.
     *
     * @param force if true, tries to interrupt in-progress tasks by calling
     *              shutdownNow() on underlaying executor and waits up to two seconds
     *              for them to terminate.
     */
    public void shutdown(boolean force) {
        Log.debug("shutting down pipeline executor, force: %s", force);

        if (force) {
            // shutdownNow interrupts the worker threads; a stage blocked in fileStatus.wait or in
            // an interruptible channel read or write ends with an exception that is reported as a
            // failure.
            mExecutorService.shutdownNow();
            try {
                if (!mExecutorService.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.warn("some pipeline tasks failed to terminate in given time");
                }
            } catch (InterruptedException ignore) {}
        } else {
            mExecutorService.shutdown();
        }
    }


    /**
     * Handles one tiny part of data flow between one input and output.
     */
    public static abstract class AbstractPipe implements Callable<AbstractPipe.Result> {

        /**
         * Default buffer size, 16k.
         */
        public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

        public OnPipeCallbacks pipeListener;

        /**
         * Result of the pipe task.
         */
        public static class Result {

            public final Exception exception;
            public final boolean success;

            public Result(boolean success, Exception exception) {
                this.success = success;
                this.exception = exception;
            }

            public static Result success() {
                return new Result(true, null);
            }

            public static Result failure(Exception e) {
                return new Result(false, e);
            }

            public static Result failure(String msg) {
                return new Result(false, new IllegalStateException(msg));
            }
        }

        /**
         * Primary processing of the data pipe occurs here. Inheritor uses available constructor
         * arguments to figure out what needs to be done.
         */
        public abstract Result process() throws Exception;


        @Override
        public final Result call() throws Exception {
            Result result;

            try {
                long start = SystemClock.uptimeMillis();
                result = process();
                Log.debug("pipe phase %s completed in %f s", this.getClass().getSimpleName(), (SystemClock.uptimeMillis() - start)/1000f);

            } catch (Exception e) {
                Log.warn("exception during pipe process() phase, pipe: " + getClass().getName(), e);
                result = Result.failure(e);
            }

            // pipeListener must be set before the pipe runs; a null listener throws here, after
            // the result is already computed.
            if (result.success) {
                pipeListener.onPipeSuccess(this, result);
            } else {
                pipeListener.onPipeError(this, result);
            }

            return result;
        }


        /**
         * Callbacks from each pipe.
         */
        public interface OnPipeCallbacks {

            public void onPipeSuccess(AbstractPipe pipe, Result result);

            public void onPipeError(AbstractPipe pipe, Result result);
        }

        /**
         * NO-OP implementation of OnPipeCallbacks.
         */
        public static class OnPipeCallbacksSupport implements OnPipeCallbacks {

            @Override
            public void onPipeSuccess(AbstractPipe pipe, Result result) {
                // ignore
            }

            @Override
            public void onPipeError(AbstractPipe pipe, Result result) {
                // ignore
            }
        }
    }


    /**
     * Builder for pipe system.
     */
    public static class PipelineBuilder {

        public File mSourceFile;
        public File mOutputDirectory;
        public long mSourceFileExpectedLength;
        public Extractor.Listener mExtractListener;
        public DataProcessor mDataProcessor;
        public FileStatus mSourceFileStatus;
        public AbstractPipe.OnPipeCallbacks mPipeListener;
        public Extractor.FileReceiver mOutputFileReceiver;
        public long mMaxDataWaitMillis;


        /**
         * Fills in a no-op pipe listener when none is given, so build never hands out pipes with a
         * null listener.
         */
        private void validateAndInit() {
            if (mDataProcessor == null) {
                throw new IllegalStateException("dataProcessor must be non null");
            }

            if (mSourceFile == null) {
                throw new IllegalStateException("sourceFile must be non null");
            }

            if (mExtractListener == null) {
                throw new IllegalStateException("extractListener must be non null");
            }

            if (mPipeListener == null) {
                Log.warn("no pipe listener attached, using no-op listener");
                mPipeListener = new AbstractPipe.OnPipeCallbacksSupport();
            }

            // Exactly one output target must be set: the output directory or the file receiver,
            // not both and not neither.
            if (mOutputDirectory != null && mOutputFileReceiver != null) {
                throw new IllegalStateException("Both output directory and file receiver cannot be set");
            } else
            if (mOutputDirectory != null) {
                // Permission checks only run when the directory had to be created; an existing
                // directory is used without checking access.
                if (!mOutputDirectory.exists()) {
                    if (!mOutputDirectory.mkdirs()) {
                        throw new IllegalStateException("unable to create output directory: " + mOutputDirectory);
                    } else
                    if (!mOutputDirectory.canWrite() || !mOutputDirectory.canRead()) {
                        throw new IllegalStateException("no read/write permission to output directory: " + mOutputDirectory);
                    }
                }
            } else
            if (mOutputFileReceiver != null) {
                // ok
            } else {
                throw new IllegalStateException("Either output directory or file receiver must be set");
            }

            // unknown source file length, no file status, hope we get clues from somewhere else
            if (mSourceFileExpectedLength <= 0 && mSourceFileStatus == null) {
                // Without a length or a status, reading stops only when the whole file is already
                // on disk when read.
                Log.warn("unknown source file length and no file status, file must be locally present");

            }

            Log.debug("creating pipeline from sourceFile: %s, sourceFileExpectedLength: %d, outputDirectory: %s",
                    mSourceFile, mSourceFileExpectedLength, mOutputDirectory);
        }


        /**
         * Creates an array of required AbstractPipe instances needed to fulfill the goal.
         *
         * @return array of AbstractPipes.
         */
        public AbstractPipe[] build() throws IOException {
            validateAndInit();
            // The pipe joins the stages: the read stage writes to the sink, and the extract stage
            // reads from the source side.
            final Pipe pipe = Pipe.open();
            final Pipe.SinkChannel sinkChannel = pipe.sink();
            final Pipe.SourceChannel sourceChannel = pipe.source();

            // read stage reads the source file to pipe, for extractor to use the data
            ArchiveReadStage readStage = new ArchiveReadStage(
                    new FileInputStream(mSourceFile),
                    Channels.newOutputStream(sinkChannel),
                    mDataProcessor);

            // The expected length and the FileStatus are both passed on; when the status later
            // reports a size, it overrides this value.
            readStage.setExpectedLength(mSourceFileExpectedLength);
            readStage.setFileStatus(mSourceFileStatus);
            readStage.setMaxDataWaitMillis(mMaxDataWaitMillis);
            readStage.pipeListener = mPipeListener;

            // An explicit file receiver takes priority; otherwise files are written under
            // mOutputDirectory, which validation guaranteed is non-null.
            Extractor.FileReceiver receiver = mOutputFileReceiver != null ? mOutputFileReceiver : new Extractor.FileSystemFileReceiver(mOutputDirectory);

            Extractor extractor = new Untar();
            extractor.setListener(mExtractListener);

            // untar the piped data into the file receiver
            ArchiveExtractStage extractStage = new ArchiveExtractStage(
                    extractor,
                    Channels.newInputStream(sourceChannel),
                    receiver);

            extractStage.pipeListener = mPipeListener;

            // Order is read stage then extract stage; both must be executed concurrently for data
            // to flow.
            return new AbstractPipe[] { readStage, extractStage };
        }


        /**
         * Builds and executes the pipe system.
         */
        public PipelineProcessor execute() throws IOException, ExecutionException, InterruptedException {
            // Each call builds new pipes and opens the source file again, so the builder can be
            // reused for a fresh run.
            return PipelineProcessor.execute(build());
        }


        /**
         * Sets the max time to wait for source file bytes, in millisecs. Setting this to value less
         * than or equals to zero turns off the flag, and default wait value from ArchiveReadStage
         * is used instead.
         *
         * @param time  time to wait in millisecs.
         * @return  self, for chaining.
         */
        public PipelineBuilder withSourceFileMaxDataWaitMillis(long time) {
            mMaxDataWaitMillis = time;
            return this;
        }


        /**
         * Sets the DataProcessor used for pipe custom processing of the data.
         *
         * @param dataProcessor to use.
         * @return  self, for chaining.
         */
        public PipelineBuilder withDataProcessor(DataProcessor dataProcessor) {
            mDataProcessor = dataProcessor;
            return this;
        }


        /**
         * If extractor implementation supports feedback for pipeline start, end and progress, sets
         * the listener here.
         *
         * @param listener to set.
         * @return self, for chaining.
         */
        public PipelineBuilder withExtractListener(Extractor.Listener listener) {
            mExtractListener = listener;
            return this;
        }


        /**
         * Sets the output directory for extracted files.
         *
         * @param outputDirectory to set.
         * @return  self, for chaining.
         */
        public PipelineBuilder withOutputDirectory(File outputDirectory) {
            mOutputDirectory = outputDirectory;
            return this;
        }


        public PipelineBuilder withOutputFileReceiver(Extractor.FileReceiver fileReceiver) {
            mOutputFileReceiver = fileReceiver;
            return this;
        }

        /**
         * Sets the source file to be read and processed.
         *
         * @param sourceFile to set.
         * @return  self, for chaining.
         */
        public PipelineBuilder withSourceFile(File sourceFile) {
            mSourceFile = sourceFile;
            return this;
        }


        /**
         * Sets the ultimate length of source file content, including all data, in bytes. If value
         * is <= 0, source length is asked from mSourceFileStatus.
         *
         * @param expectedLength to set.
         * @return  self, for chaining.
         */
        public PipelineBuilder withSourceFileExpectedLength(long expectedLength) {
            mSourceFileExpectedLength = expectedLength;
            return this;
        }


        /**
         * Sets the FileStatus for asynchronous changes in file size. If set, will be used to wait
         * for data when unexpectedly short on amount of bytes.
         *
         * @param fileStatus    to set.
         * @return  self, for chaining.
         */
        public PipelineBuilder withSourceFileStatus(FileStatus fileStatus) {
            mSourceFileStatus = fileStatus;
            return this;
        }


        /**
         * Sets the pipe listener that is attached to pipes for success/error callbacks.
         *
         * @param listener to set.
         * @return self, for chaining.
         */
        public PipelineBuilder withPipeListener(AbstractPipe.OnPipeCallbacks listener) {
            mPipeListener = listener;
            return this;
        }
    }
}
