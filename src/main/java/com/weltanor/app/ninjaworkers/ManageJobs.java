/*
 * Shows the signed-in user's active jobs as a list and lets them move each job through its states
 * (confirm, start, break, resume, cancel, complete, transfer, ask for part payment). Rows come
 * from keys gathered out of the shared Globals maps and fleet array by populateJobList. RowAdapter
 * turns each key into a row by looking up the job, profile and specs objects. A broadcast
 * receiver, registered in onStart and removed in onPause or onStop, rebuilds the list when a job
 * event arrives and may close this screen or open another. Each button click sends a command over
 * the service socket through SendMessage, or opens a follow-up screen, and usually finishes this
 * activity.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding the job list. It owns listItems, the one list shared with RowAdapter, and
 * reacts both to button clicks and to events pushed by the background service.
 */
public class ManageJobs extends AppCompatActivity {
    /**
     * Shared app state: job, profile and fleet maps, the user id, connection state and socket
     * helpers. This screen reads it and also mutates it.
     */
    Globals globals = Globals.getInstance();

    Handler UIhandler;

    private GoogleMap mMap;

    FragmentActivity myActivity;

    TextView textViewDetails;

    Activity thisActivity;

    /**
     * Keys of the rows shown. The same list object is handed to RowAdapter, so clearing or adding
     * here changes what the adapter shows once notifyDataSetChanged runs.
     */
    List<String> listItems;

    Button buttonClose;
    ListView listViewApplicants;
    ListView listViewCategory;
    ArrayList<String> selectedItems = new ArrayList<>();

    Map<String, Bitmap> images;

    ListView lvMovies;

    /**
     * Built in onCreate. populateJobList calls notifyDataSetChanged on it, so it must exist before
     * the first populate.
     */
    RowAdapter adapter = null;

