/*
 * Drives a USB palm-vein scanner through the native JXPalmInstance library and the JXPalmDevice
 * connection. initialize opens both and creates a capture thread and an extraction thread, and
 * startCapture runs them. Frames reach palmCaptureListener from the capture thread, are handed to
 * the work thread for feature extraction, and results go out through the app's JXPalmApiListener.
 * deviceLock serializes setup, teardown, capture and enroll control. The db methods keep templates
 * in the native store under keys made of a user id and a palm index. Calls must run in order:
 * initialize, then startCapture; the quality and interval accessors also need initialize first,
 * because the work thread is created there.
 */
package com.galritia.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

public class JXPalmApi {

    public static int version_code = 1;
    public static String version_name = "1.0.7";
    /**
     * This is computed once at class load, for example "1.0.7\tbuild1", so later writes to the
     * public version fields do not change it.
     */
    private static final String SDK_Version = version_name + "\tbuild" + version_code;
    protected Object deviceLock = new Object();
    private JXPalmApiListener palmApiListener = null;
    private JXPalmApiWorkThread jxPalmApiWorkThread = null;
    private JXPalmCaptureThread jxPalmCaptureThread = null;
    private int m_Enroll_Image_quality = 100;
    private int m_Enroll_Template_quality = 40;
    /**
     * Counts the frames dropped since the last startCapture; palmCaptureListener drops frames
     * until it reaches 2.
     */
    private int mCaptureCount = 0;

    private boolean mInitialize = false;
    private boolean mCaptureStarted = false;
    /**
     * Joins the user id and palm index into one native key, for example "u1_@_0"; the identify
     * methods split on it and return only "u1".
     */
    private final String SPLIT_TAG = "_@_";

    public String getSDKVersion() {
        return SDK_Version;
    }

    /**
     * Before initialize there is no work thread, so startCapture forwards the stored listener
     * again once the threads exist.
     */
    public void setPalmApiListener(JXPalmApiListener listener) {
        palmApiListener = listener;
        if (jxPalmApiWorkThread != null) {
            jxPalmApiWorkThread.setPalmApiListener(listener);
        }
    }

    public int getImageWidth() {
        return JXPalmInstance.WIDTH;
    }

    public int getImageHeight() {
        return JXPalmInstance.HEIGHT;
    }

    public long getMinQuality() {
        // Before initialize this field is null, so the four quality and interval accessors work
        // only after initialize.
        return jxPalmApiWorkThread.getMinQuality();
    }

    public void setMinQuality(long minQuality) {
        jxPalmApiWorkThread.setMinQuality(minQuality);
    }

    public long getEnrollInterval() {
        return jxPalmApiWorkThread.getEnrollInterval();
    }

    public void setEnrollInterval(long enrollInterval) {
        jxPalmApiWorkThread.setEnrollInterval(enrollInterval);
    }

    public void setEnrollTimes(int times) {
        // The count is static, so it is shared by every work thread; beginEnroll reads it to size
        // the buffer, so a change applies from the next startEnroll.
        JXPalmApiWorkThread.setEnrollCnt(times);
    }

    public int getEnrollTimes(int times) {
        // Returns the static count shared with setEnrollTimes.
        return JXPalmApiWorkThread.getEnrollCnt();
    }

    /**
     * A repeat call returns 0 without reopening anything. Otherwise it makes new threads,
     * initializes the native library and opens the device, and returns the native init code, or
     * -501 if the device fails to open.
     */
    public int initialize(Context context, UsbDevice device) {
        synchronized (deviceLock) {
            Log.e("initialize", "mInitialize " + mInitialize);
            if (mInitialize)
                return 0;
            jxPalmApiWorkThread = new JXPalmApiWorkThread(this);
            jxPalmCaptureThread = new JXPalmCaptureThread();
            jxPalmCaptureThread.setPalmCaptureListener(palmCaptureListener);

            int ret = JXPalmInstance.init();
            Log.e("initialize", "JXPalmInstance init " + ret);

            // The device is opened even when native init failed; ret is checked only afterwards.
            JXPalmDevice.DEVICE_ERROR error = JXPalmDevice.getInstance().openDevice(context, device);
            if (error != JXPalmDevice.DEVICE_ERROR.SUCCESS) {
                return -501;
            }
            Log.e("initialize", "openDevice " + ret);

            // The flag is set only when native init returned 0 and the device opened, so a failed
            // attempt can be retried.
            if (ret == 0)
                mInitialize = true;
            return ret;
        }
    }

