/*
 * Runs the login screen. It restores saved credentials, checks what the user typed, asks the
 * shared Globals object to connect its service, and shows a progress dialog while the connection
 * is attempted. Globals reports the outcome back through the CallToMyClient callbacks implemented
 * below. ClientConnected either requests categories or, once globals.categories is set, saves the
 * credentials, returns RESULT_OK and closes the screen. ClientDisconnected re-enables the inputs
 * and shows the server's message. Leaving the screen by Back, or pausing or stopping it while
 * globals.connected is 0, stops the service and ends the whole process.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements Globals.CallToMyClient, so connection events raised through Globals arrive at
 * ClientConnected, ClientDisconnected and ClientEvent below.
 */
public class Login extends AppCompatActivity implements Globals.CallToMyClient {

    EditText  Editusername;
    EditText  Editpassword;
    Button    ButtonLogin;
    Button    ButtonWeb;
    ProgressBar progress;
    public TextView textAppName;

    /**
     * Singleton state shared with the rest of the app: the login flags (loginStarted, connected,
     * loggedin), the typed credentials, and the preferences object and its editor.
     */
    Globals   globals = Globals.getInstance();
    /**
     * Null whenever no dialog is showing. showLoadingDialog creates it lazily and
     * hideLoadingDialog sets it back to null.
     */
    ProgressDialog mProgressDialog;

    Activity thisActivity;

    /**
     * Bound to the main looper so that the callbacks and TurnOn can change views no matter which
     * thread calls them.
     */
    Handler UIhandler;


    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set to 1 while this screen is active. onStop, onPause and onBackPressed put it back to
        // 0.
        globals.loginStarted = 1;
        globals.Log("devlog", "LOGIN CREATE");

        setContentView(R.layout.login);

        thisActivity = this;

        // Hands this activity to Globals as its callback target, so the connection outcome comes
        // back to the methods below.
        globals.ClientInterface(this);

        UIhandler = new Handler( getApplication().getMainLooper() );


        Editusername = (EditText) findViewById(R.id.editTextUserName);
        Editpassword = (EditText) findViewById(R.id.editTextPassword);
        ButtonLogin  = (Button)   findViewById(R.id.buttonLogin);
        ButtonWeb    = (Button)   findViewById(R.id.buttonWeb);
        progress     = (ProgressBar)   findViewById(R.id.progressBar);
        textAppName  = (TextView)findViewById(R.id.textViewAppName);

        // Stored in globals so that ClientConnected can later write the accepted credentials
        // through globals.editor.
        globals.pref = getApplicationContext().getSharedPreferences("WeltaNorPref", MODE_PRIVATE);
        globals.editor  = globals.pref.edit();

        String un =  globals.pref.getString("un", null); // getting un
        String pw =  globals.pref.getString("pw", null); // getting pw

        // A saved value is filled in only if it is longer than 3 characters. For example, a saved
        // "abc" (3 characters) stays blank, even though the login button accepts 3 characters.
        if ( (un != null) && (un.length() > 3) ) Editusername.setText(un);
        if ( (pw != null) && (pw.length() > 3) ) Editpassword.setText(pw);

        // Mode 2 enables the fields and hides the spinner. With autoLogin set, the dialog appears
        // at once, but no connection is started from this method.
        TurnOn(2);
        if (globals.autoLogin)  showLoadingDialog();

        ButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {


                // Trimmed values go into globals; ClientConnected later persists exactly these
                // strings.
                globals.username = Editusername.getText().toString().trim();
                globals.password = Editpassword.getText().toString().trim();

                // Both fields need at least 3 characters after trimming. For example, " ab " trims
                // to "ab" (2 characters) and takes the invalid branch.
                if ( (globals.username.length() >= 3) && (globals.password.length() >= 3) )
                {
                    // Mode 1 disables the inputs so a second press can't start another connect
                    // while this one is pending. ClientDisconnected re-enables them with mode 2.
                    TurnOn(1);
                    globals.Log("devlog", "un=" + globals.username );
                    globals.ServiceConnect();
                    progress.setVisibility(View.VISIBLE);

                    Toast toast = Toast.makeText(getApplicationContext(), "connecting please wait...", Toast.LENGTH_SHORT);

                    // Enlarges the toast text by treating the toast's view as a ViewGroup whose
                    // first child is the TextView, then setting it to 30. The same pattern appears
                    // for every toast in this class.
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(30.0F);

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Stays up until ClientConnected or ClientDisconnected hides it.
                    showLoadingDialog();
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "invalid username/password", Toast.LENGTH_SHORT);

                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(30.0F);

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Also closes a dialog that the autoLogin path opened in onCreate.
                    hideLoadingDialog();
                }

            }
        });

        ButtonWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The format string has no arguments, so the URL passes through unchanged.
                // ACTION_VIEW opens the registration page in whatever app handles it.
                String url1 = String.format(Locale.ENGLISH, "https://www.jobsite.example/wp-login.php?action=register");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                startActivity(i);
            }
        });



        // Shows the application's own label as the screen title. The same label is sent as appName
        // in the GetCategories request.
        String name=getApplicationInfo().loadLabel(getPackageManager()).toString().trim();
        textAppName.setText(name);

    }


    /**
     * If a dialog already exists and is not showing, it is shown again instead of a new one being
     * created. Any exception, for example when the window is no longer valid, is only logged.
     */
    public synchronized void showLoadingDialog() {

        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Please Wait...");
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            } else if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
        catch (Exception e) {
            Globals.getInstance().Log("Base showLoadingDialog", "error is " + e.toString());
        }

    }

    /**
     * After hide and cancel, the field is set to null, so the next showLoadingDialog builds a
     * fresh dialog. A dialog that exists but is not showing is left as it is.
     */
    public synchronized void hideLoadingDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.hide();
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
        catch (Exception e) {
            Globals.getInstance().Log("Base hideLoadingDialog", "error is "+e.toString());
        }
    }

  /**
   * Back does not return to a previous screen. It resets the login flags, disconnects and stops
   * the service through Globals, stops MyService, and then ends the process.
   */
  @Override
  public void onBackPressed()
  {
      globals.Log("devlog", "LOGIN ------ BACK PRESSED  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
      globals.Log("devlog", "LOGIN ------ BACK PRESSED  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
      globals.Log("devlog", "LOGIN ------ BACK PRESSED  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
      globals.Log("devlog", "LOGIN ------ BACK PRESSED  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);

      // Both counters go back to 0 before shutdown, in the same way as in onStop.
      globals.loginStarted = 0;  globals.justACounter = 0;

        globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
        globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
        globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");

        globals.ServiceDisConnect();
        globals.ServiceStop();

        hideLoadingDialog();

        stopService(new Intent(thisActivity, MyService.class));

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

  }


    /**
     * The activity is always left in a reset state here. The app exits only when globals.connected
     * is 0, so finishing after a successful ClientConnected survives only if connected is non-zero
     * by then.
     */
    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("devlog", "LOGIN ------ OnStop  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnStop  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnStop  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnStop  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnStop  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);

        globals.loginStarted = 0;  globals.justACounter = 0;
        hideLoadingDialog();

        // With no connection there is nothing for the app to continue with, so the service is torn
        // down and the process is killed.
        if (globals.connected == 0)
        {
            globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.ServiceDisConnect();
            globals.ServiceStop();

            stopService(new Intent(thisActivity, MyService.class));

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

    }


    /**
     * onPause runs before onStop, so leaving the screen with connected == 0 ends the process here
     * already. loginStarted is reset only after the check, and only when the process survives.
     */
    @Override
    protected void onPause() {
        super.onPause();

        globals.Log("devlog", "LOGIN ------ OnPause  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnPause  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnPause  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnPause  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnPause  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
        globals.Log("devlog", "LOGIN ------ OnPause  --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);

        globals.justACounter = 0;  hideLoadingDialog();


        if (globals.connected == 0)
        {
            globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("devlog", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.ServiceDisConnect();
            globals.ServiceStop();

            stopService(new Intent(thisActivity, MyService.class));


            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        globals.loginStarted = 0;
    }


    /**
     * Mode 0 disables all inputs and hides the spinner (logged in). Mode 1 disables the inputs and
     * shows the spinner (connecting). Any other value enables the inputs and hides the spinner.
     * Each change is posted to UIhandler, so it takes effect on the main thread after the current
     * task finishes.
     */
    public void  TurnOn(int en)
    {

        if (en == 0)
        {
            UIhandler.post(new Runnable()
            {
                public void run()
                {
                    Editusername.setEnabled(false);
                    Editpassword.setEnabled(false);
                    ButtonLogin.setEnabled(false);
                    progress.setVisibility(View.GONE);
                }
            });
        }
        else if (en == 1)
        {
            UIhandler.post(new Runnable()
            {
                public void run()
                {
                    progress.setVisibility(View.VISIBLE);
                    Editusername.setEnabled(false);
                    Editpassword.setEnabled(false);
                    ButtonLogin.setEnabled(false);
                }
            });
        }
        else
        {
            UIhandler.post(new Runnable()
            {
                public void run()
                {
                    progress.setVisibility(View.GONE);
                    Editusername.setEnabled(true);
                    Editpassword.setEnabled(true);
                    ButtonLogin.setEnabled(true);
                }
            });
        }

    }


       /**
        * Has two outcomes. Without categories, it loads the cached ones from app-private files and
        * asks the server for an update, leaving the screen open. With categories present, it
        * completes the login.
        */
       @Override
       public void ClientConnected()
       {
           globals.Log("devlog", "LOGIN ------ ClientConnected --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
           globals.Log("devlog", "LOGIN ------ ClientConnected --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
           globals.Log("devlog", "LOGIN ------ ClientConnected --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
           globals.Log("devlog", "LOGIN ------ ClientConnected --------- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);

           boolean catGood = true;
           String cat = null ; String catV = null;

           // The files are read only in this branch. If either file is missing, the exception is
           // printed and cat or catV stays null.
           if (globals.categories == null)
           {

               try {
                    FileInputStream fileInputStream  = openFileInput("categories.txt");
                    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    cat = bufferedReader.readLine()  ;
                    bufferedReader.close();

                   fileInputStream = openFileInput("catVersion.txt");
                   inputStreamReader = new InputStreamReader(fileInputStream);
                   bufferedReader = new BufferedReader(inputStreamReader);
                   catV = bufferedReader.readLine()  ;
                   bufferedReader.close();
               }
              catch (Exception e)
              {
                   e.printStackTrace();
              }

               try {
                   catGood = (cat != null) & (catV != null);

                   if (catGood)
                   {
                    // The cache is accepted only if the categories are longer than 3 characters
                    // and the version is non-empty. Otherwise globals keeps its previous values,
                    // and a null categoriesVersion makes org.json's put drop the catVersion key.
                    if ( (cat.length() > 3) && (catV.length() > 0) )
                    {
                        globals.categories = cat;
                        globals.categoriesVersion = catV;
                    }
                   }
               } catch (Exception e)
               {
                   e.printStackTrace();
               }

               try {

                   // The request carries the cached version and the app label. The loading dialog
                   // stays visible, because this branch neither hides it nor finishes the
                   // activity.
                   JSONObject jo = new JSONObject();
                   jo.put("cmd", "GetCategories");
                   jo.put("from", globals.userID);
                   jo.put("to", "1");
                   jo.put("catVersion", globals.categoriesVersion);
                   jo.put("appName", getApplicationInfo().loadLabel(getPackageManager()).toString().trim() );
                   jo.put("appType", "" );
                   globals.ServiceSendToSocket(jo.toString());
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }

           }
           else
           {


            // Credentials are persisted only on this successful path. commit writes them
            // synchronously, so onCreate finds them next time.
            globals.editor.putString("un", globals.username);
            globals.editor.putString("pw", globals.password);
            globals.editor.commit();

            // Mode 0 locks the inputs so nothing can be edited while the activity closes.
            TurnOn(0);
            UIhandler.post(new Runnable()
            {
                public void run()
                {
                    globals.Log("devlog", "LOGIN ------ ClientConnected ----- FINAL 0 ---- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);

                    Toast toast = Toast.makeText(getApplicationContext(), "Logged in SUCCESFULLY", Toast.LENGTH_SHORT);

                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(30.0F);

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    hideLoadingDialog();

                    // Returns RESULT_OK with an empty intent to the activity that started this one
                    // for a result. finish then triggers onPause and onStop.
                    Intent goBack = new Intent();
                    setResult(Activity.RESULT_OK, goBack);

                    globals.Log("devlog", "LOGIN ------ ClientConnected ----- FINAL 1 ---- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
                    finish();
                    globals.Log("devlog", "LOGIN ------ ClientConnected ----- FINAL 2 ---- s=" +  globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
                }
            });

           }


       }


       /**
        * Triggered when the connection fails or drops. It unlocks the inputs with mode 2 and shows
        * the supplied message as a large centred toast.
        */
       @Override
       public void ClientDisconnected(final String message)
       {
            globals.Log("devlog", "LOGIN ----------------->>ClientDisconnected " + globals.connected);
            globals.Log("devlog", "LOGIN ----------------->>ClientDisconnected " + globals.connected);
            globals.Log("devlog", "LOGIN ----------------->>ClientDisconnected " + globals.connected);
            globals.Log("devlog", "LOGIN ----------------->>ClientDisconnected " + globals.connected);
            globals.Log("devlog", "LOGIN ----------------->>ClientDisconnected " + globals.connected);
            globals.Log("devlog", "LOGIN ----------------->>ClientDisconnected " + globals.connected);

            TurnOn(2);

            UIhandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);

                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(30.0F);

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Hiding the dialog here lets the user retry with the re-enabled button.
                    hideLoadingDialog(); }
            });


       }


    /**
     * No events are handled on the login screen; anything arriving here is ignored.
     */
    @Override
    public void ClientEvent(String event)
    {

    }

    /**
     * Always reports the permission as granted, so this screen never blocks on it.
     */
    @Override
    public boolean CheckGPSPermission()
    {
        return true;
    }

}
