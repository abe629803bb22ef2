package com.zenviria.phonekey.anticounterfeit.tixinn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.zenviria.phonekey.anticounterfeit.tixinn.stubs.ShadowNfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Tag tagOfType(String type) {
        return ShadowNfcV.tag(ShadowNfcV.load(Arrays.asList("e033060004000001",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "00" + type + "010000000000")));
    }

    @Test
    public void opensWithVersionAndBlankResultOrOfflinePrompt() {
        NfcHost.nfc(true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("version:1.0", text(main, R.id.TVversion));
        assertEquals("", text(main, R.id.TVresult));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.prompt03), text(main, R.id.TVresult));
    }

    @Test
    public void noNfcHardwareAlertExitCloses() {
        NfcHost.nfc(false, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.AlertDialogTitle02), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(R.string.AlertDialogMessage0001), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void nfcOffAlertOpensWirelessSettingsOrExits() {
        NfcHost.nfc(true, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prompt20), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(R.string.BTNsetnfc), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    public void tapOfNfcVTagOpensVerifyUnlessTypeIs01() {
        NfcHost.nfc(true, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = NfcHost.tap(main, tagOfType("02"));
        assertEquals(verify.class.getName(), started.getComponent().getClassName());
        assertEquals("--MM##", started.getStringExtra("FROM"));
        Intent kept = ((GlobalVariable) app).NFCintent;
        assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, kept.getAction());

        assertNull(NfcHost.tap(main, tagOfType("01")));
        assertNull(NfcHost.tap(main, NfcHost.nfcA()));

        // A launch by TECH_DISCOVERED takes the same path, and a later start doesn't take it again.
        Intent launch = NfcHost.techDiscovered(tagOfType("02"));
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(verify.class.getName(), shadowOf(launched.get()).getNextStartedActivity().getComponent().getClassName());
        assertSame(launch, ((GlobalVariable) app).NFCintent);
        launched.pause().stop().restart().resume();
        assertNull(shadowOf(launched.get()).getNextStartedActivity());
    }

    @Test
    public void getNdefMessagesOfTagOrNdefIntent() {
        NfcHost.nfc(true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NdefMessage[] empty = main.getNdefMessages(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals(1, empty.length);
        assertEquals(1, empty[0].getRecords().length);
        assertEquals(NdefRecord.TNF_UNKNOWN, empty[0].getRecords()[0].getTnf());
        assertEquals(0, empty[0].getRecords()[0].getPayload().length);

        NdefMessage message = new NdefMessage(NdefRecord.createUri("http://127.0.0.1/"));
        Intent ndef = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        assertEquals(Arrays.asList(message), Arrays.asList(main.getNdefMessages(ndef)));
        assertFalse(main.isFinishing());

        assertNull(main.getNdefMessages(new Intent(Intent.ACTION_VIEW)));
        assertTrue(main.isFinishing());
    }
}
