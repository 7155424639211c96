/*
 * Shows one job offer (or one applicant's offer) as a detail screen with a map, an HTML info card,
 * a chat view and an editable offer form. The single JSON entry in listItems drives everything:
 * UpdateDetails parses it, fills the widgets, sets which buttons are enabled from per-user flags,
 * and attaches the click and selection listeners. Incoming server commands reach GetOfferDetails,
 * which updates globals.rootList, listItems and the shared state map, then redraws and moves that
 * sender's map marker. The Apply, Hire and New Offer buttons read the form, check it, and then
 * either send a JSON command through globals.ServiceSendToSocket or open a payment fragment that
 * carries the hire command. Per-offer state is read from the host activity's GetStates map, keyed
 * first by offerID and then by the sender's ID.
 */
package com.weltanor.app.ninjaworkers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so onMapReady receives the map. It also implements
 * Globals.JobOfferInterface, but most of those callbacks do nothing here. Calls that need real
 * state go to the host activity through jobInterface instead.
 */
public class JobOfferDetail extends Fragment implements OnMapReadyCallback, Globals.JobOfferInterface
{
    /**
     * Shared singleton. This fragment reads and writes its rootList, rootIndex, chat map,
     * connection flag, fleet and profile data. Any change made here is visible to every other
     * screen that uses Globals.
     */
    Globals globals = Globals.getInstance();
    /**
     * JSON strings for the offer on screen; UpdateDetails renders only index 0. Entries are added
     * only when the list is empty, and the button handlers swap an entry by remove-then-add. So
     * the shown code never holds more than one item.
     */
    List<String> listItems = new ArrayList<>();

    /**
     * Stays null until onMapReady runs. The marker and camera methods check it and return without
     * doing anything while it is null.
     */
    private GoogleMap mMap;
    /**
     * True when the user is reviewing an applicant rather than applying. It decides where
     * locations are read from, which HTML card is built and which buttons appear. It is read but
     * never assigned in this class.
     */
    public boolean modeShowApplicants = false;
    /**
     * Map markers keyed by user ID, with Marker objects as values. An ID that is already present
     * moves its existing marker instead of adding a second one. Offer markers and fleet markers
     * share this map.
     */
    public HashMap<String, Object> markers = new HashMap<>();
    /**
     * Chat WebViews keyed by the sender's ID. UpdateDetails registers the chat view here, and
     * chat() refreshes only those senders that have an entry.
     */
    public HashMap<String, Object> webViews = new HashMap<>();

    Handler UIhandler;
    /**
     * The host activity, cast in sendReady. UpdateDetails and GetOfferDetails call GetStates on
     * it. The first UpdateDetails in onCreateView runs before this is set and works only because
     * it returns early while listItems is empty.
     */
    Globals.JobOfferInterface jobInterface;

    Handler handler;
    /**
     * Index n of the "f<n>" key in the profile's extra object, which names the gallery image on
     * screen. It is reset to 0 on each view creation and stepped by the Next and Prev buttons.
     */
    int imageIndex;
    public HashMap<String, Object> states = new HashMap<>();
    Context context;
    /**
     * One holder per fragment, not per list row. It keeps references to every widget bound in
     * onCreateView so the listeners can reach them later.
     */
    ViewHolder holder;
    View convertView;

    SupportMapFragment mapFragment;


    /**
     * Reuses a map child fragment found by the tag "mapFragment", so a re-created view does not
     * stack a second map. Otherwise it adds a new one into R.id.map. The map object arrives later
     * through onMapReady.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("mapFragment");
        if (mapFragment == null)
        {
            mapFragment = new SupportMapFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.map, mapFragment, "mapFragment");
            ft.commit();
            // Runs the add at once so the fragment is attached before getMapAsync is called on it.
            fm.executePendingTransactions();
        }
        // Asynchronous: onMapReady is called later, and only then can markers be placed.
        mapFragment.getMapAsync(this);
    }

    @Nullable
    @Override
    public View onCreateView(android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup container, @Nullable android.os.Bundle savedInstanceState)
    {
        globals.Log("jobapp","APPLY FOR JOB DETAIL ---- CREATE VIEW------ IN ------->>>>>>>>>>>>>>>ON PAUSE");
        context = getContext();
        convertView = inflater.inflate(R.layout.fragment_job_offer_detail, container, false);
        UIhandler = new Handler(getActivity().getApplication().getMainLooper());
        globals.windowShowing = 1;
        holder = new ViewHolder();
        holder.id = 0;
        holder.ivMovieIcon = (WebView) convertView.findViewById(R.id.ivIcon);
        holder.webViewChat = (WebView) convertView.findViewById(R.id.webViewChat);
        holder.webViewImages = (WebView) convertView.findViewById(R.id.ivIcon2);

        holder.name = (TextView) convertView.findViewById(R.id.textViewName);
        holder.time = (TextView) convertView.findViewById(R.id.textViewTime);
        holder.textViewCurrency = (TextView) convertView.findViewById(R.id.textViewCurrency);
        holder.buttonApply = (Button) convertView.findViewById(R.id.buttonApply);

        holder.editChatInput = (EditText) convertView.findViewById(R.id.editTextChat);
        holder.spinnerPayType = (Spinner) convertView.findViewById(R.id.spinnerPay);
        holder.spinnerDuration = (Spinner) convertView.findViewById(R.id.spinnerDuration);
        holder.spinnerETA = (Spinner) convertView.findViewById(R.id.spinnerETA);
        holder.spinnerPerMile = (Spinner) convertView.findViewById(R.id.spinnerPerMile);
        holder.newPrice = (EditText) convertView.findViewById(R.id.editTextPay);
        holder.newPerMile = (EditText) convertView.findViewById(R.id.editTextPerMile);
        holder.editBaseRate = (EditText) convertView.findViewById(R.id.editTextBaseRate);
        holder.buttonShowOnMap = (ImageButton) convertView.findViewById(R.id.imageButtonShowOnMap);

        holder.buttonNewOffer = (Button) convertView.findViewById(R.id.buttonNewOffer);
        holder.buttonHire = (Button) convertView.findViewById(R.id.buttonHire);
        holder.buttonNext = (Button) convertView.findViewById(R.id.buttonNext);
        holder.buttonPrev = (Button) convertView.findViewById(R.id.buttonPrev);
        holder.buttonApplyDefault = (Button) convertView.findViewById(R.id.buttonApplyDefault);
        holder.perMilePayout = convertView.findViewById(R.id.layoutPerMile);
        holder.buttonHome = (Button) convertView.findViewById(R.id.buttonStart);
        holder.buttonBook = (Button) convertView.findViewById(R.id.buttonBook);
        holder.minMileLayout = convertView.findViewById(R.id.layoutMinMile);
        holder.minTimeLayout = convertView.findViewById(R.id.layoutMinTime);
        holder.rateLayout = convertView.findViewById(R.id.layoutRate);
        holder.baseRateLayout = convertView.findViewById(R.id.layoutBaseRate);
        holder.maxHoursLayout = convertView.findViewById(R.id.layoutMaxHours);

        holder.EditMinMiles = (EditText) convertView.findViewById(R.id.editTextMinMiles);
        holder.EditMinTime = (EditText) convertView.findViewById(R.id.editTextMinTime);
        holder.spinnerMinTime = (Spinner) convertView.findViewById(R.id.spinnerMinTime);
        holder.spinnerMinMile = (Spinner) convertView.findViewById(R.id.spinnerMinMile);
        holder.chatLayout = convertView.findViewById(R.id.layoutChat);


        // Each spinner is backed by a string-array resource. The switch statements in
        // UpdateDetails turn stored strings into positions, so array order must match them: for
        // example, duration position 1 must be "1 Hr" and pay position 2 must be "Best Offer".
        holder.adapterDuration = new ArrayAdapter<String>(getContext(), R.layout.my_spinner,
                getResources().getStringArray(R.array.duration));
        holder.adapterDuration.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinnerDuration.setAdapter(holder.adapterDuration);

        holder.adapterETA = new ArrayAdapter<String>(getContext(), R.layout.my_spinner,
                getResources().getStringArray(R.array.ETA));
        holder.adapterETA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinnerETA.setAdapter(holder.adapterETA);

        holder.adapterPay = new ArrayAdapter<String>(getContext(), R.layout.my_spinner,
                getResources().getStringArray(R.array.pay));
        holder.adapterPay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinnerPayType.setAdapter(holder.adapterPay);

        // Position 0 hides the per-mile amount field and any other position shows it; the listener
        // in UpdateDetails relies on this.
        holder.adapterPerMile = new ArrayAdapter<String>(getContext(), R.layout.my_spinner,
                getResources().getStringArray(R.array.permile));
        holder.adapterPerMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinnerPerMile.setAdapter(holder.adapterPerMile);

        // For both minimum spinners, position 0 means no minimum and position 1 enables the amount
        // field; UpdateDetails and the defaults button select only these two positions.
        holder.adapterMinTime = new ArrayAdapter<String>(getContext(), R.layout.my_spinner,
                getResources().getStringArray(R.array.mintime));
        holder.adapterMinTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinnerMinTime.setAdapter(holder.adapterMinTime);

        holder.adapterMinMile = new ArrayAdapter<String>(getContext(), R.layout.my_spinner,
                getResources().getStringArray(R.array.minmiles));
        holder.adapterMinMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinnerMinMile.setAdapter(holder.adapterMinMile);

        holder.rating = (TextView) convertView.findViewById(R.id.textViewRating);
        holder.seekBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
        holder.ratingSafety = (TextView) convertView.findViewById(R.id.textViewSafety);
        holder.seekBarSafety = (RatingBar) convertView.findViewById(R.id.ratingBarSafety);

        // Zoom is enabled so a long chat page can be enlarged inside the small view.
        holder.webViewChat.getSettings().setBuiltInZoomControls(true);
        holder.webViewChat.getSettings().setDisplayZoomControls(true);
        holder.webViewChat.getSettings().setSupportZoom(true);

        // JavaScript is turned on for the chatPage.html template loaded into this view.
        holder.webViewChat.getSettings().setJavaScriptEnabled(true);
        holder.webViewChat.setVerticalScrollBarEnabled(true);
        holder.webViewChat.setHorizontalScrollBarEnabled(true);

        // Asks the parent not to intercept the gesture, so a scrolling container does not take the
        // drag away from the chat view. Returning false still lets the WebView handle the touch
        // itself.
        holder.webViewChat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Each new view starts the gallery at image "f0".
        imageIndex = 0;
        // Does nothing when listItems is empty, which is the usual case on first creation.
        UpdateDetails();
        handler = new Handler();
        // Delays FragmentReady by one second so the view has been returned and attached before the
        // activity starts pushing offer data into it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendReady();
            }
        }, 1000);

        globals.Log("jobapp","APPLY FOR JOB DETAIL ---- CREATE VIEW------ OUT ------->>>>>>>>>>>>>>>ON PAUSE");

        return convertView;
    }

    /**
     * Casts the host activity to JobOfferInterface and hands it this fragment. If the fragment is
     * detached, getActivity is null, the cast yields null and nothing is sent. A host that does
     * not implement the interface throws ClassCastException.
     */
    public void sendReady()
    {
        globals.Log("jobapp","APPLY FOR JOB DETAIL ---- READY ------->>>>>>>>>>>>>>>ON PAUSE");

        jobInterface = (Globals.JobOfferInterface) getActivity();
        if (jobInterface != null)
            jobInterface.FragmentReady(this);
    }

    /**
     * These JobOfferInterface callbacks are no-ops or return null or false in this fragment.
     * GetStates and GetJList are always called on the host activity through jobInterface, never on
     * this object.
     */
    @Override
    public void FragmentReady(Object args)
    {
    }

    @Override
    public void Chat(String cmd)
    {
    }

    @Override
    public void PingOther2(String cmd)
    {
    }

    @Override
    public void MyPosition(){
    }

    @Override
    public HashMap<String, Object> GetStates(){return null;}

    @Override
    public boolean checkOfferID(JSONObject jsonCommand)
    {
        return false;
    }

