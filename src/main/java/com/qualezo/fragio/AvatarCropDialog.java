/*
 * Shows a full-screen dialog where the user pans and pinches a photo under a circular window, then
 * crops the square behind that window and hands back the path of the saved result. show builds the
 * layout and wires the buttons, and CropView decodes a preview off the main thread, keeps the
 * photo covering the window and reports the selection as fractions of the photo. Apply stays
 * disabled until the preview arrives. A click reads those fractions on the main thread, then
 * decodes a larger copy on the executor, crops it, caps it at 1080 pixels and saves it. The
 * listener is called on the main thread with onCropped or onCancelled.
 */
package com.qualezo.fragio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;

/** Full-screen pan/zoom cropper for the account avatar. */
public final class AvatarCropDialog {

    /**
     * Both callbacks arrive on the main thread; onCancelled also covers a back press, the cancel
     * button, and a crop that throws or yields no decoded photo.
     */
    public interface Listener {
        /** The cropped, square avatar was written to {@code croppedPath}. */
        void onCropped(@NonNull String croppedPath);

        void onCancelled();
    }

    private AvatarCropDialog() {
    }

    /**
     * Call on the main thread, since it creates views and shows the dialog.
     */
    public static void show(@NonNull Activity activity, @NonNull ExecutorService io,
                     @NonNull String sourcePath, @NonNull Listener listener) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        CropView crop = new CropView(activity, io, sourcePath);
        // -1 is MATCH_PARENT, so the crop canvas fills the root and the labels and buttons added
        // later are layered above it.
        root.addView(crop, new FrameLayout.LayoutParams(-1, -1));

        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.avatar_crop_title));
        title.setTextSize(18);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(FragioTypography.semibold(activity));
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, dp(activity, 52), Gravity.TOP);
        titleParams.topMargin = dp(activity, 28);
        root.addView(title, titleParams);

        TextView hint = new TextView(activity);
        hint.setText(activity.getString(R.string.avatar_crop_hint));
        hint.setTextSize(13);
        hint.setTextColor(0xB3FFFFFF);
        hint.setGravity(Gravity.CENTER);
        hint.setTypeface(FragioTypography.body(activity));
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-1, dp(activity, 40), Gravity.TOP);
        hintParams.topMargin = dp(activity, 76);
        root.addView(hint, hintParams);

        TextView cancel = new TextView(activity);
        cancel.setText(activity.getString(R.string.cancel));
        cancel.setTextSize(15);
        cancel.setTextColor(0xCCFFFFFF);
        cancel.setGravity(Gravity.CENTER);
        cancel.setTypeface(FragioTypography.body(activity));
        cancel.setPadding(dp(activity, 24), dp(activity, 14), dp(activity, 24), dp(activity, 14));

        TextView apply = new TextView(activity);
        apply.setText(activity.getString(R.string.avatar_crop_apply));
        apply.setTextSize(15);
        apply.setTextColor(Color.WHITE);
        apply.setGravity(Gravity.CENTER);
        apply.setTypeface(FragioTypography.semibold(activity));
        apply.setPadding(dp(activity, 24), dp(activity, 14), dp(activity, 24), dp(activity, 14));
        // Apply stays disabled and dimmed until CropView has a photo, so a click cannot read the
        // region before the preview exists.
        apply.setEnabled(false);
        apply.setAlpha(0.5f);
        // onReady runs this at once if the preview is already loaded, otherwise when setPhoto
        // installs it; either way on the main thread.
        crop.onReady(() -> {
            apply.setEnabled(true);
            apply.setAlpha(1f);
        });

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(cancel);
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(-2, -2);
        applyParams.leftMargin = dp(activity, 24);
        buttons.addView(apply, applyParams);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(-1, dp(activity, 64), Gravity.BOTTOM);
        buttonParams.bottomMargin = dp(activity, 24);
        root.addView(buttons, buttonParams);

        cancel.setOnClickListener(v -> {
            // dismiss does not trigger the OnCancelListener set below, so onCancelled is reported
            // only once on this path.
            dialog.dismiss();
            listener.onCancelled();
        });
        apply.setOnClickListener(v -> {
            // The region is read before dismissing and on the main thread, where the view's fields
            // are changed.
            float[] region = crop.cropRegion();
            dialog.dismiss();
            io.execute(() -> {
                String cropped = null;
                try {
                    // The region is in fractions of the displayed photo, so it maps onto this
                    // larger decode by scaling with this bitmap's own width and height.
                    Bitmap source = PhotoStorage.thumbnail(sourcePath, 1600);
                    if (source != null) {
                        int w = source.getWidth();
                        int h = source.getHeight();
                        // Side is held between 8 pixels and the shorter edge, then x and y are
                        // clamped so the square lies inside the bitmap. Example: w=1200, h=1600
                        // and region {0.25, 0.1, 0.5} give side 600, x 300, y 160.
                        int side = Math.min(Math.max(8, Math.round(region[2] * w)), Math.min(w, h));
                        int x = Math.max(0, Math.min(w - side, Math.round(region[0] * w)));
                        int y = Math.max(0, Math.min(h - side, Math.round(region[1] * h)));
                        Bitmap square = Bitmap.createBitmap(source, x, y, side, side);
                        // Squares wider than 1080 pixels are scaled down to 1080; smaller ones are
                        // saved at their own size.
                        Bitmap output = side > 1080
                                ? Bitmap.createScaledBitmap(square, 1080, 1080, true) : square;
                        // The intermediate square is recycled only when scaling produced a
                        // separate bitmap, since otherwise it is the output still to be saved.
                        if (output != square) {
                            square.recycle();
                        }
                        cropped = PhotoStorage.saveBitmap(activity, output);
                        output.recycle();
                        source.recycle();
                    }
                } catch (Exception ignored) {
                    // A failed crop is reported as a cancellation below.
                }
                // Copied into a final local so the UI-thread lambda can capture it.
                final String result = cropped;
                activity.runOnUiThread(() -> {
                    if (result != null) {
                        listener.onCropped(result);
                    } else {
                        listener.onCancelled();
                    }
                });
            });
        });

        dialog.setCancelable(true);
        // A back press cancels the dialog and reports onCancelled through this listener.
        dialog.setOnCancelListener(d -> listener.onCancelled());
        dialog.setContentView(root);
        dialog.show();
    }

    private static int dp(@NonNull Activity activity, int value) {
        // Converts density-independent pixels to device pixels, rounded to the nearest whole
        // pixel.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** The crop canvas: pan with one finger, pinch to zoom. No fling, no physics. */
    private static final class CropView extends View {
        private final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint scrim = new Paint();
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mask = new Path();
        private final RectF bounds = new RectF();
        private final ScaleGestureDetector scaling;
        private Bitmap photo;
        private float cover = 1f; // Scale that fills the crop window at zoom 1.
        private float zoom = 1f;
        /**
         * View-space center of the drawn photo; clamp keeps it where the photo covers the window.
         */
        private float centerX, centerY;
        /**
         * Crop circle diameter in pixels, 0 until reset runs after layout; clamp does nothing
         * while it is 0.
         */
        private int diameter;
        /**
         * Last pointer position, so each move pans by the change since the previous event.
         */
        private float lastX, lastY;
        /**
         * Callback from onReady, run when setPhoto installs the preview.
         */
        private Runnable ready;
        private final Activity activity;
        private final ExecutorService io;
        private final String path;

        CropView(@NonNull Activity activity, @NonNull ExecutorService io, @NonNull String path) {
            super(activity);
            this.activity = activity;
            this.io = io;
            this.path = path;
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(dp(1.5f));
            ring.setColor(0x66FFFFFF);
            scaling = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(@NonNull ScaleGestureDetector detector) {
                            // Zoom multiplies by each gesture step and stays between 1 and 6; at 1
                            // the photo just covers the window, so it cannot shrink below that.
                            // clamp then pulls the center back if zooming out opened a gap.
                            zoom = Math.max(1f, Math.min(6f, zoom * detector.getScaleFactor()));
                            clamp();
                            invalidate();
                            return true;
                        }
                    });
            io.execute(() -> {
                // The preview is decoded at 1080 on the executor; the crop later decodes again at
                // 1600.
                Bitmap decoded = PhotoStorage.thumbnail(path, 1080);
                // post waits for the view to be attached, so a decode that is done before the
                // dialog's first layout is not dropped.
                post(() -> {
                    // A decode that finishes after the dialog has closed is dropped here.
                    if (decoded != null && isAttachedToWindow()) {
                        setPhoto(decoded);
                    }
                });
            });
        }

        void onReady(@NonNull Runnable runnable) {
            ready = runnable;
            if (photo != null) {
                runnable.run();
            }
        }

        private void setPhoto(@NonNull Bitmap bitmap) {
            photo = bitmap;
            // Before the first layout the size is 0, so the fit is left to onSizeChanged after
            // requestLayout.
            if (getWidth() > 0 && getHeight() > 0) {
                reset();
            } else {
                requestLayout();
            }
            invalidate();
            if (ready != null) {
                ready.run();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A resize recomputes the window and resets zoom and position; before the photo
            // arrives there is nothing to fit.
            if (photo != null) {
                reset();
            }
        }

        private void reset() {
            // The circle spans the shorter view edge minus 56dp, but is never below 96dp. cover
            // takes the larger ratio so the photo's shorter side spans the circle: diameter 900
            // and a 1080x720 photo give max(0.83, 1.25) = 1.25, drawn at 1350x900.
            diameter = Math.max(dp(96f), Math.min(getWidth(), getHeight()) - dp(56f));
            cover = Math.max(diameter / (float) photo.getWidth(), diameter / (float) photo.getHeight());
            zoom = 1f;
            centerX = getWidth() / 2f;
            centerY = getHeight() / 2f;
            clamp();
        }

        /** The photo must always cover the crop window: clamp so no gap can show. */
        private void clamp() {
            if (photo == null || diameter == 0) {
                return;
            }
            float scale = cover * zoom;
            float halfW = photo.getWidth() * scale / 2f;
            float halfH = photo.getHeight() * scale / 2f;
            float left = getWidth() / 2f - diameter / 2f;
            float top = getHeight() / 2f - diameter / 2f;
            float right = getWidth() / 2f + diameter / 2f;
            float bottom = getHeight() / 2f + diameter / 2f;
            // Each center coordinate is held between far edge minus half-size and near edge plus
            // half-size, so the photo edges stay outside the circle's square. Example: width 1000,
            // diameter 900 gives left 50 and right 950; with halfW 675 the center stays within 275
            // to 725.
            centerX = Math.min(left + halfW, Math.max(right - halfW, centerX));
            centerY = Math.min(top + halfH, Math.max(bottom - halfH, centerY));
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            if (photo == null) {
                return;
            }
            float scale = cover * zoom;
            float drawnW = photo.getWidth() * scale;
            float drawnH = photo.getHeight() * scale;
            // The bitmap is scaled into this rect on every frame; bounds and mask are reused
            // fields so drawing allocates nothing.
            bounds.set(centerX - drawnW / 2f, centerY - drawnH / 2f,
                    centerX + drawnW / 2f, centerY + drawnH / 2f);
            canvas.drawBitmap(photo, null, bounds, image);
            mask.reset();
            // Even-odd fill turns the circle into a hole in the full-view rectangle, so the scrim
            // darkens only outside the crop window.
            mask.setFillType(Path.FillType.EVEN_ODD);
            mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mask.addCircle(getWidth() / 2f, getHeight() / 2f, diameter / 2f, Path.Direction.CW);
            scrim.setColor(0x99000000);
            canvas.drawPath(mask, scrim);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, diameter / 2f, ring);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            // Every event goes to the scale detector first, so pinches are tracked even when
            // panning is skipped.
            scaling.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Pans only with one finger and no pinch running, so a pinch does not also
                    // drag the photo; the last position is updated either way so panning resumes
                    // without a jump.
                    if (!scaling.isInProgress() && event.getPointerCount() == 1 && photo != null) {
                        centerX += event.getX() - lastX;
                        centerY += event.getY() - lastY;
                        clamp();
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // Panning goes on from the finger that stays down, not the one lifted.
                    int stays = event.getActionIndex() == 0 ? 1 : 0;
                    // With two fingers, lifting index 0 leaves index 1, and lifting any other
                    // leaves index 0.
                    lastX = event.getX(stays);
                    lastY = event.getY(stays);
                    return true;
                default:
                    return true;
            }
        }

        /** Normalized {x, y, side} of the square region currently under the circle. */
        float[] cropRegion() {
            // The window's top-left minus the photo's drawn top-left, divided by the drawn size,
            // gives the offset as a fraction of the photo; side is the diameter over the drawn
            // width. Example: drawn 1350x900 at left -175, window left 50, diameter 900 gives x
            // 225/1350 ≈ 0.167 and side ≈ 0.667.
            float scale = cover * zoom;
            float drawnW = photo.getWidth() * scale;
            float drawnH = photo.getHeight() * scale;
            float left = getWidth() / 2f - diameter / 2f;
            float top = getHeight() / 2f - diameter / 2f;
            float imageLeft = centerX - drawnW / 2f;
            float imageTop = centerY - drawnH / 2f;
            return new float[]{
                    (left - imageLeft) / drawnW,
                    (top - imageTop) / drawnH,
                    diameter / drawnW,
            };
        }

        private int dp(float value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }
}
