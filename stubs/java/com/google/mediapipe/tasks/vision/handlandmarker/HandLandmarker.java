package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for MediaPipe's hand landmarker, which no registry here serves and whose model would
 * outgrow its callers. It reads no model: it finds the hand in the bitmap's own pixels.
 *
 * The background is the mean brightness of the four corner pixels; a hand pixel differs from it
 * by more than 40 (of 255). No hand pixel gives empty lists. Otherwise there is one hand, with 21
 * landmarks at the centre of the hand pixels' box, except 0 (the wrist) at the box's bottom centre
 * and 12 (the middle fingertip) at its top centre. Handedness: the thumb is on the side to which
 * the hand pixels of the box's lower half lie, on average, against those of its upper half; a
 * thumb on the image's right gives "Right", otherwise "Left".
 */
public class HandLandmarker {
    private static final int THRESHOLD = 40;
    private boolean closed = false;

    private HandLandmarker() {
    }

    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        return new HandLandmarker();
    }

    public HandLandmarkerResult detect(MPImage image) {
        if (closed) {
            throw new IllegalStateException("HandLandmarker is closed");
        }
        Bitmap bitmap = image.bitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int background = (brightness(px[0]) + brightness(px[w - 1]) + brightness(px[w * (h - 1)])
                + brightness(px[w * h - 1])) / 4;
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(brightness(px[y * w + x]) - background) > THRESHOLD) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) {
            return new HandLandmarkerResult(Collections.emptyList(), Collections.emptyList());
        }
        float centreX = (minX + maxX + 1) / 2f;
        int middleY = (minY + maxY) / 2;
        long[] sumX = new long[2], count = new long[2];
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (Math.abs(brightness(px[y * w + x]) - background) > THRESHOLD) {
                    int half = y > middleY ? 1 : 0;
                    sumX[half] += x;
                    count[half]++;
                }
            }
        }
        boolean thumbRight = count[0] > 0 && count[1] > 0 && sumX[1] * count[0] > sumX[0] * count[1];
        List<NormalizedLandmark> landmarks = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            float y = i == 0 ? maxY + 1 : i == 12 ? minY : (minY + maxY + 1) / 2f;
            landmarks.add(new NormalizedLandmark(centreX / w, y / h));
        }
        Category hand = new Category(thumbRight ? "Right" : "Left");
        return new HandLandmarkerResult(Collections.singletonList(Collections.singletonList(hand)),
                Collections.singletonList(landmarks));
    }

    public void close() {
        closed = true;
    }

    private static int brightness(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    public static class HandLandmarkerOptions {
        private HandLandmarkerOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setNumHands(int numHands) {
                return this;
            }

            public Builder setMinHandDetectionConfidence(float confidence) {
                return this;
            }

            public Builder setMinTrackingConfidence(float confidence) {
                return this;
            }

            public HandLandmarkerOptions build() {
                return new HandLandmarkerOptions();
            }
        }
    }
}
