/*
 * Tests the palm template table and matching of JXPalmApi and JXPalmInstance on frames drawn by
 * palm(). The same seed with a shift must match, while a different seed must not. template() turns
 * a frame into a type 1 verification template, and clearTable empties the table before each test
 * so counts and lookups start from nothing.
 */
package com.galritia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPalmSensor.class)
public class JXPalmApiTest {
    /**
     * Every test gets a new JXPalmApi, but the table is still cleared in clearTable before each
     * one.
     */
    private final JXPalmApi api = new JXPalmApi();

    /** A 480x640 infrared frame: a bright palm, moved by dx, dy, with dark lines drawn from the seed. */
    public static byte[] palm(int seed, int dx, int dy) {
        // Seeding makes the line pattern depend only on seed, so two frames with the same seed
        // differ only by the shift dx, dy.
        Random random = new Random(seed);
        double[][] lines = new double[6][];
        for (int i = 0; i < lines.length; i++) {
            // Each line has a base row of 100 to 539, a slope between -0.5 and 0.5 and a sine
            // amplitude of 5 to 34.
            lines[i] = new double[]{100 + random.nextInt(440), random.nextDouble() - 0.5, 5 + random.nextInt(30)};
        }
        byte[] frame = new byte[480 * 640];
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                // The palm is an ellipse centred at (240 + dx, 340 + dy) with half-axes 170 and
                // 230; in palm(1, 0, 0), pixel (240, 340) gives u = v = 0, so it lies inside.
                double u = (x - dx - 240) / 170.0, v = (y - dy - 340) / 230.0;
                int value = 20;
                if (u * u + v * v <= 1) {
                    value = 200;
                    for (double[] line : lines) {
                        // A palm pixel within 5 rows of a line's curve is darkened to 90, while
                        // other palm pixels stay 200 and the background is 20.
                        if (Math.abs(y - dy - line[0] - line[1] * (x - dx) - line[2] * Math.sin((x - dx) / 40.0)) < 5) {
                            value = 90;
                        }
                    }
                }
                // Row-major order with a row width of 480.
                frame[y * 480 + x] = (byte) value;
            }
        }
        return frame;
    }

    static byte[] template(byte[] frame) {
        return JXPalmInstance.extract(frame, 1).verTemplate;
    }

    @Before
    public void clearTable() {
        api.dbClear();
    }

    @Test
    public void anAddedPalmIsIdentifiedFastAndNormallyByItsUserIdAndAnotherIsNot() {
        api.dbAdd("u1", 0, template(palm(1, 0, 0)));
        for (boolean fast : new boolean[]{true, false}) {
            String[] id = new String[1];
            // A shift of 9, -7 of the same palm must still reach a score of 70, and another seed
            // must score 0 and leave the id null, in both fast and normal mode.
            assertTrue(api.dbIdentify(template(palm(1, 9, -7)), id, fast) >= 70);
            assertEquals("u1", id[0]);
            String[] none = new String[1];
            assertEquals(0, api.dbIdentify(template(palm(2, 0, 0)), none, fast));
            assertNull(none[0]);
        }
    }

    @Test
    public void delAndClearChangeWhatIsFound() {
        api.dbAdd("u1", 0, template(palm(1, 0, 0)));
        api.dbAdd("u2", 0, template(palm(2, 0, 0)));
        assertEquals(2, api.dbCount());
        // dbDel returns 0 on success; after deletion the deleted palm is no longer found.
        assertEquals(0, api.dbDel("u1", 0));
        assertEquals(1, api.dbCount());
        assertEquals(0, api.dbIdentify(template(palm(1, 0, 0)), new String[1], false));
        api.dbClear();
        assertEquals(0, api.dbCount());
        assertEquals(0, api.dbIdentify(template(palm(2, 0, 0)), new String[1], false));
    }

    @Test
    public void parallelIdentifyTakesTheBestSlice() {
        for (int seed = 1; seed <= 4; seed++) {
            api.dbAdd("u" + seed, 0, template(palm(seed, 0, 0)));
        }
        String[] id = new String[1];
        // Four entries are searched in 2 slices, and the best score across slices decides the id.
        assertTrue(api.dbIdentifyParallel(template(palm(3, -6, 8)), id, 2) >= 70);
        assertEquals("u3", id[0]);
    }

    @Test
    public void verifyScoresOnePalmAboveAnother() {
        byte[] registered = template(palm(1, 0, 0));
        assertTrue(api.verify(registered, template(palm(1, 9, -7))) > api.verify(registered, template(palm(2, 0, 0))));
    }

    @Test
    public void extractFindsNoPalmInADarkFrameAndGivesPreRegistrationOnlyForType0() {
        // An all-dark frame gives result -4. Extraction type 0 adds a pre-registration template,
        // and type 1 leaves it null.
        assertEquals(-4, JXPalmInstance.extract(new byte[480 * 640], 0).result);
        assertNotNull(JXPalmInstance.extract(palm(1, 0, 0), 0).preRegTemplate);
        assertNull(JXPalmInstance.extract(palm(1, 0, 0), 1).preRegTemplate);
    }

    @Test
    public void extractFromROIGivesTheTemplateOfItsOwnRegionWhileExtractRunsOnAnotherThread() throws Exception {
        // getROI keeps the region of own, and extractFromROI must keep returning that region's
        // template while another thread extracts from other, so extract may not overwrite what
        // getROI stored.
        byte[] other = palm(1, 0, 0), own = palm(2, 40, 30);
        assertEquals(0, JXPalmInstance.getROI(own).result);
        byte[] expected = JXPalmInstance.extractFromROI(1).verTemplate;
        AtomicBoolean stop = new AtomicBoolean();
        Thread extracting = new Thread(() -> {
            while (!stop.get()) {
                JXPalmInstance.extract(other, 1);
            }
        });
        extracting.start();
        try {
            for (int i = 0; i < 2000; i++) {
                assertArrayEquals(expected, JXPalmInstance.extractFromROI(1).verTemplate);
            }
        } finally {
            stop.set(true);
            extracting.join();
        }
    }
}
