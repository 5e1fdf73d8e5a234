/*
 * Runs the palm SDK end to end, with the ShadowPalmSensor shadow providing frames built from the
 * three image files. The listener below feeds two queues that run() waits on: enrolment templates
 * and match templates from the capture thread. The order matters: initialize before the listener
 * and parameters, an image set before startCapture and startEnroll, and stopCapture before the
 * native capture and unInitialize.
 */
package starts;

import android.graphics.BitmapFactory;

import com.galritia.device.JXPalmApi;
import com.galritia.device.JXPalmApiListener;
import com.galritia.device.JXPalmDevice;
import com.galritia.device.JXPalmExtractResult;
import com.galritia.device.JXPalmInstance;
import com.galritia.device.ShadowPalmSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives the palm SDK from JXPalmApi against the sensor stand-in: enrols the palm of the first
 * image, adds it to the table, identifies the palm of the second and of the third image,
 * verifies, sets the LEDs, stops capture, reads the distance and one frame through the native
 * calls and closes.
 *
 * mvn test -Dtest=PalmSdkExample -Dimages=ENROL.png,SAME_PALM.png,OTHER_PALM.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPalmSensor.class)
public class PalmSdkExample {
    /**
     * Filled by onMatch with each reported verification template.
     */
    private final BlockingQueue<byte[]> matches = new LinkedBlockingQueue<>();
    /**
     * Gets a copy of the registration template each time onEnroll reports result 1.
     */
    private final BlockingQueue<byte[]> enrolled = new LinkedBlockingQueue<>();
    private int distances = 0;
    private int captures = 0;
    /**
     * Written by onCapture on the capture thread and read by run() for getROI, hence volatile.
     */
    private volatile byte[] lastFrame;

    @Test
    public void run() throws Exception {
        // Without the property the split gives one empty element, so the check below throws.
        String[] images = System.getProperty("images", "").split(",");
        if (images.length != 3) {
            throw new IllegalArgumentException("give -Dimages=ENROL.png,SAME_PALM.png,OTHER_PALM.png");
        }
        JXPalmApi api = new JXPalmApi();
        System.out.println("SDK version: " + api.getSDKVersion());
        System.out.println("initialize: " + api.initialize(RuntimeEnvironment.getApplication(), ShadowPalmSensor.usbDevice()));
        api.setPalmApiListener(listener);
        api.setEnrollInterval(300);
        System.out.println("setPalmParameter(match threshold 70): " + api.setPalmParameter(1, new byte[]{70}, new int[]{1}));
        System.out.println("min quality " + api.getMinQuality() + ", enroll interval " + api.getEnrollInterval()
                + " ms, enroll times " + api.getEnrollTimes(0));

        ShadowPalmSensor.setPalmImage(BitmapFactory.decodeFile(images[0]));
        System.out.println("startCapture: " + api.startCapture());
        api.startEnroll();
        // Waits up to 30 s for the enrolment that ends with result 1.
        byte[] regTemplate = enrolled.poll(30, TimeUnit.SECONDS);
        if (regTemplate == null) {
            throw new IllegalStateException("no enrolment within 30 s");
        }
        api.dbAdd("alice", 0, regTemplate);
        System.out.println("dbAdd alice; dbCount: " + api.dbCount());
        // extractFromROI(1) works on the region found by this getROI call on the last frame; its
        // template is then verified against the enrolment.
        JXPalmExtractResult roi = JXPalmInstance.getROI(lastFrame);
        JXPalmExtractResult fromRoi = JXPalmInstance.extractFromROI(1);
        System.out.println("getROI " + roi.result + " quality " + roi.imageQuality + " rect " + Arrays.toString(roi.rect)
                + "; extractFromROI " + fromRoi.result + ", verify against the enrolment " + api.verify(regTemplate, fromRoi.verTemplate));

        for (int i = 1; i < 3; i++) {
            ShadowPalmSensor.setPalmImage(BitmapFactory.decodeFile(images[i]));
            // The pause lets frames of the new image reach the listener, and clearing drops
            // matches queued for the previous image, so poll takes one made after the switch.
            Thread.sleep(400);
            matches.clear();
            byte[] verTemplate = matches.poll(10, TimeUnit.SECONDS);
            // One-element arrays receive the user id found by each identify call.
            String[] fast = new String[1], normal = new String[1], parallel = new String[1];
            System.out.println(images[i] + ": dbIdentify fast " + api.dbIdentify(verTemplate, fast, true) + " " + fast[0]
                    + ", normal " + api.dbIdentify(verTemplate, normal, false) + " " + normal[0]
                    + ", parallel(2) " + api.dbIdentifyParallel(verTemplate, parallel, 2) + " " + parallel[0]
                    + ", verify " + api.verify(regTemplate, verTemplate));
        }

        // Arguments are red, green and blue, so this lights red and blue.
        System.out.println("setRGBState(red, blue): " + JXPalmDevice.getInstance().setRGBState(true, false, true));
        System.out.println("setGPIOState(1, 0, 1): " + JXPalmDevice.getInstance().setGPIOState((byte) 1, (byte) 0, (byte) 1));
        // Prints what the sensor shadow logged under the tag PalmSensor for the LED and GPIO
        // calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PalmSensor")) {
            System.out.println("sensor: " + item.msg);
        }
        api.stopCapture();
        // After stopCapture, the native calls still read the open sensor.
        byte[] frame = JXPalmInstance.capture();
        System.out.println("capture stopped: native getDistance " + JXPalmInstance.getDistance() + ", native capture "
                + (frame == null ? "null" : frame.length + " bytes"));
        api.unInitialize();
        System.out.println("stopped and uninitialized after " + distances + " distance reports and " + captures + " frames");
    }

    private final JXPalmApiListener listener = new JXPalmApiListener() {
        @Override
        public void onCapture(int result, byte[] palmImage) {
            lastFrame = palmImage;
            // Counts every frame but prints only the first three.
            if (captures++ < 3) {
                System.out.println("onCapture " + result + ", " + palmImage.length + " bytes");
            }
        }

        @Override
        public void onException() {
            System.out.println("onException");
        }

        @Override
        public void onDistance(float distance) {
            // Counts every distance but prints only the first five.
            if (distances++ < 5) {
                System.out.println("onDistance " + distance);
            }
        }

        @Override
        public void onFeatureInfo(int result, int imageQuality, int templateQuality, int[] rect) {
        }

        @Override
        public void onMatch(int result, byte[] verTemplate, byte[] palmImage) {
            matches.add(verTemplate);
        }

        @Override
        public void onImageRegistered(int result, int index, byte[] palmImage, int[] rect) {
            System.out.println("onImageRegistered " + result + " index " + index + " rect " + Arrays.toString(rect));
        }

        @Override
        public void onEnroll(int result, int progress, byte[] verTemplate, byte[] regTemplate) {
            System.out.println("onEnroll " + result + " progress " + progress);
            if (result == 1) {
                // The queue holds its own copy of the template.
                enrolled.add(regTemplate.clone());
            }
        }
    };
}
