/*
 * Stand-in for the vendor's native palm library libPalmDevice, which cannot be had here; real
 * palm-vein recognition would outgrow its callers. It implements the JNI natives of
 * com.galritia.device.JXPalmInstance that the SDK's Java code reaches, and works from its input:
 *
 * - The palm is the bright region of the 480x640 infrared frame: the pixels above the midpoint
 *   of the frame's darkest and brightest values. A frame with less contrast than 40, or a region
 *   under 1% of the frame, has no palm (-4).
 * - Quality = size score (400 x the region's share of the frame, at most 100) + contrast score
 *   (the region's mean minus the background's, x 100 / 128, at most 100).
 * - rect holds the four corners of the region's box as x, y pairs.
 * - A template holds a tag, the quality and a feature: the palm's box resampled to 64x64 over
 *   the palm alone (each row from its first to its last bright pixel, so its dark lines count),
 *   centred and scaled. Two templates score their correlation x 100 (below 0 counts as 0).
 * - Raw (pre-registration) templates are made for type 0 only; mergeTemplates averages them into
 *   the registration template. The palm table keeps features by name; match, fastMatch and
 *   sliceMatch return the best score of at least the threshold (70, parameter code 1) with its
 *   name, or 0 and no name.
 * - getPalmDistance, capture and captureAndTemplate read the sensor through the connection that
 *   the SDK's JXPalmDevice opened (JXPalmDevice.getInstance(): isConnected, getDistance,
 *   capture(byte[], int)). getPalmDistance gives the device's distance, or -1 when no device is
 *   open. capture fills the 480x640 frame and returns 0, -1 when no device is open, or -2 when
 *   the read fails. captureAndTemplate captures as capture does, turns rawImage in place as
 *   rotate does (as the SDK's capture thread turns each frame before handing it on), then
 *   extracts from the turned frame.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define W 480
#define H 640
#define RAW_SIZE 102400
#define VER_SIZE 40960
#define REG_SIZE 10240
#define GRID 64
#define FEAT (GRID * GRID)
#define HEADER 8
#define NO_PALM (-4)
#define PARAM_MATCH_THRESHOLD 1

typedef struct {
    char *name;
    signed char feat[FEAT];
} Palm;

static Palm *palms = NULL;
static int palmTotal = 0;
static int threshold = 70;
static signed char roi[FEAT];
static int haveRoi = 0;
static int roiQuality = 0;

static const char TAG_RAW[4] = {'J', 'X', 'R', '1'};
static const char TAG_VER[4] = {'J', 'X', 'V', '1'};
static const char TAG_REG[4] = {'J', 'X', 'G', '1'};

/* Finds the palm in a frame; fills feat, quality and rect. Returns 0 or NO_PALM. */
static int locate(const unsigned char *img, signed char *feat, int *quality, int *rect) {
    int lo = 255, hi = 0;
    for (int i = 0; i < W * H; i++) {
        if (img[i] < lo) lo = img[i];
        if (img[i] > hi) hi = img[i];
    }
    if (hi - lo < 40) return NO_PALM;
    int cut = (lo + hi) / 2, x0 = W, y0 = H, x1 = -1, y1 = -1;
    long area = 0, inSum = 0, outSum = 0;
    for (int y = 0; y < H; y++) {
        for (int x = 0; x < W; x++) {
            int v = img[y * W + x];
            if (v > cut) {
                area++;
                inSum += v;
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            } else {
                outSum += v;
            }
        }
    }
    if (area < W * H / 100) return NO_PALM;
    int size = (int) (400 * area / (W * H));
    int contrast = (int) ((inSum / area - outSum / (W * H - area)) * 100 / 128);
    *quality = (size > 100 ? 100 : size) + (contrast > 100 ? 100 : contrast);
    int corners[8] = {x0, y0, x1, y0, x1, y1, x0, y1};
    memcpy(rect, corners, sizeof(corners));

    /* Each row of the palm spans from its first to its last bright pixel, dark lines included. */
    int rs[H], re[H];
    for (int y = y0; y <= y1; y++) {
        rs[y] = x1 + 1;
        re[y] = x0 - 1;
        for (int x = x0; x <= x1; x++) {
            if (img[y * W + x] > cut) {
                if (x < rs[y]) rs[y] = x;
                re[y] = x;
            }
        }
    }
    double cells[FEAT], mean = 0, var = 0;
    int used[FEAT], usedCount = 0;
    int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
    for (int gy = 0; gy < GRID; gy++) {
        for (int gx = 0; gx < GRID; gx++) {
            int sx = x0 + gx * bw / GRID, ex = x0 + (gx + 1) * bw / GRID;
            int sy = y0 + gy * bh / GRID, ey = y0 + (gy + 1) * bh / GRID;
            if (ex <= sx) ex = sx + 1;
            if (ey <= sy) ey = sy + 1;
            double sum = 0;
            int n = 0;
            for (int y = sy; y < ey; y++)
                for (int x = sx; x < ex; x++)
                    if (x >= rs[y] && x <= re[y]) {
                        sum += img[y * W + x];
                        n++;
                    }
            int i = gy * GRID + gx;
            used[i] = n > 0;
            cells[i] = n > 0 ? sum / n : 0;
            mean += cells[i];
            usedCount += used[i];
        }
    }
    mean /= usedCount;
    for (int i = 0; i < FEAT; i++)
        if (used[i]) var += (cells[i] - mean) * (cells[i] - mean);
    double sd = sqrt(var / usedCount) + 1e-9;
    for (int i = 0; i < FEAT; i++) {
        double v = used[i] ? (cells[i] - mean) * 40 / sd : 0;
        feat[i] = (signed char) (v > 127 ? 127 : v < -127 ? -127 : v);
    }
    return 0;
}

