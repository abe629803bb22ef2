package com.zenviria.phonekey.anticounterfeit.tixinn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.nfc.Tag;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenviria.phonekey.anticounterfeit.tixinn.stubs.CaServer;
import com.zenviria.phonekey.anticounterfeit.tixinn.stubs.ShadowNfcV;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class VerifyStopsTest extends VerifyFixture {
    private static final String WINE = "stubs/tags/wine-2nd-gen.tag";

    private void assertStop(verify screen, int message, boolean returnButton) {
        assertEquals(app.getString(message), result(screen));
        Button go = screen.findViewById(R.id.BTNgo);
        assertEquals(returnButton ? View.VISIBLE : View.GONE, go.getVisibility());
        if (returnButton)
            assertEquals(app.getString(R.string.BTNreturnMM), go.getText().toString());
    }

    @Test
    public void noNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        verify screen = read(NfcHost.tag(WINE));
        assertStop(screen, R.string.prompt21, true);
        TextView info = screen.findViewById(R.id.TVinfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(app.getString(R.string.prompt03), info.getText().toString());
    }

    @Test
    public void noCaServer() throws Exception {
        server.stop(0);
        assertStop(read(NfcHost.tag(WINE)), R.string.prompt35, true);
    }

    @Test
    public void unknownUidOrAnotherT1() throws Exception {
        Tag unknown = ShadowNfcV.tag(ShadowNfcV.load(Arrays.asList("e033060004ffffff")));
        assertStop(read(unknown), R.string.warning09, false);

        server.removeContext("/u/t1.jsp");
        server.createContext("/u/t1.jsp", exchange -> {
            exchange.sendResponseHeaders(500, 0);
            exchange.close();
        });
        verify screen = read(NfcHost.tag(WINE));
        assertEquals(app.getString(R.string.warning10) + "\n(HTTP Status:500)", result(screen));
    }

    @Test
    public void anotherPrefixOrTagThatIsNotNfcV() throws Exception {
        server.stop(0);
        String other = ShadowNfcV.load(Arrays.asList("e004010012345678"));
        server = CaServer.start(app.getString(R.string.CAurl), Arrays.asList(other));
        verify screen = read(ShadowNfcV.tag(other));
        assertStop(screen, R.string.warning11, true);

        screen = read(NfcHost.tag(WINE));
        screen.onNewIntent(NfcHost.techDiscovered(NfcHost.nfcA()));
        assertStop(screen, R.string.warning11, true);
    }

    @Test
    public void failedReadEndsWithVibrationAndSound() throws Exception {
        Intent verifyIntent = NfcHost.tap(main, NfcHost.tag(WINE));
        ShadowNfcV.remove("e033060004112233");
        verify screen = NfcHost.open(verifyIntent);
        assertStop(screen, R.string.warning07, false);
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep));
    }
}
