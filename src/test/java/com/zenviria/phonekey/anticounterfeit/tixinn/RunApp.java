package com.zenviria.phonekey.anticounterfeit.tixinn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * Runs the app under Robolectric, with the CA server stand-in started as VerifyFixture does, and
 * taps the tag of the tag file named by -Dtag, printing each screen:
 * mvn -B -q test -Dtest=RunApp -Dtag=stubs/tags/wine-2nd-gen.tag
 */
public class RunApp extends VerifyFixture {

    private static void print(Activity screen, int id, String label) {
        View view = screen.findViewById(id);
        if (view.getVisibility() == View.VISIBLE)
            System.out.println("  " + label + ": " + ((TextView) view).getText().toString().trim().replace("\n", " / "));
    }

    @Test
    public void run() throws Exception {
        System.out.println("MainActivity");
        print(main.get(), R.id.TVversion, "version line");
        print(main.get(), R.id.TVresult, "result line");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null)
            System.out.println("  alert: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());

        String tagFile = System.getProperty("tag");
        System.out.println("Tap of " + tagFile);
        Intent next = NfcHost.tap(main, NfcHost.tag(tagFile));
        if (next == null) {
            System.out.println("  MainActivity stays put");
            return;
        }
        verify screen = NfcHost.open(next);
        System.out.println("verify (FROM " + next.getStringExtra("FROM") + ")");
        print(screen, R.id.TVresult, "result");
        print(screen, R.id.TVinfo, "info");
        if (screen.findViewById(R.id.OffLineDataLayout).getVisibility() == View.VISIBLE) {
            ListView list = screen.findViewById(R.id.listView1);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
                System.out.println("  offline data: " + row.get("Title") + " " + row.get("Content"));
            }
        }
        if (screen.findViewById(R.id.iVintro).getVisibility() == View.VISIBLE)
            System.out.println("  image: " + screen.getResources().getResourceEntryName(
                    shadowOf(((ImageView) screen.findViewById(R.id.iVintro)).getDrawable()).getCreatedFromResId()));
        Button go = screen.findViewById(R.id.BTNgo);
        if (go.getVisibility() != View.VISIBLE)
            return;
        print(screen, R.id.BTNgo, "button");
        go.performClick();
        Intent after = shadowOf(screen).getNextStartedActivity();
        System.out.println("Press of " + go.getText() + ": " + (after.getData() != null
                ? "browser opens " + after.getDataString() : after.getComponent().getShortClassName() + " opens")
                + (screen.isFinishing() ? ", verify closes" : ""));
    }
}
