/*
 * Runs the feature-extraction loop started by JXPalmApi. Every 50 ms it checks for a frame handed
 * in by setDetectImage and extracts it through JXPalmInstance. In identify mode it reports a match
 * template; in enroll mode it collects accepted frames until enrollCnt of them can be merged into
 * one registration template. haveImage is a one-slot handoff: setDetectImage fills pvImageDetect
 * only while the flag is false, and the loop clears it after each frame. cancel stops the loop and
 * waits on a latch that run counts down as it exits.
 */
package com.galritia.device;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmApiWorkThread implements Runnable {
    /**
     * Together these give 307200 bytes for pvImageDetect; setDetectImage copies exactly that many
     * bytes, so a shorter frame makes the copy throw.
     */
    private final int WIDTH = 480;
    private final int HEIGHT = 640;
    private JXPalmApi mJXPalmApi = null;
    /**
     * run creates this latch and counts it down on exit, and cancel waits on it; before the first
     * run it is null.
     */
    private CountDownLatch countDownLatch = null;
    private volatile boolean isCancel = false;
    private volatile boolean bRegister = false;
    private int enrollIndex = 0;
    /**
     * Static, so every instance shares one count; the default is 5.
     */
    private static int enrollCnt = 5;

    private byte[] pvImageDetect = null;
    private volatile boolean haveImage = false;

    private JXPalmApiListener palmApiListener = null;
    /**
     * One 102400-byte slot per enroll step, chosen by enrollIndex; beginEnroll makes enrollCnt
     * slots.
     */
    private byte[] preRegTemplates = new byte[JXPalmInstance.PV_RAW_FEAT_SIZE * 5];

    /**
     * The same array is reused and passed to onEnroll after each successful merge.
     */
    private byte[] regTemplate = new byte[JXPalmInstance.PV_REG_FEAT_SIZE];

    private boolean firstFrame = true;

    public void setFirstFrame(boolean firstFrame) {
        this.firstFrame = firstFrame;
    }

    /**
     * Wall-clock time in milliseconds of the last accepted enroll frame, used for the interval
     * gate.
     */
    private long mLastEnrollTime = 0;
    private long mMinQuality = 100;
    private long mEnrollInterval = 800;

    public long getMinQuality() {
        return mMinQuality;
    }

    public void setMinQuality(long minQuality) {
        this.mMinQuality = minQuality;
    }

    public long getEnrollInterval() {
        return mEnrollInterval;
    }

    public void setEnrollInterval(long enrollInterval) {
        this.mEnrollInterval = enrollInterval;
    }

    public JXPalmApiWorkThread(JXPalmApi jxPalmApi) {
        mJXPalmApi = jxPalmApi;
        pvImageDetect = new byte[WIDTH * HEIGHT];
    }

    public void setPalmApiListener(JXPalmApiListener palmApiListener) {
        this.palmApiListener = palmApiListener;
    }

    public static void setEnrollCnt(int cnt) {
        enrollCnt = cnt;
    }

    public static int getEnrollCnt() {
        return enrollCnt;
    }

    /**
     * If run never started, there is no latch and this returns at once. Clearing haveImage
     * afterwards means the next run starts without a stale frame.
     */
    public void cancel() {
        isCancel = true;
        if (countDownLatch != null) {
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        haveImage = false;
    }

    public void setDetectImage(byte[] pvImage) {
        if (haveImage)
            return;
        System.arraycopy(pvImage, 0, pvImageDetect, 0, pvImageDetect.length);

        haveImage = true;
    }

    public void beginEnroll() {
        // For example, an enrollCnt of 3 gives three slots of PV_RAW_FEAT_SIZE bytes each, all
        // reset to zero.
        preRegTemplates = new byte[JXPalmInstance.PV_RAW_FEAT_SIZE * enrollCnt];
        bRegister = true;
        enrollIndex = 0;
    }

    public void cancelEnroll() {
        bRegister = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("extract_thread");
        isCancel = false;
        // A new latch is made for each run, so cancel waits for the current loop rather than an
        // earlier one.
        countDownLatch = new CountDownLatch(1);
        while (!isCancel) {
            try {
                // An interrupt only logs a stack trace; the loop keeps going until isCancel is
                // set.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!haveImage || pvImageDetect == null) {
                haveImage = false;
                continue;
            }
            // The first frame after startCapture is thrown away.
            if (firstFrame) {
                this.haveImage = false;
                firstFrame = false;
                continue;
            }
            // Snapshot, so cancelEnroll mid-frame does not switch mode halfway through processing.
            boolean register = bRegister;
            // extract gets type 1 for identify and 0 for enroll.
            int type = !register ? 1 : 0;
            // extract works on a private copy. The callbacks below still get pvImageDetect itself,
            // which setDetectImage leaves alone until haveImage is cleared.
            byte[] image = new byte[pvImageDetect.length];
            System.arraycopy(pvImageDetect, 0, image, 0, pvImageDetect.length);

            Log.i("extract_thread", "extract start");
            JXPalmExtractResult result = JXPalmInstance.extract(image, type);
            Log.i("extract_thread", "extract end result=" + result.result);

            // Result -4 drops the frame. Any other non-zero result also ends up at the bottom of
            // the loop with no callback.
            if (result.result == -4) {
                this.haveImage = false;
                continue;
            } else if (result.result == 0) {
                // Every successful extraction reports its qualities and rect, in both modes.
                palmApiListener.onFeatureInfo(0, result.imageQuality,
                        result.templateQuality, result.rect);
                if (!register) {
                    Log.i("extract_thread", "onMatch");
                    palmApiListener.onMatch(0, result.verTemplate, pvImageDetect);
                } else {
                    long curTime = System.currentTimeMillis();
                    Log.i("extract_thread", "check time " + curTime + " " + mLastEnrollTime + " " + result.templateQuality + " " + mMinQuality);
                    // With an interval of 800, a last accepted time of 1000 and now at 1500, the
                    // gap of 500 is too short and the frame is rejected. A template quality of 90
                    // against a minimum of 100 is rejected too.
                    if ((curTime - mLastEnrollTime < mEnrollInterval) || result.templateQuality < mMinQuality) {
                        this.haveImage = false;
                        continue;
                    }
                    mLastEnrollTime = curTime;
                    // The template goes into slot enrollIndex, at byte offset enrollIndex *
                    // PV_RAW_FEAT_SIZE.
                    System.arraycopy(result.preRegTemplate, 0, preRegTemplates,
                            this.enrollIndex * JXPalmInstance.PV_RAW_FEAT_SIZE, JXPalmInstance.PV_RAW_FEAT_SIZE);
                    // onImageRegistered gets the 0-based step, while onEnroll below gets the count
                    // after the increment. For the first accepted frame these are 0 and then
                    // onEnroll(0, 1, ...).
                    palmApiListener.onImageRegistered(0, this.enrollIndex, pvImageDetect, result.rect);
                    this.enrollIndex++;
                    Log.i("extract_thread", "onImageRegistered cnt=" + this.enrollIndex);
                    // After enrollCnt accepted frames, the templates are merged. Success reports
                    // code 1 with enrollCnt, failure reports retVal, and earlier steps report 0
                    // with the progress index.
                    if (enrollIndex >= enrollCnt) {
                        // The state is reset before the merge, so later frames are treated as
                        // identify frames whatever the merge returns.
                        enrollIndex = 0;
                        bRegister = false;
                        int retVal = JXPalmInstance.mergeTemplates(preRegTemplates, enrollCnt, regTemplate);
                        Log.i("extract_thread", "onEnroll retVal=" + retVal);
                        if (0 != retVal) {
                            palmApiListener.onEnroll(retVal, 0, null, null);
                        } else {
                            palmApiListener.onEnroll(1, enrollCnt, result.verTemplate, regTemplate);
                        }
                    } else {
                        palmApiListener.onEnroll(0, this.enrollIndex, result.verTemplate, null);
                    }
                }
            }
            this.haveImage = false;
        }
        // This releases any cancel call waiting on the latch.
        countDownLatch.countDown();
    }
}
