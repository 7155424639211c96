package com.weltanor.app.ninjaworkers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The background service that holds the server connection for every screen. It logs in with
 * globals.username/password, keeps the Globals session state up to date from what the server
 * sends, and hands each message on as a "to.activity" broadcast {"event":cmd,"data":message}.
 * The server is at the "serverIP"/"serverPort" settings of WeltaNorPref, else at
 * Globals.serverIP/serverPort.
 */
public class MyService extends Service implements Globals.CallToMyService, SmartSocket.Listener
    {
    Globals globals = Globals.getInstance();
    Handler handler;
    boolean reconnect = false;

    // A signature permission that the screens' "to.activity" receivers ask of each sender, so
    // that only this app's own broadcasts reach them.
    public static final String EVENTS_PERMISSION = "com.weltanor.app.ninjaworkers.permission.EVENTS";

    // Events that are kept in globals.eventsNew for the notification and job screens.
    static final List<String> NOTIFY = Arrays.asList("WaitingWorkerConfirm", "WaitingEmployerConfirm", "JobConfirmed",
            "JobStarted", "OnBreak", "JobResumed", "JobCancelRequest", "JobCompleteRequest", "JobCancelled", "JobCompleted",
            "JobGiveRating", "JobPaymentToPay", "JobPaymentToCollect", "JobPartialPaymentRequested", "JobPaymentNotification");

    LocationListener locationListener = new LocationListener()
        {
        public void onLocationChanged(Location location)
            {
            globals.lastLocation = location;
            broadcast("MyNewPosition", "{\"cmd\":\"MyNewPosition\"}");
            }

        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
        };

    Runnable reconnectLater = new Runnable()
        {
        public void run()
            {
            if (reconnect && globals.connected == 0)
                {
                globals.autoLogin = true;
                ServiceConnect();
                }
            }
        };

    @Override
    public void onCreate()
        {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        globals.myService = this;
        globals.ServiceInterface(this);

        globals.lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : globals.lm.getProviders(true))
            {
            try
                {
                globals.lm.requestLocationUpdates(provider, 10000, 10, locationListener);
                }
            catch (SecurityException e)
                {
                globals.Log("yogig", "no location permission " + e);
                }
            }

        globals.serviceReady = 1;
        broadcast("ready", null);
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        return START_NOT_STICKY;
        }

    @Override
    public IBinder onBind(Intent intent)
        {
        return null;
        }

    @Override
    public void onDestroy()
        {
        ServiceDisconnect();
        globals.lm.removeUpdates(locationListener);
        globals.serviceReady = 0;
        if (globals.serviceCallback == this) globals.ServiceInterface(null);
        super.onDestroy();
        }

    public void broadcast(String event, String data)
        {
        JSONObject jo = new JSONObject();
        try
            {
            jo.put("event", event);
            if (data != null) jo.put("data", data);
            }
        catch (Exception e)
            {e.printStackTrace();}
        Intent intent = new Intent("to.activity");
        intent.setPackage(getPackageName());
        intent.putExtra("datafromSvc", jo.toString());
        sendBroadcast(intent);
        }

    // ---- Globals.CallToMyService

    @Override
    public void ServiceConnect()
        {
        SharedPreferences pref = getSharedPreferences("WeltaNorPref", MODE_PRIVATE);
        if (globals.client != null) globals.client.close();
        globals.client = new SmartSocket(this);
        globals.client.connect(pref.getString("serverIP", globals.serverIP), pref.getInt("serverPort", globals.serverPort));
        }

    @Override
    public void ServiceDisconnect()
        {
        reconnect = false;
        handler.removeCallbacks(reconnectLater);
        if (globals.client != null) globals.client.close();
        globals.connected = 0;
        globals.loggedin = 0;
        }

    @Override
    public void ServiceSendToSocket(String send)
        {
        if (globals.client != null) globals.client.send(send);
        }

    @Override
    public void ServiceStop()
        {
        ServiceDisconnect();
        stopSelf();
        }

    @Override
    public void ServiceSendMissedMessages()
        {
        ArrayList<Object> missed = new ArrayList<Object>(globals.missedJobs);
        globals.missedJobs.clear();
        for (Object message : missed)
            {
            broadcast("Employ", (String) message);
            }
        }

    // ---- SmartSocket.Listener, called on the socket's thread

    @Override
    public void SocketConnected()
        {
        try
            {
            JSONObject jo = new JSONObject();
            jo.put("cmd", "Login");
            jo.put("username", globals.username);
            jo.put("password", globals.password);
            jo.put("version", globals.version);
            jo.put("appName", getApplicationInfo().loadLabel(getPackageManager()).toString().trim());
            globals.fillInGPS(jo);
            globals.client.send(jo.toString());
            }
        catch (Exception e)
            {e.printStackTrace();}
        }

    @Override
    public void SocketMessage(final String line)
        {
        handler.post(new Runnable()
            {
            public void run()
                {
                ServerMessage(line);
                }
            });
        }

    @Override
    public void SocketClosed(final String reason)
        {
        handler.post(new Runnable()
            {
            public void run()
                {
                globals.connected = 0;
                globals.loggedin = 0;
                globals.ClientDisconnected(reason);
                if (reconnect) handler.postDelayed(reconnectLater, 5000);
                }
            });
        }

    // ---- what the server sends

    void ServerMessage(String line)
        {
        JSONObject jo = globals.GetJsonObject(line);
        if (jo == null) return;
        String cmd = globals.GetJSONString(jo, "cmd", "");
        String from = globals.GetJSONString(jo, "from", "");
        try
            {
            if (cmd.equals("Login"))
                {
                LoginReply(jo);
                return;
                }
            if (cmd.equals("GetCategories"))
                {
                String categories = globals.GetJSONString(jo, "categories", "");
                if (categories.length() > 0)
                    {
                    globals.categories = categories;
                    globals.categoriesVersion = globals.GetJSONString(jo, "catVersion", "0");
                    saveFile("categories.txt", globals.categories);
                    saveFile("catVersion.txt", globals.categoriesVersion);
                    }
                globals.ClientConnected();
                return;
                }
            if (cmd.equals("Employ"))
                {
                // Queued until a screen asks for it with ServiceSendMissedMessages.
                globals.missedJobs.add(line);
                broadcast("NewJob", line);
                return;
                }
            if (cmd.equals("Chat"))
                {
                StoreChat(jo, from);
                }
            if (cmd.equals("pingOther"))
                {
                globals.addGPSToProfile(from, line);
                }
            // A job that has ended is only updated while it is listed: the screens remove it once done with it.
            String status = globals.GetJSONString(jo, "status", "");
            boolean ended = status.equals("JobCompleted") || status.equals("JobCancelled");
            if (jo.has("job_id") && jo.has("status") && (!ended || globals.getJobHashTable(globals.GetJSONString(jo, "job_id", "")) != null))
                {
                StoreJob(jo);
                }

            JSONObject envelope = new JSONObject();
            envelope.put("event", cmd);
            envelope.put("data", line);
            if (NOTIFY.contains(cmd))
                {
                globals.eventsNew.add(envelope);
                }
            broadcast(cmd, line);
            }
        catch (Exception e)
            {e.printStackTrace();}
        }

    void LoginReply(JSONObject jo) throws Exception
        {
        if (!globals.GetJSONString(jo, "result", "").equals("OK"))
            {
            ServiceDisconnect();
            globals.ClientDisconnected(globals.GetJSONString(jo, "message", "Login failed"));
            return;
            }
        globals.userID = jo.getString("user_id");
        globals.profile = jo.getJSONObject("profile");
        globals.mode = globals.GetJSONString(jo, "JobMode", "Both");
        globals.hireMode = globals.GetJSONString(jo, "HireMode", "Single");
        JSONObject defaults = globals.GetJsonObject(globals.GetJSONString(jo, "Default", "{}"));
        if (defaults != null) globals.userDefaults = defaults;
        if (jo.has("system_info")) globals.system_info = jo.getJSONObject("system_info");
        JSONArray jobs = jo.optJSONArray("jobs");
        for (int i = 0; jobs != null && i < jobs.length(); i++)
            {
            StoreJob(jobs.getJSONObject(i));
            }
        // A fleet owner's members with their jobs; a member's owner.
        if (jo.has("fleet")) globals.myFleet = jo.getJSONArray("fleet");
        JSONObject boss = jo.optJSONObject("boss");
        if (boss != null) globals.myBoss.put(boss.getString("user_id"), boss);
        globals.connected = 1;
        globals.loggedin = 1;
        globals.autoLogin = false;
        reconnect = true;
        globals.ClientConnected();
        }

    // A job goes in myWorkers when I am its employer, in myClients when I am its worker, and with its worker's jobs in
    // myFleet when that worker is a member of my fleet.
    void StoreJob(JSONObject job) throws Exception
        {
        String job_id = globals.GetJSONString(job, "job_id", "");
        String worker = globals.GetJSONString(job, "user_id", "");
        if (globals.userID.equals(globals.GetJSONString(job, "boss_id", "")))
            {
            globals.myWorkers.put(job_id, job);
            }
        else if (globals.userID.equals(worker))
            {
            globals.myClients.put(job_id, job);
            }
        else
            {
            for (int i = 0; i < globals.myFleet.length(); i++)
                {
                JSONObject member = globals.myFleet.getJSONObject(i);
                if (!worker.equals(globals.GetJSONString(member, "user_id", ""))) continue;
                globals.myClients.remove(job_id);
                JSONArray jobs = member.getJSONArray("jobs");
                int index = globals.FindJobIndex(jobs, job_id);
                jobs.put(index >= 0 ? index : jobs.length(), job);
                }
            }
        }

    void StoreChat(JSONObject jo, String from) throws Exception
        {
        String text = globals.GetJSONString(jo, "text");
        if (text == null)
            {
            text = new String(Base64.decode(globals.GetJSONString(jo, "link", ""), Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
            }
        JSONObject profile = jo.optJSONObject("profile");
        String name = profile == null ? from : globals.GetJSONString(profile, "display_name", from);

        ArrayList<Object> chat = new ArrayList<>();
        if (globals.chat.containsKey(from))
            {
            chat = (ArrayList<Object>) globals.chat.get(from);
            }
        String item = globals.readStringFile(getApplicationContext(), "chatItemME.html");
        item = item.replace("{CHATCONTENT}", text).replace("{NAME}", name);
        chat.add(0, item);
        chat.add("<br><br><br><br>");
        globals.chat.put(from, chat);
        }

    void saveFile(String name, String text) throws Exception
        {
        FileOutputStream out = openFileOutput(name, MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
        }
    }
