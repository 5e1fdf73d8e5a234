package com.google.mediapipe.tasks.components.containers;

/**
 * Stand-in for MediaPipe's landmark: x and y as fractions of the image's width and height.
 */
public class NormalizedLandmark {
    private final float x;
    private final float y;

    public NormalizedLandmark(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
