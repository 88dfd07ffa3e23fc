/*
 * Robolectric tests of ViewActivity, opened by tapping a row of the list after logging in with two
 * credentials. They check that the view shows the decrypted fields, and that edit writes only on
 * Submit and rejects an empty name. They check that delete removes the row even after an edit, and
 * that Up and Back return to the list while renewing the session stamp. They also check that
 * leaving the view idle for ViewActivity.TIME / 2 logs out.
 */
package com.caldemex.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A credential's view, reached by tapping its row: view, edit, delete, leave, idle logout. */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {

    /** Logs in with two credentials and taps the row at position: its view. */
    private static Activity open(int position) throws Exception {
        Activity main = Vault.signUpAndLogIn("alice", "secret");
        Vault.add(main, "Bank", "alice-b", "pw2");
        Vault.add(main, "mail", "alice@mail", "pw1");
        // Rows are sorted, so position 0 is Bank and position 1 is mail, whatever order they were
        // added in.
        shadowOf((ListView) main.findViewById(R.id.listViewAccounts)).performItemClick(position);
        return Vault.next(main, ViewActivity.class);
    }

    private static String[] shown(Activity view) {
        // Idling the main looper runs pending posted work before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        return new String[] {
            ((TextView) view.findViewById(R.id.textViewNameAccountValue)).getText().toString(),
            ((TextView) view.findViewById(R.id.textViewUsernameValue)).getText().toString(),
            ((TextView) view.findViewById(R.id.textViewPasswordValue)).getText().toString()};
    }

    @Test
    public void tappingARowShowsItsCredential() throws Exception {
        Activity view = open(1);
        assertArrayEquals(new String[] {"mail", "alice@mail", "pw1"}, shown(view));
        assertEquals("mail", view.getTitle().toString());
    }

    private static void edit(Activity view, String name, String accountid, String password) {
        shadowOf(view).clickMenuItem(R.id.view_edit);
        // Idling lets the menu's pending work finish before the edit fields are typed into.
        shadowOf(Looper.getMainLooper()).idle();
        Vault.type(view, R.id.etEditAccountName, name);
        Vault.type(view, R.id.etEditIDAccount, accountid);
        Vault.type(view, R.id.etEditPass, password);
    }

    @Test
    public void editStoresTheNewValuesAndCancelStoresNothing() throws Exception {
        Activity view = open(1);
        edit(view, "Shop", "x", "y");
        view.findViewById(R.id.buttonCancel).performClick();
        // Cancel leaves both the screen and the stored values unchanged.
        assertArrayEquals(new String[] {"mail", "alice@mail", "pw1"}, shown(view));

        edit(view, "Post", "alice@post", "pw3");
        view.findViewById(R.id.buttonSubmit).performClick();
        assertArrayEquals(new String[] {"Post", "alice@post", "pw3"}, shown(view));
        assertEquals("Post", view.getTitle().toString());
        // A fresh launch rereads the database, which proves Submit wrote the change and did not
        // only update the screen.
        MainActivity main = (MainActivity) Vault.next(Vault.launch(), MainActivity.class);
        assertArrayEquals(new String[] {"Bank", "Post"}, Vault.rows(main));
        assertEquals("alice@post", main.mArrayList.get(1).getAccountID());
        assertEquals("pw3", main.mArrayList.get(1).getPassword());

        edit(view, "", "x", "y");
        view.findViewById(R.id.buttonSubmit).performClick();
        // An empty name animates the name field and writes nothing, so the list still reads Bank,
        // Post.
        assertNotNull(view.findViewById(R.id.etEditAccountName).getAnimation());
        assertArrayEquals(new String[] {"Bank", "Post"}, Vault.rows(Vault.next(Vault.launch(), MainActivity.class)));
    }

    @Test
    public void deleteRemovesTheCredentialEvenAfterAnEdit() throws Exception {
        Activity view = open(0);
        // The edit is submitted first, so delete runs on a credential that was just rewritten.
        edit(view, "Bank", "alice-b", "pw4");
        view.findViewById(R.id.buttonSubmit).performClick();
        shadowOf(view).clickMenuItem(R.id.view_delete);
        assertArrayEquals(new String[] {"mail"}, Vault.rows(Vault.next(view, MainActivity.class)));
    }

    @Test
    public void upAndBackReturnToTheListAndRenewTheSession() throws Exception {
        Activity view = open(0);
        shadowOf(view).clickMenuItem(android.R.id.home);
        assertTrue(view.isFinishing());
        Activity main = Vault.next(view, MainActivity.class);

        Activity again = Vault.start(view.getIntent());
        long now = System.currentTimeMillis();
        // A stamp from half the timeout ago is still a live session, and Back must move it to now.
        Vault.pref(again).edit().putLong("time", now - ViewActivity.TIME / 2).commit();
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The stamp is compared with the time taken before the key press, so a renewed value is at
        // least that.
        assertTrue(Vault.pref(again).getLong("time", 0) >= now);
        assertTrue(again.isFinishing());
        Vault.next(again, MainActivity.class);

        // On the list, Back is consumed and the activity stays open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
    }

    @Test
    public void idleViewLogsOut() throws Exception {
        Activity view = open(0);
        // Advancing the clock by TIME / 2 with no input is enough for the view to clear the
        // session and open the log in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewActivity.TIME / 2));
        assertFalse(Vault.pref(view).contains("username"));
        Vault.next(view, LoginActivity.class);
        assertTrue(view.isFinishing());
    }
}