/* Correlation x 100 of two features over every step-th row and column, at least 0. */
static int score(const signed char *a, const signed char *b, int step) {
    double ab = 0, aa = 0, bb = 0;
    for (int y = 0; y < GRID; y += step) {
        for (int x = 0; x < GRID; x += step) {
            int i = y * GRID + x;
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
    }
    double c = ab / (sqrt(aa * bb) + 1e-9);
    return c > 0 ? (int) lround(c * 100) : 0;
}

static void writeTemplate(JNIEnv *env, jbyteArray out, const char *tag, int quality, const signed char *feat) {
    jbyte header[HEADER] = {tag[0], tag[1], tag[2], tag[3], (jbyte) quality, (jbyte) (quality >> 8), 0, 0};
    (*env)->SetByteArrayRegion(env, out, 0, HEADER, header);
    (*env)->SetByteArrayRegion(env, out, HEADER, FEAT, (const jbyte *) feat);
}

/* Reads the feature of a template at offset; returns 0, or -1 when it is no template. */
static int readTemplate(JNIEnv *env, jbyteArray in, int offset, signed char *feat) {
    jbyte header[HEADER];
    if (in == NULL || (*env)->GetArrayLength(env, in) < offset + HEADER + FEAT) return -1;
    (*env)->GetByteArrayRegion(env, in, offset, HEADER, header);
    if (memcmp(header, TAG_RAW, 4) && memcmp(header, TAG_VER, 4) && memcmp(header, TAG_REG, 4)) return -1;
    (*env)->GetByteArrayRegion(env, in, offset + HEADER, FEAT, (jbyte *) feat);
    return 0;
}

static void setName(JNIEnv *env, jobjectArray result, const char *name) {
    (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, name));
}

/* Best score of the palms [from, to); sets result[0] when it reaches the threshold. */
static int bestOf(JNIEnv *env, jbyteArray ver, jobjectArray result, int from, int to, int step) {
    signed char feat[FEAT];
    if (readTemplate(env, ver, 0, feat)) return -1;
    int best = -1, bestScore = 0;
    for (int i = from; i < to; i++) {
        int s = score(feat, palms[i].feat, step);
        if (s > bestScore) {
            bestScore = s;
            best = i;
        }
    }
    if (best < 0) return 0;
    bestScore = score(feat, palms[best].feat, 1);
    if (bestScore < threshold) return 0;
    setName(env, result, palms[best].name);
    return bestScore;
}

static int find(const char *name) {
    for (int i = 0; i < palmTotal; i++)
        if (strcmp(palms[i].name, name) == 0) return i;
    return -1;
}

static void clearAll(void) {
    for (int i = 0; i < palmTotal; i++) free(palms[i].name);
    free(palms);
    palms = NULL;
    palmTotal = 0;
}

#define FN(name) Java_com_galritia_device_JXPalmInstance_##name

JNIEXPORT jstring JNICALL FN(getVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "PalmDevice stand-in 1.0");
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass cls) {
    clearAll();
    haveRoi = 0;
    threshold = 70;
    return 0;
}

JNIEXPORT jint JNICALL FN(deInit)(JNIEnv *env, jclass cls) {
    clearAll();
    return 0;
}

