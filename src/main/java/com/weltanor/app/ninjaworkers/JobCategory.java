/*
 * Lets the user pick one job category from a tree built from the semicolon-separated category
 * string in Globals, and returns that category and its type as the activity result. createMenu
 * parses each entry and turns its colon-separated path into folders ending in a selectable leaf.
 * The click listener stores the chosen leaf in the shared category field, and the OK button checks
 * it, looks up its type with getType and finishes. A receiver for "to.activity" broadcasts is
 * registered in onStart and unregistered on OK, or on pause or stop, which also finish the
 * activity unless done is set.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.HashMap;

import org.json.JSONObject;

public class JobCategory extends AppCompatActivity {

    Globals g = Globals.getInstance();
    String category, type;
    /**
     * Set only after a valid OK, so onPause and onStop then skip their unregister-and-finish step;
     * OK has already unregistered.
     */
    boolean done = false;

    private AndroidTreeView tView;
    Button buttonOK;
    TextView textView;

    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            // Kept so the toast shows only when the selection actually changes, while the label is
            // refreshed on every click.
            String prev = category;
            try {
                // Folder nodes do not change the selected category
                if (value instanceof IconTreeItemHolder.IconTreeItem) {
                    IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
                    String text = item.text;
                }
                // createMenu gives leaves plain String values and folders IconTreeItem values, so
                // only a leaf click changes category; clicking a folder keeps the earlier choice.
                if (value instanceof String) {
                    category = (String) value;
                }
            } catch (Exception e) {
            }
            if (category != null) {
                if (!category.equals(prev)) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Selected " + category, Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(g.HugeFont);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                textView.setText("Selected:" + category);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        g.Log("yogig", "CATEGORY CREATE");
        setContentView(R.layout.activity_category);
        final ViewGroup containerView = (ViewGroup) findViewById(R.id.container);
        textView = (TextView) findViewById(R.id.textViewSelected);
        buttonOK = (Button) findViewById(R.id.buttonOK);
        textView.setText("");
        category = null;
        type = null;

        TreeNode root = createMenu();
        tView = new AndroidTreeView(this, root);
        tView.setDefaultAnimation(true);
        containerView.addView(tView.getView());
        tView.setDefaultNodeClickListener(nodeClickListener);

        if (savedInstanceState != null) {
            // Restores tree state saved under "tState"; a missing or empty string leaves the
            // freshly built tree as is.
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (category == null) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please select a Job Category", Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(g.HugeFont);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {

                    // Rejects the choice when the tree reports more than one selected node, even
                    // though category holds just the last clicked leaf.
                    if (tView.getSelected().size() > 1) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Only select ONE item", Toast.LENGTH_SHORT);
                        ViewGroup group = (ViewGroup) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(g.HugeFont);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        done = true;
                        type = getType(category);
                        Intent intent = new Intent();
                        intent.putExtra("cat", category);
                        intent.putExtra("type", type);
                        setResult(Activity.RESULT_OK, intent);
                        // Must run before finish, because once done is true onPause and onStop no
                        // longer unregister the receiver.
                        unregister();
                        finish();
                    }
                }
            }

        }); // onclick
    } // on create


    /**
     * Uses the same parsing as createMenu and returns the text before "=" of the first entry whose
     * last ":" segment equals cat, or null if none does. For example "Trade=Building:Plumber" with
     * cat "Plumber" gives "Trade". For an entry with no "=", clean[0] is the whole path, so
     * "Building:Plumber" gives "Building:Plumber".
     */
    public String getType(String cat) {
        String s = null;
        String[] lines = g.categories.split(";");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].replace("!", "");
            lines[i] = lines[i].trim();
            String[] clean = lines[i].split("=");
            String nline = clean[clean.length - 1];
            s = clean[0];
            String[] items = nline.split(":");
            String item = items[items.length - 1];
            if (item.equals(cat)) {
                return s;
            }
        }
        return null;
    }


    /**
     * Builds the tree under a "Root" node, mirrored by nested HashMaps where each level maps a
     * child name to that child's map and stores its own TreeNode under "node". Each entry has "!"
     * removed, is trimmed, keeps the part after the last "=" and is split on ":". Shared path
     * prefixes reuse existing folders, so "A:B:C" followed by "A:B:D" puts D next to C under one
     * B.
     */
    public TreeNode createMenu()
    {
        HashMap<String, Object> menuMap = new HashMap<>();
        TreeNode node = null;
        TreeNode nodeItem = null;

        TreeNode root = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_sd_storage, "Root")).setViewHolder(new ProfileHolder(this));
        HashMap<String, Object> t = new HashMap<>();
        menuMap.put("Root", t);
        menuMap.put("node", root);

        // get the item string. Check if exists in the HashMap
        // if it exists, the folder exists.
        // if not, create the folder node.

        String menu = g.categories;
        // split the menu by ;
        String[] lines = menu.split(";");
        for (int i=0; i < lines.length; i++) {
            lines[i] = lines[i].replace("!","");
            lines[i] = lines[i].trim();
            String [] clean = lines[i].split("=");
            String nline = clean[clean.length - 1];
            String [] items = nline.split(":");


            // Each entry starts its walk again from the root, both in the tree and in the mirror
            // map.
            node = root;
            HashMap<String, Object> map = menuMap;

            // Process names
            for (int j=0; j < items.length; j++) {
                final String item = items[j];

                // An existing name at this level is reused, so no duplicate folder or leaf is
                // added.
                if (map.containsKey(item)) // if node exists
                {
                    map = (HashMap<String, Object>) map.get(item);
                    node = (TreeNode) map.get("node");
                } else {
                    t = new HashMap<>();
                    map.put(item, t);

                    // Only the last segment of a path becomes a String leaf; earlier segments
                    // become folder nodes with a folder icon.
                    if (j + 1 >= items.length) {
                        nodeItem = new TreeNode(item).setViewHolder(new SelectableItemHolder(this));
                        nodeItem.setViewHolder(new SelectableItemHolder(this));
                    } else {
                        nodeItem = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, item)).setViewHolder(new SelectableHeaderHolder(this));
                    }

                    nodeItem.setSelectable(false);
                    t.put("node", nodeItem);

                    TreeNode childNode = nodeItem;
                    if (node != null) {
                        node.addChildren(childNode);
                    }
                    // The new node becomes the parent for the next segment, and its new map
                    // becomes the level for the next lookup.
                    node = nodeItem;
                    map = t;
                }
            }
        }

        return root;
    }

    /**
     * Adds three fixed leaf nodes named File1 to File3 under the given folder.
     */
    private void fillFolder(TreeNode folder)
    {
        TreeNode file1 = new TreeNode("File1").setViewHolder(new SelectableItemHolder(this));
        TreeNode file2 = new TreeNode("File2").setViewHolder(new SelectableItemHolder(this));
        TreeNode file3 = new TreeNode("File3").setViewHolder(new SelectableItemHolder(this));

        folder.addChildren(file1, file2, file3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving without a valid OK closes the activity without setting a result, so the caller
        // receives the default cancelled result.
        if (!done) {
            unregister();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!done) {
            unregister();
            finish();
        }
    }

    /**
     * Listens for "to.activity" broadcasts, accepting only senders that hold
     * MyService.EVENTS_PERMISSION.
     */
    public void register() {
        g.Log("yogig", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }


    public void OnResume() {

        g.Log("yogig", "SHOW APPLICANTS -------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }


    @Override

    protected void onStart() {
        super.onStart();
        g.Log("yogig", "SHOW APPLICANTS ----------->>>>>>OnStart....");
        register();
    }

    public void unregister() {

        g.Log("yogig", "\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");

        // The exception is swallowed because pause and stop can both call this, and unregistering
        // a receiver that is not registered throws.
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception e) {
            g.Log("yogig", "REGISTERING EXCEPTION " + e.getMessage());
        }

    }

    /**
     * Reads a JSON payload from the "datafromSvc" extra. A "NewJob" event asks Globals to resend
     * missed messages, and an "Employ" event starts ApplyForJob with the whole JSON object.
     * Payloads that do not parse are ignored.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject jsonObject = null;
            String data = null;

            // Retrieve the JSON data
            String svcData = intent.getStringExtra("datafromSvc");
            jsonObject = g.GetJsonObject(svcData);

            if (jsonObject != null) {
                data = g.GetJSONString(jsonObject, "data");

                String event = g.GetJSONString(jsonObject, "event");
                g.Log("yogig", "SHOW APPLICANTS event=" + event);

                if (event.equals("NewJob")) {
                    g.ServiceSendMissedMessages();
                }

                if (event.equals("Employ")) {
                    g.Log("yogig", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    Intent applyforjob = new Intent(getApplicationContext(), ApplyForJob.class);
                    applyforjob.putExtra("data", jsonObject.toString());
                    startActivity(applyforjob);
                }
            }

        }
    };

}
