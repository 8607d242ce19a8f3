/*
 * Runs one of twenty-eight small coroutine bodies, chosen by the integer resumeLabel fixed at
 * construction. invoke builds a fresh instance through create, then calls invokeSuspend on that
 * copy. create copies receiver and payload, or for labels 2, 7, 8, 26 and 27 stores the launching
 * scope as the receiver, and binds the caller's continuation. invokeSuspend switches on the same
 * label and casts receiver and payload to the types that label expects, so a label must be paired
 * with matching objects or a ClassCastException follows. The bodies range from plain callbacks and
 * logging to reading image bounds, merging PNG files, looking up cached thumbnails and finding
 * stored records by SHA-256.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;

import com.deepseek.chatwk.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.pixels.PixelsWriter;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import org.koin.core.context.GlobalContext;

public final class ActionContinuation extends SuspendBlock {
    /**
     * Selects the body in invoke, create and invokeSuspend. Values 0 to 26 have their own case;
     * every other value falls to the float-array case, which create always rebuilds with 27.
     */
    public final int resumeLabel;
    /**
     * Main object the body acts on. It is not final because create assigns the coroutine scope
     * here after construction for labels 2, 7, 8, 26 and 27. The three-argument constructor leaves
     * it null until then.
     */
    public Object receiver;
    /**
     * Second object the body acts on, such as a trigger, event, key or file; its expected type
     * depends on resumeLabel.
     */
    public final Object payload;

    @Override
    public final Object invoke(Object scope, Object cont) {
        int resumeLabel = this.resumeLabel;
        Object unit = Unit.INSTANCE;
        switch (resumeLabel) {
            case 0: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 1: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 2: {
                return ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
            }
            case 3: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 4: {
                return ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
            }
            case 5: {
                return ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
            }
            case 6: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 7: {
                return ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
            }
            case 8: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 9: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 10: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 11: {
                return ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
            }
            case 12: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 13: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 14: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 15: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 16: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 17: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 18: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 19: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 20: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 21: {
                return ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
            }
            case 22: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 23: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 24: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 25: {
                ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
                return unit;
            }
            case 26: {
                return ((ActionContinuation)create((Continuation)cont, (CoroutineScope)scope)).invokeSuspend(unit);
            }
            // Here the first argument is the float array that will be copied into the store, not a
            // CoroutineScope. It matches the receiver that label 27 reads.
            default: {
                ((ActionContinuation)create((Continuation)cont, (float[])scope)).invokeSuspend(unit);
                return unit;
            }
        }
    }

    /**
     * Used for labels that carry both a receiver and a payload.
     */
    public ActionContinuation(Object receiver, Object payload, Continuation continuation, int resumeLabel) {
        super(2, continuation);
        this.resumeLabel = resumeLabel;
        this.receiver = receiver;
        this.payload = payload;
    }

    /**
     * Used for labels whose receiver is the coroutine scope, which create assigns right after
     * construction.
     */
    public ActionContinuation(Object payload, Continuation continuation, int resumeLabel) {
        super(2, continuation);
        this.resumeLabel = resumeLabel;
        this.payload = payload;
    }

    @Override
    public final Continuation create(Continuation cont, Object scope) {
        int resumeLabel = this.resumeLabel;
        switch (resumeLabel) {
            // Each copy gets a fresh continuation but shares the same receiver and payload objects
            // as this template.
            case 0: {
                return new ActionContinuation((ToggleState)this.receiver, (Trigger)this.payload, cont, 0);
            }
            case 1: {
                return new ActionContinuation((ScreenModel)this.receiver, (FeedbackPerformer)this.payload, cont, 1);
            }
            case 2: {
                ActionContinuation continuation = new ActionContinuation((SurfaceUpdater)this.payload, cont, 2);
                continuation.receiver = scope;
                return continuation;
            }
            case 3: {
                return new ActionContinuation((UiState)this.receiver, (Trigger)this.payload, cont, 3);
            }
            case 4: {
                return new ActionContinuation((ImageSizeLoader)this.receiver, (ImageSource)this.payload, cont, 4);
            }
            case 5: {
                return new ActionContinuation((Context)this.receiver, (ResourceRef)this.payload, cont, 5);
            }
            case 6: {
                return new ActionContinuation((EventSink)this.receiver, (SinkEvent)this.payload, cont, 6);
            }
            case 7: {
                ActionContinuation continuation = new ActionContinuation((DeferredHolder)this.payload, cont, 7);
                continuation.receiver = scope;
                return continuation;
            }
            case 8: {
                ActionContinuation continuation = new ActionContinuation((LifecycleWatcher)this.payload, cont, 8);
                continuation.receiver = scope;
                return continuation;
            }
            case 9: {
                return new ActionContinuation((TrackedScreen)this.receiver, (LogEvent)this.payload, cont, 9);
            }
            case 10: {
                return new ActionContinuation((TimeoutHost)this.receiver, (TimeoutTarget)this.payload, cont, 10);
            }
            case 11: {
                return new ActionContinuation((ThumbnailRepository)this.receiver, (ThumbnailKey)this.payload, cont, 11);
            }
            case 12: {
                return new ActionContinuation((ThumbnailRepository)this.receiver, (ThumbnailEntry)this.payload, cont, 12);
            }
            case 13: {
                return new ActionContinuation((SessionState)this.receiver, (SessionHandle)this.payload, cont, 13);
            }
            case 14: {
                return new ActionContinuation((java.util.List)this.receiver, (File)this.payload, cont, 14);
            }
            case 15: {
                return new ActionContinuation((ScreenHost)this.receiver, (State)this.payload, cont, 15);
            }
            case 16: {
                return new ActionContinuation((TrackedPage)this.receiver, (LogEvent)this.payload, cont, 16);
            }
            case 17: {
                return new ActionContinuation((PendingAction)this.receiver, (TrackedPage)this.payload, cont, 17);
            }
            case 18: {
                return new ActionContinuation((TrackedView)this.receiver, (LogEvent)this.payload, cont, 18);
            }
            case 19: {
                return new ActionContinuation((PendingAction)this.receiver, (Verifier)this.payload, cont, 19);
            }
            case 20: {
                return new ActionContinuation((PendingAction)this.receiver, (VerifyRequest)this.payload, cont, 20);
            }
            case 21: {
                return new ActionContinuation((DigestLookup)this.receiver, (KeySource)this.payload, cont, 21);
            }
            case 22: {
                return new ActionContinuation((UpdateHost)this.receiver, (UpdateInfo)this.payload, cont, 22);
            }
            case 23: {
                return new ActionContinuation((ImageHolder)this.receiver, (HolderEvent)this.payload, cont, 23);
            }
            case 24: {
                return new ActionContinuation((EventLogger)this.receiver, (LogEvent)this.payload, cont, 24);
            }
            case 25: {
                return new ActionContinuation((EventOrigin)this.receiver, (LogEvent)this.payload, cont, 25);
            }
            case 26: {
                ActionContinuation continuation = new ActionContinuation((LoginData)this.payload, cont, 26);
                continuation.receiver = scope;
                return continuation;
            }
            default: {
                ActionContinuation continuation = new ActionContinuation((FloatStore)this.payload, cont, 27);
                continuation.receiver = scope;
                return continuation;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            final int resumeLabel = this.resumeLabel;
            // Reused as an int flag: the publish result in case 2, the axis-swap flag in case 4
            // and the loop index in case 21.
            int i = 0;
            // Null result returned by the cases that find nothing or fail.
            Object resultOrNull = null;
            final Object unit = Unit.INSTANCE;
            switch (resumeLabel) {
                case 0: {
                    ResultCheck.checkResult(result);
                    // Runs the trigger only while the toggle is enabled at the moment the block
                    // runs.
                    if (((ToggleState)this.receiver).enabled) {
                        ((Trigger)this.payload).run();
                    }
                    return unit;
                }
                case 1: {
                    ResultCheck.checkResult(result);
                    // Plays a tick haptic only while the holder's toggle is set.
                    if (((ScreenModel)this.receiver).holder.toggle.isSet()) {
                        ((FeedbackPerformer)this.payload).perform(HapticFeedbackConstants.SEGMENT_FREQUENT_TICK);
                    }
                    return unit;
                }
                case 2: {
                    ResultCheck.checkResult(result);
                    final CoroutineScope scope = (CoroutineScope)this.receiver;
                    final SurfaceUpdater updater = (SurfaceUpdater)this.payload;
                    // Detaches any running job first, so it can be handed to the new job's block
                    // and the slot is empty for the compare-and-set below.
                    final Job previousJob = (Job)((AtomicReference)updater.jobRef).getAndSet(null);
                    final AtomicReference jobRef = (AtomicReference)updater.jobRef;
                    // The new job receives the detached previous job through its JobBlock.
                    final Job updateJob = Builders.INSTANCE.launch(3, null, scope, new JobBlock(previousJob, updater, null, 8));
                    // Publish the new job only if no other job has been stored meanwhile.
                    while (true) {
                        if (jobRef.compareAndSet(null, updateJob)) {
                            i = 1;
                        } else if (jobRef.get() == null) {
                            // The slot was filled and then emptied again between the two checks,
                            // so the publish is retried.
                            continue;
                        }
                        // Returns true when this job was stored and false when another job already
                        // held the slot. The boolean is boxed as the block's result.
                        return i != 0;
                    }
                }
                case 3: {
                    ResultCheck.checkResult(result);
                    // The trigger fires only for the done state, and it is optional.
                    if ((UiState)this.receiver instanceof UiStateDone) {
                        final Trigger trigger = (Trigger)this.payload;
                        if (trigger != null) {
                            trigger.run();
                        }
                    }
                    return unit;
                }
                case 4: {
                    ResultCheck.checkResult(result);
                    // Reads the image's displayed size without decoding pixels. The result is a
                    // PackedSize, or null on any failure.
                    final Context context = ((ImageSizeLoader)this.receiver).context;
                    final Uri imageUri = ((UriImageSource)this.payload).uri;
                    final CoroutineDispatcher dispatcher = Dispatchers.getDefault();
                    final InputStream boundsStream;
                    try {
                        // An exception while opening the URI yields null rather than failing the
                        // coroutine.
                        boundsStream = context.getContentResolver().openInputStream(imageUri);
                    } catch (Exception ex) {
                        return resultOrNull;
                    }
                    if (boundsStream != null) {
                        readBounds: {
                            final int width;
                            final int height;
                            try {
                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                // A bounds-only decode fills outWidth and outHeight without
                                // allocating a bitmap.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeStream(boundsStream, null, options);
                                width = options.outWidth;
                                // A non-positive size means the stream did not decode as an image.
                                // The labelled break skips to closing the stream and returning
                                // null.
                                if (width <= 0 || options.outHeight <= 0) {
                                    break readBounds;
                                }
                                height = options.outHeight;
                            } catch (Throwable t) {
                                try {
                                    // Closes the stream with the original throwable attached, then
                                    // rethrows it so the catch below turns it into a null result.
                                    ComposeHelpers.closeFinally(boundsStream, t);
                                    throw t;
                                } catch (Exception ex) {
                                    return resultOrNull;
                                }
                            }
                            try {
                                boundsStream.close();
                            } catch (Exception ex) {
                                return resultOrNull;
                            }
                            // A rotated EXIF orientation swaps width and height.
                            readOrientation: {
                                final InputStream exifStream;
                                try {
                                    // A second stream is opened because the bounds decode consumed
                                    // the first one.
                                    exifStream = context.getContentResolver().openInputStream(imageUri);
                                } catch (Exception ex) {
                                    break readOrientation;
                                }
                                if (exifStream == null) {
                                    break readOrientation;
                                }
                                final int swapped;
                                try {
                                    final int orientation = new ExifInterface(exifStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    // Only the 90 and 270 degree rotations and the transverse and
                                    // transpose flips swap the axes. Any other or missing
                                    // orientation keeps the decoded order.
                                    swapped = orientation != ExifInterface.ORIENTATION_ROTATE_90 && orientation != ExifInterface.ORIENTATION_ROTATE_270
                                            && orientation != ExifInterface.ORIENTATION_TRANSVERSE && orientation != ExifInterface.ORIENTATION_TRANSPOSE ? 0 : 1;
                                } catch (Throwable t) {
                                    try {
                                        ComposeHelpers.closeFinally(exifStream, t);
                                        throw t;
                                    } catch (Exception ex) {
                                        break readOrientation;
                                    }
                                }
                                try {
                                    exifStream.close();
                                    // The swap flag is kept only if the stream also closes
                                    // cleanly. Any EXIF failure leaves i at 0, so the unrotated
                                    // size is reported.
                                    i = swapped;
                                } catch (Exception ex) {
                                }
                            }
                            final long high;
                            final long low;
                            // Example: a 4000 by 3000 bitmap with a 90 degree rotation gives high
                            // = 3000 << 32 and low = 4000, so the result reads 3000 wide and 4000
                            // tall.
                            if (i != 0) {
                                high = (long)height << 32;
                                low = width;
                            } else {
                                high = (long)width << 32;
                                low = height;
                            }
                            // The mask keeps only the lower 32 bits of low, so it fills the lower
                            // half without touching the upper half.
                            final long packed = 0xFFFFFFFFL & low | high;
                            try {
                                return new PackedSize(packed);
                            } catch (Exception ex) {
                                return resultOrNull;
                            }
                        }
                        // Reached only through the non-positive size break; closes the bounds
                        // stream and ignores any close error.
                        try {
                            boundsStream.close();
                        } catch (Exception ex) {
                        }
                    }
                    return resultOrNull;
                }
                case 5: {
                    ResultCheck.checkResult(result);
                    final TypedValue value = new TypedValue();
                    final Context context = (Context)this.receiver;
                    final ResourceRef ref = (ResourceRef)this.payload;
                    // With references resolved, value.string holds the resource's string form. A
                    // trailing .xml is stripped, so res/layout/main.xml yields res/layout/main.
                    context.getResources().getValue(ref.id, value, true);
                    return StringsKt.removeSuffix(value.string, ".xml");
                }
                case 6: {
                    ResultCheck.checkResult(result);
                    ((EventSink)this.receiver).accept((SinkEvent)this.payload);
                    return unit;
                }
                case 7: {
                    ResultCheck.checkResult(result);
                    // Waits for the deferred by blocking this thread, tied to the scope's job so
                    // that cancellation can interrupt the wait.
                    final CoroutineContext coroutineContext = ((CoroutineScope)this.receiver).getCoroutineContext();
                    final DeferredHolder deferredHolder = (DeferredHolder)this.payload;
                    try {
                        if (false) {
                            throw (InterruptedException)null;
                        }
                        final BlockingLoop loop = new BlockingLoop();
                        // Registers the loop as a completion handler of the parent job, so
                        // cancelling the parent reaches the loop while the thread is blocked.
                        loop.parentHandle = JobKt.getJob(coroutineContext).invokeOnCompletion(true, true, loop);
                        final AtomicIntegerFieldUpdater stateUpdater = BlockingLoop.STATE;
                        while (true) {
                            final int current = stateUpdater.get(loop);
                            // State 0 is claimed by a compare-and-set to the same value, and
                            // states 2 and 3 also go on to the wait. Any other state goes to
                            // illegalState, and the throw null marks that path as never returning.
                            if (current != 0) {
                                if (current != 2 && current != 3) {
                                    BlockingLoop.illegalState(current);
                                    throw null;
                                }
                            } else if (!stateUpdater.compareAndSet(loop, current, 0)) {
                                continue;
                            }
                            try {
                                return Awaitable.awaitBlocking(deferredHolder.deferred);
                            } finally {
                                loop.release();
                            }
                        }
                    } catch (InterruptedException ex) {
                        // An interrupted wait becomes a CancellationException with the interrupt
                        // as its cause, so the coroutine reports cancellation rather than failure.
                        throw new CancellationException("Blocking call was interrupted due to parent cancellation").initCause(ex);
                    }
                }
                case 8: {
                    ResultCheck.checkResult(result);
                    final CoroutineScope scope = (CoroutineScope)this.receiver;
                    final LifecycleWatcher watcher = (LifecycleWatcher)this.payload;
                    final StateRegistry registry = watcher.registry;
                    // Observes the lifecycle only once it has reached INITIALIZED or a later stage
                    // by enum order. Before that, the scope's job is cancelled instead, and a
                    // scope without a Job is left running.
                    if (registry.currentState.compareTo(LifecycleStage.INITIALIZED) >= 0) {
                        registry.addObserver(watcher);
                    } else {
                        final Job job = scope.getCoroutineContext().get(Job.Key);
                        if (job != null) {
                            job.cancel(null);
                        }
                    }
                    return unit;
                }
                case 9: {
                    ResultCheck.checkResult(result);
                    ((TrackedScreen)this.receiver).loggerLazy.getValue().log((LogEvent)this.payload);
                    return unit;
                }
                case 10: {
                    ResultCheck.checkResult(result);
                    final TimeoutHost host = (TimeoutHost)this.receiver;
                    // Runs the lambda against the host before reporting the timeout for the
                    // target's key.
                    TaskHelper.runWith(3, new SimpleLambda(11), host, null);
                    final TimeoutTarget target = (TimeoutTarget)this.payload;
                    // Reports the target's key with code TIMEOUT, both boolean flags false.
                    TimeoutReporter.report(target.sink, target.key, false, false, "TIMEOUT", 4);
                    return unit;
                }
                case 11: {
                    ResultCheck.checkResult(result);
                    // Looks up a cached thumbnail, first in memory and then in a PNG file of the
                    // same name; a miss returns null.
                    final ThumbnailCache cache = ((ThumbnailRepository)this.receiver).cache;
                    final ThumbnailKey key = (ThumbnailKey)this.payload;
                    final String path = key.path;
                    final int version = key.version;
                    final int index = key.index;
                    final String pathName = key.pathName;
                    final String dimension = key.dimension;
                    final File dir = cache.directory;
                    // A missing cache directory skips both lookups, even the memory one, and
                    // returns null.
                    if (dir.exists()) {
                        // Key example: path a, version 1, index 0, pathName b and dimension x give
                        // 2.2.0_a_1_0_b_120, because the hash code of x is 120.
                        final String cacheKey = "2.2.0_" + path + "_" + version + "_" + index + "_" + pathName + "_" + dimension.hashCode();
                        final Bitmap bitmap = cache.memoryCache.get(cacheKey);
                        if (bitmap != null) {
                            resultOrNull = bitmap;
                        } else {
                            // A disk hit is decoded from the key plus .png. The bitmap is returned
                            // without being added to the memory cache.
                            final File file = new File(dir, cacheKey.concat(".png"));
                            if (file.exists()) {
                                final FileInputStream stream = new FileInputStream(file);
                                try {
                                    // A decode exception leaves the result null; the stream is
                                    // closed either way.
                                    resultOrNull = BitmapFactory.decodeStream(stream);
                                } catch (Exception ex) {
                                } finally {
                                    try {
                                        stream.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }
                    }
                    return resultOrNull;
                }
                case 12: {
                    ResultCheck.checkResult(result);
                    ((ThumbnailRepository)this.receiver).cache.store((BitmapThumbnailEntry)this.payload);
                    return unit;
                }
                case 13: {
                    ResultCheck.checkResult(result);
                    // Stops the session unless its state is already closed.
                    if (!((SessionState)this.receiver instanceof SessionClosed)) {
                        Sessions.stop((SessionHandle)this.payload);
                    }
                    return unit;
                }
                case 14: {
                    ResultCheck.checkResult(result);
                    final List inputFiles = (List)this.receiver;
                    final File outputFile = (File)this.payload;
                    // Stacks the input PNGs vertically into outputFile, in list order. An empty
                    // list goes to the illegal-argument report at the end instead.
                    if (!((Collection)inputFiles).isEmpty()) {
                        Exception failure;
                        // Stays null if opening the first file fails, so the cleanup skips its
                        // close loop.
                        ArrayList readers = null;
                        writePng: {
                            final int width;
                            final int totalHeight;
                            final ImageInfo outputInfo;
                            final BufferedOutputStream stream;
                            try {
                                // The first file fixes the width and format. Its reader is closed
                                // because the loop below opens every file again, the first
                                // included.
                                final PngReader firstReader = new PngReader((File)CollectionsKt.first(inputFiles));
                                final ImageInfo firstInfo = firstReader.imgInfo;
                                width = firstInfo.cols;
                                firstReader.close();
                                final Iterable iterable = (Iterable)inputFiles;
                                // Every reader stays open until its rows are copied, so all inputs
                                // are held open at once.
                                readers = new ArrayList<>(CollectionUtils.INSTANCE.collectionSizeOrDefault(iterable, 10));
                                for (final File input : (Iterable<File>)iterable) {
                                    final PngReader reader = new PngReader(input);
                                    readers.add(reader);
                                    final ImageInfo info = reader.imgInfo;
                                    // Each input must match the first image's width, bit depth,
                                    // alpha, greyscale and indexed flags, because rows are copied
                                    // unchanged.
                                    if (info.cols != width) {
                                        final String widthMessage = "Incompatible width in " + input.getName() + ". Expected " + width
                                                + ", found " + info.cols + ".";
                                        throw new IllegalArgumentException(widthMessage.toString());
                                    }
                                    if (firstInfo.bitDepth != info.bitDepth || firstInfo.alpha != info.alpha || firstInfo.greyscale != info.greyscale || firstInfo.indexed != info.indexed) {
                                        final String propertiesMessage = "Incompatible image properties in " + input.getName()
                                                + ". All images must have the same bit depth, color type, etc.";
                                        throw new IllegalArgumentException(propertiesMessage.toString());
                                    }
                                }
                                final Iterator iterator = readers.iterator();
                                int height = 0;
                                // Total height example: inputs of 50, 70 and 30 rows at width 100
                                // give a 100 by 150 output.
                                while (iterator.hasNext()) {
                                    height += ((PngReader)iterator.next()).imgInfo.rows;
                                }
                                totalHeight = height;
                                // The output copies the first image's format and takes the summed
                                // height.
                                outputInfo = new ImageInfo(width, totalHeight, firstInfo.bitDepth, firstInfo.alpha, firstInfo.greyscale, firstInfo.indexed);
                                // Opening the output creates or truncates the file. A later
                                // failure can leave it empty, and the cleanup below deletes it.
                                stream = new BufferedOutputStream(new FileOutputStream(outputFile));
                            } catch (Exception ex) {
                                failure = ex;
                                break writePng;
                            }
                            try {
                                final PngWriter writer = new PngWriter(stream, outputInfo);
                                final PixelsWriter pixelsWriter = writer.getPixelsWriter();
                                // Throws NullPointerException if the writer has no pixels writer.
                                pixelsWriter.getClass();
                                // Sets deflate compression level 5 for the output.
                                pixelsWriter.setDeflaterCompLevel(5);
                                AppLog.debug("Creating output PNG: " + outputFile.getName() + " (" + width + " x " + totalHeight + ")");
                                final Iterator iterator = readers.iterator();
                                while (iterator.hasNext()) {
                                    final PngReader reader = (PngReader)iterator.next();
                                    AppLog.debug("Processing: (" + reader.imgInfo.rows + " rows)");
                                    final int rows = reader.imgInfo.rows;
                                    // Copies each row straight from reader to writer, then ends
                                    // that reader before moving to the next input.
                                    for (int row = 0; row < rows; row++) {
                                        writer.writeRow(reader.readRow());
                                    }
                                    reader.end();
                                }
                                writer.end();
                            } catch (Throwable t) {
                                try {
                                    // Closes the output with the original throwable attached and
                                    // rethrows it, so it is recorded as the merge failure.
                                    ComposeHelpers.closeFinally(stream, t);
                                    throw t;
                                } catch (Exception ex) {
                                    failure = ex;
                                    break writePng;
                                }
                            }
                            try {
                                stream.close();
                                // Success returns Unit and skips the cleanup below.
                                return unit;
                            } catch (Exception ex) {
                                failure = ex;
                            }
                        }
                        // A failed merge closes every reader it opened.
                        if (readers != null) {
                            for (final Object reader : readers) {
                                ((PngReader)reader).close();
                            }
                        }
                        // Drop a partially created, empty output file.
                        if (outputFile.exists() && outputFile.length() == 0L) {
                            outputFile.delete();
                        }
                        // Logs the failure and rethrows it; checked exceptions pass through
                        // sneakyThrow.
                        AppLog.error(failure);
                        throw failure;
                    }
                    // An empty input list is handed to the preconditions helper; if that call
                    // returns, the block yields null.
                    Preconditions.INSTANCE.reportIllegalArgument("Input PNG file list cannot be empty.");
                    return resultOrNull;
                }
                case 15: {
                    ResultCheck.checkResult(result);
                    // Closes the host only when the observed status is the closed one.
                    if ((ScreenStatus)((State)this.payload).getValue() instanceof ScreenStatusClosed) {
                        ScreenActions.close((ScreenHost)this.receiver);
                    }
                    return unit;
                }
                case 16: {
                    ResultCheck.checkResult(result);
                    ((TrackedPage)this.receiver).loggerLazy.getValue().log((LogEvent)this.payload);
                    return unit;
                }
                case 17: {
                    ResultCheck.checkResult(result);
                    final PendingActionImpl action = (PendingActionImpl)this.receiver;
                    // Forwards through the handler's delegate, using a Verifier taken from the
                    // global Koin container and the action's data.
                    ForwardingHandler.forward(((ForwardingHandler)action.handler).delegate, (Verifier)GlobalContext.INSTANCE.get().get(JvmClassMappingKt.getKotlinClass(Verifier.class), null, null), action.data);
                    return unit;
                }
                case 18: {
                    ResultCheck.checkResult(result);
                    ((TrackedView)this.receiver).loggerLazy.getValue().log((LogEvent)this.payload);
                    return unit;
                }
                case 19: {
                    ResultCheck.checkResult(result);
                    final PendingActionImpl action = (PendingActionImpl)this.receiver;
                    // Uses the Verifier given as payload rather than one from Koin.
                    action.handler.handle((Verifier)this.payload, action.data);
                    return unit;
                }
                case 20: {
                    ResultCheck.checkResult(result);
                    final PendingActionImpl action = (PendingActionImpl)this.receiver;
                    final ActionHandler handler = action.handler;
                    ((VerifyRequest)this.payload).getClass();
                    handler.handle((Verifier)GlobalContext.INSTANCE.get().get(JvmClassMappingKt.getKotlinClass(Verifier.class), null, null), action.data);
                    return unit;
                }
                case 21: {
                    ResultCheck.checkResult(result);
                    // Looks up a stored record by the hex form of the SHA-256 of the text's UTF-8
                    // bytes. Returns a RecordMatch, or null when no record is found.
                    final DigestLookup lookup = (DigestLookup)this.receiver;
                    final String text = ((TextKeySource)this.payload).text;
                    final DigestStore store = lookup.store;
                    final byte[] bytes = text.getBytes(Charsets.UTF_8);
                    final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    sha256.update(bytes, 0, bytes.length);
                    final byte[] digest = sha256.digest();
                    // Two hex characters per byte, so the 32-byte SHA-256 digest gives 64
                    // characters.
                    final char[] hexChars = new char[digest.length * 2];
                    final int length = digest.length;
                    int position = 0;
                    // Hex-encode the digest.
                    for (; i < length; i++) {
                        final byte value = digest[i];
                        final int lowIndex = position + 1;
                        final char[] digits = CommonFns.hexDigits;
                        // The byte is sign-extended, so both nibbles are masked with 0xF. For 0xAB
                        // (-85), -85 >> 4 is -6, which masks to 10, and -85 & 0xF is 11, selecting
                        // digits[10] and then digits[11].
                        hexChars[position] = digits[value >> 4 & 0xF];
                        position += 2;
                        hexChars[lowIndex] = digits[value & 0xF];
                    }
                    final StoredRecord record = store.find(new String(hexChars));
                    return record != null ? new RecordMatch(record) : resultOrNull;
                }
                case 22: {
                    ResultCheck.checkResult(result);
                    // Builds the forced update dialog, filling a missing title, content or version
                    // from defaults.
                    final UpdateManager manager = (UpdateManager)GlobalContext.INSTANCE.get().get(JvmClassMappingKt.getKotlinClass(UpdateManager.class), null, null);
                    final UpdateInfo info = (UpdateInfo)this.payload;
                    final String version;
                    if (info != null) {
                        version = info.version;
                    } else {
                        version = null;
                    }
                    UpdateText titleText;
                    final String updateTitle;
                    // A null info or null text leaves title and content null, which selects the
                    // string resources below.
                    if (info != null && (titleText = info.text) != null) {
                        updateTitle = titleText.title;
                    } else {
                        updateTitle = null;
                    }
                    UpdateText contentText;
                    final String updateContent;
                    if (info != null && (contentText = info.text) != null) {
                        updateContent = contentText.content;
                    } else {
                        updateContent = null;
                    }
                    final Context context = (Context)GlobalContext.INSTANCE.get().get(JvmClassMappingKt.getKotlinClass(Context.class), null, null);
                    final MutableStateFlow dialogState = manager.dialogState;
                    final String title = updateTitle == null ? context.getString(R.string.force_update_dialog_title) : updateTitle;
                    final String content = updateContent == null ? context.getString(R.string.force_update_dialog_content) : updateContent;
                    // A missing version falls back to the manager's default version.
                    final String shownVersion = version == null ? manager.defaultVersion() : version;
                    final UpdateDialogState dialog = new UpdateDialogState(title, content, shownVersion, true, "auto");
                    dialogState.getClass();
                    // Sets the dialog only when no dialog state is present, so a dialog already
                    // shown is not replaced.
                    dialogState.compareAndSet(null, dialog);
                    final JSONObject properties = new JSONObject();
                    properties.put("update_window_source", "auto");
                    // Tracks the show event with source auto, even when the compare-and-set kept
                    // an existing dialog.
                    Analytics.track("update_window_show", properties);
                    return unit;
                }
                case 23: {
                    ResultCheck.checkResult(result);
                    final ImageHolder holder = (ImageHolder)this.receiver;
                    // Removes the logo entry only once nothing is pending.
                    if (holder.pending.isEmpty()) {
                        holder.store.entries.remove("logo");
                    }
                    return unit;
                }
                case 24: {
                    ResultCheck.checkResult(result);
                    ((EventLogger)this.receiver).log((LogEvent)this.payload);
                    return unit;
                }
                case 25: {
                    ResultCheck.checkResult(result);
                    ((EventLogger)GlobalContext.INSTANCE.get().get(JvmClassMappingKt.getKotlinClass(EventLogger.class), null, null)).log((LogEvent)this.payload);
                    return unit;
                }
                case 26: {
                    ResultCheck.checkResult(result);
                    final CoroutineScope scope = (CoroutineScope)this.receiver;
                    final LoginData data = (LoginData)this.payload;
                    // Starts two login tasks in the scope; only the second one's Job is returned.
                    Builders.INSTANCE.launch(3, null, scope, new LoginTask(data, null, 2));
                    return Builders.INSTANCE.launch(3, null, scope, new LoginTask(data, null, 3));
                }
                default: {
                    // The receiver holds the float array because create stores the scope argument
                    // there.
                    final float[] values = (float[])this.receiver;
                    ResultCheck.checkResult(result);
                    final FloatStore store = (FloatStore)this.payload;
                    // Clears first so the store ends with exactly the array's values, in array
                    // order.
                    store.clear();
                    CollectionsKt.addAll(store, ArraysKt.asIterable(values));
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows without wrapping, so callers see the original exception type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