/* Code 1 sets the match threshold from the first size[0] (1 to 4) bytes, little-endian. */
JNIEXPORT jint JNICALL FN(setParameter)(JNIEnv *env, jclass cls, jint code, jbyteArray value, jintArray size) {
    jint n;
    (*env)->GetIntArrayRegion(env, size, 0, 1, &n);
    if (code != PARAM_MATCH_THRESHOLD || n < 1 || n > 4 || (*env)->GetArrayLength(env, value) < n) return -1;
    jbyte bytes[4];
    (*env)->GetByteArrayRegion(env, value, 0, n, bytes);
    int v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | (unsigned char) bytes[i];
    threshold = v;
    return 0;
}

JNIEXPORT jint JNICALL FN(rotate)(JNIEnv *env, jclass cls, jbyteArray source, jbyteArray rotated) {
    jsize n = (*env)->GetArrayLength(env, source);
    jbyte *src = (*env)->GetByteArrayElements(env, source, NULL);
    jbyte *dst = malloc(n);
    for (jsize i = 0; i < n; i++) dst[i] = src[n - 1 - i];
    (*env)->ReleaseByteArrayElements(env, source, src, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, rotated, 0, n, dst);
    free(dst);
    return 0;
}

static int locateArray(JNIEnv *env, jbyteArray image, signed char *feat, int *quality, jintArray rect) {
    if ((*env)->GetArrayLength(env, image) < W * H) return -1;
    jbyte *img = (*env)->GetByteArrayElements(env, image, NULL);
    int corners[8];
    int rc = locate((const unsigned char *) img, feat, quality, corners);
    (*env)->ReleaseByteArrayElements(env, image, img, JNI_ABORT);
    if (rc == 0) (*env)->SetIntArrayRegion(env, rect, 0, 8, corners);
    return rc;
}

JNIEXPORT jint JNICALL FN(extract)(JNIEnv *env, jclass cls, jbyteArray rawImage, jint type, jbyteArray rawTemplate,
                                   jbyteArray verTemplate, jintArray quality, jintArray palmRect) {
    signed char feat[FEAT];
    int q;
    int rc = locateArray(env, rawImage, feat, &q, palmRect);
    if (rc) return rc;
    (*env)->SetIntArrayRegion(env, quality, 0, 1, &q);
    if (type == 0) writeTemplate(env, rawTemplate, TAG_RAW, q, feat);
    writeTemplate(env, verTemplate, TAG_VER, q, feat);
    return 0;
}

/* JXPalmDevice.getInstance(), or NULL when no device is open. */
static jobject openedDevice(JNIEnv *env, jclass *cls) {
    *cls = (*env)->FindClass(env, "com/galritia/device/JXPalmDevice");
    jmethodID get = (*env)->GetStaticMethodID(env, *cls, "getInstance", "()Lcom/galritia/device/JXPalmDevice;");
    jobject device = (*env)->CallStaticObjectMethod(env, *cls, get);
    jmethodID connected = (*env)->GetMethodID(env, *cls, "isConnected", "()Z");
    return (*env)->CallBooleanMethod(env, device, connected) ? device : NULL;
}

JNIEXPORT jint JNICALL FN(getPalmDistance)(JNIEnv *env, jclass cls) {
    jclass deviceClass;
    jobject device = openedDevice(env, &deviceClass);
    if (device == NULL) return -1;
    return (*env)->CallIntMethod(env, device, (*env)->GetMethodID(env, deviceClass, "getDistance", "()I"));
}

JNIEXPORT jint JNICALL FN(capture)(JNIEnv *env, jclass cls, jbyteArray image) {
    jclass deviceClass;
    jobject device = openedDevice(env, &deviceClass);
    if (device == NULL) return -1;
    if ((*env)->GetArrayLength(env, image) < W * H) return -2;
    jmethodID capture = (*env)->GetMethodID(env, deviceClass, "capture", "([BI)Lcom/galritia/device/JXPalmDevice$DEVICE_ERROR;");
    jobject error = (*env)->CallObjectMethod(env, device, capture, image, W * H);
    jclass errorClass = (*env)->FindClass(env, "com/galritia/device/JXPalmDevice$DEVICE_ERROR");
    jfieldID success = (*env)->GetStaticFieldID(env, errorClass, "SUCCESS", "Lcom/galritia/device/JXPalmDevice$DEVICE_ERROR;");
    return (*env)->IsSameObject(env, error, (*env)->GetStaticObjectField(env, errorClass, success)) ? 0 : -2;
}

