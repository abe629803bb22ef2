package com.zenviria.phonekey.anticounterfeit.tixinn;

import android.app.Activity;
import android.nfc.tech.NfcV;

/**
 * Base screen of the NFC activities: it holds the NfcV tag of the last tap.
 */
public class nfctheme extends Activity {
    public NfcV nfcv;
}
