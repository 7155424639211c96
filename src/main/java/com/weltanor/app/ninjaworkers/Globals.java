/*
 * Holds process-wide app state in one eagerly created instance reached through getInstance:
 * connection and login flags, the current user, the job collections (the maps myWorkers, myClients
 * and myBoss, plus the myFleet array whose entries carry their own jobs arrays), queued events and
 * the current UI selection. Two callback interfaces let one service handler and one client handler
 * register; the forwarding methods reach them only after registration. Lookup helpers such as
 * getJobObject and getJobHashTable search the job collections in a fixed order. removeJob,
 * replaceJob and SetJobStatus then edit the stored JSON objects in place. The remaining helpers
 * read JSON fields with defaults, work out positions and distances, and build the HTML table rows
 * that formatStatus and getComments assemble.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.SubMenu;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.unnamed.b.atv.model.TreeNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals
    {
    public final String hireButtonName = "Start Here!";
    public final String submitDialogHireButtonName = "Submit";

    public final String packageName = "com.weltanor.app.ninjaworkers";
    public final String alertAppName="Ninja Workers";

    public final String defaultCategoryType="";
    public final String defaultCategory="";
    public final String appType="";

    public final String fixedHireID = null;
    public final String fixedHireFleetID = null;

    public String appName;
    public String hireMode;
    public String mode;
    public String offerID;

    public AudioGroup audioGroup;
    public AudioStream audioStream;

    public PendingIntent geoFencePendingIntent;
    public LocationRequest locationRequest;
    public GoogleMap map;

    public boolean paymentDebug = false;

    /**
     * These flags gate the two log helpers, Log and Log2. Both start false, so neither helper
     * writes anything until one of the flags is set.
     */
    public boolean log1 = false;
    public boolean log2 = false;

    public boolean disableTimeouts = false;

    public final String version = "3.2";

    public final String webSiteIP = "https://www.jobsite.example";

    public final String serverIP = "appserver.example";
    public final int serverPort = 8888;

    public final int MODE_WORK = 1;
    public final int MODE_EMPLOY = 2;

    public final int defZoom = 15;

    /**
     * The values are in degrees. A negative latitude lies south of the equator and a positive
     * longitude lies east of the prime meridian.
     */
    public final double defLat = -34.000000;
    public final double defLon = +151.000000;

    public int fakeJobID = -1;


    public int disclaimer = 0;

    public int justACounter = 0;
    public int connectionLostTime = 0;
    public int treeSelectionChanged = 0;
    public long lastPingTime = 0;
    public boolean skipNotificationsOneTime = false;
    public boolean autoLogin=false;

    public final String errorTitle = "WARNING - OPERATION NOT PERFORMED!";
    /**
     * Built by string concatenation when the instance is constructed. errorTitle is a constant
     * declared above, so its text is already in place here. OPERATION_FAILED below points to this
     * same text.
     */
    public final String errorDisconnected = errorTitle+"\n\nServer connection lost\n\n"+
            "Trying to reconnect now....\n\nPlease wait a few then try again";

    public String prevSelectedUser = null;

    /**
     * Values are stored as Object. A reader must cast each value back to whatever type was put in.
     */
    public HashMap<String, Object> markers = new HashMap();

    public final String terms_of_use = "You are to make or accept payments by using this app only.\n\n" +
            "NO CASH OR PAYMENTS OUTSIDE THIS APP SHOULD BE MADE OR ACCEPTED";

    public int windowShowing = 0;

    public String categories = null;
    /**
     * Kept as a string rather than a number, so any comparison against it is a text comparison.
     */
    public String categoriesVersion = "0";
    public List<String> rootList = new ArrayList<String>();

    public boolean notifications_running = false;
    public boolean manage_jobs_running = false;

    /**
     * The last known device position, or null until one is assigned. While it is null, fillInGPS
     * leaves outgoing objects unchanged and calcDistance(LatLng) returns 0.
     */
    public Location lastLocation = null;

    public SmartSocket client = null;
    /**
     * Defaults to "0" instead of null, so userID.equals(...) in formatStatus never throws. Because
     * of this default, an event whose boss_id is "0" counts as one where this user is the boss.
     */
    public String userID = "0";
    public String username;
    public String password;

    public final int toastFontSize = 30;
    /**
     * TOAST_SIZE and HugeFont both alias toastFontSize, so all three hold 30.
     */
    public final int TOAST_SIZE = toastFontSize;
    public final int HugeFont = toastFontSize;

    public final String EMPTY = "";
    /**
     * SUBMIT, JOBWARNING and OPERATION_FAILED reuse the texts defined above rather than adding new
     * ones.
     */
    public final String SUBMIT = submitDialogHireButtonName;
    public final String JOBWARNING = errorTitle;
    public final String OPERATION_FAILED = errorDisconnected;
    public final String BASEPATH = "https://www.app.example/";

    /**
     * These are package-private and are not initialised here. They stay null until code elsewhere
     * in the package assigns them.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public int permissionsGranted = 0;

    public  JSONObject profile;
    public  int loginStarted = 0;

    public String serverPaymentToken = null;
    /**
     * These job maps are searched in two ways. getJobHashTable and removeJob test the map keys as
     * job ids, while FindJob matches the job_id field inside each value. Values are expected to be
     * JSONObjects; FindJob skips any other value through its catch.
     */
    public  HashMap<String, Object> myClients = new HashMap<String, Object>();
    public  HashMap<String, Object> myWorkers = new HashMap<String, Object>();
    public  HashMap<String, Object> myBoss = new HashMap<String, Object>();
    /**
     * Each fleet entry is a JSONObject that may hold a user_id, a profile and a jobs array.
     * getJobObject, getJobHashTable, removeJob and replaceJob look inside the jobs arrays, while
     * getIDHashTable matches the entry's own user_id.
     */
    public  JSONArray myFleet = new JSONArray();

    /**
     * A cache keyed by each profile's user_id. Only GetAllUsers rebuilds it, and only
     * addGPSToProfile and setUserObjects call that. getUserProfileObjectFromID reads it as it
     * stood after the last rebuild.
     */
    public  HashMap<String, Object> users = new HashMap<String, Object>();

    /**
     * Holds space-separated strings. setUserObjects reads their tokens in order as a menu index, a
     * user id, a boss id and a job id.
     */
    public  ArrayList<Object> menuInfoList = new ArrayList<Object>();

    public  HashMap<String, Object> recImages = new HashMap<String, Object>();

    public  HashMap<String, Object> chat = new HashMap<String, Object>();

    public  JSONObject system_info = new JSONObject();

    /**
     * clearNotifications and copyNewEventsToExisting move entries from eventsNew to the front of
     * eventsExisting. Every entry must be a JSONObject with a "data" field holding JSON text.
     */
    public  ArrayList<Object> eventsNew = new ArrayList<Object>();
    public  ArrayList<Object> eventsExisting = new ArrayList<Object>();

    public  ArrayList<Object> missedJobs = new ArrayList<Object>();

    public HashMap<String, Object> hiredList = new HashMap<String, Object>();

    public String selectedOfferID=null;
    public String selectedJobID = null;
    public String selectedUserMenu = null;
    public String selectedUserID=null;
    public JSONObject selectedUserProfile=null;
    public String selectedUserName=null;
    public String selectedBossID=null;
    public JSONObject selectedJobObject = null;
    public JSONObject selectedSpecs = null;
    public JSONObject selectedUserObject = null;

    /**
     * Caches geocoded results, mapping a pick-up address string to its LatLng. getPosition fills
     * it so that each distinct address is looked up at most once while the process lives.
     */
    public HashMap<String, Object> geoHash = new HashMap<String, Object>();

    /**
     * Holds at most one handler. A second call to ServiceInterface replaces the first handler, and
     * passing null unregisters it.
     */
    public CallToMyService serviceCallback = null;

    /**
     * Operations the app asks of its service handler. They are reached through the null-checked
     * forwarders below, so callers never hold the handler directly.
     */
    public interface CallToMyService
        {
        public void ServiceConnect();
        public void ServiceDisconnect();
        public void ServiceSendToSocket(String send);
        public void ServiceStop();
        public void  ServiceSendMissedMessages();
        }

    /**
     * Registers the service handler that the Service* forwarders call. Passing null turns every
     * forwarder into a no-op.
     */
    public void ServiceInterface(CallToMyService callback)
        {
        this.serviceCallback = callback;
        }

    public CallToMyClient clientCallback = null;

    /**
     * Notifications sent the other way, to the registered client handler. The connect and
     * disconnect events and raw message strings are passed through unchanged.
     */
    public interface CallToMyClient
        {
        public void ClientConnected();
        public void ClientDisconnected(String message);
        public void ClientEvent(String message);
        public boolean CheckGPSPermission();
        }

    /**
     * Registers the client handler, replacing any earlier one. Unlike the service side, this
     * assignment does not use this-qualification, but the effect is the same.
     */
    public void ClientInterface(CallToMyClient callback)
        {
        clientCallback=callback;
        }

    /**
     * Each forwarder in this group does nothing while no handler is registered. Calls made before
     * registration are therefore dropped, not queued.
     */
    public void ServiceConnect()
        {
        if(serviceCallback!=null)
            {
            serviceCallback.ServiceConnect();
            }
        }

    public void ServiceDisConnect()
        {
        if(serviceCallback!=null)
            {
            serviceCallback.ServiceDisconnect();
            }
        }

    public void ServiceSendToSocket(String send)
        {
        if(serviceCallback!=null)
            {
            serviceCallback.ServiceSendToSocket(send);
            }
        }

    public void ServiceSendMissedMessages()
        {
        if(serviceCallback!=null)
            {
            serviceCallback.ServiceSendMissedMessages();
            }
        }

    public void ServiceStop()
        {
        if(serviceCallback!=null)
            {
            serviceCallback.ServiceStop();
            }
        }

    /**
     * These client forwarders follow the same rule: with clientCallback null, the event is
     * discarded.
     */
    public void ClientConnected()
        {
        if(clientCallback!=null)
            {
            clientCallback.ClientConnected();
            }
        }

    public void ClientDisconnected(String message)
        {
        if(clientCallback!=null)
            {
            clientCallback.ClientDisconnected(message);
            }
        }

    public void ClientEvent(String message)
        {
        if(clientCallback!=null)
            {
            clientCallback.ClientEvent(message);
            }
        }

    /**
     * Created when the class is first loaded, so getInstance never returns null unless this
     * public, non-final field is reassigned.
     */
    public static Globals ourInstance = new Globals();
    public Activity MainContext;

    public NodeClicked TreeNodeClickedCallBack;

    public GoogleApiClient googleApiClient = null;

    public boolean centeredMap = false;
    public boolean autoCenterMapOnMe = true;

    public int connected = 0;
    public int loggedin = 0;
    public int state = 0;
    public int serviceReady = 0;

    /**
     * Private, so new instances can only come from inside the class. ourInstance is the one
     * created here.
     */
    private Globals()
        {
        }

    /**
     * Returns the shared instance itself, so every caller reads and writes the same fields.
     */
    public static Globals getInstance()
        {
        return ourInstance;
        }

    /**
     * Formats the current time in the device's default time zone, with a 24-hour clock and fields
     * ordered year-month-day-hour-minute-second, all separated by dashes.
     */
    public String getCurrentDateAndTime()
       {
       Calendar c = Calendar.getInstance();
       SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
       return df.format(c.getTime());
       }

    /**
     * Stamps an outgoing command with this device's last position as the strings "lt" and "ln",
     * which GetPointFromJsonObject and addGPSToProfile read on the receiving side.
     */
    public void fillInGPS(JSONObject jo)
        {
        if (lastLocation == null) return;
        try
            {
            // Coordinates are stored as text by string concatenation. The readers turn them back
            // into numbers with Double.parseDouble.
            jo.put("lt", "" + lastLocation.getLatitude());
            jo.put("ln", "" + lastLocation.getLongitude());
            }
        catch (JSONException ex)
            {
            Log("yogig", " fillInGPS EXCEPTION" + ex);
            }
        }

    /**
     * Callback for tree node clicks. NodeClicked(TreeNode) forwards to it once it has been
     * assigned to TreeNodeClickedCallBack.
     */
    public interface NodeClicked
        {
        public void OnClickedNode(TreeNode node);
        }

    /**
     * Forwards a click to TreeNodeClickedCallBack. While the callback is null, the click is
     * ignored.
     */
    public void NodeClicked(TreeNode node)
        {
        if(TreeNodeClickedCallBack!=null)
            {
            TreeNodeClickedCallBack.OnClickedNode(node);
            }

        }

    public SubMenu menuWorkers;
    public SubMenu menuFleet;
    public SubMenu menuClients;
    public SubMenu menuBoss;

    public JSONObject userDefaults = new JSONObject();

    /**
     * An HTML template with {IMAGE1}, {INFO} and {IMAGE2} placeholders. It is kept as a mutable
     * public string, so any substitution has to be done on a copy if the template is to be reused.
     */
    public String infoHTML = "<html><body style='margin-top:0;margin-left:0;margin-right:0;margin-bottom:0'><table width='100%' height='200px' border='0'>" +
            "<tr><td style='text-align:left;vertical-align:top;padding:0' height='100px' width='20%'>{IMAGE1}</td>" +
            "<td style='text-align:left;vertical-align:top;padding:0' height='200px' width='80%' rowspan='2'>" +
            "{INFO}" +
            "<br></td></tr>" +
            "</td>" +
            "<tr><td style='text-align:left;vertical-align:top;padding:0' height='100px' width='20%'>{IMAGE2}</td></tr>" +
            "</table></body></html>";

    public String ratingTableEntry="";
    public String ratingsTableHeader="";
    public String ratingsTableFooter = "";

    public Vibrator vibe;


    /**
     * A one-method callback that receives the response text once an upload finishes.
     */
    public interface CallBackUploadCompleted
        {
        void UploadCompleted(String response);
        }


    public final Drawable TRANSPARENT_DRAWABLE =  new ColorDrawable(android.graphics.Color.TRANSPARENT);
    public HashMap<String, Object> offerInfo = new HashMap<String, Object>();
    public MyService myService;
    public int rootIndex;
    public int activeJobs = 0;
    public LocationListener locationListener;
    public LocationManager lm;
    /**
     * Returns a new file path under a subfolder of the public Pictures directory, creating the
     * folder on first use. ext is appended exactly as given, so it must include its dot, for
     * example ".jpg".
     */
    public File getOutputMediaFile(String ext)
       {
       File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"YoGiG");
       if (!mediaStorageDir.exists())
           {
           if (!mediaStorageDir.mkdirs())
               {
               // Returns null when the folder cannot be created, so callers must check for null
               // before using the file.
               return null;
               }
           }
       // Create a media file name
       String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
       // The name has one-second resolution. Two calls within the same second with the same ext
       // produce the same path.
       return new File(mediaStorageDir.getPath() + File.separator + "yogig_"+timeStamp+ext);
       }

    /**
     * Returns only a file name, with no directory. It is made of the same yyyyMMdd_HHmmss
     * timestamp plus ext, and is unique only to the second.
     */
    public String getRandomFileName(String ext)
       {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return timeStamp+ext;
       }

    public Uri fileCapture;		//   holds the latest capture file
    // Drops every existing event except ratings and cancel/complete requests, then prepends the new events
    public void clearNotifications()
        {
        // After each removal the scan restarts from index 0. This repeats until a full pass
        // removes nothing, which avoids skipping the element that shifts into the removed slot.
        boolean loop = true;

        while(loop)
            {
            loop = false;
            for (int ii = 0; ii < eventsExisting.size(); ii++)
                {
                JSONObject jsonObjectEvent = (JSONObject) eventsExisting.get(ii);
                // Each event's "data" field is itself JSON text and is parsed a second time. If
                // that text does not parse, GetJsonObject gives null, cmd becomes "" and the event
                // is removed.
                String data = GetJSONString(jsonObjectEvent, "data").trim();
                jsonObjectEvent = GetJsonObject(data);
                String cmd = GetJSONString(jsonObjectEvent, "cmd", "");

                if( !(cmd.equals("JobGiveRating") || cmd.equals("JobCancelRequest") || cmd.equals("JobCompleteRequest")) )
                    {
                    eventsExisting.remove(ii);
                    loop=true;
                    // The break is required because remove shifts every later element down one
                    // place. Carrying on with ii would skip the next event.
                    break;
                    }
                }
            }

        // This runs after the purge, so the newly added events are never filtered themselves.
        copyNewEventsToExisting();
        }

    /**
     * Walking eventsNew backwards and inserting each item at index 0 keeps its order at the front.
     * For example, existing [X] with new [A, B] becomes [B, X] and then [A, B, X].
     */
    public void copyNewEventsToExisting()
        {
        for(int ii=eventsNew.size()-1;ii>=0;ii--)
            {
            eventsExisting.add(0,eventsNew.get(ii));
            }

        // Clearing eventsNew means a second call cannot prepend the same events again.
        eventsNew.clear();
        }

    /**
     * Returns null instead of throwing when the text is not a JSON object. The same happens for
     * null text, since any Exception is caught. Callers such as the three-argument GetJSONString
     * accept that null.
     */
    public JSONObject GetJsonObject(String json)
        {
        JSONObject jsonObject=null;
        try
            {
            jsonObject = new JSONObject(json);
            }
        catch(Exception ex)
            {ex.printStackTrace();
            Log("yogig", " Json Object EXCEPTION"+ex);
            }
        return jsonObject;
        }

    /**
     * Strips slashes, backslashes, double quotes, single quotes and backticks, then trims. For
     * example, " a/b\"c' " gives "abc". Replacing "//" first has the same effect as the later
     * single "/" pass would have alone.
     */
    public String cleanString(String details)
        {
        return details.replace("//","").replace("/", "").replace("\\", "").replace("\"", "").replace("'", "").replace("`","").trim();
        }

    /**
     * Writes at verbose level only when log1 is set. Log.v here refers to the android.util.Log
     * class, not this method.
     */
    public void Log(String tag,String message)
        {
        if(log1)
            Log.v(tag, message);
        }

    /**
     * Controlled by log2, independently of log1. It wraps the message in blank lines and a marker
     * so it stands out in the log.
     */
    public void Log2(String tag,String message)
        {
        if(log2)
            Log.v(tag, "\n\n\nLOG2--->"+message+"\n\n");
        }

    /**
     * Applies cleanString and then also removes spaces and most punctuation. Letters, digits, '.',
     * '-' and '_' remain. For example, "my file (1)?.jpg" gives "myfile1.jpg".
     */
    public String cleanStringFile(String details)
        {
        return cleanString(details).replace(" ", "").replace("?", "").replace("$","").replace("%", "").replace(",", "").replace("=","").replace("[","").replace("]","").replace("(","").replace(")", "").replace("*","").replace("~", "").replace("^","").replace("&", "").replace("+", "").replace(";","").replace(":", "").replace("^","").replace("#", "").replace("@", "").replace("!","").replace(">", "").replace("<", "");
        }

    /**
     * Returns null when the key is absent. Any exception, including one from a null json, is
     * caught and printed, so callers must check for null.
     */
    public String GetJSONString(JSONObject json,String key)
        {
        String res = null;

        try
            {
            if (json.has(key))
                {
                res = json.getString(key);
                }
            }
        catch (Exception e)
            {e.printStackTrace();}

        return res;
        }


    /**
     * Unlike the two-argument form, this one accepts a null json. It returns defStr when json is
     * null, when the key is missing or when reading the key throws.
     */
    public String GetJSONString(JSONObject json,String key,String defStr)
        {
        try
            {
            if ((json != null) && json.has(key))
                {
                return json.getString(key);
                }
            }
        catch (Exception e)
            {e.printStackTrace();}
        return defStr;
        }

    /**
     * DecimalFormat rounds half-even with at most one fraction digit. For example 3.14159 gives
     * "3.1" and becomes 3.1, and 2.0 formats as "2" and comes back as 2.0. The text always takes
     * a '.', which Double.valueOf reads, whatever the device's locale.
     */
    public double roundOneDecimal(double d)
        {
        DecimalFormat twoDForm = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(twoDForm.format(d));
        }

    /**
     * A typed amount as a number. Text that is no number, such as a lone ".", gives NaN, which
     * fails every amount check (NaN > 0 and NaN >= 0 are both false).
     */
    public double parseAmount(String s)
        {
        try
            {return Double.parseDouble(s);}
        catch (NumberFormatException e)
            {return Double.NaN;}
        }

    /**
     * lt and ln are always read from the same object. An object that has lt but no usable ln
     * therefore gives null, even if its profile holds a full pair.
     */
    public LatLng GetPointFromJsonObject(JSONObject jo)
        {
        LatLng gp = null;

        // When neither the object nor its profile carries "lt", there is no point: null.
        String lat = null;
        String lon = null;

        if (jo.has("lt"))
            {
            lat = GetJSONString(jo, "lt");
            lon = GetJSONString(jo, "ln");
            }
        else if (jo.has("profile"))
            {
            JSONObject profile = null;
            try
                {
                // getJSONObject throws when "profile" is not an object. The catch then leaves
                // profile null, and the result is null.
                profile = jo.getJSONObject("profile");
                }
            catch (JSONException e)
                {e.printStackTrace();}
            if ((profile != null) && profile.has("lt"))
                {
                lat = GetJSONString(profile, "lt");
                lon = GetJSONString(profile, "ln");
                }
            }

        // Null is returned when no coordinate is given or one is empty. A non-numeric string
        // makes parseDouble throw out of this method.
        if ((lat != null) && (lon != null))
            {
            if ((lat.length() > 0) && (lon.length() > 0))
                {
                double dlat = Double.parseDouble(lat);
                double dlon = Double.parseDouble(lon);

                gp = new LatLng(dlat, dlon);
                }
            }
        return gp;
        }

    /**
     * Joins the items with nothing between them. Every item must be a String, because a different
     * type throws ClassCastException out of this method.
     */
    public String expandChat(ArrayList<Object> clist)
        {
        String html = "";

        for (int i = 0; i < clist.size(); i++)
            {
            String item = (String) clist.get(i);
            html += item;
            }

        return html;
        }

    /**
     * Builds a fresh map keyed by profile.user_id from workers, then clients, then boss entries,
     * then fleet entries. Later sources overwrite earlier ones for the same id, so a fleet entry
     * wins. Entries without a profile or a user_id are skipped. The stored values are the same
     * objects held in the source collections.
     */
    public HashMap<String, Object> GetAllUsers()
        {
        HashMap<String, Object> users = new HashMap<String, Object>();

        if (myWorkers != null)
            {
            for (String key : myWorkers.keySet())
                {
                JSONObject jo = (JSONObject) myWorkers.get(key);
                if ((jo != null) && jo.has("profile"))
                    {
                    try
                        {
                        String id = jo.getJSONObject("profile").getString("user_id");
                        users.put(id, jo);
                        }
                    catch (Exception e)
                        {e.printStackTrace();}
                    }
                }
            }

        if (myClients != null)
            {
            for (String key : myClients.keySet())
                {
                JSONObject jo = (JSONObject) myClients.get(key);
                if ((jo != null) && jo.has("profile"))
                    {
                    try
                        {
                        String id = jo.getJSONObject("profile").getString("user_id");
                        users.put(id, jo);
                        }
                    catch (Exception e)
                        {e.printStackTrace();}
                    }
                }
            }

        if (myBoss != null)
            {
            for (String key : myBoss.keySet())
                {
                JSONObject jo = (JSONObject) myBoss.get(key);

                if ((jo != null) && jo.has("profile"))
                    {
                    try
                        {
                        String id = jo.getJSONObject("profile").getString("user_id");
                        users.put(id, jo);
                        }
                    catch (Exception e)
                        {e.printStackTrace();}
                    }
                }
            }

        if (myFleet != null)
            {
            for (int i = 0; i < myFleet.length(); i++)
                {try
                    {
                    // The try covers each fleet index separately. A malformed entry is skipped,
                    // and the entries after it are still read.
                    JSONObject jo = myFleet.getJSONObject(i);

                    if ((jo != null) && jo.has("profile"))
                        {
                        String id = jo.getJSONObject("profile").getString("user_id");
                        users.put(id, jo);
                        }
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }
            }

        return users;
        }

    /**
     * For workers and clients, a key counts when getJobObject finds a job with that id in any
     * collection. myBoss is not counted. Every fleet entry adds one for each object in its jobs
     * array.
     */
    public int CountJobs()
        {
        int count = 0;
        if (myWorkers != null)
            {
            for (String key : myWorkers.keySet())
                {
                if (getJobObject(key) != null)
                    {count++;}
                }
            }

        if (myClients != null)
            {
            for (String key : myClients.keySet())
                {
                if (getJobObject(key) != null)
                    {count++;}
                }
            }

        if (myFleet != null)
            {
            for (int i = 0; i < myFleet.length(); i++)
                {
                try
                    {
                    JSONObject jsonObject = myFleet.getJSONObject(i);
                    if (jsonObject.has("jobs"))
                        {
                        JSONArray ja = jsonObject.getJSONArray("jobs");

                        // An element that is not an object makes getJSONObject throw. The catch
                        // then ends the count for that fleet entry, but the jobs already counted
                        // are kept.
                        for (int j = 0; j < ja.length(); j++)
                            {
                            if (ja.getJSONObject(j) != null)
                                {count++;}
                            }
                        }
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }
            }

        return count;
        }

    /**
     * Rebuilds users, then copies lt and ln from the sender's message into that user's stored
     * profile. The map holds the same objects as myWorkers and the other collections, so the new
     * position shows up there as well.
     */
    public void addGPSToProfile(String from, String message)
        {
        if (from != null)
            {
            users = GetAllUsers();

            if (users.containsKey(from))
                {
                JSONObject jo = (JSONObject) users.get(from);
                if (jo.has("profile"))
                    {
                    try
                        {
                        jo = jo.getJSONObject("profile");
                        // If the message is not JSON, jsonObject is null. The two-argument
                        // GetJSONString then throws, the exception is caught and null comes back,
                        // so the profile is left unchanged.
                        JSONObject jsonObject = GetJsonObject(message);

                        String lat = GetJSONString(jsonObject, "lt");
                        String lon = GetJSONString(jsonObject, "ln");
                        // Both coordinates must be non-empty. Writing a lone lt without an ln
                        // would leave GetPointFromJsonObject returning null for this profile.
                        if ((from != null) && (lat != null) && (lon != null) && (from.length() > 0) && (lat.length() > 0) && (lon.length() > 0))
                            {
                            jo.put("lt", lat);
                            jo.put("ln", lon);
                            }
                        }
                    catch (Exception e)
                        {e.printStackTrace();}
                    }
                }
            }

        }

    /**
     * Reads a text file from the app's assets as UTF-8. Any failure, such as a missing asset, is
     * logged and gives "" instead of an exception.
     */
    public String readStringFile(Context context,String fileName)
        {
        try
            {
            StringBuilder buf = new StringBuilder();
            InputStream json = context.getAssets().open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));

            String str;

            // readLine drops line terminators and nothing is added back, so the lines are joined
            // directly. This suits JSON, but it merges words in prose that spans lines.
            while ((str = in.readLine()) != null)
                {
                buf.append(str);
                }
            in.close();
            return buf.toString();
            }
        catch (Exception e)
            {e.printStackTrace();
            return "";
            }
        }

    /**
     * Starts from the object's own lt/ln point, falling back to its profile's point. A geocoded
     * pick-up address then takes priority over that point when one is present. The result is null
     * only when there is no point and no address resolves.
     */
    public LatLng getPosition(JSONObject jsonObject,JSONObject specs,Context context)
        {
        LatLng gp0=null;

        if(jsonObject.has("lt"))
            {
            gp0 = GetPointFromJsonObject(jsonObject);
            }

        if (gp0 == null)
            {if(jsonObject.has("profile"))
                {
                JSONObject profile=null;
                try {profile=jsonObject.getJSONObject("profile");} catch (JSONException e) {e.printStackTrace();}
                if ((profile != null) && profile.has("lt"))
                    {
                    gp0 = GetPointFromJsonObject(profile);
                    }
                }
            }

        LatLng gp=null;

        // gp starts as a copy of gp0. It stays the result when the address is empty, is "My
        // Location", or geocodes to no match.
        if(gp0!=null)
            {
            gp=new LatLng(gp0.latitude,gp0.longitude);
            }

            // The specs passed in take priority. Otherwise specs are read from the object itself
            // through getSpecs, which accepts both nested objects and JSON text.
            JSONObject sp=specs;

            if(sp==null)
                {
                 if(jsonObject.has("specs"))
                     {
                     sp=getSpecs(jsonObject);
                     }
                }

            String address="";

            if (sp != null)
                {
                address = GetJSONString(sp, "pickUpLocation", "").trim();
                }

            if((address.length()==0) || address.equals("My Location"))
                {
                // don't do anything
                }
            else
                {
                try
                    {
                    if(address.length()>0)
                        {
                        // A cache hit skips the Geocoder. Failed lookups are not cached, so they
                        // are retried on every call.
                        if (geoHash.containsKey(address))
                            {
                            gp = (LatLng) geoHash.get(address);
                            }
                        else
                            {
                            // Geocoder.getFromLocationName blocks until the lookup returns and
                            // asks for at most one match. The first match, if any, becomes the
                            // position and is cached under the address string.
                            List<Address> list = new Geocoder(context).getFromLocationName(address, 1);
                            if (list.size() > 0)
                                {
                                Address add = list.get(0);
                                gp = new LatLng(add.getLatitude(), add.getLongitude());
                                geoHash.put(address, gp);
                                }
                            }
                        }
                    }
                catch (Exception e)
                    {e.printStackTrace();
                    // On any exception, such as an unavailable geocoding service, the result falls
                    // back to the point read from the object.
                    gp=gp0;
                   }
                }
        return gp;
        }

    /**
     * Returns the miles from the device's last position to pnt. With no position known it returns
     * 0, which callers cannot tell apart from a true zero distance.
     */
    public double calcDistance(LatLng pnt)
        {
        double dist = 0;
        if(lastLocation!=null)
            {
            LatLng pnt2 = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            dist = calcDistance(pnt, pnt2);
            }
        return dist;
        }

    /**
     * Uses the spherical law of cosines: the central angle from acos, times an Earth radius of
     * 3959 miles. The argument order does not change the result.
     */
    public double calcDistance(LatLng pnt,LatLng pnt2)
        {
        double pnt_lat=pnt2.latitude;
        double pnt_lng=pnt2.longitude;

        double lat=pnt.latitude;
        double lng=pnt.longitude;

        double theta = pnt_lng - lng;

        // Rounding can push the cosine of (nearly) the same point just above 1, where acos is NaN.
        double dist = Math.acos( Math.min(1.0, Math.cos( Math.toRadians(pnt_lat))
                * Math.cos( Math.toRadians(lat)) * Math.cos( Math.toRadians(theta))
                + Math.sin( Math.toRadians(pnt_lat)) * Math.sin( Math.toRadians(lat))));

        // For example, two points on the same meridian one degree of latitude apart give an angle
        // of 0.017453 radians, and 0.017453 × 3959 ≈ 69.1 miles.
        dist = dist * 3959; //  Miles
        return dist;
        }

    /**
     * Builds HTML table rows (no enclosing table tag) that describe a job event, with rows added
     * in a fixed order. It returns "" when ev has no profile or its specs fail to parse.
     * showDetails controls whether addresses are shown and whether the business name row is added.
     */
    public String formatStatus(Context context,JSONObject ev, boolean showDetails)
        {
        JSONObject jsonObjectUserProfile = null;
        JSONObject jsonObjectSpecs = null;

        if (ev.has("profile"))
            {
            try
                {
                jsonObjectUserProfile = ev.getJSONObject("profile");
                // specs is read as JSON text and parsed into a separate object. A missing or empty
                // value gives an empty specs object, so every later lookup takes its default.
                String specs = Globals.getInstance().GetJSONString(ev, "specs");
                if ((specs != null) && (specs.length() > 0))
                    {
                    jsonObjectSpecs = new JSONObject(specs);
                    }
                  else
                    {
                    jsonObjectSpecs= new JSONObject();
                    }
                }
            catch (Exception e)
                {e.printStackTrace();}
            }

        String jobInfo = "";

        if ((jsonObjectUserProfile != null) && (jsonObjectSpecs != null))
            {
            String fot = Globals.getInstance().GetJSONString(profile, "REGULATED_MODE", "NO");
            boolean coDriver = fot.equals("YES");

            String fot2 = Globals.getInstance().GetJSONString(jsonObjectUserProfile, "REGULATED_MODE", "NO");

            for (String key : myBoss.keySet())
                {
                try
                    {
                    JSONObject jsonObject = (JSONObject) myBoss.get(key);
                    JSONObject jsonObjectProfile = jsonObject.getJSONObject("profile");

                    fot = Globals.getInstance().GetJSONString(jsonObjectProfile, "REGULATED_MODE", "NO");

                    if (fot.equals("YES"))
                            {coDriver = true;}

                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }

            // Every value shown is HTML-escaped before it is placed in a row. categoryType and cmd
            // are not escaped because they are only compared and never written into the output.
            String job_id = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "job_id", "").trim());
            String details = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "details", "").trim());
            String price = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "price", "").trim());

            String priceType = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "priceType", "").trim());
            String perMileType = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "perMileType", "").trim());
            String perMile = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "perMile", "").trim());
            String baseRate = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "baseRate", "0.0").trim());

            // Plain job records carry "status" instead of "cmd", and that value then drives the
            // same branches. A record with neither gives "".
            String cmd = Globals.getInstance().GetJSONString(ev, "cmd");

            if (cmd == null)
            	{cmd = Globals.getInstance().GetJSONString(ev, "status", "");}

            String boss_id = Globals.getInstance().GetJSONString(ev, "boss_id", "");
            boolean boss = false;

            // boss is true when this user's id equals the event's boss_id. The commission row near
            // the end is shown only when boss is false.
            if (Globals.getInstance().userID.equals(boss_id))
            	{boss = true;}

            // A job id of "0" is treated as no job and gets no row.
            if ((job_id != null) && (job_id.length() > 0) && !job_id.equals("0"))
            	{
                jobInfo += tableEntry("Job ID", job_id);
            	}

            // Currencies are stored as "CODE - description" text. An empty CURRENCY value keeps
            // this default rather than showing an empty row.
            String currency = "USD - United States dollar United States";

            if (jsonObjectSpecs.has("CURRENCY"))
                {String c = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "CURRENCY", "USD - United States dollar United States").trim());
                if (c.length() > 0)
                	{currency = c;}
                }

            String tmiles = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "total_distance", "").trim());
            String ttime = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "total_time", "").trim());

            String miles = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "mileage_charged", "").trim());
            String milesCharge = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "mileage_charges", "").trim());

            String time = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "time_charged", "").trim());
            String timeCharge = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "time_charges", "").trim());

            String expense = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "expense", "").trim());
            String purpose = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "purpose", "").trim());

            String pickUpLocation = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "pickUpLocation", "").trim());
            String dropOffLocation = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "dropOffLocation", "").trim());

            // The category test is a substring match on the lower-cased value, so for example
            // "Mobile Mechanic" counts as mechanic.
            String categoryType = Globals.getInstance().GetJSONString(jsonObjectSpecs, "categoryType", "").toLowerCase();

            String eta = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "eta", "").toLowerCase());
            if(jsonObjectSpecs.has("sp0"))
                {
                String spc = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "sp0","").trim());
                if (spc.length() > 0)
                    {
                    jobInfo += tableEntry("Type of Work", "<mark>" + spc + "</mark>");
                    }
                }

            if (details.length() > 0)
                {
                jobInfo += tableEntry("Details",details);
                }

            // Vehicle rows appear only for mechanic, towing or detailing categories, and only for
            // fields that have a value.
            if (categoryType.toLowerCase().contains("mechanic") || categoryType.toLowerCase().contains("towing") || categoryType.toLowerCase().contains("detailing"))
                {
                String vin = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "vin", "").trim());
                String make = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "make", "").trim());
                String model = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "model", "").trim());
                String year = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "year", "").trim());
                String cyl = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "cyl", "").trim());
                String extra = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "extra", "").trim());
                String color = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "color", "").trim());
                String wd = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "wheeldrive", "").trim());

                if (vin.length() > 0)
                	{jobInfo += tableEntry("Vehicle VIN", vin);}
                if (year.length() > 0)
                	{jobInfo += tableEntry("Vehicle Year", year);}
                if (make.length() > 0)
                	{jobInfo += tableEntry("Vehicle Make", make);}
                if (color.length() > 0)
                	{jobInfo += tableEntry("Vehicle Color", color);}
                if (model.length() > 0)
                	{jobInfo += tableEntry("Vehicle Model", model);}
                if (extra.length() > 0)
                	{jobInfo += tableEntry("Type", extra);}
                if (cyl.length() > 0)
                	{jobInfo += tableEntry("Cylinders", cyl);}
                if (wd.length() > 0)
                	{jobInfo += tableEntry("2/4 Wheel Drive", wd);}
                }

            // Package size and weight rows appear only for courier or delivery categories.
            if (categoryType.toLowerCase().contains("courier") || categoryType.toLowerCase().contains("delivery"))
                {
                String length = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "length", "").trim());
                String width = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "width", "").trim());
                String height = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "height", "").trim());
                String weight = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectSpecs, "weight", "").trim());

                if (length.length() > 0)
                	{jobInfo += tableEntry("Package Length (inches)", length);}
                if (width.length() > 0)
                	{jobInfo += tableEntry("Package Width (inches)", width);}
                if (height.length() > 0)
                	{jobInfo += tableEntry("Package Height (inches)", height);}
                if (weight.length() > 0)
                	{jobInfo += tableEntry("Package Weight (lbs)", weight);}
                }

            // Without showDetails, the addresses are masked with asterisks. The exception is
            // courier and delivery jobs, where pick-up and drop-off are always shown in full.
            if ((pickUpLocation != null) && (pickUpLocation.length() > 0))
                {if (showDetails || categoryType.toLowerCase().contains("courier") || categoryType.toLowerCase().contains("delivery"))
                    {jobInfo += tableEntry("Pick Up/Start Location",pickUpLocation);}
                else {jobInfo += tableEntry("Pick Up/Start Location", "******************");}
                }

            if ((dropOffLocation != null) && (dropOffLocation.length() > 0))
                {if (showDetails || categoryType.toLowerCase().contains("courier") || categoryType.toLowerCase().contains("delivery"))
                    {jobInfo += tableEntry("Drop off Location",dropOffLocation);}
                else {jobInfo += tableEntry("Drop off Location", "******************");}
                }

            if ((eta != null) && (eta.length() > 0))
            	{jobInfo += tableEntry("ETA", eta);}

            // Rating events skip the currency row and most of the money rows below.
            if (!cmd.equals("JobGiveRating") )
                {
                jobInfo += tableEntry("Currency", "<mark>" + currency + "</mark>");
                }

            // For example, "EUR - Euro" gives "EUR". This code is appended in parentheses after
            // every amount row.
            String currCode = getCurrencyCode(currency);

            // An Employ event shows only the other party's entity type, defaulting to
            // "Individual". The money and detail rows in the else branch are skipped for it.
            if (cmd.equals("Employ"))
                {
                String entity = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectUserProfile, "ENTITY", "Individual").trim());
                jobInfo += tableEntry("Entity", entity);
                }
              else
                {
                if (ev.has("result"))
                    {
                    String result = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "result", "").trim());
                    if (result.length() > 0)
                        {
                        jobInfo += tableEntry("Transaction Result", "<mark> " + result + " </mark>");
                        }
                    }

                if(showDetails)
                    {
                    // The user's own business name takes priority. When it is empty, the business
                    // name of an attached fleet owner profile is used, if one exists.
                    String bn = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jsonObjectUserProfile, "BUSINESS_NAME", "").trim());

                    if (bn.length() > 0)
                        {
                        jobInfo += tableEntry("Business Name", "<mark> " + bn + " </mark>");
                        }
                      else if (jsonObjectUserProfile.has("fleet_owner_profile"))
                        {
                        JSONObject jp = null;

                        try {jp = (JSONObject) jsonObjectUserProfile.get("fleet_owner_profile");}
                         catch (Exception e)
                            {e.printStackTrace();}

                        if (jp != null)
                            {String bn2 = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(jp, "BUSINESS_NAME", "").trim());

                            if (bn2.length() > 0)
                                {
                                jobInfo += tableEntry("Business Name", "<mark> " + bn2 + " </mark>");

                                }
                            }
                        }
                    }

                // The categoryType comparisons with "taxi" are exact. Taxi jobs get no Balance,
                // Last Payment, owed-total or rate rows.
                if (!categoryType.equals("taxi") && !cmd.equals("JobGiveRating") && ev.has("Balance"))
                    {
                    String balance = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "Balance", "").trim());
                    if (balance.length() > 0)
                        {
                        jobInfo += tableEntry("Balance", "<mark>" + balance + "</mark> (" + currCode + ")");
                        }
                    }

                if (!cmd.equals("JobGiveRating"))
                    {
                    if (ev.has("amount"))
                        {
                        String amount = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "amount", "0.00").trim());

                        if (amount.length() > 0)
                            {
                            // An amount row is shown only for payment notifications and partial
                            // payment requests. Other commands that carry an amount show nothing
                            // for it.
                            if (cmd.equals("JobPaymentNotification"))
                                {
                                jobInfo += tableEntry("Payment", "<mark>" + amount + "</mark> (" + currCode + ")");
                                }

                            if (cmd.equals("JobPartialPaymentRequested"))
                                {
                                jobInfo += tableEntry("Amount Requested", "<mark>" + amount + "</mark> (" + currCode + ")");
                                }
                            }
                        }

                    if (ev.has("payment_reason"))
                        {
                        String payment_reason = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "payment_reason", "").trim());
                        if (payment_reason.length() > 0)
                            {
                            jobInfo += tableEntry("Payment Purpose", "<mark> " + payment_reason + " </mark>");
                            }
                        }
                    }

                if (!categoryType.equals("taxi") && !cmd.equals("JobGiveRating"))
                    {
                    if (ev.has("last_payment"))
                        {
                        String last_payment = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "last_payment", "").trim());
                        if (last_payment.length() > 0)
                            {
                            jobInfo += tableEntry("Last Payment", "<mark>" + last_payment + " </mark> ("+ currCode + ")");

                            if (ev.has("last_payment_reason"))
                                {
                                String last_payment_reason = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "last_payment_reason", "").trim());
                                if (last_payment_reason.length() > 0)
                                    {
                                    jobInfo += tableEntry("Last Payment Notes", "<mark> " + last_payment_reason + " </mark>");
                                    }
                                }

                            if (ev.has("last_payment_time"))
                                {
                                String last_payment_time = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "last_payment_time", "").trim());
                                if (last_payment_time.length() > 0)
                                    {jobInfo += tableEntry("Last Payment Time/Date", "<mark> "+last_payment_time+" </mark>");
                                    }
                                }
                            }
                        }
                    }

                if (!cmd.equals("JobGiveRating"))
                    {
                    if (ev.has("amount_paid"))
                        {String paid = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "amount_paid", "").trim());
                        // The total paid is hidden only when it is exactly "0". A value such as
                        // "0.00" is still shown.
                        if ((paid.length() > 0) && !paid.equals("0"))
                            {jobInfo += tableEntry("Total Paid", "<mark>" + paid + "</mark> (" + currCode + ")");}
                        }
                    }

                if (!categoryType.equals("taxi") && !cmd.equals("JobGiveRating") )
                    {
                    String total = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "total", "").trim());
                    if (total.length() > 0)
                        {jobInfo += tableEntry("Total Owed", "<mark>" + total + "</mark> (" + currCode + ")");
                        }

                    // For example, priceType "Per/Hour" and price "25" give a row reading
                    // "Per/Hour:25 (USD)". Hourly jobs also get a Per/Mile row and a Base Rate
                    // row.
                    if (priceType.length() > 0)
                        {
                        jobInfo += tableEntry("Work Rate", priceType + ":" + price + " (" + currCode + ")");

                        if (priceType.equals("Per/Hour"))
                        	{
                            jobInfo += tableEntry("Per/Mile", perMileType + " " + perMile + " (" + currCode + ")");
                        	}
                        }

                    // baseRate defaults to "0.0", so an hourly job shows a Base Rate row even when
                    // specs has no baseRate.
                    if (priceType.equals("Per/Hour") && (baseRate.length() > 0))
                    	{
                        jobInfo += tableEntry("Base Rate", "<mark>" + baseRate + "</mark> (" + currCode + ")");
                    	}

                    // As with the total paid, only an exact "0" expense is hidden. The reason row
                    // appears only when the expense row does.
                    if ((expense.length() > 0) && (!expense.equals("0")))
                        {jobInfo += tableEntry("Expense Additional", "<mark>" + expense + "</mark> (" + currCode + ")");

                        if (ev.has("purpose"))
                            {purpose = purpose.trim();
                            if (purpose.length() > 0)
                                {jobInfo += tableEntry("Expense Reason", "<mark>" + purpose + "</mark>");
                                }
                            }
                        }

                    // Each charge row puts the quantity in parentheses in front of the amount. For
                    // example, miles "12" and charge "18.00" give "(12 miles) 18.00 (USD)".
                    if (milesCharge.length() > 0)
                        {jobInfo += tableEntry("Mileage Charged","(" + miles + " miles) <mark>" + milesCharge + "</mark> (" + currCode + ")");
                        }

                    if (timeCharge.length() > 0)
                        {jobInfo += tableEntry("Hours Charged","(" + time + " hrs) <mark>" + timeCharge + "</mark> (" + currCode + ")");
                        }
                    }

                if (!cmd.equals("JobGiveRating"))
                    {
                    if (tmiles.length() > 0)
                        {jobInfo += tableEntry("Total Distance",tmiles + " miles");
                        }

                    if (ttime.length() > 0)
                        {jobInfo += tableEntry("Total Hours",ttime + " Hours");
                        }
                    }
                }

            if (!cmd.equals("JobGiveRating"))
                {
                if (ev.has("job_start_time"))
                    {
                    String job_start_time = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "job_start_time", "").trim());
                    if (job_start_time.length() > 0)
                        {
                        jobInfo += tableEntry("Job Start Time", job_start_time);
                        }
                    }

                if (ev.has("job_end_time"))
                    {
                    String job_end_time = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "job_end_time", "").trim());
                    if (job_end_time.length() > 0)
                        {
                        jobInfo += tableEntry("Job End Time", job_end_time);
                        }
                    }

                if(!boss)
                    {
                    if (ev.has("commission"))
                        {
                        String commission = TextUtils.htmlEncode(Globals.getInstance().GetJSONString(ev, "commission", "").trim());
                        // A commission that is not a number makes parseDouble throw out of this
                        // method. Zero or negative commissions get no row.
                        if ((commission.length() > 0) && (Double.parseDouble(commission) > 0))
                            {
                            jobInfo += tableEntry("App Commission", commission+" ("+currCode+")");
                            }
                        }
                    }
                }
            }

        return jobInfo;
        }

    /**
     * Returns a single two-cell row with a bold label and inserts both arguments as they are. For
     * example, ("Job ID", "42") gives <tr class='even'><td><b>Job ID</b></td><td>42</td></tr>.
     * Callers must escape any text that comes from users.
     */
    public String tableEntry(String info1,String info2)
        {
        String entry="<td>{data}</td>";

        String line1=entry.replace("{data}","<b>"+info1+"</b>");
        String line2=entry.replace("{data}",info2);
        return "<tr class='even'>"+line1+line2+"</tr>";
        }

    /**
     * Returns a three-cell row with widths of 30%, 10% and 60%. getComments uses it for rater
     * name, rating and comment.
     */
    public String tableEntry3(String info1,String info2,String info3)
        {
        String entry1="<td border='0' width='30%'>{data}</td>";
        String entry2="<td border='0' width='10%'>{data}</td>";
        String entry3="<td border='0' width='60%'>{data}</td>";

        String line1=entry1.replace("{data}",info1);
        String line2=entry2.replace("{data}",info2);
        String line3=entry3.replace("{data}",info3);
        return "<tr class='even'>"+line1+line2+line3+"</tr>";
        }

    /**
     * Turns a ratings array into one row per entry, escaping each field. A missing rating,
     * rated_by_name or comment key throws and ends the loop, but the rows already built are still
     * returned.
     */
    public String getComments(Context context,JSONArray ja)
        {
        String jobInfo = "";

        if (ja != null)
            {
            try
                {
                for (int i = 0; i < ja.length(); i++)
                    {JSONObject jo = ja.getJSONObject(i);
                    if (jo != null)
                        {
                        String r = TextUtils.htmlEncode(jo.getString("rating"));
                        String b = TextUtils.htmlEncode(jo.getString("rated_by_name"));
                        String c = TextUtils.htmlEncode(jo.getString("comment"));

                        jobInfo += tableEntry3(b,r,c);
                        }
                    }
                }
            catch (Exception e)
                {e.printStackTrace();}
            }
        return jobInfo;
        }

    /**
     * Scans the map's values and returns the first whose job_id equals the given id. HashMap
     * iteration order is unspecified, so duplicate job ids give no predictable winner. Values that
     * are not objects are skipped by the catch.
     */
    public JSONObject FindJob(HashMap<String, Object> jsonList, String job_id)
	    {
	    JSONObject object = null;

	    for (String key : jsonList.keySet())
	        {
	        try
	            {
	            JSONObject jsonObject = (JSONObject) jsonList.get(key);
	            if (jsonObject.has("job_id"))
	                {
	                String j = jsonObject.getString("job_id");
	                if (j.equals(job_id))
	                    {
	                    object = jsonObject;
	                    break;
	                    }
	                }
	            }
	        catch (Exception e)
	            {e.printStackTrace();}
	        }
	    return object;
	    }

    /**
     * Returns the first element, by index, whose job_id matches, or null. Elements that are not
     * objects are skipped rather than stopping the search.
     */
    public JSONObject FindJob(JSONArray jsonList, String job_id)
        {
        for (int i = 0; i < jsonList.length(); i++)
            {
            try
                {
                JSONObject jsonObject = jsonList.getJSONObject(i);
                if (jsonObject.has("job_id"))
                    {
                    String j = jsonObject.getString("job_id");
                    if (j.equals(job_id))
                        {return jsonObject;}
                    }
                }
            catch (Exception e)
                {e.printStackTrace();}
            }
        return null;
        }


    /**
     * The index version of FindJob. It returns -1 when nothing matches, and removeJob and
     * replaceJob check for that before rebuilding an array.
     */
    public int FindJobIndex(JSONArray jsonList, String job_id)
        {
        for (int i = 0; i < jsonList.length(); i++)
            {
            try
                {
                JSONObject jo = jsonList.getJSONObject(i);
                if (jo.has("job_id"))
                    {
                    String j = jo.getString("job_id");
                    if (j.equals(job_id))
                        {
                        return i;
                        }
                    }
                }
            catch (Exception e)
                {e.printStackTrace();}
            }
        return -1;
        }

    /**
     * Searches workers, then clients, then boss, then each fleet entry's jobs array, and returns
     * the stored object itself, not a copy. A null id gives null.
     */
    public JSONObject getJobObject(String job_id)
        {
        if(job_id!=null)
            {
        	JSONObject object=null;

        	if(myWorkers!=null)
        	  	{
        		object = FindJob(myWorkers, job_id);
        		if(object!=null)
        			{return object;}
        		}

        	if(myClients!=null)
        		{
        		object = FindJob(myClients, job_id);
        		if(object!=null)
        			{return object;}
        		}

        	if(myBoss!=null)
        		{
        		object = FindJob(myBoss, job_id);
        		if(object!=null)
        			{return object;}
        		}

        	if(myFleet!=null)
                {for(int i=0;i< myFleet.length();i++)
                    {try
                        {
                        JSONObject jsonObject = myFleet.getJSONObject(i);
    		            if(jsonObject.has("jobs"))
    		                {JSONArray ja = jsonObject.getJSONArray("jobs");
    		                object = FindJob(ja,job_id);
    	        			if(object!=null)
    	        				{return object;}
    		                }
                        }
                    catch (Exception e)
                        {e.printStackTrace();
                         }
                    }
                }
            }
        return null;
        }

    /**
     * Looks only in myWorkers, and returns true when that job's profile user_id equals pid. A
     * missing user_id makes wid null; the equals call then throws into the catch, so the result is
     * false.
     */
    public boolean amIBoss(String job_id,String pid)
        {if(myWorkers!=null)
            {JSONObject jo = FindJob(myWorkers,job_id);
            if((jo!=null) && jo.has("profile"))
                {try
                    {JSONObject jsonObjectProfile = jo.getJSONObject("profile");
                    String wid = GetJSONString(jsonObjectProfile, "user_id");
                    if(wid.equals(pid))
                        {return true;}
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }
            }
        return false;
        }

    /**
     * id is used as a job id here. The profile returned is the one stored on that job record,
     * found through getJobObject.
     */
    public JSONObject getUserProfileObject(String id)
        {
        if(id!=null)
            {JSONObject jo = getJobObject(id);
            if(jo!=null)
                {try
                    {if(jo.has("profile"))
                        {return jo.getJSONObject("profile");}
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }
            }
        return null;
        }

    /**
     * Reads the users cache without rebuilding it. A user added since the last GetAllUsers call
     * gives null.
     */
    public JSONObject getUserProfileObjectFromID(String from)
        {
        if(users.containsKey(from))
            {JSONObject jo = (JSONObject) users.get(from);
            if (jo.has("profile"))
                {try {return jo.getJSONObject("profile");} catch (Exception e) {e.printStackTrace();}
                }
            }
        return null;
        }

    /**
     * The job's specs text is parsed into a new object on every call, so changes to the returned
     * object are not stored back on the job.
     */
    public JSONObject getSpecsObject(String id)
        {
        if(id!=null)
            {JSONObject jo =  getJobObject(id);
            if(jo!=null)
                {try
                    {if(jo.has("specs"))
                        {
                String specs = jo.getString("specs");
                Log("yogig","specs="+specs);
                return new JSONObject(specs);
                }
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }
            }
        return null;
        }

    public void removeUnusedMarkers()
        {

        }

    /**
     * First finds which collection holds the job. For the maps it removes the entry by key. For
     * the fleet it swaps the jobs array of the first entry holding the job for a copy without it.
     */
    public void removeJob(String job_id)
        {if(job_id!=null)
            {Object obj = getJobHashTable(job_id);
            if(obj!=null)
                {if(obj==myFleet)
                    {for(int i=0;i< myFleet.length();i++)
                        {try
                            {JSONObject jsonObject = myFleet.getJSONObject(i);
                            if(jsonObject.has("jobs"))
                                {JSONArray nja = new JSONArray();
                                JSONArray ja = jsonObject.getJSONArray("jobs");
                                int x = FindJobIndex(ja,job_id);
                                if(x>=0)
                                    {for(int k=0;k<ja.length();k++)
                                        {if(k!=x)
                                            {nja.put(ja.getJSONObject(k));}
                                        }
                                    jsonObject.put("jobs",nja);
                                    break;
                                    }
                                }
                            }
                        catch (Exception e)
                            {e.printStackTrace();}
                        }
                    }
                  else
                    {HashMap<String, Object> table = (HashMap<String, Object>) obj;
                    table.remove(job_id);
                    }
                }
            }
        removeUnusedMarkers();
        }

    /**
     * Works like removeJob, but puts newJob where the old job was. On the fleet path the new job
     * is appended, so it moves to the end of that jobs array. A null newJob acts as a plain
     * removal. An id that is not found adds nothing.
     */
    public void replaceJob(String job_id,JSONObject newJob)
        {
        if(job_id!=null)
            {
            Object obj = getJobHashTable(job_id);
            if(obj!=null)
                {if(obj==myFleet)
                    {for(int i=0;i< myFleet.length();i++)
                        {try
                            {JSONObject jsonObject = myFleet.getJSONObject(i);
                            if(jsonObject.has("jobs"))
                                {JSONArray nja = new JSONArray();
                                JSONArray ja = jsonObject.getJSONArray("jobs");
                                int x = FindJobIndex(ja,job_id);
                                if(x>=0)
                                    {for(int k=0;k<ja.length();k++)
                                        {if(k!=x)
                                            {nja.put(ja.getJSONObject(k));}
                                        }
                                    if(newJob!=null)
                                        nja.put(newJob);

                                    jsonObject.put("jobs",nja);
                                    break;
                                    }
                                }
                            }
                        catch (Exception e)
                            {e.printStackTrace();}
                        }
                    }
                  else
                    {HashMap<String, Object> table = (HashMap<String, Object>) obj;
                    // The map key stays job_id, so the replacement can be found again through
                    // getJobHashTable.
                    table.remove(job_id);
                    if(newJob!=null)
                        table.put(job_id,newJob);
                    }
                }
            }
        removeUnusedMarkers();
        }


    /**
     * Writes status on the stored job object itself. The change is therefore seen wherever that
     * object is held, including the users cache. Unknown ids are ignored.
     */
    public void SetJobStatus(String job_id,String status)
        {
        Log("yogig", " setting job status="+status);

        JSONObject ujo=getJobObject(job_id);
        if(ujo!=null)
            {try
                {
                ujo.put("status",status);
                Log("yogig", "  status SET ="+status);
            }
            catch (Exception e)
                {e.printStackTrace();}
            }
        }

    /**
     * Stores the timestamp under "eventstamp" on the stored job object. Ids that are not found
     * change nothing.
     */
    public void SetEventTimeStamp(String id,String timestamp)
        {
        Log("yogig", " setting job status="+timestamp);
        Log("yogig", " setting job id=" + id);

        JSONObject ujo=getJobObject(id);
        if(ujo!=null)
            {try
                {
                ujo.put("eventstamp",timestamp);
                Log("yogig", "  status SET ="+timestamp);
                }
            catch (Exception e)
                {e.printStackTrace();}
            }
        }

    /**
     * Returns the collection that holds the job, searched in the same order as getJobObject. The
     * maps are matched by key, while fleet jobs are matched by their job_id field through FindJob.
     * Callers compare the result by reference against myFleet.
     */
    public Object getJobHashTable(String job_id)
        {
        if(myWorkers!=null)
            {if(myWorkers.containsKey(job_id))
                {return (Object)myWorkers;}
            }

        if(myClients!=null)
            {if(myClients.containsKey(job_id))
                {return (Object)myClients;}
            }

        if(myBoss!=null)
            {if(myBoss.containsKey(job_id))
                {return (Object)myBoss;}
            }

        if(myFleet!=null)
            {for(int i=0;i< myFleet.length();i++)
                {try
                    {JSONObject jsonObject = myFleet.getJSONObject(i);
                    if(jsonObject.has("jobs"))
                        {JSONArray ja = jsonObject.getJSONArray("jobs");
                        JSONObject jo = FindJob(ja,job_id);
                        if(jo!=null)
                            {return (Object)myFleet;}
                        }
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }
            }
        return null;
        }

    /**
     * Like getJobHashTable, but for fleet entries it matches the entry's own user_id instead of
     * searching its jobs.
     */
    public Object getIDHashTable(String id)
        {
        if(myWorkers!=null)
            {if(myWorkers.containsKey(id))
                {return (Object)myWorkers;}
            }

        if(myClients!=null)
            {if(myClients.containsKey(id))
                {return (Object)myClients;}
            }

        if(myBoss!=null)
            {if(myBoss.containsKey(id))
                {return (Object)myBoss;}
            }

        if(myFleet!=null)
            {for(int i=0;i< myFleet.length();i++)
                {try
                    {JSONObject jsonObject = myFleet.getJSONObject(i);
                    if(jsonObject.has("user_id"))
                        {String user_id = GetJSONString(jsonObject,"user_id","");
                        if(user_id.equals(id))
                            {return (Object)myFleet;}
                        }
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }
            }
        return null;
        }

    /**
     * Takes the text before the first " - ". For example, "EUR - Euro" gives "EUR". A part shorter
     * than three characters, such as one taken from "", gives "USD". A null argument leaves the
     * default text in place, and since it passes the length test it is returned whole.
     */
    public String getCurrencyCode(String currencyString)
        {
        String cur="USD - United States dollar United States";
        if(currencyString!=null)
            {
            String[] code = currencyString.split(" - ");
            if(code.length>0)
                cur=code[0];
            }

        if((cur!=null) && (cur.length()>=3))
            return cur;
        else
            return "USD";
        }

    /**
     * Callbacks that an offer-handling component provides, mostly keyed by offer id. They cover
     * listing, hire and change acknowledgements, details, chat, timers and position requests.
     */
    public interface JobOfferInterface
        {
        public boolean ListOffers(String offerID);
        public void FragmentReady(Object ff);
        public void ProcessHiredAck(String offerID);
        public void ProcessHiredNoAck(String offerID);
        public void ProcessChangeAck(String offerID);
        public void GetHiredDetails(String offerID);
        public void GetOfferDetails(String offerID);
        public HashMap<String, Object> GetStates();
        public Object GetJDetails();
        public Object GetJList();
        public void OfferSelected(String offerID);
        public CountDownTimer StartATimer(String title,String timestamp,String message);
        public void Chat(String offerID);
        public void PingOther2(String timestamp);
        public void MyPosition();
        public boolean checkOfferID(JSONObject ev);
        public boolean ProcessApplyForJob(String cmd);
        }

    /**
     * Accepts specs stored either as a nested object or as JSON text. Text is parsed into a new
     * object, while a nested object is returned as it is. A null jo, a missing key or bad text
     * gives null.
     */
    public JSONObject getSpecs(JSONObject jo)
        {try
            {if((jo!=null) && jo.has("specs"))
                {Object obj = jo.get("specs");
                if(obj instanceof JSONObject)
                    {JSONObject s=(JSONObject)obj;
                    return s;
                    }
                  else if(obj instanceof String)
                    {JSONObject s=new JSONObject(jo.getString("specs"));
                    if(s!=null)
                        {return s;}
                    }
                }
            }
        catch(Exception ex)
            {ex.printStackTrace();}
        return null;
        }

    /**
     * Resets every selected* field first, so nothing from an earlier selection survives a partial
     * match. It then fills the fields from the menu entry, the matching menuInfoList line and the
     * stored job and user objects.
     */
    public void setUserObjects(String menuEntry)
        {selectedUserMenu=menuEntry;
        selectedUserID=null;
        selectedJobID = null;
        selectedBossID=null;
        selectedUserName=null;
        selectedJobObject=null;
        selectedUserObject=null;
        selectedUserProfile=null;
        selectedSpecs=null;

        if(selectedUserMenu!=null)
            {
            // The first space-separated token of the entry is its index. When a menuInfoList line
            // starts with the same token, that line's tokens replace the entry's own.
            String menuSpaces[] = menuEntry.split(" ");
            if (menuSpaces.length > 0)
                {
                String index = menuSpaces[0];
                for (int i = 0; i < menuInfoList.size(); i++)
                    {
                    String sp[] = ((String) menuInfoList.get(i)).split(" ");
                    if ((sp.length > 0) && sp[0].trim().equals(index))
                        {
                        menuSpaces = sp;
                        break;
                        }
                    }

                users = GetAllUsers();

                // Tokens are read by position: 1 is the user id, 2 the boss id and 3 the job id.
                // For example, the line "3 u17 b2 j9" selects user u17, boss b2 and job j9, and a
                // shorter line leaves the later ids null.
                if (menuSpaces.length > 3)
                    selectedJobID = menuSpaces[3];
                if (menuSpaces.length > 1)
                    selectedUserID = menuSpaces[1];
                if (menuSpaces.length > 2)
                    selectedBossID = menuSpaces[2];

                // The job record is tried first. The user's own record is used only when no job
                // with that id is found.
                if (selectedJobID != null)
                    selectedUserObject = getJobObject(selectedJobID);

                if ((selectedUserObject == null) && (selectedUserID != null) && users.containsKey(selectedUserID))
                    selectedUserObject = (JSONObject) users.get(selectedUserID);

                try
                    {
                    if (selectedUserObject != null)
                        {
                        if (selectedUserObject.has("profile"))
                            {
                            selectedUserProfile = (JSONObject) selectedUserObject.get("profile");

                            String uidp = selectedUserProfile.getString("user_id");
                            // The job record's profile can belong to the other party. When its
                            // user_id differs from the selected user, that user's own profile is
                            // taken from the users cache instead.
                            if (!uidp.equals(selectedUserID) && users.containsKey(selectedUserID))
                                {
                                selectedUserProfile = (JSONObject) users.get(selectedUserID);
                                if (selectedUserProfile.has("profile"))
                                    {
                                    selectedUserProfile = (JSONObject) selectedUserProfile.get("profile");
                                    }
                                }

                            if (selectedUserProfile.has("display_name"))
                                selectedUserName = (String) selectedUserProfile.get("display_name");
                            }

                        if (selectedUserObject.has("specs"))
                            {Object obj = selectedUserObject.get("specs");

                            if (obj instanceof JSONObject)
                                {
                                selectedSpecs = (JSONObject) obj;
                                }

                            // Specs stored as text are parsed once and written back as an object.
                            // Later reads of this record through getSpecs then get the nested
                            // object without parsing again.
                            if (obj instanceof String)
                                {
                                selectedSpecs = new JSONObject(selectedUserObject.getString("specs"));
                                if (selectedSpecs != null)
                                    {selectedUserObject.put("specs", selectedSpecs);}
                                }
                            }
                        }
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    }
                }
            }
        }

    }
