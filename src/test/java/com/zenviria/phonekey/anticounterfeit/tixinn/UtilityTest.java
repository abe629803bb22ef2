package com.zenviria.phonekey.anticounterfeit.tixinn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void hexConversions() {
        assertEquals("0aff00", utility.getHexString(new byte[]{0x0a, -1, 0}));
        assertTrue(utility.getHexString(null).startsWith("java.lang.NullPointerException"));
        assertArrayEquals(new byte[]{0x0a, -1}, utility.hexstr2byte("0a ff"));
        assertArrayEquals(new byte[]{0x0a}, utility.hexstr2byte("0af"));
        assertThrows(NumberFormatException.class, () -> utility.hexstr2byte("0g"));
        assertEquals("C3B2A1", utility.RearrangeData("A1B2C3"));
        assertEquals("BC", utility.RearrangeData("ABC"));
        assertTrue(utility.HexValidator("0123456789abcDEF"));
        assertFalse(utility.HexValidator("0123456789abcDE"));
        assertFalse(utility.HexValidator("0123456789abcDEF0"));
        assertFalse(utility.HexValidator("0123456789abcDEG"));
    }

    @Test
    public void phoneNumbersAndT1s() {
        assertEquals("000000012345", utility.PhoneNoFormat("12345"));
        assertEquals("869123456789", utility.PhoneNoFormat("8869123456789"));
        String t1 = utility.getT1s("e033050004a1b2c3");
        assertTrue(t1, t1.matches("[0-9A-F]{20}"));
        assertNotEquals(t1, utility.getT1s("e033050004a1b2c3"));
    }

    @Test
    public void responseMessages() {
        Object[][] cases = {
                {"00", "00", R.string.tagresp0000, false}, {"00", "07", R.string.tagresp0007, true},
                {"02", "02", R.string.tagresp0202, true}, {"11", "00", R.string.tagresp1100, true},
                {"11", "1F", R.string.tagresp9999, true}, {"17", "22", R.string.tagresp1822, false},
                {"17", "17", R.string.tagresp1117, true},
                {"45", "19", R.string.tagresp1619, true}, {"99", "00", R.string.tagresp9999, true},
        };
        for (Object[] c : cases) {
            String expected = app.getString((Integer) c[2]) + ((Boolean) c[3] ? "(" + c[0] + c[1] + ")" : "");
            assertEquals(c[0] + "/" + c[1], expected, utility.ResponseMSG(app, (String) c[0], (String) c[1]));
        }
        assertEquals(app.getString(R.string.tagresp9999) + "(null00)", utility.ResponseMSG(app, null, "00"));
    }

    @Test
    public void alertsShowTitleMessageAndButton() {
        NfcHost.nfc(true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        utility.alert(main, "Title", "Message");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        assertEquals(app.getString(R.string.BTNok), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        utility.alert(main, "Title2", "Message2", "Go");
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title2", shadowOf(alert).getTitle().toString());
        assertEquals("Message2", shadowOf(alert).getMessage().toString());
        assertEquals("Go", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
