/*
 * Test helper that walks the app as a user would. launch resolves the launcher intent, and start
 * builds whichever activity an intent names. next takes the intent the previous activity started,
 * checks its class and starts it. Higher helpers chain these to sign up and log in, fill the add
 * dialog, read the list rows and reach the MyPref session. This way every test moves between
 * screens only through intents that the app itself fired.
 */
package com.caldemex.vault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app the way Android joins it: from the launcher, then each activity that the last one started. */
public class Vault {

    public static Activity launch() throws Exception {
        // The intent comes from the manifest's launcher entry, so the declared launcher activity
        // is the one started.
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.caldemex.vault"));
    }

    public static Activity start(Intent intent) throws Exception {
        // The class is loaded from the intent's component name, and asSubclass throws if it is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the lifecycle through resume and makes the window visible, so views and menus
        // are ready to use.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        // getNextStartedActivity consumes the intent it returns. If nothing was started, the
        // result is null and the next line fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs up on a first run, then logs in: the user's MainActivity. */
    public static Activity signUpAndLogIn(String username, String password) throws Exception {
        // This works only on a first run, because the launcher must hand over to SignActivity when
        // no account exists.
        Activity sign = next(launch(), SignActivity.class);
        type(sign, R.id.username, username);
        type(sign, R.id.password, password);
        sign.findViewById(R.id.buttonSign).performClick();
        // Sign-up always returns to the log in, which must then be filled in again.
        Activity login = next(sign, LoginActivity.class);
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return next(login, MainActivity.class);
    }

    /** Fills the add dialog that menu add opens and presses Add: the dialog. */
    public static AlertDialog add(Activity main, String name, String accountid, String password) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        // The dialog is taken as the latest one shown, so it must be read right after the menu
        // click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText(name);
        ((EditText) dialog.findViewById(R.id.username)).setText(accountid);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.adddata).performClick();
        return dialog;
    }

    /** The names that the list shows. */
    public static String[] rows(Activity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.listViewAccounts)).getAdapter();
        String[] rows = new String[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            // Each item is cast to String, so the adapter must hold the shown names, including the
            // placeholder.
            rows[i] = (String) adapter.getItem(i);
        }
        return rows;
    }

    /** The session. */
    public static SharedPreferences pref(Activity activity) {
        // MyPref is the preferences file where the app keeps its session: username, password and
        // time.
        return activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }
}
