/*
 * Keeps one immutable model in memory, backed by a StoreFile, and changes it only through scripts
 * in a command language parsed by the DSLParser. start loads the file into a fresh mutable model,
 * or uses an empty one when there is no file, rewrites the file in serialised form and notifies
 * listeners. update runs a script against a mutable form of the current model, persists the
 * normalised script and then swaps in the new model. replace and compact rewrite the whole file
 * from a model, and the current model is only read or written while holding the instance lock.
 */
package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.persistence.dsl.CommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.DSLParser;
import com.dortaria.diffusion.security.persistence.dsl.DSLWriterException;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.model.MutableModel;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.types.ErrorReportImpl;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Base class for store implementations.
 *
 */
@ThreadSafe
public abstract class AbstractStoreImpl<M extends Model, U extends MutableModel<M>, T extends CommandProcessor>
    implements UpdatableStore<M> {
    private static final Logger LOG = I18nLogger.getLogger(AbstractStoreImpl.class);

    private final String theStoreName;
    private final Model.ModelType modelType;
    private final StoreFile file;
    /**
     * Builds a processor that applies parsed commands to a mutable model; start uses it to load
     * the file and parseModel uses it for a caller's script.
     */
    private final Function<U, T> commandProcessorFactory;
    /**
     * The writer-aware processor used by update, so each applied command is also written, in
     * normalised form, to the given CommandWriter.
     */
    private final BiFunction<U, CommandWriter, T> commandProcessorWithWriterFactory;
    private final Supplier<U> newMutableModel;
    /**
     * Gives update a mutable model built from the current one; the script's edits go there, so a
     * failed update leaves the current model as it was.
     */
    private final Function<M, U> modelToMutableModel;
    private final DSLParser<T> parser;
    private final ListenerSupport<StoreListener<M>> theListeners = new COWListListenerSupport<>();
    /**
     * Null until start runs, which is why addModelListener checks for null before notifying.
     */
    @GuardedBy("this")
    private M theModel;

    /**
     * Constructor.
     */
    protected AbstractStoreImpl(
        String storeName,
        Model.ModelType modelType,
        StoreFile file,
        Function<U, T> commandProcessorFactory,
        BiFunction<U, CommandWriter, T> commandProcessorWithWriterFactory,
        Supplier<U> newMutableModel,
        Function<M, U> modelToMutableModel,
        DSLParser<T> parser) {
        this.theStoreName = storeName;
        this.modelType = modelType;
        this.file = file;
        this.commandProcessorFactory = commandProcessorFactory;
        this.commandProcessorWithWriterFactory = commandProcessorWithWriterFactory;
        this.newMutableModel = newMutableModel;
        this.modelToMutableModel = modelToMutableModel;
        this.parser = parser;
    }

    @Override
    public final Model.ModelType getModelType() {
                return modelType;
    }

    @Override
    public final void start() {
        // Filled by parse when the file exists; otherwise its read-only form, an empty model,
        // becomes the initial model.
        final U newModel = newMutableModel.get();
        @SuppressWarnings({ "unchecked", "rawtypes" })
        final Optional<M> fromFile = file.read((r) -> (M) parse(r, newModel));
        final ListenerSupport<StoreListener<M>> listeners = theListeners;
        final Future<?> writeBackToDisk;
        synchronized (this) {
            final M model = fromFile.orElseGet(newModel::toReadOnlyModel);
            theModel = model;
            // The rewrite is only submitted to the common pool here; start waits for it after
            // leaving the lock.
            if (fromFile.isPresent()) {
                // A model read from the file is written back to the file
                // in its serialised form.
                writeBackToDisk =
                    ForkJoinPool.commonPool().submit(() -> file.replace(model));
            } else {
                writeBackToDisk = CompletableFuture.completedFuture(null);
            }
            listeners.apply(StoreListener::onInitialModel, model);
        }
        try {
            // A failed write-back becomes a FatalStartException, so the store does not start with
            // a file it could not rewrite; an interrupt is rethrown as
            // DiffusionInterruptedException.
            writeBackToDisk.get();
        } catch (ExecutionException e) {
            throw new FatalStartException("Failed to write to " + file, e);
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    /**
     * Logs every DSL error with its line and column, then throws, so a partly parsed file never
     * becomes the model.
     */
    private M parse(Reader reader, U newModel) throws IOException {
        final T commandProcessor = commandProcessorFactory.apply(newModel);
        final List<ErrorReport> errors =
            parser.readCommands(reader, commandProcessor);

        if (!errors.isEmpty()) {
            if (LOG.isErrorEnabled()) {
                LOG.error("SECURITY_STORE_PARSE_ERRORS", this, file);
                for (final ErrorReport error : errors) {
                    LOG.error(
                        "SECURITY_STORE_DSL_ERROR",
                        error.getMessage(),
                        error.getLine(),
                        error.getColumn());
                }
            }
            throw new StoreException("Error parsing " + file);
        }
        return newModel.toReadOnlyModel();
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void addModelListener(StoreListener<M> listener) {
        // The listener is added before the model is read, so if start has not yet set a model,
        // start's own notification will reach it.
        theListeners.add(listener);
        synchronized (this) {
            final M model = getModel();
            if (model != null) {
                listener.onInitialModel(model);
            }
        }
    }

    @Override
    public final void removeModelListener(StoreListener<M> listener) {
        theListeners.remove(listener);
    }

    @Override
    public final synchronized M getModel() {
        return theModel;
    }

    @Override
    public final synchronized String update(String script) throws UpdateStoreException {
        final ListenerSupport<StoreListener<M>> listeners = theListeners;
        final M oldModel = getModel();
        final U mutableModel = modelToMutableModel.apply(oldModel);
        // Collects the script's commands as the writer rewrites them; this text is both returned
        // and persisted.
        final StringBuilder normalised = new StringBuilder();
        try {
            final List<ErrorReport> errors =
                parser.readCommands(new StringReader(script),
                    commandProcessorWithWriterFactory.apply(
                        mutableModel, CommandWriter.commandWriterFor(normalised)));
            if (!errors.isEmpty()) {
                throw new UpdateStoreException(errors);
            }
        } catch (DSLWriterException | IOException ex) {
            throw new UpdateStoreException(
                Collections.singletonList(new ErrorReportImpl(ex.getMessage())));
        }

        final String normalisedScript = normalised.toString();
        final M newModel = mutableModel.toReadOnlyModel();
        // A script that leaves the model equal to the old one still returns its normalised text,
        // but nothing is written and no listener is told.
        if (oldModel.equals(newModel)) {
            return normalisedScript;
        }

        assert !normalisedScript.isEmpty();
        try {
            // Appending only the new commands is tried first; if that fails, the whole file is
            // rewritten from the new model. If the rewrite also fails, the error is logged, an
            // UpdateStoreException is thrown and the model stays unchanged.
            try {
                file.append(normalisedScript);
            } catch (StoreException ex) {
                file.replace(newModel);
            }
        } catch (StoreException ex) {
            LOG.error("SECURITY_STORE_WRITE_FAILURE", this, file, ex);
            throw new UpdateStoreException("Error writing to security store", ex);
        }
        // The model is swapped only after the file holds the change, so memory never runs ahead of
        // disk.
        theModel = newModel;
        // Listeners receive the normalised text as a CommandScript that writes it to any
        // CommandWriter.
        listeners.apply(StoreListener::onModelUpdate, oldModel, newModel, (CommandScript) w -> w.write(normalised));
        return normalisedScript;
    }

    @Override
    public final synchronized void compact(UnaryOperator<Appendable> tap) {
        try {
            // Rewrites the file from the current model; the tap can wrap the output. A failure is
            // only logged, and the caller gets no exception.
            file.replace(theModel, tap);
        } catch (StoreException ex) {
            LOG.error("SECURITY_STORE_WRITE_FAILURE", this, file, ex);
        }
    }

    @Override
    public final M parseModel(Reader script) throws IOException, UpdateStoreException {
        // Works on a fresh empty model and touches neither the store's model nor its file, so it
        // needs no lock.
        final U mutableModel = newMutableModel.get();
        final List<ErrorReport> errors =
            parser.readCommands(script, commandProcessorFactory.apply(mutableModel));
        if (!errors.isEmpty()) {
            throw new UpdateStoreException(errors);
        }
        return mutableModel.toReadOnlyModel();
    }

    @Override
    public final synchronized void replace(M model) {
        final ListenerSupport<StoreListener<M>> listeners = theListeners;
        synchronized (this) {
            final M oldModel = theModel;
            // An equal model causes no write and no notification. If the file cannot be rewritten,
            // the old model is kept and listeners are not told.
            if (!oldModel.equals(model)) {
                try {
                    // The file is rewritten before the model is swapped, so an early return on
                    // failure leaves both at the old state.
                    file.replace(model);
                } catch (StoreException ex) {
                    LOG.error("SECURITY_STORE_WRITE_FAILURE", this, file, ex);
                    return;
                }
                theModel = model;
                listeners.apply(StoreListener::onModelReplaced, oldModel, model);
            }
        }
    }

    @Override
    public final String toString() {
        // This text names the store in the log messages above, which pass the store itself as an
        // argument.
        return theStoreName + " Store";
    }
}
