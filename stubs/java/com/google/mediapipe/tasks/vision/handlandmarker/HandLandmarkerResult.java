/*
 * Holds handedness and landmarks only; MediaPipe's result also has world landmarks and a
 * timestamp.
 */
package com.google.mediapipe.tasks.vision.handlandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

/**
 * Stand-in for MediaPipe's hand landmarker result: one list entry per hand found.
 */
public class HandLandmarkerResult {
    private final List<List<Category>> handednesses;
    private final List<List<NormalizedLandmark>> landmarks;

    HandLandmarkerResult(List<List<Category>> handednesses, List<List<NormalizedLandmark>> landmarks) {
        this.handednesses = handednesses;
        this.landmarks = landmarks;
    }

    public List<List<Category>> handednesses() {
        return handednesses;
    }

    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }
}
