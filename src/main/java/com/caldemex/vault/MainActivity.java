/*
 * Lists the stored credentials and lets the user add new ones, keeping account ids and passwords
 * AES-encrypted in the Credentials table of Vault.db. The key is the SHA-256 digest of the
 * password LoginActivity saved in MyPref, built once in onCreate into the shared cipher and sk
 * fields. Each entry point first checks the MyPref timestamp: a stamp older than two minutes wipes
 * the preferences and returns to LoginActivity, and otherwise the stamp is refreshed. Rows are
 * decrypted into mArrayList in the same order their names go into cAdapter, so a list position
 * picks the matching Item for ViewActivity.
 */
package com.caldemex.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends Activity {

    /**
     * AES key built from the password digest, used both to encrypt new rows and to decrypt stored
     * ones.
     */
    public SecretKeySpec sk;
    /**
     * Shared cipher, reinitialised before each use because its mode switches between encryption
     * and decryption.
     */
    public Cipher cipher;
    public String key = null;
    public SQLiteDatabase db;
    public static final String DATABASE_NAME = "Vault.db";
    public ListView lv;
    public CustomAdapter cAdapter;
    /**
     * Decrypted rows, index-aligned with the names in cAdapter; it stays empty when only the
     * placeholder row is shown.
     */
    public ArrayList<Item> mArrayList;
    public Intent prevIntent = null;
    /**
     * The same two-minute session window, in milliseconds, that LoginActivity applies.
     */
    public static final int TIME = 120000;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key consumes it, so back never leaves this screen; the user
        // leaves through logout.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            }
        return super.onKeyDown(keyCode, event);     
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        long timenew = new Date().getTime(); 
        long timeold = pref.getLong("time", 0);
        // Checked before anything is decrypted, so a stale session never reaches the key setup.
        // For example, 130000 ms since the last stamp exceeds 120000 and forces a new login.
        if (timenew - timeold > TIME){
            SharedPreferences.Editor editor = pref.edit();
            editor.clear().commit();
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP together with finish() keeps this activity from staying on the back stack
            // behind the login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } 
        else {
            SharedPreferences.Editor editor = pref.edit();
            // Refreshing the stamp makes the timeout measure inactivity between these checkpoints
            // rather than time since login.
            editor.putLong("time", new Date().getTime());
            editor.commit();
            String password = pref.getString("password", null);        
            try {
                SHA1 sha1 = new SHA1(password);
                cipher = Cipher.getInstance("AES"); //working with Cipher
                // SHA-256 yields 32 bytes, so the key is a 256-bit AES key. The same password
                // always gives the same key, which is what lets earlier rows be decrypted.
                sk = new SecretKeySpec(sha1.getSHA1(), "AES"); //key
            }
            catch (NoSuchAlgorithmException e1) {Log.e("Cipher|SHA1", e1.getMessage());}
            catch (NoSuchPaddingException e1) {Log.e("Cipher", e1.getMessage());}

            try {db = openOrCreateDatabase(DATABASE_NAME, MODE_ENABLE_WRITE_AHEAD_LOGGING, null);} //Database
            catch (Exception e1) {Log.e("storage", "Error, Create Database || Details: " + e1.getMessage());}       
        
            // Sorting on lower(accountname) makes the order ignore case, so 'apple' comes before
            // 'Bank'.
            String getdata = "SELECT * FROM Credentials ORDER BY lower(accountname) ASC"; //getting data from Table
            mArrayList = new ArrayList<Item>();
            try {
                Cursor c = db.rawQuery(getdata, null);
                lv = (ListView)findViewById(R.id.listViewAccounts);
                cAdapter = new CustomAdapter(this, R.layout.custom_adapter);
                // Put in decrypt mode before the loop. Each doFinal finishes one value and leaves
                // the cipher ready for the next one under the same key.
                cipher.init(Cipher.DECRYPT_MODE, sk);
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        // Columns 2 and 3 hold Base64 text of the encrypted account id and
                        // password; each is decoded, decrypted and read as UTF-8. Column 1, the
                        // account name, stays plain.
                        mArrayList.add(new Item(c.getInt(0), c.getString(1), new String(cipher.doFinal(Base64.decode( c.getString(2), Base64.DEFAULT)), "UTF-8"), new String(cipher.doFinal(Base64.decode( c.getString(3), Base64.DEFAULT)), "UTF-8")));
                        cAdapter.add(c.getString(1));
                    }
                }
                else {
                    // The placeholder is only a list row. mArrayList stays empty, and the click
                    // handler uses that to ignore taps on it.
                    cAdapter.add("No records found");
                }
                lv.setAdapter(cAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Guards the placeholder row, which has no Item behind it.
                        if (mArrayList.isEmpty()) return;
                        Intent intent = new Intent(getApplication(), ViewActivity.class);
                        Item item = mArrayList.get(position);
                        // The decrypted values travel to ViewActivity as intent extras under these
                        // keys.
                        intent.putExtra("id", item.getId());
                        intent.putExtra("name", item.getName());
                        intent.putExtra("accountid", item.getAccountID());
                        intent.putExtra("password", item.getPassword());
                        startActivity(intent);  
                    }
                });
                c.close();
            }
            catch(Exception e1){
                Log.e("storage", "Error, Table || Details: " + e1.getMessage());
                lv = (ListView)findViewById(R.id.listViewAccounts);
                cAdapter = new CustomAdapter(this, R.layout.custom_adapter);
                lv.setAdapter(cAdapter);
                cAdapter.add("No records found");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Logging out clears every MyPref entry, including the saved password the key is derived
        // from.
        if (id == R.id.logout) {
            SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear().commit();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.about) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View view = inflater.inflate(R.layout.about, null);

            builder.setView(view);

            final AlertDialog dialog = builder.create();
            
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            }
            
        if (id == R.id.action_add) {
            final SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
            long timenew = new Date().getTime(); 
            long timeold = pref.getLong("time", 0);
            // The add dialog is only offered inside a live session. The check is repeated when the
            // dialog's save button is pressed, since the dialog may stay open past two minutes.
            if (timenew - timeold > TIME){
                SharedPreferences.Editor editor = pref.edit();
                editor.clear().commit();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } 
            else {
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("time", new Date().getTime());
                editor.commit();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View view = inflater.inflate(R.layout.windowadd, null);

            builder.setView(view);

            final AlertDialog dialog = builder.create();
            
            // Touches outside are ignored; the dialog closes through its cancel or save buttons,
            // or on failure.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            dialog.findViewById(R.id.adddata).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                    long timenew = new Date().getTime(); 
                    long timeold = pref.getLong("time", 0);
                    // Expired while the dialog was open: the dialog is dismissed before the
                    // activity finishes.
                    if (timenew - timeold > TIME){
                        SharedPreferences.Editor editor = pref.edit();
                        editor.clear().commit();
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                    else {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong("time", new Date().getTime());
                    editor.commit();
                    if (db.isOpen()) {
                        try {
                            // Creating the table on demand lets the first save work on a new
                            // database. accountname is UNIQUE, so saving a name that already
                            // exists makes the insert throw and lands in the catch below.
                            db.execSQL("CREATE TABLE IF NOT EXISTS Credentials (id INTEGER PRIMARY KEY NOT NULL, accountname varchar(255) NOT NULL UNIQUE, accountid varchar(255), code varchar(255));"); //make Table if database hasn't
                        }
                        catch(Exception e1){
                            Log.e("storage", "Error, Create Table || Details: " + e1.getMessage());
                        }
  
                        try {
                            EditText name = (EditText)dialog.findViewById(R.id.title);
                            // An empty title is rejected with a shake animation and the dialog
                            // stays open; the id and password may be empty.
                            if (!name.getText().toString().isEmpty()) {
                                EditText id = (EditText)dialog.findViewById(R.id.username);
                                EditText code = (EditText)dialog.findViewById(R.id.password);
                                // Reinitialising in encrypt mode is needed because onCreate left
                                // the shared cipher decrypting.
                                cipher.init(Cipher.ENCRYPT_MODE, sk);
            
                                byte[] encid = cipher.doFinal(id.getText().toString().getBytes());
                                byte[] enccode = cipher.doFinal(code.getText().toString().getBytes());
                                String insertData = "INSERT INTO Credentials (accountname,accountid,code) VALUES (?, ?, ?);"; // Inserting Data into Table
                                // Bound arguments keep the typed values out of the SQL text. The
                                // encrypted bytes are stored as Base64 text in the varchar
                                // columns.
                                db.execSQL(insertData, new Object[] {name.getText().toString(), Base64.encodeToString(encid, Base64.DEFAULT), Base64.encodeToString(enccode, Base64.DEFAULT)});
                                String getdata = "SELECT * FROM Credentials ORDER BY lower(accountname) ASC"; //getting data from Table                                             
                                // The whole list is rebuilt from the database after the insert, so
                                // the new entry lands in its sorted place and mArrayList stays
                                // aligned with cAdapter.
                                mArrayList = new ArrayList<Item>();
                                try {    
                                    Cursor c = db.rawQuery(getdata, null);
                                    lv = (ListView)findViewById(R.id.listViewAccounts);
                                    // Clearing the adapter created in onCreate drops the old
                                    // names, including any placeholder, before they are re-added.
                                    cAdapter.clear();                               
                                    // Back to decrypt mode after the encryptions above.
                                    cipher.init(Cipher.DECRYPT_MODE, sk);
                                    if (c.getCount() > 0) {
                                        while (c.moveToNext()) {
                                            mArrayList.add(new Item(c.getInt(0), c.getString(1), new String(cipher.doFinal(Base64.decode( c.getString(2), Base64.DEFAULT)), "UTF-8"), new String(cipher.doFinal(Base64.decode( c.getString(3), Base64.DEFAULT)), "UTF-8")));
                                            cAdapter.add(c.getString(1));
                                        }
                                    }
                                    else {
                                        cAdapter.add("No records found");
                                    }
                                    lv.setAdapter(cAdapter);
                                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                            if (mArrayList.isEmpty()) return;
                                            Intent intent = new Intent(getApplication(), ViewActivity.class);
                                            Item item = mArrayList.get(position);
                                            intent.putExtra("id", item.getId());
                                            intent.putExtra("name", item.getName());
                                            intent.putExtra("accountid", item.getAccountID());
                                            intent.putExtra("password", item.getPassword());
                                            startActivity(intent);        
                                        } 
                                    });
                                    c.close();
                                } 
                                catch(Exception e1){
                                    Log.e("storage", "Error, Table || Details: " + e1.getMessage());
                                    lv = (ListView)findViewById(R.id.listViewAccounts);
                                    cAdapter.clear();
                                    lv.setAdapter(cAdapter);
                                    cAdapter.add("No records found");
                                    }
                                dialog.dismiss();
                            }
                            else {
                                Animation shake = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.shake);
                                name.startAnimation(shake); 
                            }                            
                        } 
                        catch (Exception e1) {
                            Log.e("storage", "Error, Insert Data || Details: " + e1.getMessage());
                            dialog.dismiss();
                            new AlertDialog.Builder(MainActivity.this)
                                   .setMessage("The credential was not saved")
                                   .setTitle("FAILED")
                                   .setIcon(R.drawable.ic_warning_black_36dp)
                                   .setPositiveButton("OK", null)
                                   .show();
                        }
                    }            
                }
                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            }
            // Returns true for the add item whether or not the session had expired, since the item
            // was handled either way.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

   /**
    * Holds one decrypted credential row: database id, plain account name, and the decrypted
    * account id and password.
    */
   public class Item {
      private String name;
      private int mId;
      private String accountid;
      private String password;
      /**
       * Leaves the account id and password null.
       */
      public Item(int id, String name) {
         this.name = name;
         mId = id;
      }

      public Item(int id, String name, String accountid, String password) {
         this.name = name;
         mId = id;
         this.accountid = accountid;
         this.password = password;
      }
      
      public int getId() {
         return this.mId;
      }
      
      public void setId(int id) {
         mId = id;
      }
      
      public String getName() {
         return this.name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getAccountID() {
         return this.accountid;
      }

      public void setAccountID(String accountid) {
         this.accountid = accountid;
      }

      public String getPassword() {
         return this.password;
      }

      public void setPassword(String password) {
         this.password = password;
      }      
   }
}
