package com.garvodor.palm;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult;

import java.util.List;

public class HandProcessor {

    /**
     * Stays null if construction fails or after close(); processImage checks it before every
     * detection.
     */
    private HandLandmarker handLandmarker;

    /**
     * Constructor that initializes the HandLandmarker.
     *
     * @param context The context required to load the model.
     */
    public HandProcessor(Context context) {
        // Failures are only logged, so a missing model asset leaves an instance whose processImage
        // always reports status 0.
        try {
            // Specify the path to the hand_landmarker.task file in the assets folder
            BaseOptions baseOptions = BaseOptions.builder()
                    .setModelAssetPath("hand_landmarker.task")
                    .build();

            // Create the HandLandmarkerOptions and initialize the HandLandmarker
            HandLandmarker.HandLandmarkerOptions options = HandLandmarker.HandLandmarkerOptions.builder()
                    .setBaseOptions(baseOptions)
                    .setNumHands(1)
                    .setMinHandDetectionConfidence(0.5f)
                    .setMinTrackingConfidence(0.5f)
                    .build();

            // Initialize the HandLandmarker with the config options
            handLandmarker = HandLandmarker.createFromOptions(context, options);

            Log.d("HandProcessor", "HandLandmarker initialized successfully.");
        } catch (Exception e) {
            Log.e("HandProcessor", "Error initializing HandLandmarker: " + e.getMessage());
        }
    }

    /**
     * Process the input bitmap and return a JSObject that contains information
     * about the to be returned data and status.
     *
     * @param inputBitmap The bitmap to process.
     * @return JSObject containing the message, status, and handType if successful.
     */
    public JSObject processImage(Bitmap inputBitmap) {

        // Defaults mean failure: status 1 and a non-empty handType are set only on the success
        // path.
        JSObject ret = new JSObject();
        ret.put("message", "");
        ret.put("status", 0);
        ret.put("handType", "");

        // Ensure HandLandmarker is initialized before processing
        if (handLandmarker == null) {
            Log.e("HandProcessor", "HandLandmarker is not initialized.");
            ret.put("status", 0);
            ret.put("message", "HandLandmarker is not initialized");

            return ret;
        }

        // Any detection or indexing exception becomes a status 0 result carrying the exception
        // message.
        try {
            // Create an MPImage from the bitmap
            MPImage mpImage = new BitmapImageBuilder(inputBitmap).build();

            // Run hand landmark detection
            HandLandmarkerResult result = handLandmarker.detect(mpImage);

            if (result.handednesses().isEmpty() || result.landmarks().isEmpty()) {
                ret.put("message", "Palm too close. Keep 10cm from sensor.");
                ret.put("status", 0);

                return ret;
            }

            // Get the hand type (Left or Right)
            List<Category> categories = result.handednesses().get(0);
            // With setNumHands(1), index 0 is the only hand; its first category supplies the
            // handedness label.
            Category category = categories.get(0);
            String handType = category.categoryName(); // "Left" or "Right"

            // Logic to detect if the palm is too close:
            // Get landmarks for the palm (wrist and middle finger tip)
            List<NormalizedLandmark> landmarks = result.landmarks().get(0);
            // MediaPipe hand landmarks use index 0 for the wrist and 12 for the middle finger tip.
            NormalizedLandmark wrist = landmarks.get(0);
            NormalizedLandmark middleFingerTip = landmarks.get(12); // Middle finger tip

            // Calculate the Euclidean distance between the wrist and middle finger tip
            float dx = middleFingerTip.x() - wrist.x();
            float dy = middleFingerTip.y() - wrist.y();
            double palmHeight = Math.sqrt(dx * dx + dy * dy);

            // Convert the normalized coordinates to pixel values
            int imageHeight = inputBitmap.getHeight();
            int imageWidth = inputBitmap.getWidth();
            // The normalized distance is scaled by the image diagonal, e.g. 0.5 on a 640x480 image
            // gives 0.5 * 800 = 400 pixels.
            double pixelDistance = palmHeight * Math.sqrt(imageWidth * imageWidth + imageHeight * imageHeight);

            Log.d("HandProcessor", "Palm height in pixels: " + pixelDistance);

            // Check if palm height is within the acceptable range
            if (pixelDistance > 770) {
                ret.put("status", 0);
                ret.put("message", "Palm too close. Keep 10cm from sensor.");

                return ret;
            } else {
                ret.put("message", "success");
                ret.put("status", 1);
                ret.put("handType", handType);

                return ret;
            }

        } catch (Exception e) {
            Log.e("HandProcessor", "Error processing image: " + e.getMessage());

            ret.put("message", "Error processing image: " + e.getMessage());
            ret.put("status", 0);
            ret.put("handType", "");

            return ret;
        }
    }

    /**
     * Close the HandLandmarker to release resources.
     */
    public void close() {
        if (handLandmarker != null) {
            handLandmarker.close();
            // Nulling makes a later processImage return the not-initialized result instead of
            // using a closed landmarker.
            handLandmarker = null;
        }
    }
}