    /**
     * Handles an offer-details command. It refreshes the root list, finds the matching listItems
     * entry by offerID and sender, clears that sender's pending flag, redraws the screen and moves
     * the sender's marker. Commands missing specs or profile are ignored.
     */
    @Override
    public void GetOfferDetails(String cmd)
    {
        if (cmd == null) return;

        // Runs first so globals.rootList gets the same parsedInfo-enriched copy. It parses cmd
        // again on its own, so a failure there does not stop this method.
        FixRoot(cmd);    // fix up the data in the root list
        JSONObject jCmd = globals.GetJsonObject(cmd);
        // The payload can arrive wrapped as a JSON string under "data". It is trimmed and parsed
        // again so the fields below are read from the inner object.
        if (jCmd.has("data"))
        {
            String data = globals.GetJSONString(jCmd, "data").trim();
            jCmd = globals.GetJsonObject(data);
        }

        JSONObject jSpecs = null;
        JSONObject jProfile = null;

        String from = globals.GetJSONString(jCmd, "from");
        globals.GetJSONString(jCmd, "cmd");

        // A missing profile or specs object makes the getter throw. The exception is printed and
        // the variable stays null, which ends the method at the check below.
        try{
            jSpecs = globals.getSpecs(jCmd);
            jProfile = jCmd.getJSONObject("profile");
        }catch (Exception ex){ex.printStackTrace();}


        if (jSpecs == null || jProfile == null) return;

        String offerID = globals.GetJSONString(jSpecs, "offerID");
        String display_name = globals.GetJSONString(jProfile, "display_name");
        // The formatted status is stored as parsedInfo. In non-applicant mode UpdateDetails puts
        // it before the rest of the card's INFO block.
        String info = globals.formatStatus(getContext(), jCmd, false);

        try{
            jCmd.put("parsedInfo", info);
        }catch (Exception ex){ex.printStackTrace();}
        String newj = jCmd.toString();

        // OK FIND the one to update
        boolean updated = false;
        // An entry matches only when both offerID and from are equal, so the same offer coming
        // from two different senders counts as two separate items.
        for (int i=0;i<listItems.size();i++)
        {
            String item = listItems.get(i);
            // A parse failure on any item returns from the whole method, so the redraw and the
            // marker update after the loop are skipped as well.
            try {
                JSONObject jitem = new JSONObject(item);
                if (jitem != null) {
                    JSONObject jSpecs2 = globals.getSpecs(jitem);
                    if (jSpecs2.has("offerID")) {
                        String oid = jSpecs2.getString("offerID");
                        String ok = jitem.getString("from");
                        if (oid.equals(offerID) && ok.equals(from)) {
                            listItems.set(i, newj);
                            updated = true;

                            // Per-user flags live at states[offerID][from]. Keys used in this file
                            // are pending, sending, mpHired, appliedbefore, changeID, json and
                            // timer. New empty maps stand in when either level is missing.
                            HashMap<String, Object> states = jobInterface.GetStates();
                            HashMap<String, Object> myState = new HashMap<>();
                            HashMap<String, Object> gState = new HashMap<>();
                            if (states.containsKey(offerID))
                            {
                                gState = (HashMap<String, Object>) states.get(offerID);
                                if (gState.containsKey(from))
                                    myState = (HashMap<String, Object>) gState.get(from);
                            }

                            // answer received, no longer pending
                            myState.remove("pending");

                            // punch back in
                            gState.put(from, myState);
                            // Writing both maps back matters only when they were just created.
                            // Existing nested maps were already changed in place by the remove
                            // above.
                            states.put(offerID, gState);

                            // A zoom of -1 keeps the current zoom. The camera moves only if a
                            // marker already exists for the rootList entry's profile user_id.
                            showUserOnMap(globals.rootIndex,-1);
                        }
                    }
                }
            } catch (Exception ex) {ex.printStackTrace(); return;}
        }

        // A new item is added only when nothing is shown yet. A reply for a different offer while
        // one is on screen is dropped from listItems, although FixRoot has already stored it in
        // rootList.
        if (updated == false && listItems.size() == 0)
        {
            listItems.add(newj);
            showUserOnMap(globals.rootIndex,-1);
        }

        // Redraws with the updated entry and re-attaches every listener with the new values.
        UpdateDetails();

        // set it up on the map
        LatLng lastLocation;
        // In applicant-review mode the point comes straight from the command. Otherwise
        // getPosition decides it from the command together with its specs.
        if (modeShowApplicants)
            lastLocation = globals.GetPointFromJsonObject(jCmd);
        else
            lastLocation = globals.getPosition(jCmd, jSpecs, getContext());


        // Marker key here is the command's from field.
        if (lastLocation != null)
            setMarkerPosition(lastLocation, from, display_name, globals.rootIndex);
    }

    /**
     * Parses the command the same way GetOfferDetails does and writes the parsedInfo-enriched
     * string into globals.rootList. Nothing is added when no entry matches, and null input or
     * missing specs or profile do nothing.
     */
    public void FixRoot(String cmd)
    {
        if (cmd == null) return;

        JSONObject jCmd = globals.GetJsonObject(cmd);
        if (jCmd.has("data"))
        {
            String data = globals.GetJSONString(jCmd, "data").trim();
            jCmd = globals.GetJsonObject(data);
        }

        JSONObject jSpecs = null;
        JSONObject jProfile = null;

        String from = globals.GetJSONString(jCmd, "from");
        globals.GetJSONString(jCmd, "cmd");

        try{
            jSpecs = globals.getSpecs(jCmd);
            jProfile = jCmd.getJSONObject("profile");
        }catch (Exception ex){ex.printStackTrace();}

        if (jSpecs == null || jProfile == null) return;

        String offerID = globals.GetJSONString(jSpecs, "offerID");
        globals.GetJSONString(jProfile, "display_name");
        String info = globals.formatStatus(getContext(), jCmd, false);

        try{
            jCmd.put("parsedInfo", info);
        }catch (Exception ex){ex.printStackTrace();}
        String newj = jCmd.toString();

        // OK FIND the one to update
        for (int i=0;i<globals.rootList.size();i++)
        {
            String item = globals.rootList.get(i);
            try {
                JSONObject jitem = new JSONObject(item);
                if (jitem != null) {
                    JSONObject jSpecs2 = globals.getSpecs(jitem);
                    if (jSpecs2.has("offerID")) {
                        String oid = jSpecs2.getString("offerID");
                        String ok = jitem.getString("from");
                        // There is no break, so every rootList entry with the same offerID and
                        // sender is replaced. Duplicates stay duplicates, each with the new text.
                        if (oid.equals(offerID) && ok.equals(from)) {
                            globals.rootList.set(i, newj);
                        }
                    }
                }
            } catch (Exception ex) {ex.printStackTrace(); return;}
        }
    }

    @Override
    public void GetHiredDetails(String cmd)
    {
    }
    @Override
    public void ProcessHiredAck(String cmd) {}
    @Override
    public void ProcessHiredNoAck(String cmd)
    {
    }

    @Override
    public boolean ProcessApplyForJob(String cmd)
    {
        return false;
    }
    @Override
    public void ProcessChangeAck(String cmd){}

    @Override
    public  Object GetJDetails(){return null;}
    @Override
    public  Object GetJList(){return null;}

    @Override
    public CountDownTimer StartATimer(String oid, String uid, String changeID)
    {
        return null;
    }

