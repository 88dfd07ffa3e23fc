/*
 * Robolectric tests of MainActivity, the vault list reached after logging in. They check that the
 * session lets a launch skip the log in only within MainActivity.TIME. They check that stored
 * credentials are decrypted, sorted and shown with a letter icon, and that add rejects empty or
 * repeated names. They check that add writes fields encrypted with a key built from the log in
 * password. They also check that about shows the app name and that log out wipes the session.
 */
package com.caldemex.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The vault list after a log in: session, list, add, about, log out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void sessionSkipsTheLoginWithinTimeAndEndsPastIt() throws Exception {
        Activity main = Vault.signUpAndLogIn("alice", "secret");
        // Within MainActivity.TIME of the log in, the launch screen goes straight to the list.
        Vault.next(Vault.launch(), MainActivity.class);

        // Setting the stamp TIME plus one second in the past makes the session expire. The
        // launcher then stays on the log in and drops the saved username.
        Vault.pref(main).edit().putLong("time", System.currentTimeMillis() - MainActivity.TIME - 1000).commit();
        Activity login = Vault.launch();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Vault.pref(main).contains("username"));

        // A time of 1 is far past expiry, so restarting MainActivity itself sends the user back to
        // the log in and clears the session.
        Vault.pref(main).edit().putString("username", "alice").putLong("time", 1).commit();
        Activity expired = Vault.start(main.getIntent());
        Vault.next(expired, LoginActivity.class);
        assertTrue(expired.isFinishing());
        assertFalse(Vault.pref(main).contains("username"));
    }

    @Test
    public void listIsDecryptedAndSortedWithALetterIconPerRow() throws Exception {
        Activity main = Vault.signUpAndLogIn("alice", "secret");
        // An empty table shows one placeholder row rather than none.
        assertArrayEquals(new String[] {"No records found"}, Vault.rows(main));
        Vault.add(main, "mail", "alice@mail", "pw1");
        Vault.add(main, "Bank", "alice-b", "pw2");

        // Reopening through the launcher rebuilds the list from the database. Bank comes before
        // mail, which is the reverse of the order they were added, so the rows are sorted by name.
        MainActivity again = (MainActivity) Vault.next(Vault.launch(), MainActivity.class);
        assertArrayEquals(new String[] {"Bank", "mail"}, Vault.rows(again));
        // mArrayList holds the decrypted entries in the same order as the shown rows.
        assertEquals("alice-b", again.mArrayList.get(0).getAccountID());
        assertEquals("pw1", again.mArrayList.get(1).getPassword());
        ListView lv = (ListView) again.findViewById(R.id.listViewAccounts);
        View row = lv.getAdapter().getView(1, null, lv);
        ImageView icon = (ImageView) row.findViewById(R.id.imageViewCLV);
        // Row 1 is mail, so its icon is the drawable for its first letter, m.
        assertEquals(R.drawable.ic_abc_m, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingNoRecordsFoundOpensNothing() throws Exception {
        // An all-empty add is rejected, so the table stays empty and the placeholder remains.
        Vault.add(Vault.signUpAndLogIn("alice", "secret"), "", "", "");
        Activity main = Vault.next(Vault.launch(), MainActivity.class);
        assertArrayEquals(new String[] {"No records found"}, Vault.rows(main));
        shadowOf((ListView) main.findViewById(R.id.listViewAccounts)).performItemClick(0);
        // The placeholder has no credential behind it, so tapping it starts no ViewActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void addStoresTheCredentialEncryptedWithThePasswordsKey() throws Exception {
        Activity main = Vault.signUpAndLogIn("alice", "secret");
        AlertDialog empty = Vault.add(main, "", "x", "y");
        // An empty name keeps the dialog open and animates the name field. Cancel then dismisses
        // it.
        assertNotNull(empty.findViewById(R.id.title).getAnimation());
        assertTrue(empty.isShowing());
        empty.findViewById(R.id.cancel).performClick();
        assertFalse(empty.isShowing());

        AlertDialog dialog = Vault.add(main, "mail", "alice@mail", "pw1");
        // A valid add closes the dialog and refreshes the list at once, without a relaunch.
        assertFalse(dialog.isShowing());
        assertArrayEquals(new String[] {"mail"}, Vault.rows(main));
        SQLiteDatabase db = main.openOrCreateDatabase("Vault.db", Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT accountid, code FROM Credentials", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Cipher cipher = Cipher.getInstance("AES");
        // The test rebuilds the key from the log in password through SHA1.getSHA1 and uses default
        // AES. Each stored column is Base64 text of the ciphertext, so it differs from the plain
        // value.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new SHA1("secret").getSHA1(), "AES"));
        assertNotEquals("alice@mail", c.getString(0));
        assertEquals("alice@mail", new String(cipher.doFinal(Base64.decode(c.getString(0), Base64.DEFAULT)), "UTF-8"));
        assertEquals("pw1", new String(cipher.doFinal(Base64.decode(c.getString(1), Base64.DEFAULT)), "UTF-8"));
        db.close();

        // A second credential named mail is refused with a FAILED alert, and the list keeps one
        // row, so names must not repeat.
        Vault.add(main, "mail", "other", "pw9");
        assertEquals("FAILED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertArrayEquals(new String[] {"mail"}, Vault.rows(main));
    }

    @Test
    public void aboutShowsTheAppsName() throws Exception {
        Activity main = Vault.signUpAndLogIn("alice", "secret");
        shadowOf(main).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The about dialog's custom view puts the app name in its first child.
        TextView name = (TextView) ((ViewGroup) shadowOf(about).getView()).getChildAt(0);
        assertEquals("Vault", name.getText().toString());
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLogin() throws Exception {
        Activity main = Vault.signUpAndLogIn("alice", "secret");
        shadowOf(main).clickMenuItem(R.id.logout);
        // Log out empties MyPref entirely, not just the username, then opens the log in and
        // finishes the list.
        assertTrue(Vault.pref(main).getAll().isEmpty());
        Vault.next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }
}
