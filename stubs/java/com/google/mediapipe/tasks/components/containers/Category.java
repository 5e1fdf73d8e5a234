package com.google.mediapipe.tasks.components.containers;

/**
 * Stand-in for MediaPipe's classification category: here the handedness, "Left" or "Right".
 */
public class Category {
    private final String categoryName;

    public Category(String categoryName) {
        this.categoryName = categoryName;
    }

    public String categoryName() {
        return categoryName;
    }
}