    /**
     * Cancels the capture threads first, as stopCapture does.
     */
    public void unInitialize() {
        synchronized (deviceLock) {
            // Java monitors are reentrant, so stopCapture's own lock on deviceLock does not block
            // while this method holds it.
            stopCapture();
            JXPalmDevice.getInstance().closeConnection();
            JXPalmInstance.deInit();
            mInitialize = false;
            mCaptureStarted = false;
            Log.e("unInitialize", "mInitialize " + mInitialize);
        }
    }

    public boolean startCapture() {
        // This flag is read outside the lock, before the lock is taken.
        if (!mInitialize)
            return false;
        synchronized (deviceLock) {
            Log.e("initialize", "startCapture " + mCaptureStarted);
            if (mCaptureStarted)
                return true;
            // Resetting the count makes the first two frames of every new capture run be dropped
            // again.
            mCaptureCount = 0;
            if (palmApiListener != null) {
                jxPalmApiWorkThread.setPalmApiListener(palmApiListener);
            }
            // The work thread also discards the first frame it receives, on top of the two dropped
            // here.
            jxPalmApiWorkThread.setFirstFrame(true);
            // Each start wraps the same Runnable objects in new threads; run() clears their cancel
            // flags, so capture can restart after stopCapture.
            new Thread(jxPalmApiWorkThread).start();
            new Thread(jxPalmCaptureThread).start();
            mCaptureStarted = true;
            return true;
        }
    }

    public void stopCapture() {
        if (!mCaptureStarted)
            return;
        synchronized (deviceLock) {
            if (jxPalmApiWorkThread != null) {
                // cancel on the work thread blocks for up to 5 seconds until its loop has ended.
                jxPalmApiWorkThread.cancel();
            }
            if (jxPalmCaptureThread != null) {
                jxPalmCaptureThread.cancel();
            }
            mCaptureStarted = false;
        }
    }

    public void startEnroll() {
        synchronized (deviceLock) {
            if (jxPalmApiWorkThread != null) {
                // This restarts enrollment from step 0, and any progress already made is
                // discarded.
                jxPalmApiWorkThread.beginEnroll();
            }
        }
    }

    public void cancelEnroll() {
        synchronized (deviceLock) {
            if (jxPalmApiWorkThread != null) {
                jxPalmApiWorkThread.cancelEnroll();
            }
        }
    }

    @Deprecated
    public void stopEnroll() {
        cancelEnroll();
    }

    public int verify(byte[] regTemplate, byte[] verTemplate) {
        // The native call fills up to five scores; only the first is returned on success, and any
        // non-zero native result gives -1.
        int[] score = new int[5];
        Log.e("verify", "start " + regTemplate + " " + verTemplate);
        int ret = JXPalmInstance.verify(regTemplate, verTemplate, score);
        Log.e("verify", "ret " + ret);
        if (0 == ret) {
            return score[0];
        }
        return -1;
    }

    public synchronized void dbAdd(String userId, int palmIndex, byte[] regTemplate) {
        // For user "u1" and palm 0 the key is "u1_@_0", so the same user can store several palms.
        String idAndIndex = userId + SPLIT_TAG + palmIndex;
        JXPalmInstance.addPalm(idAndIndex, regTemplate);
    }

    public synchronized int dbDel(String userId, int palmIndex) {
        String idAndIndex = userId + SPLIT_TAG + palmIndex;
        return JXPalmInstance.delPalm(idAndIndex);
    }

    public int dbCount() {
        return JXPalmInstance.palmCount();
    }

