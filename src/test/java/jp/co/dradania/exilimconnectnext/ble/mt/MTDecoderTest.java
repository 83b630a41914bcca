/*
 * Tests MTDecoder's static parsers for the golf sensor's byte arrays: events, control point
 * responses, status and calibration bytes, waist angle points and swing data split over chunks,
 * plus its error dialog text. Each test builds the bytes by hand, so the assertions fix byte
 * positions, signedness and byte order.
 */
package jp.co.dradania.exilimconnectnext.ble.mt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MTDecoderTest {

    @Test
    public void eventsAndControlPointResponsesAreUnsigned() {
        // An event is two bytes: the event value first, then its status.
        byte[] event = {5, 6};
        assertEquals(5, MTDecoder.decodeMtGolfEvent(event));
        assertEquals(6, MTDecoder.decodeMtGolfEventStatus(event));
        byte[] response = {1, (byte) 0x88};
        // The command id comes back as a byte. The value is widened as unsigned, so 0x88 reads as
        // 136, not -120.
        assertEquals((byte) 1, MTDecoder.decodeMtGolfControlPointResponseReqCommandId(response));
        assertEquals(0x88, MTDecoder.decodeMtGolfControlPointResponseValue(response));
        assertEquals(1, MTDecoder.decodeMtStatus(new byte[]{1}));
        // The calibration bits come back sign-extended; the client masks them.
        int bits = MTDecoder.decodeCalibrationStatus(new byte[]{(byte) 0x85});
        assertTrue(bits < 0);
        assertEquals(0x85, bits & 0xFF);
    }

    @Test
    public void waistPointsAndRealtimeSamples() {
        // Byte 0 holds the flags and byte 1 the point index. Three signed little-endian 16-bit
        // angles in hundredths follow: 0x09C4 = 2500 gives 25.0, 0xFC18 = -1000 gives -10.0, and 0
        // gives 0.
        byte[] point = {(byte) (MTDecoder.FLAG_POINT | MTDecoder.FLAG_LAST), 4, (byte) 0xC4, 0x09, 0x18, (byte) 0xFC, 0, 0};
        assertTrue(MTDecoder.checkPointData(point));
        assertTrue(MTDecoder.isLastData(MTDecoder.getFlag(point)));
        WaistAngleData data = MTDecoder.decodeWaistAngle(point);
        assertEquals(4, data.getPointIndex());
        assertEquals(25.0f, data.getForwardTilt(), 0.001f);
        assertEquals(-10.0f, data.getRotation(), 0.001f);
        assertEquals(0f, data.getHorizontalTilt(), 0.001f);

        // Without FLAG_POINT the array is a realtime sample, decoded at the same positions: 100 at
        // bytes 2-3 gives a forward tilt of 1.0.
        byte[] realtime = {0, 0, 100, 0, 0, 0, 0, 0};
        assertFalse(MTDecoder.checkPointData(realtime));
        assertFalse(MTDecoder.isLastData(MTDecoder.getFlag(realtime)));
        assertEquals(1.0f, MTDecoder.decodeWaistAngle(realtime).getForwardTilt(), 0.001f);
    }

    @Test
    public void swingChunksReassembleToTheAnnouncedLength() {
        // 20 bytes of data: the first chunk announces the length (LE) and carries 15, the last 5.
        byte[] first = new byte[20];
        // first[1] = 20, with first[2..4] left 0, is the four-byte length 20; the loop fills
        // indices 5-19 with the values 0-14.
        first[0] = MTDecoder.FLAG_HAS_LENGTH;
        first[1] = 20;
        for (int i = 5; i < 20; i++) first[i] = (byte) (i - 5);
        // A chunk without FLAG_HAS_LENGTH has its data straight after the flag byte, here 15-19;
        // it announces no length, so getSwingDataLength gives 0.
        byte[] last = {MTDecoder.FLAG_LAST, 15, 16, 17, 18, 19};

        byte flag = MTDecoder.getFlag(first);
        assertTrue(MTDecoder.hasDataLength(flag));
        assertFalse(MTDecoder.isLastData(flag));
        assertEquals(20, MTDecoder.getSwingDataLength(first));
        assertFalse(MTDecoder.hasDataLength(MTDecoder.getFlag(last)));
        assertEquals(0, MTDecoder.getSwingDataLength(last));
        assertTrue(MTDecoder.isLastData(MTDecoder.getFlag(last)));

        // Joining the decoded chunks in arrival order must give 0..19, so each chunk's header is
        // stripped according to its own flag.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(MTDecoder.decodeSwingData(first));
        all.writeBytes(MTDecoder.decodeSwingData(last));
        byte[] expected = new byte[20];
        for (int i = 0; i < 20; i++) expected[i] = (byte) i;
        assertArrayEquals(expected, all.toByteArray());
        // A length above 2^24 uses all four bytes.
        assertEquals(0x01020304, MTDecoder.getSwingDataLength(new byte[]{MTDecoder.FLAG_HAS_LENGTH, 4, 3, 2, 1}));
    }

    @Test
    public void missingOrShortValuesDecodeAsZero() {
        // Short or null input decodes to 0 or to an empty array rather than throwing. A
        // FLAG_HAS_LENGTH chunk of only three bytes, shorter than its five-byte header, yields no
        // data.
        assertEquals(0, MTDecoder.decodeMtGolfEventStatus(new byte[]{1}));
        assertEquals(0, MTDecoder.decodeMtStatus(null));
        assertEquals(0, MTDecoder.decodeSwingData(new byte[]{MTDecoder.FLAG_HAS_LENGTH, 0, 0}).length);
        assertEquals(0, MTDecoder.decodeSwingData(null).length);
    }

    @Test
    public void errorMessageTellsTimeoutFromSensorStatus() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The timeout code gets its own message, while a sensor status such as 3 is shown with its
        // number in the text.
        String timeout = MTDecoder.getErrDialogMessage(activity, MTDecoder.ERROR_TIMEOUT);
        String status = MTDecoder.getErrDialogMessage(activity, 3);
        assertNotEquals(timeout, status);
        assertTrue(status.contains("3"));
    }
}
