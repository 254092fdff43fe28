/*
 * Shows a sequence of bitmap frames by rotating three bitmap slots across threads. decodeRunnable
 * runs on a shared two-thread executor and prepares decodingBitmap. frameSwapRunnable then moves
 * it into nextBitmap on the UI thread and derives frameDelay from frame timestamps. draw promotes
 * nextBitmap to currentBitmap once frameDelay has passed, schedules the next decode and posts a
 * delayed invalidate, which keeps the loop going while running. pendingDecode marks a decode in
 * flight, and recycle is deferred while a parent view is set.
 */
package com.solbeto.telegramgallery;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.solbeto.telegramgallery.utils.UiUtils;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class AnimatedBitmapDrawable extends BitmapDrawable implements Animatable {
    /**
     * Bound to the main looper; carries invalidate posts and runOnUiThread tasks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all instances; tasks it rejects are dropped without an error.
     */
    private static ScheduledThreadPoolExecutor decodeExecutor = new ScheduledThreadPoolExecutor(2, new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Passing true makes the intrinsic and minimum sizes come from frameSize instead of the 100 dp
     * fallback.
     */
    public AnimatedBitmapDrawable(File file, boolean firstFrameLoaded) {
        this.file = file;
        if (firstFrameLoaded) {
            sizeKnown = true;
        }
    }

    protected void submit(Runnable task) {
        decodeExecutor.execute(task);
    }

    private File file;

    private Bitmap currentBitmap;
    private BitmapShader currentShader;
    private Bitmap nextBitmap;
    private BitmapShader nextShader;
    private long lastFrameTime;
    private boolean sizeKnown;
    private Bitmap decodingBitmap;
    private BitmapShader decodingShader;
    private int roundRadius;
    private boolean boundsChanged;

    private volatile boolean cancelled;

    /**
     * Zero together with sizeKnown stops draw, and zero makes frameSwapRunnable discard the
     * decoded bitmap.
     */
    private volatile int frameCount;
    private volatile boolean running;
    /**
     * Index 0 is the frame width, 1 the height, and 2 the frame timestamp in milliseconds used to
     * derive frameDelay.
     */
    private final int[] frameSize = new int[3];
    private RectF dstRect = new RectF();
    private RectF srcRect = new RectF();
    private Matrix matrix = new Matrix();
    private float scaleX = 1;
    private float scaleY = 1;
    private final Rect bounds = new Rect();
    /**
     * Milliseconds between frame swaps and invalidates, starting at 50 until timestamps give a
     * different gap.
     */
    private int frameDelay = 50;
    private View attachedView = null;
    private View parentView = null;
    private int previousTimestamp;

    public void setAttachedView(View view) {
        attachedView = view;
    }

    public void setParentView(View view) {
        parentView = view;
        // A recycle deferred while the parent was set is carried out once the parent is cleared.
        if (parentView == null && recycleWhenDetached) {
            recycle();
        }
    }

    /**
     * The parent view is preferred; the attached view is used only when there is no parent.
     */
    protected final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            if (parentView != null) {
                parentView.invalidate();
            } else if (attachedView != null) {
                attachedView.invalidate();
            }
        }
    };

    private Runnable pendingDecode;
    private boolean recycleRequested;
    private boolean recycleWhenDetached;
    /**
     * While a decode is pending, only recycleRequested is set, and freeing the decoded bitmap is
     * left to frameSwapRunnable; currentBitmap is freed at once in both cases.
     */
    public void recycle() {
        if (parentView != null) {
            recycleWhenDetached = true;
            return;
        }
        running = false;
        cancelled = true;
        if (pendingDecode == null) {
            frameCount = 0;
            if (nextBitmap != null) {
                nextBitmap.recycle();
                nextBitmap = null;
            }
        } else {
            recycleRequested = true;
        }
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }


    protected static void runOnUiThread(Runnable task) {
        // Runs the task inline on the main thread; from any other thread it is posted.
        if (Looper.myLooper() == mainHandler.getLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases bitmaps if the drawable is collected without an explicit recycle.
            recycle();
        } finally {
            super.finalize();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        // With no frame yet, a decode is started; the invalidate then makes draw run.
        if (currentBitmap == null) {
            scheduleDecode();
        }
        runOnUiThread(invalidateTask);
    }

    private void scheduleDecode() {
        // Example: with sizeKnown true and frameCount 0, nothing is scheduled, and neither is it
        // while a decode is pending or after a recycle was requested.
        if (pendingDecode == null && (frameCount != 0 || !sizeKnown) && !recycleRequested) {
            pendingDecode = decodeRunnable;
            submit(decodeRunnable);
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicHeight() {
        return sizeKnown ? frameSize[1] : UiUtils.dp(100);
    }

    @Override
    public int getIntrinsicWidth() {
        return sizeKnown ? frameSize[0] : UiUtils.dp(100);
    }

    @Override
    protected void onBoundsChange(Rect boundsChange) {
        super.onBoundsChange(boundsChange);
        // Scales are recomputed lazily in the next draw, not here.
        boundsChanged = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Parsed as (frameCount == 0 && sizeKnown) || recycleRequested.
        if (frameCount == 0 && sizeKnown || recycleRequested) {
            return;
        }
        if (running) {
            if (currentBitmap == null && nextBitmap == null) {
                scheduleDecode();
            } else {
                // With lastFrameTime 1000, frameDelay 50 and a clock of 1060, the swap happens;
                // Math.abs also lets a backward clock jump count as elapsed.
                if (Math.abs(System.currentTimeMillis() - lastFrameTime) >= frameDelay && nextBitmap != null) {
                    scheduleDecode();
                    currentBitmap = nextBitmap;
                    currentShader = nextShader;
                    nextBitmap = null;
                    nextShader = null;
                    lastFrameTime = System.currentTimeMillis();
                }
            }
        }
        if (currentBitmap != null) {
            if (boundsChanged) {
                bounds.set(getBounds());
                // Bounds of 200x100 over a 100x100 bitmap give scaleX 2 and scaleY 1.
                scaleX = (float) bounds.width() / (float) currentBitmap.getWidth();
                scaleY = (float) bounds.height() / (float) currentBitmap.getHeight();
                boundsChanged = false;
            }
            if (roundRadius != 0) {
                int w = currentBitmap.getWidth();
                int h = currentBitmap.getHeight();
                float maxScale = Math.max(scaleX, scaleY);
                if (currentShader == null) {
                    currentShader = new BitmapShader(currentBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                }
                getPaint().setShader(currentShader);

                dstRect.set(bounds);
                matrix.reset();
                // Unequal scales crop the bitmap's center to the bounds' aspect. With w = h = 100,
                // bounds 200x100 and maxScale 2, w2 = 100 and h2 = 50, so srcRect (0,25,100,75)
                // fills the 200x100 rectangle.
                if (Math.abs(scaleX - scaleY) > 0.00001f) {
                    int w2 = (int) Math.floor(bounds.width() / maxScale);
                    int h2 = (int) Math.floor(bounds.height() / maxScale);
                    srcRect.set((w - w2) / 2, (h - h2) / 2, (w + w2) / 2, (h + h2) / 2);
                    matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.START);
                } else {
                    srcRect.set(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                    matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                }
                currentShader.setLocalMatrix(matrix);
                canvas.drawRoundRect(dstRect, roundRadius, roundRadius, getPaint());
            } else {
                // Without rounding, the frame is stretched to the bounds with no cropping.
                canvas.translate(bounds.left, bounds.top);
                canvas.scale(scaleX, scaleY);
                canvas.drawBitmap(currentBitmap, 0, 0, getPaint());
            }
            if (running) {
                // While running, this delayed invalidate triggers the next draw and keeps frames
                // advancing.
                mainHandler.postDelayed(invalidateRunnable, frameDelay);
            }
        }
    }

    private Runnable decodeRunnable = new Runnable() {
        @Override
        public void run() {
            // Even when cancelled, the swap runnable is still posted, so cleanup happens on the UI
            // thread.
            if (!cancelled) {
                // The first run marks the size as known.
                if (!sizeKnown && frameCount == 0) {
                    sizeKnown = true;
                }
                try {
                    if (decodingBitmap == null) {
                        try {
                            // Failures such as running out of memory or a zero width or height are
                            // printed and leave decodingBitmap null.
                            decodingBitmap = Bitmap.createBitmap(frameSize[0], frameSize[1], Bitmap.Config.ARGB_8888);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // A shader is needed only for the rounded drawing path.
                        if (decodingShader == null && decodingBitmap != null && roundRadius != 0) {
                            decodingShader = new BitmapShader(decodingBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            UiUtils.runOnUiThread(frameSwapRunnable);
        }
    };
    private Runnable frameSwapRunnable = new Runnable() {
        @Override
        public void run() {
            // A pending recycle forces the discard branch below.
            if (recycleRequested && frameCount != 0) {
                frameCount = 0;
            }
            if (frameCount == 0) {
                if (decodingBitmap != null) {
                    decodingBitmap.recycle();
                    decodingBitmap = null;
                }
            } else {
                // decodingBitmap is not cleared here, so later decode runs skip allocation and
                // reuse the same object that nextBitmap now refers to.
                pendingDecode = null;
                nextBitmap = decodingBitmap;
                nextShader = decodingShader;
                // A timestamp lower than the previous one resets the base to 0. For example,
                // timestamps 100 then 160 give a delay of 60, and 900 then 100 give 100; equal
                // timestamps keep the old delay.
                if (frameSize[2] < previousTimestamp) {
                    previousTimestamp = 0;
                }
                if (frameSize[2] - previousTimestamp != 0) {
                    frameDelay = frameSize[2] - previousTimestamp;
                }
                previousTimestamp = frameSize[2];

                if (parentView != null) {
                    parentView.invalidate();
                } else if (attachedView != null) {
                    attachedView.invalidate();
                }
            }
        }
    };

    @Override
    public int getMinimumHeight() {
        return sizeKnown ? frameSize[1] : UiUtils.dp(100);
    }

    @Override
    public int getMinimumWidth() {
        return sizeKnown ? frameSize[0] : UiUtils.dp(100);
    }

    private final Runnable invalidateTask =new Runnable() {
        @Override
        public void run() {
            // Same view preference as invalidateRunnable; start posts this one.
            if (parentView != null) {
                parentView.invalidate();
            } else if (attachedView != null) {
                attachedView.invalidate();
            }
        }
    };

    public Bitmap getCurrentBitmap() {
        // Before the first swap, the waiting next frame is returned.
        return currentBitmap != null ? currentBitmap : nextBitmap;
    }

    public void setRoundRadius(int r) {
        roundRadius = r;
        Paint paint = getPaint();
        // setFlags replaces every paint flag with anti-aliasing; the shader itself is created
        // lazily in draw.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public boolean isFrameReady() {
        return frameCount != 0 && (currentBitmap != null || nextBitmap != null);
    }

    /**
     * The copy shares the file and the width and height but no frames, timestamp or running state,
     * and its size counts as unknown until its first decode.
     */
    public AnimatedBitmapDrawable copy() {
        AnimatedBitmapDrawable drawable = new AnimatedBitmapDrawable(file, false);
        drawable.frameSize[0] = frameSize[0];
        drawable.frameSize[1] = frameSize[1];
        return drawable;
    }
}
