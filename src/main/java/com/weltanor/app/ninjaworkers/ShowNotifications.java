/*
 * Activity that lists up to ten recent job events, each row showing an HTML summary in a WebView
 * and the action controls that fit the event's command. On creation it registers a broadcast
 * receiver, moves newly arrived events into the shared globals.eventsExisting list and rebuilds
 * the rows from that list through GetEventDetails. Broadcasts for job lifecycle events refresh the
 * list again, and some broadcasts open ApplyForJob or ManageJobs instead. Row buttons either send
 * JSON messages through the globals socket service or start a payment or expense screen, and they
 * remove the handled entry from globals.eventsExisting. State is shared through the Globals
 * singleton: the running flags, the event lists, userID and connected. onPause and onStop
 * unregister the receiver and call finish, so the screen lives only while it is in front.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShowNotifications extends AppCompatActivity {

    /**
     * Shared singleton that holds the event lists, the current user's id and profile, the
     * connection state and the running flags this screen reads and writes.
     */
    Globals globals = Globals.getInstance();
    /**
     * JSON strings of the rows on screen, at most ten. GetEventDetails rebuilds this list in
     * place, and RowAdapter reads it directly by position, so it must keep the same order as the
     * first entries of globals.eventsExisting.
     */
    List<String> listItems;
    ArrayList<String> selectedItems = new ArrayList<String>();
    ListView lvMovies;
    Button buttonClear;
    TextView textViewDetails;
    RowAdapter adapter = null;
    ListView listViewApplicants;
    ListView listViewCategory;
    /**
     * Both this field and thisActivity hold this activity. The row click listeners live in
     * anonymous classes inside RowAdapter, so they use thisActivity as the Intent context.
     */
    AppCompatActivity myActivity;
    /**
     * Handler bound to the application's main looper, so anything posted to it runs on the UI
     * thread.
     */
    Handler UIhandler;
    Map<String, Bitmap> images;
    Handler handler;
    Activity thisActivity;



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        globals.Log("applog","NOTIFICATIONS CREATE");
        // Set true while the screen exists and cleared in onStop, so other code can tell that the
        // notification list is showing.
        globals.notifications_running = true;

        myActivity = this;

        setContentView(R.layout.activity_show_notifications);

        UIhandler = new Handler(getApplication().getMainLooper());

        // Calls the capital-O OnResume helper, not the lifecycle callback. It calls super.onResume
        // and registers the receiver during creation, and onStart registers it again. Receiver
        // callbacks run on the main thread, so none can arrive before this method has finished
        // creating listItems and the adapter.
        OnResume();

        thisActivity = this;


        // listItems must exist before setUpList hands it to the adapter and before copyEvents
        // fills it.
        listItems = new ArrayList<>();
        listViewApplicants = (ListView) findViewById(R.id.listViewApplicants);
        buttonClear = (Button) findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Clearing empties both the on-screen list and the shared event store, then
                // redraws the rows from whatever globals.eventsExisting still holds.
                clearNotifications();
            }
        });


        images = new HashMap<>();
        // Installs an adapter over the still empty list. GetEventDetails installs a fresh adapter
        // again on every refresh.
        setUpList();

        listViewApplicants.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the touch to the list's own scrolling and item handling.
                // The listener only stops the parent from taking over the gesture.
                return false;
            }
        });

        // Moves events that arrived while the screen was closed into globals.eventsExisting and
        // builds the first set of rows from them.
        copyEvents();

    }

    /**
     * Creates a new RowAdapter over the same listItems object, so later clears and adds show up
     * after notifyDataSetChanged. The item click listener does nothing, so rows respond only
     * through their own buttons.
     */
    public void setUpList() {
        adapter = new RowAdapter(getApplicationContext(), R.layout.row_layout_show_notification, listItems);
        listViewApplicants.setAdapter(adapter);


        listViewApplicants.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            }

        });
    }



    /**
     * Receives service messages as a JSON string in the "datafromSvc" extra. The outer object
     * carries "event", and "data" is itself a JSON string. From that inner object it takes
     * user_id, boss_id and the profile's RATE_MODE, then decides whether to refresh the list, open
     * another screen or show the terms dialog.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String result = intent.getStringExtra("datafromSvc");

            final JSONObject jsonObject = globals.GetJsonObject(result);
            // When the payload does not parse as JSON the broadcast is ignored completely.
            if(jsonObject!=null) {
                String event = globals.GetJSONString(jsonObject, "event");
                String json = globals.GetJSONString(jsonObject, "data");
                JSONObject objProfile = null;
                String user_id = "";
                String boss_id = "";
                String rate_mode = "";
                // user_id, boss_id and rate_mode stay empty strings when "data" is missing, does
                // not parse or lacks those keys. The checks on the current user further down then
                // match only if globals.userID equals one of these values.
                if (json != null) {
                    JSONObject obj = globals.GetJsonObject(json);
                    if (obj != null) {
                        if(obj.has("profile")) {

                            try {
                                objProfile = obj.getJSONObject("profile");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(objProfile!=null) {
                                user_id = globals.GetJSONString(objProfile, "user_id", "");
                                // RATE_MODE defaults to "Flat" when the profile exists but lacks
                                // the key. With no profile at all rate_mode stays "", and the
                                // commission alert cannot fire.
                                rate_mode = globals.GetJSONString(objProfile, "RATE_MODE", "Flat");
                            }
                        }
                        // A top-level user_id is read after the profile's and overrides it. For
                        // example, profile user_id "12" with a data user_id of "40" leaves user_id
                        // as "40".
                        if (obj.has("user_id"))
                            user_id = globals.GetJSONString(obj, "user_id", "");

                        if (obj.has("boss_id"))
                            boss_id = globals.GetJSONString(obj, "boss_id", "");

                    }
                }

                // NewJob only asks the service to resend missed messages and does not redraw the
                // list here.
                if (event.equals("NewJob")) {
                    globals.ServiceSendMissedMessages();
                }
                // Employ opens ApplyForJob with the whole broadcast payload as the "data" extra.
                // This screen stays open until the new activity puts it into onPause.
                if (event.equals("Employ")) {
                    globals.Log("applog","MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    Intent intent2 = new Intent(getApplicationContext(), ApplyForJob.class);
                    intent2.putExtra("data", jsonObject.toString());
                    startActivity(intent2);
                }
                // Only these lifecycle events copy new events into the existing list and redraw.
                // NewJob, Employ and unknown events leave the rows as they are.
                if (event.equals("JobCancelled") ||
                        event.equals("JobCompleted") ||
                        event.equals("JobStarted") ||
                        event.equals("OnBreak") ||
                        event.equals("JobConfirmed") ||
                        event.equals("WaitingWorkerConfirm") ||
                        event.equals("WaitingEmployerConfirm") ||
                        event.equals("JobCancelRequest") ||
                        event.equals("JobCompleteRequest") ||
                        event.equals("JobResumed") ||
                        event.equals("JobGiveRating") ||
                        event.equals("JobPaymentNotification") ||
                        event.equals("JobPaymentToCollect") ||
                        event.equals("JobPaymentToPay") ||
                        event.equals("JobPartialPaymentRequested")

                        ) {
                    copyEvents();
                }

                    // The rest runs only when the event concerns the current user, either as the
                    // worker (user_id) or as the boss (boss_id).
                    if (user_id.equals(globals.userID) || boss_id.equals(globals.userID)) {

                        // A confirmed job whose profile rate mode is "Commission" shows the terms
                        // dialog telling both sides to pay only through the app.
                        if (event.equals("JobConfirmed") && rate_mode.equals("Commission"))
                        HiredAlert("You are to make or accept payments by using this app only.\n\nNO CASH OR PAYMENTS OUTSIDE THIS APP SHOULD BE MADE OR ACCEPTED");

                    // Confirmation and cancel or complete requests hand the user over to
                    // ManageJobs. Setting manage_jobs_running before starting it means a second
                    // such broadcast does not open another instance while the flag stays set. This
                    // screen finishes first, and globals.MainContext is used as the Intent
                    // context.
                    if ((event.equals("WaitingWorkerConfirm") ||
                            event.equals("WaitingEmployerConfirm") ||
                            event.equals("JobCancelRequest") ||
                            event.equals("JobCompleteRequest")) && !globals.manage_jobs_running) {
                            globals.manage_jobs_running = true;
                            finish();
                            Intent intent2 = new Intent(globals.MainContext, ManageJobs.class);
                            startActivity(intent2);
                        }
                    }
                }

        }

    };

    /**
     * Registers for the "to.activity" action and only accepts broadcasts from senders holding
     * MyService.EVENTS_PERMISSION. Passing a null scheduler means onReceive runs on the main
     * thread.
     */
    public void register() {
        globals.Log("applog","\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }

    /**
     * Helper with a capital O, so it is not the lifecycle override. It is called from onCreate,
     * forwards to super.onResume and registers the receiver.
     */
    public void OnResume() {
        globals.Log("applog","APPLY FOR JOB-------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }

    /**
     * Registers the receiver on every start, including after the registration already done during
     * onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        globals.Log("applog","APPLY FOR JOB ----------->>>>>>OnStart....");
        register();

    }

    /**
     * Unregisters, finishes and clears notifications_running, so the flag is false whenever the
     * screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("applog","APPLY FOR JOB ----------------->>OnStop - disconnecting google api....");
        unregister();
        finish();
        globals.notifications_running = false;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That happens here because onPause, onStop and onBackPressed all call this method, and the
     * catch turns the repeat calls into a log line.
     */
    public void unregister() {
        globals.Log("applog","\n\nAPPLY FOR JOB ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch(Exception e) {
            globals.Log("applog","REGISTERING EXCEPTION "+e.getMessage());
        }
    }

    /**
     * Finishes on every pause, so starting any other activity from a row also closes this one.
     * Returning to the screen creates a new instance with a fresh list.
     */
    @Override
    public void onPause() {
        globals.Log("applog","APPLY FOR JOB ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        finish();
    }

    /**
     * listItems is cleared before the store is reset, and GetEventDetails then redraws from
     * globals.eventsExisting. If that list is now empty, this gives an empty screen.
     */
    public void clearNotifications() {
        listItems.clear();
        globals.clearNotifications();

        GetEventDetails(globals.eventsExisting);

    }

    /**
     * The copy has to happen before GetEventDetails, because the rows are read only from
     * globals.eventsExisting.
     */
    public void copyEvents() {
        globals.copyNewEventsToExisting();
        GetEventDetails(globals.eventsExisting);
    }

    /**
     * Unregisters before the default back handling. The later onPause and onStop call unregister
     * again, and unregister absorbs the resulting exception.
     */
    @Override
    public void onBackPressed() {
        globals.Log("applog","SHOW NOTIFICATION BACK PRESSED");
        unregister();
        super.onBackPressed();
    }

    /**
     * Shown by every row button while globals.connected is 0. In that case nothing is sent and the
     * event is not removed.
     */
    public void ShowErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("WARNING - OPERATION NOT PERFORMED!");
        alert.setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again");
        alert.setPositiveButton("Ok", null);
        alert.show();
    }

    /**
     * Builds the rows from the first ten entries of ev, in order. For example, 25 events give 10
     * rows (indexes 0 to 9) and 3 events give 3 rows. Each entry's "data" string is parsed into
     * the row object, and that object gets a "parsedInfo" string from globals.formatStatus before
     * it is stored as text in listItems.
     */
    public void GetEventDetails(ArrayList<Object> ev) {

        globals.Log("applog", "GET EVENT");


        listItems.clear();

        int len = ev.size();
        if(len > 10) len = 10;

        for(int ii=0; ii<len; ii++) {

            // Every entry must be a JSONObject. Any other type throws ClassCastException out of
            // this method.
            JSONObject jsonObjectEvent = (JSONObject) ev.get(ii);
            globals.Log("applog", "jsonObjectEvent="+jsonObjectEvent);
            globals.Log("applog", "jsonObjectEvent="+jsonObjectEvent.toString());

            // The inner "data" string is trimmed before parsing, so surrounding whitespace does
            // not stop it parsing.
            String data = globals.GetJSONString(jsonObjectEvent, "data").trim();
            jsonObjectEvent = globals.GetJsonObject(data);
            String status = globals.GetJSONString(jsonObjectEvent, "status", "");
            boolean show = false;
            // show is true only for a non-empty status that is none of Hired,
            // WaitingWorkerConfirm, WaitingEmployerConfirm or JobCancelled. For example,
            // "JobStarted" gives true, while "Hired" and "" give false.
            if(!status.equals("Hired")) if(!status.equals("WaitingWorkerConfirm")) if(!status.equals("WaitingEmployerConfirm")) {
                if(!status.equals("JobCancelled")) if(status.length() > 0)
                    show = true;
                    }
            String jobInfo = globals.formatStatus(this, jsonObjectEvent, show);
            try {
                jsonObjectEvent.put("parsedInfo", jobInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rows are kept as JSON text, and getView parses each one again when it draws it.
            listItems.add(jsonObjectEvent.toString());
        }

        // A new adapter is installed on every refresh, then told the data changed so the list
        // redraws.
        setUpList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter that turns each JSON string in listItems into a row: a WebView showing picture and
     * status HTML, a header with state, time and name, and rating, payment, cancel or complete
     * controls chosen by the row's command.
     */
    public class RowAdapter extends ArrayAdapter {
        TextView addCommentStatic;
        Button buttonAskPay;
        Button buttonMarkPaid;
        Button buttonPay;
        Button buttonRating;
        EditText comment;
        WebView ivMovieIcon;
        TextView name;
        TextView rating;
        TextView ratingsStatic;
        SeekBar seekBar;
        TextView state;
        private List<String> movieModelList;
        private int resource;
        private LayoutInflater inflater;

        /**
         * The inflater comes from the enclosing activity's system service. The list passed in is
         * the activity's listItems when built by setUpList.
         */
        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            movieModelList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reads the activity's listItems rather than the constructor's list. Both are the same
         * object when the adapter comes from setUpList.
         */
        @Override
        public Object getItem(int pos) {
            String xx = listItems.get(pos);
            globals.Log("applog", "ASK POSITION="+pos+":"+xx);
            globals.Log("applog", "");
            globals.Log("applog", "");
            globals.Log("applog", "");
            globals.Log("applog", "");
            return xx;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Gets a holder for the row view, parses the row's JSON and resets every control to
         * disabled and hidden. It then fills the WebView with HTML built from the info.html
         * template, enables the controls for the command and attaches click handlers that capture
         * this position.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row is only reused when it was built for the same position
            if(convertView != null) {
                holder = (ViewHolder) convertView.getTag();
                // holder.id records the position a view was built for. A recycled view from
                // another position is dropped and a fresh one inflated, so scrolling creates new
                // rows and reuses a view only for the same position.
                if(holder.id != pos) {
                    holder = new ViewHolder();
                    holder.id = pos;
                    convertView = inflater.inflate(R.layout.row_layout_show_notification, parent, false);
                    holder.state = (TextView) convertView.findViewById(R.id.textViewJobState);
                    holder.time = (TextView) convertView.findViewById(R.id.textViewJobTime);
                    holder.name = (TextView) convertView.findViewById(R.id.textViewName);
                    holder.comment = (EditText) convertView.findViewById(R.id.editTextComment);
                    holder.addCommentStatic = (TextView) convertView.findViewById(R.id.textViewAddCommentStatic);
                    holder.ratingsStatic = (TextView) convertView.findViewById(R.id.textViewRatingStatic);
                    holder.rating = (TextView) convertView.findViewById(R.id.textViewRating);
                    holder.seekBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
                    holder.ratingsSafetyStatic = (TextView) convertView.findViewById(R.id.textViewSafetyStatic);
                    holder.ratingSafety = (TextView) convertView.findViewById(R.id.textViewSafety);
                    holder.seekBarSafety = (RatingBar) convertView.findViewById(R.id.ratingBarSafety);
                    holder.buttonRating = (Button) convertView.findViewById(R.id.buttonSubmit);
                    holder.buttonPay = (Button) convertView.findViewById(R.id.buttonPay);
                    holder.buttonAskPay = (Button) convertView.findViewById(R.id.buttonAskPay);
                    holder.buttonMarkPaid = (Button) convertView.findViewById(R.id.buttonMarkPaid);
                    holder.buttonCancel = (Button) convertView.findViewById(R.id.buttonCancel);
                    holder.buttonComplete = (Button) convertView.findViewById(R.id.buttonComplete);
                    holder.ivMovieIcon = (WebView) convertView.findViewById(R.id.ivIcon);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

            }
            else {
                // First use of this slot: inflate the row layout, look up every control once and
                // keep them in the tag for later calls.
                holder = new ViewHolder();
                holder.id = pos;
                convertView = inflater.inflate(R.layout.row_layout_show_notification, parent, false);
                holder.state = (TextView) convertView.findViewById(R.id.textViewJobState);
                holder.time = (TextView) convertView.findViewById(R.id.textViewJobTime);
                holder.name = (TextView) convertView.findViewById(R.id.textViewName);
                holder.comment = (EditText) convertView.findViewById(R.id.editTextComment);
                holder.addCommentStatic = (TextView) convertView.findViewById(R.id.textViewAddCommentStatic);
                holder.ratingsStatic = (TextView) convertView.findViewById(R.id.textViewRatingStatic);
                holder.rating = (TextView) convertView.findViewById(R.id.textViewRating);
                holder.seekBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
                holder.ratingsSafetyStatic = (TextView) convertView.findViewById(R.id.textViewSafetyStatic);
                holder.ratingSafety = (TextView) convertView.findViewById(R.id.textViewSafety);
                holder.seekBarSafety = (RatingBar) convertView.findViewById(R.id.ratingBarSafety);
                holder.buttonRating = (Button) convertView.findViewById(R.id.buttonSubmit);
                holder.buttonPay = (Button) convertView.findViewById(R.id.buttonPay);
                holder.buttonAskPay = (Button) convertView.findViewById(R.id.buttonAskPay);
                holder.buttonMarkPaid = (Button) convertView.findViewById(R.id.buttonMarkPaid);
                holder.buttonCancel = (Button) convertView.findViewById(R.id.buttonCancel);
                holder.buttonComplete = (Button) convertView.findViewById(R.id.buttonComplete);
                holder.ivMovieIcon = (WebView) convertView.findViewById(R.id.ivIcon);
                convertView.setTag(holder);
            }

            String xx = listItems.get(pos);
            globals.Log("applog","");
            globals.Log("applog","");
            globals.Log("applog","");
            globals.Log("applog","ASK POSITION="+pos);
            globals.Log("applog","holder pos="+holder.id);
            try {
                final JSONObject jsonObject = new JSONObject(xx);
                // getJSONObject throws when the row has no "profile". The exception is caught at
                // the end of the method, which then returns the view without any data filled in.
                final JSONObject jsonObjectProfile = jsonObject.getJSONObject("profile");

                final JSONObject jsonObjectSpecs = globals.getSpecs(jsonObject);

                String job_id = globals.GetJSONString(jsonObject, "job_id");
                String user_id = globals.GetJSONString(jsonObjectProfile, "user_id");
                // Lower-cased so that a category such as "Taxi" still matches the "taxi" checks
                // for the tip and the direct cancel and complete messages.
                final String categoryType = globals.GetJSONString(jsonObjectSpecs, "categoryType", "").toLowerCase();
                globals.GetJSONString(jsonObjectProfile, "REGULATED_MODE","NO");
                globals.GetJSONString(globals.profile, "REGULATED_MODE","NO");

                for(String keyy : globals.myBoss.keySet()) {

                    try {
                        JSONObject jsonObjectt = (JSONObject) globals.myBoss.get(keyy);
                        final JSONObject jsonObjectProfilee = jsonObjectt.getJSONObject("profile");
                        String fot = globals.GetJSONString(jsonObjectProfilee, "REGULATED_MODE", "NO");
                        if(fot.equals("YES")) {

                        }
                    } catch (Exception e) {e.printStackTrace();}
                }


                // Every control starts disabled and hidden so each row begins from a known state.
                // The command branches below switch on only what they need.
                holder.rating.setText("");
                holder.ratingSafety.setText("");
                holder.buttonRating.setEnabled(false);
                holder.buttonPay.setEnabled(false);
                holder.buttonAskPay.setEnabled(false);
                holder.buttonMarkPaid.setEnabled(false);
                holder.rating.setEnabled(false);
                holder.comment.setEnabled(false);
                holder.buttonCancel.setEnabled(false);
                holder.buttonComplete.setEnabled(false);
                holder.seekBar.setEnabled(false);
                holder.seekBarSafety.setEnabled(false);
                holder.ratingSafety.setEnabled(false);

                holder.buttonRating.setVisibility(View.GONE);
                holder.buttonPay.setVisibility(View.GONE);
                holder.buttonCancel.setVisibility(View.GONE);
                holder.buttonComplete.setVisibility(View.GONE);
                holder.buttonAskPay.setVisibility(View.GONE);
                holder.buttonMarkPaid.setVisibility(View.GONE);
                holder.rating.setVisibility(View.GONE);
                holder.comment.setVisibility(View.GONE);
                holder.addCommentStatic.setVisibility(View.GONE);
                holder.ratingsStatic.setVisibility(View.GONE);
                holder.seekBar.setVisibility(View.GONE);
                holder.seekBarSafety.setVisibility(View.GONE);
                holder.ratingSafety.setVisibility(View.GONE);
                holder.ratingsSafetyStatic.setVisibility(View.GONE);

                // "cmd" wins over "status". For example, {"status":"JobStarted"} with no cmd gives
                // "JobStarted".
                String cmd;
                if(jsonObject.has("cmd")) cmd = globals.GetJSONString(jsonObject,"cmd");
                else cmd = globals.GetJSONString(jsonObject,"status");



                // The time text is set only when an eventstamp exists. Otherwise the view keeps
                // whatever text it already has.
                if(jsonObject.has("eventstamp")) {

                    holder.time.setText(globals.GetJSONString(jsonObject,"eventstamp", ""));
                }

                holder.state.setText(cmd);
                // Shown as the display name followed by the profile user id in brackets, for
                // example "Name(42)".
                holder.name.setText(globals.GetJSONString(jsonObjectProfile,"display_name") +"("+ user_id + ")");
                String info = "";
                // Idle rows get no status text. Other rows compute show with the same status rules
                // GetEventDetails uses.
                if(!cmd.equals("Idle")) {
                    boolean show = false;
                    String status = globals.GetJSONString(jsonObject,"status", "");
                    if(!status.equals("Hired")) if(!status.equals("WaitingWorkerConfirm")) if(!status.equals("WaitingEmployerConfirm")) {
                        if(!status.equals("JobCancelled")) if(status.length() > 0) show = true;
                    }
                    info += globals.formatStatus(getContext(), jsonObject, show);
                }
                // Holds the next free image slot in the template. It starts at {IMAGE1} and moves
                // to {IMAGE2} once a picture has been placed.
                String replace = "{IMAGE1}";
                String from;
                // The row's user_id comes first, then its "from", then the profile's user_id.
                if(jsonObject.has("user_id")) from = globals.GetJSONString(jsonObject, "user_id");
                else if(jsonObject.has("from")) from = globals.GetJSONString(jsonObject, "from");
                else from = globals.GetJSONString(jsonObjectProfile, "user_id");
                String userPic = null;
                String bossPic = null;
                String fleetPic = null;

                String fleetid = "";

                // The page is built from info.html with the contents of style.html put in place of
                // {style}.
                String html = globals.readStringFile(getApplicationContext(),"info.html");
                String style = globals.readStringFile(getContext(), "style.html");
                html = html.replace("{style}", style);

                // The id is URL-encoded as UTF-8. The checked UnsupportedEncodingException would
                // end up in the outer catch.
                String url = "https://www.app-server.example/gPicFromID.php?id="+URLEncoder.encode(from, "UTF-8");

                userPic = "<img src='"+url+"' width='auto' height='100px'/>";


                // A boss_id of "0" is treated as no boss, so "0" produces no boss picture.
                String bid = globals.GetJSONString(jsonObject, "boss_id", "");
                if(bid.length() > 0) {
                    if(bid.equals("0")) bid = "";
                    if(bid.length() > 0) {

                        url = "https://www.app-server.example/gPicFromID.php?id=" + URLEncoder.encode(bid, "UTF-8");

                        bossPic = "<img src='"+url+"' width='auto' height='100px'/>";

                    }
                }

                // The profile's fleet_owner_id is taken first, then a non-empty, non-"0" fleet_id
                // on the row overrides it. For example, profile "7" with row fleet_id "0" keeps
                // "7", while row fleet_id "9" gives "9".
                if(jsonObjectProfile.has("fleet_owner_id") || jsonObject.has("fleet_id")) {

                    if(jsonObjectProfile.has("fleet_owner_id")) {
                        String fid = jsonObjectProfile.getString("fleet_owner_id");
                        if(fid != null) {
                            fid = fid.trim();
                            if(fid.length() > 0 && !fid.equals("0")) {
                                fleetid = fid;
                            }
                        }
                    }

                    if(jsonObject.has("fleet_id")) {
                        String fid = jsonObject.getString("fleet_id");
                        if(fid != null) {
                            fid = fid.trim();
                            if(fid.length() > 0 && !fid.equals("0")) {
                                fleetid = fid;
                            }
                        }
                    }

                    // Trims the id and drops "0" once more before building the fleet picture, so
                    // fleetPic stays null unless a real id was found.
                    if(fleetid != null) {
                        fleetid = fleetid.trim();
                        if (fleetid.equals("0"))
                            fleetid = "";
                        if (fleetid.length() > 0) {

                            url = "https://www.app-server.example/gPicFromID.php?id=" + URLEncoder.encode(fleetid, "UTF-8");

                            fleetPic = "<img src='"+url+"' width='auto' height='100px'/>";

                        }
                    }
                }

                // The skill is taken only when the current user is the row's boss and the specs
                // have "sp0". It is added to the rating message only when it is not null.
                String sk = null;
                String boss_id = bid;
                if(jsonObjectSpecs!=null) {
                    if(jsonObjectSpecs.has("sp0")) {
                        if(boss_id.equals(globals.userID)) {
                            sk = globals.GetJSONString(jsonObjectSpecs, "sp0", "").trim();
                        }
                    }
                }
                final String skill = sk;

                // Put each picture not belonging to the current user into the next free image slot
                if(!from.equals(globals.userID) && userPic != null) {
                    html = html.replace(replace, userPic);
                    replace = "{IMAGE2}";
                }
                if(!boss_id.equals(globals.userID) && bossPic != null) {
                    html = html.replace(replace, bossPic);
                    replace = "{IMAGE2}";
                }
                if(!fleetid.equals(globals.userID) && fleetPic != null) {
                    html = html.replace(replace, fleetPic);
                }

                // Placeholders that are still unfilled, and the review and link tokens, are
                // blanked so no template markers appear on the page.
                html = html.replace("{IMAGE1}", "");
                html = html.replace("{IMAGE2}", "");
                html = html.replace("{TREVIEWS}", "");
                html = html.replace("{REVIEWS}", "");
                html = html.replace("{LINK}", "");
                html = html.replace(replace, userPic);
                // The status text goes in last, so later placeholder replacements cannot change
                // text inside the status itself.
                html = html.replace("{INFO}", info);
                globals.Log("applog", "HTML="+html);
                holder.ivMovieIcon.loadData(html, "text/html", null);
                if(jsonObject.has("cmd")) cmd = globals.GetJSONString(jsonObject,"cmd");
                else cmd = globals.GetJSONString(jsonObject, "status");

                String profileID = globals.GetJSONString(jsonObjectProfile,"user_id");

                globals.amIBoss(job_id, profileID);

                // Final copies so the anonymous listeners below can use the holder and the two
                // party ids.
                final ViewHolder holder1 = holder;
                final String s1 = from;
                final String s2 = boss_id;

                // Moving the stars writes the value into the rating text, for example 4 stars
                // gives "4.0". The submit button reads that text, so an untouched bar leaves it
                // empty.
                holder.seekBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

                        holder1.rating.setText("" + v);

                    }
                });

                // Same for the safety bar. Its text is the second value that submit requires.
                holder.seekBarSafety.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

                        holder1.ratingSafety.setText("" + v);

                    }
                });

                // JobGiveRating shows both rating bars, their labels, the comment box and the
                // submit button, and hides every payment and request button.
                if(cmd.equals("JobGiveRating")) {
                    holder.buttonRating.setEnabled(true);
                    holder.rating.setEnabled(true);
                    holder.comment.setEnabled(true);
                    holder.seekBar.setEnabled(true);
                    holder.buttonPay.setEnabled(false);
                    holder.buttonAskPay.setEnabled(false);
                    holder.buttonMarkPaid.setEnabled(false);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(false);
                    holder.seekBarSafety.setEnabled(true);
                    holder.ratingSafety.setEnabled(true);

                        holder.buttonRating.setVisibility(View.VISIBLE);
                        holder.buttonPay.setVisibility(View.GONE);
                        holder.buttonAskPay.setVisibility(View.GONE);
                        holder.buttonMarkPaid.setVisibility(View.GONE);
                        holder.rating.setVisibility(View.VISIBLE);
                        holder.buttonCancel.setVisibility(View.GONE);
                        holder.buttonComplete.setVisibility(View.GONE);
                        holder.comment.setVisibility(View.VISIBLE);
                        holder.addCommentStatic.setVisibility(View.VISIBLE);
                        holder.ratingsStatic.setVisibility(View.VISIBLE);
                        holder.seekBar.setVisibility(View.VISIBLE);
                        holder.seekBarSafety.setVisibility(View.VISIBLE);
                        holder.ratingSafety.setVisibility(View.VISIBLE);
                        holder.ratingsSafetyStatic.setVisibility(View.VISIBLE);

                } else if(cmd.equals("JobPaymentToPay") || cmd.equals("JobPartialPaymentRequested")) {
                    holder.buttonRating.setEnabled(false);
                    holder.buttonPay.setEnabled(true);
                    holder.buttonAskPay.setEnabled(false);
                    holder.buttonMarkPaid.setEnabled(false);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(false);
                    holder.rating.setEnabled(false);
                    holder.comment.setEnabled(false);
                    holder.seekBar.setEnabled(false);
                    holder.seekBarSafety.setEnabled(false);
                    holder.ratingSafety.setEnabled(false);

                    holder.buttonRating.setVisibility(View.GONE);
                    holder.buttonPay.setVisibility(View.VISIBLE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonMarkPaid.setVisibility(View.GONE);
                    holder.rating.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.addCommentStatic.setVisibility(View.GONE);
                    holder.ratingsStatic.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.seekBarSafety.setVisibility(View.GONE);
                    holder.ratingSafety.setVisibility(View.GONE);
                    holder.ratingsSafetyStatic.setVisibility(View.GONE);


                } else if(cmd.equals("JobPaymentToCollect")) {
                    holder.buttonRating.setEnabled(false);
                    holder.buttonPay.setEnabled(false);
                    holder.buttonAskPay.setEnabled(true);
                    holder.buttonMarkPaid.setEnabled(true);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(false);
                    holder.rating.setEnabled(false);
                    holder.comment.setEnabled(false);
                    holder.seekBar.setEnabled(false);
                    holder.seekBarSafety.setEnabled(false);
                    holder.ratingSafety.setEnabled(false);

                    holder.buttonRating.setVisibility(View.GONE);
                    holder.buttonPay.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.VISIBLE);
                    holder.buttonMarkPaid.setVisibility(View.VISIBLE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.GONE);
                    holder.rating.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.addCommentStatic.setVisibility(View.GONE);
                    holder.ratingsStatic.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.seekBarSafety.setVisibility(View.GONE);
                    holder.ratingSafety.setVisibility(View.GONE);
                    holder.ratingsSafetyStatic.setVisibility(View.GONE);


                } else if(cmd.equals("JobCancelRequest")) {
                        holder.buttonRating.setEnabled(false);
                        holder.buttonPay.setEnabled(false);
                        holder.buttonAskPay.setEnabled(false);
                        holder.buttonMarkPaid.setEnabled(false);
                        holder.buttonCancel.setEnabled(true);
                        holder.buttonComplete.setEnabled(false);
                        holder.rating.setEnabled(false);
                        holder.comment.setEnabled(false);
                        holder.seekBar.setEnabled(false);
                        holder.seekBarSafety.setEnabled(false);
                        holder.ratingSafety.setEnabled(false);

                        holder.buttonRating.setVisibility(View.GONE);
                        holder.buttonPay.setVisibility(View.GONE);
                        holder.buttonAskPay.setVisibility(View.GONE);
                        holder.buttonMarkPaid.setVisibility(View.GONE);
                        holder.buttonCancel.setVisibility(View.VISIBLE);
                        holder.buttonComplete.setVisibility(View.GONE);
                        holder.rating.setVisibility(View.GONE);
                        holder.comment.setVisibility(View.GONE);
                        holder.addCommentStatic.setVisibility(View.GONE);
                        holder.ratingsStatic.setVisibility(View.GONE);
                        holder.seekBar.setVisibility(View.GONE);
                        holder.seekBarSafety.setVisibility(View.GONE);
                        holder.ratingSafety.setVisibility(View.GONE);
                        holder.ratingsSafetyStatic.setVisibility(View.GONE);


                    } else if(cmd.equals("JobCompleteRequest")) {
                        holder.buttonRating.setEnabled(false);
                        holder.buttonPay.setEnabled(false);
                        holder.buttonAskPay.setEnabled(false);
                        holder.buttonMarkPaid.setEnabled(false);
                        holder.buttonCancel.setEnabled(false);
                        holder.buttonComplete.setEnabled(true);
                        holder.rating.setEnabled(false);
                        holder.comment.setEnabled(false);
                        holder.seekBar.setEnabled(false);
                        holder.seekBarSafety.setEnabled(false);
                        holder.ratingSafety.setEnabled(false);

                        holder.buttonRating.setVisibility(View.GONE);
                        holder.buttonPay.setVisibility(View.GONE);
                        holder.buttonAskPay.setVisibility(View.GONE);
                        holder.buttonMarkPaid.setVisibility(View.GONE);
                        holder.buttonCancel.setVisibility(View.GONE);
                        holder.buttonComplete.setVisibility(View.VISIBLE);
                        holder.rating.setVisibility(View.GONE);
                        holder.comment.setVisibility(View.GONE);
                        holder.addCommentStatic.setVisibility(View.GONE);
                        holder.ratingsStatic.setVisibility(View.GONE);
                        holder.seekBar.setVisibility(View.GONE);
                        holder.seekBarSafety.setVisibility(View.GONE);
                        holder.ratingSafety.setVisibility(View.GONE);
                        holder.ratingsSafetyStatic.setVisibility(View.GONE);


                    } else {
                    holder.buttonRating.setEnabled(false);
                    holder.buttonPay.setEnabled(false);
                    holder.buttonAskPay.setEnabled(false);
                    holder.buttonMarkPaid.setEnabled(false);
                    holder.rating.setEnabled(false);
                    holder.comment.setEnabled(false);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(false);
                    holder.seekBar.setEnabled(false);
                    holder.seekBarSafety.setEnabled(false);
                    holder.ratingSafety.setEnabled(false);

                    holder.buttonRating.setVisibility(View.GONE);
                    holder.buttonPay.setVisibility(View.GONE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonMarkPaid.setVisibility(View.GONE);
                    holder.rating.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.addCommentStatic.setVisibility(View.GONE);
                    holder.ratingsStatic.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.seekBarSafety.setVisibility(View.GONE);
                    holder.ratingSafety.setVisibility(View.GONE);
                    holder.ratingsSafetyStatic.setVisibility(View.GONE);

                }

                // Taxi jobs relabel the pay button as a tip and hide ask-pay and complete for
                // every command. The tip flag also fixes the amount the pay button sends.
                boolean tip = false;
                if(categoryType.equals("taxi")) {
                    holder.buttonPay.setText("Give A Tip");
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.GONE);
                    tip = true;
                }

                final boolean tip1 =tip;

                // When disconnected, only the error dialog appears. Otherwise the screen finishes.
                // Taxi jobs send JobCancelled straight to the user found from the job's id, and
                // other jobs open Expense with the job key and the command. pos then removes the
                // matching entry, because the rows were built from the first ten entries of
                // globals.eventsExisting in the same order.
                holder.buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(globals.connected == 0) {
                            ShowErrorDialog();
                        } else {
                            finish();
                            if(categoryType.equals("taxi")) {
                                // A missing job_id falls back to " ", which trims to an empty key.
                                String key = globals.GetJSONString(jsonObject, "job_id", " ").trim();
                                JSONObject jo = globals.getJobObject(key);
                                JSONObject jp = globals.getUserProfileObject(key);
                                String uid = globals.GetJSONString(jp, "user_id", null);
                                String jid = globals.GetJSONString(jo, "job_id", null);

                                SendMessage(uid, jid, "JobCancelled");
                            } else {
                                Intent r = new Intent(thisActivity, Expense.class);
                                r.putExtra("key", globals.GetJSONString(jsonObject, "job_id", " ").trim());
                                r.putExtra("cmd", "JobCancelled");
                                startActivity(r);
                            }
                            globals.eventsExisting.remove(pos);
                        }
                    }
                });

                // Same flow as cancel, but with JobCompleted: taxi jobs send the message directly
                // and other jobs go through the Expense screen.
                holder.buttonComplete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(globals.connected == 0) {
                            ShowErrorDialog();
                        } else {
                            finish();

                            if(categoryType.equals("taxi")) {
                                String key = globals.GetJSONString(jsonObject, "job_id", " ").trim();
                                JSONObject jo = globals.getJobObject(key);
                                JSONObject jp = globals.getUserProfileObject(key);
                                String uid = globals.GetJSONString(jp, "user_id", null);
                                String jid = globals.GetJSONString(jo, "job_id", null);

                                SendMessage(uid, jid, "JobCompleted");
                            } else {

                                Intent r = new Intent(thisActivity, Expense.class);
                                r.putExtra("key", globals.GetJSONString(jsonObject, "job_id", " ").trim());
                                r.putExtra("cmd", "JobCompleted");
                                startActivity(r);
                            }
                            globals.eventsExisting.remove(pos);
                        }

                    }
                });

                // Sends MarkJobAsPaid to the row's boss_id and removes the event. The screen
                // closes only after the message has been handed to the service.
                holder.buttonMarkPaid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(globals.connected == 0) {
                            ShowErrorDialog();
                        } else {
                            String key = globals.GetJSONString(jsonObject, "job_id", " ").trim();
                            String uid = globals.GetJSONString(jsonObject, "boss_id", null);
                            SendMessage(uid, key, "MarkJobAsPaid");

                            globals.eventsExisting.remove(pos);
                            finish();
                        }

                    }
                });



                // Builds a RequestPayment message from the current user to the profile's user for
                // this job and passes it to the socket service. The event is removed only if
                // building and sending succeed without an exception.
                holder.buttonAskPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(globals.connected == 0) {
                            ShowErrorDialog();
                        } else {
                            finish();

                            JSONObject ary = new JSONObject();
                            try {
                                ary.put("cmd", "RequestPayment");
                                ary.put("from", globals.userID);
                                ary.put("to", globals.GetJSONString(jsonObjectProfile, "user_id", " "));
                                ary.put("job_id", globals.GetJSONString(jsonObject, "job_id", " ").trim());

                                String res = ary.toString();
                                globals.ServiceSendToSocket(res);
                                // The default toast view's first child is its text, which is
                                // enlarged to size 30 and centred on screen.
                                Toast toast = Toast.makeText(getApplicationContext(), "Sent", Toast.LENGTH_SHORT);
                                ViewGroup group = (ViewGroup) toast.getView();
                                TextView messageTextView = (TextView) group.getChildAt(0);
                                messageTextView.setTextSize(30.0F);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();


                                globals.eventsExisting.remove(pos);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();

                        }
                    }
                });

                 // Collects the amount, currency, optional customer id and reason, then opens
                 // AskPaymentMethod for the profile's user and removes the event.
                 holder.buttonPay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(globals.connected == 0) {
                            ShowErrorDialog();
                        } else {
                            finish();

                            // A tip always sends "5.00". Otherwise the row's amount is used, then
                            // its Balance, and "0.0" when neither exists. For example,
                            // {"Balance":"12.50"} gives "12.50".
                            String amount = "5.00";
                            String currency = "USD - United States dollar United States";

                            if(!tip1) {
                                amount = "0.0";
                                if (jsonObject.has("amount")) {
                                    amount = globals.GetJSONString(jsonObject, "amount","5.00").trim();
                                    }
                                else if (jsonObject.has("Balance")) {
                                        amount = globals.GetJSONString(jsonObject, "Balance", "5.00").trim();
                                    }
                            }

                            // The currency comes from the job specs when present. Otherwise the US
                            // dollar default string is kept.
                            if (jsonObjectSpecs != null && jsonObjectSpecs.has("CURRENCY"))
                                currency = globals.GetJSONString(jsonObjectSpecs, "CURRENCY", "USD - United States dollar United States");


                            amount = amount.trim();

                            String customer_id = null;

                            // The customer id is passed on only if it is at least two characters
                            // long after trimming. For example, "x" is dropped and the extra is
                            // omitted.
                            if (globals.profile.has("STRIPE_CUSTOMER_ID")) {
                                customer_id = globals.GetJSONString(globals.profile, "STRIPE_CUSTOMER_ID", null);
                                if (customer_id != null) {
                                    customer_id = customer_id.trim();
                                    if (customer_id.length() < 2)
                                        customer_id = null;
                                }
                            }

                            Intent intent = new Intent(thisActivity, AskPaymentMethod.class);
                            if (customer_id != null)
                                intent.putExtra("STRIPE_CUSTOMER_ID", customer_id);

                            intent.putExtra("amount", amount);
                            intent.putExtra("display_name", globals.GetJSONString(jsonObjectProfile, "display_name", " "));
                            intent.putExtra("user_id", globals.GetJSONString(jsonObjectProfile, "user_id", " "));
                            intent.putExtra("job_id", globals.GetJSONString(jsonObject, "job_id", " ").trim());
                            intent.putExtra("CURRENCY", currency);
                            // payment_reason wins, then "purpose". The fallback text depends on
                            // whether this is a tip.
                            String reason = globals.GetJSONString(jsonObject, "payment_reason", "").trim();
                            if(reason.length() == 0) {
                                if (tip1)
                                    reason = globals.GetJSONString(jsonObject, "purpose", "Tip").trim();
                                else
                                    reason = globals.GetJSONString(jsonObject, "purpose", "Payment towards balance").trim();
                            }
                            if(tip1)
                                intent.putExtra("tip", "YES");

                            intent.putExtra("purpose", reason);
                            startActivity(intent);

                            globals.eventsExisting.remove(pos);


                        }
                    }
                });

                // Sends a Rating message only when both the rating and the safety text are
                // non-empty, which means both bars have been moved. Otherwise it asks for a rating
                // and stays open.
                holder.buttonRating.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(globals.connected == 0) {
                            ShowErrorDialog();
                        } else {
                            String rating = holder1.rating.getText().toString().trim();
                            String comment = holder1.comment.getText().toString().trim();
                            String rating2 = holder1.ratingSafety.getText().toString().trim();
                            if (rating.length() > 0 && rating2.length() > 0) {
                                // The button turns green and is disabled, so further taps on this
                                // row do nothing after the first submit.
                                holder1.buttonRating.setBackgroundColor(0xff00f000);
                                holder1.buttonRating.setEnabled(false);
                                String j = listItems.get(pos).toString();
                                globals.Log("applog", "rating ="+j);

                                // The job id is read again from the stored row text at this
                                // position, not from the jsonObject the listener captured.
                                JSONObject ratingR = globals.GetJsonObject(j);

                                String job_id = globals.GetJSONString(ratingR, "job_id");

                                try {
                                    // The rating goes to the other party: if the current user is
                                    // the row's "from" user it goes to the boss, otherwise to the
                                    // "from" user.
                                    String tto = s1;
                                    if(globals.userID.equals(s1)) {
                                        tto = s2;
                                    }

                                    comment = globals.cleanString(comment);
                                    JSONObject ary = new JSONObject();
                                    ary.put("cmd", "Rating");
                                    ary.put("from", globals.userID);
                                    ary.put("job_id", job_id);
                                    ary.put("to", tto);
                                    // Only the text before the first "%" is sent. For example,
                                    // "4.0" stays "4.0" and "80%" becomes "80".
                                    String rtg = rating.split("%")[0];
                                    String svt = rating2.split("%")[0];
                                    ary.put("rating", rtg);
                                    ary.put("safety", svt);
                                    ary.put("comment", comment);
                                    if(skill != null) ary.put("skill", skill);

                                    globals.fillInGPS(ary);

                                    String res = ary.toString();
                                    globals.ServiceSendToSocket(res);

                                    // The job is dropped from the local job store and the event
                                    // from the existing list before the screen closes.
                                    globals.removeJob(job_id);
                                    globals.eventsExisting.remove(pos);
                                    Toast toast = Toast.makeText(getApplicationContext(), "Sent", Toast.LENGTH_SHORT);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView messageTextView = (TextView) group.getChildAt(0);
                                    messageTextView.setTextSize(30.0F);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                    finish();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), "Please give a rating!!", Toast.LENGTH_SHORT);
                                ViewGroup group = (ViewGroup) toast.getView();
                                TextView messageTextView = (TextView) group.getChildAt(0);
                                messageTextView.setTextSize(30.0F);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                        }
                    }
                });



    } catch (Exception e) {
        // Any parse or lookup failure lands here. The row is returned with whatever was set before
        // the failure.
        e.printStackTrace();
    }

            return convertView;
        }

        /**
         * Cached views of one row. id is the list position the row was inflated for, which getView
         * compares to decide whether the view can be reused.
         */
        private class ViewHolder {
            public TextView state;
            public TextView time;
            public TextView name;
            public EditText comment;
            public TextView addCommentStatic;
            public TextView ratingsStatic;
            public TextView rating;
            public RatingBar seekBar;

            public TextView ratingsSafetyStatic;
            public TextView ratingSafety;
            public RatingBar seekBarSafety;

            public Button buttonRating;
            public Button buttonPay;
            public Button buttonMarkPaid;
            public Button buttonAskPay;
            public Button buttonCancel;
            public Button buttonComplete;
            public WebView ivMovieIcon;
            public int id;
        }
    }


    /**
     * Shows a dialog titled "TERMS OF USE" with the given message, using the Material alert theme
     * from Lollipop on. The OK button only closes it.
     */
    public void HiredAlert(String m) {

        android.app.AlertDialog.Builder alertDialogBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         alertDialogBuilder= new android.app.AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
        } else {
        alertDialogBuilder= new android.app.AlertDialog.Builder(this);
        }
        alertDialogBuilder.setTitle("TERMS OF USE")
                .setMessage(m)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    /**
     * Builds a message with the command, job id, sender and recipient, adds GPS fields, sends it
     * to the socket service and records cmd as the job's local status. An exception while building
     * the message skips the send, the status update and the toast.
     */
    public void SendMessage(String to, String job_id, String cmd) {

        JSONObject info = new JSONObject();
        try {
            info.put("cmd", cmd);
            info.put("job_id", job_id);
            info.put("from", globals.userID);
            info.put("to", to);

            globals.fillInGPS(info);

            String res = info.toString();
            globals.ServiceSendToSocket(res);
            globals.SetJobStatus(job_id, cmd);


            Toast toast = Toast.makeText(getApplicationContext(), "Sent!", Toast.LENGTH_SHORT);
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setTextSize(30.0F);

            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
