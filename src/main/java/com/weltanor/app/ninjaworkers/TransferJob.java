/*
 * Lets the user pass a job to another member of their fleet. onCreate takes the job ID from the
 * launching intent and resolves each entry of globals.myFleet to a display name through
 * globals.users. It fills two parallel lists, names in listItems and user IDs in listItems2, which
 * RowAdapter shows. Each row's transfer button calls DoTransfer with that row's ID. DoTransfer
 * sends a JobTransfer command over the shared socket service when connected and shows a warning
 * dialog otherwise. While the screen is started, a broadcast receiver reacts to NewJob and Employ
 * events from the service.
 */
package com.weltanor.app.ninjaworkers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

import org.json.JSONObject;

public class TransferJob extends AppCompatActivity {

    ListView listViewApplicants;

    RowAdapter adapter = null;
    Button buttonTransfer;

    /**
     * Reads the JSON payload from the "datafromSvc" extra of each "to.activity" broadcast and
     * branches on its "event" field; other events are only logged.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("datafromSvc");

            JSONObject jsonObject = globals.GetJsonObject(result);

            if (jsonObject != null) {
                String data = globals.GetJSONString(jsonObject, "data");
                String event = globals.GetJSONString(jsonObject, "event");

                globals.Log("worker_app", "SHOW APPLICANTS event=" + event);

                if (event.equals("NewJob")) {
                    // request any messages we've missed
                    globals.ServiceSendMissedMessages();
                }

                if (event.equals("Employ")) {
                    globals.Log("worker_app", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    // On Employ the whole received JSON, not just its data field, is forwarded to
                    // ApplyForJob as the "data" extra.
                    Intent applyForJob = new Intent(getApplicationContext(), ApplyForJob.class);
                    applyForJob.putExtra("data", jsonObject.toString());
                    startActivity(applyForJob);
                }
            }
        }
    };

    /**
     * Parallel lists: index i in listItems is a fleet member's display name, and index i in
     * listItems2 is that member's user ID.
     */
    List<String> listItems;
    List<String> listItems2;

    Globals globals = Globals.getInstance();

    /**
     * ID of the job being moved, sent as job_id in the JobTransfer command.
     */
    String jobIDToTransfer;
    /**
     * Starts as "0", becomes the first member's ID when the list is not empty, and then follows
     * item clicks; the transfer buttons pass their own row's ID instead.
     */
    String selectedFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals.Log("worker_app", "TRANSFER JOB");

        setContentView(R.layout.activity_transfer_job);

        listViewApplicants = (ListView)this.findViewById(R.id.listViewApplicants);

        listItems = new ArrayList<String>();
        listItems2 = new ArrayList<String>();

        // Refreshes the shared user map before it is used below to turn fleet user IDs into
        // display names.
        globals.users = globals.GetAllUsers();

        // the intent retrieves the job ID to transfer
        Intent i = getIntent();

        Bundle b = i.getExtras();
        // get the data
        jobIDToTransfer = b.getString("data");
        selectedFrom = "0";

        // Each fleet entry is handled in its own try, so a member without a profile, or without an
        // entry in globals.users, is skipped. Both lists are appended only after every lookup
        // succeeds, which keeps their indexes aligned.
        for (int j = 0; j < globals.myFleet.length(); j++) {
            try {

                JSONObject fleetData = (JSONObject) globals.myFleet.get(j);

                // extract his profile
                JSONObject fleetMemberProfile = fleetData.getJSONObject("profile");
                String from = fleetMemberProfile.getString("user_id");

                JSONObject usersData = (JSONObject) globals.users.get(from);
                JSONObject usersProfile = usersData.getJSONObject("profile");
                String fleetMemberDisplayName = globals.GetJSONString(usersProfile, "display_name");

                listItems.add(fleetMemberDisplayName);
                listItems2.add(from);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(listItems2.size()>0)
        {
            selectedFrom = listItems2.get(0);
        }


        RowAdapter adapter = new RowAdapter(this, R.layout.row_layout_transfer_job, listItems);
        listViewApplicants.setAdapter(adapter);
        listViewApplicants.setScrollContainer(true);

        listViewApplicants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selected
                globals.Log("worker_app", "selected " + position);

                String fleetMemberDisplayName = listItems.get(position);

                // The clicked position indexes listItems2 directly, which is valid because both
                // lists were filled in lockstep.
                selectedFrom = listItems2.get(position);
            }
        });

        listViewApplicants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {

                globals.Log("worker_app", "CLICKED");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


    }

    /**
     * id is the user ID of the worker who receives the job. When globals.connected is 0 nothing is
     * sent and the activity stays open so the user can retry. Otherwise the command is sent and
     * the activity finishes, even if building or sending threw, because finish sits outside the
     * try.
     */
    public void DoTransfer(String id)
    {
        // send the transfer request to the server
        if(globals.connected==0)
        {
            ShowErrorDialog();
        }
        else {
            JSONObject obj = new JSONObject();
            try {
                // Example message: cmd JobTransfer, job_id from the intent, from set to this
                // user's ID, transferTo set to the chosen worker's ID.
                obj.put("cmd", "JobTransfer");
                obj.put("job_id", jobIDToTransfer);
                obj.put("from", globals.userID);
                obj.put("transferTo", id);
                String s = obj.toString();

                globals.ServiceSendToSocket(s);

            } catch (Exception e) {
                e.printStackTrace();
            }

            finish();
        }
    }

    public void register(){
        globals.Log("worker_app", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        // Only broadcasts sent by holders of MyService.EVENTS_PERMISSION reach the receiver.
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
        globals.TreeNodeClickedCallBack = null;
        finish();
    }

    public void  unregister(){
        globals.Log("worker_app", "\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");

        try {
            // Android throws IllegalArgumentException for a receiver that is not registered.
            // onPause and onStop both call this, so the second call is caught here and only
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
        // Finishing on pause means leaving this screen in any way discards it, and the job ID must
        // be passed again on the next launch.
        finish();
    }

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
            // otherwise a fresh row is inflated.
            if (convertView == null || ((ViewHolder) convertView.getTag()).id != position) {

                holder = new ViewHolder();
                holder.id = position;

                convertView = inflater.inflate(R.layout.row_layout_transfer_job, parent, false);
                holder.ivMovieIcon = (WebView) convertView.findViewById(R.id.ivIcon);
                holder.name = (TextView) convertView.findViewById(R.id.txt_lan);
                holder.buttonTransfer = (Button) convertView.findViewById(R.id.buttonTransfer);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String value = listItems.get(position).toString();
            try {
                String url = "https://www.worker-pics.example/gPicFromID.php?id=" + URLEncoder.encode(listItems2.get(position).toString(), "UTF-8");
                // Reads the single_image.html template through globals.readStringFile and swaps
                // its {IMAGE} placeholder for the picture URL. A failed read or encode jumps to
                // the catch and skips the rest of this row's setup.
                String html = globals.readStringFile(getApplicationContext(), "single_image.html");
                html = html.replace("{IMAGE}", url);

                holder.ivMovieIcon.loadData(html, "text/html", null);
                String user_name = value;
                holder.name.setText(user_name);

                holder.buttonTransfer.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // transfer job to the worker
                                // put the ID of worker to who we transfer this
                                DoTransfer(listItems2.get(position));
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
             * Position this holder's views were inflated for, checked in getView before reuse.
             */
            private int id;
            private WebView ivMovieIcon;
            private TextView name;
            private Button buttonTransfer;
        }
    }

    public void ShowErrorDialog() {
        // Shown by DoTransfer when globals.connected is 0. The Ok button has no listener, so it
        // only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null)
                .show();
    }

}
