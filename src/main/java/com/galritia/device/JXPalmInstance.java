/*
 * Exposes the native PalmDevice library to Java for device calls, template extraction, template
 * storage and matching. The extraction and ROI wrappers are synchronized on the class because the
 * natives write into shared static buffers (rawTemplate, verTemplate, quality, palmRect). Each
 * wrapper copies what it needs into a new JXPalmExtractResult, so callers never hold those
 * buffers.
 */
package com.galritia.device;

public class JXPalmInstance {
    static {
        // Runs once, on first use of the class; if the library cannot be loaded, that first use
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("PalmDevice");

    }

    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;
    /**
     * Byte sizes of the native template outputs; the raw and verification scratch buffers below
     * are sized from them.
     */
    public static final int PV_RAW_FEAT_SIZE = 102400;
    public static final int PV_REG_FEAT_SIZE = 10240;
    public static final int PV_VER_FEAT_SIZE = 40960;

    public static native String getVersion();

    public static native int init();

    public static synchronized int setPalmParameter(int code, byte[] value, int[] size) {
        return setParameter(code, value, size);
    }

    private static native int setParameter(int code, byte[] value, int[] size);

    /**
     * Scratch outputs shared by every synchronized wrapper; their contents mean something only
     * right after the call that filled them.
     */
    private static byte[] rawTemplate = new byte[PV_RAW_FEAT_SIZE];
    private static byte[] verTemplate = new byte[PV_VER_FEAT_SIZE];
    private static int[] quality = new int[1];
    private static int[] palmRect = new int[8];

    public synchronized static int getDistance() {
        return getPalmDistance();
    }

    private static native int getPalmDistance();

    public synchronized static int captureImage(byte[] image) {
        return capture(image);
    }

    private static native int capture(byte[] image);


    /**
     * The capture thread uses this to turn the device's 480x640 frame into a new buffer of the
     * same size; it is not synchronized.
     */
    public static native int rotate(byte[] source, byte[] rotated);

    /**
     * The rawTemplate parameter is the input image and hides the static buffer, which is why the
     * static one is named through JXPalmInstance.
     */
    public synchronized static JXPalmExtractResult extract(byte[] rawTemplate, int type) {
        JXPalmExtractResult result = new JXPalmExtractResult();
        int rtv = extract(rawTemplate, type, JXPalmInstance.rawTemplate, verTemplate, quality, palmRect);
        result.result = rtv;
        if (rtv != 0) {
            return result;
        }
        result.templateQuality = quality[0];
        result.rect = new int[8];
        System.arraycopy(palmRect, 0, result.rect, 0, 8);
        result.verTemplate = new byte[PV_VER_FEAT_SIZE];
        // For type 0, the raw template is copied out before a second pass with type 1 on the same
        // image refills verTemplate.
        if (type == 0) {
            result.preRegTemplate = new byte[PV_RAW_FEAT_SIZE];
            System.arraycopy(JXPalmInstance.rawTemplate, 0, result.preRegTemplate, 0, PV_RAW_FEAT_SIZE);
            // This pass also overwrites quality and palmRect, but the result has already copied
            // them; its return code is not stored.
            extract(rawTemplate, 1, JXPalmInstance.rawTemplate, verTemplate, quality, palmRect);
        }
        // For type 0 this copies the verification template from the type 1 pass, not from the
        // first call.
        System.arraycopy(verTemplate, 0, result.verTemplate, 0, PV_VER_FEAT_SIZE);
        return result;
    }

    public static native int captureAndTemplate(byte[] rawImage, int type, byte[] rawTemplate, byte[] verTemplate, int[] quality, int[] palmRect);

    public static native int extract(byte[] rawImage, int type, byte[] rawTemplate, byte[] verTemplate, int[] quality, int[] palmRect);

    public synchronized static JXPalmExtractResult getROI(byte[] rawImage) {
        JXPalmExtractResult result = new JXPalmExtractResult();
        int rtv = getROI(rawImage, quality, palmRect);
        result.result = rtv;
        if (rtv != 0) {
            return result;
        }
        // Here the quality goes into imageQuality, whereas extract fills templateQuality.
        result.imageQuality = quality[0];
        result.rect = new int[8];
        System.arraycopy(palmRect, 0, result.rect, 0, 8);
        return result;
    }

    public static native int getROI(byte[] rawImage, int[] imageQuality, int[] rect);

    /**
     * Works on the shared verTemplate buffer. The quality and rect copied are whatever the last
     * native call left in quality and palmRect.
     */
    public synchronized static JXPalmExtractResult extractFromROI(int type) {
        JXPalmExtractResult result = new JXPalmExtractResult();
        int rtv = extractFromROI(verTemplate, type);
        result.result = rtv;
        if (rtv != 0) {
            return result;
        }
        result.imageQuality = quality[0];
        result.rect = new int[8];
        System.arraycopy(palmRect, 0, result.rect, 0, 8);
        result.verTemplate = new byte[PV_VER_FEAT_SIZE];
        System.arraycopy(verTemplate, 0, result.verTemplate, 0, PV_VER_FEAT_SIZE);
        return result;
    }

    public static native int extractFromROI(byte[] verTemplate, int type);


    public static native int palmCount();

    public static native int clearPalms();

    public static native int addPalm(String name, byte[] verTemplate);

    public static native int delPalm(String name);

    public static native int match(byte[] verTemplate, String[] result);

    public static native int fastMatch(byte[] verTemplate, String[] result);

    public static native int sliceMatch(byte[] verTemplate, String[] name, int sliceCount, int sliceIndex);

    public static native int verify(byte[] verTemplateA, byte[] verTemplateB, int[] score);

    public static native int mergeTemplates(byte[] preRegTemplates, int count, byte[] regTemplate);

    public static native int deInit();

    /**
     * Returns null for any nonzero native code; unlike captureImage, this method does not take the
     * class lock.
     */
    public static byte[] capture() {
        byte[] image = new byte[WIDTH * HEIGHT];
        int ec = capture(image);
        if (ec != 0) {
            return null;
        } else {
            return image;
        }
    }
}
