package com.galritia.device;

/**
 * What JXPalmInstance reports of one extraction: the native result code, and on success the
 * qualities, the palm's four corners (x, y pairs) and the templates.
 */
public class JXPalmExtractResult {
    public int result;
    public int imageQuality;
    public int templateQuality;
    public int[] rect;
    public byte[] verTemplate;
    public byte[] preRegTemplate;
}
