/*
 * Collects an expense amount and a purpose for one job, sends them as a JSON message through the
 * shared socket, and returns to MainActivity. The job key and the command come from the launching
 * intent. SendMessage looks up the job and its user profile by that key, builds the message with
 * sender, recipient, job id and GPS data, and records the command as the job's status. Whether or
 * not the message is sent, the job is removed, the activity finishes, and MainActivity is started
 * with CLEAR_TOP. The done flag keeps pause and stop from opening MainActivity again.
 */
package com.weltanor.app.ninjaworkers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class Expense extends AppCompatActivity
{
        String key;
        String cmd;
        Globals globals = Globals.getInstance();
        EditText expenseText;
        EditText PurposeEdit;
        Button ButtonSubmit;
        /**
         * Set once the screen has begun its exit to MainActivity. onPause and onStop check it so
         * that exit is not repeated.
         */
        boolean done = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            globals.Log("devlog", "LOGIN CREATE");
            setContentView(R.layout.activity_expense);

            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                if (extras.containsKey("key"))
                    key = extras.getString("key");

                if (extras.containsKey("cmd"))
                    cmd = extras.getString("cmd");
            }

            PurposeEdit = (EditText)findViewById(R.id.editTextPurpose);
            expenseText = (EditText)findViewById(R.id.editText);
            ButtonSubmit = (Button)findViewById(R.id.buttonSubmit);

            // An untouched amount field is submitted as "0.0".
            expenseText.setText("0.0");

            ButtonSubmit.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String expense = expenseText.getText().toString().trim();
                    String purpose = PurposeEdit.getText().toString().trim();

                    SendMessage(key, cmd,expense,purpose);
                }});



        }

        public void SendMessage(String key, String cmd, String s, String p) {
            s = globals.cleanString(s);
            p = globals.cleanString(p);

            JSONObject info = new JSONObject();
            JSONObject jo = globals.getJobObject(key);
            JSONObject jp = globals.getUserProfileObject(key);
            String user_id = globals.GetJSONString(jp, "user_id", null);
            String job_id = globals.GetJSONString(jo, "job_id", null);

            // Both ids must be non-null and non-empty. Otherwise nothing is sent and no status is
            // set, yet the job is still removed below. For example, a key with no stored profile
            // gives a null user_id, and the expense is never sent.
            if (user_id != null && job_id != null && user_id.length() > 0 && job_id.length() > 0) {
                try {
                    info.put("cmd", cmd);
                    info.put("job_id", job_id);
                    // The sender is globals.userID and the recipient is the user_id from the job's
                    // profile.
                    info.put("from", globals.userID);
                    info.put("to", user_id);

                    info.put("expense", s);
                    info.put("purpose", p);

                    globals.fillInGPS(info);
                    String res = info.toString();
                    globals.ServiceSendToSocket(res);
                    // The status is set only after the message reaches ServiceSendToSocket. An
                    // exception at any earlier step skips the status and the toast, and the
                    // exception is only printed.
                    globals.SetJobStatus(job_id, cmd);

                    Toast toast = Toast.makeText(getApplicationContext(), "Sent!", Toast.LENGTH_SHORT);
                    // Enlarges the toast text by treating the first child of the toast's view as a
                    // TextView.
                    TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                    messageTextView.setTextSize(30.0f);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Set before finish so that the onPause that follows does not start MainActivity a
            // second time.
            done=true;
            globals.removeJob(key);
            finish();

            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes the activities above an existing MainActivity in the task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        }

        @Override
        public void onBackPressed() {
        // Back only finishes the activity. Because done is still false, the onPause that follows
        // sends the user to MainActivity.
        finish();
        }


     @Override
    protected void onStop() {
        super.onStop();
        if (!done) {
            finish();
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!done) {
            done = true;   // so that onStop does not open MainActivity a second time
            finish();
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        }
    }

    }