JNIEXPORT jint JNICALL FN(captureAndTemplate)(JNIEnv *env, jclass cls, jbyteArray rawImage, jint type,
                                              jbyteArray rawTemplate, jbyteArray verTemplate, jintArray quality,
                                              jintArray palmRect) {
    int rc = FN(capture)(env, cls, rawImage);
    if (rc) return rc;
    FN(rotate)(env, cls, rawImage, rawImage);
    return FN(extract)(env, cls, rawImage, type, rawTemplate, verTemplate, quality, palmRect);
}

JNIEXPORT jint JNICALL FN(getROI)(JNIEnv *env, jclass cls, jbyteArray rawImage, jintArray imageQuality, jintArray rect) {
    int rc = locateArray(env, rawImage, roi, &roiQuality, rect);
    haveRoi = rc == 0;
    if (rc == 0) (*env)->SetIntArrayRegion(env, imageQuality, 0, 1, &roiQuality);
    return rc;
}

JNIEXPORT jint JNICALL FN(extractFromROI)(JNIEnv *env, jclass cls, jbyteArray verTemplate, jint type) {
    if (!haveRoi) return NO_PALM;
    writeTemplate(env, verTemplate, TAG_VER, roiQuality, roi);
    return 0;
}

JNIEXPORT jint JNICALL FN(verify)(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jintArray result) {
    signed char fa[FEAT], fb[FEAT];
    if (readTemplate(env, a, 0, fa) || readTemplate(env, b, 0, fb)) return -1;
    jint s = score(fa, fb, 1);
    (*env)->SetIntArrayRegion(env, result, 0, 1, &s);
    return 0;
}

JNIEXPORT jint JNICALL FN(mergeTemplates)(JNIEnv *env, jclass cls, jbyteArray templates, jint count, jbyteArray reg) {
    double sum[FEAT] = {0};
    signed char feat[FEAT];
    if (count < 1) return -1;
    for (int t = 0; t < count; t++) {
        if (readTemplate(env, templates, t * RAW_SIZE, feat)) return -1;
        for (int i = 0; i < FEAT; i++) sum[i] += feat[i];
    }
    for (int i = 0; i < FEAT; i++) feat[i] = (signed char) lround(sum[i] / count);
    writeTemplate(env, reg, TAG_REG, 0, feat);
    return 0;
}

JNIEXPORT jint JNICALL FN(addPalm)(JNIEnv *env, jclass cls, jstring name, jbyteArray tmpl) {
    signed char feat[FEAT];
    if (readTemplate(env, tmpl, 0, feat)) return -1;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int i = find(n);
    if (i < 0) {
        palms = realloc(palms, (palmTotal + 1) * sizeof(Palm));
        i = palmTotal++;
        palms[i].name = strdup(n);
    }
    memcpy(palms[i].feat, feat, FEAT);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return 0;
}

JNIEXPORT jint JNICALL FN(delPalm)(JNIEnv *env, jclass cls, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int i = find(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (i < 0) return -1;
    free(palms[i].name);
    memmove(&palms[i], &palms[i + 1], (palmTotal - i - 1) * sizeof(Palm));
    palmTotal--;
    return 0;
}

JNIEXPORT jint JNICALL FN(palmCount)(JNIEnv *env, jclass cls) {
    return palmTotal;
}

JNIEXPORT jint JNICALL FN(clearPalms)(JNIEnv *env, jclass cls) {
    clearAll();
    return 0;
}

JNIEXPORT jint JNICALL FN(match)(JNIEnv *env, jclass cls, jbyteArray ver, jobjectArray result) {
    return bestOf(env, ver, result, 0, palmTotal, 1);
}

/* Ranks the palms on every other row and column, then scores the best one in full. */
JNIEXPORT jint JNICALL FN(fastMatch)(JNIEnv *env, jclass cls, jbyteArray ver, jobjectArray result) {
    return bestOf(env, ver, result, 0, palmTotal, 2);
}

/* Slice sliceIndex of sliceCount contiguous slices of the table. */
JNIEXPORT jint JNICALL FN(sliceMatch)(JNIEnv *env, jclass cls, jbyteArray ver, jobjectArray result, jint sliceCount,
                                      jint sliceIndex) {
    if (sliceCount < 1 || sliceIndex < 0 || sliceIndex >= sliceCount) return -1;
    return bestOf(env, ver, result, palmTotal * sliceIndex / sliceCount, palmTotal * (sliceIndex + 1) / sliceCount, 1);
}
