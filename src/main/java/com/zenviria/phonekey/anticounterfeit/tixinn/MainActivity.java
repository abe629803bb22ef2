/*
 * Activity that checks network and NFC availability on start, reloads stored credentials on
 * resume, and reacts to NFC tag intents. Each delivered intent is first stored in the application
 * object's NFCintent field, then parsed only for tag-discovered or tech-discovered actions. When
 * the tag supports NfcV, it is wrapped in ustag, its type is read and the wrapper closed; any type
 * other than "01" opens the verify activity with a "FROM" extra. A tech-discovered launch intent
 * is replayed through onNewIntent in onStart and then replaced so it is not handled twice.
 */
package com.zenviria.phonekey.anticounterfeit.tixinn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

public class MainActivity extends nfctheme implements  View.OnClickListener {

    String lang;

    private String msg = "";
    private String UID = "";
    private TextView TVversion;
    private TextView TVresult;

    private ustag tagCommands;

    /**
     * Counts tags handled since this activity was created; it is pre-incremented, so the first tag
     * reads "Discovered tag 1".
     */
    private int mCount = 0;
    private String USERID = "";
    private String PWD = "";

    private int TitleImageCount = 0;

    @SuppressWarnings("unused")
    private String action;// NFC 動作
    SharedPreferences appsettings;//設定檔

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Sounds are prepared on every creation in this order: instance, then context, then
        // loading.
        SoundManager.getInstance();
        SoundManager.initSounds(this);
        SoundManager.loadSounds();

        TVresult = findViewById(R.id.TVresult);
        TVresult.setText("");

        TVversion = findViewById(R.id.TVversion);

