/*
 * Produces image views that decode their thumbnails only while on screen, using a two-thread pool
 * and one bitmap cache keyed by path and size. Views pull the work themselves: each draw, and each
 * pre-draw pass of a window they joined, calls loadIfVisible. That method shows a cache hit at
 * once or queues a decode, whose result is posted to the main thread and applied only if the
 * view's PhotoRequestState accepts it. Missing files can be filled from a BlobSource before
 * decoding. After close, posted callbacks and new loads give up.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public final class PhotoThumbnailLoader implements AutoCloseable {
    /**
     * Capacity is counted in bytes, so 16 MiB holds about 64 thumbnails of 256x256 at 4 bytes per
     * pixel.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    private final ExecutorService decoding = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Uses weak keys, so a view dropped without detaching is not kept reachable from here.
     */
    private final Set<LazyPhoto> attached = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Scratch rectangle reused by every visibility check; only the boolean result of each check is
     * used.
     */
    private final Rect visible = new Rect();
    /**
     * Identity set, so each window's observer receives the pre-draw listener only once.
     */
    private final Set<ViewTreeObserver> windows = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ViewTreeObserver.OnPreDrawListener frame = () -> { retryVisible(); return true; };
    private volatile BlobSource blobSource;
    private volatile boolean closed;
    private boolean presentationSuppressed;

    public interface BlobSource { byte[] imageBytes(File referencedFile); }

    public void retryVisible() {
        if (closed) return;
        for (LazyPhoto photo : attached) photo.loadIfVisible();
    }

    private void watchWindow(ViewTreeObserver observer) {
        if (observer == null || !observer.isAlive() || !windows.add(observer)) return;
        observer.addOnPreDrawListener(frame);
    }

    /**
     * Forgets observers whose window is gone, so the set does not keep growing.
     */
    private void releaseDeadWindows() {
        Iterator<ViewTreeObserver> iterator = windows.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isAlive()) iterator.remove();
        }
    }

    public void releaseInvisible() {
        for (LazyPhoto photo : attached) {
            // Views that are off screen or detached lose their request state and drawable. Their
            // bitmap can stay cached for a quick reload.
            if (photo.isAttachedToWindow() && photo.getGlobalVisibleRect(visible)) continue;
            photo.state.release();
            photo.setImageDrawable(null);
        }
    }

    public ImageView view(Context context, String path, int maxPx) {
        return new LazyPhoto(context, path, maxPx);
    }

    public void setPresentationSuppressed(boolean value) {
        if (presentationSuppressed == value) return;
        presentationSuppressed = value;
        // Only lifting suppression does any work. invalidate also reaches onDraw, which retries
        // the load.
        if (!value && !closed) {
            for (LazyPhoto photo : attached) {
                photo.loadIfVisible();
                photo.invalidate();
            }
        }
    }

    public Bitmap prefetch(String path, int maxPx) {
        if (closed) return null;
        String key = path + ':' + maxPx;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            // Runs on the calling thread, including any disk write and the decode; the pool calls
            // it away from the main thread.
            materialize(path);
            bitmap = PhotoStorage.thumbnail(path, maxPx);
            // A result decoded after close is returned but not cached, so it does not undo
            // evictAll.
            if (bitmap != null && !closed) cache.put(key, bitmap);
        }
        return bitmap;
    }

    public void setBlobSource(BlobSource source) {
        blobSource = source;
    }

    private void materialize(String path) {
        File destination = new File(path);
        // Existing files are never overwritten, so BlobSource serves only files that are absent.
        if (destination.isFile()) return;
        byte[] bytes;
        try {
            // A null source, a thrown RuntimeException or empty bytes leave the file absent, and
            // the decode then returns null.
            if (blobSource == null) return;
            bytes = blobSource.imageBytes(destination);
        } catch (RuntimeException ignored) {
            return;
        }
        if (bytes == null || bytes.length == 0) return;
        // Each thread writes its own .tmp, so two fetches of the same file never share one.
        File partial = new File(destination.getParentFile(), destination.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(partial)) {
            stream.write(bytes);
            stream.flush();
            // The destination name appears only once its bytes are fully written. If the rename
            // fails, the temp file is discarded.
            if (!partial.renameTo(destination)) partial.delete();
        } catch (Exception ignored) {
            partial.delete();
        }
    }

    /**
     * The callback runs on the main thread and may receive null for a missing or unreadable file.
     * It is skipped after close.
     */
    public Future<?> request(String path, int maxPx, Consumer<Bitmap> callback) {
        return decoding.submit(() -> {
            Bitmap bitmap = prefetch(path, maxPx);
            main.post(() -> {
                if (!closed) callback.accept(bitmap);
            });
        });
    }

    @Override public void close() {
        // Set first so that running tasks and posted callbacks see it and stop. shutdownNow then
        // interrupts decodes, and this handler's queued deliveries are dropped.
        closed = true;
        removeFrameObserver();
        decoding.shutdownNow();
        main.removeCallbacksAndMessages(null);
        cache.evictAll();
        attached.clear();
    }

    private void removeFrameObserver() {
        for (ViewTreeObserver observer : windows) if (observer.isAlive()) observer.removeOnPreDrawListener(frame);
        windows.clear();
    }

    private final class LazyPhoto extends ImageView {
        private final PhotoRequestState state = new PhotoRequestState();
        private final String path;
        private final int maxPx;
        LazyPhoto(Context context, String path, int maxPx) {
            super(context);
            this.path = path;
            this.maxPx = maxPx;
            setScaleType(ScaleType.FIT_CENTER);
        }

        @Override protected void onDraw(Canvas canvas) {
            loadIfVisible();
            super.onDraw(canvas);
        }

        private void loadIfVisible() {
            if (closed) return;
            if (presentationSuppressed) return;
            if (!state.needsImage(true, getDrawable() != null)) return;
            if (!getGlobalVisibleRect(visible)) return;
            String key = path + ':' + maxPx;
            Bitmap cached = cache.get(key);
            if (cached != null) {
                setImageBitmap(cached);
                return;
            }
            // The token from begin goes back to complete so the state can match the result to this
            // request.
            int request = state.begin();
            // Only a weak reference and copied locals reach the task. Reading the fields inside
            // the lambda would capture this and keep a discarded view alive until its decode ends.
            WeakReference<LazyPhoto> self = new WeakReference<>(this);
            String thumbnailPath = path;
            int thumbnailSize = maxPx;
            decoding.execute(() -> {
                Bitmap bitmap = prefetch(thumbnailPath, thumbnailSize);
                main.post(() -> {
                    LazyPhoto photo = self.get();
                    if (closed || photo == null) return;
                    // Visibility and suppression are checked again on arrival, since either may
                    // change during the decode. When complete returns false, the bitmap is
                    // dropped.
                    if (!photo.state.complete(request, !presentationSuppressed && photo.getGlobalVisibleRect(visible),
                            bitmap != null))
                        return;
                    photo.setImageBitmap(bitmap);
                });
            });
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            state.attach();
            attached.add(this);
            watchWindow(getViewTreeObserver());
        }

        @Override protected void onDetachedFromWindow() {
            // Leaving the set first stops pre-draw passes and releaseInvisible from reaching this
            // view.
            attached.remove(this);
            state.detach();
            releaseDeadWindows();
            super.onDetachedFromWindow();
        }
    }
}
