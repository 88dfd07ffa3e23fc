/*
 * Acts as the app's entry gate. A recent session found in the shared MyPref preferences skips
 * straight to MainActivity, and a missing or empty Account table sends the user to SignActivity.
 * Otherwise a login form checks the typed credentials against the stored account. A successful
 * login writes the username, the typed password and a timestamp to MyPref, which MainActivity
 * reads to check the session age and to derive its decryption key.
 */
package com.caldemex.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Date;

public class LoginActivity extends Activity {

    public SQLiteDatabase db;
    public static final String DATABASE_NAME = "Vault.db";
    /**
     * Session lifetime in milliseconds: 120000 ms is two minutes, the same value MainActivity
     * uses.
     */
    public static final int TIME = 120000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        long timenew = new Date().getTime(); 
        long timeold = pref.getLong("time", 0);
        // A missing timestamp reads as 0, so the difference is huge and the preferences are wiped.
        // A stamp 150000 ms old also exceeds 120000 and clears the saved login, while one 60000 ms
        // old keeps it.
        if (timenew - timeold > TIME){
            SharedPreferences.Editor editor = pref.edit();
            editor.clear().commit();
        }   
        // The username is only written after a successful login and survives only the check above,
        // so its presence means a live session.
        if (pref.contains("username")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);            
        }
        else {
            SharedPreferences.Editor editor = pref.edit();
            // Stamping the time here starts the inactivity window from when the form is shown.
            editor.putLong("time", new Date().getTime());
            editor.commit();
        try {
            db = openOrCreateDatabase(DATABASE_NAME, MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
            if (db.isOpen()) {
                String selectQ="SELECT * FROM Account";
                Cursor c = db.rawQuery(selectQ, null);
                int i = c.getCount();
                c.close();
                // No account rows means there is nothing to log in to, so the user is sent to set
                // one up and this activity finishes.
                if (i == 0) {
                    db.close();
                    Intent intent = new Intent(this, SignActivity.class);
                    startActivity(intent);
                    finish();
                }               
            }
        }
        catch (Exception e) {
            Log.e("storage", "Error, Create Database || Details: " + e.getMessage());
            if (db != null) db.close();
            Intent intent = new Intent(this, SignActivity.class);
            startActivity(intent);
            finish();
        }       
        setContentView(R.layout.activity_login);        
        Button login = (Button) findViewById(R.id.buttonLogin);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String select = "SELECT * FROM Account";
                // Relies on the db opened in onCreate still being open; it is closed only after a
                // successful login.
                Cursor c = db.rawQuery(select, null);
                if (c.getCount() > 0) {

                    EditText username = (EditText) findViewById(R.id.username);
                    EditText password = (EditText) findViewById(R.id.password);

                    MD5 md5 = new MD5();
                    String encryptpass = md5.getMD5(password.getText().toString());

                    // Only the first Account row is compared: column 1 holds the username, and
                    // column 2 holds the MD5 result that the typed password must match.
                    c.moveToFirst();
                    
                    if (encryptpass.equals(c.getString(2)) && username.getText().toString().equals(c.getString(1))) {      
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("username", username.getText().toString());
                        // The plain password is kept because MainActivity hashes it into its AES
                        // key. The fresh time restarts the two-minute window.
                        editor.putString("password", password.getText().toString());
                        editor.putLong("time", new Date().getTime());
                        editor.commit();
                        Intent intent = new Intent(getApplication(), MainActivity.class);
                        db.close();                      
                        startActivity(intent);
                    }
 
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
               
                        builder.setMessage("Username or password is wrong")
                               .setTitle("FAILED")
                               .setIcon(R.drawable.ic_warning_black_36dp)
                               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }              
                }
                c.close();
            }
        });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
