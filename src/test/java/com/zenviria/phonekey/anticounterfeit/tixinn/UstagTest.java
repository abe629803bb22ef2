package com.zenviria.phonekey.anticounterfeit.tixinn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.tech.NfcV;

import com.zenviria.phonekey.anticounterfeit.tixinn.stubs.ShadowNfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UstagTest.FlakyNfcV.class)
public class UstagTest {

    /** The stand-in tag, with a given number of frames lost before it answers. */
    @Implements(NfcV.class)
    public static class FlakyNfcV extends ShadowNfcV {
        static int lost;
        static int frames;

        @Override
        @Implementation
        protected byte[] transceive(byte[] frame) throws IOException {
            frames++;
            if (lost-- > 0)
                throw new IOException("Transceive failed");
            return super.transceive(frame);
        }
    }

    private final ustag tag = new ustag(NfcV.get(ShadowNfcV.tag(ShadowNfcV.load(Arrays.asList("e033050004000002")))));

    @Test
    public void errorResponseThrows() throws IOException {
        assertEquals("e033050004000002", tag.getUID());
        assertEquals(8, tag.RSB(26).length);
        assertThrows(IOException.class, () -> tag.RSB(27));
        assertThrows(IOException.class, () -> tag.cmd("03"));
    }

    @Test
    public void cmdWithRetryFunctionTriesThreeTimes() throws IOException {
        FlakyNfcV.frames = 0;
        FlakyNfcV.lost = 2;
        assertEquals("00", tag.cmdWithRetryFunction("01", 0x12, new byte[10]));
        assertEquals(3, FlakyNfcV.frames);

        FlakyNfcV.frames = 0;
        FlakyNfcV.lost = 3;
        assertThrows(IOException.class, () -> tag.cmdWithRetryFunction("01", 0x12, new byte[10]));
        assertEquals(3, FlakyNfcV.frames);
        tag.close();
    }
}
