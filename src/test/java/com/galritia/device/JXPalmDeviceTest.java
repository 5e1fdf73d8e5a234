/*
 * Tests JXPalmDevice and the capture thread of JXPalmApi against the ShadowPalmSensor shadow. Each
 * test sets the sensor frame and then initializes, and most attach the listener and start capture
 * through startCapture. The listener moves callback data into thread-safe collections that the
 * test polls with timeouts, and close stops capture and uninitializes after each test.
 */
package com.galritia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPalmSensor.class)
public class JXPalmDeviceTest {
    private final JXPalmApi api = new JXPalmApi();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written on the capture thread and read by the test, so a CopyOnWriteArrayList is used.
     */
    private final List<Float> distances = new CopyOnWriteArrayList<>();
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> matches = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> enrolment = new LinkedBlockingQueue<>();
    /**
     * -1 until the first onCapture, which stores how many PVD_CMD_GET_SINGLE_IMG requests
     * JXPalmDevice had logged by then.
     */
    private volatile int imageRequestsAtFirstFrame = -1;
    /**
     * Set on the capture thread when enrolment reports result 1.
     */
    private volatile byte[] regTemplate;

    private final JXPalmApiListener listener = new JXPalmApiListener() {
        public void onCapture(int result, byte[] palmImage) {
            if (imageRequestsAtFirstFrame < 0) {
                imageRequestsAtFirstFrame = (int) ShadowLog.getLogsForTag("JXPalmDevice").stream()
                        .filter(item -> item.msg.startsWith("PVD_CMD_GET_SINGLE_IMG")).count();
            }
            frames.add(palmImage);
        }

        public void onException() {
        }

        public void onDistance(float distance) {
            distances.add(distance);
        }

        public void onFeatureInfo(int result, int imageQuality, int templateQuality, int[] rect) {
        }

        public void onMatch(int result, byte[] verTemplate, byte[] palmImage) {
            matches.add(verTemplate);
        }

        public void onImageRegistered(int result, int index, byte[] palmImage, int[] rect) {
        }

        public void onEnroll(int result, int progress, byte[] verTemplate, byte[] template) {
            if (result == 1) {
                regTemplate = template.clone();
            }
            enrolment.add(result + "," + progress);
        }
    };

    @After
    public void close() {
        api.stopCapture();
        api.unInitialize();
    }

    /**
     * The frame is set before initialize, and the listener before startCapture.
     */
    private void startCapture(byte[] frame) {
        ShadowPalmSensor.setFrame(frame);
        assertEquals(0, api.initialize(context, ShadowPalmSensor.usbDevice()));
        api.setPalmApiListener(listener);
        assertTrue(api.startCapture());
    }

    @Test
    public void initializeAppliesTheDistanceOffsetOfTheDeviceConfig() {
        ShadowPalmSensor.setDistanceOffset(35);
        ShadowPalmSensor.setFrame(JXPalmApiTest.palm(1, 0, 0));
        assertEquals(0, api.initialize(context, ShadowPalmSensor.usbDevice()));
        // With a distance offset of 35 in the device config and this frame, getDistance reads 100.
        assertEquals(100, JXPalmDevice.getInstance().getDistance());
    }

    @Test
    public void aDeviceThatDoesNotOpenGives501AndALaterInitializeTriesAgain() {
        ShadowPalmSensor.setConnected(false);
        // A sensor that is not connected gives -501, and a later initialize with it connected
        // succeeds, so the failed call leaves nothing that blocks a retry.
        assertEquals(-501, api.initialize(context, ShadowPalmSensor.usbDevice()));
        ShadowPalmSensor.setConnected(true);
        assertEquals(0, api.initialize(context, ShadowPalmSensor.usbDevice()));
    }

    @Test
    public void captureReportsSmoothedDistancesAndRotatedFramesAfterTheFirstTwo() throws Exception {
        byte[] frame = JXPalmApiTest.palm(1, 0, 0);
        startCapture(frame);
        byte[] first = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        // The first two reported distances are 24 and then 42.24.
        assertEquals(24f, distances.get(0), 0.01f);
        assertEquals(42.24f, distances.get(1), 0.01f);
        // At least three image requests come before the first reported frame, so the first two
        // frames are not passed to onCapture.
        assertTrue(imageRequestsAtFirstFrame >= 3);
        // The reported frame is the sensor frame turned 180 degrees: its last byte is the sensor's
        // first byte and its first byte is the sensor's last.
        assertEquals(frame[0], first[first.length - 1]);
        assertEquals(frame[frame.length - 1], first[0]);
    }

