package com.zenviria.phonekey.anticounterfeit.tixinn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenviria.phonekey.anticounterfeit.tixinn.stubs.CaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final String UID = "e033050004a1b2c3";

    @Test
    public void t1AndReturnsFromTheCaServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String url = app.getString(R.string.CAurl);
        HttpServer server = CaServer.start(url, Arrays.asList(UID));
        try {
            assertTrue(utility.isConnectedToServer(url, 1000));
            assertTrue(utility.getT1(url, UID).matches("[0-9A-F]{20}"));
            assertEquals("110", utility.getT1(url, "e033050004000000"));
            assertEquals("0123456789ABCDEF0123", utility.getT1(url, UID, "0123456789ABCDEF0123"));
            assertEquals("\n(HTTP Status:500)", utility.getT1(url, ""));
            assertEquals("\n(HTTP Status:500)", utility.getT1(url, "", "0123"));
            assertEquals("ok", utility.RVreturn(url + "u/t1.jsp?uid=" + UID, UID));
            assertEquals("(HTTP Status:500)", utility.RVreturn(url + "u/t1.jsp", UID));
            assertEquals("", utility.RVreturn(url + "u/u.jsp", UID));
        } finally {
            server.stop(0);
        }
        assertFalse(utility.isConnectedToServer(url, 1000));
        assertEquals("", utility.getT1(url, UID));
        assertTrue(utility.RVreturn(url + "u/t1.jsp?uid=" + UID, UID).contains("Connect"));
    }
}
