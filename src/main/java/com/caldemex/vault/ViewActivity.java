/*
 * Shows one stored credential and lets the user edit or delete it, inside a session that ends
 * after a period of inactivity. onCreate compares the last-activity time kept in the "MyPref"
 * preferences with the current time and either returns to LoginActivity or opens the database and
 * adds PlaceholderFragment. The activity and both fragments share state through static fields: the
 * credential values, its row id, the open database, the cipher and the logout CountDownTimer.
 * PlaceholderFragment shows the values and starts the timer, and PlaceholderSecondFragment
 * encrypts and saves edits before swapping the detail view back in.
 */
package com.caldemex.vault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.NavUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ViewActivity extends Activity {
	public static final String DATABASE_NAME = "Vault.db";
	/**
	 * Milliseconds of inactivity allowed between screen starts, 120000 ms or two minutes; the
	 * fragment's logout timer runs for half of it.
	 */
	public static final int TIME = 120000;
	/**
	 * Created by PlaceholderFragment; the activity and PlaceholderSecondFragment cancel or restart
	 * this same instance.
	 */
	public static CountDownTimer timeout;
	/**
	 * Credential values shared by both fragments; password holds the login password from
	 * preferences, is the source of the encryption key, and is set to null on logout.
	 */
	public static String password,name,code,accountid;
	/**
	 * Row id of the shown credential in the Credentials table, or -1 when the launching Intent
	 * carries no "id" extra.
	 */
	public static int _id;
	/**
	 * Once true, PlaceholderFragment keeps the edited static values instead of re-reading the
	 * Intent extras; onCreate resets it.
	 */
	public static boolean edited=false;
	public static SQLiteDatabase db;
	public static Cipher cipher;
	public static SecretKeySpec sk;
	public String key=null;

	/**
	 * 	Method name: onKeyDown()
	 * 	Method description: Pressing the back key closes the database, navigates up to the parent activity and cancels the timeout.
	 * 	Parameters: Keycode value of keyboard as an integer, KeyEvent value.
	 * 	Return value: boolean.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The current time is stamped before leaving so the next screen's inactivity check starts
		// from now; closing the database and cancelling the timer keep the logout from firing
		// after this screen is gone.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("time", new Date().getTime());
			editor.commit();
			db.close();
			NavUtils.navigateUpFromSameTask(this);
			timeout.cancel();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 	Method name: onCreate()
	 * 	Method description: Initial loading method of the activity. If the session has expired, clears the stored preferences and returns to the login screen; otherwise initializes layout, fragment, database and the action bar.
	 * 	Parameters: current bundle instance state.
	 * 	Return value: none.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		edited=false;
		SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
		long timenew = new Date().getTime();
		long timeold = pref.getLong("time", 0);
		// With no stored time the default 0 makes the difference the whole epoch time, so a first
		// start counts as expired; a stamp 130000 ms old also exceeds 120000 and logs out.
		if(timenew - timeold > TIME){
			// Clearing the preferences drops both the saved time and the stored login password.
			pref.edit().clear().commit();
			password=null;
			// Session expired: back to the login screen
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// On this path the layout, fragment and database are never set up.
			finish();
		}
		else{
			// Refreshing the stamp starts a new inactivity window from this screen.
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("time", new Date().getTime());
			editor.commit();
			password = pref.getString("password", null);
			setContentView(R.layout.activity_view);
			// Only on a fresh start; after a recreation the fragment manager restores the existing
			// fragment, and adding another would stack a second copy.
			if (savedInstanceState == null) {
				getFragmentManager().beginTransaction()
				.add(R.id.container, new PlaceholderFragment()).commit();
			}
			// open or create the  database
			db = this.openOrCreateDatabase(DATABASE_NAME,MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}



	}
	/**
	 * 	Method name: onCreateOptionsMenu()
	 * 	Method description: Inflate conents with menu items.
	 * 	Parameters: Menu value.
	 * 	Return value: boolean.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view, menu);
		return true;
	}
	/**
	 * 	Method name: onOptionsItemSelected()
	 * 	Method description: Upon selection of some option, should respond according to the selection made.
	 * 	Parameters: MenuItem value.
	 * 	Return value: boolean.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Same steps as the back key: stamp the time, close the database, navigate up, cancel the
		// timer.
		case android.R.id.home:
			SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("time", new Date().getTime());
			editor.commit();
			db.close();
			NavUtils.navigateUpFromSameTask(this);
			timeout.cancel();
			return true;
		// The edit form replaces the detail fragment inside the container.
		case R.id.view_edit:
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this fragment,
			// and add the transaction to the back stack so the user can navigate back
			ft.replace(R.id.container, new PlaceholderSecondFragment());
			ft.addToBackStack(null);
			// Commit the transaction
			ft.commit();
			return super.onOptionsItemSelected(item);
		// The timer is cancelled before MainActivity is opened. _id is an int, so the concatenated
		// statement carries only a number. Errors are only logged.
		case R.id.view_delete:
			timeout.cancel();
			try{
				String delete = "DELETE FROM Credentials WHERE id="+_id;
				db.execSQL(delete);
				Intent i = new Intent(this, MainActivity.class);	
				startActivity(i);
			}catch (Exception e) {
				Log.e("storage", "Error, Create Database || Details: " + e.getMessage());
			}
		// The delete case also reaches this line and returns the superclass result.
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * 	public static class PlaceholderFragment that extends Fragment
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
			
		}
		
		/**
		 * 	Method name: onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		 * 	Method description: This fragment manages the view mechanisms and component operations for this view page.
		 * 	Parameters: LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
		 * 	Return value: View rootview
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_view, container,
					false);
			// Cancelling the previous timer before the static reference is replaced keeps a single
			// countdown running each time the detail view is rebuilt.
			if(timeout!=null)
				timeout.cancel();
			// Logs the user out when the timer runs out
			timeout = new CountDownTimer(TIME/2, 1000) {

				// Ticks arrive every 1000 ms across TIME/2 = 60000 ms and do nothing; only
				// onFinish acts.
				public void onTick(long millisUntilFinished) {
				}


				// On expiry the stored preferences and password are cleared and LoginActivity is
				// brought to the top with this activity finished.
				public void onFinish() {
					SharedPreferences pref = getActivity().getSharedPreferences("MyPref", MODE_PRIVATE);
					pref.edit().clear().commit();
					password=null;
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					getActivity().finish();
				}
			};
			timeout.start();
			// Before any edit the values come from the Intent extras. After an edit the Intent
			// still holds the old values, so the statics written by the edit form are kept.
			if(!edited){
				Intent intent = getActivity().getIntent();
				getActivity().setTitle(intent.getStringExtra("name"));
				_id=intent.getIntExtra("id", -1);
				name = intent.getStringExtra("name");
				accountid = intent.getStringExtra("accountid");
				code = intent.getStringExtra("password");
			}
			TextView tvNA = (TextView)rootView.findViewById(R.id.textViewNameAccountValue);
			tvNA.setText(name);
			TextView tvU = (TextView)rootView.findViewById(R.id.textViewUsernameValue);
			tvU.setText(accountid);
			TextView tvP = (TextView)rootView.findViewById(R.id.textViewPasswordValue);
			tvP.setText(code);
			return rootView;
		}
	}
	/**
	 * 	public static class PlaceholdersecondFragment that extends Fragment
	 */
	public static class PlaceholderSecondFragment extends Fragment{
		/**
		 * 	Method name: onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		 * 	Method description: Shows the edit form for the current credential and stores the edited values, encrypted, in the database.
		 * 	Parameters: LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
		 * 	Return value: View rootview
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			final View rootView = inflater.inflate(R.layout.fragment_edit, container, false);
			// Restarting the shared timer begins its 60000 ms countdown again from the start.
			timeout.start();
			EditText etName = (EditText) rootView.findViewById(R.id.etEditAccountName);
			EditText etID = (EditText) rootView.findViewById(R.id.etEditIDAccount);
			EditText etPassword = (EditText)rootView.findViewById(R.id.etEditPass);
			Button confirm = (Button) rootView.findViewById(R.id.buttonSubmit);
			Button cancel = (Button) rootView.findViewById(R.id.buttonCancel);

			etName.setText(name);
			etID.setText(accountid);
			etPassword.setText(code);

			confirm.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("TrulyRandom")
				@Override
				public void onClick(View v) {
					// Nothing happens when the database has already been closed, for example after
					// navigating up.
					if (db.isOpen()){
						try{
							EditText etName = (EditText) rootView.findViewById(R.id.etEditAccountName);
							EditText etID = (EditText) rootView.findViewById(R.id.etEditIDAccount);
							EditText etPassword = (EditText)rootView.findViewById(R.id.etEditPass);
							// Only an empty name is refused, and only by shaking the field; the
							// account id and password may be empty.
							if (etName.getText().toString().isEmpty()) {
								etName.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
								return;
							}
							// The key bytes come from SHA1.getSHA1 over the login password that
							// onCreate read. One cipher instance encrypts both fields, and each
							// doFinal call completes a separate encryption.
							SHA1 sha1 = new SHA1(password);
							
							// The key is the SHA-256 digest of the login password
							cipher = Cipher.getInstance("AES");
							sk = new SecretKeySpec(sha1.getSHA1(), "AES");
							cipher.init(Cipher.ENCRYPT_MODE, sk);
							// String.getBytes uses the platform default charset.
							byte[] encid = cipher.doFinal(etID.getText().toString().getBytes());
							byte[] enccode = cipher.doFinal(etPassword.getText().toString().getBytes());
							// The statics change only after both encryptions succeed, so a failure
							// before this point leaves the shown values untouched.
							name = etName.getText().toString();
							accountid = etID.getText().toString();
							code = etPassword.getText().toString();
							String update = "UPDATE Credentials SET accountname=?, accountid=?, code=? WHERE id=?";
							// The name is stored as plain text and the id and password as Base64
							// ciphertext. The values are bound to the placeholders, and _id
							// selects the row.
							db.execSQL(update, new Object[]{name, Base64.encodeToString(encid, Base64.DEFAULT), Base64.encodeToString(enccode, Base64.DEFAULT), _id});
							// Marks the values as edited so the rebuilt detail fragment shows them
							// instead of the Intent extras.
							edited=true;
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							// Replace whatever is in the fragment_container view with this fragment,
							// and add the transaction to the back stack so the user can navigate back
							ft.replace(R.id.container, new PlaceholderFragment());
							ft.addToBackStack(null);
							// Commit the transaction
							ft.commit();
							timeout.start();
							getActivity().setTitle(name);
						}
						catch(Exception e){
							// Any failure in key setup, encryption or the update reaches here. It
							// is logged and reported in a dialog.
							Log.e("SHA1|Edit", e.getMessage());
							new AlertDialog.Builder(getActivity())
								.setMessage("The credential was not saved")
								.setTitle("FAILED")
								.setIcon(R.drawable.ic_warning_black_36dp)
								.setPositiveButton("OK", null)
								.show();
						}
					}
				}
			});
			// Cancel returns to the detail view without storing anything, so the unchanged statics
			// show the previous values again.
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// Replace whatever is in the fragment_container view with this fragment,
					// and add the transaction to the back stack so the user can navigate back
					ft.replace(R.id.container, new PlaceholderFragment());
					ft.addToBackStack(null);
					// Commit the transaction
					ft.commit();
					timeout.start();
				}
			});
			return rootView;
		}
	}
}