    /**
     * Shown whenever an action finds globals.connected at 0; the action is then abandoned. The OK
     * button only closes the dialog.
     */
    public void ShowErrorDialog()
    {
        new AlertDialog.Builder(getContext())
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null).show();
    }


    /**
     * Places or moves the marker for ID at a jittered copy of ll. It does nothing before the map
     * is ready. New markers get a name label and have their info window opened; any exception is
     * printed and swallowed.
     */
    public void setMarkerPosition(LatLng ll, String ID, String Name, int index)
    {
        if (mMap == null) return;
        try {
            // A new random offset is drawn on every call, so repeated updates at the same point
            // move the marker a little each time.
            LatLng randLoc = randomizeLatLng(ll);
            if (markers.containsKey(ID)) {
                Marker marker = (Marker) markers.get(ID);
                marker.setPosition(randLoc);
            } else {
                MarkerOptions tp = makeNewMarker(randLoc,Name,index);
                Marker myMarker = mMap.addMarker(tp);
                myMarker.showInfoWindow();
                markers.put(ID,myMarker);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds an independent uniform offset in [0, 0.004) degrees to latitude and longitude. The
     * shift is always north and east, never negative. Example: latitude 40.0000 with nextFloat 0.5
     * becomes 40.0020, roughly 220 metres north.
     */
    public LatLng randomizeLatLng(LatLng loc)
    {
        Random r = new Random();
        double max = .004;

        double rn = r.nextFloat() * max;
        double x = loc.latitude + rn;
        rn = r.nextFloat() * max;
        double y = loc.longitude + rn;
        return new LatLng(x, y);
    }
    /**
     * Renders the name onto the large marker layout with IconGenerator on a transparent background
     * and wraps the bitmap as the marker icon. It returns null if any step throws.
     */
    public MarkerOptions makeNewMarker(LatLng ll, String Name, int index)
    {
        MarkerOptions tp = null;
        try {
            // No parent is given because the view is only drawn into a bitmap and is never
            // attached to the screen.
            View marker = getLayoutInflater().inflate(R.layout.map_marker_large, null);
            TextView text = (TextView) marker.findViewById(R.id.textOnMap);
            text.setText(Name);
            IconGenerator mapIcon = new IconGenerator(getContext());
            mapIcon.setContentView(marker);
            mapIcon.setBackground(globals.TRANSPARENT_DRAWABLE);
            Bitmap ibmp = mapIcon.makeIcon();
            tp = new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromBitmap(ibmp));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tp;
    }

    /**
     * Draws a marker for every rootList entry and then for every fleet member. onMapReady calls it
     * to catch up on positions that arrived while the map was still null.
     */
    public void showAllMarkers()
    {
        // Each entry has its own try block, so one malformed entry is skipped without stopping the
        // others.
        for (int i=0;i<globals.rootList.size();i++)
        {
            try {
                String cmd = globals.rootList.get(i).toString();
                JSONObject jObject = globals.GetJsonObject(cmd);

                JSONObject jProfile = jObject.getJSONObject("profile");

                JSONObject jSpecs = null;
                if (jObject.has("specs")) {
                    jSpecs = jObject.getJSONObject("specs");
                }
                // Markers here are keyed by the profile's user_id, while GetOfferDetails and
                // pingOther2 key by the command's from field. The two share one marker only when
                // those values are equal.
                String ID = globals.GetJSONString(jProfile, "user_id");
                String Name = globals.GetJSONString(jProfile, "display_name");

                // set it up on the map
                LatLng lastLocation;
                if (modeShowApplicants)
                    lastLocation = globals.GetPointFromJsonObject(jObject);
                else
                    lastLocation = globals.getPosition(jObject, jSpecs,getContext());
                if (lastLocation != null)
                    setMarkerPosition(lastLocation, ID, Name,i);
            } catch (Exception ex) {ex.printStackTrace();}
        }

        UpdateFleetPosition();
    }

    /**
     * Places a small marker for each member of globals.myFleet, reading locations the same way as
     * the offer markers. Nothing happens when there is no fleet array.
     */
    public void UpdateFleetPosition()
    {
        if (globals.myFleet != null)
        {
            for (int j = 0; j < globals.myFleet.length(); j++) {
                try {
                    JSONObject jObject = globals.myFleet.getJSONObject(j);

                    JSONObject jProfile = jObject.getJSONObject("profile");

                    String ID = globals.GetJSONString(jProfile, "user_id");
                    String Name = globals.GetJSONString(jProfile, "display_name");
                    JSONObject jSpecs = null;
                    if (jObject.has("specs")) {
                        jSpecs = jObject.getJSONObject("specs");
                    }
                    // set it up on the map
                    LatLng lastLocation;
                    if (modeShowApplicants)
                        lastLocation = globals.GetPointFromJsonObject(jObject);
                    else
                        lastLocation = globals.getPosition(jObject, jSpecs,getContext());
                    // Fleet markers share the markers map, so a fleet member whose user_id is
                    // already a key moves that existing marker instead of getting a fleet-style
                    // one.
                    if (lastLocation != null)
                        setFleetMarkerPosition(lastLocation, ID, Name);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Same logic as setMarkerPosition but with the smaller fleet icon and no try block. Exceptions
     * rise to the per-entry catch in UpdateFleetPosition.
     */
    public void setFleetMarkerPosition(LatLng ll, String ID, String Name)
    {
        if (mMap == null) return;
        LatLng randLoc = randomizeLatLng(ll);
        if (markers.containsKey(ID)) {
            Marker marker = (Marker) markers.get(ID);
            marker.setPosition(randLoc);
        } else {
            MarkerOptions tp = makeNewFleetMarker(randLoc,Name);
            Marker myMarker = mMap.addMarker(tp);
            myMarker.showInfoWindow();
            markers.put(ID,myMarker);
        }
    }

    /**
     * Builds the fleet icon from the smaller map_marker layout, in the same way makeNewMarker
     * does.
     */
    public MarkerOptions makeNewFleetMarker(LatLng ll, String Name)
    {
        View marker = getLayoutInflater().inflate(R.layout.map_marker, null);
        TextView text = (TextView) marker.findViewById(R.id.textOnMap);
        text.setText(Name);
        IconGenerator mapIcon = new IconGenerator(getContext());
        mapIcon.setContentView(marker);
        mapIcon.setBackground(globals.TRANSPARENT_DRAWABLE);
        Bitmap ibmp = mapIcon.makeIcon();
        return new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromBitmap(ibmp));
    }

    /**
     * Centres the camera on the marker of rootList[index]'s user. A negative dzoom keeps the
     * current zoom. Example: the map button passes 15, while offer updates pass -1. Index must be
     * valid, since the rootList lookup sits outside the try block.
     */
    public void showUserOnMap(int index, int dzoom)
    {
        String cmd = globals.rootList.get(index).toString();
        JSONObject jObject = globals.GetJsonObject(cmd);
        try{
            JSONObject jProfile = jObject.getJSONObject("profile");
            String ID = globals.GetJSONString(jProfile, "user_id");

            // The camera moves only once the map is ready and a marker for this user has been
            // placed.
            if (mMap != null && markers.containsKey(ID)) {
                Marker marker = (Marker) markers.get(ID);
                LatLng ll = marker.getPosition();
                float zoom;
                if (dzoom < 0)
                    zoom = globals.map.getCameraPosition().zoom;
                else
                    zoom = dzoom;
                CameraUpdate location = CameraUpdateFactory.newLatLngZoom(ll, zoom);
                mMap.animateCamera(location);
            }
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Handles a position ping from another user. The location is read from the ping itself, and
     * specs come from each rootList entry with the same sender. Every such entry places that
     * sender's marker, then fleet markers are refreshed.
     */
    public void pingOther2(String cmd)
    {
        JSONObject jRoot = globals.GetJsonObject(cmd);

        String data = globals.GetJSONString(jRoot, "data");
        JSONObject jCmd = globals.GetJsonObject(data);

        String from = globals.GetJSONString(jCmd, "from");
        String display_name = globals.GetJSONString(jCmd, "display_name");

        for (int i=0;i<globals.rootList.size();i++) {
            String cmd2 = globals.rootList.get(i);
            JSONObject jCmd2 = globals.GetJsonObject(cmd2);
            // The stored sender ID is trimmed before comparing, but the ping's own from value is
            // not.
            String from2 = globals.GetJSONString(jCmd2, "from").trim();
            JSONObject jSpecs = null;
            if (jCmd2.has("specs")) {
                try {
                    jSpecs = jCmd2.getJSONObject("specs");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (from2.equals(from)) {
                // set it up on the map
                LatLng lastLocation;
                if (modeShowApplicants)
                    lastLocation = globals.GetPointFromJsonObject(jCmd);
                else
                    lastLocation = globals.getPosition(jCmd, jSpecs,getContext());
                 setMarkerPosition(lastLocation, from, display_name, i);
            }
        }

        UpdateFleetPosition();
    }

    /**
     * Handles an incoming chat message by re-rendering the sender's registered chat WebView from
     * globals.chat. It does not add the message to the history itself. Senders without a
     * registered view are ignored.
     */
    public void chat(String cmd) {

        JSONObject jRoot = globals.GetJsonObject(cmd);
        String data = globals.GetJSONString(jRoot, "data");
        JSONObject jObject = globals.GetJsonObject(data);

        String ID = globals.GetJSONString(jObject, "from");
        if (webViews.containsKey(ID)) {
            ArrayList<Object> chat = new ArrayList<>();
            if (globals.chat.containsKey(ID)) {
                chat = (ArrayList<Object>) globals.chat.get(ID);
            }
            String total = globals.readStringFile(getContext(), "chatPage.html");
            // The page template's {CHATCONTENT} placeholder receives the expanded history; an
            // empty list is used when the sender has none.
            total = total.replace("{CHATCONTENT}", globals.expandChat(chat));
            WebView wv = (WebView) webViews.get(ID);
            wv.loadDataWithBaseURL(null, total, "text/html", "utf-8", null);
        }
    }

    /**
     * Keeps the map and draws every known marker; until this point every marker call returned
     * early.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        globals.Log("jobapp","----------------->++++++++++++++>>>>>>>>>>>>>>>>>>>>>>>> MAP READY APPLY FOR JOB="+mMap);
        showAllMarkers();
    }

    @Override
    public boolean ListOffers(String cmd)
    {
        return false;
    }
    @Override
    public void OfferSelected(String cmd){}

    /**
     * Sends a bare command about a job to one user, with the sender's ID and fillInGPS data. It
     * then records the command as the job's status and shows a large centred "Sent!" toast. Errors
     * are printed only.
     */
    public void SendMessage(String cmd, String job_id, String uid)
    {
        JSONObject jCmd = new JSONObject();
        try{
            jCmd.put("cmd",cmd);
            jCmd.put("to", uid);
            jCmd.put("from", globals.userID);
            jCmd.put("job_id", job_id);
            globals.fillInGPS(jCmd);
            String strcmd = jCmd.toString();
            globals.ServiceSendToSocket(strcmd);
            globals.SetJobStatus(job_id, cmd);
            Toast toast = Toast.makeText(getContext(), "Sent!", Toast.LENGTH_SHORT);

            // The text size is raised by reaching into the toast's default view, whose first child
            // is its message TextView.
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setTextSize(30.0F);

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Empties the activity's fragment manager. It pops each back-stack entry at once, then removes
     * every fragment still listed. The entry count is read once before popping.
     */
    public void clearStack() {
        // Here we are clearing back stack fragment entries
        int backStackEntry = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntry > 0) {
            for (int i = 0; i < backStackEntry; i++) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        }

        // Here we are removing all the fragment that are shown here
        if (getActivity().getSupportFragmentManager().getFragments() != null
                && getActivity().getSupportFragmentManager().getFragments().size() > 0) {
            for (int i = 0; i < getActivity().getSupportFragmentManager().getFragments().size(); i++) {
                Fragment mFragment = getActivity().getSupportFragmentManager().getFragments().get(i);
                if (mFragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(mFragment).commit();
                }
            }
        }
    }


    /**
     * Loads one gallery image into the image WebView. It fills the {IMAGE} placeholder of
     * single_image.html with an address built from the owner's id and the file name.
     */
    public void ShowImage(String id, String name)
    {
        String imageUrlAddress = "https://www.jobs-host.example/getExtra.php?id=" + id + "&name=" + name;
        String SingleImage = globals.readStringFile(context, "single_image.html");
        SingleImage = SingleImage.replace("{IMAGE}", imageUrlAddress);

        // loadData is given a null encoding, so the page string is taken as plain text with the
        // WebView's default handling.
        holder.webViewImages.loadData(SingleImage, "text/html", null);
    }

    /**
     * Only logs the result; no request code is acted on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        globals.Log("jobapp","--------------------->>>>>>>>>>>>>>>>>>>>>>>..onActivityResult data="+data+" result="+resultCode+" code="+requestCode);
    }

    /**
     * Opens the calendar activity for booking between the current user (userid) and the other
     * party (targetid), with name as the title.
     */
    public void ShowCalendar(String myid, String youid, String name) {
        Intent intent = new Intent(getContext(), com.weltanor.app.ninjaworkers.CalenderActivity.class);
        intent.putExtra("userid", myid);
        intent.putExtra("targetid", youid);
        intent.putExtra("title", name);
        startActivity(intent);
    }

    /**
     * Holds the last payment fragment opened by the Hire button.
     */
    PaymentStripeFragment jPay = null;

    /**
     * Renders listItems[0] into every widget and rebuilds every listener. Listeners capture this
     * call's values, such as offerID, from and the stored price fields, and compare edits against
     * them. Any exception ends the method part-way and leaves the remaining widgets as they were.
     */
    public void UpdateDetails()
    {
        // With nothing to show, the widgets keep whatever the previous render left in them.
        if (listItems.size() == 0)
        {
            return;
        }

        String cmd = listItems.get(0).toString();
        JSONObject jObject = globals.GetJsonObject(cmd);

        try {

            JSONObject jSpecs = globals.getSpecs(jObject);
            JSONObject jProfile = jObject.getJSONObject("profile");

            String offerID = globals.GetJSONString(jSpecs, "offerID");
            String display_name = globals.GetJSONString(jProfile, "display_name");
            String info = globals.GetJSONString(jObject, "parsedInfo");
            globals.GetJSONString(jObject, "job_id", "0");

            String price = globals.GetJSONString(jSpecs, "price");
            String priceType = globals.GetJSONString(jSpecs, "priceType");
            // The defaults decide the spinner positions below. A missing perMileType reads as
            // "Default", which maps to position 0 and hides the per-mile field.
            String perMileType = globals.GetJSONString(jSpecs, "perMileType","Default");
            String perMile = globals.GetJSONString(jSpecs, "perMile","0.0");
            String duration = globals.GetJSONString(jSpecs, "period");
            String ETA = globals.GetJSONString(jSpecs, "eta","");
            String ID = globals.GetJSONString(jProfile, "user_id");
            String from = globals.GetJSONString(jObject, "from");
            String eventTimeStamp = globals.GetJSONString(jSpecs, "eventstamp");
            String MinMileType = globals.GetJSONString(jSpecs, "MinMileType","");
            String MinTimeType = globals.GetJSONString(jSpecs, "MinTimeType","");
            String MinTime = globals.GetJSONString(jSpecs, "MinTime","");
            String MinMile = globals.GetJSONString(jSpecs, "MinMile","");
            // Trimmed, with "0.0" as the default. Hire and New Offer compare the edited base rate
            // against this exact text.
            String baseRate = globals.GetJSONString(jSpecs, "baseRate","0.0").trim();
            // Lower-cased so any capitalisation of a taxi category matches the contains("taxi")
            // checks.
            String catType = globals.GetJSONString(jSpecs, "categoryType","").toLowerCase();

            holder.editBaseRate.setText(baseRate);
            // Chat history for the sender is a list of HTML fragments, rendered through the
            // chatPage.html template.
            ArrayList<Object> chat = new ArrayList<>();
            if (globals.chat.containsKey(from)) {
                chat = (ArrayList<Object>) globals.chat.get(from);
            }
            String total = globals.readStringFile(getContext(), "chatPage.html");
            total = total.replace("{CHATCONTENT}", globals.expandChat(chat));
            holder.webViewChat.loadDataWithBaseURL(null, total, "text/html", "utf-8", null);
            // Registers the view so chat() can refresh it when a message from this sender arrives.
            webViews.put(from, holder.webViewChat);

            holder.time.setText(eventTimeStamp);

            String workerName = globals.GetJSONString(jProfile, "display_name");
            String bossID = null;

            // A default currency label is shown until specs supplies a CURRENCY value, which
            // replaces it after trimming.
            String jobCurrency = "USD - United States dollar United States";
            holder.textViewCurrency.setText(jobCurrency);
            if (jSpecs.has("CURRENCY"))
            {
                jobCurrency = globals.GetJSONString(jSpecs,"CURRENCY","USD - United States dollar United States").trim();
                holder.textViewCurrency.setText(jobCurrency);
            }

            globals.GetJSONString(jProfile, "RATE_MODE", "Flat");
            String ENTITY = globals.GetJSONString(jProfile, "ENTITY", "Individual");
            String REGULATED_MODE = globals.GetJSONString(jProfile, "REGULATED_MODE", "NO");
            // REA starts as the user's own REGULATED_MODE. It becomes "YES" if any entry of
            // globals.myBoss has a profile with REGULATED_MODE "YES". Example: own "NO" plus one
            // boss with "YES" gives "YES". A malformed boss entry is skipped.
            String REA = globals.GetJSONString(globals.profile, "REGULATED_MODE", "NO");
            for (String key : globals.myBoss.keySet()) {
                try {
                    JSONObject jObject2 = (JSONObject) globals.myBoss.get(key);
                    JSONObject jProfile2 = jObject2.getJSONObject("profile");
                    String aus = globals.GetJSONString(jProfile2, "REGULATED_MODE", "NO");
                    if (aus.equals("YES"))
                        REA = "YES";
                } catch (Exception ex) {ex.printStackTrace();}
            }
            // Read only by the Hire validation, where "YES" lets the amount checks be skipped.
            String admin_mode = REA;

            // Hidden by default; only the hired state further down shows them again.
            holder.buttonHome.setVisibility(View.GONE);
            holder.buttonBook.setVisibility(View.GONE);
            String businessName = "";

            // The card template has placeholders {style}, {TREVIEWS}, {IMAGE1}, {IMAGE2}, {INFO},
            // {REVIEWS} and {LINK}. Both branches below fill every one of them.
            String CardHTML = globals.readStringFile(getContext(), "info.html");
            String globalStyles = globals.readStringFile(getContext(), "style.html");
            CardHTML = CardHTML.replace("{style}", globalStyles);
            double dist;
            // Applicant-review card: distance, name, checks, ratings, the user_-prefixed job
            // counters and reviews, with no parsedInfo and a blank {LINK}.
            if (modeShowApplicants) {

                String strInfo = "";
                LatLng lastLocation = globals.getPosition(jObject, jSpecs, getContext());

                // A distance row is added only when both the user's own last location and the
                // item's location are known.
                if (globals.lastLocation != null && lastLocation != null) {
                    String pickUp = globals.GetJSONString(jSpecs, "pickUpLocation","").trim();
                    // An empty pick-up or one equal to "My Location" measures from the user's own
                    // position. Any other pick-up measures between the item's location and the
                    // pick-up point read from the item.
                    if (pickUp.length() == 0 || pickUp.equals("My Location"))
                        dist = globals.calcDistance(lastLocation);
                    else
                    {
                        LatLng pickUpPt = globals.GetPointFromJsonObject(jObject);
                        dist = globals.calcDistance(lastLocation,pickUpPt);
                    }
                    dist = globals.roundOneDecimal(dist);
                    strInfo += globals.tableEntry("Distance Away", "<mark>" + dist + " miles away</mark>");
                }

                if (businessName.length() > 0)
                    strInfo += globals.tableEntry("Business Name", businessName);
                strInfo += globals.tableEntry("Name", workerName);

                String strRating = "";
                strRating += globals.tableEntry("Background Checked", globals.GetJSONString(jProfile, "BACKGROUND_CHECK", "NO"));
                strRating += globals.tableEntry("Entity:", ENTITY);
                if (jProfile.has("rating")) {
                    String rating = globals.GetJSONString(jProfile, "rating", "").trim();
                    if (rating.length() > 0) {
                        // A rating that is not a number makes parseFloat throw, and the outer
                        // catch then skips the rest of the render. Values over 5 are capped only
                        // for the bar. Example: "6.2" shows 5 stars but the text reads "6.2".
                        float rval = Float.parseFloat(rating);
                        if (rval > 5.0f)
                            rval = 5.0f;
                        holder.seekBar.setRating(rval);
                        holder.rating.setText(rating);
                        // Adds the job count, so "4.5" with nrating 12 becomes "4.5 (12 Jobs)" in
                        // the table.
                        rating += " (" + globals.GetJSONString(jProfile, "nrating", "0") + " Jobs)";
                        strRating += globals.tableEntry("Rating:", rating);
                    }
                }

                if (jProfile.has("safety")) {
                    String safety = globals.GetJSONString(jProfile, "safety", "").trim();
                    if (safety.length() > 0) {
                        float rval = Float.parseFloat(safety);
                        if (rval > 5.0f)
                            rval = 5.0f;
                        holder.seekBarSafety.setRating(rval);
                        holder.ratingSafety.setText(safety);
                        safety += " (" + globals.GetJSONString(jProfile, "nsafety", "0") + " Jobs)";
                        strRating += globals.tableEntry("Safety Rating:", safety);
                    }
                }

                if (jProfile.has("verify")) {
                    JSONObject jVerify = jProfile.getJSONObject("verify");
                    // The years row is added only when years is non-empty and not "0". The suffix
                    // defaults to " (not verified)" when the profile has no verified key.
                    String years = globals.GetJSONString(jVerify, "years", "0");
                    String isVerified = " (not verified)";
                    if (jProfile.has("verified")) {
                        isVerified = globals.GetJSONString(jProfile, "verified", "NO");
                        if (isVerified.toLowerCase().equals("yes"))
                            isVerified = " (verified)";
                    }
                    if (years != null && years.length() > 0 && !years.equals("0")) {
                        years = years + " years" + isVerified;
                        strRating += globals.tableEntry("Years Experience", years);
                    }
                }

                // Applicant mode shows the user_ counters; the other branch shows the boss_
                // counters instead.
                if (jProfile.has("user_completed"))
                    strRating += globals.tableEntry("# Jobs Completed Jobs", globals.GetJSONString(jProfile, "user_completed"));
                if (jProfile.has("user_cancelled"))
                    strRating += globals.tableEntry("# Jobs Cancelled Jobs", globals.GetJSONString(jProfile, "user_cancelled"));
                if (jProfile.has("user_working"))
                    strRating += globals.tableEntry("# Current Jobs", globals.GetJSONString(jProfile, "user_working"));

                String strComments = "";
                if (jProfile.has("comments")) {
                    JSONArray jArray = jProfile.getJSONArray("comments");
                    strComments += globals.getComments(getContext(), jArray);
                    strComments = strComments.trim();
                    // The "Reviews:" heading is added only when the comment HTML is non-empty
                    // after trimming; otherwise the placeholder is cleared below.
                    if (strComments.length() > 0)
                        CardHTML = CardHTML.replace("{TREVIEWS}", "<b>Reviews:</b><br>");
                }
                if (strComments.length() == 0)
                    CardHTML = CardHTML.replace("{TREVIEWS}", "");

                holder.name.setText(workerName + "(" + ID + ")");

                String b64 = "";
                if (jSpecs.has("link")) {
                    b64 = jSpecs.getString("link");
                    // The link is URL-safe Base64 text decoded as UTF-8; malformed input throws
                    // into the outer catch.
                    byte[] valueDecoded = Base64.decode(b64, Base64.URL_SAFE);
                    b64 = new String(valueDecoded, "UTF-8");
                }

                String imageUrlAddress = "https://www.jobs-host.example/gPicFromID.php?id=" + from;
                String imageU = "<img class='fblogo' border='0' src='" + imageUrlAddress + "' width='auto' height='100px'/>";
                String imageUb = "";

                // A fleet owner ID adds that owner's picture as a second image. It also makes the
                // gallery further down load images for the owner rather than for the sender.
                if (jProfile.has("fleet_owner_id")) {
                    bossID = jProfile.getString("fleet_owner_id");
                    if (bossID != null) {
                        bossID = bossID.trim();
                        if (bossID.length() > 0) {
                            imageUrlAddress = "https://www.jobs-host.example/gPicFromID.php?id=" + bossID;
                            imageUb = "<img class='fblogo' border='0' src='" + imageUrlAddress + "' width='auto' height='100px'/>";
                        }
                    }
                }

                CardHTML = CardHTML.replace("{IMAGE1}", imageU);
                CardHTML = CardHTML.replace("{IMAGE2}", imageUb);
                CardHTML = CardHTML.replace("{INFO}", strInfo + strRating);
                CardHTML = CardHTML.replace("{REVIEWS}", strComments);
                CardHTML = CardHTML.replace("{LINK}", " ");

                // The result goes to ivMovieIcon, the WebView that holds the info card.
                holder.ivMovieIcon.loadData(CardHTML, "text/html", null);

                // reviewing applicants - cannot use defaults
                holder.buttonApplyDefault.setVisibility(View.GONE);
                holder.buttonApplyDefault.setEnabled(false);

            } else {

                String strInfo = "";
                String b64 = "";
                // The non-applicant card always measures from the user's own position and ignores
                // any pick-up field.
                LatLng lastLocation = globals.getPosition(jObject, jSpecs, getContext());
                if (globals.lastLocation != null && lastLocation != null) {
                    dist = globals.calcDistance(lastLocation);
                    dist = globals.roundOneDecimal(dist);
                    strInfo += globals.tableEntry("Distance Away", "<mark>" + dist + " miles away</mark>");
                }

                // Here the decoded link fills the {LINK} placeholder of the card.
                if (jSpecs.has("link")) {
                    b64 = jSpecs.getString("link");
                    byte[] valueDecoded = Base64.decode(b64, Base64.URL_SAFE);
                    b64 = new String(valueDecoded, "UTF-8");
                    globals.Log("jobapp", "----------------->link=" + b64);
                }

                if (businessName.length() > 0)
                    strInfo += globals.tableEntry("Business Name", businessName);
                strInfo += globals.tableEntry("Name", workerName);


                String imageUrlAddress = "https://www.jobs-host.example/gPicFromID.php?id=" + from;
                String imgHTML = "<img class='fblogo' border='0'  src='" + imageUrlAddress + "' width='auto' height='100px'/>";
                String imageU = imgHTML;
                String imageUb = "";

                if (jProfile.has("fleet_owner_id")) {
                    bossID = jProfile.getString("fleet_owner_id");
                    if (bossID != null) {
                        bossID = bossID.trim();
                        if (bossID.length() > 0) {
                            imageUrlAddress = "https://www.jobs-host.example/gPicFromID.php?id=" + bossID;
                            imgHTML = "<img class='fblogo' border='0'  src='" + imageUrlAddress + "' width='auto' height='100px'/>";
                            imageUb = imgHTML;
                        }
                    }
                }

                String strRating = "";

                strRating += globals.tableEntry("Background Checked", globals.GetJSONString(jProfile, "BACKGROUND_CHECK", "NO"));
                strRating += globals.tableEntry("Entity:", ENTITY);

                if (jProfile.has("rating")) {
                    String rating = globals.GetJSONString(jProfile, "rating", "").trim();
                    if (rating.length() > 0) {
                        float rval = Float.parseFloat(rating);
                        if (rval > 5.0f)
                            rval = 5.0f;
                        holder.seekBar.setRating(rval);
                        holder.rating.setText(rating);
                        rating += " (" + globals.GetJSONString(jProfile, "nrating", "0") + " Jobs)";
                        strRating += globals.tableEntry("Rating: ", rating);
                    }
                }

                if (jProfile.has("safety")) {
                    String safety = globals.GetJSONString(jProfile, "safety", "").trim();
                    if (safety.length() > 0) {
                        float rval = Float.parseFloat(safety);
                        if (rval > 5.0f)
                            rval = 5.0f;
                        holder.seekBarSafety.setRating(rval);
                        holder.ratingSafety.setText(safety);
                        safety += " (" + globals.GetJSONString(jProfile, "nsafety", "0") + " Jobs)";
                        strRating += globals.tableEntry("Safety Rating: ", safety);
                    }
                }

                // The job counters shown in this branch use the boss_ prefix.
                String prefix = "boss_";
                if (jProfile.has(prefix + "completed"))
                    strRating += globals.tableEntry("# Jobs Completed Jobs", globals.GetJSONString(jProfile, prefix + "completed"));
                if (jProfile.has(prefix + "cancelled"))
                    strRating += globals.tableEntry("# Jobs Cancelled Jobs", globals.GetJSONString(jProfile, prefix + "cancelled"));
                if (jProfile.has(prefix + "working"))
                    strRating += globals.tableEntry("# Current Jobs", globals.GetJSONString(jProfile, prefix + "working"));

                String strComments = "";
                if (jProfile.has("comments")) {
                    JSONArray jArray = jProfile.getJSONArray("comments");
                    strComments += globals.getComments(getContext(), jArray);
                    strComments = strComments.trim();
                    if (strComments.length() > 0)
                        CardHTML = CardHTML.replace("{TREVIEWS}", "<b>Reviews:</b><br>");
                }
                if (strComments.length() == 0)
                    CardHTML = CardHTML.replace("{TREVIEWS}", "");


                CardHTML = CardHTML.replace("{IMAGE1}", imageU);
                CardHTML = CardHTML.replace("{IMAGE2}", imageUb);

                // parsedInfo, stored by GetOfferDetails, comes first in the INFO block.
                CardHTML = CardHTML.replace("{INFO}", info + strInfo + strRating);
                CardHTML = CardHTML.replace("{REVIEWS}", strComments);
                CardHTML = CardHTML.replace("{LINK}", b64);

                holder.ivMovieIcon.loadData(CardHTML, "text/html", null);

                // Made visible here, but the state section below hides it again for hired, sending
                // or pending offers.
                holder.buttonApplyDefault.setVisibility(View.VISIBLE);
                holder.buttonApplyDefault.setEnabled(true);

            }

            if (perMile != null && perMile.length() > 0)
                holder.newPerMile.setText(perMile);

            int permileid = 0;
            // Only the exact text "Per Mile" selects position 1; anything else, including the
            // "Default" fallback, selects 0. INVISIBLE hides the field but keeps its space in the
            // layout.
            switch (perMileType) {
                case "Per Mile":
                    permileid = 1;
                    break;
                default:
                    permileid = 0;
                    break;
            }
            if (permileid == 0) {
                holder.newPerMile.setEnabled(false);
                holder.newPerMile.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.newPerMile.setEnabled(true);
                holder.newPerMile.setVisibility(View.VISIBLE);
            }

            holder.spinnerPerMile.setSelection(permileid);

            int id = 0;
            // The default label falls through into "Per/Hour", so unknown or missing types select
            // position 0. "Per/Job" is 1 and "Best Offer" is 2, which hides the price field.
            switch (priceType) {
                default:
                case "Per/Hour":
                    id = 0;
                    break;
                case "Per/Job":
                    id = 1;
                    break;
                case "Best Offer":
                    id = 2;
                    break;
            }
            if (id < 2) {
                holder.newPrice.setEnabled(true);
                holder.newPrice.setVisibility(View.VISIBLE);
            } else {
                holder.newPrice.setEnabled(false);
                holder.newPrice.setVisibility(View.INVISIBLE);
            }
            holder.spinnerPayType.setSelection(id);
            holder.newPrice.setText(price);
            // Reset before the duration lookup. Example: "3 Hr" selects position 3, and "Unknown"
            // or any unlisted text selects 0.
            id = 0;

            switch (duration) {
                case "1 Hr":
                    id = 1;
                    break;
                case "2 Hr":
                    id = 2;
                    break;
                case "3 Hr":
                    id = 3;
                    break;
                case "4 Hr":
                    id = 4;
                    break;
                case "5 Hr":
                    id = 5;
                    break;
                case "6 Hr":
                    id = 6;
                    break;
                case "7 Hr":
                    id = 7;
                    break;
                case "8 Hr":
                    id = 8;
                    break;
                case "Over 8 Hr":
                    id = 9;
                    break;
                default:
                case "Unknown":
                    id = 0;
                    break;
            }
            holder.spinnerDuration.setSelection(id);

            // Every branch assigns id, so the duration's value never carries over. Example: "45
            // Min" selects position 6.
            switch (ETA) {
                case "5 Min":
                    id = 1;
                    break;
                case "10 Min":
                    id = 2;
                    break;
                case "15 Min":
                    id = 3;
                    break;
                case "20 Min":
                    id = 4;
                    break;
                case "30 Min":
                    id = 5;
                    break;
                case "45 Min":
                    id = 6;
                    break;
                case "1 Hr":
                    id = 7;
                    break;
                case "1.5 Hr":
                    id = 8;
                    break;
                case "2 Hr":
                    id = 9;
                    break;
                case "3 Hr":
                    id = 10;
                    break;
                case "4 Hr":
                    id = 11;
                    break;
                case "5 Hr":
                    id = 12;
                    break;
                case "6 Hr":
                    id = 13;
                    break;
                case "7 Hr":
                    id = 14;
                    break;
                case "8 Hr":
                    id = 15;
                    break;
                case "Over 8 Hr":
                    id = 16;
                    break;
                default:
                case "Unknown":
                    id = 0;
                    break;
            }
            holder.spinnerETA.setSelection(id);

            // Only the exact "Min Miles" text turns the minimum-mile field on; any other value,
            // including the empty default, selects "no minimum".
            if (MinMileType != null && MinMileType.equals("Min Miles"))
            {
                holder.EditMinMiles.setEnabled(true);
                holder.EditMinMiles.setVisibility(View.VISIBLE);
                holder.spinnerMinMile.setSelection(1);
            } else
            {
                holder.EditMinMiles.setEnabled(false);
                holder.EditMinMiles.setVisibility(View.INVISIBLE);
                holder.spinnerMinMile.setSelection(0);
            }
            // Likewise, only "Min Hours" turns the minimum-time field on.
            if (MinTimeType != null && MinTimeType.equals("Min Hours"))
            {
                holder.EditMinTime.setEnabled(true);
                holder.EditMinTime.setVisibility(View.VISIBLE);
                holder.spinnerMinTime.setSelection(1);
            } else
            {
                holder.EditMinTime.setEnabled(false);
                holder.EditMinTime.setVisibility(View.INVISIBLE);
                holder.spinnerMinTime.setSelection(0);
            }

            // Empty stored values leave the fields' previous text in place rather than clearing
            // them.
            if (MinTime != null && MinTime.length() > 0)
                holder.EditMinTime.setText(MinTime);
            if (MinMile != null && MinMile.length() > 0)
                holder.EditMinMiles.setText(MinMile);


            // Read-only lookup. The new empty maps are not stored, so rendering never creates
            // state entries.
            HashMap<String, Object> states = jobInterface.GetStates();
            HashMap<String, Object> myState = new HashMap<>();
            HashMap<String, Object> gState = new HashMap<>();
            if (states.containsKey(offerID)) {
                gState = (HashMap<String, Object>) states.get(offerID);
                if (gState.containsKey(from)) {
                    myState = (HashMap<String, Object>) gState.get(from);
                }
            }

            // fill in who is posting this job
            holder.name.setText(display_name);

            // when reviewing applicants show the hire state of this applicant,
            // otherwise show the state of my own application
            if (modeShowApplicants) {

                // no apply button
                holder.buttonApply.setEnabled(false);
                // A reviewer cannot apply, and chat stays off unless the state branch below turns
                // it back on.
                holder.buttonApply.setVisibility(View.INVISIBLE);

                holder.editChatInput.setEnabled(false);

                // admin mode - cannot use defaults
                holder.buttonApplyDefault.setVisibility(View.GONE);
                holder.buttonApplyDefault.setEnabled(false);

                // A hired applicant locks every form field and shows the Home and Book buttons.
                // The buttons turn green and read "Hired!".
                if (myState.containsKey("mpHired")) {
                    holder.buttonHire.setText("Hired!");
                    holder.buttonNewOffer.setText("New Offer");
                    holder.buttonHire.setBackgroundColor(0xff00f000);
                    holder.buttonNewOffer.setBackgroundColor(0xff00f000);
                    holder.buttonHire.setEnabled(false);
                    holder.buttonNewOffer.setEnabled(false);
                    holder.buttonNewOffer.setVisibility(View.INVISIBLE);
                    holder.newPrice.setEnabled(false);
                    holder.spinnerDuration.setEnabled(false);
                    holder.spinnerETA.setEnabled(false);
                    holder.spinnerPayType.setEnabled(false);
                    holder.newPerMile.setEnabled(false);
                    holder.spinnerPerMile.setEnabled(false);
                    holder.EditMinMiles.setEnabled(false);
                    holder.EditMinTime.setEnabled(false);
                    holder.spinnerMinTime.setEnabled(false);
                    holder.spinnerMinMile.setEnabled(false);

                    holder.buttonHome.setVisibility(View.VISIBLE);
                    holder.buttonBook.setVisibility(View.VISIBLE);
                }
                else if (!myState.containsKey("sending") && !myState.containsKey("pending")){
                    // With no sending or pending flag, the reviewer can edit the form, hire or
                    // make a new offer, and chat.
                    holder.buttonHire.setEnabled(true);
                    holder.buttonHire.setVisibility(View.VISIBLE);
                    holder.buttonNewOffer.setEnabled(true);
                    holder.buttonNewOffer.setVisibility(View.VISIBLE);
                    holder.buttonHire.setText("Hire");
                    holder.buttonNewOffer.setText("New Offer");
                    holder.buttonHire.setBackgroundColor(0xff0ff000); //GREEN
                    holder.buttonNewOffer.setBackgroundColor(0xff0ff000); //GREEN
                    holder.newPrice.setEnabled(true);
                    holder.spinnerDuration.setEnabled(true);
                    holder.spinnerETA.setEnabled(true);
                    holder.spinnerPayType.setEnabled(true);
                    holder.newPerMile.setEnabled(true);
                    holder.spinnerPerMile.setEnabled(true);
                    holder.EditMinMiles.setEnabled(true);
                    holder.EditMinTime.setEnabled(true);
                    holder.spinnerMinTime.setEnabled(true);
                    holder.spinnerMinMile.setEnabled(true);
                    holder.editChatInput.setEnabled(true);
                }
                else
                {
                    // "sending" takes priority over "pending" in the label. Either flag turns both
                    // buttons red and locks the form.
                    if (myState.containsKey("sending"))
                    {
                        holder.buttonHire.setText("Sending...");
                        holder.buttonNewOffer.setText("Sending...");
                    }
                    else
                    {
                        holder.buttonHire.setText("Waiting Response...");
                        holder.buttonNewOffer.setText("Waiting Response...");
                    }
                    holder.buttonHire.setBackgroundColor(0xfff00000);
                    holder.buttonNewOffer.setBackgroundColor(0xfff00000);
                    holder.buttonHire.setEnabled(false);
                    holder.buttonNewOffer.setEnabled(false);

                    holder.newPrice.setEnabled(false);
                    holder.spinnerDuration.setEnabled(false);
                    holder.spinnerETA.setEnabled(false);
                    holder.spinnerPayType.setEnabled(false);
                    holder.newPerMile.setEnabled(false);
                    holder.spinnerPerMile.setEnabled(false);
                    holder.EditMinMiles.setEnabled(false);
                    holder.EditMinTime.setEnabled(false);
                    holder.spinnerMinTime.setEnabled(false);
                    holder.spinnerMinMile.setEnabled(false);

                    // in case we need to negotiate
                    holder.editChatInput.setEnabled(true);
                }
            }
            else {

                // The applicant's own view shows Apply and hides the reviewer-only Hire and New
                // Offer buttons.
                holder.buttonApply.setEnabled(true);
                holder.buttonApply.setVisibility(View.VISIBLE);
                holder.buttonHire.setEnabled(false);
                holder.buttonHire.setVisibility(View.INVISIBLE);
                holder.buttonNewOffer.setEnabled(false);
                holder.buttonNewOffer.setVisibility(View.INVISIBLE);


                // chat only after applying
                if (myState.containsKey("appliedbefore"))
                    holder.editChatInput.setEnabled(true);
                else
                    holder.editChatInput.setEnabled(false);

                // Once hired the applicant can no longer change or resend the offer. Home and Book
                // become available.
                if (myState.containsKey("mpHired")) {
                    holder.buttonApply.setText("Hired!");
                    holder.buttonApply.setBackgroundColor(0xff00f000);
                    holder.buttonApply.setEnabled(false);
                    holder.newPrice.setEnabled(false);
                    holder.spinnerDuration.setEnabled(false);
                    holder.spinnerETA.setEnabled(false);
                    holder.spinnerPayType.setEnabled(false);
                    holder.buttonApplyDefault.setVisibility(View.GONE);
                    holder.buttonApplyDefault.setEnabled(false);
                    holder.newPerMile.setEnabled(false);
                    holder.spinnerPerMile.setEnabled(false);
                    holder.EditMinMiles.setEnabled(false);
                    holder.EditMinTime.setEnabled(false);
                    holder.spinnerMinTime.setEnabled(false);
                    holder.spinnerMinMile.setEnabled(false);
                    holder.buttonHome.setVisibility(View.VISIBLE);
                    holder.buttonBook.setVisibility(View.VISIBLE);
                } else if (!myState.containsKey("sending") && !myState.containsKey("pending")) {
                    // The idle state: green Apply, editable fields and the defaults button.
                    holder.buttonApply.setBackgroundColor(0xff00ff00); //GREEN
                    holder.buttonApply.setEnabled(true);
                    holder.buttonApply.setText("Apply");

                    holder.newPrice.setEnabled(true);
                    holder.spinnerDuration.setEnabled(true);
                    holder.spinnerETA.setEnabled(true);
                    holder.spinnerPayType.setEnabled(true);

                    holder.buttonApplyDefault.setVisibility(View.VISIBLE);
                    holder.buttonApplyDefault.setEnabled(true);

                    holder.newPerMile.setEnabled(true);
                    holder.spinnerPerMile.setEnabled(true);
                    holder.EditMinMiles.setEnabled(true);
                    holder.EditMinTime.setEnabled(true);
                    holder.spinnerMinTime.setEnabled(true);
                    holder.spinnerMinMile.setEnabled(true);

                } else {
                    // While a reply is awaited, Apply shows "Sending..." or "Waiting Response...",
                    // and the form and defaults button are locked.
                    if (myState.containsKey("sending"))
                        holder.buttonApply.setText("Sending...");
                    else
                        holder.buttonApply.setText("Waiting Response...");
                    holder.buttonApply.setBackgroundColor(0xfff00000);
                    holder.buttonApply.setEnabled(false);

                    holder.newPrice.setEnabled(false);
                    holder.spinnerDuration.setEnabled(false);
                    holder.spinnerETA.setEnabled(false);
                    holder.spinnerPayType.setEnabled(false);
                    holder.buttonApplyDefault.setVisibility(View.GONE);
                    holder.buttonApplyDefault.setEnabled(false);

                    holder.newPerMile.setEnabled(false);
                    holder.spinnerPerMile.setEnabled(false);
                    holder.EditMinMiles.setEnabled(false);
                    holder.EditMinTime.setEnabled(false);
                    holder.spinnerMinTime.setEnabled(false);
                    holder.spinnerMinMile.setEnabled(false);
                }
            }

            // bossID is non-null whenever the profile had a fleet_owner_id, and then the gallery
            // loads that owner's images.
            String imgUID = from;
            if (bossID != null)
                imgUID = bossID;

            JSONObject jExtra = null;
            if (jProfile.has("extra"))
                jExtra = jProfile.getJSONObject("extra");

            // The gallery appears only when extra has an "f0" key. Images are the values of keys
            // f0, f1 and so on. A value of the string "null" is skipped.
            if (jExtra != null && jExtra.has("f0")) {
                holder.buttonNext.setEnabled(true);
                holder.buttonPrev.setEnabled(true);
                holder.webViewImages.setEnabled(true);
                holder.buttonNext.setVisibility(View.VISIBLE);
                holder.buttonPrev.setVisibility(View.VISIBLE);
                holder.webViewImages.setVisibility(View.VISIBLE);
                String name = "f" + imageIndex;
                if (jExtra.has(name)) {
                    String fName = jExtra.getString(name);
                    if (fName != null && !fName.equals("null")) {
                        ShowImage(imgUID, fName);
                    }
                }
            } else {
                holder.buttonNext.setVisibility(View.GONE);
                holder.buttonPrev.setVisibility(View.GONE);
                holder.webViewImages.setVisibility(View.GONE);
                holder.buttonNext.setEnabled(false);
                holder.buttonPrev.setEnabled(false);
                holder.webViewImages.setEnabled(false);
            }

            holder.rateLayout.setVisibility(View.VISIBLE);
            // Taxi categories hide the rate section and the New Offer button.
            if (catType.contains("taxi")) {
                holder.rateLayout.setVisibility(View.GONE);
                holder.buttonNewOffer.setVisibility(View.GONE);
            }
            // The chat layout is hidden on every render.
            holder.chatLayout.setVisibility(View.GONE);

            holder.buttonShowOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Zooms to level 15 on the current root entry's marker.
                    showUserOnMap(globals.rootIndex, 15);
                }
            });

            // Copied into final locals so the anonymous listeners below can capture them.
            final JSONObject jExtra2 = jExtra;
            final String imgUID2 = imgUID;

            // Moves on only when the next key exists. Example: with f0–f2 and imageIndex 2, "f3"
            // is missing and nothing happens. The index still advances when the value is the
            // string "null", even though nothing is shown.
            holder.buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (jExtra2 != null) {
                        int index = imageIndex + 1;
                        String name = "f" + index;
                        if (jExtra2.has(name)) {
                            imageIndex++;
                            String fieldName = globals.GetJSONString(jExtra2,name);
                            if (fieldName != null && !fieldName.equals("null"))
                                ShowImage(imgUID2, fieldName);
                        }
                    }
                }
            });

            // Stops at index 0, and steps back only to a key that exists.
            holder.buttonPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (jExtra2 != null) {
                        int index = imageIndex - 1;
                        if (index >= 0) {
                            String name = "f" + index;
                            if (jExtra2.has(name)) {
                                imageIndex--;
                                String fieldName = globals.GetJSONString(jExtra2,name);
                                if (fieldName != null && !fieldName.equals("null"))
                                    ShowImage(imgUID2, fieldName);
                            }
                        }
                    }
                }
            });

            // Sets the one-time notification skip, closes the activity and opens ManageJobs if
            // there are jobs. The flag is set before the launch so a second tap does not open
            // another ManageJobs screen.
            holder.buttonHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globals.skipNotificationsOneTime = true;
                    getActivity().finish();

                    if (globals.CountJobs() > 0) {
                        if (globals.manage_jobs_running == false) {
                            globals.manage_jobs_running = true;
                            Intent notify = new Intent(globals.MainContext, com.weltanor.app.ninjaworkers.ManageJobs.class);
                            startActivity(notify);
                        }
                    }
                }
            });

            // Closes the activity and opens the calendar for the current user, the sender and the
            // worker's display name.
            holder.buttonBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globals.skipNotificationsOneTime = true;
                    getActivity().finish();
                    ShowCalendar(globals.userID, from, workerName);
                }
            });

            // Sends a chat line when the keyboard's Done action fires. Empty input is not handled.
            // A lost connection shows the error dialog instead.
            holder.editChatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView async, int action, KeyEvent event) {
                    boolean handled = false;
                    if (action == EditorInfo.IME_ACTION_DONE) {
                        globals.Log("jobapp","------------------================>>>>>>>>>>>>>>>>CLICKED ACTION");
                        if (action == 6) {
                            if (globals.connected == 0) {
                                ShowErrorDialog();
                            } else {
                                String ci = holder.editChatInput.getText().toString().trim();
                                if (ci != null && ci.length() > 0) {
                                    try {
                                        globals.Log("jobapp","------------------================>>>>>>>>>>>>>>>>CLICKED ACTION 2:"+ci);
                                        // The input is cleared before the send, so the text is not
                                        // kept even if building the message throws.
                                        holder.editChatInput.setText("");
                                        ArrayList<Object> chat = new ArrayList<>();
                                        if (globals.chat.containsKey(from)) {
                                            chat = (ArrayList<Object>) globals.chat.get(from);
                                        }
                                        String str = globals.readStringFile(context, "chatItemME.html");
                                        str = str.replace("{CHATCONTENT}", ci);
                                        str = str.replace("{NAME}", "Me");
                                        // New messages go to the front and a spacer to the end.
                                        // Example: msg1 then msg2 gives [msg2, msg1, br, br]. So
                                        // the newest message shows first, with one spacer per
                                        // message sent.
                                        chat.add(0, str);
                                        chat.add("<br><br><br><br>");   // 4 line breaks
                                        globals.chat.put(from, chat);

                                        String a = globals.readStringFile(context, "chatPage.html");
                                        String total = a.replace("{CHATCONTENT}", globals.expandChat(chat));
                                        // The view is updated locally right away, without waiting
                                        // for the server.
                                        holder.webViewChat.loadDataWithBaseURL(null, total, "text/html", "utf-8", null);

                                        JSONObject js = new JSONObject();
                                        js.put("cmd", "Chat");
                                        js.put("from", globals.userID);
                                        js.put("to", from);
                                        js.put("removeExtra", "YES");
                                        js.put("text", ci);
                                        globals.Log("jobapp","------------------================>>>>>>>>>>>>>>>>CLICKED ACTION 3:"+chat);
                                        // Chat command carries from, to, the text and removeExtra
                                        // "YES".
                                        globals.ServiceSendToSocket(js.toString());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    globals.Log("jobapp","------------------================>>>>>>>>>>>>>>>>CLICKED DONE");
                                    handled = true;
                                }
                            }
                        }
                    }
                    // Returning false leaves the Done action to the default handling; true means
                    // the message was sent.
                    return handled;
                }
            });

            // Positions 0 and 1 (per hour, per job) show the price field. Only position 0 shows
            // the per-mile, minimum, max-hours and base-rate sections; GONE removes them from the
            // layout.
            holder.spinnerPayType.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            if (position < 2) {
                                holder.newPrice.setEnabled(true);
                                holder.newPrice.setVisibility(View.VISIBLE);
                            } else {
                                holder.newPrice.setEnabled(false);
                                holder.newPrice.setVisibility(View.INVISIBLE);
                            }

                            if (position == 0)
                            {
                                // per hour - show PERMILE
                                holder.perMilePayout.setVisibility(View.VISIBLE);
                                holder.minMileLayout.setVisibility(View.VISIBLE);
                                holder.minTimeLayout.setVisibility(View.VISIBLE);
                                holder.maxHoursLayout.setVisibility(View.VISIBLE);
                                holder.baseRateLayout.setVisibility(View.VISIBLE);
                            }
                            else {
                                // not per hour, so hide all the odds/ends related to mileage
                                holder.perMilePayout.setVisibility(View.GONE);
                                holder.minMileLayout.setVisibility(View.GONE);
                                holder.minTimeLayout.setVisibility(View.GONE);
                                holder.maxHoursLayout.setVisibility(View.GONE);
                                holder.baseRateLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

            // Fills the form from globals.userDefaults. A missing key reads as null and leaves
            // that field untouched. A blank base rate becomes "0.0".
            holder.buttonApplyDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mile = globals.GetJSONString(globals.userDefaults, "mile", null);
                    String pay = globals.GetJSONString(globals.userDefaults, "pay", null);
                    String PerMileType = globals.GetJSONString(globals.userDefaults, "perMileType", null);
                    String PayType = globals.GetJSONString(globals.userDefaults, "priceType", null);
                    String MinMileType = globals.GetJSONString(globals.userDefaults, "MinMileType", null);
                    String MinTimeType = globals.GetJSONString(globals.userDefaults, "MinTimeType", null);
                    String MinTime = globals.GetJSONString(globals.userDefaults, "MinTime", null);
                    String MinMile = globals.GetJSONString(globals.userDefaults, "MinMile", null);
                    String baseRate = globals.GetJSONString(globals.userDefaults, "baseRate", "0.0").trim();

                    if (baseRate.length() == 0)
                        baseRate = "0.0";
                    holder.editBaseRate.setText(baseRate);

                    // An unrecognised pay type leaves the pay widgets unchanged; only the three
                    // known texts are handled.
                    if (PayType != null) {
                        switch (PayType) {
                            case "Per/Hour":
                                holder.newPrice.setEnabled(true);
                                holder.newPrice.setVisibility(View.VISIBLE);
                                holder.spinnerPayType.setSelection(0);
                                holder.perMilePayout.setVisibility(View.VISIBLE);
                                holder.minMileLayout.setVisibility(View.VISIBLE);
                                holder.minTimeLayout.setVisibility(View.VISIBLE);
                                holder.maxHoursLayout.setVisibility(View.VISIBLE);
                                holder.baseRateLayout.setVisibility(View.VISIBLE);
                                break;
                            case "Per/Job":
                                holder.newPrice.setEnabled(true);
                                holder.newPrice.setVisibility(View.VISIBLE);
                                holder.spinnerPayType.setSelection(1);
                                holder.perMilePayout.setVisibility(View.GONE);
                                holder.minMileLayout.setVisibility(View.GONE);
                                holder.minTimeLayout.setVisibility(View.GONE);
                                holder.maxHoursLayout.setVisibility(View.GONE);
                                holder.baseRateLayout.setVisibility(View.GONE);
                                break;
                            // Best Offer also hides both minimum fields, since it has no mileage
                            // section.
                            case "Best Offer":
                                holder.newPrice.setEnabled(false);
                                holder.EditMinMiles.setEnabled(false);
                                holder.EditMinMiles.setVisibility(View.INVISIBLE);
                                holder.EditMinTime.setEnabled(false);
                                holder.EditMinTime.setVisibility(View.INVISIBLE);
                                holder.newPrice.setVisibility(View.INVISIBLE);
                                holder.spinnerPayType.setSelection(2);
                                holder.perMilePayout.setVisibility(View.GONE);
                                holder.minMileLayout.setVisibility(View.GONE);
                                holder.minTimeLayout.setVisibility(View.GONE);
                                holder.maxHoursLayout.setVisibility(View.GONE);
                                holder.baseRateLayout.setVisibility(View.GONE);
                                break;
                        }
                    }
                    if (pay != null) holder.newPrice.setText(pay);

                   // Only "Standard" and "Per Mile" are acted on here; any other text leaves the
                   // per-mile widgets as they are.
                   if (PerMileType != null) {
                        if (PerMileType.equals("Standard")) {
                            holder.newPerMile.setEnabled(false);
                            holder.newPerMile.setVisibility(View.INVISIBLE);
                            holder.spinnerPerMile.setSelection(0);
                        }
                        if (PerMileType.equals("Per Mile")) {
                            holder.newPerMile.setEnabled(true);
                            holder.newPerMile.setVisibility(View.VISIBLE);
                            holder.spinnerPerMile.setSelection(1);
                        }
                    }

                    // Any value other than "No Minimum" counts as having a minimum and enables the
                    // field.
                    if (MinMileType != null) {
                        if (MinMileType.equals("No Minimum")) {
                            holder.EditMinMiles.setEnabled(false);
                            holder.EditMinMiles.setVisibility(View.INVISIBLE);
                            holder.spinnerMinMile.setSelection(0);
                        } else {
                            holder.EditMinMiles.setEnabled(true);
                            holder.EditMinMiles.setVisibility(View.VISIBLE);
                            holder.spinnerMinMile.setSelection(1);
                        }
                    }

                    if (MinTimeType != null) {
                        if (MinTimeType.equals("No Minimum")) {
                            holder.EditMinTime.setEnabled(false);
                            holder.EditMinTime.setVisibility(View.INVISIBLE);
                            holder.spinnerMinTime.setSelection(0);
                        } else {
                            holder.EditMinTime.setEnabled(true);
                            holder.EditMinTime.setVisibility(View.VISIBLE);
                            holder.spinnerMinTime.setSelection(1);
                        }
                    }

                    if (mile != null) holder.newPerMile.setText(mile);
                    if (MinTime != null) holder.EditMinTime.setText(MinTime);
                    if (MinMile != null) holder.EditMinMiles.setText(MinMile);
                }
            });

            // Choosing position 0 hides the per-mile field. Other positions show it only when the
            // offer is not hired, sending or pending, so a locked form stays locked.
            holder.spinnerPerMile.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {

                            if (position == 0) {
                                holder.newPerMile.setEnabled(false);
                                holder.newPerMile.setVisibility(View.INVISIBLE);
                            } else {

                                // State is read again on each selection because it can change
                                // after the render that attached this listener.
                                HashMap<String, Object> states = jobInterface.GetStates();
                                HashMap<String, Object> myState = new HashMap<>();
                                HashMap<String, Object> gState = new HashMap<>();
                                if (states.containsKey(offerID)) {
                                    gState = (HashMap<String, Object>) states.get(offerID);
                                    if (gState.containsKey(from))
                                        myState = (HashMap<String, Object>) gState.get(from);
                                }

                                if (!myState.containsKey("mpHired") && !myState.containsKey("sending") && !myState.containsKey("pending")) {
                                    holder.newPerMile.setEnabled(true);
                                    holder.newPerMile.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

            // Unlike the per-mile listener, the two minimum listeners ignore offer state and
            // always follow the selection.
            holder.spinnerMinTime.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {

                            if (position == 0) {
                                holder.EditMinTime.setEnabled(false);
                                holder.EditMinTime.setVisibility(View.INVISIBLE);
                            } else {
                                holder.EditMinTime.setEnabled(true);
                                holder.EditMinTime.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

            holder.spinnerMinMile.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {

                            if (position == 0) {
                                holder.EditMinMiles.setEnabled(false);
                                holder.EditMinMiles.setVisibility(View.INVISIBLE);
                            } else {
                                holder.EditMinMiles.setEnabled(true);
                                holder.EditMinMiles.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

            // Hire: checks the connection, requires an unchanged offer (except for taxis), checks
            // the amounts, writes the four basic fields into specs, and opens the payment screen
            // with the Hired command. The command is not sent to the socket here.
            holder.buttonHire.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (globals.connected == 0) {
                        ShowErrorDialog();
                        return;
                    }

                    String Newprice = holder.newPrice.getText().toString().trim();
                    String NewpriceType = (String) holder.spinnerPayType.getSelectedItem();

                    String Newduration = (String) holder.spinnerDuration.getSelectedItem();
                    String NewETA = (String) holder.spinnerETA.getSelectedItem();

                    String newPerMile = holder.newPerMile.getText().toString().trim();
                    String newPerMileType = (String) holder.spinnerPerMile.getSelectedItem();
                    String newMinMileType = (String) holder.spinnerMinMile.getSelectedItem();
                    String newMinTimeType = (String) holder.spinnerMinTime.getSelectedItem();
                    String newMinMile = holder.EditMinMiles.getText().toString().trim();
                    String newMinTime = holder.EditMinTime.getText().toString().trim();
                    String br = holder.editBaseRate.getText().toString().trim();

                    if (br.length() == 0)
                        br = "0.0";
                    final String newBaseRate = br;

                    // A blank price counts as 0.0, which the amount check below rejects.
                    double dprice = Newprice.length() > 0 ? globals.parseAmount(Newprice) : 0.0;


                    // taxi jobs can always be hired, others only when nothing was changed
                    boolean newOffer = false;
                    // Taxi categories skip change detection, so a taxi hire goes ahead even with
                    // edited fields.
                    if (!catType.contains("taxi")) {
                        // Compares text, not values. Example: stored price "20" with the field
                        // showing "20.00" counts as a change and demands New Offer.
                        if (!Newduration.equals(duration) ||
                                !NewETA.equals(ETA) ||
                                !Newprice.equals(price) ||
                                !NewpriceType.equals(priceType) ||
                                !newPerMile.equals(perMile) ||
                                !newMinMileType.equals(MinMileType) ||
                                !newMinTimeType.equals(MinTimeType) ||
                                !newMinMile.equals(MinMile) ||
                                !newMinTime.equals(MinTime) ||
                                !newBaseRate.equals(baseRate) ||
                                !newPerMileType.equals(perMileType))
                            newOffer = true;  // changed, must use new offer
                    }

                    if (!newOffer) {
                        boolean permileOK = true;
                        boolean newMinMileOK = true;
                        boolean newMinTimeOK = true;
                        // A per-mile type other than "Standard" needs an amount above 0. A minimum
                        // type other than "No Minimum" needs a value of 0 or more. So "0" passes
                        // for minimums but not for per mile.
                        if (!newPerMileType.equals("Standard")) {
                            permileOK = false;
                            if (newPerMile.length() > 0 && globals.parseAmount(newPerMile) > 0.0)
                                permileOK = true;
                        }
                        if (!newMinMileType.equals("No Minimum")) {
                            newMinMileOK = false;
                            if (newMinMile.length() > 0 && globals.parseAmount(newMinMile) >= 0.0)
                                newMinMileOK = true;
                        }
                        if (!newMinTimeType.equals("No Minimum")) {
                            newMinTimeOK = false;
                            if (newMinTime.length() > 0 && globals.parseAmount(newMinTime) >= 0)
                                newMinTimeOK = true;
                        }

                        // allow FREE JOBS - if either the sender/receiver is a taxi
                        if (!REGULATED_MODE.equals("YES") && !admin_mode.equals("YES") && !catType.contains("taxi")) {
                            if (newMinTimeOK == false ||
                                    newMinMileOK == false ||
                                    permileOK == false ||
                                    !(dprice > 0.0) ||
                                    priceType.equals("Best Offer")) {
                                String error = "";

                                // Only the first failing per-mile or minimum check is reported.
                                // The missing-price and Best Offer messages can appear together.
                                if (permileOK == false)
                                    error = "Invalid PER MILE amount";
                                else if (newMinMileOK == false)
                                    error = "Invalid MINIMUM MILE amount";
                                else if (newMinTimeOK == false)
                                    error = "Invalid MINIMUM TIME amount";
                                else {
                                    if (dprice <= 0.0)
                                        error += "Please enter payment amount. ";
                                    if (priceType.equals("Best Offer"))
                                        error += "BEST OFFER cannot be selected. Please set an actual amount.";
                                }

                                Toast toast = Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT);
                                ViewGroup group = (ViewGroup) toast.getView();
                                TextView messageTextView = (TextView) group.getChildAt(0);
                                messageTextView.setTextSize(30.0F);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            }
                        }

                        // add to offer
                        String cmd = listItems.get(0).toString();
                        JSONObject jObject = globals.GetJsonObject(cmd);
                        JSONObject jo = new JSONObject();

                        try {
                            // Hire writes only price, price type, period and ETA; per-mile,
                            // minimums and base rate keep their stored values.
                            jSpecs.put("price", Newprice);   // what I said will work
                            jSpecs.put("priceType", NewpriceType);
                            jSpecs.put("period", Newduration);
                            jSpecs.put("eta", NewETA);
                            jObject.put("specs", jSpecs);  // new price, duration, eta

                            jo.put("cmd", "Hired");
                            jo.put("to", from);
                            jo.put("from", globals.userID);
                            jo.put("specs", jSpecs);
                            globals.fillInGPS(jo);   // pass along what I see
                            String strcmd = jo.toString();

                            // The fee defaults to "0.50" when system_info has no service_charge.
                            String SERVICE_CHARGE = globals.GetJSONString(globals.system_info,"service_charge","0.50");
                            String jobCurrency = "USD - United States dollar United States";
                            if (jSpecs.has("CURRENCY"))
                                jobCurrency = globals.GetJSONString(jSpecs,"CURRENCY","USD - United States dollar United States");

                            String STRIPE_CUSTOMER_ID = null;
                            // A customer ID shorter than 2 characters after trimming is treated as
                            // absent and left out of the bundle.
                            if (globals.profile.has("STRIPE_CUSTOMER_ID")) {
                                STRIPE_CUSTOMER_ID = globals.GetJSONString(globals.profile, "STRIPE_CUSTOMER_ID",null);
                                if (STRIPE_CUSTOMER_ID != null)
                                {
                                    STRIPE_CUSTOMER_ID = STRIPE_CUSTOMER_ID.trim();
                                    if (STRIPE_CUSTOMER_ID.length() < 2)
                                        STRIPE_CUSTOMER_ID = null;
                                }
                            }

                            Bundle bundle = new Bundle();
                            if (STRIPE_CUSTOMER_ID != null)
                                bundle.putString("STRIPE_CUSTOMER_ID", STRIPE_CUSTOMER_ID);
                            bundle.putString("amount", SERVICE_CHARGE);
                            bundle.putString("display_name", globals.GetJSONString(jProfile, "display_name", " "));
                            bundle.putString("user_id", globals.GetJSONString(jProfile, "user_id", " "));
                            bundle.putString("job_id", globals.GetJSONString(jObject, "job_id", "0").trim());
                            bundle.putString("CURRENCY",jobCurrency);
                            // The serialized Hired command travels to the payment fragment under
                            // "hire"; sending it is left to that fragment.
                            bundle.putString("hire", strcmd);   // if goes through send to server
                            bundle.putString("purpose", "Credit Card Verify and Service Fee");

                            FragmentManager fragMan = getActivity().getSupportFragmentManager();

                            jPay = new PaymentStripeFragment();
                            jPay.setArguments(bundle);
                            FragmentTransaction fragTransaction = fragMan.beginTransaction();
                            fragTransaction.setCustomAnimations(R.anim.anim_slide_in_left,
                                    R.anim.anim_slide_out_left, R.anim.anim_slide_out_right, R.anim.anim_slide_in_right);
                            // Replaces the content of R.id.group, and the back-stack entry lets
                            // Back return to this screen.
                            fragTransaction.replace(R.id.group, jPay, "PaymentStripeFragment");
                            fragTransaction.attach(jPay);
                            fragTransaction.addToBackStack("PaymentStripeFragment");
                            fragTransaction.commit();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        // A change to the offer must go through New Offer rather than Hire.
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Information changed, please select NEW OFFER button instead", Toast.LENGTH_SHORT);
                        ViewGroup group = (ViewGroup) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(30.0F);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });


            // Apply: checks the price and the per-mile amount, locks the form, and sends
            // ApplyForJob the first time or NewOffer after that with the full offer fields. It
            // updates the local state and lists, then redraws.
            holder.buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (globals.connected == 0) {
                        ShowErrorDialog();
                        return;
                    }

                    // These locals shadow the captured stored values, so Apply makes no change
                    // comparison.
                    String price = holder.newPrice.getText().toString().trim();
                    String priceType = (String) holder.spinnerPayType.getSelectedItem();
                    String duration = (String) holder.spinnerDuration.getSelectedItem();
                    String ETA = (String) holder.spinnerETA.getSelectedItem();
                    String newPerMile = holder.newPerMile.getText().toString().trim();
                    String newPerMileType = (String) holder.spinnerPerMile.getSelectedItem();
                    String newMinMileType = (String) holder.spinnerMinMile.getSelectedItem();
                    String newMinTimeType = (String) holder.spinnerMinTime.getSelectedItem();

                    String newMinMile = holder.EditMinMiles.getText().toString().trim();
                    String newMinTime = holder.EditMinTime.getText().toString().trim();
                    String br = holder.editBaseRate.getText().toString().trim();

                    if (br.length() == 0)
                        br = "0.0";
                    final String newBaseRate = br;

                    double p = price.length() > 0 ? globals.parseAmount(price) : 0.0;

                    boolean pmOK = true;
                    if (!newPerMileType.equals("Standard")) {
                        pmOK = false;
                        if (newPerMile.length() > 0 && globals.parseAmount(newPerMile) > 0.0)
                            pmOK = true;
                    }

                    // Apply checks the price and per-mile amount only; the minimum fields are sent
                    // as entered.
                    if (!pmOK || price.length() == 0 || !(p > 0.0)) {
                        String error = "Invalid price!";
                        if (!pmOK)
                            error = "Invalid PER MILE amount";
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT);
                        ViewGroup group = (ViewGroup) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(30.0F);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    // Locks the form at once; the redraw at the end then sets the final look from
                    // the state flags.
                    holder.buttonApply.setBackgroundColor(0xff00f000);
                    holder.buttonApply.setText("Applied!");
                    holder.buttonApply.setEnabled(false);
                    holder.newPrice.setEnabled(false);
                    holder.spinnerDuration.setEnabled(false);
                    holder.spinnerPayType.setEnabled(false);
                    holder.spinnerETA.setEnabled(false);

                    String cmd = listItems.get(0).toString();
                    JSONObject jObject = globals.GetJsonObject(cmd);

                    try {
                        HashMap<String, Object> states = jobInterface.GetStates();
                        HashMap<String, Object> myState = new HashMap<>();
                        HashMap<String, Object> gState = new HashMap<>();
                        if (states.containsKey(offerID)) {
                            gState = (HashMap<String, Object>) states.get(offerID);
                            if (gState.containsKey(from))
                                myState = (HashMap<String, Object>) gState.get(from);
                        }

                        boolean appliedbefore = false;
                        if (myState.containsKey("appliedbefore"))
                            appliedbefore = true;

                        JSONObject jo = new JSONObject();
                        jSpecs.put("price", price);     // ADD MY PRICE
                        jSpecs.put("priceType", priceType);
                        jSpecs.put("period", duration);
                        jSpecs.put("eta", ETA);
                        jSpecs.put("perMileType", newPerMileType);
                        jSpecs.put("perMile", newPerMile);
                        jSpecs.put("baseRate", newBaseRate);
                        jSpecs.put("MinMileType", newMinMileType);
                        jSpecs.put("MinTimeType", newMinTimeType);
                        jSpecs.put("MinTime", newMinTime);
                        jSpecs.put("MinMile", newMinMile);

                        jObject.put("specs", jSpecs);

                        jo.put("cmd", "ApplyForJob");
                        jo.put("from", globals.userID);

                        // A repeat application becomes a NewOffer with a random changeID, and the
                        // "sending" flag and the pre-edit item string are stored. A timer is
                        // started by the host's JobOfferList with offerID, sender and changeID.
                        if (appliedbefore) {
                            jo.put("cmd", "NewOffer");
                            String changeID = UUID.randomUUID().toString();
                            myState.put("changeID", changeID);
                            myState.put("sending","true");
                            myState.put("json", cmd);
                            jo.put("changeID", changeID);
                            JobOfferList jobList = (JobOfferList) jobInterface.GetJList();
                            CountDownTimer timer = jobList.StartATimer(offerID,from,changeID);
                            myState.put("timer", timer);
                            holder.buttonApply.setText("Sending...");
                        } else {
                            // A first application only marks the offer pending; GetOfferDetails
                            // removes this flag when the reply arrives.
                            myState.put("pending", "true");
                        }
                        // Set in both cases, so the next Apply becomes a NewOffer and the chat
                        // input stays enabled on later renders.
                        myState.put("appliedbefore", "true");
                        gState.put(from, myState);
                        states.put(offerID, gState);

                        jo.put("to", from);
                        jo.put("specs", jSpecs);      // add the offer price duration
                        globals.fillInGPS(jo);
                        String strcmd = jo.toString();
                        // Unlike New Offer, Apply adds fillInGPS data to the command before
                        // sending.
                        globals.ServiceSendToSocket(strcmd);

                        // can chat immediately
                        holder.editChatInput.setEnabled(true);     // allow

                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Applied - waiting for response", Toast.LENGTH_SHORT);
                        ViewGroup group = (ViewGroup) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(30.0F);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // Remove-then-add keeps listItems at one entry. rootList is written at
                        // rootIndex, which must point at this offer's entry.
                        listItems.remove(0);    // remove it
                        listItems.add(jObject.toString());      // add in change
                        globals.rootList.set(globals.rootIndex, jObject.toString());

                        // The redraw attaches new listeners that capture the just-sent values as
                        // the new stored offer.
                        UpdateDetails();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // New Offer (reviewer side): needs a positive price, a valid per-mile amount and at
            // least one changed field. It always marks the offer as sending with a new changeID
            // and timer, then sends NewOffer and redraws.
            holder.buttonNewOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (globals.connected == 0) {
                        ShowErrorDialog();
                        return;
                    }

                    String Newprice = holder.newPrice.getText().toString().trim();
                    String NewpriceType = (String) holder.spinnerPayType.getSelectedItem();
                    String Newduration = (String) holder.spinnerDuration.getSelectedItem();
                    String NewETA = (String) holder.spinnerETA.getSelectedItem();
                    String newPerMile = holder.newPerMile.getText().toString().trim();
                    String newPerMileType = (String) holder.spinnerPerMile.getSelectedItem();
                    String newMinMileType = (String) holder.spinnerMinMile.getSelectedItem();
                    String newMinTimeType = (String) holder.spinnerMinTime.getSelectedItem();
                    String newMinMile = holder.EditMinMiles.getText().toString().trim();
                    String newMinTime = holder.EditMinTime.getText().toString().trim();
                    String br = holder.editBaseRate.getText().toString().trim();

                    if (br.length() == 0)
                        br = "0.0";
                    final String newBaseRate = br;

                    double p = Newprice.length() > 0 ? globals.parseAmount(Newprice) : 0.0;

                    if (Newprice.length() == 0 || !(p > 0.0)) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Invalid price!!", Toast.LENGTH_SHORT);
                        ViewGroup group = (ViewGroup) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(30.0F);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    boolean permileOK = true;
                    if (!newPerMileType.equals("Standard")) {
                        permileOK = false;
                        if (newPerMile.length() > 0 && globals.parseAmount(newPerMile) > 0.0)
                            permileOK = true;
                    }

                    boolean newOffer = false;
                    if (!Newduration.equals(duration) ||
                            !Newprice.equals(price) ||
                            !NewETA.equals(ETA) ||
                            !NewpriceType.equals(priceType) ||
                            !newPerMile.equals(perMile) ||
                            !newMinMileType.equals(MinMileType) ||
                            !newMinTimeType.equals(MinTimeType) ||
                            !newMinMile.equals(MinMile) ||
                            !newMinTime.equals(MinTime) ||
                            !newBaseRate.equals(baseRate) ||
                            !newPerMileType.equals(perMileType))
                        newOffer = true;  // something changed

                    // Both an unchanged offer and a bad per-mile amount stop the send; the
                    // per-mile message takes priority.
                    if (!newOffer || !permileOK) {
                        String error = "Nothing changed, please select HIRE button instead";
                        if (!permileOK)
                            error = "Invalid PER MILE amount";
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT);
                        ViewGroup group = (ViewGroup) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(30.0F);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    // add to offer
                    String cmd = listItems.get(0).toString();
                    JSONObject jObject = globals.GetJsonObject(cmd);
                    JSONObject jo = new JSONObject();

                    try {

                        jSpecs.put("price", Newprice);   // what I said will work
                        jSpecs.put("priceType", NewpriceType);
                        jSpecs.put("period", Newduration);
                        jSpecs.put("eta", NewETA);
                        jSpecs.put("perMileType", newPerMileType);
                        jSpecs.put("perMile", newPerMile);
                        jSpecs.put("baseRate", newBaseRate);
                        jSpecs.put("MinMileType", newMinMileType);
                        jSpecs.put("MinTimeType", newMinTimeType);
                        jSpecs.put("MinTime", newMinTime);
                        jSpecs.put("MinMile", newMinMile);

                        jObject.put("specs", jSpecs);  // new price, duration, eta

                        HashMap<String, Object> states = jobInterface.GetStates();
                        HashMap<String, Object> myState = new HashMap<>();
                        HashMap<String, Object> gState = new HashMap<>();
                        if (states.containsKey(offerID)) {
                            gState = (HashMap<String, Object>) states.get(offerID);
                            if (gState.containsKey(from))
                                myState = (HashMap<String, Object>) gState.get(from);
                        }
                        // The changeID links this request, its stored state and the timer started
                        // by JobOfferList.
                        String changeID = UUID.randomUUID().toString();
                        myState.put("changeID", changeID);
                        myState.put("sending","true");
                        // json keeps the item as it was before this edit.
                        myState.put("json", cmd);
                        JobOfferList jobList = (JobOfferList) jobInterface.GetJList();
                        CountDownTimer timer = jobList.StartATimer(offerID,from,changeID);
                        myState.put("timer",timer);
                        gState.put(from, myState);
                        states.put(offerID, gState);

                        holder.buttonHire.setText("Sending...");

                        jo.put("changeID", changeID);
                        jo.put("cmd", "NewOffer");
                        jo.put("to", from);
                        jo.put("from", globals.userID);
                        jo.put("specs", jSpecs);
                        // This command carries no fillInGPS data, unlike Hire and Apply.
                        String strcmd = jo.toString();
                        globals.ServiceSendToSocket(strcmd);

                        listItems.remove(0);    // remove it
                        listItems.add(jObject.toString());      // add in change
                        // Same single-entry swap as Apply; rootIndex must refer to this offer.
                        globals.rootList.set(globals.rootIndex, jObject.toString());

                        UpdateDetails();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void OnResume()
    {
        globals.Log("jobapp","APPLY FOR JOB DETAIL-------------->>>>>>>>>>On RESUME ");
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        globals.Log("jobapp","APPLY FOR JOB DETAIL ----------------->>OnStop ....");
    }

    @Override
    public void onPause()
    {
        globals.Log("jobapp","APPLY FOR JOB DETAIL ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
    }

    /**
     * Clears globals.selectedOfferID so the shared singleton no longer points at the offer this
     * screen showed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        globals.selectedOfferID = null;
        globals.Log("jobapp","APPLY JOB DETAILS DESTROY");
        globals.Log("jobapp","APPLY JOB DETAILS DESTROY");
        globals.Log("jobapp","APPLY JOB DETAILS DESTROY");
        globals.Log("jobapp","APPLY JOB DETAILS DESTROY");
        globals.Log("jobapp","APPLY JOB DETAILS DESTROY");
        globals.Log("jobapp","APPLY JOB DETAILS DESTROY");

        if (mapFragment != null)
        {
            getFragmentManager().beginTransaction()
                    .remove(mapFragment).commit();
        }
    }

    /**
     * Plain holder of widget references bound once in onCreateView. Its private fields are
     * reachable from the outer fragment because it is a nested class.
     */
    class ViewHolder {
        private int id;
        /**
         * WebView for the HTML info card built in UpdateDetails.
         */
        private WebView ivMovieIcon;
        private WebView webViewChat;
        /**
         * WebView for the gallery image that ShowImage loads.
         */
        private WebView webViewImages;

        private TextView name;
        private TextView time;
        private TextView rating;
        private TextView ratingSafety;
        private Button buttonApply;
        private Button buttonHire;
        private Button buttonNewOffer;
        private Button buttonNext;
        private Button buttonPrev;
        private Spinner spinnerPayType;
        private Spinner spinnerPerMile;
        private Spinner spinnerMinTime;
        private Spinner spinnerMinMile;

        private EditText editBaseRate;

        private Spinner spinnerDuration;
        private Spinner spinnerETA;
        private EditText newPrice;

        private TextView textViewCurrency;
        private EditText EditMinTime;
        private EditText EditMinMiles;
        private EditText newPerMile;
        /**
         * Section for the per-mile fields; shown only for the per-hour pay type.
         */
        private View perMilePayout;
        private View minMileLayout;
        private View minTimeLayout;
        private View rateLayout;
        private View baseRateLayout;
        private View chatLayout;

        private Button buttonApplyDefault;
        private Button buttonHome;
        private Button buttonBook;

        /**
         * Centres the map on the current entry's marker at zoom 15.
         */
        private ImageButton buttonShowOnMap;

        /**
         * Star bars for the rating and safety scores, capped at 5 when set.
         */
        private RatingBar seekBar;
        private RatingBar seekBarSafety;
        private EditText editChatInput;

        private View maxHoursLayout;

        /**
         * Adapters for the spinners; their item order must match the position switches in
         * UpdateDetails.
         */
        private ArrayAdapter<String> adapterDuration;
        private ArrayAdapter<String> adapterETA;
        private ArrayAdapter<String> adapterPerMile;
        private ArrayAdapter<String> adapterPay;
        private ArrayAdapter<String> adapterMinTime;
        private ArrayAdapter<String> adapterMinMile;
    }
}
