/*
 * Shows a list of workers who can be rehired and lets the user pick one. onCreate builds the view
 * and sends a GetReHire command through the shared Globals socket service. The reply comes back as
 * a "to.activity" broadcast, and the receiver parses it into two parallel lists: display names in
 * listItems and user IDs in listItems2. It then attaches a RowAdapter. Each row shows a picture
 * loaded by user ID, the name and a button that closes this screen and opens Employ for that
 * worker. The receiver is registered in onStart and removed in onPause and onStop, both of which
 * also finish the activity.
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
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowJobOffers extends AppCompatActivity {

    ListView listViewApplicants;

    /**
     * Handles every broadcast with the "to.activity" action. The payload is a JSON string in the
     * "datafromSvc" extra, and its "event" field picks the handling; only GetReHire is acted on
     * here.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("datafromSvc");

            JSONObject jsonObject = globals.GetJsonObject(result);

            if(jsonObject!=null){
                String data = globals.GetJSONString(jsonObject, "data");
                String event = globals.GetJSONString(jsonObject, "event");

                globals.Log("worker_app", "SHOW APPLICANTS event=" + event);

                if(event.equals("GetReHire")){
                    // The reply's "data" field is itself a JSON string, so it is parsed a second
                    // time to reach the "jobs" array.
                    String data2 = globals.GetJSONString(jsonObject, "data");
                    JSONObject obj = globals.GetJsonObject(data2);

                    try {
                        if (obj.has("jobs")) {
                            JSONArray jobs = obj.getJSONArray("jobs");
                            for (int i = 0; i < jobs.length(); i++) {
                                try {
                                    JSONObject job = jobs.getJSONObject(i);

                                    // Both fields are read before either list is touched. A job
                                    // missing display_name or user_id throws here and is skipped
                                    // entirely, so listItems and listItems2 keep the same length
                                    // and matching indexes.
                                    String display_name = job.getString("display_name");
                                    String user_id = job.getString("user_id");

                                    // The lists are not cleared here, so a second GetReHire reply
                                    // appends its entries after the earlier ones.
                                    listItems.add(display_name);
                                    listItems2.add(user_id);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // The adapter is given listItems for the names, while getView reads
                            // the ID at the same position from listItems2. With an empty jobs
                            // array the adapter is still set and the list shows no rows.
                            RowAdapter adapter = new RowAdapter(my, R.layout.row_layout_rehire, listItems);
                            listViewApplicants.setAdapter(adapter);
                            listViewApplicants.setScrollContainer(true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    Handler UIhandler;

    Application my;

    /**
     * Parallel lists: index i in listItems is a worker's display name, and index i in listItems2
     * is that same worker's user ID.
     */
    List<String> listItems;
    List<String> listItems2;

    Activity thisActivity;

    Globals globals = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals.Log("worker_app", "TRANSFER JOB");
        my = this.getApplication();

        setContentView(R.layout.activity_rehire);

        listViewApplicants = (ListView) this.findViewById(R.id.listViewApplicants);

        thisActivity = this;

        listItems = new ArrayList<String>();
        listItems2 = new ArrayList<String>();

        UIhandler = new Handler(getApplication().getMainLooper());

        listViewApplicants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {

                globals.Log("worker_app", "CLICKED");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //////////////////////////////////////////////////////////////////////////////////////
        // we ask server who is available for rehire and fill the list with this
        //////////////////////////////////////////////////////////////////////////////////////
        try {
            // send request to the server to send us all available ReHire users
            JSONObject obj = new JSONObject();
            // The request carries only the command name and this user's ID. The worker list
            // arrives later through the broadcast receiver, not as a return value.
            obj.put("cmd", "GetReHire");
            obj.put("from", globals.userID);
            String s = obj.toString();

            globals.ServiceSendToSocket(s);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void register(){
        globals.Log("worker_app", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        // Only broadcasts sent by holders of MyService.EVENTS_PERMISSION are delivered to the
        // receiver.
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }

    public void OnResume() {
        globals.Log("worker_app", "SHOW APPLICANTS -------------->>>>>>>>>>On RESUME ");
        super.onResume();

        register();
    }

    @Override
    protected void onStart() {
        super.onStart();
        globals.Log("worker_app", "SHOW APPLICANTS ----------->>>>>>OnStart....");
        register();
    }

    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("worker_app", "SHOW APPLICANTS ----------------->>OnStop - disconnecting google api....");
        unregister();
        // Finishing on stop discards this screen whenever it leaves view, so coming back needs a
        // new launch and a new GetReHire request.
        finish();
    }

    public void  unregister(){
        globals.Log("worker_app", "\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");

        try {
            // Android throws IllegalArgumentException when the receiver is not registered. Because
            // onPause and onStop both call this, the second call lands in the catch and is only
            // logged.
            unregisterReceiver(myStartedServiceReceiver);
        }
        catch (Exception e){
            globals.Log("worker_app", "REGISTERING EXCEPTION " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        globals.Log("worker_app", "SHOW APPLICANTS  ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        finish();
    }

    /**
     * Builds one row per display name; rows are always inflated from row_layout_rehire, whatever
     * resource is passed to the constructor.
     */
    public class RowAdapter extends ArrayAdapter {

        private int resource;
        private LayoutInflater inflater;
        private List<String> movieModelList;

        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            movieModelList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // A recycled view is reused only when its holder was built for this same position;
            // otherwise a fresh row is inflated and tagged with a new holder.
            if (convertView == null || ((ViewHolder) convertView.getTag()).id != position) {

                holder = new ViewHolder();
                holder.id = position;

                convertView = inflater.inflate(R.layout.row_layout_rehire, parent, false);
                holder.ivMovieIcon = (WebView) convertView.findViewById(R.id.ivIcon);
                holder.name = (TextView) convertView.findViewById(R.id.txt_lan);
                holder.buttonReHire = (Button) convertView.findViewById(R.id.buttonReHire);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String value = listItems.get(position).toString();
            try {
                // The user ID is URL-encoded into the query string. encode declares an exception
                // for unknown charset names, which is why the row setup sits in this try.
                String url = "https://www.worker-pics.example/gPicFromID.php?id=" + URLEncoder.encode(listItems2.get(position).toString(), "UTF-8");
                globals.Log("worker_app", "pic url=" + url);

                // Zero body margins and 100% width and height make the picture fill the WebView.
                String html =  "<html>" +
                        "<body style='margin-top:0;margin-left:0;margin-right:0;margin-bottom:0'>" +
                        "<img src=\"" + url + "\" width=\"100%\" height=\"100%\"\"/>" +
                        "</body>" +
                        "</html>";

                holder.ivMovieIcon.loadData(html, "text/html", null);
                String user_name = value;
                holder.name.setText(user_name);

                // button click - close this list and open the employ screen for this worker
                holder.buttonReHire.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The list is finished before Employ starts, so Back from Employ
                                // does not return here. position is captured per row: tapping row
                                // 2 sends listItems2.get(2) as reHireID and listItems.get(2) as
                                // reHireName.
                                finish();

                                Intent r = new Intent(thisActivity, Employ.class);
                                String reHireID = listItems2.get(position);
                                String reHireName = listItems.get(position);
                                r.putExtra("reHireID", reHireID);
                                r.putExtra("reHireName", reHireName);
                                startActivity(r);
                            }
                        }
                );


            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            /**
             * Position this holder's views were inflated for, compared in getView before a
             * recycled view is reused.
             */
            private int id;
            private WebView ivMovieIcon;
            private TextView name;
            private Button buttonReHire;
        }
    }

}
