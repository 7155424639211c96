/*
 * Runs the app's main screen: a map with the user's and contacts' positions, a drawer menu of
 * contacts and jobs, and a slide-up chat panel. A broadcast receiver takes JSON events from the
 * background service and, by event name, rebuilds the menus and markers, reloads the chat page,
 * opens job screens or sets up a voice stream. Startup is a chain of gates in
 * checkNextStartUpStep: permissions, disclaimer, service start, login, then pending events. Each
 * gate's completion (permission result, activity result codes 20 and 1, the service's "ready"
 * event) re-enters the chain. State is shared through the Globals singleton: the selected contact,
 * chat lists keyed by user id, markers keyed by user id or marker name, and the four drawer
 * submenus. RefreshUI refills that state and SetNewChatBuddy reads it. Outgoing actions (chat,
 * canned text, attachment links, rings, payment queries) are JSON commands passed to
 * globals.ServiceSendToSocket.
 */
package com.weltanor.app.ninjaworkers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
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
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the map-ready callback, the client interface registered with globals in
 * StartEverything, and the callback that UploadToServerHTTP reports to through UploadCompleted.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, Globals.CallToMyClient, GoogleMap.OnCameraMoveStartedListener, Globals.CallBackUploadCompleted, ResultCallback<Status> {
    /**
     * Progress dialog shown while the service starts; checkNextStartUpStep creates it, and while
     * it is non-null the service is not started again; the login and final steps dismiss it and
     * set it back to null.
     */
    ProgressDialog pd;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    SlidingUpPanelLayout mLayout;
    TextView textChattingWith;
    EditText editChatInput;
    View dragView;
    Spinner spinnerAddress;
    /**
     * The user's own "Me" marker; RefreshUI sets it to null after map.clear() removes every
     * marker, so setMyMarkerPosition adds a fresh one on the next position event.
     */
    Marker myMarker;
    Handler handler;
    /**
     * Main-looper handler created in onCreate; the receiver posts marker moves through it so map
     * calls run on the UI thread.
     */
    Handler UIhandler;
    int colorNormal;
    int colorNormalManage;
    int colorNotify;
    TextView editTextAddress;
    WebView webViewChatOutput;
    ImageButton buttonSlideDown;
    ImageButton buttonSlideUp;
    ImageButton buttonMessages;
    ImageButton buttonAttach;
    ImageButton buttonCall;
    ImageButton buttonLocate;
    ImageButton buttonNavigate;
    ImageView newNotification;
    FloatingActionMenu floatMenuMenu;
    FloatingActionButton floatMenu;
    FloatingActionButton floatManage;
    FloatingActionButton floatNotify;
    FloatingActionButton floatHire;
    FloatingActionButton floatCenterMap;
    FloatingActionButton floatBook;
    MediaPlayer mpRing;
    NotificationCompat.Builder notify;
    /**
     * Attachment markup picked in onActivityResult and filled with the download link;
     * UploadCompleted reads it when the upload finishes, so it carries the latest attachment's
     * HTML across the upload.
     */
    String html = null;
    /**
     * Display name and id of the open chat contact, copied from globals by SetNewChatBuddy; chat,
     * ring and IP-info commands use chattingWithID as the recipient.
     */
    String chattingWith = null;
    String chattingWithID = null;
    /**
     * Zoom level used for every camera animation except ShowMeOnMap; set to 15 in onCreate, then
     * kept in step with the map by the camera-move listener added in onMapReady.
     */
    float dzoom = -1;
    /**
     * Ring debounce: doRing sets it false and a task posted 5000 ms later sets it back, so
     * repeated taps send one Ring command per five seconds.
     */
    boolean okToRing = true;
    /**
     * Last address-spinner index passed to setSpinner; onCreate sets -1 so that SetNewChatBuddy
     * picks a default (0 or 1) the first time it shows the spinner.
     */
    int spinnerSelection = 0;

    /**
     * Request code for the permission batch in checkNextStartUpStep, matched in
     * onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST = 0;

    /**
     * Attachment request codes 10 to 16 all go to one upload branch in onActivityResult; they must
     * stay distinct from the other codes used here: 1 login, 2 manage jobs, 20 disclaimer, 98
     * call, 99 navigation.
     */
    public final int RESULT_LOAD_IMAGE = 10;
    public final int RESULT_CAPTURE_IMAGE = 11;

    public final int RESULT_LOAD_VIDEO = 12;
    public final int RESULT_CAPTURE_VIDEO = 13;

    public final int RESULT_LOAD_AUDIO = 14;
    public final int RESULT_CAPTURE_AUDIO = 15;

    public final int RESULT_LOAD_FILE = 16;

    /**
     * Process-wide singleton holding the session, map, markers, menus and chat history that this
     * activity reads and writes.
     */
    public Globals globals = Globals.getInstance();
    boolean tickEnabled = true;
    /**
     * Guard that makes register() idempotent; unregister() clears it.
     */
    boolean registered=false;
    boolean stayRegistered=false;

    /**
     * Receives service broadcasts with action "to.activity". The extra "datafromSvc" is a JSON
     * text whose "event" names the event and whose "data" is a further JSON text.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("datafromSvc");
            JSONObject jo = globals.GetJsonObject(result);
            // A payload that does not parse as JSON is ignored.
            if (jo == null) {
                return;
            }

            String event = globals.GetJSONString(jo, "event");
            String json = globals.GetJSONString(jo, "data");
            String user_id = "";
            String boss_id = "";
            String rate_mode = "";
            JSONObject objProfile = null;

            // Pulls out who the event concerns. A top-level "user_id" overrides the profile's one.
            // rate_mode stays "" when there is no profile and defaults to "Flat" when the profile
            // lacks RATE_MODE. Example: data
            // {"profile":{"user_id":"7","RATE_MODE":"Commission"},"boss_id":"3"} gives user_id
            // "7", boss_id "3", rate_mode "Commission".
            if (json != null) {
                JSONObject obj = globals.GetJsonObject(json);
                if (obj != null) {
                    if (obj.has("profile")) {
                        try {
                            objProfile = obj.getJSONObject("profile");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (objProfile != null) {
                            user_id = globals.GetJSONString(objProfile, "user_id", "");
                            rate_mode = globals.GetJSONString(objProfile, "RATE_MODE", "Flat");

                        }
                    }
                    if (obj.has("user_id")) {
                        user_id = globals.GetJSONString(obj, "user_id", "");
                    }
                    if (obj.has("boss_id")) {
                        boss_id = globals.GetJSONString(obj, "boss_id", "");
                    }
                }
            }

            // The service finished starting, so the startup chain moves on to its next gate (login
            // or pending events).
            if (event.equals("ready")) {
                stayRegistered=false;
                globals.Log("applog", "SERVICE READY EVENT");
                checkNextStartUpStep();
            } else if (event.equals("pingOther")) {
                globals.Log("applog", "MAIN:ping Other");
                updateMarkersOnMap();
            } else if (event.equals("NewJob")) {
                RefreshUI();
                globals.ServiceSendMissedMessages();
            } else if (event.equals("Employ")) {
                globals.Log("applog", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                Intent apply = new Intent(globals.MainContext, ApplyForJob.class);
                apply.putExtra("data", jo.toString());
                startActivity(apply);
            } else if (event.equals("Chat")) {
                globals.Log("applog", "MAIN:GOT CHAT:" + globals.selectedUserName);
                String to;
                try {
                    to = globals.selectedUserProfile.getString("user_id");
                    globals.setUserObjects(globals.selectedUserMenu);
                    if (to.equals(globals.selectedUserID)) {
                        ArrayList<Object> chat = new ArrayList<>();
                        if (globals.chat.containsKey(to)) {
                            chat = (ArrayList<Object>) globals.chat.get(to);
                        }

                        // chatPage.html is a template whose {CHATCONTENT} marker is replaced by
                        // the expanded chat list, then loaded with no base URL.
                        String total = globals.readStringFile(getApplicationContext(), "chatPage.html");
                        total = total.replace("{CHATCONTENT}", globals.expandChat(chat));
                        webViewChatOutput.loadDataWithBaseURL(null, total, "text/html", "utf-8", null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (event.equals("GetIPInfoRes")) {
                globals.Log("applog", "MAIN:GetPhoneInfoRes");
                JSONObject jo2 = globals.GetJsonObject(json);
                String ip = globals.GetJSONString(jo2, "ip");
                String port = globals.GetJSONString(jo2, "port");

                try {
                    InetAddress in = InetAddress.getByName(ip);
                    globals.audioStream.associate(in, Integer.parseInt(port));
                    globals.audioStream.join(globals.audioGroup);

                    AudioManager Audio = (AudioManager) getSystemService(MainActivity.AUDIO_SERVICE);
                    Audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    Audio.setSpeakerphoneOn(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (event.equals("pingOther2")) {

            } else if (event.equals("MyNewPosition")) {
                // Position events may arrive off the UI thread, so the marker move is posted to
                // the main looper; nothing moves until a location is known.
                UIhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (globals.lastLocation != null) {
                            LatLng gp = new LatLng(globals.lastLocation.getLatitude(), globals.lastLocation.getLongitude());
                            setMyMarkerPosition(gp);
                        }
                    }
                });
            } else if (event.equals("JobConfirmed")) {
                // The terms alert appears only when this user is the worker or the boss of a job
                // paid in "Commission" mode.
                RefreshUI();
                if ((user_id.equals(globals.userID) ||
                        boss_id.equals(globals.userID)) && rate_mode.equals("Commission")) {
                    HiredAlert("You are to make or accept payments by using this app only.\n\nNO CASH OR PAYMENTS OUTSIDE THIS APP SHOULD BE MADE OR ACCEPTED");
                }
            } else {
                // Every other event rebuilds the menus, then may open a screen. The running flags
                // are set before each launch, so later events do not stack a second copy while the
                // flag stays set.
                RefreshUI();

                if ((event.equals("JobGiveRating") ||
                        event.equals("JobPaymentToPay") ||
                        event.equals("JobPaymentToCollect") ||
                        event.equals("JobPartialPaymentRequested")) &&
                                !globals.notifications_running) {
                    globals.notifications_running = true;
                    Intent notifyIntent = new Intent(globals.MainContext, ShowNotifications.class);
                    startActivity(notifyIntent);
                }

                // Job-state events open a screen only when this user is the worker or boss named
                // in the event.
                if (user_id.equals(globals.userID) || boss_id.equals(globals.userID)) {
                    if ((event.equals("WaitingWorkerConfirm") ||
                            event.equals("WaitingEmployerConfirm") ||
                            event.equals("JobCancelRequest") ||
                            event.equals("JobConfirmed") ||
                            event.equals("JobCompleteRequest")) && !globals.manage_jobs_running) {
                        globals.manage_jobs_running = true;
                        Intent manageIntent = new Intent(globals.MainContext, ManageJobs.class);
                        // Request code 2 has no case in onActivityResult's switch, so the result
                        // only passes through its URI logging.
                        startActivityForResult(manageIntent, 2);
                    }

                    if ((event.equals("JobCancelled") || event.equals("JobCompleted")) && !globals.notifications_running) {
                        globals.notifications_running = true;
                        Intent notifyIntent = new Intent(globals.MainContext, ShowNotifications.class);
                        startActivity(notifyIntent);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stayRegistered=true;
        // Ring sound player, released in onDestroy.
        mpRing = MediaPlayer.create(this, R.raw.ring);
        // Default zoom until onMapReady reads the real camera zoom.
        dzoom = 15;
        // Lets the layout draw under the system bars while keeping a stable layout when the bars
        // change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>> onCreate<<<<<<<<<<<<<,----------------------");

        colorNotify = Color.parseColor("#ff1100");
        colorNormal = Color.parseColor("#ff99cc00");
        colorNormalManage = Color.parseColor("#ff00ddff");
        // -1 marks that no address choice has been made yet; see SetNewChatBuddy.
        spinnerSelection = -1;

        // Auto-cancel makes a notification built from this builder close when tapped.
        notify = new NotificationCompat.Builder(this);
        notify.setAutoCancel(true);

        setContentView(R.layout.activity_main);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then globals.map is null, which every map
        // method here checks.
        mapFragment.getMapAsync(this);

        // Other screens and this class's own intents use globals.MainContext as their context, so
        // it must point at this activity before any of them run.
        globals.MainContext = this;
        UIhandler = new Handler(getApplication().getMainLooper());
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.shitstuff);

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The panel anchors at 65% of the height and starts collapsed. Touch is disabled, so only
        // the slide buttons, raisePanel and the back key move it.
        if (mLayout != null) {
            mLayout.setAnchorPoint(.65f);
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            mLayout.setTouchEnabled(false);
        }

        spinnerAddress = (Spinner) findViewById(R.id.spinnerAddress);
        {
            // Initial address spinner entries from a resource array; RefreshUI and SetNewChatBuddy
            // later swap in their own adapters.
            ArrayAdapter<String> adapterAddress = new ArrayAdapter<>(this, R.layout.my_spinner, getResources().getStringArray(R.array.ShowLocation));
            adapterAddress.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAddress.setAdapter(adapterAddress);
        }

        editChatInput = (EditText) findViewById(R.id.editChatInput);
        editTextAddress = (TextView) findViewById(R.id.editTextAddress);
        webViewChatOutput = (WebView) findViewById(R.id.textChatOutput);
        textChattingWith = (TextView) findViewById(R.id.textViewChattingWith);
        buttonAttach = (ImageButton) findViewById(R.id.buttonAttach);
        buttonMessages = (ImageButton) findViewById(R.id.buttonCannedText);
        buttonCall = (ImageButton) findViewById(R.id.buttonPhone);
        buttonSlideUp = (ImageButton) findViewById(R.id.buttonSlideUp);
        buttonSlideDown = (ImageButton) findViewById(R.id.buttonSlideDown);
        buttonLocate = (ImageButton) findViewById(R.id.imageButtonLocate);
        buttonNavigate = (ImageButton) findViewById(R.id.buttonNavigate);
        floatMenuMenu = (FloatingActionMenu) findViewById(R.id.floatingActionMenu);


        // Chat output is HTML with zoom, scroll bars and JavaScript enabled.
        webViewChatOutput.getSettings().setBuiltInZoomControls(true);
        webViewChatOutput.getSettings().setDisplayZoomControls(true);
        webViewChatOutput.getSettings().setSupportZoom(true);
        webViewChatOutput.getSettings().setJavaScriptEnabled(true);
        webViewChatOutput.setVerticalScrollBarEnabled(true);
        webViewChatOutput.setHorizontalScrollBarEnabled(true);

        floatMenu = (FloatingActionButton) findViewById(R.id.fabMenu);
        floatManage = (FloatingActionButton) findViewById(R.id.fabManage);
        floatNotify = (FloatingActionButton) findViewById(R.id.fabNotifications);
        floatHire = (FloatingActionButton) findViewById(R.id.fabHire);
        floatCenterMap = (FloatingActionButton) findViewById(R.id.fabCenterMap);
        floatBook = (FloatingActionButton) findViewById(R.id.fabSchedule);

        // The four submenus are stored in globals so RefreshUI can clear and refill them; the
        // order they are added sets their order in the drawer.
        Menu menu = navigationView.getMenu();
        globals.menuClients = menu.addSubMenu("Clients");
        globals.menuWorkers = menu.addSubMenu("Workers");
        globals.menuFleet = menu.addSubMenu("Fleet");
        globals.menuBoss = menu.addSubMenu("Fleet Boss");

        // Each tap raises the panel one step: collapsed to anchored, anchored to expanded.
        buttonSlideUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SlidingUpPanelLayout.PanelState state = mLayout.getPanelState();
                if (state == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                }
            }
        });

        // Each tap lowers the panel one step; the keyboard is hidden when it reaches collapsed.
        buttonSlideDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SlidingUpPanelLayout.PanelState state = mLayout.getPanelState();
                if (state == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    HideKeyboard();
                } else if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                }
            }
        });

        buttonAttach.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                attach();
            }
        });

        buttonMessages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowCannedMessages();
            }
        });

        buttonCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                makeCall();
            }
        });

        buttonLocate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                locate();
            }
        });

        buttonNavigate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                navigate();
            }
        });

        floatMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        floatManage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(globals.MainContext, ManageJobs.class);
                startActivityForResult(intent, 2);
            }
        });

        floatNotify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(globals.MainContext, ShowNotifications.class);
                startActivity(intent);
            }
        });

        floatHire.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(globals.MainContext, Employ.class);
                startActivity(intent);
            }
        });

        floatCenterMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowMeOnMap();
            }
        });

        // Booking opens only when the current menu selection resolves to a user object.
        floatBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                globals.setUserObjects(globals.selectedUserMenu);
                if (globals.selectedUserObject != null) {
                    ShowCalendar(globals.userID, globals.selectedUserID, globals.selectedUserName);
                }
            }
        });

        // Only the keyboard's Done action sends; for any other action, or when nothing is sent,
        // handled stays false so the default editor handling still runs.
        editChatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                globals.Log("applog", "------------------================>>>>>>>>>>>>>>>>CLICKED ACTION");

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // With no server link the text stays in the box and a warning shows.
                    if (globals.connected == 0) {
                        ShowErrorDialog();
                        return handled;
                    }

                    globals.Log("applog", "------------------================>>>>>>>>>>>>>>>>CLICKED ACTION DONE:" + globals.selectedUserName);
                    globals.setUserObjects(globals.selectedUserMenu);
                    if (globals.selectedUserObject != null) {
                        globals.Log("applog", "------------------================>>>>>>>>>>>>>>>>CLICKED ACTION 1");
                        // Whitespace-only or input that cleaning reduces to nothing is not sent
                        // and the field keeps its text.
                        String ci = editChatInput.getText().toString().trim();
                        ci = globals.cleanString(ci);
                        if (ci != null && ci.length() > 0) {
                            try {
                                globals.Log("applog", "------------------================>>>>>>>>>>>>>>>>CLICKED ACTION 2:" + ci);
                                editChatInput.setText("");

                                ArrayList<Object> chat = new ArrayList<>();
                                // The message goes to chattingWithID, the contact chosen in
                                // SetNewChatBuddy, and the chat list is keyed by the same id.
                                String to = chattingWithID;

                                // -- save chat
                                if (globals.chat.containsKey(to)) {
                                    chat = (ArrayList<Object>) globals.chat.get(to);
                                }

                                String me = globals.readStringFile(getApplicationContext(), "chatItemME.html");
                                // chatItemME.html is a bubble template with {CHATCONTENT} and
                                // {NAME} markers.
                                me = me.replace("{CHATCONTENT}", ci);
                                me = me.replace("{NAME}", "Me");

                                // The newest bubble goes to index 0 and a spacer is appended at
                                // the end, so the list grows by two per message. Example: after
                                // two messages it is [msg2, msg1, spacer, spacer].
                                chat.add(0, me);
                                chat.add("<br><br><br><br>");
                                // Storing the list again is needed when it was newly created for a
                                // contact with no history yet.
                                globals.chat.put(to, chat);

                                String total = globals.readStringFile(getApplicationContext(), "chatPage.html");
                                total = total.replace("{CHATCONTENT}", globals.expandChat(chat));

                                globals.Log("applog", "chat total:" + total);
                                webViewChatOutput.loadDataWithBaseURL(null, total, "text/html", "utf-8", null);

                                // -- SEND TO SERVICE

                                JSONObject jo = new JSONObject();
                                // Chat command sent to the server: cmd "Chat", sender and
                                // recipient ids, mode "pm", the job_id when the selected user
                                // object has one, and the text.
                                jo.put("cmd", "Chat");
                                jo.put("from", globals.userID);
                                jo.put("to", to);
                                jo.put("mode", "pm");

                                if (globals.selectedUserObject.has("job_id")) {
                                    jo.put("job_id", globals.selectedUserObject.getString("job_id"));
                                }
                                jo.put("text", ci);
                                globals.ServiceSendToSocket(jo.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            globals.Log("applog", "------------------================>>>>>>>>>>>>>>>>CLICKED DONE");
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });

        spinnerAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection change re-centres the map on the chosen address via setSpinner.
                setSpinner(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // The item title decides the action. Fixed titles open screens; any other title is
                // taken as a contact entry such as "3. Bob (Hired) #42" and becomes the chat
                // contact. Returning false leaves the item unchecked.
                drawerLayout.closeDrawers();
                String newUser = menuItem.toString().trim();
                if (newUser.length() > 0) {
                    if (newUser.equals("Help")) {
                        String uri = String.format(Locale.ENGLISH, "http://www.app.example/help");
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                    } else if (newUser.equals("Settings")) {
                        startActivity(new Intent(globals.MainContext, Setup.class));
                    } else if (newUser.equals("Favorites")) {
                        startActivity(new Intent(globals.MainContext, ManageFavs.class));
                    } else if (newUser.equals("Re-Hire")) {
                        startActivity(new Intent(globals.MainContext, ReHire.class));
                    } else if (newUser.equals("My Bookings")) {
                        // An empty target id opens the calendar for the user's own bookings.
                        ShowCalendar(globals.userID, "", globals.username);
                    } else if (newUser.equals("Show Open Payments")) {
                        ShowOpenPayments();
                    } else {
                        SetNewChatBuddy(newUser);
                    }
                }
                return false;
            }
        });

        // Booking stays disabled until SetNewChatBuddy enables it for a contact whose job allows
        // it.
        floatBook.setEnabled(false);
        floatBook.setLabelText("Booking");

        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>>  MAIN   OUT<<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>>  MAIN   OUT <<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>>  MAIN   OUT <<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>>  MAIN   OUT <<<<<<<<<<<<<,----------------------");
        globals.Log("applog", "----------------------------->>>>>>>>>>>>>>>>>>>>>  MAIN   OUT <<<<<<<<<<<<<,----------------------");
    }

    /**
     * Opens the calendar with the caller's id, the other party's id (possibly empty) and a title.
     */
    public void ShowCalendar(String mine, String target, String title) {
        Intent intent = new Intent(this, CalenderActivity.class);
        intent.putExtra("userid", mine);
        intent.putExtra("targetid", target);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Clears local notifications, then asks the server for open payments; it is refused with a
     * warning while disconnected.
     */
    public void ShowOpenPayments() {
        if (globals.connected == 0) {
            ShowErrorDialog();
            return;
        }
        try {
            globals.clearNotifications();
            JSONObject ary = new JSONObject();
            ary.put("cmd", "ShowOpenPayments");
            ary.put("from", globals.userID);
            String res = ary.toString();
            globals.ServiceSendToSocket(res);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs the map, the own marker and a last location; otherwise it does nothing. It zooms to a
     * fixed 15 rather than dzoom and sets autoCenterMapOnMe, which SetNewChatBuddy clears.
     */
    public void ShowMeOnMap() {
        if (globals.map == null) {
            return;
        }

        if (myMarker == null) {
            return;
        }

        if (globals.lastLocation == null) {
            return;
        }

        LatLng gp = new LatLng(globals.lastLocation.getLatitude(), globals.lastLocation.getLongitude());
        myMarker.getPosition();

        CameraUpdate location = CameraUpdateFactory.newLatLngZoom(gp, 15);
        globals.map.animateCamera(location);
        globals.autoCenterMapOnMe = true;
        myMarker.showInfoWindow();
    }

    /**
     * First resolves the result URI. Pickers return it as the intent data. The ringtone picker
     * used for audio returns it in EXTRA_RINGTONE_PICKED_URI, so that extra is tried when the data
     * is null.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String mediaType = null;
        Uri uri = null;

        globals.Log("applog", "--------------------->>>>>>>>>>>>>>>>>>>>>>>..onActivityResult data=" + data + " result=" + resultCode + " code=" + requestCode);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                uri = data.getData();
                globals.Log("applog", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult uri1=" + uri);
                if (uri == null) {
                    try {
                        uri = (Uri) data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    } catch (Exception ex) {
                        globals.Log("applog", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.Exception getting uri");
                    }
                    globals.Log("applog", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult  uri2=" + uri);
                }
            } else {
                globals.Log("applog", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult data=NULL!!!");
            }
        }

        switch (requestCode) {
            // Login succeeded: register as globals' client, then process pending jobs and events.
            case 1:
                if (resultCode == RESULT_OK) {
                    StartEverything();
                    checkForMissedJobsAndEvents();
                }
                break;
            case RESULT_LOAD_IMAGE:
            case RESULT_CAPTURE_IMAGE:
            case RESULT_LOAD_VIDEO:
            case RESULT_CAPTURE_VIDEO:
            case RESULT_LOAD_AUDIO:
            case RESULT_CAPTURE_AUDIO:
            case RESULT_LOAD_FILE:

                globals.Log("applog", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult fileCaptre=" + globals.fileCapture);
                // In each case the link form is the value left in html, so every attachment kind
                // appears in chat as an "attachment" hyperlink. {MEDIATYPE} is replaced only where
                // a template contains it.
                switch (requestCode) {
                    case RESULT_LOAD_IMAGE:
                        mediaType = "image";
                        html = "<img src='{MEDIA}'/>";
                        html = "<a href='{MEDIA}'>attachment</a>";
                        break;
                    case RESULT_CAPTURE_IMAGE:
                        // Camera captures come back through globals.fileCapture rather than the
                        // result intent.
                        uri = globals.fileCapture;
                        mediaType = "image";
                        html = "<img src='{MEDIA}'/>";
                        html = "<a href='{MEDIA}'>attachment</a>";
                        break;
                    case RESULT_LOAD_VIDEO:
                        mediaType = "video";
                        html = "<video src='{MEDIA}' controls type='{MEDIATYPE}'></video>";
                        html = "<a href='{MEDIA}'>attachment</a>";
                        break;
                    case RESULT_CAPTURE_VIDEO:
                        uri = globals.fileCapture;
                        mediaType = "video";
                        html = "<video src='{MEDIA}' controls type='{MEDIATYPE}'></video>";
                        html = "<a href='{MEDIA}'>attachment</a>";
                        break;
                    case RESULT_LOAD_AUDIO:
                        mediaType = "audio";
                        html = "<audio src='{MEDIA}' controls type='{MEDIATYPE}'></audio>";
                        html = "<a href='{MEDIA}'>attachment</a>";
                        break;
                    case RESULT_CAPTURE_AUDIO:
                        mediaType = "audio";
                        html = "<audio src='{MEDIA}' controls type='{MEDIATYPE}'></audio>";
                        html = "<a href='{MEDIA}'>attachment</a>";
                        break;
                    case RESULT_LOAD_FILE:
                        mediaType = "file";
                        html = "<a href='{MEDIA}'>attachment</a>";
                        break;
                }
                globals.Log("applog", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult uri=" + uri + " mediaType=" + mediaType);
                // Needs both a URI and a template. While disconnected it shows the warning and
                // uploads nothing.
                if (uri != null && html != null) {
                    if (globals.connected == 0) {
                        ShowErrorDialog();
                        break;
                    }

                    globals.Log("applog", "------------------->>>>>>>>>>>>>>>>>>>>>>htmlimg=" + html);
                    // The random UUID keeps the server-side file name unique per upload.
                    String serial = UUID.randomUUID().toString();

                    String p = uri.getPath();
                    File f = new File(p);
                    String name = f.getName();
                    // getMimeType returns a file extension, so mime is built as kind plus
                    // extension. Example: a content URI of type image/jpeg yields "jpg", giving
                    // "image/jpg".
                    String ftype = getMimeType(getApplicationContext(), uri);
                    globals.Log("applog", "------------------->>>>>>>>>>>>>>>>>>>>>>p=" + p + " f=" + f + " name=" + name + " ftype=" + ftype);

                    String mime = mediaType + "/" + ftype;
                    String fileName = null;
                    String[] projection = {OpenableColumns.DISPLAY_NAME};
                    // The display name comes from the content resolver. When the query yields no
                    // cursor or no row, fileName stays null and nothing is uploaded.
                    Cursor metaCursor = getApplicationContext().getContentResolver().query(uri, projection, null, null, null);

                    if (metaCursor != null) {
                        try {
                            if (metaCursor.moveToFirst()) {
                                fileName = metaCursor.getString(0);
                            }
                        } finally {
                            metaCursor.close();
                        }
                    }
                    if (fileName != null) {
                        // names without a dot get no extension
                        int dot = fileName.lastIndexOf(".");
                        // Only the part from the last dot is kept. Example: "photo.final.png"
                        // gives ".png" and the name "<userID>-chat-<uuid>.png"; "README" gives no
                        // extension.
                        String extension = dot >= 0 ? fileName.substring(dot) : "";
                        String newFileName = globals.userID + "-chat-" + serial + extension;
                        // The link points at the server's download script with the new file name
                        // as its id; it replaces {MEDIA} before the upload starts.
                        String link = "https://www.app.example/getFile.php?id=" + newFileName;
                        html = html.replace("{MEDIA}", link);
                        html = html.replace("{MEDIATYPE}", mime);

                        // The following upload runs asynchronously with this activity as its
                        // callback; the chat bubble and Chat command are sent only in
                        // UploadCompleted.
                        globals.Log("applog", "------------------->>>>>>>>>>>>>>>>>>>>>>html=" + html);
                        (new UploadToServerHTTP(uri, this, mediaType, newFileName, this)).execute();
                    }
                }

                break;
            case 20:
                if (resultCode == RESULT_OK) {
                    // Disclaimer accepted: OnResume re-registers, refreshes and re-enters the
                    // startup chain, which then moves past the disclaimer gate.
                    OnResume();
                }
                break;
        }
    }

    /**
     * Runs when an upload finishes. It adds the stored html bubble to the selected contact's chat,
     * reloads the page, and sends a Chat command whose "link" field carries the bubble HTML. The
     * newFileName argument is not read.
     */
    public void UploadCompleted(String newFileName) {
        globals.setUserObjects(globals.selectedUserMenu);
        ArrayList<Object> chat = new ArrayList<>();
        // The list is keyed by selectedUserID while the command goes to chattingWithID;
        // SetNewChatBuddy copies one into the other, so they match unless the selection changes
        // during the upload.
        if (globals.chat.containsKey(globals.selectedUserID)) {
            chat = (ArrayList<Object>) globals.chat.get(globals.selectedUserID);
        }

        String me = globals.readStringFile(getApplicationContext(), "chatItemME.html");
        me = me.replace("{CHATCONTENT}", html);
        me = me.replace("{NAME}", "Me");

        chat.add(0, me);
        chat.add("<br><br><br><br>");
        globals.chat.put(globals.selectedUserID, chat);

        String total = globals.readStringFile(getApplicationContext(), "chatPage.html");
        total = total.replace("{CHATCONTENT}", globals.expandChat(chat));
        webViewChatOutput.loadDataWithBaseURL(null, total, "text/html", "utf-8", null);

        // send chat object -------------------
        try {
            JSONObject jo = new JSONObject();
            jo.put("cmd", "Chat");
            jo.put("from", globals.userID);
            jo.put("to", chattingWithID);
            jo.put("mode", "pm");

            if (globals.selectedUserObject.has("job_id")) {
                jo.put("job_id", globals.selectedUserObject.getString("job_id"));
            }

            // The HTML is sent as UTF-8 in URL-safe Base64 with no line breaks, so the link field
            // has no '+', '/' or newline characters.
            String base64 = Base64.encodeToString(html.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
            jo.put("link", base64);

            globals.Log("applog", "------------------================>>>>>>>>>>>>>>>>CLICKED ACTION 3:" + chat);
            globals.ServiceSendToSocket(jo.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Modal warning used by every command path that finds globals.connected at 0.
     */
    public void ShowErrorDialog() {
        (new AlertDialog.Builder(this))
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Despite its name, returns a file extension. Content URIs map their resolver type to an
     * extension; other URIs take the extension from the path.
     */
    public String getMimeType(Context context, Uri uri) {
        String extension;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }

        return extension;
    }

    /**
     * Registers this activity with globals as its client interface.
     */
    public void StartEverything() {
        globals.ClientInterface(this);
        globals.Log("applog", "STARY EVERYTING ..........................");
    }

    /**
     * Raises the panel and offers a spinner of canned texts; Send closes the dialog and stores and
     * sends the chosen text exactly like typed chat.
     */
    public void ShowCannedMessages() {
        raisePanel();

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_send_canned_text, null);
        Button bi = (Button) mView.findViewById(R.id.buttonSend);
        final Spinner spinnerPerMile = (Spinner) mView.findViewById(R.id.spinnerMessages);
        {
            // The canned texts come from a string resource array; the first is preselected.
            ArrayAdapter<String> adapterPerMile = new ArrayAdapter<>(this, R.layout.my_spinner, getResources().getStringArray(R.array.canned_messages));
            adapterPerMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPerMile.setAdapter(adapterPerMile);
        }
        spinnerPerMile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerPerMile.setSelection(0);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();

        bi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog closes before sending; an exception while sending (for example no
                // selected user object) is only logged.
                dialog.cancel();
                try {
                    String ci = (String) spinnerPerMile.getSelectedItem();

                    ArrayList<Object> chat = new ArrayList<>();
                    String to = chattingWithID;

                    // -- save chat
                    if (globals.chat.containsKey(to)) {
                        chat = (ArrayList<Object>) globals.chat.get(to);
                    }

                    String me = globals.readStringFile(getApplicationContext(), "chatItemME.html");
                    me = me.replace("{CHATCONTENT}", ci);
                    me = me.replace("{NAME}", "Me");

                    chat.add(0, me);
                    chat.add("<br><br><br><br>");
                    globals.chat.put(to, chat);

                    String total = globals.readStringFile(getApplicationContext(), "chatPage.html");
                    total = total.replace("{CHATCONTENT}", globals.expandChat(chat));

                    globals.Log("applog", "chat total:" + total);
                    webViewChatOutput.loadDataWithBaseURL(null, total, "text/html", "utf-8", null);

                    // -- SEND TO SERVICE

                    JSONObject jo = new JSONObject();
                    // Same Chat command shape as typed messages, with the canned text as "text".
                    jo.put("cmd", "Chat");
                    jo.put("from", globals.userID);
                    jo.put("to", chattingWithID);
                    jo.put("mode", "pm");

                    if (globals.selectedUserObject.has("job_id")) {
                        jo.put("job_id", globals.selectedUserObject.getString("job_id"));
                    }
                    jo.put("text", ci);
                    globals.ServiceSendToSocket(jo.toString());


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Raises the panel only from collapsed; an anchored or expanded panel is left as it is.
     */
    public void raisePanel() {
        SlidingUpPanelLayout.PanelState state = mLayout.getPanelState();
        if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }
    }

    /**
     * Picker menu for attachments: image and video pick from external media stores, audio uses the
     * ringtone picker, and a file opens a chooser for any openable type. Each choice starts an
     * activity for result with its own request code.
     */
    public void attach() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_pick_attach_type, null);
        Button bi = (Button) mView.findViewById(R.id.buttonImage);
        Button bv = (Button) mView.findViewById(R.id.buttonVideo);
        Button ba = (Button) mView.findViewById(R.id.buttonAudio);
        Button bf = (Button) mView.findViewById(R.id.buttonFile);
        mBuilder.setView(mView);

        final AlertDialog dialog = mBuilder.create();

        bi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doAction(dialog, Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, RESULT_LOAD_IMAGE);
            }
        });

        bv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doAction(dialog, Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, RESULT_LOAD_VIDEO);
            }
        });

        ba.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doAction(dialog, RingtoneManager.ACTION_RINGTONE_PICKER, RESULT_LOAD_AUDIO);
            }
        });

        bf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    // If no app can take the file request, the toast asks for a file manager
                    // instead.
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), RESULT_LOAD_FILE);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Closes the picker dialog first, then starts the picker for the given media store URI.
     */
    private void doAction(AlertDialog dialog, String actionPick, Uri externalContentUri, int code) {
        dialog.cancel();
        Intent gallery = new Intent(actionPick, externalContentUri);
        startActivityForResult(gallery, code);
    }

    /**
     * Same as the other overload but with no data URI, used for the ringtone picker.
     */
    private void doAction(AlertDialog dialog, String actionPick, int code) {
        dialog.cancel();
        Intent gallery = new Intent(actionPick);
        startActivityForResult(gallery, code);
    }

    /**
     * Material alert theme on Lollipop and later, the default theme before it; the OK button only
     * dismisses.
     */
    public void HiredAlert(String message) {
        android.app.AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new android.app.AlertDialog.Builder(this);
        }
        builder.setTitle("TERMS OF USE").setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Walks every interface and returns the raw bytes of the last non-loopback address seen; a
     * later address overwrites earlier ones. This may be a 16-byte IPv6 address, or null when none
     * exists or enumeration fails.
     */
    public byte[] getLocalIPAddress() {
        byte[] ip = null;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ip = inetAddress.getAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.i("SocketException ", ex.toString());
        }
        return ip;
    }

    /**
     * Formats the first four bytes as dotted decimal; "& 0xff" turns each signed byte into 0 to
     * 255. Example: {-64, -88, 1, 5} gives ".192.168.1.5", and substring(1) drops the leading dot.
     * It needs at least four bytes.
     */
    public String BToS(byte[] address) {
        int i;
        int t;
        String addressStr = "";

        for (i = 0; i < 4; i++) {
            t = address[i] & 0xff;
            addressStr += ("." + t);
        }
        return addressStr.substring(1);
    }

    /**
     * Returns the text form of the first non-loopback address found, which may be IPv6, or null.
     */
    public String getMobileIP() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("tag", "Exception in Get IP Address: " + ex.toString());
        }
        return null;
    }

    /**
     * Same walk as getMobileIP: the first non-loopback address as text, or null.
     */
    public String GetDeviceipMobileData() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkinterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkinterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Current IP", ex.toString());
        }
        return null;
    }

    /**
     * Decides whether a direct call is allowed, then which number to dial, and dials it. If no
     * number is left, it sends a Ring to the contact through the server instead.
     */
    public void makeCall() {
        boolean en_phone = false;

        // A "twilio_number" permits calling when the user has no fleet, or when the contact's
        // fleet id differs from the user's own id. The object's fleet_id overrides the profile's
        // fleet_owner_id.
        if (globals.selectedUserObject != null && globals.selectedUserObject.has("twilio_number")) {
            String ph = globals.GetJSONString(globals.selectedUserObject, "twilio_number", "").trim();
            if (ph.length() > 0) {
                if (globals.myFleet == null || globals.myFleet.length() == 0) {
                    en_phone = true;
                } else {
                    String fleetid = null;
                    if (globals.selectedUserProfile.has("fleet_owner_id") || globals.selectedUserObject.has("fleet_id")) {
                        if (globals.selectedUserProfile.has("fleet_owner_id")) {
                            fleetid = globals.GetJSONString(globals.selectedUserProfile, "fleet_owner_id", null);
                        }
                        if (globals.selectedUserObject.has("fleet_id")) {
                            fleetid = globals.GetJSONString(globals.selectedUserObject, "fleet_id", null);
                        }
                        if (fleetid != null) {
                            fleetid = fleetid.trim();
                            if (!(fleetid.equals(globals.userID))) {
                                en_phone = true;
                            }
                        }
                    }
                }
            }
        }
        // A non-empty dispatch phone permits calling on its own.
        if (globals.selectedUserProfile != null && globals.selectedUserProfile.has("DISPATCH_PHONE")) {
            String ph = globals.GetJSONString(globals.selectedUserProfile, "DISPATCH_PHONE", "").trim();
            if (ph.length() > 0) {
                en_phone = true;
            }
        }

        // A first specialty containing "taxi" or "towtruck" permits calling when the profile has a
        // phone.
        if (globals.selectedSpecs != null && globals.selectedSpecs.has("sp0")) {
            String skill = globals.GetJSONString(globals.selectedSpecs, "sp0", "").trim();
            if (skill.toLowerCase().contains("taxi") || skill.toLowerCase().contains("towtruck")) {
                if (globals.selectedUserProfile.has("PHONE")) {
                    String ph = globals.GetJSONString(globals.selectedUserProfile, "PHONE", "").trim();
                    if (ph.length() > 0) {
                        en_phone = true;
                    }
                }
            }
        }

        String phone = "";
        if (en_phone) {
            // Number precedence: PHONE for taxi or towtruck, else DISPATCH_PHONE, then a non-empty
            // twilio_number overrides both. Example: twilio "555 123" and DISPATCH_PHONE "777"
            // gives "555 123".
            if (globals.selectedSpecs != null && phone.length() == 0 && globals.selectedSpecs.has("sp0")) {
                String skill = globals.GetJSONString(globals.selectedSpecs, "sp0", "").trim();
                if (skill.toLowerCase().contains("taxi") || skill.toLowerCase().contains("towtruck")) {
                    if (globals.selectedUserProfile.has("PHONE")) {
                        String ph = globals.GetJSONString(globals.selectedUserProfile, "PHONE", "").trim();
                        if (ph.length() > 0) {
                            phone = ph;
                        }
                    }
                }
            }
            if (globals.selectedUserProfile != null && phone.length() == 0 && globals.selectedUserProfile.has("DISPATCH_PHONE")) {
                String ph = globals.GetJSONString(globals.selectedUserProfile, "DISPATCH_PHONE", "").trim();
                if (ph.length() > 0) {
                    phone = ph;
                }
            }
            if (globals.selectedUserObject != null && globals.selectedUserObject.has("twilio_number")) {
                String ph = globals.GetJSONString(globals.selectedUserObject, "twilio_number", "").trim();
                if (ph.length() > 0) {
                    phone = ph;
                }
            }
        }

        // If job is in progress don't allow calling - unless this is a Fleet member or boss
        Object o = null;
        if (globals.selectedUserObject != null) {
            if (globals.selectedUserProfile != null) {
                // o is the globals table holding this contact; it is compared by identity with
                // myFleet and myBoss below.
                o = globals.getIDHashTable(chattingWithID);
            }
            String st = globals.GetJSONString(globals.selectedUserObject, "status", "");
            // Pending, hired or cancelling jobs blank the number unless the contact is in the
            // user's own fleet or boss table; the code then rings instead.
            if ((st.equals("Hired") || st.equals("WaitingEmployerConfirm") || st.equals("WaitingWorkerConfirm") || st.equals("JobCancelled") || st.equals("JobCancelRequest")) && (o != globals.myFleet) && (o != globals.myBoss)) {
                phone = "";
            }
        }

        if (phone.length() > 0) {
            // Strips dashes, spaces and brackets. Example: "(555) 123-4567" becomes "5551234567".
            phone = phone.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");

            if (phone.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                // The call starts only when CALL_PHONE is already granted; otherwise nothing
                // happens and the method still returns without ringing. Request code 98 has no
                // case in onActivityResult.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(intent, 98);
                }
            }
            return;
        }

        doRing();
        raisePanel();
    }

    /**
     * Sends a Ring command naming this user, shows a toast, and blocks further rings for 5000 ms.
     */
    public void doRing() {
        if (okToRing) {
            okToRing = false;

            try {
                JSONObject jo = new JSONObject();
                jo.put("cmd", "Ring");
                jo.put("from", globals.userID);
                jo.put("to", chattingWithID);
                jo.put("name", globals.username);
                globals.ServiceSendToSocket(jo.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), "Ringing " + chattingWith + ".... To chat or see location, press CONFIRM in MANAGE JOBS", Toast.LENGTH_LONG).show();

            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetRing();
                }
            }, 5000);
        }
    }

    public void resetRing() {
        okToRing = true;
    }

    /**
     * Asks the contact through the server for its voice endpoint, sending this side's ip and port;
     * the reply arrives as the GetIPInfoRes event.
     */
    public void getOtherInfo(String ip, int port) {
        JSONObject info = new JSONObject();
        try {
            info.put("cmd", "GetIPInfo");
            info.put("from", globals.userID);
            info.put("to", chattingWithID);
            info.put("ip", ip);
            info.put("port", Integer.toString(port));
            String res = info.toString();
            globals.ServiceSendToSocket(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a drawer entry and records a matching parse line in menuInfoList. Example: prefix 3,
     * name "Alice", job 42 with status "Hired" and profile user_id "5" gives entry "3. Alice
     * (Hired) #42" and parse line "3. u17 5 42", where u17 is the passed user_id. The
     * checkActiveJobs flag is not read.
     */
    public String formatMenuItem(int prefix, String un, String user_id, JSONObject jo, boolean checkActiveJobs) {
        String entry = prefix + ". " + un;
        String menuParse = prefix + ". " + user_id;
        if (jo != null) {
            try {
                // Job details are added only when profile, job_id and status are all present. A
                // missing display_name or user_id throws before any text is appended, so the entry
                // stays plain.
                if (jo.has("profile") && jo.has("job_id") && jo.has("status")) {
                    JSONObject profile = jo.getJSONObject("profile");
                    profile.getString("display_name");
                    String boss_id = profile.getString("user_id");
                    String job_id = jo.getString("job_id");
                    String st = globals.GetJSONString(jo, "status");

                    entry += " (" + st + ")";
                    entry += " #" + job_id;
                    menuParse += " " + boss_id + " " + job_id;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // One parse line is appended per call, so menuInfoList follows the order of calls, which
        // RefreshUI restarts from empty.
        globals.menuInfoList.add(menuParse);
        return entry;
    }
    /**
     * Catches up on events that arrived while the screen was away. If missed jobs are queued, it
     * asks the service to resend them and skips the event scan. Otherwise it scans eventsNew with
     * the receiver's rules and opens at most one screen, where notifications win over manage jobs.
     * Example: [JobGiveRating, WaitingWorkerConfirm for this user] opens only notifications.
     */
    private void checkForMissedJobsAndEvents() {
        // check if there are any missed jobs
        if (globals.missedJobs.size() > 0) {
            globals.ServiceSendMissedMessages();
        } else if (globals.eventsNew.size() > 0) {
            boolean popupNotify = false;
            boolean popupManage = false;
            boolean popupTerms = false;

            // check if we have events to process
            for (int i = 0; i < globals.eventsNew.size(); i++) {
                // Each entry has the same shape as a broadcast payload: "event" plus a "data" JSON
                // text.
                JSONObject jo = (JSONObject) globals.eventsNew.get(i);
                if (jo != null && jo.has("event")) {
                    String event = globals.GetJSONString(jo, "event", "");

                    String json = globals.GetJSONString(jo, "data");
                    JSONObject obj = globals.GetJsonObject(json);
                    String user_id = "";
                    String boss_id = "";
                    String rate_mode = "";
                    JSONObject objProfile = null;

                    if (obj != null) {
                        if (obj.has("profile")) {
                            try {
                                objProfile = obj.getJSONObject("profile");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (objProfile != null) {
                                user_id = globals.GetJSONString(objProfile, "user_id", "");
                                rate_mode = globals.GetJSONString(objProfile, "RATE_MODE", "Flat");

                            }
                        }
                        if (obj.has("user_id")) {
                            user_id = globals.GetJSONString(obj, "user_id", "");
                        }
                        if (obj.has("boss_id")) {
                            boss_id = globals.GetJSONString(obj, "boss_id", "");
                        }
                    }

                    if (event.equals("JobGiveRating") ||
                            event.equals("JobPaymentToPay") ||
                            event.equals("JobPaymentToCollect") ||
                            event.equals("JobPartialPaymentRequested")) {
                        popupNotify = true;
                    }
                    if (user_id.equals(globals.userID) || boss_id.equals(globals.userID)) {
                        if (event.equals("JobConfirmed") && rate_mode.equals("Commission")) {
                            popupTerms=true;
                        }

                        if (event.equals("WaitingWorkerConfirm") ||
                                event.equals("WaitingEmployerConfirm") ||
                                event.equals("JobCancelRequest") ||
                                event.equals("JobConfirmed") ||
                                event.equals("JobCompleteRequest")) {
                            popupManage = true;
                        }
                        if (event.equals("JobCancelled") || event.equals("JobCompleted")) {
                            popupNotify = true;
                        }
                    }
                }
            }

            // The terms alert can appear together with whichever screen opens.
            if (popupTerms) {
                HiredAlert("You are to make or accept payments by using this app only.\n\nNO CASH OR PAYMENTS OUTSIDE THIS APP SHOULD BE MADE OR ACCEPTED");
            }
            if (popupNotify) {
                if (!globals.notifications_running) {
                    globals.notifications_running = true;
                    Intent intent = new Intent(globals.MainContext, ShowNotifications.class);
                    startActivity(intent);
                }
            } else {
                // Here ManageJobs starts without a result code, unlike the receiver's launch with
                // code 2.
                if (popupManage) {
                    if (!globals.manage_jobs_running) {
                        globals.manage_jobs_running = true;
                        Intent intent = new Intent(globals.MainContext, ManageJobs.class);
                        startActivity(intent);
                    }
                }
            }
        }
    }
    /**
     * Returns the trimmed text after the last '#'. Example: "3. Bob (Hired) #42" gives "42".
     * Without '#', the whole string is returned trimmed. Because split drops trailing empty parts,
     * "Bob #" gives "Bob".
     */
    public String getJobID(String str) {
        String jid = "";
        String[] ary = str.split("#");
        if (ary.length > 0) {
            jid = ary[ary.length - 1];
            jid = jid.trim();
        }
        return jid;
    }
    /**
     * Entries with '#' match on job id alone, so "2. Bob #42" equals "5. Bob #42" even after the
     * numbering shifts. Entries without '#' must match exactly, prefix included. A mixed pair or a
     * null never matches.
     */
    public boolean compareUsers(String str1, String str2) {
        boolean equal = false;

        if (str1 != null && str2 != null) {
            if (str1.contains("#") && str2.contains("#")) {
                String jid1 = getJobID(str1);
                String jid2 = getJobID(str2);
                equal = jid1.equals(jid2);
            } else if (!str1.contains("#") && !str2.contains("#")) {
                equal = str1.equals(str2);
            }
        }
        return equal;
    }
    /**
     * Rebuilds the drawer from globals: it clears the menus, markers and chat controls, then lists
     * bosses, fleet, workers and clients under one running number. It marks logged-in users,
     * colours the buttons, replots markers, and reselects the previous contact or the last entry
     * built.
     */
    public void RefreshUI() {
        boolean njobs = false;
        int i;
        int j;
        int k = 0;
        int prefix = 1;
        String un, ui, st, boss_id, job_id, name = null;

        boolean jobExist = false;
        // menuInfoList is cleared with the menus so its order restarts alongside the new entries.
        globals.menuClients.clear();
        globals.menuWorkers.clear();
        globals.menuFleet.clear();
        globals.menuBoss.clear();
        globals.menuInfoList.clear();

        editChatInput.setEnabled(false);
        buttonAttach.setVisibility(View.GONE);
        buttonMessages.setEnabled(true);
        buttonMessages.setVisibility(View.VISIBLE);

        // map.clear() removes every marker, so the marker table and own marker are dropped as well
        // and rebuilt by updateMarkersOnMap and the next position event.
        globals.markers.clear();
        buttonNavigate.setVisibility(View.GONE);
        buttonLocate.setVisibility(View.GONE);
        spinnerAddress.setVisibility(View.GONE);
        editTextAddress.setVisibility(View.GONE);
        floatBook.setEnabled(false);
        floatBook.setLabelText("Booking");

        myMarker = null;
        if (globals.map != null) {
            globals.map.clear();
        }
        // Keeps the user's current zoom across the rebuild when the map exists.
        dzoom = 15;
        if (globals.map != null) {
            dzoom = globals.map.getCameraPosition().zoom;
        }

        floatHire.setLabelText("Start Here!");
        // Hiring is disabled when the user's own profile or any boss profile has REGULATED_MODE
        // "YES", or when the user has any boss.
        String ita=globals.GetJSONString(globals.profile,"REGULATED_MODE","NO");
        String fot;
        try {
            for(String key2b: globals.myBoss.keySet()){
                JSONObject jsonObjectx=(JSONObject) globals.myBoss.get(key2b);
                JSONObject jsonObjectProfilex = jsonObjectx.getJSONObject("profile");
                fot=globals.GetJSONString(jsonObjectProfilex,"REGULATED_MODE","NO");
                if (fot.equals("YES")) {
                    ita="YES";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String imTaxi=ita;
        if (imTaxi.equals("YES") || globals.myBoss.size()>0) {
            floatHire.setEnabled(false);
        }

        // Red means unseen events. Each existing event also turns both buttons red; the loop
        // repeats the same two calls once per event.
        if (globals.eventsNew.size() > 0) {
            floatMenuMenu.setMenuButtonColorNormal(colorNotify);
            floatNotify.setColorNormal(colorNotify);
        } else {
            floatMenuMenu.setMenuButtonColorNormal(colorNormal);
            floatNotify.setColorNormal(colorNormal);
        }

        floatManage.setColorNormal(colorNormalManage);
        for (int e = 0; e < globals.eventsExisting.size(); e++) {
            floatMenuMenu.setMenuButtonColorNormal(colorNotify);
            floatNotify.setColorNormal(colorNotify);
        }

        // Boss entries carry no job details. k counts items in this submenu, so getItem(k) is the
        // entry just added and gets the check icon when LOGIN is "1".
        if (globals.myBoss != null) {
            try {
                k=0;
                for(String key: globals.myBoss.keySet()){
                    JSONObject jsonObjectProfile = ((JSONObject) globals.myBoss.get(key)).getJSONObject("profile");
                    String loggedin = jsonObjectProfile.getString("LOGIN");
                    un = globals.GetJSONString(jsonObjectProfile, "display_name");
                    ui = jsonObjectProfile.getString("user_id");

                    name = formatMenuItem(prefix, un, ui, null, false);
                    prefix += 1;
                    globals.menuBoss.add(name);
                    if (compareUsers(name, globals.prevSelectedUser)) {
                        jobExist = true;
                    }
                    if (loggedin != null && loggedin.equals("1")) {
                        MenuItem sm = globals.menuBoss.getItem(k);
                        sm.setIcon(R.drawable.checked);
                    }
                    k+=1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (globals.myFleet != null) {

            try {
                k=0;
                int jobsCount;
                // A fleet member gets one entry per job, "N. name #job_id", plus a parse line from
                // formatMenuItem, whose return value is discarded. A member with no listable jobs
                // gets one plain entry. A missing profile, user_id or LOGIN throws out of the
                // loop, so the members after it are not listed.
                for (i = 0; i < globals.myFleet.length(); i++) {
                    JSONObject jsonObject = globals.myFleet.getJSONObject(i);
                    JSONObject jsonObjectProfile = jsonObject.getJSONObject("profile");
                    un = globals.GetJSONString(jsonObjectProfile, "display_name");
                    ui = jsonObjectProfile.getString("user_id");

                    jobsCount=0;
                    String loggedin = jsonObjectProfile.getString("LOGIN");
                    if (jsonObject.has("jobs")) {
                        JSONArray ja = jsonObject.getJSONArray("jobs");
                        for (j = 0; j < ja.length(); j++) {
                            try {
                                JSONObject jo = ja.getJSONObject(j);
                                formatMenuItem(prefix, un, ui, jo, false);
                                JSONObject profile = jo.getJSONObject("profile");
                                profile.getString("display_name");
                                boss_id = jo.getString("boss_id");
                                job_id = jo.getString("job_id");
                                st=jo.getString("status");
                                name = prefix + ". " + un;
                                name += (" #" + job_id);

                                prefix += 1;
                                globals.menuFleet.add(name);
                                if (loggedin != null && loggedin.equals("1")) {
                                    MenuItem sm = globals.menuFleet.getItem(k);
                                    sm.setIcon(R.drawable.checked);
                                }
                                k += 1;
                                jobsCount += 1;
                                njobs = true;
                                if (compareUsers(name, globals.prevSelectedUser)) {
                                    jobExist = true;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (jobsCount == 0) {
                        JSONObject jo=null;
                        name=formatMenuItem(prefix, un, ui, jo, false);
                        prefix += 1;
                        globals.menuFleet.add(name);
                        if (compareUsers(name, globals.prevSelectedUser)) {
                            jobExist = true;
                        }

                        if (loggedin != null && loggedin.equals("1")) {
                            MenuItem sm = globals.menuFleet.getItem(k);
                            sm.setIcon(R.drawable.checked);
                        }
                        k += 1;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (globals.myWorkers != null) {

            try {
                k=0;
                for (String key2 : globals.myWorkers.keySet()) {

                    // Worker and client entries are keyed by the globals map keys; job and profile
                    // come from globals lookups for that key. Any entry forces dzoom back to 15
                    // and marks that jobs exist.
                    JSONObject job = globals.getJobObject(key2);
                    JSONObject profile = globals.getUserProfileObject(key2);

                    String loggedin = profile.getString("LOGIN");

                    un = profile.getString("display_name");
                    ui = profile.getString("user_id");

                    name = formatMenuItem(prefix, un, ui, job, true);
                    prefix += 1;
                    dzoom = 15;
                    njobs = true;
                    globals.menuWorkers.add(name);

                    if (compareUsers(name, globals.prevSelectedUser)) {
                        jobExist = true;
                    }
                    if (loggedin != null && loggedin.equals("1")) {
                        MenuItem sm = globals.menuWorkers.getItem(k);
                        sm.setIcon(R.drawable.checked);
                    }
                    k+=1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        if (globals.myClients != null) {
            try {
                k=0;
                for (String key3 : globals.myClients.keySet()) {
                    JSONObject job = globals.getJobObject(key3);
                    JSONObject profile = globals.getUserProfileObject(key3);
                    String loggedin = profile.getString("LOGIN");
                    un = profile.getString("display_name");
                    ui = profile.getString("user_id");
                    name = formatMenuItem(prefix, un, ui, job, true);
                    prefix += 1;
                    dzoom = 15;
                    njobs = true;
                    globals.menuClients.add(name);

                    if (compareUsers(name, globals.prevSelectedUser)) {
                        jobExist = true;
                    }
                    if (loggedin != null && loggedin.equals("1")) {
                        MenuItem sm = globals.menuClients.getItem(k);
                        sm.setIcon(R.drawable.checked);
                    }
                    k+=1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Any worker, client or fleet job turns the manage and menu buttons red.
        if (njobs) {
            floatManage.setColorNormal(colorNotify);
            floatMenuMenu.setMenuButtonColorNormal(colorNotify);
        }

        updateMarkersOnMap();

        // select new user
        String sel=name;
        // By default the last entry built is selected. If the previous selection still matches an
        // entry under compareUsers, the old string is kept. Example: "2. Bob (Hired) #42" still
        // matches "3. Bob (Hired) #42". Otherwise the stored selection is cleared.
        if (jobExist) {
            sel=globals.prevSelectedUser;
        } else {
            globals.prevSelectedUser=null;
        }
        if (sel != null) {
            SetNewChatBuddy(sel);
        } else {
            // With no entries at all, the chat panel is blanked and the address spinner gets an
            // empty adapter.
            textChattingWith.setText("");
            editTextAddress.setText("");
            editChatInput.setEnabled(false);
            buttonMessages.setVisibility(View.GONE);
            buttonCall.setVisibility(View.GONE);
            buttonAttach.setVisibility(View.GONE);
            buttonNavigate.setVisibility(View.GONE);
            List<String> list = new ArrayList<>();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.my_spinner, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAddress.setAdapter(adapter);
            spinnerAddress.setVisibility(View.GONE);
            editTextAddress.setVisibility(View.GONE);
        }

    }

    /**
     * Makes a drawer entry string the chat contact. It resolves the selection through
     * globals.setUserObjects, loads that contact's chat, shows or creates its marker, and decides
     * from the job status whether typing, attachments, navigation and the address spinner are
     * offered.
     */
    public void SetNewChatBuddy(String CurrentString) {
        globals.Log("applog", "SetNewChatBuddy:" + CurrentString);

        editChatInput.setEnabled(false);
        buttonAttach.setVisibility(View.GONE);
        buttonMessages.setEnabled(true);
        buttonMessages.setVisibility(View.VISIBLE);
        buttonNavigate.setVisibility(View.GONE);
        buttonLocate.setVisibility(View.GONE);
        spinnerAddress.setVisibility(View.GONE);
        editTextAddress.setVisibility(View.GONE);

        // The raw entry text is stored so RefreshUI can find the same contact again with
        // compareUsers.
        globals.prevSelectedUser = CurrentString;
        globals.setUserObjects(CurrentString);
        // Cleared so the camera stays on the contact; ShowMeOnMap sets it again.
        globals.autoCenterMapOnMe = false;

        // -- now lets find chatting with info
        chattingWith = globals.selectedUserName;
        chattingWithID = globals.selectedUserID;
        Object o = null;
        if (globals.selectedUserProfile != null) {
            o = globals.getIDHashTable(chattingWithID);
        }

        if (globals.selectedUserProfile != null) {
            ArrayList<Object> chat = new ArrayList<>();
            if (globals.chat.containsKey(chattingWithID)) {
                chat = (ArrayList<Object>) globals.chat.get(chattingWithID);
            }

            String total = globals.readStringFile(getApplicationContext(), "chatPage.html");
            total = total.replace("{CHATCONTENT}", globals.expandChat(chat));
            webViewChatOutput.loadDataWithBaseURL(null, total, "text/html", "utf-8", null);


            textChattingWith.setText("Chatting with:" + chattingWith);

            // An existing marker gets the camera at the current zoom; otherwise setMarkerPosition
            // creates it from the contact's profile coordinates.
            if (globals.map != null && globals.markers.containsKey(chattingWithID)) {
                Marker m = (Marker) globals.markers.get(chattingWithID);
                LatLng gp = m.getPosition();
                CameraUpdate location = CameraUpdateFactory.newLatLngZoom(gp, dzoom);
                globals.map.animateCamera(location);
                m.showInfoWindow();
            } else {
                setMarkerPosition(chattingWithID);
            }
        }

        buttonCall.setVisibility(View.VISIBLE);
        buttonCall.setEnabled(true);
        List<String> list = new ArrayList<>();

        // set spinner drop down menu
        if (globals.selectedUserObject != null) {
            // "specs" holds JSON as text. An empty text gives an empty object; text that does not
            // parse leaves null and an empty categoryType.
            JSONObject jsonObjectSpecs = null;
            if (globals.selectedUserObject.has("specs")) {
                try {
                    String specs = globals.GetJSONString(globals.selectedUserObject, "specs");
                    if (specs != null && specs.length() > 0) {
                        jsonObjectSpecs = new JSONObject(specs);
                    } else {
                        jsonObjectSpecs = new JSONObject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String categoryType = "";
            if (jsonObjectSpecs != null) {
                categoryType = globals.GetJSONString(jsonObjectSpecs, "categoryType", "").toLowerCase();
            }

            String st = globals.GetJSONString(globals.selectedUserObject, "status", "");
            // The not-equal tests bind together before the ORs. Chat is enabled when the status is
            // none of the pending, hired or cancelling ones, or the category contains courier or
            // delivery, or the contact is in the fleet or boss table. Example: status "Hired" with
            // category "food delivery" enables chat.
            if (!st.equals("Hired") && !st.equals("WaitingWorkerConfirm") && !st.equals("WaitingEmployerConfirm") && !st.equals("JobCancelled") && !st.equals("JobCancelRequest") || categoryType.contains("courier") || categoryType.contains("delivery") || (o == globals.myFleet) || (o == globals.myBoss)) {
                editChatInput.setEnabled(true);
                buttonMessages.setVisibility(View.GONE);
                buttonAttach.setVisibility(View.VISIBLE);
                buttonNavigate.setVisibility(View.VISIBLE);
                buttonLocate.setVisibility(View.VISIBLE);

                if (st.length() > 0) {
                    // The address spinner and booking need a non-empty status and either an
                    // ordinary status for a contact outside the fleet and boss tables, or a
                    // courier or delivery category. Example: a fleet member with status
                    // "JobConfirmed" gets chat but no spinner.
                    if (!st.equals("Hired") && !st.equals("WaitingWorkerConfirm") && !st.equals("WaitingEmployerConfirm") && !st.equals("JobCancelled") && !st.equals("JobCancelRequest") && (o != globals.myFleet) && (o != globals.myBoss) || categoryType.contains("courier") || categoryType.contains("delivery")) {
                        spinnerAddress.setVisibility(View.VISIBLE);
                        editTextAddress.setVisibility(View.VISIBLE);
                        floatBook.setEnabled(true);
                        floatBook.setLabelText("Booking for " + globals.selectedUserName);
                        list.add(chattingWith);
                        list.add("Job Start/Pick Up");
                        list.add("Drop off");
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.my_spinner, list);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerAddress.setAdapter(adapter);
                        // On the first selection the default is pick-up (1) when the job's boss is
                        // someone else, and the contact's own location (0) when this user is the
                        // boss or no boss is set. Example: boss_id "5" and userID "9" gives 1.
                        if (spinnerSelection < 0) {
                            spinnerSelection = 0;
                            String boss_id = "";
                            if (globals.selectedUserObject.has("boss_id")) {
                                boss_id = globals.GetJSONString(globals.selectedUserObject, "boss_id", "");
                            }
                            if (!boss_id.equals(globals.userID) && boss_id.length() > 0) {
                                spinnerSelection = 1;
                            }
                        }
                        spinnerAddress.setSelection(spinnerSelection);
                        spinnerAddress.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Without job specs it centres on the contact's marker; with specs it reapplies the spinner
     * choice through setSpinner.
     */
    public void locate() {
        if (globals.selectedUserName != null) {
            globals.setUserObjects(globals.selectedUserMenu);
            if (globals.selectedSpecs == null) {
                if (globals.map != null && globals.markers.containsKey(globals.selectedUserID)) {
                    Marker m = (Marker) globals.markers.get(globals.selectedUserID);
                    LatLng gp = m.getPosition();
                    CameraUpdate location = CameraUpdateFactory.newLatLngZoom(gp, dzoom);
                    globals.map.animateCamera(location);
                    m.showInfoWindow();
                }
            } else {
                int i = spinnerAddress.getSelectedItemPosition();
                setSpinner(i);
            }
        }
    }

    /**
     * Opens turn-by-turn directions to the chosen address, but only when the contact has job
     * specs. Index 1 targets the pick-up text, index 2 the drop-off text, both URL-encoded ("12
     * Main St" becomes "12%20Main%20St"). Index 0, or a missing address, uses the contact marker's
     * coordinates instead.
     */
    public void navigate() {
        if (globals.selectedUserName != null) {
            globals.setUserObjects(globals.selectedUserMenu);
            if (globals.selectedSpecs != null) {
                int i = spinnerAddress.getSelectedItemPosition();
                setSpinner(i);

                String address = "My Location";
                String uri = null;
                if (i == 1 && globals.selectedSpecs.has("pickUpLocation")) {
                    address = globals.GetJSONString(globals.selectedSpecs, "pickUpLocation");
                    uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s", Uri.encode(address));
                }
                if (i == 2 && globals.selectedSpecs.has("dropOffLocation")) {
                    address = globals.GetJSONString(globals.selectedSpecs, "dropOffLocation");
                    uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s", Uri.encode(address));
                }

                if ((i == 0 || address.equals("My Location")) && globals.map != null && globals.markers.containsKey(globals.selectedUserID)) {
                    Marker m = (Marker) globals.markers.get(globals.selectedUserID);
                    LatLng gp = m.getPosition();
                    String lat = "" + gp.latitude;
                    String lon = "" + gp.longitude;
                    uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s,%s", lat, lon);
                }

                if (uri != null) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    // The maps app package is tried first, then any handler for the URL, then a
                    // toast. Request code 99 has no case in onActivityResult.
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        Toast.makeText(this, "Note: Running navigation on slow devices may disconnect this app from the server!", Toast.LENGTH_SHORT).show();
                        startActivityForResult(intent, 99);
                    } catch (Exception e) {
                        try {
                            Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivityForResult(unrestrictedIntent, 99);
                        } catch (Exception ex) {
                            Toast.makeText(this, "Please install google maps application", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows and zooms to the chosen address: 0 is the contact itself, 1 is pick-up, 2 is drop-off.
     * Address markers are named "<userID>:<jobID>:Start/PickUp" or ":DropOff", and an existing
     * marker with that name is reused. The index is stored even when no contact is selected.
     */
    public void setSpinner(int i) {
        try {
            spinnerSelection = i;
            if (globals.selectedUserName != null) {
                globals.setUserObjects(globals.selectedUserMenu);
                if (globals.selectedSpecs != null) {
                    String markerName = null;
                    String address = "My Location";
                    editTextAddress.setText("");
                    if (i == 1 && globals.selectedSpecs.has("pickUpLocation")) {
                        markerName = globals.selectedUserID + ":" + globals.selectedJobID + ":Start/PickUp";
                        address = globals.GetJSONString(globals.selectedSpecs, "pickUpLocation");
                    }
                    if (i == 2 && globals.selectedSpecs.has("dropOffLocation")) {
                        markerName = globals.selectedUserID + ":" + globals.selectedJobID + ":DropOff";
                        address = globals.GetJSONString(globals.selectedSpecs, "dropOffLocation");
                    }
                    editTextAddress.setText(address);

                    // Index 1 or 2 without the matching spec field keeps "My Location" and so
                    // falls back to the contact marker.
                    if (i == 0 || address.equals("My Location")) {
                        if (globals.map != null && globals.markers.containsKey(globals.selectedUserID)) {
                            Marker m = (Marker) globals.markers.get(globals.selectedUserID);
                            LatLng gp = m.getPosition();
                            CameraUpdate location = CameraUpdateFactory.newLatLngZoom(gp, dzoom);
                            globals.map.animateCamera(location);
                            m.showInfoWindow();
                        }
                    } else {
                        if (markerName != null && globals.map != null && globals.markers.containsKey(markerName)) {
                            Marker m = (Marker) globals.markers.get(markerName);
                            LatLng gp = m.getPosition();
                            CameraUpdate location = CameraUpdateFactory.newLatLngZoom(gp, dzoom);
                            globals.map.animateCamera(location);
                            m.showInfoWindow();
                        } else {
                            address = address.trim();
                            if (globals.map != null && address.length() > 0) {
                                editTextAddress.setText(address);
                                LatLng gp;
                                // Geocoded points are cached in geoHash by address text. If the
                                // geocoder finds nothing, list.get(0) throws and the outer catch
                                // leaves only the address text shown.
                                if (globals.geoHash.containsKey(address)) {
                                    gp = (LatLng) globals.geoHash.get(address);
                                } else {
                                    Geocoder gc = new Geocoder(this);
                                    List<Address> list = gc.getFromLocationName(address, 1);
                                    Address add = list.get(0);
                                    gp = new LatLng(add.getLatitude(), add.getLongitude());
                                }
                                // The marker name is also stored on the selected user object, with
                                // itself as both key and value.
                                globals.selectedUserObject.put(markerName, markerName);
                                Marker m = globals.map.addMarker(makeNewMarker(gp, markerName));
                                globals.markers.put(markerName, m);
                                globals.geoHash.put(address, gp);
                                CameraUpdate location = CameraUpdateFactory.newLatLngZoom(gp, dzoom);
                                globals.map.animateCamera(location);
                                m.showInfoWindow();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places or moves the marker for one user from the profile's "lt" and "ln" strings. It uses
     * the same visibility rule as SetNewChatBuddy plus "OnBreak". Example: an "OnBreak" contact
     * outside the fleet and boss tables gets no marker. A new marker also pulls the camera to it,
     * so after a full replot the camera rests on the last one added.
     */
    public void setMarkerPosition(String key) {
        if (globals.map != null && globals.users.containsKey(key)) {
            JSONObject jjo = (JSONObject) globals.users.get(key);
            if (jjo != null && jjo.has("profile")) {
                try {
                    JSONObject jo = jjo.getJSONObject("profile");
                    String st = globals.GetJSONString(jjo, "status", "");
                    // This visibility check uses getJobHashTable, whereas the call and chat checks
                    // use getIDHashTable; the result is again compared by identity with myFleet
                    // and myBoss.
                    Object o = globals.getJobHashTable(key);


                    JSONObject jsonObjectSpecs = null;
                    String categoryType = "";
                    if (jjo.has("specs")) {
                        try {
                            String specs = globals.GetJSONString(jjo, "specs");
                            if (specs != null && specs.length() > 0) {
                                jsonObjectSpecs = new JSONObject(specs);
                            } else {
                                jsonObjectSpecs = new JSONObject();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonObjectSpecs != null) {
                        categoryType = globals.GetJSONString(jsonObjectSpecs, "categoryType", "").toLowerCase();
                    }

                    if (!st.equals("Hired") && !st.equals("OnBreak") && !st.equals("WaitingWorkerConfirm") && !st.equals("WaitingEmployerConfirm") && !st.equals("JobCancelled") && !st.equals("JobCancelRequest") || categoryType.contains("courier") || categoryType.contains("delivery") || (o == globals.myFleet) || (o == globals.myBoss)) {
                        if (jo.has("lt") && jo.has("ln") && jo.has("display_name")) {
                            String name = globals.GetJSONString(jo, "display_name");
                            String lat = globals.GetJSONString(jo, "lt");
                            String lon = globals.GetJSONString(jo, "ln");
                            // Empty coordinates skip the user; text that does not parse as a
                            // number throws and is logged.
                            if (lat.length() > 0 && lon.length() > 0) {
                                double dlat = Double.parseDouble(lat);
                                double dlon = Double.parseDouble(lon);
                                LatLng gp = new LatLng(dlat, dlon);
                                if (globals.markers.containsKey(key)) {
                                    Marker m = (Marker) globals.markers.get(key);
                                    m.setPosition(gp);
                                    m.showInfoWindow();
                                } else {
                                    Marker m = globals.map.addMarker(makeNewMarker(gp, name));
                                    globals.markers.put(key, m);
                                    CameraUpdate location = CameraUpdateFactory.newLatLngZoom(gp, dzoom);
                                    globals.map.animateCamera(location);
                                    m.showInfoWindow();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces globals.users with a fresh GetAllUsers result, then places each user's marker.
     */
    public void updateMarkersOnMap() {
        globals.users = globals.GetAllUsers();
        if (globals.users != null) {
            for (String key : globals.users.keySet()) {
                setMarkerPosition(key);
            }
        }
    }

    /**
     * Adds the "Me" marker on first use and moves it afterwards; it does nothing before the map is
     * ready.
     */
    public void setMyMarkerPosition(LatLng gp) {
        if (globals.map != null) {
            try {
                if (myMarker == null) {
                    myMarker = globals.map.addMarker(makeNewMarker(gp, "Me"));
                    myMarker.showInfoWindow();
                } else {
                    myMarker.setPosition(gp);
                    myMarker.showInfoWindow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses a text label as the marker icon: the label layout is rendered to a bitmap on a
     * transparent background.
     */
    public MarkerOptions makeNewMarker(LatLng latLng, String message) {
        View mv = getLayoutInflater().inflate(R.layout.map_marker, null);
        TextView text = (TextView) mv.findViewById(R.id.textOnMap);
        text.setText(message);

        IconGenerator generator = new IconGenerator(this);
        generator.setContentView(mv);
        generator.setBackground(globals.TRANSPARENT_DRAWABLE);
        Bitmap icon = generator.makeIcon();

        return new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(icon));
    }

    /**
     * super is not called, so back does not close the activity. It closes the drawer, lowers the
     * panel one step, and explains that the app keeps running.
     */
    @Override
    public void onBackPressed() {
        globals.Log("applog", "MAIN ACTIVITY BACK PRESSED");
        drawerLayout.closeDrawers();
        SlidingUpPanelLayout.PanelState state = mLayout.getPanelState();
        if (state == SlidingUpPanelLayout.PanelState.ANCHORED) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            HideKeyboard();
        } else if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }

        Toast.makeText(this, "To exit press home button - app will run in background to keep looking for jobs and to receive notifications", Toast.LENGTH_SHORT).show();
        HideKeyboard();
    }

    @Override
    public void onCameraMoveStarted(final int reason) {
        // Shows a toast naming why the camera started moving.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Toast.makeText(this, "The user gestured on the map.", Toast.LENGTH_SHORT).show();
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Toast.makeText(this, "The user tapped something on the map.", Toast.LENGTH_SHORT).show();
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Toast.makeText(this, "The app moved the camera.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void ClientConnected() {

    }

    @Override
    public void ClientEvent(String ev) {

    }

    @Override
    public void ClientDisconnected(String ev) {

    }

    /**
     * Ordered startup gates; each call performs the first unmet step and returns, and that step's
     * completion calls back in. Example: permissions granted and disclaimer accepted but
     * serviceReady 0 shows the progress dialog and starts the service, and the "ready" event
     * re-enters here.
     */
    public void checkNextStartUpStep() {
        globals.Log("applog", "-----------<<<<<<  checkNextStartUpStep  >>>>>>-----------------------------");
        globals.Log("applog", "-----------<<<<<<  checkNextStartUpStep  >>>>>>-----------------------------");
        globals.Log("applog", "-----------<<<<<<  checkNextStartUpStep  >>>>>>-----------------------------");
        globals.Log("applog", "-----------<<<<<<  checkNextStartUpStep  >>>>>>-----------------------------");
        globals.Log("applog", "-----------<<<<<<  checkNextStartUpStep  >>>>>>-----------------------------");

        if (globals.permissionsGranted == 0) {
            globals.Log("applog", "------------------->> PERMISSION << ---------------");
            // onRequestPermissionsResult checks only the first grant, coarse location.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK}, MY_PERMISSIONS_REQUEST);
        } else if (globals.disclaimer == 0) {
            globals.Log("applog", "------------------->> STARTING DISCLAIMER  << ---------------");
            globals.Log("applog", "------------------->> STARTING DISCLAIMER  << ---------------");
            globals.Log("applog", "------------------->> STARTING DISCLAIMER  << ---------------");
            globals.Log("applog", "------------------->> STARTING DISCLAIMER  << ---------------");
            globals.Log("applog", "------------------->> STARTING DISCLAIMER  << ---------------");

            Intent intent = new Intent(globals.MainContext, Disclaimer.class);
            startActivityForResult(intent, 20);
        } else if (globals.serviceReady == 0) {
            globals.Log("applog", "------------------->> STARTING SERVICE << ---------------");
            globals.Log("applog", "------------------->> STARTING SERVICE << ---------------");
            globals.Log("applog", "------------------->> STARTING SERVICE << ---------------");
            globals.Log("applog", "------------------->> STARTING SERVICE << ---------------");
            globals.Log("applog", "------------------->> STARTING SERVICE << ---------------");

            stayRegistered=true;
            // The dialog doubles as a started-flag: repeated calls while waiting (onStart,
            // OnResume) show the same dialog without starting the service again.
            if (pd == null) {
                pd = new ProgressDialog(this);
                Intent intent = new Intent(globals.MainContext, MyService.class);
                this.startService(intent);
            }
            pd.setMessage("Please wait...");
            pd.show();
        } else if (globals.connected == 0 || globals.loggedin == 0) {
            globals.Log("applog", "------------------->> STARTING LOGIN << --------------- s=" + globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
            globals.Log("applog", "------------------->> STARTING LOGIN << --------------- s=" + globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
            globals.Log("applog", "------------------->> STARTING LOGIN << --------------- s=" + globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
            globals.Log("applog", "------------------->> STARTING LOGIN << --------------- s=" + globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
            globals.Log("applog", "------------------->> STARTING LOGIN << --------------- s=" + globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
            globals.Log("applog", "------------------->> STARTING LOGIN << --------------- s=" + globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
            globals.Log("applog", "------------------->> STARTING LOGIN << --------------- s=" + globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);

            // When a login is already under way, this step waits rather than opening a second
            // login screen.
            if (globals.loginStarted == 0) {
                if (pd != null) {
                    pd.hide();
                    pd.dismiss();
                }
                pd = null;
                Intent intent = new Intent(globals.MainContext, Login.class);
                globals.Log("applog", "creating login intent "+intent);
                startActivityForResult(intent, 1);
            }
        } else {
            // All gates passed: the wait dialog goes and pending jobs or events are handled.
            if (pd != null) {
                pd.hide();
                pd.dismiss();
            }
            pd = null;
            globals.Log("applog", "------------------->> CHECKING MISSED JOBS << ---------------");
            globals.Log("applog", "------------------->> CHECKING MISSED JOBS << ---------------");
            globals.Log("applog", "------------------->> CHECKING MISSED JOBS << ---------------");
            globals.Log("applog", "------------------->> CHECKING MISSED JOBS << ---------------");
            globals.Log("applog", "------------------->> CHECKING MISSED JOBS << ---------------");
            checkForMissedJobsAndEvents();
        }
    }

    @Override
    public boolean CheckGPSPermission() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Only the first result, coarse location, decides success; success reruns OnResume
                // to continue the chain. Denial leaves permissionsGranted at 0, so the next
                // onStart asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    globals.Log("applog", "ACCESS GRANTED " + globals.serviceReady);
                    globals.permissionsGranted = 1;
                    OnResume();
                    return;
                } else {
                    globals.Log("applog", "ACCESS DENIED");
                }
            }
        }
    }

    public void HideKeyboard() {
        // Hides the soft keyboard for the focused view; it does nothing when no view has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Intent that opens this activity.
    public static Intent makeNotificationIntent(Context geofenceService, String msg) {
        // The msg argument is not placed in the intent.
        return new Intent(geofenceService, MainActivity.class);
    }

    /**
     * Listens for "to.activity" only from senders holding MyService.EVENTS_PERMISSION; the flag
     * stops a second registration of the same receiver.
     */
    public void register() {
        globals.Log("applog", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        if (registered) {
            return;
        }
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
        registered=true;
    }

    /**
     * Unregistering a receiver that is not registered throws; the exception is logged so double
     * calls (onStop then onDestroy) are harmless.
     */
    public void unregister() {
        globals.Log("applog", "\n\nMAIN ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception ex) {
            globals.Log("applog", "REGISTERING EXCEPTION " + ex.getMessage());
        }
        registered=false;
    }

    /**
     * The receiver is registered before the refresh and startup chain, so events sent from then on
     * reach this activity.
     */
    @Override
    protected void onStart() {
        globals.Log("applog", "MAIN ----------->>>>>>OnStart....");
        super.onStart();
        register();
        RefreshUI();
        checkNextStartUpStep();
        HideKeyboard();
    }

    /**
     * Not the lifecycle override (note the capital O). It is called from the disclaimer result and
     * permission grant, calls super.onResume() directly, and repeats the onStart work.
     */
    public void OnResume() {
        globals.Log("applog", "MAIN -------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
        RefreshUI();
        checkNextStartUpStep();
    }

    @Override
    public void onPause() {
        globals.Log("applog", "MAIN ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
    }

    /**
     * Broadcasts are not received while stopped; checkForMissedJobsAndEvents catches up on the
     * next start.
     */
    @Override
    protected void onStop() {
        globals.Log("applog", "MAIN ----------------->>OnStop....");
        super.onStop();
        unregister();
    }

    @Override
    public void onDestroy() {
        globals.Log("applog", "MAIN ------------->>>>>>>>>>>>>>>ON DESTROY");
        globals.Log("applog", "MAIN ------------->>>>>>>>>>>>>>>ON DESTROY");
        globals.Log("applog", "MAIN ------------->>>>>>>>>>>>>>>ON DESTROY");
        globals.Log("applog", "MAIN ------------->>>>>>>>>>>>>>>ON DESTROY");
        globals.Log("applog", "MAIN ------------->>>>>>>>>>>>>>>ON DESTROY");
        globals.Log("applog", "MAIN ------------->>>>>>>>>>>>>>>ON DESTROY");
        globals.Log("applog", "MAIN ------------->>>>>>>>>>>>>>>ON DESTROY");

        // The ring player is released only here.
        super.onDestroy();
        unregister();
        if (mpRing != null)
            mpRing.release();
    }

    @Override
    public void onResult(Status status) {

    }

    /**
     * Stores the map globally, keeps dzoom in step with every camera move, and places and centres
     * the own marker if a location is already known.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        globals.map = googleMap;
        dzoom = globals.map.getCameraPosition().zoom;
        globals.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                dzoom = globals.map.getCameraPosition().zoom;
            }
        });

        if (globals.lastLocation != null) {
            LatLng gp = new LatLng(globals.lastLocation.getLatitude(), globals.lastLocation.getLongitude());
            setMyMarkerPosition(gp);
            ShowMeOnMap();
        }
    }

}
