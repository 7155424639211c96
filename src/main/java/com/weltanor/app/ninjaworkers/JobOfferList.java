/*
 * Shows a list of job offers or applicants, stored as JSON strings in the shared globals.rootList,
 * and keeps it up to date with messages that arrive through Globals.JobOfferInterface. One second
 * after the view is built, the fragment hands itself to the host activity. That activity must
 * implement the same interface, and it supplies the nested per-offer state maps and the offer
 * checks the handlers rely on. Each handler finds a row by matching the specs offerID and the
 * top-level from, rewrites the row, edits states[offerID][from], and calls notifyDataSetChanged so
 * RowAdapter redraws. Hire events end in a dialog, and a change that is never acknowledged is
 * cancelled by a 30-second timer.
 */
package com.weltanor.app.ninjaworkers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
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
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the message interface itself, but only the handlers that edit rows, start timers or
 * send pings do any work. FragmentReady, GetOfferDetails, PingOther2, Chat and OfferSelected are
 * empty, and GetStates, GetJList, GetJDetails and checkOfferID return null or false.
 */
public class JobOfferList extends Fragment implements Globals.JobOfferInterface{
    /**
     * Read once in onCreateView, so it must be assigned before the view is built for the title to
     * appear.
     */
    public String title;
    /**
     * Chooses what RowAdapter.getView fills in. When true, each row shows only the distance,
     * measured from pickUpLocation when one is given. When false, each row shows the sp0 and
     * details text plus the distance.
     */
    public boolean modeShowApplicants = false;
    RowAdapter adapter;
    ListView listViewApplicants;
    Globals globals = Globals.getInstance();
    /**
     * The host activity, assigned only in sendReady. Every handler that reads or writes states
     * goes through its GetStates, so those handlers need sendReady to have run first.
     */
    Globals.JobOfferInterface jobInterface;
    public TextView titleView;
    Context context;
    /**
     * Bound to the main looper, so runnables posted to it run on the main thread, where the toasts
     * below must be shown.
     */
    Handler UIhandler;
    /**
     * Used only for the delayed ready call below.
     */
    Handler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for RowAdapter, which loads the row image template through it.
        context = getContext();
        globals.Log("yogig", "APPLY FOR JOB LIST ---- CREATE VIEW ---- IN ------->>>>>>>>>>>>>>>ON PAUSE");
        View view = inflater.inflate(R.layout.fragment_job_offer_list, container, false);
        globals.windowShowing = 0;
        UIhandler = new Handler(getActivity().getApplication().getMainLooper());

        titleView = (TextView) view.findViewById(R.id.jobListTitle);
        titleView.setText(title);

        listViewApplicants = (ListView) view.findViewById(R.id.listViewApplicants);