    /**
     * Handles service events sent with action "to.activity". The extra "datafromSvc" holds a JSON
     * envelope with an "event" name and a "data" string, which itself is JSON carrying user and
     * boss ids.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Envelopes that do not parse give a null object and are ignored entirely.
            String result = intent.getStringExtra("datafromSvc");

            JSONObject jsonObject = globals.GetJsonObject(result);
            if (jsonObject != null) {
                String event = globals.GetJSONString(jsonObject, "event");
                String json = globals.GetJSONString(jsonObject, "data");
                JSONObject obj;
                JSONObject objProfile = null;

                // Start empty, so an event with no ids never matches globals.userID and is not
                // treated as concerning this user.
                String user_id = "";
                String boss_id = "";
                String rate_mode = "";
                if (json != null) {

                    obj = globals.GetJsonObject(json);
                    if (obj != null) {
                        if (obj.has("profile")) {
                            try {
                                objProfile = obj.getJSONObject("profile");
                            }  catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The profile supplies user_id and the rate mode, with a fallback of
                            // "Flat" when the field is absent.
                            if (objProfile != null) {
                                user_id = globals.GetJSONString(objProfile, "user_id", "");
                                rate_mode = globals.GetJSONString(objProfile, "RATE_MODE", "Flat");
                            }
                        }
                        // Top-level ids in the data override those from the profile, so a user_id
                        // on the data object wins over the profile's.
                        if (obj.has("user_id")) user_id = globals.GetJSONString(obj, "user_id", "");
                        if (obj.has("boss_id")) boss_id = globals.GetJSONString(obj, "boss_id", "");
                    }
                }


                // A new job only triggers a resend of missed messages; the list itself is not
                // rebuilt for this event.
                if (event.equals("NewJob")) {
                    // New job message
                    globals.ServiceSendMissedMessages();
                }
                // The whole envelope, not just the data part, is forwarded to the apply screen as
                // a string extra.
                if (event.equals("Employ")) {
                    globals.Log("yogig", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    Intent anotherMain = new Intent(getApplicationContext(), ApplyForJob.class);
                    anotherMain.putExtra("data", jsonObject.toString());
                    startActivity(anotherMain);
                }


                // The event concerns this user when either the worker id or the boss id equals our
                // own id.
                boolean self = false;
                if (user_id.equals(globals.userID)) self = true;
                if (boss_id.equals(globals.userID)) self = true;

                if (self) {
                    // The terms dialog appears only for a confirmed job on commission rate mode.
                    // For example, RATE_MODE "Flat" shows nothing.
                    if (event.equals("JobConfirmed") && rate_mode.equals("Commission")) {
                        HiredAlert("You are to make or accept payments by using this app only.\n\nNO CASH OR PAYMENTS OUTSIDE THIS APP SHOULD BE MADE OR ACCEPTED");
                    }
                    // Once our own job starts or resumes, this screen closes.
                    if ((event.equals("JobStarted") || event.equals("JobResumed"))) {
                        finish();
                    }
                }



                // Any job-state event rebuilds the list from the shared maps.
                if ((event.equals("JobCancelled")) ||
                        (event.equals("JobCompleted")) ||
                        (event.equals("JobStarted")) ||
                        (event.equals("JobCancelRequest")) ||
                        (event.equals("JobCompleteRequest")) ||
                        (event.equals("OnBreak")) ||
                        (event.equals("Hired")) ||
                        (event.equals("JobConfirmed")) ||
                        (event.equals("WaitingWorkerConfirm")) ||
                        (event.equals("WaitingEmployerConfirm")) ||
                        (event.equals("HiredAck")) ||
                        (event.equals("HiredNoAck")) ||
                        (event.equals("JobResumed")) ||
                        (event.equals("JobGiveRating")) ||
                        (event.equals("JobsUpdate")) ||
                        (event.equals("JobPaymentToPay")) ||
                        (event.equals("JobPaymentToCollect")) ||
                        (event.equals("JobPaymentNotification")) ||
                        (event.equals("JobPartialPaymentRequested"))) {
                    // populateJobList only appends, so the list must be cleared first or every
                    // event would duplicate all rows.
                    listItems.clear();
                    // Runs before the rebuild, so the rows are built after this call has changed
                    // the shared state.
                    globals.copyNewEventsToExisting();
                    populateJobList();
                }

                // Rating and payment events replace this screen with the notifications screen.
                if ((event.equals("JobGiveRating") ||
                        event.equals("JobPaymentToPay") ||
                        event.equals("JobPaymentToCollect") ||
                        (event.equals("JobPartialPaymentRequested")))) {

                    // The flag is set before the screen is opened, so a second such event arriving
                    // meanwhile does not open a second notifications screen.
                    if (globals.notifications_running == false) {
                        globals.notifications_running = true;
                        finish();
                        Intent showNotify = new Intent(globals.MainContext, ShowNotifications.class);
                        startActivity(showNotify);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_jobs);
        // Marks this screen as open in shared state. onStop clears it again.
        globals.manage_jobs_running = true;

        thisActivity = this;
        // The list must exist before the adapter is created, because the adapter keeps this same
        // list instance.
        listItems=new ArrayList<>();

        listViewApplicants = (ListView)findViewById(R.id.listViewManageJobs);

        images = new HashMap<>();

        adapter = new RowAdapter(getApplicationContext(), R.layout.row_layout_manage_job, listItems);

        listViewApplicants.setAdapter(adapter);

        // The list may sit inside a scrolling parent. Asking the parent not to intercept keeps
        // vertical drags on the list, and returning false lets the list still handle the touch
        // itself.
        listViewApplicants.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }});

        populateJobList();
    }

    /**
     * Subscribes the event receiver. It is called from onStart, and from OnResume if that is
     * invoked.
     */
    public void register() {
        globals.Log("yogig", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");

        IntentFilter it;

        it = new IntentFilter();
        it.addAction("to.activity");
        // The permission argument limits delivery to senders holding MyService.EVENTS_PERMISSION.
        // The null handler means onReceive runs on the main thread, which is required because it
        // touches views.
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }

    public void OnResume() {
        globals.Log("yogig", "APPLY FOR JOB-------------->>>>>>>>>>On RESUME ");
        super.onResume();

        register();
    }

    /**
     * The receiver is registered here, so events are handled only between start and pause/stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        globals.Log("yogig", "APPLY FOR JOB ----------->>>>>>OnStart....");
        register();
    }

    /**
     * Stopping also finishes the activity and clears the running flag, so the screen is never kept
     * in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();

        globals.Log("yogig", "APPLY FOR JOB ----------------->>OnStop - disconnecting google api....");
        // onPause has usually unregistered already, so this second call is expected to throw and
        // is absorbed inside unregister.
        unregister();
        this.finish();
        globals.manage_jobs_running = false;
    }

    public void unregister() {
        globals.Log("yogig", "\n\nAPPLY FOR JOB ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");

        // unregisterReceiver throws if the receiver is not currently registered, for example on
        // the second of the pause/stop calls. The catch turns that into a log line.
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception e) {
            globals.Log("yogig", "REGISTERING EXCEPTION " + e.getMessage());
        }
    }

    /**
     * Leaving the screen, for example by minimizing, unsubscribes from events and finishes the
     * activity, so a later return builds a fresh instance.
     */
    @Override
    public void onPause() { // capture event when called after minimize
        globals.Log("yogig", "APPLY FOR JOB ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        this.finish();
    }

    /**
     * Appends row keys from three sources in order: client entries, worker entries, then job ids
     * from each fleet member's "jobs" array. There is no de-duplication, so a key present in both
     * maps yields two rows.
     */
    public void populateJobList() {

        if (globals.myClients!=null) {
            for (String key: globals.myClients.keySet()) {
                JSONObject jo = (JSONObject) globals.myClients.get(key);
                if (jo!=null) {
                    // Only entries that carry "specs" are listed, because getView needs a specs
                    // object and would otherwise render nothing for the row.
                    if (jo.has("specs")) {
                        listItems.add(key);
                    }
                }
            }
        }

        if (globals.myWorkers!=null) {
            for (String key: globals.myWorkers.keySet()) {
                JSONObject jo = (JSONObject) globals.myWorkers.get(key);
                if (jo!=null) {
                    if (jo.has("specs")) {
                        listItems.add(key);
                    }
                }
            }
        }

        // Fleet entries are processed one at a time. A bad entry, such as a job without "job_id",
        // stops the rest of that entry's jobs but not the later entries.
        if (globals.myFleet!=null) {
            for (int i = 0; i < globals.myFleet.length(); i++) {  // iterate fleet
                try {
                    JSONObject jo = globals.myFleet.getJSONObject(i);
                    if (jo!=null) {
                        if (jo.has("jobs")) {
                            JSONArray ja = jo.getJSONArray("jobs");
                            for (int j = 0; j < ja.length(); j++) {
                                JSONObject job = ja.getJSONObject(j);
                                String job_id = job.getString("job_id");
                                listItems.add(job_id);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Triggers getView for the visible rows, so the new keys are drawn.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a one-button terms notice. The button's empty handler just lets the dialog dismiss. On
     * Lollipop and later the Material alert theme is used, otherwise the default theme.
     */
    public void HiredAlert(final String msg) {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("TERMS OF USE")
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Finishes the activity. Used after commands that end the interaction with this list.
     */
    public void close() {
                 finish();
    }

    /**
     * Builds the command message {cmd, job_id, from: our id, to: the row profile's user_id} plus
     * GPS fields. It sends the message over the service socket and records cmd as the job's local
     * status. Any failure while building or sending is printed and the "Sent!" toast is skipped.
     */
    public void SendMessage(String key, String cmd) {
        JSONObject jo = globals.getJobObject(key);
        JSONObject jp = globals.getUserProfileObject(key);
        JSONObject info = new JSONObject();
        String user_id = globals.GetJSONString(jp, "user_id");
        String job_id = globals.GetJSONString(jo, "job_id");

        try {
            info.put("cmd", cmd);
            info.put("job_id", job_id);
            info.put("from", globals.userID);
            info.put("to", user_id);
            // Adds location fields to the same object before it is serialized.
            globals.fillInGPS(info);
            String res = info.toString();
            globals.ServiceSendToSocket(res);
            // The local status changes right after sending, without waiting for a reply, so a
            // rebuilt row already reflects the new state.
            globals.SetJobStatus(job_id, cmd);
            // Enlarges and centers the toast's text by reaching into the toast's own view, which
            // assumes its first child is a TextView.
            Toast toast = Toast.makeText(getApplicationContext(), "Sent!",
                    Toast.LENGTH_SHORT);
            TextView v = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
            v.setTextSize(30.0F);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (cmd.equals("JobCancelled") || (cmd.equals("JobComplete")) )  {
            close();
        }
    }

    /**
     * Shown when a button is pressed while globals.connected is 0. Nothing is sent in that case.
     */
    public void ShowErrorDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok",
                        null).show();
    }

    /**
     * Asks for confirmation before a cancel that may carry a fee. Only the Yes button sends the
     * command and closes the screen; No does nothing.
     */
    private void showWarning(final String key, final String command) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Cancel Job?")
                .setMessage("You may be charged a cancellation fee if you cancel (or be a no show, see terms of use).\n\nClick OK to cancel the job.\n\nStill want to cancel?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SendMessage(key, command);
                        close();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Adapter that draws one job per key. Each row is an HTML summary in a WebView, a name line, a
     * status line and a set of action buttons whose visibility depends on status and role.
     */
    public class RowAdapter extends ArrayAdapter {
        private int         resource;
        private LayoutInflater  inflater;
        private List<String> movieModelList;

        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            // Keeps the passed list. getView reads listItems directly, which is the same instance
            // passed in onCreate.
            movieModelList = objects;
            this.resource = resource;
            inflater = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        /**
         * Builds a row from the key at position. It looks up the job, profile and specs, renders
         * the HTML info, shows buttons for the current status, and wires each button to a command.
         * If any of the three objects is missing, the view is returned with only its holder set
         * up.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // ViewHolder will buffer the access to the individual fields of the row
            // layout

            if (convertView != null && ((ViewHolder) convertView.getTag()).id==position) {
                // A recycled view is reused only if it was built for this same position. For
                // example, a view built for row 2 offered for row 5 is discarded and a new one is
                // inflated, so a row's holder always matches its position.
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                holder = new ViewHolder();
                holder.id = position;
                convertView = inflater.inflate(R.layout.row_layout_manage_job, parent, false);

                holder.ivMovieIcon = (WebView) convertView.findViewById(R.id.ivIcon);
                holder.name =(TextView) convertView.findViewById(R.id.textViewName);
                holder.state = (TextView) convertView.findViewById(R.id.textViewJobState);

                holder.buttonStart = (Button) convertView.findViewById(R.id.buttonStart);
                holder.buttonCancel  = (Button) convertView.findViewById(R.id.buttonCancel);
                holder.buttonCompleted = (Button) convertView.findViewById(R.id.buttonComplete);
                holder.buttonOnBreak = (Button) convertView.findViewById(R.id.buttonOnBreak);
                holder.buttonConfirm = (Button) convertView.findViewById(R.id.buttonConfirm);
                holder.buttonResume = (Button) convertView.findViewById(R.id.buttonResume);
                holder.buttonTransfer = (Button) convertView.findViewById(R.id.buttonTransfer);
                holder.buttonAskPartialPayment = (Button) convertView.findViewById(R.id.buttonPartialPayment);

                convertView.setTag(holder);
            }

            // The key serves both as the lookup id for the Globals getters and as the identifier
            // sent in commands.
            final String itemKey = listItems.get(position).toString();

            try {
                // Look up the job, profile and specs for this row
                final String key = itemKey;
                JSONObject jsonObject = globals.getJobObject(key);

                JSONObject jsonObjectProfile = globals.getUserProfileObject(key);
                JSONObject jsonObjectSpecs = globals.getSpecsObject(key);

                // All three objects are needed. If any is missing, the row keeps its previous
                // content, or stays blank if freshly inflated.
                if ((jsonObject!=null)&&(jsonObjectProfile!=null)&&(jsonObjectSpecs!=null)) {

                    String user_name = globals.GetJSONString(jsonObjectProfile, "display_name");
                    String job_id = globals.GetJSONString(jsonObject, "job_id");
                    String status = globals.GetJSONString(jsonObject, "status", "");
                    String user_id = globals.GetJSONString(jsonObjectProfile, "user_id");
                    String description = globals.GetJSONString(jsonObjectSpecs, "sp0", "").trim();
                    final String regulated_mode = globals.GetJSONString(jsonObjectProfile, "REGULATED_MODE", "NO");
                    String categoryType = globals.GetJSONString(jsonObjectSpecs, "categoryType", "").toLowerCase();
                    String weltaNorRegulatedMode = globals.GetJSONString(globals.profile, "REGULATED_MODE", "NO");

                    for (String bossKey: globals.myBoss.keySet()) {
                        JSONObject bossObject;
                        JSONObject bossProfile;
                        try {
                            bossObject = (JSONObject) globals.myBoss.get(bossKey);
                            bossProfile = bossObject.getJSONObject("profile");
                            String bossRegulated = globals.GetJSONString(bossProfile, "REGULATED_MODE", "NO");
                            if (bossRegulated.equals("YES")) {
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Status line text: the status, plus the event time stamp on a second line
                    // when the job has one, for example "JobStarted" followed by its stamp.
                    String st = status;

                    if (jsonObject.has("eventstamp")) {
                        st = st + "\n" + globals.GetJSONString(jsonObject, "eventstamp", "");
                    }

                    holder.state.setText(st);
                    String info = "";

                    // Idle jobs get no info block. For statuses before confirmation, cancelled
                    // jobs or an empty status, formatStatus keeps its first line; for every other
                    // status, for example JobStarted, the first line is skipped.
                    if (status.equals("Idle")==false) {
                        boolean skipFirstLine = false;
                        if ((status.equals("Hired")) ||
                                (status.equals("WaitingWorkerConfirm")) ||
                                (status.equals("WaitingEmployerConfirm")) ||
                                (status.equals("JobCancelled")) ||

                                (status.length() <= 0)) skipFirstLine = false;
                        else skipFirstLine = true;

                        info = globals.formatStatus(getContext(), jsonObject, skipFirstLine);
                    }


                    // Chooses whose picture is shown as the counterpart: the job's user_id first,
                    // then its "from", then the profile's user_id.
                    String from;
                    if (jsonObject.has("user_id")) from = globals.GetJSONString(jsonObject,"user_id");
                    else
                    if (jsonObject.has("from")) from = globals.GetJSONString(jsonObject,"from");
                    else from = globals.GetJSONString(jsonObjectProfile,"user_id");

                    String bossPic = null;
                    String fleetPic = null;
                    String fleetid = "";

                    String boss_id;
                    // Template from app storage. {style} is filled from a second file, and the
                    // other placeholders are filled below.
                    String html = globals.readStringFile(getApplicationContext(), "info.html");
                    String style = globals.readStringFile(getContext(), "style.html");
                    html = html.replace("{style}", style);

                    String url = "https://www.jobpics.example/gPicFromID.php?id=" + Uri.encode(from);
                    String userPic = "<img src='" + url + "' width='auto' height='100px'/>";
                    boss_id = globals.GetJSONString(jsonObject,"boss_id", "");

                    // A boss id of "0" counts as no boss, so no boss picture is built.
                    if (boss_id.length() > 0) {
                        if (boss_id.equals("0")) boss_id = "";
                        if (boss_id.length() > 0) {
                            url = "https://www.jobpics.example/gPicFromID.php?id=" + Uri.encode(boss_id);
                            bossPic = "<img src='" + url + "' width='auto' height='100px'/>";
                        }
                    }
                    // The job's fleet_id, when valid, overrides the profile's fleet_owner_id,
                    // because it is checked second. Values that are empty or "0" are ignored, so
                    // fleetid stays "".
                    if ((jsonObjectProfile.has("fleet_owner_id"))||(jsonObject.has("fleet_id"))) {
                        if (jsonObjectProfile.has("fleet_owner_id")) {
                            String fid = jsonObjectProfile.getString("fleet_owner_id");
                            if (fid != null) {
                                fid = fid.trim();
                                if ((fid.length() > 0) && (fid.equals("0") == false))
                                    fleetid = fid;
                            }
                        }
                        if (jsonObject.has("fleet_id")) {
                            String fid = jsonObject.getString("fleet_id");
                            if (fid != null) {
                                fid = fid.trim();
                                if ((fid.length() > 0) && (fid.equals("0") == false))
                                    fleetid = fid;
                            }
                        }
                        if ((fleetid != null)) {
                            fleetid = fleetid.trim();
                            if (fleetid.equals("0")) fleetid = "";
                            if (fleetid.length() > 0) {
                                url = "https://www.jobpics.example/gPicFromID.php?id=" + Uri.encode(fleetid);
                                fleetPic = "<img src='" + url + "' width='auto' height='100px'/>";
                            }
                        }
                    }

                    // Fill the image slots in order: user, then boss, then fleet owner
                    String entity = "{IMAGE1}";
                    // Pictures fill the next free slot, and our own id is never shown. For
                    // example, if from is our id, the boss picture goes into {IMAGE1} and the
                    // fleet picture into {IMAGE2}. There are only two slots, so when the user and
                    // boss pictures both land, the fleet picture finds no placeholder left.
                    if (from.equals(globals.userID)==false) {
                        if (userPic != null) {
                            html = html.replace(entity, userPic);
                            entity = "{IMAGE2}";
                        }
                    }

                    if (boss_id.equals(globals.userID)==false) {
                        if (bossPic != null) {
                            html = html.replace(entity, bossPic);
                            entity = "{IMAGE2}";
                        }
                    }

                    if (fleetid.equals(globals.userID)==false) {
                        if (fleetPic != null) {
                            html = html.replace(entity, fleetPic);
                        }
                    }

                    // Clears slots that received no picture, so no raw placeholders appear, then
                    // inserts the status info.
                    html = html.replace("{IMAGE1}", "");
                    html = html.replace("{IMAGE2}", "");
                    html = html.replace("{INFO}", info);

                    html = html.replace("{TREVIEWS}", "");
                    html = html.replace("{REVIEWS}", "");
                    html = html.replace("{LINK}", "");


                    holder.ivMovieIcon.loadDataWithBaseURL("fake-url", "<html></html>", "text/html", "UTF-8", null);
                    holder.ivMovieIcon.loadData(html, "text/html", null);
                    holder.ivMovieIcon.reload();

                    // Shown as display name followed by the user id in parentheses.
                    holder.name.setText(user_name +"(" + user_id + ")");


                    // Resets every button to hidden and disabled except Cancel, before the status
                    // checks below. Without this, a reused row would keep buttons from an earlier
                    // status.
                    holder.buttonCompleted.setEnabled(false);
                    holder.buttonCompleted.setVisibility(View.INVISIBLE);
                    holder.buttonStart.setEnabled(false);
                    holder.buttonStart.setVisibility(View.INVISIBLE);
                    holder.buttonOnBreak.setEnabled(false);
                    holder.buttonOnBreak.setVisibility(View.INVISIBLE);
                    holder.buttonResume.setEnabled(false);
                    holder.buttonResume.setVisibility(View.INVISIBLE);
                    holder.buttonCancel.setEnabled(true);
                    holder.buttonCancel.setVisibility(View.VISIBLE);
                    holder.buttonTransfer.setEnabled(false);
                    holder.buttonTransfer.setVisibility(View.INVISIBLE);
                    holder.buttonAskPartialPayment.setEnabled(false);
                    holder.buttonAskPartialPayment.setVisibility(View.INVISIBLE);
                    holder.buttonConfirm.setEnabled(false);
                    holder.buttonConfirm.setVisibility(View.INVISIBLE);

                    // boss is the result of amIBoss for this job and the row's profile id. It
                    // selects which side's buttons and commands apply.
                    String profileID = globals.GetJSONString(jsonObjectProfile, "user_id");
                    boolean boss = globals.amIBoss(job_id, profileID);

                    // A freshly hired job can be confirmed by either side. The non-boss side may
                    // also transfer it, but only when the user has a fleet.
                    if (status.equals("Hired")) {
                        holder.buttonConfirm.setEnabled(true);
                        holder.buttonConfirm.setVisibility(View.VISIBLE);
                        if (!boss && (globals.myFleet.length() > 0)) {
                            holder.buttonTransfer.setEnabled(true);
                            holder.buttonTransfer.setVisibility(View.VISIBLE);
                        }
                    }

                    // Each waiting state shows Confirm only to the side that has not yet
                    // confirmed: the non-boss side for WaitingWorkerConfirm, the boss for
                    // WaitingEmployerConfirm.
                    if (status.equals("WaitingWorkerConfirm")) {
                        if (!boss) {
                            holder.buttonConfirm.setEnabled(true);
                            holder.buttonConfirm.setVisibility(View.VISIBLE);
                        }
                    }

                    if (status.equals("WaitingEmployerConfirm")) {
                        if (boss) {
                            holder.buttonConfirm.setEnabled(true);
                            holder.buttonConfirm.setVisibility(View.VISIBLE);
                        }
                    }

                    // Only the non-boss side can start a confirmed job.
                    if (status.equals("JobConfirmed")) {
                        if (!boss) {
                            holder.buttonStart.setEnabled(true);
                            holder.buttonStart.setVisibility(View.VISIBLE);
                        }
                    }

                    // While working, both sides see Complete. The non-boss side also gets Break,
                    // and gets partial payment only when myBoss is empty. For example, a non-boss
                    // user with no boss entries sees Complete, Break and Ask Partial Payment.
                    if (status.equals("JobStarted") || (status.equals("JobResumed"))) {
                        holder.buttonCompleted.setEnabled(true);
                        holder.buttonCompleted.setVisibility(View.VISIBLE);
                        if (!boss) {
                            holder.buttonOnBreak.setEnabled(true);
                            holder.buttonOnBreak.setVisibility(View.VISIBLE);
                            if (globals.myBoss.size() == 0) {
                                holder.buttonAskPartialPayment.setEnabled(true);
                                holder.buttonAskPartialPayment.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // On break, only the non-boss side can resume, with the same partial-payment
                    // rule as while working.
                    if (status.equals("OnBreak")) {
                         if (!boss) {
                             holder.buttonResume.setEnabled(true);
                             holder.buttonResume.setVisibility(View.VISIBLE);
                             if (globals.myBoss.size() == 0) {
                                 holder.buttonAskPartialPayment.setEnabled(true);
                                 holder.buttonAskPartialPayment.setVisibility(View.VISIBLE);
                             }
                        }
                    }

                    // Pending cancel request: Cancel stays visible and Complete is removed from
                    // the layout.
                    if ((status.equals("JobCancelRequest"))) {
                        holder.buttonCancel.setEnabled(true);
                        holder.buttonCancel.setVisibility(View.VISIBLE);
                        holder.buttonCompleted.setEnabled(false);
                        holder.buttonCompleted.setVisibility(View.GONE);
                        if (boss == false) {
                            if (globals.myBoss.size() == 0) {
                                holder.buttonAskPartialPayment.setEnabled(true);
                                holder.buttonAskPartialPayment.setVisibility(View.VISIBLE);
                            }
                        }
                    }


                    // Pending completion request: Complete is visible and Cancel is removed from
                    // the layout.
                    if ((status.equals("JobCompleteRequest"))) {
                        holder.buttonCompleted.setEnabled(true);
                        holder.buttonCompleted.setVisibility(View.VISIBLE);
                        holder.buttonCancel.setEnabled(false);
                        holder.buttonCancel.setVisibility(View.GONE);
                        if (boss == false) {
                            if (globals.myBoss.size() == 0) {
                                holder.buttonAskPartialPayment.setEnabled(true);
                                holder.buttonAskPartialPayment.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Taxi jobs never offer partial payment. This check comes after the status
                    // rules so it overrides them.
                    if (categoryType.equals("taxi")) {
                        holder.buttonAskPartialPayment.setVisibility(View.GONE);
                        holder.buttonAskPartialPayment.setEnabled(false);
                    }
                    // The boss never sees Complete, whatever the status rules above set. Its
                    // enabled flag is left as those rules set it.
                    if (boss) {
                        holder.buttonCompleted.setVisibility(View.GONE);
                    }

                    // The boss side sends WaitingWorkerConfirm and the other side sends
                    // WaitingEmployerConfirm, which shows Confirm to the opposite party as set
                    // above.
                    holder.buttonConfirm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (globals.connected == 0) {
                                ShowErrorDialog();
                            }
                            else
                            if (boss) {
                                SendMessage(key, "WaitingWorkerConfirm");
                            }
                            else SendMessage(key, "WaitingEmployerConfirm");
                        }
                    });

                    // Closes this screen and passes only the job id to the transfer screen.
                    holder.buttonTransfer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                            Intent anotherMain = new Intent(thisActivity, TransferJob.class);
                            try {
                                String job_id = jsonObject.getString("job_id");
                                anotherMain.putExtra("data", job_id);
                                startActivity(anotherMain);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Opens the partial-payment screen with the counterpart's id, the job id, the
                    // purpose, the currency, and, when present, the customer id from our profile.
                    holder.buttonAskPartialPayment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();

                            try {
                                Intent anotherMain = new Intent(thisActivity, AskPartialPayment.class);
                                anotherMain.putExtra("display_name", globals.GetJSONString(jsonObjectProfile, "display_name", " "));

                                // The payment counterpart is the job's boss_id when present,
                                // otherwise the row profile's user_id.
                                String userid = "";
                                String expected = "USD - United States dollar United States";
                                if (jsonObject.has("boss_id")) {
                                    userid = globals.GetJSONString(jsonObject, "boss_id");
                                }
                                else if (jsonObjectProfile.has("user_id")) {
                                    userid = globals.GetJSONString(jsonObjectProfile, "user_id");
                                }


                                String purpose = "";
                                if (jsonObject.has("purpose")) {
                                    purpose = globals.GetJSONString(jsonObject, "purpose", " ");
                                }

                                // Currency falls back to the fixed USD label unless the specs
                                // carry CURRENCY.
                                if (jsonObjectSpecs.has("CURRENCY")) {
                                    expected = globals.GetJSONString(jsonObjectSpecs, "CURRENCY", "USD - United States dollar United States");
                                }

                                // The customer id is trimmed, and values shorter than two
                                // characters are dropped. For example, " x " becomes "x" and is
                                // then not sent.
                                String customer_id = null;
                                if (globals.profile.has("STRIPE_CUSTOMER_ID")) {
                                    customer_id = globals.GetJSONString(globals.profile, "STRIPE_CUSTOMER_ID",null);
                                    if (customer_id != null) {
                                        customer_id = customer_id.trim();
                                        if (customer_id.length() < 2) customer_id = null;
                                    }
                                }

                                anotherMain.putExtra("user_id", userid);
                                anotherMain.putExtra("job_id", job_id);
                                anotherMain.putExtra("purpose", purpose);
                                anotherMain.putExtra("CURRENCY", expected);
                                if (customer_id != null) {
                                    anotherMain.putExtra("STRIPE_CUSTOMER_ID", customer_id);
                                }

                                startActivity(anotherMain);
                            }

                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });



                    // Start, Break and Resume each send one command and disable their own button,
                    // so a second tap cannot resend before the list is rebuilt.
                    holder.buttonStart.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (globals.connected == 0) {
                                ShowErrorDialog();
                            }
                            else {
                                SendMessage(key, "JobStarted");
                                holder.buttonStart.setEnabled(false);
                            }
                        }

                    });

                    // Cancel depends on stage and role; see below.
                    holder.buttonCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (globals.connected == 0) {
                                ShowErrorDialog();
                            }
                            else {
                                // Before confirmation, either side cancels at once without a
                                // warning.
                                if ((status.equals("Hired")) || status.equals("WaitingEmployerConfirm") || (status.equals("WaitingWorkerConfirm"))) {
                                    SendMessage(key, "JobCancelled");
                                    close();
                                } else {
                                    // A boss is always warned first. For taxi jobs the boss
                                    // cancels outright; for other jobs the boss only requests
                                    // cancellation.
                                    if (boss) {
                                        if (categoryType.equals("taxi")) {
                                            showWarning(key, "JobCancelled");
                                        }
                                        else showWarning(key, "JobCancelRequest");
                                    } else {
                                        if (categoryType.equals("taxi")) {
                                            SendMessage(key, "JobCancelled");
                                            close();
                                        }
                                        else {
                                            Intent r = new Intent(thisActivity, Expense.class);
                                            r.putExtra("key", key);
                                            r.putExtra("cmd", "JobCancelled");

                                            startActivity(r);
                                            close();
                                        }
                                    }
                                }
                            }
                        }

                    });

                    // Complete follows the same role split as Cancel. A taxi job completes at once
                    // for both sides. A non-taxi boss sends a completion request. A non-taxi
                    // worker goes through the expense screen with JobCompleted.
                    holder.buttonCompleted.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (globals.connected == 0) {
                                ShowErrorDialog();
                            }
                            else {
                                if (boss) {
                                    if (categoryType.equals("taxi")) {
                                         SendMessage(key, "JobCompleted");
                                    }
                                    else SendMessage(key, "JobCompleteRequest");
                                } else {
                                    if (categoryType.equals("taxi")) {
                                        SendMessage(key, "JobCompleted");
                                    }
                                    else {
                                        Intent r = new Intent(thisActivity, Expense.class);
                                        r.putExtra("key", key);
                                        r.putExtra("cmd", "JobCompleted");

                                        startActivity(r);
                                    }
                                }

                                // Disables the row's action buttons, then closes the screen
                                // whichever path was taken.
                                holder.buttonCompleted.setEnabled(false);
                                holder.buttonCancel.setEnabled(false);
                                holder.buttonStart.setEnabled(false);
                                holder.buttonOnBreak.setEnabled(false);
                                holder.buttonResume.setEnabled(false);
                                close();
                            }
                        }

                    });



                    // Sends OnBreak and disables Break; Resume appears once a rebuild shows the
                    // OnBreak status.
                    holder.buttonOnBreak.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (globals.connected == 0) {
                                ShowErrorDialog();
                            }
                            else {
                                SendMessage(key, "OnBreak");
                                holder.buttonOnBreak.setEnabled(false);
                            }
                        }
                    });

                    // Sends JobResumed and disables Resume until the row is redrawn.
                    holder.buttonResume.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (globals.connected == 0) {
                                ShowErrorDialog();
                            }
                            else {
                                SendMessage(key, "JobResumed");
                                holder.buttonResume.setEnabled(false);
                            }
                        }
                    });
                }
            }
            catch (Exception e) {
                // Any failure while building the row, such as a JSON field read with getString, is
                // printed. The partly filled view is still returned.
                e.printStackTrace();
            }


            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * Per-row view references stored as the view's tag, so a reused view does not repeat
         * findViewById.
         */
        class ViewHolder {
            private WebView ivMovieIcon;
            private TextView name;
            private Button buttonCompleted;
            private Button buttonCancel;
            private Button buttonOnBreak;
            private Button buttonResume;
            private Button buttonStart;
            private Button buttonConfirm;
            private Button buttonAskPartialPayment;
            private Button buttonTransfer;
            private TextView state;
            /**
             * Position this view was built for. getView compares it to decide whether the view can
             * be reused.
             */
            private int id;
        }
    }

}
