package com.zenviria.phonekey.anticounterfeit.tixinn;

import android.content.Context;
import android.nfc.Tag;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenviria.phonekey.anticounterfeit.tixinn.stubs.CaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** NFC on, the CA server stand-in knowing the tags of stubs/tags/, and the entry screen open. */
@RunWith(RobolectricTestRunner.class)
public abstract class VerifyFixture {
    final Context app = RuntimeEnvironment.getApplication();
    HttpServer server;
    ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        NfcHost.nfc(true, true);
        server = CaServer.start(app.getString(R.string.CAurl), NfcHost.loadTags());
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Taps the tag on the entry screen and returns the verify screen it opens, its read done. */
    verify read(Tag tag) throws Exception {
        return NfcHost.open(NfcHost.tap(main, tag));
    }

    static String result(verify screen) {
        return ((TextView) screen.findViewById(R.id.TVresult)).getText().toString();
    }
}
