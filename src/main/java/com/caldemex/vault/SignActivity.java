/*
 * Sign-up screen. When the button is pressed, it hashes the typed password with MD5.getMD5 and
 * makes sure the Account table exists in Vault.db. It then inserts the username with that hash,
 * opens LoginActivity and closes itself. The table is created on demand, so the first press also
 * sets up the database that the log in reads.
 */
package com.caldemex.vault;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SignActivity extends Activity {

    public static final String DATABASE_NAME = "Vault.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        Button sign = (Button) findViewById(R.id.buttonSign);
        sign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText username = (EditText) findViewById(R.id.username);
                EditText password = (EditText) findViewById(R.id.password);

                MD5 md5 = new MD5();
                String encryptpass = md5.getMD5(password.getText().toString());

                SQLiteDatabase db = openOrCreateDatabase(DATABASE_NAME, MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
                // The table has no unique constraint, so signing up with the same username twice
                // adds a second row.
                db.execSQL("CREATE TABLE IF NOT EXISTS Account (id INTEGER PRIMARY KEY, username varchar(255), password varchar(255));");
                // Bound arguments keep the typed text out of the SQL string, and only the hash is
                // written, never the plain password.
                db.execSQL("INSERT INTO Account (username, password) VALUES (?, ?);", new Object[] {username.getText().toString(), encryptpass});
                db.close();
                Intent intent = new Intent(SignActivity.this, LoginActivity.class);
                // CLEAR_TOP drops any activities above an existing LoginActivity in the task.
                // Calling finish removes this screen so Back cannot return to sign-up.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
