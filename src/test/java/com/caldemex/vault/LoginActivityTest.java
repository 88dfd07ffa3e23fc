/*
 * Robolectric tests of the first run. The launcher screen hands off to sign-up, and sign-up writes
 * one Account row holding the hashed password. A correct log in saves a session in the MyPref
 * preferences, while a wrong password only raises a FAILED alert. Each test drives the app through
 * Vault helpers from the launcher intent.
 */
package com.caldemex.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app from the launcher: first-run sign-up and log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void firstRunSignsUpAndLogsIn() throws Exception {
        Activity main = Vault.signUpAndLogIn("alice", "secret");
        SQLiteDatabase db = main.openOrCreateDatabase("Vault.db", Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT * FROM Account", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("alice", c.getString(1));
        // Column 2 must hold this fixed hex digest, not the typed password.
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", c.getString(2));
        db.close();
        assertEquals("alice", Vault.pref(main).getString("username", null));
        // The session keeps the typed password as well as the username.
        assertEquals("secret", Vault.pref(main).getString("password", null));
        // A positive time shows that the log in stamped when the session started.
        assertTrue(Vault.pref(main).getLong("time", 0) > 0);
    }

    @Test
    public void firstRunHandsTheLoginOverToTheSignUp() throws Exception {
        Activity login = Vault.launch();
        Vault.next(login, SignActivity.class);
        // With no account yet, the launch screen starts sign-up and finishes itself.
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsFailedAndStartsNothing() throws Exception {
        // Clearing the preferences ends the session, so the next launch shows the log in instead
        // of skipping to the list. The account row stays in the database.
        Vault.pref(Vault.signUpAndLogIn("alice", "secret")).edit().clear().commit();
        Activity login = Vault.launch();
        Vault.type(login, R.id.username, "alice");
        Vault.type(login, R.id.password, "wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals("FAILED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No next activity means the wrong password never reached MainActivity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