    @Test
    public void enrolmentEndsInATemplateThatIsIdentifiedAndCancelledEnrolmentMatchesAgain() throws Exception {
        startCapture(JXPalmApiTest.palm(1, 0, 0));
        api.setEnrollInterval(0);
        api.startEnroll();
        // With the default of five enrol times, steps 1 to 4 report result 0 and step 5 reports
        // result 1 with the template.
        for (String step : new String[]{"0,1", "0,2", "0,3", "0,4", "1,5"}) {
            assertEquals(step, enrolment.poll(10, TimeUnit.SECONDS));
        }
        api.dbAdd("u1", 0, regTemplate);
        matches.clear();
        String[] id = new String[1];
        assertTrue(api.dbIdentify(matches.poll(10, TimeUnit.SECONDS), id, true) >= 70);
        assertEquals("u1", id[0]);

        // Cancelling right after starting enrolment must return the thread to matching, so a new
        // onMatch arrives.
        api.startEnroll();
        api.cancelEnroll();
        matches.clear();
        assertNotNull(matches.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void enrolmentMergesAsManyFramesAsTheEnrollTimesSet() throws Exception {
        startCapture(JXPalmApiTest.palm(1, 0, 0));
        api.setEnrollInterval(0);
        try {
            for (int times : new int[]{3, 6}) {
                // For 3 and then 6 times, times - 1 steps report result 0 and the last reports
                // result 1; the finally block restores 5, the count the other tests expect.
                api.setEnrollTimes(times);
                api.startEnroll();
                for (int step = 1; step < times; step++) {
                    assertEquals("0," + step, enrolment.poll(10, TimeUnit.SECONDS));
                }
                assertEquals("1," + times, enrolment.poll(10, TimeUnit.SECONDS));
            }
        } finally {
            api.setEnrollTimes(5);
        }
    }

    @Test
    public void setRGBStateSendsTheColourMixInWValueAndWIndex() {
        ShadowPalmSensor.setFrame(JXPalmApiTest.palm(1, 0, 0));
        assertEquals(0, api.initialize(context, ShadowPalmSensor.usbDevice()));
        JXPalmDevice.getInstance().setRGBState(true, true, true);
        JXPalmDevice.getInstance().setRGBState(false, true, false);
        JXPalmDevice.getInstance().setGPIOState((byte) 1, (byte) 0, (byte) 1);
        // SET_CTL_STATE 1 is logged during initialize. All three colours give wValue 0x0101 with
        // wIndex 1, green alone gives 0x0100 with wIndex 0, and the GPIO call sends its three
        // bytes as data.
        assertArrayEquals(new String[]{"SET_CTL_STATE 1", "SET_RGB_LED wValue=0x0101 wIndex=1 data=[]",
                        "SET_RGB_LED wValue=0x0100 wIndex=0 data=[]", "SET_RGB_LED wValue=0x0000 wIndex=0 data=[1, 0, 1]"},
                ShadowLog.getLogsForTag("PalmSensor").stream().map(item -> item.msg).toArray());
    }

    @Test
    public void nativeCaptureCallsReadTheSensorThatJXPalmDeviceOpened() {
        byte[] frame = JXPalmApiTest.palm(1, 0, 0);
        ShadowPalmSensor.setFrame(frame);
        assertEquals(0, api.initialize(context, ShadowPalmSensor.usbDevice()));
        assertEquals(JXPalmDevice.getInstance().getDistance(), JXPalmInstance.getDistance());
        // The native capture returns the sensor frame unchanged; captureAndTemplate must return 0
        // and fill the verification template.
        assertArrayEquals(frame, JXPalmInstance.capture());
        byte[] image = new byte[480 * 640], verTemplate = new byte[JXPalmInstance.PV_VER_FEAT_SIZE];
        assertEquals(0, JXPalmInstance.captureAndTemplate(image, 1, new byte[JXPalmInstance.PV_RAW_FEAT_SIZE],
                verTemplate, new int[1], new int[8]));
        byte[] turned = new byte[frame.length];
        JXPalmInstance.rotate(frame, turned);
        // The template from captureAndTemplate matches one made from the frame rotated by
        // JXPalmInstance.rotate.
        assertTrue(api.verify(JXPalmApiTest.template(turned), verTemplate) >= 70);
        ShadowPalmSensor.setFrame(null);
        // With no frame set, the native capture returns null.
        assertNull(JXPalmInstance.capture());
    }

    @Test
    public void aShortImageReadIsAReadImageError() {
        ShadowPalmSensor.setFrame(JXPalmApiTest.palm(1, 0, 0));
        assertEquals(0, api.initialize(context, ShadowPalmSensor.usbDevice()));
        // A frame of 1000 bytes is shorter than the 480 x 640 requested, which capture reports as
        // READ_IMAGE_ERROR.
        ShadowPalmSensor.setFrame(new byte[1000]);
        assertEquals(JXPalmDevice.DEVICE_ERROR.READ_IMAGE_ERROR, JXPalmDevice.getInstance().capture(new byte[480 * 640], 480 * 640));
    }
}