        try {
            // 設定檔
            appsettings = getSharedPreferences("HiddenSettings", MODE_PRIVATE);
            PackageManager manager = MainActivity.this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    MainActivity.this.getPackageName(), 0);
            String appVersion = info.versionName; // 版本名
            TVversion.setText("version:" + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On lookup failure the version label is blanked rather than left with its layout
            // text.
            TVversion.setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TitleImageCount = 0;

        // 檢查網路是否可用
        if (!utility.isOnline(getApplicationContext())) {

            TVresult.setText(R.string.prompt03);

        }

        // NFC硬體 檢查
        if (NfcAdapter.getDefaultAdapter(this) != null) {


            // Hardware present but switched off: both dialog buttons finish the activity, and the
            // positive one opens wireless settings first.
            if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {

               // NFC功能未開啟
                AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
                        this);

                MyAlertDialog.setTitle(this.getString(R.string.prompt20));
                MyAlertDialog.setMessage(this.getString(R.string.prompt20));

                DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_NEUTRAL:
                                finish();
                                break;
                            case AlertDialog.BUTTON_POSITIVE:
                                Intent intent= new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(intent);
                                finish();
                                break;
                        }
                    }
                };

                MyAlertDialog.setPositiveButton(R.string.BTNsetnfc, OkClick);
                MyAlertDialog.setNeutralButton(R.string.BTNexit,OkClick);
                MyAlertDialog.show();
            }// NFC功能未開啟
            else {


                // 取得系統語系與國別
                Resources resources = getResources();
                Configuration config = resources.getConfiguration();
                // Language and country are joined with no separator, so language "zh" and country
                // "TW" give "zhTW", stored in the static utility.Language.
                lang = config.locale.getLanguage()
                        + config.locale.getCountry();

                utility.Language = lang;

                Intent intent = getIntent();
                action = intent.getAction();

                // A launch by a tech-discovered intent goes through the same path as later taps, on
                // the first start only. A tag-discovered launch intent is not replayed here.
                if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                    onNewIntent(getIntent());
                    // getIntent keeps returning the launch intent on later onStart calls, so
                    // replacing it with an empty intent stops the same tag from being processed
                    // again.
                    setIntent(new Intent());
                }

            }


        } else {
            AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
            //提示訊息
            MyAlertDialog.setTitle(this
                    .getString(R.string.AlertDialogTitle02));
            MyAlertDialog.setMessage(this
                    .getString(R.string.AlertDialogMessage0001));
            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_NEUTRAL:
                            finish();
                            break;
                    }
                }
            };
            //CLOSE
            MyAlertDialog.setNeutralButton(R.string.BTNexit,OkClick);
            MyAlertDialog.show();// 提示訊息
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // 已存帳密
        USERID = appsettings.getString("USERID", "");
        PWD = appsettings.getString("PWD", "");


        // gb is a fresh instance, so its fields hold their declared initial values rather than
        // those on the application object.
        GlobalVariable gb = new GlobalVariable();
        if(gb.AutoLoginIM){
            //已存帳密
            if(!gb.IMUSERID.equals("") && !gb.IMPWD.equals("")) {
                USERID = gb.IMUSERID;
                PWD = gb.IMPWD;
            }
        }

        Log.i("onResume()", "USERID" + USERID);
    }

    public void onClick(View view) {


    }

    @SuppressWarnings("unused")
    public void onNewIntent(Intent intent) {
        // The cast holds only when the application object is a GlobalVariable. The intent is
        // stored before its action is checked, so every intent, NFC or not, replaces NFCintent.
        GlobalVariable gv = (GlobalVariable) getApplicationContext();
        gv.NFCintent = intent;

        try {
            action = intent.getAction();
            // NDEF-discovered intents are not handled here; only tag- and tech-discovered ones
            // reach the tag code.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

                Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                String[] TL = tagFromIntent.getTechList();
                // Sorting is required because binarySearch below only gives defined results on a
                // sorted array.
                Arrays.sort(TL);

                msg = "";
                // msg is rebuilt for each tag rather than accumulated.
                msg += "Discovered tag " + (++mCount) + " \n";

                // NfcV.get returns null for tags without NfcV, so nfcv can be null when the check
                // below fails.
                nfcv = NfcV.get(tagFromIntent);
                if (Arrays.binarySearch(TL, "android.nfc.tech.NfcV") >= 0) {

                    nfcv = NfcV.get(tagFromIntent);// 讀取NFC標籤
                    tagCommands = new ustag(nfcv);

                    String TagType = tagCommands.getTagType();

                    // The wrapper is closed as soon as the type is read, before any navigation.
                    tagCommands.close();

                    // Type "01" leads to no action; any other value opens verify. A null type
                    // throws here and is caught below.
                    if (TagType.equals("01")) {

                    }else{
                        // 前進驗證頁
                        Bundle bundle = new Bundle();
                        bundle.putString("FROM", "--MM##");
                        Intent it = new Intent(MainActivity.this, verify.class);
                        it.putExtras(bundle);

                                                startActivity(it);
                    }
                }

            }
        } catch (Exception ex) {
            // Any exception in tag handling, such as a missing EXTRA_TAG leaving tagFromIntent
            // null, shows warning07 instead of crashing.
            TVresult.setText(R.string.warning07);

        }
    }

    /**
     * Returns the messages carried by a tag- or NDEF-discovered intent. When the intent has no
     * NDEF extra, it returns one message holding a single empty unknown-type record, so callers
     * still get a non-null array. Any other action finishes the activity and returns null.
     */
    NdefMessage[] getNdefMessages(Intent intent) {

        NdefMessage[] msgs = null;
        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];

                for (int i = 0; i < rawMsgs.length; i++) {
                    // Each Parcelable is cast individually because the extra arrives as a
                    // Parcelable array, not an NdefMessage array.
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {

                byte[] empty = new byte[0];
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty,
                        empty);
                NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
                msgs = new NdefMessage[]{msg};
            }
        } else {
            Log.d("getNdefMessages", "Unknown intent.");
            finish();
        }
        return msgs;
    }
}
