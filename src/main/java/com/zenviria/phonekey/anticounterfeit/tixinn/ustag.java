package com.zenviria.phonekey.anticounterfeit.tixinn;

import android.nfc.tech.NfcV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The tag's commands as ISO/IEC 15693 frames over NfcV, non-addressed (request flags 0x02).
 * Blocks are 8 bytes. The connection opens on the first command.
 */
public class ustag {
    private static final int BLOCK_SIZE = 8;
    private final NfcV nfcv;

    public ustag(NfcV nfcv) {
        this.nfcv = nfcv;
    }

    // Sends a frame and returns the response less its flags byte; an error flag throws.
    private byte[] transceive(byte[] frame) throws IOException {
        if (!nfcv.isConnected())
            nfcv.connect();
        byte[] resp = nfcv.transceive(frame);
        if (resp == null || resp.length == 0)
            throw new IOException("no response");
        if ((resp[0] & 0x01) != 0)
            throw new IOException("tag error " + (resp.length > 1 ? utility.getHexString(new byte[]{resp[1]}) : ""));
        return Arrays.copyOfRange(resp, 1, resp.length);
    }

    // Read Single Block
    public byte[] RSB(int block) throws IOException {
        return transceive(new byte[]{0x02, 0x20, (byte) block});
    }

    public byte[] RMBbyRSB(int first, int count) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++)
            data.write(RSB(first + i));
        return data.toByteArray();
    }

    // Write Single Block for each 8 bytes; the last block is padded with 0x00.
    public void WMBbyWSB(int first, byte[] data) throws IOException {
        for (int i = 0; i * BLOCK_SIZE < data.length; i++) {
            byte[] frame = new byte[3 + BLOCK_SIZE];
            frame[0] = 0x02;
            frame[1] = 0x21;
            frame[2] = (byte) (first + i);
            int len = Math.min(BLOCK_SIZE, data.length - i * BLOCK_SIZE);
            System.arraycopy(data, i * BLOCK_SIZE, frame, 3, len);
            transceive(frame);
        }
    }

    // The UID, most significant byte first, as lowercase hex
    public String getUID() {
        return utility.RearrangeData(utility.getHexString(nfcv.getTag().getId()));
    }

    // Block 17, bytes 0 and 1: private state, then tag type
    public String getPSTT() throws IOException {
        return utility.getHexString(RSB(17)).substring(0, 4);
    }

    public String getTagType() throws IOException {
        return getPSTT().substring(2, 4);
    }

    // Blocks 18-19, bytes 10-13, byte order reversed
    public String getCounter() throws IOException {
        return utility.RearrangeData(utility.getHexString(RMBbyRSB(18, 2)).substring(20, 28));
    }

    // Custom command 0xA0 with the IC manufacturer code; returns the response code as hex
    public String cmd(String code) throws IOException {
        return cmdWithParam(code, new byte[0]);
    }

    public String cmdWithRetryFunction(String code, int param, byte[] data) throws IOException {
        byte[] args = new byte[1 + data.length];
        args[0] = (byte) param;
        System.arraycopy(data, 0, args, 1, data.length);
        IOException last = null;
        for (int i = 0; i < 3; i++) {
            try {
                return cmdWithParam(code, args);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private String cmdWithParam(String code, byte[] args) throws IOException {
        byte[] frame = new byte[4 + args.length];
        frame[0] = 0x02;
        frame[1] = (byte) 0xA0;
        frame[2] = nfcv.getTag().getId()[6];
        frame[3] = utility.hexstr2byte(code)[0];
        System.arraycopy(args, 0, frame, 4, args.length);
        return utility.getHexString(transceive(frame));
    }

    public void close() {
        try {
            nfcv.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
