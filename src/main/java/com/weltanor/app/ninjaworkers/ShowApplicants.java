/*
 * Lets an employer follow applicants for the current offer through a list fragment and a detail
 * fragment that share the R.id.group container. onCreate resets the shared global lists, takes the
 * offer id from Globals and adds the list fragment after one second. Picking an offer replaces the
 * list with the detail fragment, and FragmentReady feeds the chosen JSON to the detail fragment
 * once it exists. While registered, the broadcast receiver routes service events to whichever
 * fragments are present and acknowledges changed offers. When the screen stops it finishes itself
 * and tells every applicant who was not hired that the job is gone.
 */
package com.weltanor.app.ninjaworkers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the Globals.JobOfferInterface host, so the fragments reach their partner and shared
 * state through these callbacks; many of them have empty bodies here.
 */
public class ShowApplicants extends AppCompatActivity implements Globals.JobOfferInterface {

    Globals globals = Globals.getInstance();

    public JobOfferList jList = null;
    public JobOfferDetail jDetails = null;
    FragmentManager fm;
    boolean initialized = false;

    /**
     * Map returned to the fragments by GetStates.
     */
    public HashMap<String, Object> states = new HashMap<>();
    Handler UIhandler;

    Handler handler;

    /**
     * Set by the first back press and cleared 2000 ms later, so leaving needs two presses within
     * that window.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * JSON of the offer last chosen in the list, kept until the detail fragment reports that it is
     * ready.
     */
    String selectedJson;
    /**
     * Offer followed by this screen, copied from globals.offerID in onCreate and compared in
     * checkOfferID.
     */
    String offerID;


    @Override
    public void onBackPressed() {

        // The double-press rule applies only while globals.windowShowing is 0; otherwise back
        // behaves normally.
        if (globals.windowShowing == 0) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                // After leaving, ManageJobs opens if jobs remain, and manage_jobs_running keeps a
                // second copy from being started.
                if (globals.CountJobs()>0 && !globals.manage_jobs_running) {
                    globals.manage_jobs_running = true;
                    Intent notify = new Intent(globals.MainContext, com.weltanor.app.ninjaworkers.ManageJobs.class);
                    startActivity(notify);
                }
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK twice to go back", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean ListOffers(String json) {
        return false;
    }

