/*
 * Checks that every APO and MTVolume code maps back to its constant, and that RTColor and RTMode
 * map through their JSON values. Unset (-1) or unknown inputs fall back to OFF, LOW,
 * RT_WHITE_COLOR and GOLF_RT_F.
 */
package jp.co.dradania.exilimconnectnext.mt.params;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MTParamsTest {

    // Each code round-trips; an unset preference (-1) or an unknown byte falls back to the default.
    @Test
    public void codesRoundTripAndFallBack() {
        // Loops over all values, so any constant added later must round-trip too.
        for (APO apo : APO.values()) {
            assertEquals(apo, APO.fromInt(apo.intValue()));
        }
        for (MTVolume volume : MTVolume.values()) {
            assertEquals(volume, MTVolume.fromInt(volume.intValue()));
        }
        assertEquals(RTColor.RT_WHITE_COLOR, RTColor.fromJson(RTColor.RT_WHITE_COLOR.jsonValue()));
        assertEquals(RTMode.GOLF_RT_F, RTMode.fromJson(RTMode.GOLF_RT_F.jsonValue()));
        // FIFTEEN stands for the code 15.
        assertEquals(15, APO.FIFTEEN.intValue());
        assertEquals(APO.OFF, APO.fromInt(-1));
        assertEquals(APO.OFF, APO.fromInt(0xff));
        assertEquals(MTVolume.LOW, MTVolume.fromInt(-1));
        assertEquals(RTColor.RT_WHITE_COLOR, RTColor.fromJson(-1));
        assertEquals(RTMode.GOLF_RT_F, RTMode.fromJson(99));
    }
}
