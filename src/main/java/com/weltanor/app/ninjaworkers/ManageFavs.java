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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that lists the user's favourite workers, lets a worker be added by ID, rehired or
 * removed. All data arrives as socket replies broadcast under the "to.activity" action, so the
 * list stays empty until a "GetReHire" reply is received.
 */
public class ManageFavs extends AppCompatActivity {

    Globals globals = Globals.getInstance();
    Handler UIhandler;
    Button buttonAdd;
    EditText editID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals.Log("applog", "TRANSFER JOB");
        my = getApplication();
        setContentView(R.layout.activity_manage_favs);

        listViewApplicants = (ListView) findViewById(R.id.listViewApplicants);
        editID = (EditText) findViewById(R.id.editTextID);
        buttonAdd = (Button) findViewById(R.id.buttonAdd);

        thisActivity = this;
        listItems = new ArrayList<>();

        // Handler bound to the main looper of the application, so posted work runs on the UI
        // thread whichever thread creates it.
        UIhandler = new Handler(getApplication().getMainLooper());
        listViewApplicants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                globals.Log("applog", "CLICKED");
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = editID.getText().toString().trim();
                // The ID is trimmed first, so input made only of spaces counts as empty and gets
                // the prompt instead of a request.
                if (id.length() == 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please enter the ID of the user you want to add", Toast.LENGTH_SHORT);
                    // Enlarges the toast text by reaching into its default view; this assumes the
                    // first child of that view is a TextView.
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(30);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The field is cleared before sending, so a failed request still empties the
                    // input.
                    editID.setText("");
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("cmd", "GetUserInfo");
                        jo.put("from", globals.userID);
                        // Only asks the server about the user here. The ID is written to favs
                        // later, in the "GetUserInfo" reply handler, and only if the server
                        // returns a user_id.
                        jo.put("user_id", id);
                        String jos = jo.toString();
                        globals.ServiceSendToSocket(jos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // The adapter wraps listItems itself, so the receiver's clear and add calls followed by
        // notifyDataSetChanged are what refresh the rows.
        adapter = new RowAdapter(my, R.layout.row_layout_manage_favs, listItems);
        listViewApplicants.setAdapter(adapter);
        listViewApplicants.setScrollContainer(true);

        // Asks for the favourites list as soon as the screen is created. The reply fills the list
        // only if the receiver is registered by the time it arrives.
        try {
            JSONObject jo = new JSONObject();
            jo.put("cmd", "GetReHire");
            jo.put("from", globals.userID);
            jo.put("favs", true);
            String jos = jo.toString();
            globals.ServiceSendToSocket(jos);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    List<String> listItems;
    ListView listViewApplicants;
    Application my;

    public class RowAdapter extends ArrayAdapter {
        private List<String> movieModelList;
        private int resource;
        private LayoutInflater inflater;


        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            movieModelList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Reuses a row only if its tag records the same position; otherwise a new row is
            // inflated. So recycled views rarely pay off, but one row's WebView and listeners are
            // never shown for another position.
            if (convertView == null || ((ViewHolder) convertView.getTag()).id != position) {
                holder = new ViewHolder();
                holder.id = position;

                convertView = inflater.inflate(R.layout.row_layout_manage_favs, parent, false);
                holder.ivMovieIcon = (WebView) convertView.findViewById(R.id.ivIcon);
                holder.name = (TextView) convertView.findViewById(R.id.txt_lan);
                holder.deets = (RatingBar) convertView.findViewById(R.id.ratingBar);
                holder.deets2 = (TextView) convertView.findViewById(R.id.txt_lan2);
                holder.buttonReHire = (Button) convertView.findViewById(R.id.buttonReHire);
                holder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            try {
                // Each list item is one entry of the "jobs" array, kept as a JSON string and
                // parsed again every time the row is drawn.
                String json = listItems.get(position);
                final JSONObject jo = new JSONObject(json);
                final String reHireID = globals.GetJSONString(jo,"user_id", "");
                final String reHireName = globals.GetJSONString(jo,"display_name", "");

                String rating = globals.GetJSONString(jo, "rating", "").trim();
                String numRating = globals.GetJSONString(jo,"nrating", "").trim();
                String safety = globals.GetJSONString(jo,"safety", "").trim();

                String url = "";
                url = "https://www.jobserver.example" + "/gPicFromID.php?id=" + reHireID;

                String html = globals.readStringFile(getApplicationContext(), "single_image.html");

                String addInfo = "";
                // Rating and safety text is shown only when a rating exists. A safety value may
                // still be empty and then prints as "SAFETY:%".
                if (rating.length() > 0) {
                    addInfo += "RATING:" + rating + "%";
                    addInfo += " , SAFETY:" + safety + "%";
                }
                html = html.replace("{IMAGE}", url);
                holder.ivMovieIcon.loadData(html, "text/html", null);

                String bn = "";
                // An empty rating shows as 0 stars. A non-numeric rating throws here, is caught
                // below, and leaves the row half filled in.
                float r = rating.length() > 0 ? Float.parseFloat(rating) : 0;
                holder.name.setText(reHireName + "(" + reHireID + ")" + bn);
                holder.deets.setRating(r);
                holder.deets2.setText(rating);

                holder.buttonReHire.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes this screen before opening Employ, so going back from Employ does
                        // not return here.
                        finish();
                        Intent r = new Intent (thisActivity, Employ.class);
                        r.putExtra("reHireID", reHireID);
                        r.putExtra("reHireName", reHireName);
                        startActivity(r);
                    }
                });

                holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Deletion is done only against the local copy of the defaults. If there
                        // is no "favs" key, nothing is sent and the row stays.
                        if (globals.userDefaults.has("favs")) {
                            try {
                                JSONObject joo = globals.userDefaults.getJSONObject("favs");
                                if (joo != null) {
                                    joo.remove(reHireID);

                                    JSONObject jo = new JSONObject();
                                    jo.put("cmd","SetUserDefault");
                                    jo.put("from", globals.userID);
                                    // Sends the whole defaults object, not just the change. The
                                    // server copy is therefore replaced by the local one.
                                    jo.put("Default", globals.userDefaults.toString());
                                    String jos = jo.toString();
                                    globals.ServiceSendToSocket(jos);

                                    // Requests the list again so the row disappears once the
                                    // server reply comes back; the row is not removed locally.
                                    JSONObject joa = new JSONObject();
                                    joa.put("cmd", "GetReHire");
                                    joa.put("from", globals.userID);
                                    joa.put("favs", true);
                                    String josa = joa.toString();
                                    globals.ServiceSendToSocket(josa);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }
                });



            }catch (Exception e){
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            private WebView ivMovieIcon;
            private TextView name;
            private RatingBar deets;
            private TextView deets2;
            private Button buttonReHire;
            private Button buttonDelete;
            private int id;
        }
    }

    RowAdapter adapter;
    Activity thisActivity;


    /**
     * Registers for the service's "to.activity" broadcasts. It is called from onStart and also
     * from OnResume.
     */
    public void register() {
        globals.Log("applog", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it=new IntentFilter();
        it.addAction("to.activity");
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }

    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String result = intent.getStringExtra("datafromSvc");
            JSONObject jo = globals.GetJsonObject(result);

            if (jo != null) {
                String data = globals.GetJSONString(jo, "data");
                String event = globals.GetJSONString(jo, "event");
                globals.Log("applog", "SHOW APPLICANTS event=" + event);

                // Events that have nothing to do with favourites are also handled here, since this
                // receiver gets every broadcast from the service while the screen is visible.
                if (event.equals("NewJob")){
                    globals.ServiceSendMissedMessages();
                }

                if (event.equals("Employ")){
                    globals.Log("applog", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    Intent r = new Intent (getApplicationContext(), ApplyForJob.class);
                    r.putExtra("data", jo.toString());
                    startActivity(r);
                }

                if (event.equals("GetReHire")){
                    // The list is cleared before parsing, so a reply without "jobs", or an
                    // unreadable one, leaves the list empty.
                    listItems.clear();
                    String data1 = globals.GetJSONString(jo, "data");
                    JSONObject so = globals.GetJsonObject(data1);
                    try {
                        if (so.has("jobs")) {
                            JSONArray ja = so.getJSONArray("jobs");
                            // Entries that are not JSON objects are skipped one at a time; the
                            // rest still load.
                            for (int j = 0; j < ja.length(); j++) {
                                try {
                                    JSONObject jo1 = ja.getJSONObject(j);
                                    listItems.add(jo1.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                }

                if (event.equals("GetUserInfo")){
                    String data1 = globals.GetJSONString(jo, "data");
                    JSONObject so = globals.GetJsonObject(data1);
                    try {
                        if (so.has("userInfo")) {
                            try {
                                JSONObject jo1 = so.getJSONObject("userInfo");
                                if (jo1.has("user_id")){

                                    String id = jo1.getString("user_id");

                                    JSONObject fo = new JSONObject();
                                    // Starts with an empty object if there are no favs yet.
                                    // Favourites are stored as keys mapped to "true", so adding
                                    // the same ID twice keeps a single entry.
                                    if (globals.userDefaults.has("favs")) {
                                        fo = globals.userDefaults.getJSONObject("favs");
                                    }
                                    fo.put(id, "true");

                                    globals.userDefaults.put("favs", fo);

                                    JSONObject joo = new JSONObject();
                                    joo.put("cmd","SetUserDefault");
                                    joo.put("from", globals.userID);
                                    joo.put("Default", globals.userDefaults.toString());
                                    String jos = joo.toString();
                                    globals.ServiceSendToSocket(jos);

                                    // Empties the list at once so old rows are not shown while the
                                    // new GetReHire reply is on its way.
                                    listItems.clear();
                                    adapter.notifyDataSetChanged();

                                    JSONObject joa = new JSONObject();
                                    joa.put("cmd", "GetReHire");
                                    joa.put("from", globals.userID);
                                    joa.put("favs", true);
                                    String josa = joa.toString();
                                    globals.ServiceSendToSocket(josa);

                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Capital O: this does not override onResume, so the system never calls it on resume.
     */
    public void OnResume(){
        globals.Log("applog", "SHOW APPLICANTS -------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }

    protected void onStart() {
        super.onStart();
        globals.Log("applog", "SHOW APPLICANTS ----------->>>>>>OnStart....");
        register();
    }

    protected void onStop() {
        super.onStop();
        globals.Log("applog", "SHOW APPLICANTS ----------------->>OnStop - disconnecting google api....");
        // The screen unregisters and finishes both on pause and on stop. Leaving it always closes
        // it, so the receiver is never kept alive in the background.
        unregister();
        finish();
    }

    public void unregister() {
        globals.Log("applog", "\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        // Unregistering twice throws (for example, stop after pause); the exception is caught and
        // logged, not raised.
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception e) {
            globals.Log("applog", "REGISTERING EXCEPTION " + e.getMessage());
        }
    }

    public void onPause(){
        globals.Log("applog", "SHOW APPLICANTS  ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        finish();
    }
}
