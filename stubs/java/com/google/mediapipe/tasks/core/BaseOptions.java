package com.google.mediapipe.tasks.core;

/**
 * Stand-in for MediaPipe's task options. The stand-in hand landmarker reads no model, so the
 * model path is taken and not kept.
 */
public class BaseOptions {
    private BaseOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setModelAssetPath(String modelAssetPath) {
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions();
        }
    }
}