        // The adapter wraps the same list object as globals.rootList. Handlers that set, add or
        // remove entries there therefore only need notifyDataSetChanged to refresh the rows.
        this.adapter = new RowAdapter(getActivity().getApplicationContext(), R.layout.row_layout_job_offer_list, globals.rootList);
        listViewApplicants.setAdapter(this.adapter);
        // Selection events come from focus navigation, not taps. The listener only logs; taps on a
        // row's detail button are handled in getView.
        listViewApplicants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                globals.Log("yogig", "CLICKED");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        handler = new Handler();
        // Waits one second before announcing the fragment, so the view and adapter created above
        // already exist when the activity receives this fragment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendReady();
            }
        }, 1000);

        globals.Log("yogig", "APPLY FOR JOB LIST ---- CREATE VIEW ---- UT ------->>>>>>>>>>>>>>>ON PAUSE");
        return view;
    }

    /**
     * Empties the fragment manager and then closes the host activity. It first pops back-stack
     * entries synchronously, then commits a removal for each fragment still listed, skipping null
     * entries, and finally finishes the activity.
     */
    public void clearStack(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The count is taken once before popping, and popBackStackImmediate pops one entry per
        // call, so the loop runs exactly that many pops.
        int backStackEntry = fm.getBackStackEntryCount();
        if( backStackEntry > 0 ) {
            for ( int i = 0; i < backStackEntry; i++ ) {
                fm.popBackStackImmediate();
            }
        }

        if ( fm.getFragments() != null && fm.getFragments().size() > 0 ) {
            for(int i = 0; i < fm.getFragments().size(); i++){
                Fragment mFragment = fm.getFragments().get(i);
                if (mFragment != null) {
                    fm.beginTransaction().remove(mFragment).commit();
                }
            }
        }
        getActivity().finish();
    }

    public void sendReady(){
        globals.Log("yogig", "APPLY FOR JOB LIST ---- CREATE VIEW ---- READY ------->>>>>>>>>>>>>>>ON PAUSE");
        // The cast throws ClassCastException if the host does not implement the interface. If the
        // fragment is detached, getActivity() returns null, the cast yields null, and no ready
        // call is made.
        jobInterface = (Globals.JobOfferInterface)getActivity();
        if( jobInterface != null ){
            jobInterface.FragmentReady(this);
        }
    }

    /**
     * Merges an offer message into the list. It replaces the row with the same offerID and sender
     * and clears that sender's pending and justapplied flags, or appends the message as a new row.
     * It returns false when the message lacks specs or profile, when a stored row fails to parse,
     * or when a NewOffer matches no row.
     */
    @Override
    public boolean ListOffers(String json){
        JSONObject jsonObject = globals.GetJsonObject(json);
        // A payload sent as a JSON string under data replaces the outer object, so from and cmd
        // below are read from the inner object.
        if(jsonObject.has("data")){
            String data = globals.GetJSONString(jsonObject, "data").trim();
            jsonObject = globals.GetJsonObject(data);
        }
        JSONObject jsonObjectSpecs = null;
        JSONObject jsonObjectProfile = null;
        try {
            jsonObjectSpecs = globals.getSpecs(jsonObject);
            jsonObjectProfile = jsonObject.getJSONObject("profile");
        }catch (Exception e) { e.printStackTrace(); }
        if( jsonObjectSpecs == null || jsonObjectProfile == null ) return false;
        String offerID = globals.GetJSONString(jsonObjectSpecs, "offerID");
        String from = globals.GetJSONString(jsonObject, "from");
        String cmd = globals.GetJSONString(jsonObject, "cmd");
        // The new row is the whole, possibly unwrapped, message serialized once and reused for
        // every match.
        String s = jsonObject.toString();
        boolean updated = false;
        // Rows without a top-level from are never matched. A row that throws while being read ends
        // the call with false, before any new row is appended or the adapter is notified.
        for(int ii = 0; ii < globals.rootList.size(); ii ++ ){
            String js = globals.rootList.get(ii);
            // here need to check if we have from
            // if so, need to check if it is the same offer
            try{
                JSONObject jso = new JSONObject(js);
                if( jso != null ){
                    JSONObject jsos = globals.getSpecs(jso);
                    if( jsos.has("offerID") ){
                        String oid = jsos.getString("offerID");
                        if( jso.has("from") ){
                            String fr = globals.GetJSONString(jso, "from");
                            if( oid.equals(offerID) && fr.equals(from)){
                                globals.rootList.set(ii, s);

                                // states maps offerID to a map from sender id to that sender's
                                // state map. Missing levels start as new maps and are put back
                                // below, so after this block states[offerID][from] always exists.
                                HashMap<String, Object> states =  jobInterface.GetStates();
                                HashMap<String, Object> myState = new HashMap<String, Object>();
                                HashMap<String, Object> gState = new HashMap<String, Object>();
                                if( states.containsKey(offerID) == true ){
                                    gState = (HashMap<String, Object>)states.get(offerID);
                                    if( gState.containsKey(from) == true ) {
                                        myState = (HashMap<String, Object>) gState.get(from);
                                    }
                                }
                                myState.remove("pending");
                                myState.remove("justapplied");
                                gState.put(from, myState);
                                states.put(offerID, gState);
                                updated = true;
                            }
                        }
                    }
                }
            }catch (Exception e){ e.printStackTrace();
                return false; }
        }
        // A NewOffer that matches no existing row is refused. For example, NewOffer for offer 7
        // from A, when the list holds only offer 7 from B, returns false and adds nothing. Any
        // other unmatched cmd is appended as a new row.
        if( cmd.equals("NewOffer") && !updated ){
            return false;
        }
        if(!updated) {
            globals.rootList.add(s);
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void FragmentReady(Object obj){
    }

    @Override
    public void GetOfferDetails(String jObject){
    }

    @Override
    public HashMap<String, Object> GetStates(){
        return null;
    }

    @Override
    public Object GetJList(){
        return null;
    }

    @Override
    public Object GetJDetails(){
        return null;
    }

    /**
     * Handles being hired by the sender of the message. It marks the matching row's state as
     * mpHired, records the job in myClients and as Hired, and shows the hire dialog. Only the
     * first row matching both offerID and sender is handled, and any exception aborts the rest
     * silently.
     */
    @Override
    public void GetHiredDetails(String json){
        JSONObject jsonObject = globals.GetJsonObject(json);
        if(jsonObject.has("data")){
            String data = globals.GetJSONString(jsonObject, "data").trim();
            jsonObject = globals.GetJsonObject(data);
        }
        try{
            // job_id is read from the top level of the message, while the offerID used for
            // matching comes from its specs.
            String job_id = globals.GetJSONString(jsonObject, "job_id").trim();
            JSONObject jsonObjectSpecs = globals.getSpecs(jsonObject);
            JSONObject profile = jsonObject.getJSONObject("profile");
            String from = globals.GetJSONString(jsonObject, "from");
            String ofid = globals.GetJSONString(jsonObjectSpecs, "offerID");
            String user_name = globals.GetJSONString(profile, "display_name").trim();
            globals.Log("yogig", "HIRED DETAILS ------------->>>>>>>>>>>>>>>from id=" + from );
            for(int i = 0 ; i < globals.rootList.size(); i ++ ) {
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                JSONObject jos = globals.getSpecs(jo);
                String id = globals.GetJSONString(jos, "offerID").trim();
                String fr = globals.GetJSONString(jo, "from").trim();
                globals.Log("yogig", "HIRED DETAILS ------------->>>>>>>>>>>>>>>list id=" + id );
                if( id.equals(ofid) && fr.equals(from)){
                    globals.Log("yogig", "HIRED DETAILS ------------->>>>>>>>>>>>>>> MATCHED!!");
                    HashMap<String, Object> states =  jobInterface.GetStates();
                    HashMap<String, Object> myState = new HashMap<String, Object>();
                    HashMap<String, Object> gState = new HashMap<String, Object>();
                    if( states.containsKey(ofid) == true ){
                        gState = (HashMap<String, Object>)states.get(ofid);
                        if( gState.containsKey(from) == true ){
                            myState = (HashMap<String, Object>)gState.get(from);
                        }
                    }
                    if( myState.containsKey(" ") ) break;
                    // The hire is recorded in the state map, where mpHired holds the string
                    // "true". The row text itself does not change.
                    myState.put("mpHired", "true");
                    myState.remove("pending");
                    gState.put(from, myState);
                    states.put(ofid, gState);
                    // jo is the stored row parsed back, so the row is written back with the same
                    // content. The set plus notify only forces a redraw.
                    String s = jo.toString();
                    globals.rootList.set(i, s);
                    adapter.notifyDataSetChanged();
                    // myClients keeps the whole hire message under its job_id.
                    globals.myClients.put(job_id, jsonObject);
                    globals.SetJobStatus(job_id, "Hired");
                    // The payment terms depend on this user's own profile RATE_MODE, defaulting to
                    // Flat. ProcessHiredAck instead reads the other party's profile.
                    String rate_mode = globals.GetJSONString(globals.profile, "RATE_MODE", "Flat");
                    String msg = "Congratulations, you got hired by " + user_name + "!\n\n";
                    if( rate_mode.equals("Commission")){
                        msg += "TERMS OF USE! You can only accept payments through this app with a credit card.\n\n" +
                                "NO CASH OR PAYMENTS OUTSIDE THIS APP SHOULD BE ACCEPTED.\n\n";
                    }
                    msg += "Press MANAGE JOBS button, then press CONFIRM. Then press START when you are ready to start working on this job\n\n";
                    msg += "You agree that " + user_name +" is an INDEPENDENT ENTITY who does NOT work for, is NOT affiliated with, not controlled by, or supervised by, this app platform. You accept all risk pertaining to this job (see terms of use).";
                    // Lowercased before comparing, so a categoryType of Taxi or TAXI also sets
                    // exit.
                    String categoryType = globals.GetJSONString(jsonObjectSpecs, "categoryType", "").toLowerCase();
                    globals.GetJSONString(profile, "REGULATED_MODE", "NO");
                    globals.GetJSONString(globals.profile, "REGULATED_MODE", "NO");
                    for( String keyy : globals.myBoss.keySet()){
                        try {
                            JSONObject jsonObjectt = (JSONObject) globals.myBoss.get(keyy);
                            JSONObject jsonObjectProfilee = jsonObjectt.getJSONObject("profile");
                            String fot = globals.GetJSONString(jsonObjectProfilee, "REGULATED_MODE", "NO" );
                            if( fot.equals("YES")){
                            }
                        }catch (Exception e) { e.printStackTrace(); }
                    }
                    boolean exit = false;
                    if( categoryType.equals("taxi")){
                        exit = true;
                    }
                    HiredAlert(msg, exit);
                    // Stops after the first match, so duplicate rows for the same offer and sender
                    // are left untouched.
                    break;
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Sends a command about a job to one user over the service socket. It stamps the message with
     * this user's id and GPS, records cmd as the job's status, and shows a large centred Sent!
     * toast. Any failure, including the toast setup, is caught and printed.
     */
    public void SendMessage(String cmd, String job_id, String user_id){
        JSONObject info = new JSONObject();
        try {
            info.put("cmd", cmd);
            info.put("job_id", job_id);
            info.put("from", globals.userID);
            info.put("to", user_id);
            globals.fillInGPS(info);
            String res = info.toString();
            globals.ServiceSendToSocket(res);
            globals.SetJobStatus(job_id, cmd);
            Toast toast = Toast.makeText(getContext(), "Sent!", Toast.LENGTH_SHORT);
            // Casts the first child of the toast's view to TextView to enlarge its text to 30. The
            // other toasts in this class use the same pattern.
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setTextSize(30.0f);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Starts a 30-second countdown whose one-second ticks do nothing and returns it.
     * ProcessChangeAck expects this timer stored under the state key timer next to the matching
     * changeID. An acknowledgement cancels it; otherwise onFinish treats the change as failed.
     */
    @Override
    public CountDownTimer StartATimer(final String offerID, final String from, final String changeID){
        CountDownTimer cdt = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                HashMap<String, Object> states =  jobInterface.GetStates();
                HashMap<String, Object> myState = new HashMap<String, Object>();
                HashMap<String, Object> gState = new HashMap<String, Object>();
                if( states.containsKey(offerID) == true ){
                    gState = (HashMap<String, Object>)states.get(offerID);
                    if( gState.containsKey(from) == true ) {
                        myState = (HashMap<String, Object>) gState.get(from);
                    }
                }
                // Only acts when the sender's state still holds this exact changeID. If an ack
                // already removed it, or a newer change c2 replaced c1, c1's timer finishes
                // without effect.
                if( myState.containsKey("changeID" )){
                    String cid = (String) myState.get("changeID");
                    if( cid.equals(changeID)){
                        try{
                            for( int i = 0; i < globals.rootList.size(); i ++ ){
                                String jsn = globals.rootList.get(i);
                                JSONObject jo = new JSONObject(jsn);
                                JSONObject specs = globals.getSpecs(jo);
                                String oid = specs.getString("offerID");
                                String fr = jo.getString("from");
                                if( oid.equals(offerID) && fr.equals(from)) {
                                    // Removes the first matching row and stops at once, so the
                                    // index shift from removal never skips an entry.
                                    globals.rootList.remove(i);
                                    break;
                                }
                            }
                            // the sender's state goes with its row
                            gState.remove(from);
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Communication failed!! - cancelling job application", Toast.LENGTH_SHORT);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(30.0f);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            // Pops one back-stack entry after the failure toast.
                            fm.popBackStack();
                        }catch (Exception e){ e.printStackTrace(); }
                    }
                }
            }
        }.start();
        return cdt;
    }

    /**
     * Shows the hire message with a single OK button. When exit is true, the button leaves this
     * activity for ManageJobs.
     */
    private void HiredAlert(String message, final boolean exit){
        AlertDialog.Builder builder;
        // The Material alert theme is used only on API 21 and later, where it exists; older
        // versions use the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        }else{
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle("Hired")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if( exit == true ) {
                            // skipNotificationsOneTime is set on every exit press, even when
                            // ManageJobs is already marked as running.
                            globals.skipNotificationsOneTime = true;
                            // manage_jobs_running prevents a second ManageJobs launch. This class
                            // only ever sets it to true.
                            if (globals.manage_jobs_running == false) {
                                globals.manage_jobs_running = true;
                                getActivity().finish();
                                Intent notify = new Intent(globals.MainContext, ManageJobs.class);
                                startActivity(notify);
                            }
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Handles confirmation that a hire this user sent was accepted. If the host accepts the offer,
     * the matching row's state loses pending and gains mpHired, and hiredList records the hired
     * sender. A dialog with terms then follows.
     */
    @Override
    public void ProcessHiredAck(String json){
        // here need to find the rootList item for the client
        // and make it accepted
        JSONObject jsonObject = globals.GetJsonObject(json);
        try{
            // The host activity's checkOfferID decides relevance. This class's own checkOfferID
            // always returns false and is not the one called.
            if( jobInterface.checkOfferID(jsonObject) == false ){
                return;
            }
            JSONObject profile = jsonObject.getJSONObject("profile");
            JSONObject specs = globals.getSpecs(jsonObject);
            String user_name = globals.GetJSONString(profile, "display_name").trim();
            String oid = globals.GetJSONString(specs, "offerID").trim();
            String from = globals.GetJSONString(jsonObject, "from").trim();
            globals.Log("yogig", "HIRED HiredAck ------------->>>>>>>>>>>>>>>from id=" + from );
            for(int i = 0 ; i < globals.rootList.size(); i ++ ) {
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                JSONObject sp = globals.getSpecs(jo);
                String id = globals.GetJSONString(sp, "offerID").trim();
                String fr = globals.GetJSONString(jo, "from").trim();
                globals.Log("yogig", "HIRED HiredAck ------------->>>>>>>>>>>>>>>list id=" + id );
                if( id.equals(oid) && fr.equals(from)){
                    try{
                        // hiredList keeps one sender per offerID, so a later hire for the same
                        // offer replaces the earlier sender.
                        globals.hiredList.put(oid, from);
                        globals.Log("yogig", "HIRED HiredAck ------------->>>>>>>>>>>>>>> MATCHED!!");
                        HashMap<String, Object> states =  jobInterface.GetStates();
                        HashMap<String, Object> myState = new HashMap<String, Object>();
                        HashMap<String, Object> gState = new HashMap<String, Object>();
                        if( states.containsKey(oid) == true ){
                            gState = (HashMap<String, Object>)states.get(oid);
                            if( gState.containsKey(from) == true ) {
                                myState = (HashMap<String, Object>) gState.get(from);
                            }
                        }
                        myState.remove("pending");
                        myState.put("mpHired", "true");
                        gState.put(from, myState);
                        states.put(oid, gState);
                        String s = jo.toString();
                        globals.rootList.set(i, s);
                        adapter.notifyDataSetChanged();

                        // Here RATE_MODE comes from the incoming profile, the worker's, not from
                        // globals.profile.
                        String rate_mode = globals.GetJSONString(profile, "RATE_MODE", "Flat");
                        String msg = "Congratulations, you just hired " + user_name + "!\n\n" ;
                        if( rate_mode.equals("Commission")){
                            msg += "TERMS OF USE! All payments must be made using a credit card through THIS APP.\n\n" +
                                    "NO CASH OR CARD PAYMENTS OUTSIDE OF THIS APP SHOULD BE MADE.\n\n";
                        }
                        msg += "Press MANAGE JOBS button, then press CONFIRM.\n\n";
                        msg += "You agree that " + user_name +" is an INDEPENDENT WORKER/CONTRACTOR who does NOT work for, is NOT affiliated with, not controlled by, or supervised by, this app platform. You accept all risk pertaining to this job (see terms of use).";
                        String categoryType = globals.GetJSONString(specs, "categoryType" , "").toLowerCase();
                        globals.GetJSONString(profile, "REGULATED_MODE", "NO");
                        globals.GetJSONString(globals.profile, "REGULATED_MODE", "NO");
                        for( String keyy : globals.myBoss.keySet()){
                            try {
                                JSONObject jsonObjectt = (JSONObject) globals.myBoss.get(keyy);
                                JSONObject jsonObjectProfilee = jsonObjectt.getJSONObject("profile");
                                String fot = globals.GetJSONString(jsonObjectProfilee, "REGULATED_MODE", "NO" );
                                if( fot.equals("YES")){
                                }
                            }catch (Exception e) { e.printStackTrace(); }
                        }
                        boolean exit = false;
                        if( categoryType.equals("taxi")){
                            exit = true;
                        }
                        HiredAlert(msg, exit);
                    }catch(Exception e){e.printStackTrace();}
                    // Placed outside the inner try, so the loop stops after the first matching row
                    // even if handling it threw.
                    break;
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }


    /**
     * Handles a refused hire. The matching row's sender loses only its pending flag, and the row's
     * message text, if any, is shown as a toast.
     */
    @Override
    public void ProcessHiredNoAck(String json){
        // here need to find the rootList item for the client
        // and clear its pending state
        JSONObject jsonObject = globals.GetJsonObject(json);
        try{
            if( jobInterface.checkOfferID(jsonObject) == false ){
                return;
            }
            JSONObject profile = jsonObject.getJSONObject("profile");
            JSONObject specs = globals.getSpecs(jsonObject);
            globals.GetJSONString(profile, "display_name").trim();
            String oid = globals.GetJSONString(specs, "offerID").trim();
            String from = globals.GetJSONString(jsonObject, "from").trim();
            globals.Log("yogig", "HIRED HiredNoAck ------------->>>>>>>>>>>>>>>from id=" + from );
            for(int i = 0 ; i < globals.rootList.size(); i ++ ) {
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                JSONObject sp = globals.getSpecs(jo);
                String id = globals.GetJSONString(sp, "offerID").trim();
                String fr = globals.GetJSONString(jo, "from").trim();
                globals.Log("yogig", "HIRED HiredNoAck ------------->>>>>>>>>>>>>>>list id=" + id );
                if( id.equals(oid) && fr.equals(from)){
                    try{
                        globals.Log("yogig", "HIRED HiredNoAck ------------->>>>>>>>>>>>>>> MATCHED!!");
                        HashMap<String, Object> states =  jobInterface.GetStates();
                        HashMap<String, Object> myState = new HashMap<String, Object>();
                        HashMap<String, Object> gState = new HashMap<String, Object>();
                        if( states.containsKey(oid) == true ){
                            gState = (HashMap<String, Object>)states.get(oid);
                            if( gState.containsKey(from) == true ) {
                                myState = (HashMap<String, Object>) gState.get(from);
                            }
                        }
                        myState.remove("pending");
                        gState.put(from, myState);
                        states.put(oid, gState);
                        String s = jo.toString();
                        globals.rootList.set(i, s);
                        adapter.notifyDataSetChanged();
                        // message is read from the stored row jo, not from the incoming message.
                        String msg = globals.GetJSONString(jo, "message", null).trim();
                        if( msg != null && msg.length() > 0 ){
                            // Posted through UIhandler so the toast is shown on the main thread.
                            UIhandler.post(new Runnable(){
                                @Override
                                public void run(){
                                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView messageTextView = (TextView) group.getChildAt(0);
                                    messageTextView.setTextSize(30.0f);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                        }
                    }catch(Exception e){e.printStackTrace();}
                    break;
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Records a worker's application. It replaces every row with the same sender and offerID and
     * clears their pending and sending flags, or appends the message as a new row, then toasts the
     * applicant's name. It returns false when the host rejects the offer, when a NewOffer matches
     * nothing, or on any exception.
     */
    @Override
    public boolean ProcessApplyForJob(String json){
        try{
            JSONObject jsonObject = globals.GetJsonObject(json);
            if( jobInterface.checkOfferID(jsonObject) == false ){
                return false;
            }
            String cmd = globals.GetJSONString(jsonObject, "cmd");
            String from = globals.GetJSONString(jsonObject, "from");
            JSONObject profile = jsonObject.getJSONObject("profile");
            JSONObject specs = globals.getSpecs(jsonObject);
            String user_name = globals.GetJSONString(profile, "display_name");
            String offer = globals.GetJSONString(specs, "offerID");
            globals.Log("yogig", "list="+globals.rootList);
            // here have to loop thru rootList to see if one exists with offerID and user_id
            // if it does, then need to replace it with this new info
            // and also have to update the states
            String s = jsonObject.toString();
            boolean updated = false;
            // There is no break, so every duplicate row for the same sender and offer is replaced
            // with the new message, not only the first.
            for(int i = 0 ; i < globals.rootList.size(); i ++ ) {
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                String fr = globals.GetJSONString(jo, "from").trim();
                JSONObject sp = globals.getSpecs(jo);
                String oid = globals.GetJSONString(sp, "offerID");
                if (fr.equals(from) && oid.equals(offer)) {
                    // replace jsonObject in rootList
                    updated = true;
                    globals.rootList.set(i, s);

                    HashMap<String, Object> states =  jobInterface.GetStates();
                    HashMap<String, Object> myState = new HashMap<String, Object>();
                    HashMap<String, Object> gState = new HashMap<String, Object>();
                    if( states.containsKey(offer) == true ){
                        gState = (HashMap<String, Object>)states.get(offer);
                        if( gState.containsKey(from) == true ) {
                            myState = (HashMap<String, Object>) gState.get(from);
                        }
                    }
                    myState.remove("pending");
                    myState.remove("sending");
                    gState.put(from, myState);
                    states.put(offer, gState);
                }
            }
            // Same rule as in ListOffers: an unmatched NewOffer is refused, and any other
            // unmatched cmd becomes a new row.
            if( cmd.equals("NewOffer") && !updated ){
                return false;
            }
            if(!updated) {
                globals.rootList.add(s);
            }
            adapter.notifyDataSetChanged();
            globals.Log("yogig", "toast");
            UIhandler.post(new Runnable(){
                @Override
                public void run(){
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Worker Applied: " + user_name, Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(30.0f);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }catch(Exception e){e.printStackTrace(); return false;}
        return true;
    }

    /**
     * Confirms a sent change. When the acknowledged changeID equals the one in the sender's state,
     * the 30-second timer is cancelled, the change bookkeeping is dropped and pending is set.
     * Unlike the other handlers, offerID is read from the top level, not from specs.
     */
    @Override
    public void ProcessChangeAck(String json){
        JSONObject jsonObject = globals.GetJsonObject(json);
        String changeID = globals.GetJSONString(jsonObject, "changeID");
        String oid = globals.GetJSONString(jsonObject, "offerID");
        String from = globals.GetJSONString(jsonObject, "from");
        HashMap<String, Object> states =  jobInterface.GetStates();
        HashMap<String, Object> myState = new HashMap<String, Object>();
        HashMap<String, Object> gState = new HashMap<String, Object>();
        if( states.containsKey(oid) == true ){
            gState = (HashMap<String, Object>)states.get(oid);
            if( gState.containsKey(from) == true ) {
                myState = (HashMap<String, Object>) gState.get(from);
            }
        }
        // Stale or unknown acks are ignored. For example, state changeID c2 with an ack for c1
        // changes nothing, and the c2 timer keeps running.
        if( myState.containsKey("changeID")){
            String cid = (String)myState.get("changeID");
            if( cid.equals(changeID)){
                // Whoever stores changeID must also store the CountDownTimer under timer, or the
                // cancel call fails with an exception that isn't caught here.
                CountDownTimer timer = (CountDownTimer)myState.get("timer");
                timer.cancel();
                myState.remove("sending");
                myState.remove("changeID");
                myState.remove("timer");
                myState.remove(json);
                // pending is stored as a Boolean here, whereas mpHired is stored as the string
                // "true". Checks should rely on the key being present, not on the value's type.
                myState.put("pending", true);
                gState.put( from, myState);
                states.put(oid, gState);
            }
        }
    }

    /**
     * The capital O means the framework does not call this as the onResume lifecycle method. It
     * only runs when called directly, and then also runs the base onResume.
     */
    public void OnResume(){
        globals.Log("yogig", "APPLY FOR JOB LIST-------------->>>>>>>>>>On RESUME ");
        super.onResume();
    }

    @Override
    public void PingOther2(String json){ }

    @Override
    public void Chat(String json){
    }

    /**
     * Sends a pingOther2 message with this user's id, display name and GPS to the profile user_id
     * of each row. Each row has its own try, so one bad row does not stop pings to the rest.
     */
    @Override
    public void MyPosition() {
        for( int i = 0 ; i < globals.rootList.size(); i ++ ){
            String json = globals.rootList.get(i);
            JSONObject object = globals.GetJsonObject(json);
            try {
                JSONObject jsonObjectProfile = object.getJSONObject("profile");
                // The target is the row profile's user_id, not the row's top-level from used for
                // matching elsewhere.
                String from = globals.GetJSONString(jsonObjectProfile, "user_id");
                JSONObject njo = new JSONObject();
                njo.put("cmd", "pingOther2");
                njo.put("to", from);
                njo.put("from", globals.userID);
                njo.put("display_name", globals.profile.getString("display_name"));
                globals.fillInGPS(njo);
                String res = njo.toString();
                globals.ServiceSendToSocket(res);
            } catch (Exception e) { e.printStackTrace(); }
        }

    }

    @Override
    public boolean checkOfferID(JSONObject jsonObject){
        // Always false. Handlers use the host activity's checkOfferID through jobInterface
        // instead.
        return false;
    }

    /**
     * This and the following lifecycle overrides only log around the base call.
     */
    public void onStart(){
        super.onStart();
        globals.Log("yogig", "APPLY FOR JOB LIST ----------->>>>>>OnStart....");
    }

    public void onStop(){
        super.onStop();
        globals.Log("yogig", "APPLY FOR JOB LIST ----------------->>OnStop ....");
    }

    public void onPause(){
        globals.Log("yogig", "APPLY FOR JOB LIST ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
    }

    public void onDestroy(){
        super.onDestroy();
        globals.Log("yogig", "APPLY JOB LIST DESTROY");
        globals.Log("yogig", "APPLY JOB LIST DESTROY");
        globals.Log("yogig", "APPLY JOB LIST DESTROY");
        globals.Log("yogig", "APPLY JOB LIST DESTROY");
        globals.Log("yogig", "APPLY JOB LIST DESTROY");
    }

    /**
     * Builds each row from globals.rootList: a WebView image, the name, rating stars, either the
     * job text or nothing, the distance and a detail button. Each row is parsed from its JSON
     * string on every getView call.
     */
    public class RowAdapter extends ArrayAdapter {
        /**
         * Holds the list passed to the constructor, which onCreateView makes globals.rootList.
         * getView reads globals.rootList directly.
         */
        private List<String> movieModelList;
        private int resource;
        private LayoutInflater inflater;
        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            movieModelList = objects;
            this.resource = resource;
            // Taken from the fragment's activity, so the adapter must be created while the
            // fragment is attached.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // reuse views only when they were built for this position
            if (convertView != null && ((ViewHolder) convertView.getTag()).id == position) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                holder = new ViewHolder();
                holder.id = position;
                convertView = inflater.inflate(R.layout.row_layout_job_offer_list, parent, false);
                holder.ivMovieIcon = (WebView)convertView.findViewById(R.id.ivIcon);
                holder.name = (TextView) convertView.findViewById(R.id.txt_lan);
                holder.info = (TextView) convertView.findViewById(R.id.txt_info);
                holder.info2 = (RatingBar) convertView.findViewById(R.id.ratingBar);
                holder.deets2 = (TextView) convertView.findViewById(R.id.txt_lan2);
                holder.info3 = (TextView) convertView.findViewById(R.id.txt_info3);
                holder.detail = (Button) convertView.findViewById(R.id.buttonDetail);
                convertView.setTag(holder);
            }
            final String json = globals.rootList.get(position).toString();
            JSONObject jsonObject = globals.GetJsonObject(json);
            try {
                JSONObject jsonObjectSpecs = globals.getSpecs(jsonObject);
                JSONObject jsonObjectProfile = jsonObject.getJSONObject("profile");
                String boss = globals.GetJSONString(jsonObjectProfile, "display_name");
                String bid = globals.GetJSONString(jsonObjectProfile, "user_id");
                // The image is shown by loading the single_image.html template into a WebView,
                // with its {IMAGE} placeholder replaced by a URL carrying the URL-encoded user_id.
                String url = "https://www.tasklink.example" + "/gPicFromID.php?id=" + URLEncoder.encode(bid, "UTF-8");
                String html = globals.readStringFile(context, "single_image.html");
                html = html.replace("{IMAGE}", url);
                holder.ivMovieIcon.loadData(html, "text/html", null);
                holder.name.setText(boss);
                String rating = "";
                if( jsonObjectProfile.has("rating") ){
                    String r = globals.GetJSONString(jsonObjectProfile, "rating", "").trim();
                    if( r.length() > 0 ){
                        // The bar is capped at 5 while the text shows the raw string. For example,
                        // r = "87" gives 5 stars and the text 87. A non-numeric r throws, and the
                        // catch below skips the rest of the row setup, including the button
                        // listener.
                        float rr = Float.parseFloat(r);
                        if( rr > 5.0f ) rr = 5.0f;
                        holder.info2.setRating(rr);
                        holder.deets2.setText(r);
                    }
                    rating += "User Rating: " + r + "% ";
                    if( jsonObjectProfile.has("nrating") ){
                        rating += "( " + globals.GetJSONString(jsonObjectProfile, "nrating") + " Jobs)";
                    }
                }
                if( jsonObjectProfile.has("safety") ){
                    if( rating.length() > 0 ) rating += "\n";
                    rating += "Safety Rating: " + globals.GetJSONString(jsonObjectProfile, "safety" ) + "% ";
                    if( jsonObjectProfile.has("nsafety") ){
                        rating += "( " + globals.GetJSONString(jsonObjectProfile, "nsafety") + " Jobs)";
                    }
                }
                double dist;
                // In applicants mode, a pickUpLocation other than empty or My Location is measured
                // against the point taken from the message. Otherwise the one-argument
                // calcDistance is used. In both modes distance text is set only when
                // globals.lastLocation and the profile position exist.
                if( modeShowApplicants ) {
                    LatLng pnt = globals.getPosition(jsonObjectProfile, jsonObjectSpecs, getContext());
                    if (globals.lastLocation != null && pnt != null) {
                        String address = globals.GetJSONString(jsonObjectSpecs, "pickUpLocation", "").trim();
                        LatLng latlng;
                        if( address.length() != 0 && !address.equals("My Location") ) {
                            latlng = globals.GetPointFromJsonObject(jsonObject);
                            dist = globals.calcDistance(pnt, latlng);
                        }else{
                            dist = globals.calcDistance(pnt);
                        }
                        // Rounded with roundOneDecimal before display, then shown as that number
                        // followed by miles away.
                        dist = globals.roundOneDecimal(dist);
                        holder.info3.setText(dist + " miles away");
                    }
                }else{
                    String sk = globals.GetJSONString(jsonObjectSpecs, "sp0").trim();
                    String details = globals.GetJSONString(jsonObjectSpecs, "details").trim();
                    // Joins the two fields only when details is non-empty. For example, sp0
                    // Plumbing and details Fix sink give Plumbing: Fix sink, while empty details
                    // give just Plumbing.
                    if( details.length() > 0 ) details = ": " + details;
                    holder.info.setText(sk+details);
                    LatLng pnt = globals.getPosition(jsonObjectProfile, jsonObjectSpecs, getContext());
                    if (globals.lastLocation != null && pnt != null) {
                        dist = globals.calcDistance(pnt);
                        dist = globals.roundOneDecimal(dist);
                        holder.info3.setText(dist + " miles away");
                    }
                }
                holder.detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        globals.Log("yogig", "CLICKED");
                        if( jobInterface != null ){
                            // rootIndex records which row was opened before its JSON goes to the
                            // host's OfferSelected. Nothing happens if sendReady has not yet set
                            // jobInterface.
                            globals.rootIndex = position;
                            jobInterface.OfferSelected(json);
                        }
                    }
                });
            }catch (Exception e) { e.printStackTrace(); }
            return convertView;
        }
        // class for caching the views in a row
        class ViewHolder {
            private TextView info3, name, info, deets2;
            private RatingBar info2;
            private WebView ivMovieIcon;
            private Button detail;
            /**
             * The list position this holder's view was built for, compared in getView before a
             * recycled view is reused.
             */
            private int id;
        }
    }

    @Override
    public void OfferSelected(String json){
    }

}