    @Override
    public void OfferSelected(String json) {
        FragmentTransaction ft;
        // Saved now because the detail fragment cannot take the data until it reports ready
        // through FragmentReady.
        selectedJson = json;


        jDetails = new JobOfferDetail();
        jDetails.modeShowApplicants=true;
        // fm is assigned only in AddInitFragment, so choosing an offer needs the delayed list
        // setup to have run.
        ft = fm.beginTransaction();
        // The four animations are for enter, exit, and the reverse pair used when the back stack
        // pops.
        ft.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_out_right, R.anim.anim_slide_in_right);
        ft.replace(R.id.group, jDetails, "Details");
        ft.attach(jDetails);
        // Putting the swap on the back stack lets back return from the details to the list.
        ft.addToBackStack("ApplyForJobsDetail");
        ft.commit();

    }

    @Override
    public void GetOfferDetails(String jObject) {

    }

    @Override
    public void GetHiredDetails(String json) {

    }

    @Override
    public void ProcessHiredAck(String json) {

    }

    @Override
    public void ProcessHiredNoAck(String json) {

    }

    @Override
    public boolean ProcessApplyForJob(String json) {
        return false;
    }

    @Override
    public void ProcessChangeAck(String json) {

    }

    @Override
    public Object GetJList() {
        return jList;
    }

    @Override
    public Object GetJDetails() {
        return jDetails;
    }

    @Override
    public CountDownTimer StartATimer(String offerID, String from, String changeID) {
        return null;
    }

    @Override
    public void FragmentReady(Object obj) {
        globals.Log("appdebug", "FRAGMENT READY");

        // Fragments are told apart by identity with the two fields, not by tag.
        if (obj==jList) {
            globals.Log("appdebug", "FRAGMENT READY: LIST "+initialized);
            // When the list returns, the detail reference is dropped so the receiver stops
            // forwarding events to a detail fragment that is gone.
            jDetails = null;
        }
        else // Details
        if (obj==jDetails){
            globals.Log("appdebug", "FRAGMENT READY: DETAILS");
            jDetails.GetOfferDetails(selectedJson);
        }
    }



    @Override
    public void Chat(String json) {

    }

    @Override
    public void PingOther2(String json) {

    }

    @Override
    public void MyPosition() {

    }

    @Override
    public HashMap<String, Object> GetStates() {
        return states;
    }

    @Override
    public boolean checkOfferID(JSONObject s){
        try {
            JSONObject jsonObjectSpecs = globals.getSpecs(s);
            if (jsonObjectSpecs != null) {
                if (jsonObjectSpecs.has("offerID")) {
                    String oid = jsonObjectSpecs.getString("offerID");
                    globals.Log("appdebug", "CURRENT ID=" + offerID + " received id=" + oid);
                    if (oid.equals(offerID)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs_candidates);

        // Clearing the shared lists keeps applicants and hires left from an earlier screen out of
        // this one and out of sendJobGone.
        globals.rootList.clear();
        globals.hiredList.clear();
        globals.windowShowing =  0;

        Intent intent = getIntent();
        offerID  = globals.offerID;
        globals.Log("appdebug", "SHOW APPLICANTS CREATE OFFERID="+offerID);
        initialized = false;
        globals.Log("appdebug", "JOB-OFFER CREATE");


        UIhandler = new Handler(getApplication().getMainLooper());
        handler = new Handler();
        // The list fragment is added one second after creation rather than immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AddInitFragment();
            }
        },1000);
    }

    /**
     * Creates the list fragment in applicant mode with a waiting title and adds it without the
     * back stack, so it stays as the base entry.
     */
    public void AddInitFragment(){
        FragmentTransaction ft;
        fm = getSupportFragmentManager();
        jList = new JobOfferList();
        jList.modeShowApplicants = true;
        jList.title = "Waiting for response...";
        ft = fm.beginTransaction();
        ft.add(R.id.group, jList, "JobOfferList");
        ft.commit();
    }



    /**
     * Every service event arrives as JSON text in datafromSvc; each matching block forwards it
     * only to fragments that are not null.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("datafromSvc");
            globals.Log("appdebug", "Apply or job:data from service="+result);
            JSONObject jsonObject;
            jsonObject = globals.GetJsonObject(result);
            if (jsonObject!=null) {
                String js = "";
                String event = globals.GetJSONString(jsonObject,"event");

                // A confirmed change updates the list, and an open detail view redraws itself.
                if (event.equals("ChangeAck")) {
                    js = globals.GetJSONString(jsonObject,"data");
                    if (jList!=null)
                        jList.ProcessChangeAck(js);
                    if (jDetails!=null)
                        jDetails.UpdateDetails();
                }

                if (event.equals("ApplyForJob")||event.equals("NewOffer")) {
                    js = globals.GetJSONString(jsonObject,"data");
                    // The data field holds the application as JSON text, which is parsed again
                    // here to check for a changeID.
                    JSONObject jo2 = globals.GetJsonObject(js);
                    // this is a change offer. we need to ack it to the worker
                    if (jo2.has("changeID") == true) {
                        try {
                            String changeID = globals.GetJSONString(jo2, "changeID");
                            String from = globals.GetJSONString(jo2, "from");
                            // The offer id is read from the specs object; if specs or offerID is
                            // missing, the exception skips the acknowledgement.
                            String oid = globals.getSpecs(jo2).getString("offerID");

                            JSONObject jo = new JSONObject();
                            jo.put("cmd", "ChangeAck");
                            jo.put("from", globals.userID);
                            jo.put("to", from);
                            jo.put("changeID", changeID);
                            jo.put("offerID", oid);
                            String res = jo.toString();
                            globals.ServiceSendToSocket(res);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The detail view reloads with this data only when the list's processing
                    // returns true.
                    if (jList!=null){
                        boolean res = jList.ProcessApplyForJob(js);
                        if (res) {
                            if (jDetails!=null)
                                jDetails.GetOfferDetails(js);
                        }
                    }
                }

                // Hire confirmations and refusals go to both fragments with the same data field.
                if (event.equals("HiredAck")) {
                    js = globals.GetJSONString(jsonObject,"data");
                    if (jList!=null){
                        jList.ProcessHiredAck(js);
                    }
                    if (jDetails!=null){
                        jDetails.GetOfferDetails(js);
                    }
                }
                if (event.equals("HiredNoAck")) {
                    js = globals.GetJSONString(jsonObject,"data");
                    if (jList!=null){
                        jList.ProcessHiredNoAck(js);
                    }
                    if (jDetails!=null){
                        jDetails.GetOfferDetails(js);
                    }
                }


                if (event.equals("MyNewPosition")) {
                    if (jList!=null){
                        jList.MyPosition();
                    }
                }

                // Ping and chat events pass the whole raw message, not only its data field.
                if (event.equals("pingOther2")) {
                    if (jDetails!=null)
                        jDetails.pingOther2(result);
                }

                if (event.equals("Chat")) {
                    if (jDetails!=null)
                        jDetails.chat(result);
                }
            }
        }

    };
    public void register() {
        globals.Log("appdebug", "\n\nAPPLY FOR JOB----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        // The same permission and main-thread delivery apply here as for the other broadcast
        // receivers in the app.
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }
    public void OnResume() {
        globals.Log("appdebug", "APPLY FOR JOB-------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }
    @Override
    protected void onStart() {
        super.onStart();
        globals.Log("appdebug", "APPLY FOR JOB ----------->>>>>>OnStart....");
        register();
    }

    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("appdebug", "APPLY FOR JOB ----------------->>OnStop ....");

        unregister();

        finish();
        // Runs after finish, so leaving the screen in any way sends the notices.
        sendJobGone();
    }
    @Override
    protected void onDestroy() {
        // a screen left within the first second must not get its list fragment afterwards
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    public void unregister() {
        globals.Log("appdebug", "\n\nAPPLY FOR JOB ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception e) {
            globals.Log("appdebug", "REGISTERING EXCEPTION " + e.getMessage());
        }
    }
    @Override
    public void onPause() {
        globals.Log("appdebug", "APPLY FOR JOB ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        finish();
    }

    /**
     * hiredList maps an offer id to the hired worker's id, and rootList holds each application as
     * JSON text.
     */
    public void sendJobGone(){
        Set<String> keys = globals.hiredList.keySet();
        for (String key: keys){
            String from = (String) globals.hiredList.get(key);
            for (int i=0; i<globals.rootList.size(); i++){
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                JSONObject jos = globals.getSpecs(jo);
                String id = globals.GetJSONString(jos, "offerID").trim();
                String who = globals.GetJSONString(jo, "from").trim();
                // With hiredList {"42": "w1"} and applications for offer 42 from w1, w2 and w3,
                // JobGone goes to w2 and w3 only.
                if (id.equals(key) && !who.equals(from)){
                    JSONObject info= new JSONObject();
                    try {
                        info.put("cmd", "JobGone");
                        info.put("offerID", key);
                        info.put("from", globals.userID);
                        info.put("to", who);
                        String res = info.toString();
                        globals.ServiceSendToSocket(res);
                        // Blanks the offer id in the specs object parsed for this application once
                        // its notice is sent.
                        jos.put("offerID","");
                        globals.Log2("appdebug", "sending JobDone to "+who);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