    /**
     * id must have at least one element. id[0] is written only when the native match returned a
     * key, so otherwise it keeps the caller's value. fastEnable chooses fastMatch over match.
     */
    public synchronized int dbIdentify(byte[] verTemplate, String[] id, boolean fastEnable) {
        String[] idAndIndex = new String[1];
        int ret;
        if (fastEnable) {
            ret = JXPalmInstance.fastMatch(verTemplate, idAndIndex);
        } else {
            ret = JXPalmInstance.match(verTemplate, idAndIndex);
        }
        if (idAndIndex[0] != null) {
            String[] idWithIndex = idAndIndex[0].split(SPLIT_TAG);
            id[0] = idWithIndex[0];
        }
        return ret;
    }

    private int sliceIdentify(byte[] verTemplate, String[] id, int sliceCount, int sliceIndex) {
        String[] idAndIndex = new String[1];
        // This matches against one slice of the native store, selected by sliceCount and
        // sliceIndex.
        int ret = JXPalmInstance.sliceMatch(verTemplate, idAndIndex, sliceCount, sliceIndex);

        if (idAndIndex[0] != null) {
            String[] idWithIndex = idAndIndex[0].split(SPLIT_TAG);
            id[0] = idWithIndex[0];
        }
        return ret;
    }

    /**
     * Each slice runs on its own thread and writes only its own score slot and id array, so the
     * threads share no written state. The highest score wins, and on a tie the lower slice keeps
     * it because the comparison is strict. For scores {30, 85, 85} the method returns 85 and the
     * id from slice 1. If no score is above 0, id[0] is null and the result is 0, and a negative
     * sliceCount throws on the array allocation.
     */
    public synchronized int dbIdentifyParallel(byte[] verTemplate, String[] id, int sliceCount) {
        int[] sliceScores = new int[sliceCount];
        Thread[] threads = new Thread[sliceCount];
        String[][] palmsId = new String[sliceCount][];
        for (int i = 0; i < sliceCount; i++) {
            String[] palmId = new String[1];
            palmsId[i] = palmId;
            int sliceIndex = i;
            threads[i] = new Thread(() -> {
                sliceScores[sliceIndex] = this.sliceIdentify(verTemplate, palmId, sliceCount, sliceIndex);
            });
            threads[i].start();
        }

        boolean interrupted = false;
        for (Thread thread : threads) {
            // The join is retried while the thread is alive, so an interrupt cannot end the wait
            // early.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            // The interrupt is restored only after all slices finish, so callers still see it.
            Thread.currentThread().interrupt();
        }

        // Because the maximum starts at 0, negative or zero slice results never select an id.
        int maxScore = 0;
        String bestPalmId = null;
        for (int i = 0; i < sliceCount; i++) {
            if (sliceScores[i] > maxScore) {
                maxScore = sliceScores[i];
                bestPalmId = palmsId[i][0];
            }
        }
        id[0] = bestPalmId;

        return maxScore;
    }

    public synchronized int dbClear() {
        return JXPalmInstance.clearPalms();
    }

    public int setPalmParameter(int paramCode, byte[] paramValue, int[] size) {
        return JXPalmInstance.setPalmParameter(paramCode, paramValue, size);
    }

    /**
     * Sits between the capture thread and the app. Frames are passed to the work thread only when
     * an app listener is set and the capture succeeded, while the listener receives every frame
     * that was not dropped, failures included.
     */
    final JXPalmCaptureThread.PalmCaptureListener palmCaptureListener = new JXPalmCaptureThread.PalmCaptureListener() {
        @Override
        public void onCapture(int actionResult, byte[] palmImage) {
            // the first two frames after starting are skipped
            if (mCaptureCount < 2) {
                mCaptureCount++;
                return;
            }
            if (palmApiListener != null) {
                if (actionResult == 0) {
                    // setDetectImage ignores this frame if the work thread has not yet taken the
                    // previous one.
                    jxPalmApiWorkThread.setDetectImage(palmImage);
                }
                palmApiListener.onCapture(actionResult, palmImage);
            }
        }

        public void onException() {
            if (palmApiListener != null) {
                palmApiListener.onException();
            }
        }

        @Override
        public void onDistance(float result) {
            if (palmApiListener != null) {
                palmApiListener.onDistance(result);
            }
        }
    };
}
