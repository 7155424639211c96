/*
 * Shows a tree of skill categories, lets the user tick skills with their years of experience, and
 * sends the choice plus a bio to the server. onCreate wires the buttons, sends a GetSkills request
 * through the service socket and starts a 100 ms tick loop. The broadcast receiver registered in
 * onStart handles the GetSkills reply: it stores the server's skills, builds the tree from
 * globals.categories with createMenu and pre-selects leaves the server already lists. The chosen
 * skills live in selectedSkills, which getSel keeps in step with the tree's selected nodes and
 * flatten turns into display text or the quoted list sent with SetSkills.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class UpdateSkills extends AppCompatActivity implements Globals.NodeClicked {

    /**
     * Shared singleton that holds the profile, the category text, the connection state, the
     * tree-change counter and the slot through which tree holders report node clicks.
     */
    Globals globals = Globals.getInstance();

    boolean done = false;
    /**
     * The server's skill record from the GetSkills reply, null until then; findSkill and getSkill
     * read its keys "s0", "s1", ... whose values have the form name@value.
     */
    JSONObject skills = null;
    /**
     * Cleared in onStop so the tick Runnable stops reposting itself.
     */
    boolean keepTicking = true;

    /**
     * Stays null until the GetSkills reply builds the tree, so code that runs earlier must check
     * it.
     */
    private AndroidTreeView tView;

    /**
     * Maps each chosen skill name to its years as a string, with "0" (or "10" in mechanic mode)
     * until years are set; sent as "dict" with SetSkills.
     */
    public HashMap<String, Object> selectedSkills = new HashMap<String, Object>();

    Handler handler;
    Handler UIhandler;
    Button buttonOK;
    Button buttonClear;
    TextView textViewSkills;
    EditText textBio;
    Activity thisActivity;
    ViewGroup containerView;

    /**
     * Lower-cased PERMISSIONS from the profile; a "mechanic" substring turns on mechanic mode, and
     * other entries unlock categories marked with "!" in createMenu.
     */
    String permissions = "";
    boolean mechanic_mode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals.Log("appdebug", "CATEGORY CREATE");
        setContentView(R.layout.activity_update_skills);

        // Node clicks from the tree holders reach OnClickedNode through this slot; tick sets it
        // again every 100 ms and onStop clears it.
        globals.TreeNodeClickedCallBack = this;
        containerView = (ViewGroup) findViewById(R.id.container);
        textBio = (EditText) findViewById(R.id.editTextBio);
        buttonOK = (Button) findViewById(R.id.buttonOK);
        buttonClear = (Button) findViewById(R.id.buttonClear);
        textViewSkills = (TextView) findViewById(R.id.textViewSkills);
        UIhandler = new Handler(getApplication().getMainLooper());

        thisActivity = this;
        textBio.setText("");
        category = null;

        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }
        boolean allowEditSkills=true;

        globals.GetJSONString(globals.profile, "REGULATED_MODE", "NO");

        mechanic_mode=false;
        permissions = globals.GetJSONString(globals.profile,"PERMISSIONS","").toLowerCase();
        // Any permission text containing "mechanic" counts, so skills get a fixed "10" years
        // instead of a prompt.
        if (permissions.contains("mechanic")) {
            mechanic_mode=true;
        }

        if (allowEditSkills) {
            buttonClear.setVisibility(View.VISIBLE);
            buttonOK.setEnabled(true);
        } else {
            buttonClear.setVisibility(View.GONE);
            buttonOK.setEnabled(false);
        }
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tView == null)   // no tree, so nothing to clear, before the skills reply
                    return;
                tView.deselectAll();
                selectedSkills.clear();

                // With the tree deselected and the map empty, getSel finds nothing selected and
                // flatten returns "", which blanks the list.
                textViewSkills.setText(getSel(true));

                Toast toast = Toast.makeText(getApplicationContext(), "Cleared", Toast.LENGTH_SHORT);
                // Enlarges the toast text by reaching into the default toast view and taking its
                // first child.
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setTextSize(30);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is discarded. The payload is built from selectedSkills through
                // flatten, not from the tree, which is null before the skills reply.
                if (tView != null)
                    tView.getSelected().size();

                // Gives each entry quoted and space-separated; for {Welding: "3"} the result is
                // "\"Welding\" ".
                String total = flatten(false);
                String bio = textBio.getText().toString();
                bio = globals.cleanString(bio);



                // Any non-empty map yields at least the quotes, so only an empty map gives a blank
                // string here.
                if (total.trim().length()==0) {

                    Toast toast = Toast.makeText(getApplicationContext(), "Please select at least 1 skill", Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(30);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                } else {

                    // A zero connection flag means the socket is down; the dialog is shown and the
                    // screen stays open so the user can retry.
                    if (globals.connected==0) {
                        ShowErrorDialog();
                        return;
                    }
                    try {

                        JSONObject jo = new JSONObject();
                        // Copies the name-to-years map into JSON, so the server receives the years
                        // next to the flat skill list.
                        JSONObject dict = new JSONObject(selectedSkills);

                        jo.put("cmd", "SetSkills");
                        jo.put("from", globals.userID);
                        jo.put("skills", total);
                        jo.put("bio",bio);
                        jo.put("dict",dict);
                        String jos = jo.toString();
                        globals.ServiceSendToSocket(jos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs whether or not building the message threw, since the catch only prints
                    // the trace.
                    finish();
                }

            }
        });


        // Stays up until the GetSkills reply, onPause or onStop hides it.
        showLoadingDialog();
        try {

            JSONObject jo = new JSONObject();
            // The reply comes back as a broadcast with event "GetSkills", handled by
            // myStartedServiceReceiver.
            jo.put("cmd", "GetSkills");
            jo.put("from", globals.userID);

            String jos = jo.toString();
            globals.ServiceSendToSocket(jos);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bound to the looper of the thread running onCreate, so tick runs on the UI thread and
        // may touch views.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                tick();
                if (keepTicking) {
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);

    }


    /**
     * Polls the shared change counter and takes off one per tick; a count of 3 takes three ticks,
     * about 300 ms, and redraws the list each time.
     */
    public void tick() {

        globals.TreeNodeClickedCallBack = this;

        if (globals.treeSelectionChanged != 0) {
            globals.treeSelectionChanged--;

            textViewSkills.setText(getSel(true));

        }

    }

    /**
     * Collects the names of selected String-valued nodes into curSkill, then adds and removes
     * entries in selectedSkills to match; the returned text comes from flatten over the map, not
     * from the local total.
     */
    public String getSel(boolean newLine) {
        HashMap<String, Object> curSkill = new HashMap<String, Object>();

        // Needs tView to exist, so this must not run before the GetSkills reply.
        List<TreeNode> select = tView.getSelected();

        String total = "";
        for (int i = 0; i < select.size(); i++) {

            TreeNode t = select.get(i);
            Object obj = t.getValue();
            try {
                // Header and root nodes hold icon items, not strings, so only leaf names are
                // collected.
                if (obj instanceof String) {
                    String str = (String) obj;

                    String name;
                    if (newLine) {
                        name = str + "\n";
                        curSkill.put(str,"0");
                    } else {
                        String obj1 = (String) obj;
                        name = "\"" + obj1 + "\"";
                        curSkill.put(obj1.toString(),"0");
                    }
                    total = total + name + " ";


                } else
                    continue;
            } catch (Exception e) {

            }
        }
        //update all selected skills
        for (String key : curSkill.keySet()) {
            // Only names not yet present are added, so years already set by SetYears or taken from
            // the server are kept.
            if (!selectedSkills.containsKey(key)) {


                if (mechanic_mode) {
                    selectedSkills.put(key,"10");
                } else {
                    selectedSkills.put(key, "0");
                }

            }
        }

        // removes at most one stale skill per call, leaving the loop before the map changes under it
        for (String key : selectedSkills.keySet()) {
            if (!curSkill.containsKey(key)) {
                selectedSkills.remove(key);
                break;
            }
        }


        return flatten(newLine);
    }

    /**
     * In display mode each entry becomes "Welding 3 Years Experience" plus a newline, or only the
     * name in mechanic mode; otherwise each name is quoted. Entries follow HashMap order, which is
     * not fixed.
     */
    public String flatten(boolean newLine){

        //get a more flat vision of skills
        String total = "";
        for (String key : selectedSkills.keySet()) {
            String k = key.trim();
            Object v = selectedSkills.get(k);
            String v2 = v.toString().trim();
            String name;
            if (newLine) {
                if (mechanic_mode) {
                    name = k + "\n";

                } else {

                    name = k + " " + v2 + " Years Experience\n";
                }
            } else {
                name = "\"" + k + "\"";
            }
            total = total + name + " ";
        }
        return total;
    }


    /**
     * Scans every key of skills and compares sk with the part before "@"; skills must be non-null,
     * since keys() is called outside the try. An entry that fails to read is printed and skipped.
     */
    public boolean isSkill(String sk){
        boolean ans = false;
        Iterator<?> keys = skills.keys();
        while( keys.hasNext() ) {
            String key = (String)keys.next();
            try {
                String value = (String)skills.get(key);
                value=value.trim();
                String[] X = value.split("@");
                String y=X[0].trim();

                if (sk.equals(y)) {
                    ans = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ans;
    }




    /**
     * Takes each ";"-separated category line marked "!" and uses the last ":" item after the last
     * "=". Example: "!Trades=Plumbing:Gas Safe" gives "Gas Safe". If the server lists that name,
     * it is added quoted to the result and put into selectedSkills.
     */
    public String getRegulated(){
        String regs = "";
        String[] lines = globals.categories.split(";");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains("!")) {

                lines[i] = lines[i].replace("!", "");
                lines[i] = lines[i].trim();

                String[] clean = lines[i].split("=");
                String[] items = clean[clean.length - 1].split(":");

                //add the last item
                if (items.length > 0) {
                    String last = items[items.length - 1];
                    last.split(" [(]");
                    String item = last;
                    // Drops any "@" suffix, so "Gas Safe@2" is matched as "Gas Safe".
                    String[] x2 = item.split("@");
                    item=x2[0].trim();
                    if (isSkill(item)) {
                        regs = regs + "\"" + item + "\"" + " ";
                        if (mechanic_mode) {
                            selectedSkills.put(item, "10");
                        } else {
                            selectedSkills.put(item, "0");
                        }
                    }
                }
            }
        }
        return regs;
    }
    /**
     * Called through globals.TreeNodeClickedCallBack when a tree holder reports a click; for a
     * name not yet in the map it either asks for years or stores "10" in mechanic mode.
     */
    @Override
    public void OnClickedNode(TreeNode node) {

        if (node!=null) {
            // SetYears stores under lastSkill, not under the node it is given, so this must be set
            // before the dialog or SetYears runs.
            lastSkill = node.getValue().toString();
            if (!selectedSkills.containsKey(lastSkill)) {


                if (!mechanic_mode) {
                    getExperience(node);
                } else {
                    years = "10";
                    SetYears(node, years);
                }
            }
        }
    }
    public void HideKeyboard(){

        // Uses the activity's content view only for its window token, which the input manager
        // needs to hide the keyboard.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 1);
        }
    }
    public String lastSkill;
    public String years;
    /**
     * The node argument is not read; the value goes under lastSkill, and getSel then keeps it
     * because the key is already present.
     */
    public void SetYears(TreeNode node, String yrs){
        years = yrs;
        selectedSkills.put(lastSkill,yrs);
        textViewSkills.setText(getSel(true));
        HideKeyboard();
    }
    /**
     * Builds the years dialog; blank input shows a toast and leaves the dialog open, and OK with
     * text closes it and calls SetYears. If the dialog is dismissed another way, nothing is stored
     * here, and a selected node is later recorded by getSel with "0".
     */
    public void getExperience(final TreeNode node){

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_experience, null);

        final Button ok = (Button) mView.findViewById(R.id.buttonOK);
        final EditText editExperience = (EditText) mView.findViewById(R.id.editTextYears);

        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any non-blank text is accepted as it stands, such as "3" or "3.5".
                years = editExperience.getText().toString().trim();
                if (years.length()==0) {

                    Toast toast = Toast.makeText(getApplicationContext(), "Please enter number of years experience you have for this skill", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                } else {

                    dialog.cancel();
                    SetYears(node, years);
                    HideKeyboard();
                }
            }
        });

        dialog.show();
    }
    /**
     * The OK button has no listener, so it only dismisses the warning.
     */
    public void ShowErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null)
                .show();
    }
    /**
     * Listens for "to.activity" broadcasts and accepts them only from senders holding
     * MyService.EVENTS_PERMISSION.
     */
    public void register() {
        globals.Log("appdebug", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        final IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }
    public void OnResume() {
        globals.Log("appdebug", "SHOW APPLICANTS -------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }
    /**
     * Registers here so that replies arriving while the screen is visible reach the receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();
        globals.Log("appdebug", "SHOW APPLICANTS ----------->>>>>>OnStart....");
        register();
    }
    /**
     * Stops the tick loop, drops the receiver and the click slot, and finishes, so coming back
     * starts a new activity that sends a new GetSkills request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        keepTicking = false;

        globals.Log("appdebug", "SHOW APPLICANTS ----------------->>OnStop - disconnecting google api....");

        unregister();

        globals.TreeNodeClickedCallBack = null;
        hideLoadingDialog();
        finish();
    }
    /**
     * onPause and onStop both call this, and unregistering a receiver that is already unregistered
     * throws IllegalArgumentException, so the exception is caught and logged.
     */
    public void unregister() {
        globals.Log("appdebug", "\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception ex) {
            globals.Log("appdebug", "REGISTERING EXCEPTION " + ex.getMessage());
        }
    }
    /**
     * Pausing also ends the activity, so a selection that has not been sent is lost.
     */
    @Override
    public void onPause() {
        globals.Log("appdebug", "SHOW APPLICANTS  ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        hideLoadingDialog();
        finish();
    }
    //------------------------------------------------------------ Receive Responses
    String category;
    /**
     * Parses the service's "datafromSvc" JSON and acts on its "event" field; a string that does
     * not parse is ignored.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String result = intent.getStringExtra("datafromSvc");
            JSONObject jo = globals.GetJsonObject(result);
            if (jo!=null) {

                globals.GetJSONString(jo, "data");
                String event = globals.GetJSONString(jo, "event");

                globals.Log("appdebug", "SHOW APPLICANTS event=" + event);
                if (event.equals("NewJob")) {
                    // A new-job event asks the service to resend messages this client missed.
                    globals.ServiceSendMissedMessages();
                }

                //------------------------------------------------------------------------------------ EMPLOY
                if (event.equals("Employ")) {
                    globals.Log("appdebug", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");

                    Intent myIntent = new Intent(getApplicationContext(), ApplyForJob.class);
                    // Passes the whole event JSON to ApplyForJob as "data".
                    myIntent.putExtra("data", jo.toString());
                    startActivity(myIntent);

                }
                //*****************************************************************************

                if (event.equals("GetSkills")) {

                    String s = globals.GetJSONString(jo,"data");
                    // The payload is a JSON string nested inside "data", so it is parsed a second
                    // time; if that yields null, so.has throws inside the try, and the tree is
                    // still built with skills left null.
                    JSONObject so = globals.GetJsonObject(s);

                    try {

                        if (so.has("skills"))
                           skills = so.getJSONObject("skills");

                        if (so.has("bio"))
                             textBio.setText(so.getString("bio"));

                    } catch (Exception je) {
                        je.printStackTrace();
                    }
                    //----------------------------------
                    TreeNode root = createMenu();  //returns tree,

                    tView = new AndroidTreeView(thisActivity, root);
                    tView.setDefaultAnimation(true);
                    containerView.addView(tView.getView());

                    tView.setDefaultNodeClickListener(nodeClickListener);
                    tView.setSelectionModeEnabled(true);



                    // Brings selectedSkills in line with the pre-selected nodes and shows them
                    // before the loading dialog goes away.
                    textViewSkills.setText(getSel(true));
                    hideLoadingDialog();

                }

            }
        }
    };

    /**
     * Walks keys s0, s1, ... and stops at the first missing index, so with s0 and s2 only s0 is
     * checked. The name before "@" must equal sk exactly.
     */
    boolean findSkill(String sk) {
        boolean ans = false;
        if (skills != null) {
            int i = 0;
            while (true) {
                String key = "s" + i;
                if (skills.has(key)) {
                    try {
                        String s = skills.getString(key);
                        String[] X = s.split("@");
                        s=X[0].trim();

                        if (sk.equals(s)) {
                            ans = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
                i++;
            }
        }
        return ans;
    }
    /**
     * Uses the same walk as findSkill but returns the raw "name@value" string of the match, or
     * null if none.
     */
    String getSkill(String sk) {
        String ans = null;
        if (skills != null) {
            int i = 0;
            while (true) {
                String key = "s" + i;
                if (skills.has(key)) {
                    try {
                        String s = skills.getString(key);
                        String[] X = s.split("@");
                        s=X[0].trim();

                        if (sk.equals(s)) {
                            ans = skills.getString(key);
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
                i++;
            }
        }
        return ans;
    }
    /**
     * Each ";"-separated line of globals.categories reads "cat=a:b:leaf", with "!" marking a
     * restricted category. Items after "=" form a path through nested maps, keyed by item name,
     * that each hold their TreeNode under "node", so shared prefixes reuse one header. Example:
     * "Trades=Building:Bricklaying;Trades=Building:Roofing" gives one Building header with two
     * leaves.
     */
    public TreeNode createMenu() {

        HashMap<String, Object> menu2MAP = new HashMap<String, Object>();

        TreeNode root = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_sd_storage, "Root")).setViewHolder(new ProfileHolder(this));

        HashMap<String, Object> r = new HashMap<String, Object>();
        menu2MAP.put("Root", r);
        menu2MAP.put("node", root);
        //MAPS allow more flexible tree construction
        String menu = globals.categories;


        //Globals to get the categories
        String[]lines = menu.split(";");
        for (int i=0;i<lines.length;i++) {
            String nline = lines[i].replace("!","").trim();
            String[]clean = nline.split("=");
            String cat = clean[0].trim().toLowerCase();
            // Without "=", clean has one element, so the whole line is the path and cat is that
            // line lower-cased.
            nline = clean[clean.length-1];
            String[]items = nline.split(":");


            // A line marked "!" such as "!Gas=..." is shown only if permissions contains "gas";
            // unmarked lines are always shown.
            if ((lines[i].contains("!") && permissions.contains(cat)) || !(lines[i].contains("!"))) {

                HashMap<String, Object> map = menu2MAP;
                TreeNode node = root;
                for (int j = 0; j < items.length; j++) {

                    String whole = items[j];
                    String item = whole;


                    // Lookups are per level, so the same name under different parents gives
                    // separate nodes.
                    if (map.containsKey(item)) {  //this node already exists, just fetch it into the node pointer
                        map = (HashMap<String, Object>) map.get(item);
                        node = (TreeNode) map.get("node");
                    } else {

                        TreeNode nodeItem;

                        //add the new element to the map
                        HashMap<String, Object> t = new HashMap<String, Object>();
                        map.put(item, t);


                        // The last item of a path becomes a selectable leaf whose value is the
                        // plain string, which is what getSel collects.
                        if (j + 1 >= items.length) {
                            //leaf node
                            nodeItem = new TreeNode(whole).setViewHolder(new SelectableItemHolder(this));
                            nodeItem.setViewHolder(new SelectableItemHolder(this));
                            nodeItem.setSelectable(true);

                            //check to see if this node already is selected

                            if (findSkill(item)) {
                                String sk = getSkill(item);
                                if (sk!=null) {
                                    String[]sp = sk.split("@");
                                    String sk1 = sp[0].trim();
                                    String v = "";
                                    if (sp.length>1) {
                                        v = sp[1];
                                    }

                                    selectedSkills.put(sk1, v);
                                }

                                nodeItem.setSelected(true);
                            }


                        } else {
                            nodeItem = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, item)).setViewHolder(new HeaderHolder(this));
                            nodeItem.setSelectable(false); //cannot select header nodes
                        }

                        t.put("node", nodeItem);

                        if (node != null) {
                            node.addChildren(nodeItem);
                        }

                        //RESET POINTERS
                        map = t;
                        node = nodeItem;
                    }

                }


            }
        }


        return root;


    }

    /**
     * Any click in the tree rebuilds the skill list from the current selection.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {

            textViewSkills.setText(getSel(true));
        }
    };

    ProgressDialog mProgressDialog;
    /**
     * Reuses an existing dialog that is hidden instead of creating a second one; failures are only
     * logged.
     */
    public synchronized void showLoadingDialog() {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Please Wait...");
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            } else if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } catch (Exception ex) {
            Globals.getInstance().Log("Base showLoadingDialog", "error is " + ex.toString());
        }
    }
    public synchronized void hideLoadingDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // Hides and cancels the dialog, then drops it, so the next show creates a new one.
                mProgressDialog.hide();
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        } catch (Exception ex) {
            Globals.getInstance().Log("Base hideLoadingDialog", "error is " + ex.toString());

        }
    }

}
