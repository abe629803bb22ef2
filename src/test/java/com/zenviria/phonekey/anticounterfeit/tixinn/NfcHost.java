package com.zenviria.phonekey.anticounterfeit.tixinn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.zenviria.phonekey.anticounterfeit.tixinn.stubs.ShadowNfcV;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The phone's part in tests: NFC hardware, the tap of a tag, and the screens the app asks for. */
class NfcHost {

    static void nfc(boolean hardware, boolean enabled) {
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, hardware);
        if (hardware)
            shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
    }

    /** Loads every tag file of stubs/tags/ into the tag stand-in and returns their UIDs. */
    static List<String> loadTags() throws IOException {
        List<String> uids = new ArrayList<>();
        for (File file : new File("stubs/tags").listFiles())
            uids.add(ShadowNfcV.load(file.toPath()));
        return uids;
    }

    static Tag tag(String file) throws IOException {
        return ShadowNfcV.tag(ShadowNfcV.load(new File(file).toPath()));
    }

    /** A tag that isn't NfcV: an NfcA tag (tech 1) with no extras. */
    static Tag nfcA() {
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
    }

    static Intent techDiscovered(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Taps the tag on the entry screen and returns the screen it asks for, or null. */
    static Intent tap(ActivityController<MainActivity> main, Tag tag) {
        main.newIntent(techDiscovered(tag));
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** Opens the verify screen with the intent MainActivity started and waits for its tag read. */
    static verify open(Intent intent) throws InterruptedException {
        verify screen = Robolectric.buildActivity(verify.class, intent).setup().get();
        waitForRead();
        return screen;
    }

    /** Waits for the verify screen's tag reads and handles their messages. */
    static void waitForRead() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof verify.nfcprocess)
                thread.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
