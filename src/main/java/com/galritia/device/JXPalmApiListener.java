package com.galritia.device;

/**
 * Callbacks that JXPalmApi and its work thread report to the caller that set the listener.
 */
public interface JXPalmApiListener {
    void onCapture(int result, byte[] palmImage);

    void onException();

    void onDistance(float distance);

    void onFeatureInfo(int result, int imageQuality, int templateQuality, int[] rect);

    void onMatch(int result, byte[] verTemplate, byte[] palmImage);

    void onImageRegistered(int result, int index, byte[] palmImage, int[] rect);

    void onEnroll(int result, int progress, byte[] verTemplate, byte[] regTemplate);
}
