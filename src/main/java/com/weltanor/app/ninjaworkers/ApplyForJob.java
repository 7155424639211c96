/*
 * Shows the job offers passed in through the "data" extra and lets the user open one for detail,
 * keeping both views current from service broadcasts. onCreate resets shared list state and, one
 * second later, adds the list fragment. Each fragment reports back through FragmentReady, which
 * feeds the list its initial JSON once or loads the selected offer into the detail fragment.
 * Picking an offer calls OfferSelected, which swaps in the detail fragment on the back stack.
 * While started, a receiver for "to.activity" routes events by name to whichever fragments exist,
 * and the activity finishes itself on pause or stop.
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
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;


public class ApplyForJob extends AppCompatActivity implements Globals.JobOfferInterface  {
    Globals globals = Globals.getInstance();
    /**
     * Both fragment references stay null until they are created. The receiver checks each one
     * before forwarding an event, and FragmentReady tells them apart by identity.
     */
    public JobOfferList jList = null;
    public JobOfferDetail jDetails  = null;
    boolean pressed = false;
    /**
     * Guards FragmentReady so the list receives the intent's initial JSON only on its first ready
     * call; onCreate resets it.
     */
    boolean initialized = false;
    /**
     * Handed out by GetStates; this class only holds it.
     */
    public HashMap<String,Object> states = new HashMap<String, Object>();

    /**
     * Assigned only in AddInitFragment, so it is null until that delayed call runs; OfferSelected
     * and the JobGone path rely on it.
     */
    FragmentManager fm;

    Handler handler;
    /**
     * Bound to the main looper so work started from the receiver, such as the new-offer toast,
     * runs on the UI thread.
     */
    Handler UIhandler;

    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        // With no other window showing, leaving needs two presses within two seconds; otherwise
        // Back is handled normally at once.
        if (globals.windowShowing == 0){

            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
// After leaving, ManageJobs opens if any jobs exist. The flag is set before starting it, so a
// second exit cannot launch it again while the flag stays set.
if (globals.CountJobs() >0)
    if (!globals.manage_jobs_running) {
        globals.manage_jobs_running = true;
        Intent notify = new Intent(globals.MainContext, ManageJobs.class);
        startActivity(notify);
    }
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK twice to go back", Toast.LENGTH_SHORT).show();
            // Clears the first press after 2000 ms, so a later press starts the count again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
        else
        {
            super.onBackPressed();
            return;
        }

    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean ListOffers(String jObject) {
        return false;
    }

    String selectedJson;
    @Override
    public void OfferSelected(String json) {
        // Kept so FragmentReady can load this offer once the detail fragment reports ready.
        selectedJson = json;
        JSONObject jo  = globals.GetJsonObject(json);
        JSONObject specs = globals.getSpecs(jo);
        // Recorded globally so a later JobGone event can tell whether the open detail view shows
        // the withdrawn offer.
        globals.selectedOfferID = globals.GetJSONString(specs,"offerID");
        jDetails = new JobOfferDetail();
        jDetails.modeShowApplicants = false;
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations
                (
                        R.anim.anim_slide_in_left
                        ,R.anim.anim_slide_out_left
                        ,R.anim.anim_slide_out_right
                        ,R.anim.anim_slide_in_right
                );
        ft.replace(R.id.group, jDetails,"Details");
        ft.attach(jDetails);
        // Placed on the back stack, so Back or popBackStack returns to the list.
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
    public void ProcessHiredAck(String jObject) {

    }

    @Override
    public void ProcessHiredNoAck(String jObject) {

    }

    @Override
    public boolean ProcessApplyForJob(String jObject) {
        return false;
    }

    @Override
    public void ProcessChangeAck(String jObject) {

    }


    @Override
    public Object GetJList() {
        return (Object) jList;
    }

    @Override
    public Object GetJDetails() {
        return (Object) jDetails;
    }

    @Override
    public CountDownTimer StartATimer(String OfferID, String From, String changeID) {
        return null;
    }

    @Override
    public void FragmentReady(Object fragment) {
        globals.Log("applog","FRAGMENT READY");
        if (fragment == jList) {
            globals.Log("applog","FRAGMENT READY: LIST "+initialized);
            // Dropping the detail reference here stops receiver events from reaching it once the
            // list reports ready again.
            jDetails=null;
            if (initialized == false) {
                initialized = true;
                // Requires a "data" extra in the launching intent.
                Bundle extras = getIntent().getExtras();
                String json = extras.getString("data");
                jList.ListOffers(json);
            }
        } else
        {
            if (fragment== jDetails) {
                globals.Log("applog","FRAGMENT READY: DETAILS");
                // Loads the JSON saved by OfferSelected.
                jDetails.GetOfferDetails(selectedJson);
            }
        }
    }

    @Override
    public void Chat(String jObject) {

    }

    @Override
    public void PingOther2(String data) {

    }

    @Override
    public void MyPosition() {

    }

    @Override
    public HashMap<String,Object> GetStates() {
        return states;
    }

    @Override
    public boolean checkOfferID(JSONObject jo) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs_candidates);
        // Resets shared state left from any earlier run before the list is rebuilt.
        globals.rootList.clear();
        globals.windowShowing = 0;
        initialized = false;
        globals.Log("applog","JOB-OFFER CREATE");
        UIhandler = new Handler(this.getApplication().getMainLooper());
        handler = new Handler();
        // The list fragment is added one second later on the main thread; until then jList and fm
        // are null.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                AddInitFragment();
                return;
            }
        },1000);

}
public void AddInitFragment(){
    fm = getSupportFragmentManager();
    jList = new JobOfferList();
    jList.modeShowApplicants = false;
    jList.title = "Select Job For More Detail";
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(R.id.group, jList, "JobOfferList");
    ft.commit();

}
    public void register(){
        globals.Log("applog","\n\nAPPLY FOR JOB----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it=new IntentFilter();
        it.addAction("to.activity");
        // Only senders holding MyService.EVENTS_PERMISSION can deliver to this receiver.
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }


    public void OnResume(){
        globals.Log("applog","APPLY FOR JOB-------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }

    @Override
    protected void onStart() {
        super.onStart();
        globals.Log("applog","APPLY FOR JOB ----------->>>>>>OnStart....");
        // The receiver is registered on start; pause and stop both unregister it and finish the
        // activity.
        register();

    }
    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("applog","APPLY FOR JOB ----------------->>OnStop ....");
        unregister();
        finish();
    }

    public void unregister(){
        globals.Log("applog","\n\nAPPLY FOR JOB ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");

        // unregister runs from both onPause and onStop, and the second call finds the receiver
        // already removed and throws; the catch logs that and carries on.
        try {
            unregisterReceiver( myStartedServiceReceiver);
        } catch(Exception e)
        {
            globals.Log("applog","REGISTERING EXCEPTION "+e.getMessage());
        }

    }
    @Override
    public void onPause() {
        globals.Log("applog","APPLY FOR JOB ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        // The screen finishes whenever it leaves the foreground.
        finish();
    }

    /**
     * Events arrive as a JSON string in the "datafromSvc" extra. Each handler below matches the
     * "event" name and mostly reads its payload from "data".
     */
    private BroadcastReceiver myStartedServiceReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            String result=intent.getStringExtra("datafromSvc");
            globals.Log("applog", "Apply or job:data from service="+result);

            JSONObject jsonObject = globals.GetJsonObject(result);
            // A null parse result skips every handler.
            if (jsonObject != null) {

                String event = globals.GetJSONString(jsonObject,"event");
                // ChangeAck passes the payload to the list and asks any open detail view to
                // refresh.
                if (event.equals("ChangeAck")) {
                    String json = globals.GetJSONString(jsonObject,"data");
                    if (jList != null)
                        jList.ProcessChangeAck(json);
                    if (jDetails != null)
                        jDetails.UpdateDetails();
                }
                // JobGone finds the first rootList entry whose trimmed offerID matches the
                // payload's and removes it after the loop. If none matches, index stays -1 and
                // nothing is removed.
                if (event.equals("JobGone")) {
                    String json = globals.GetJSONString(jsonObject,"data");
                    JSONObject jo  = globals.GetJsonObject(json);
                    String oid = globals.GetJSONString(jo,"offerID");
                    String offerFrom = globals.GetJSONString(jo,"from");
                    int index = -1;
                    for (int i=0; i<globals.rootList.size(); i++) {
                        String item = globals.rootList.get(i);
                        JSONObject joo  = globals.GetJsonObject(item);
                        JSONObject jos = globals.getSpecs(joo);
                        String id = globals.GetJSONString(jos,"offerID").trim();
                        if (id.equals(oid)) {
                            // leave the detail view if it shows the withdrawn offer
                            if (globals.selectedOfferID != null) {
                                if (globals.selectedOfferID.trim().equals(id)) {
                                    fm.popBackStack();
                                }
                            }
                            index = i;
                            break;
                        }
                    }
                    if (index != -1)
                        globals.rootList.remove(index);
                }

                // Employ and NewOffer share one path. A payload carrying changeID is first
                // acknowledged to its sender with a ChangeAck naming this user, the change and the
                // offer.
                if (event.equals("Employ")  || event.equals("NewOffer") ) {
                    String json = globals.GetJSONString(jsonObject,"data");
                    JSONObject jo = globals.GetJsonObject(json);
                    if (jo.has("changeID")) {
                        try {
                            String changeID = globals.GetJSONString(jo,"changeID");
                            String from = globals.GetJSONString(jo,"from");
                            // If specs lack offerID, getString throws and the catch skips the
                            // acknowledgement entirely.
                            String oid = globals.getSpecs(jo).getString("offerID");
                            JSONObject jObject = new JSONObject();
                            jObject.put("cmd", "ChangeAck");
                            jObject.put("from", globals.userID);
                            jObject.put("to", from);
                            jObject.put("changeID", changeID);
                            jObject.put("offerID", oid);
                            String res = jObject.toString();
                            globals.ServiceSendToSocket(res);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (jList != null)
                        if (jList.ListOffers(json)) {
                            if (jDetails != null)
                                jDetails.GetOfferDetails(json);

                            UIhandler.post(new Runnable() {
                                @Override
                                public void run() {


                                    JSONObject jsonObject = globals.GetJsonObject(json);

                                    // The payload may wrap the offer in its own "data" string, so
                                    // that layer is unwrapped before "profile" is read.
                                    if (jsonObject.has("data")) {
                                        String data = globals.GetJSONString(jsonObject,"data").trim();
                                        jsonObject = globals.GetJsonObject(data);
                                    }
                                    JSONObject jsonObjectProfile = null;

                                    try {
                                        jsonObjectProfile = jsonObject.getJSONObject("profile");
                                    } catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    // If profile is missing, the exception is printed and the null
                                    // profile is passed on, with "" given as the default name.
                                    String bossName = globals.GetJSONString(jsonObjectProfile, "display_name", "");


                                    Toast toast = Toast.makeText(getApplicationContext(), "New offer from " + bossName, Toast.LENGTH_SHORT);
                                    // The toast's first child view is taken as its text and
                                    // enlarged to 30 before the toast is centred.
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView messageTextView = (TextView) group.getChildAt(0);
                                    messageTextView.setTextSize(30.0F);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        }

                }

                if (event.equals("NewJob")) {
                    // NewJob only asks for missed messages to be resent; the fragments here are
                    // not touched.
                    globals.ServiceSendMissedMessages();
                }

                if (event.equals("Hired")) {
                    String json = globals.GetJSONString(jsonObject,"data");
                    // Hired goes to the list as hired details and to any open detail view as offer
                    // details.
                    if (jList != null)
                        jList.GetHiredDetails(json);
                    if (jDetails != null)
                        jDetails.GetOfferDetails(json);

                }

                if (event.equals("MyNewPosition")) {
                    if (jList != null) jList.MyPosition();
                }
                if (event.equals("pingOther2")) {
                    // pingOther2 and Chat hand the whole raw broadcast string, not its "data"
                    // part, to the detail view.
                    if (jDetails != null)
                        jDetails.pingOther2(result);
                }
                if (event.equals("Chat")) {
                    if (jDetails != null)
                        jDetails.chat(result);
                }

            }
        }
    };


}
