/*
 * Shows a list of workers the user can hire again and opens the hiring screen for the one picked.
 * onCreate sends a GetReHire request through the shared socket service, and the reply comes back
 * later as a broadcast to the receiver, which fills listItems and attaches a RowAdapter. The
 * receiver listens only between register and unregister, which the start, pause and stop callbacks
 * drive. The same receiver also reacts to NewJob and Employ events that arrive while this screen
 * is open. Leaving the foreground always finishes the activity, so returning here needs a fresh
 * start and a fresh request.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReHire extends AppCompatActivity {

    ListView listViewApplicants;
    Activity thisActivity;
    /**
     * Each entry is one worker record kept as JSON text; getView parses it again for its row, and
     * each GetReHire reply clears and refills this list.
     */
    List<String> listItems;
    Application my;
    /**
     * Shared singleton giving the user id, the socket sender and the JSON helpers used throughout
     * this screen.
     */
    Globals globals = Globals.getInstance();
    Handler UIhandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals.Log("appdebug", "TRANSFER JOB");
        my = getApplication();
        setContentView(R.layout.activity_rehire);
        listViewApplicants = (ListView) findViewById(R.id.listViewApplicants);
        thisActivity = this;

        listItems = new ArrayList<>();
        UIhandler = new Handler(getApplication().getMainLooper());

        listViewApplicants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                globals.Log("appdebug", "CLICKED");
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The request carries only the command and this user's id, plus a favs flag when the
        // starting intent asked for it.
        try {
            JSONObject jo = new JSONObject();
            jo.put("cmd", "GetReHire");
            jo.put("from", globals.userID);
            Bundle extras = getIntent().getExtras();
            if (extras!=null) {
                // Only the presence of the favs key counts; its value in the extras is never read.
                if (extras.containsKey("favs")) {
                    jo.put("favs", true);
                }
            }
            String jos = jo.toString();
            // Nothing comes back from this call; the list is filled when the reply reaches
            // myStartedServiceReceiver.
            globals.ServiceSendToSocket(jos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every service event for any screen arrives here as JSON text in the datafromSvc extra, and
     * the event field selects what to do.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("datafromSvc");
            JSONObject jsonObject;
            jsonObject = globals.GetJsonObject(result);
            if (jsonObject!=null) {
                String js = "";
                js = globals.GetJSONString(jsonObject,"data");
                String event = globals.GetJSONString(jsonObject,"event");

                globals.Log("appdebug", "SHOW APPLICANTS event="+event);

                // A new job announcement makes the service resend messages the app has missed.
                if (event.equals("NewJob")){
                    globals.ServiceSendMissedMessages();
                }


                // An Employ event opens ApplyForJob and passes the whole event JSON as its data
                // extra.
                if (event.equals("Employ")){
                    globals.Log("appdebug", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    Intent ii = new Intent(getApplicationContext(), ApplyForJob.class);
                    ii.putExtra("data", jsonObject.toString());
                    startActivity(ii);
                }

                if (event.equals("GetReHire")){
                    // Clearing first makes a repeated reply replace the rows instead of adding
                    // duplicates.
                    listItems.clear();
                    String data = globals.GetJSONString(jsonObject,"data");
                    JSONObject so = globals.GetJsonObject(data);
                    try {
                        if (so.has("jobs")) {
                            JSONArray re = so.getJSONArray("jobs");
                            for (int i = 0; i < re.length(); i++) {
                                try {
                                    JSONObject jo = re.getJSONObject(i);
                                    // getString throws when the key is absent, so a record without
                                    // display_name or user_id is skipped by the inner catch and
                                    // the rest still load.
                                    String name = jo.getString("display_name");
                                    String user_id = jo.getString("user_id");
                                    listItems.add(jo.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // A new adapter over the refilled list is attached on every reply.
                            RowAdapter adapter = new RowAdapter(my, R.layout.row_layout_rehire, listItems);
                            listViewApplicants.setAdapter(adapter);
                            listViewApplicants.setScrollContainer(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };
    public void register(){
        globals.Log("appdebug", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        // Only senders holding MyService.EVENTS_PERMISSION can reach this receiver, and the null
        // handler runs onReceive on the main thread, so it may update the list view directly.
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }
    public void OnResume() {
        globals.Log("appdebug", "SHOW APPLICANTS --------------" +
                ">>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }
    @Override
    protected void onStart() {
        super.onStart();
        globals.Log("appdebug", "SHOW APPLICANTS ----------->>>>>>OnStart....");
        register();
    }
    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("appdebug", "SHOW APPLICANTS ----------------->>OnStop - disconnecting google api....");
        unregister();
        // The screen closes as soon as it is no longer visible.
        finish();
    }
    public void unregister() {
        globals.Log("appdebug", "\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        try {
            // onPause and onStop both call this, so the second call finds the receiver already
            // gone and the resulting exception is logged and ignored.
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception e) {
            globals.Log("appdebug", "REGISTERING EXCEPTION " + e.getMessage());
        }
    }
    @Override
    public void onPause() {
        globals.Log("appdebug", "SHOW APPLICANTS  ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        finish();
    }

    /**
     * Renders one worker per row from the JSON text in listItems: photo, name with id, rating and
     * a rehire button.
     */
    public class RowAdapter extends ArrayAdapter {
        private List<String> movieModelList;
        private int resource;
        private LayoutInflater inflater;
        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            movieModelList = objects;
            this.resource = resource;
            // The inflater comes from the activity, not from the context passed to the adapter.
            inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A recycled row is reused only if it was built for this same position; a row built
            // for position 0 and offered for position 7 is inflated again.
            if (convertView != null && ((ViewHolder) convertView.getTag()).id == position) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                holder.id = position;
                convertView = inflater.inflate(R.layout.row_layout_rehire, parent, false);
                holder.ivMovieIcon = (WebView) convertView.findViewById(R.id.ivIcon);
                holder.name = (TextView) convertView.findViewById(R.id.txt_lan);
                holder.deets = (RatingBar) convertView.findViewById(R.id.ratingBar);
                holder.deets2 = (TextView) convertView.findViewById(R.id.txt_lan2);
                holder.buttonReHire = (Button) convertView.findViewById(R.id.buttonReHire);

                convertView.setTag(holder);

            }
            try {
                String json = listItems.get(position);
                JSONObject jo = new JSONObject(json);
                // Missing fields fall back to an empty string, so a worker without a rating still
                // gets a row.
                final String reHireID = globals.GetJSONString(jo, "user_id","");
                final String reHireName = globals.GetJSONString(jo, "display_name","");

                String rating = globals.GetJSONString(jo, "rating","").trim();
                String nrating = globals.GetJSONString(jo, "nrating","").trim();
                String safety = globals.GetJSONString(jo, "safety","").trim();
                // The photo address is built from the worker's user id.
                String url = "https://www.workhub.example"+"/gPicFromID.php?id="+reHireID;

                // The bundled HTML template holds an {IMAGE} placeholder that receives the photo
                // address before the WebView loads it.
                String html = globals.readStringFile(getApplicationContext(), "single_image.html");

                String bn = "";

                String deets = "";
                if (rating.length()>0){
                    deets = deets+"RATING:"+rating+"%";
                    deets = deets+" , SAFETY:"+safety+"%";
                }
                html = html.replace("{IMAGE}",url);
                holder.ivMovieIcon.loadData(html, "text/html", null);


                holder.name.setText(reHireName+"("+reHireID+")"+bn);

                String rat = rating;
                // A rating of "85" gives setRating(85f) and an empty rating gives 0; text that is
                // not a number throws, and the catch leaves the rest of the row unfilled.
                float r = rat.length() > 0 ? Float.parseFloat(rat) : 0;
                holder.deets.setRating(r);

                holder.deets2.setText(rating);

                holder.buttonReHire.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This screen closes before Employ starts, and Employ receives the chosen
                        // worker's id and display name.
                        finish();
                        Intent r = new Intent(thisActivity, Employ.class);
                        r.putExtra("reHireID", reHireID);
                        r.putExtra("reHireName", reHireName);
                        startActivity(r);
                    }
                });



            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
        /**
         * id records the position the row was built for, which getView compares before reusing the
         * row.
         */
        class ViewHolder {


            private Button buttonReHire;
            private RatingBar deets;
            private TextView deets2;
            private int id;
            private WebView ivMovieIcon;
            private TextView name;
        }
    }


}
