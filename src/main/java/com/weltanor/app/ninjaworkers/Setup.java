/*
 * Builds the settings screen where a signed-in user reviews account status and edits job mode,
 * hire mode and pricing defaults, sending each change to the server as a JSON command. onCreate
 * wires the views, restores saved choices from the shared Globals singleton's userDefaults and
 * profile, and attaches click handlers. The mode, hire-mode, rates and skills handlers first check
 * Globals.connected and show a warning dialog instead when it is 0. Spinner listeners and the
 * restore code together decide which price, mileage, time and base-rate inputs are visible. A
 * broadcast receiver is registered in onStart and removed in onStop and onPause, and the screen
 * finishes itself whenever it is paused or stopped.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class Setup extends AppCompatActivity implements Globals.CallToMyClient
{
    /**
     * Shared singleton, fetched in the constructor so it is ready before onCreate and before the
     * receiver field below can use it.
     */
    public Globals globals;
    public Button buttonExit, buttonSetMode, buttonSetHireMode, buttonSetRates, buttonPaymentMethod;
    public Button buttonSkills;
    public Button buttonProfile;
    public TextView textViewName, textAppName;
    public TextView textViewCurrency;
    public Spinner spinnerMode, spinnerHireMode;
    Spinner spinnerPay, spinnerPerMile, spinnerMinMile, spinnerMinTime;
    Activity thisActivity;
    /**
     * Pricing inputs; their text is read as-is when rates are saved, including fields that are
     * currently hidden.
     */
    EditText EditPrice, editPerMile, EditMinMiles, EditMinTime, editBaseRate;
    /**
     * Row containers for the mileage, minimum and base-rate inputs; these are shown only while the
     * pay spinner is on its first entry.
     */
    View perMileLayout, minMileLayout, minTimeLayout, baseRateLayout;
    public WebView webView;

    public Setup()
    {
        this.globals = Globals.getInstance();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Globals.getInstance();

        globals.Log("applog", "SETUP..........................");
        setContentView(R.layout.activity_setup);
        thisActivity = this;

        // Looks up the views before any listener or restore step touches them; every later step
        // assumes these fields are non-null.
        EditPrice = (EditText)findViewById(R.id.editTextPrice);
        editPerMile = (EditText)findViewById(R.id.editTextPerMile);
        perMileLayout = findViewById(R.id.layoutPerMile);
        minMileLayout = findViewById(R.id.layoutMinMile);
        minTimeLayout = findViewById(R.id.layoutMinTime);
        baseRateLayout = findViewById(R.id.layoutBaseRate);
        EditMinMiles = (EditText)findViewById(R.id.editTextMinMiles);
        EditMinTime = (EditText)findViewById(R.id.editTextMinTime);
        textViewCurrency = (TextView) findViewById(R.id.textViewCurrency);
        textAppName = (TextView) findViewById(R.id.textViewAppName);
        editBaseRate = (EditText)findViewById(R.id.editTextBaseRate);

        // The label is read from the installed package, so the header shows whatever name the app
        // is installed under.
        String appName = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString().trim();
        textAppName.setText(appName);

        // --------  per mile

        spinnerPerMile = (Spinner) findViewById(R.id.spinnerPerMile);
        ArrayAdapter<String> adapterPerMile = new ArrayAdapter<String>(this, R.layout.my_spinner,
                getResources().getStringArray(R.array.permile));
        adapterPerMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPerMile.setAdapter(adapterPerMile);
        spinnerPerMile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Entry 0 of the per-mile spinner hides and disables the per-mile amount; any
                // other entry shows it for editing.
                if (position == 0)
                {
                    editPerMile.setEnabled(false);
                    editPerMile.setVisibility(View.INVISIBLE);
                } else
                {
                    editPerMile.setEnabled(true);
                    editPerMile.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinnerPay = (Spinner) findViewById(R.id.spinnerPay);
        ArrayAdapter<String> adapterPay = new ArrayAdapter<String>(this, R.layout.my_spinner, getResources().getStringArray(R.array.pay));
        adapterPay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPay.setAdapter(adapterPay);
        spinnerPay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Entries 0 and 1 need a price; with three choices, entry 2 (restored below as
                // "Best Offer") hides it. For example i = 1 shows the price but hides the four
                // rate rows, while i = 0 shows them all.
                if (i < 2)
                {
                    EditPrice.setEnabled(true);
                    EditPrice.setVisibility(View.VISIBLE);
                } else
                {
                    EditPrice.setEnabled(false);
                    EditPrice.setVisibility(View.INVISIBLE);
                }

                // Only entry 0 uses the extra rate rows; GONE rather than INVISIBLE lets the
                // layout close up the space they take.
                if (i == 0)
                {
                    perMileLayout.setVisibility(View.VISIBLE);
                    minMileLayout.setVisibility(View.VISIBLE);
                    minTimeLayout.setVisibility(View.VISIBLE);
                    baseRateLayout.setVisibility(View.VISIBLE);



                } else
                {
                    perMileLayout.setVisibility(View.GONE);
                    minMileLayout.setVisibility(View.GONE);
                    minTimeLayout.setVisibility(View.GONE);
                    baseRateLayout.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });


        // --------  min time

        spinnerMinTime = (Spinner) findViewById(R.id.spinnerMinTime);
        ArrayAdapter<String> adapterMinTime = new ArrayAdapter<String>(this, R.layout.my_spinner,
                getResources().getStringArray(R.array.mintime));
        adapterMinTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMinTime.setAdapter(adapterMinTime);
        spinnerMinTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Entry 0 means no minimum time, so its input is hidden and disabled; any other
                // entry enables it.
                if (position == 0)
                {
                    EditMinTime.setEnabled(false);
                    EditMinTime.setVisibility(View.INVISIBLE);
                }
                else
                {
                    EditMinTime.setEnabled(true);
                    EditMinTime.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // --------  min miles

        spinnerMinMile = (Spinner) findViewById(R.id.spinnerMinMile);
        ArrayAdapter<String> adapterMinMile = new ArrayAdapter<String>(this, R.layout.my_spinner,
                getResources().getStringArray(R.array.minmiles));
        adapterMinMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMinMile.setAdapter(adapterMinMile);
        spinnerMinMile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Same rule as the minimum-time spinner: entry 0 hides and disables the
                // minimum-miles input.
                if (position == 0)
                {
                    EditMinMiles.setEnabled(false);
                    EditMinMiles.setVisibility(View.INVISIBLE);
                }
                else
                {
                    EditMinMiles.setEnabled(true);
                    EditMinMiles.setVisibility(View.VISIBLE);
                }

          
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // ------------  the currency
        String currency = "USD - United States dollar United States";
        // The default stays unless the profile holds CURRENCY; a stored value is trimmed before
        // display.
        if (globals.profile.has("CURRENCY"))
        {
             currency = globals.GetJSONString(globals.profile, "CURRENCY", "USD - United States dollar United States");
            currency = currency.trim();

        }

        textViewCurrency.setText(currency);

        spinnerMode = (Spinner) findViewById(R.id.spinnerJobMode);
        ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(this, R.layout.my_spinner, getResources().getStringArray(R.array.AppMode));
        adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMode.setAdapter(adapterCategory);

        spinnerHireMode = (Spinner) findViewById(R.id.spinnerHireMode);
        ArrayAdapter<String> adapterHireCategory = new ArrayAdapter<String>(this, R.layout.my_spinner, getResources().getStringArray(R.array.HireMode));
        adapterHireCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHireMode.setAdapter(adapterHireCategory);


        // Maps the stored mode to a spinner index: "Both" gives 0, "Worker" gives 1, and any other
        // value, including an unexpected one, falls to 2.
        if (globals.mode.equals("Both"))
        {
            spinnerMode.setSelection(0);
        } else
        {
            if (globals.mode.equals("Worker"))
            {
                spinnerMode.setSelection(1);
            } else
            {
                spinnerMode.setSelection(2);
            }
        }

       // "Single" selects entry 1; every other stored hire mode selects entry 0.
       if (globals.hireMode.equals("Single"))
        {
            spinnerHireMode.setSelection(1);
        } else
        {
            spinnerHireMode.setSelection(0);
        }

        buttonExit = (Button) findViewById(R.id.buttonExit);
        buttonSetMode = (Button) findViewById(R.id.buttonSetMode);
        buttonSetHireMode = (Button) findViewById(R.id.buttonSetHireMode);
        buttonSetRates = (Button) findViewById(R.id.buttonSetRates);
        buttonPaymentMethod = (Button) findViewById(R.id.buttonPaymentMethod);
        textViewName = (TextView) findViewById(R.id.textViewName);
        webView = (WebView) findViewById(R.id.webView);

        // The profile image is fetched by the WebView from a server URL built from the user ID and
        // wrapped in minimal HTML with zero margins and a 100px height.
        String http = "https://www.jobsite.example/gPicFromID.php?id=" + globals.userID;
        String data = "<html><body style='margin-top:0;margin-left:0;margin-right:0;margin-bottom:0'><img src='" + http + "' width='auto' height='100px'/></body></html>";
        webView.loadData(data, "text/html", null);

        String act = "Activated";
        // Status text defaults to "Activated"; a failed read is only logged and leaves that
        // default in place.
        if (globals.profile.has("ACTIVATED")) try
        {
            act = globals.profile.getString("ACTIVATED").toString();
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }
        // Only the exact value "NO" yields "NOT Activated"; a missing key or any other value reads
        // as activated.
        if (act.equals("NO"))
        {
            act = "NOT Activated";
        } else act = "Activated";


        buttonSetMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A value of 0 means no server connection, so the change is not sent and the user
                // is told to retry.
                if (globals.connected == 0)
                {
                    ShowErrorDialog();
                    return;

                }
                JSONObject jo = new JSONObject();
                try
                {
                    // The local mode is updated before the command is built, so Globals reflects
                    // the choice even if sending later fails.
                    String mode = (String) spinnerMode.getSelectedItem();
                    globals.mode = mode;
                    jo.put("cmd", "JobMode");
                    jo.put("from", globals.userID);
                    jo.put("JobMode", mode);

                    // GPS fields are added to the same object before it is serialised, so position
                    // travels with every command.
                    globals.fillInGPS(jo);
                    String jos = jo.toString();
                    globals.ServiceSendToSocket(jos);
                    // The screen closes right after queuing the message; no server reply is
                    // awaited here.
                    finish();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });


        buttonSetHireMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (globals.connected == 0)
                {
                    ShowErrorDialog();
                    return;

                }
                JSONObject jo = new JSONObject();
                try
                {
                    // Mirrors the job-mode handler but sends the hire-mode choice under cmd
                    // "HireMode".
                    String mode = (String) spinnerHireMode.getSelectedItem();
                    globals.hireMode = mode;
                    jo.put("cmd", "HireMode");
                    jo.put("from", globals.userID);
                    jo.put("HireMode", mode);

                    globals.fillInGPS(jo);
                    String jos = jo.toString();
                    globals.ServiceSendToSocket(jos);
                    finish();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });


        // =============  set the rates
        buttonSetRates.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (globals.connected == 0)
                {
                    ShowErrorDialog();
                    return;

                }

                JSONObject jo = new JSONObject();
                try
                {
                    // All nine values are collected whatever their visibility, so a hidden field
                    // still saves its last text.
                    String payType = (String) spinnerPay.getSelectedItem();
                    String perMile = (String) spinnerPerMile.getSelectedItem();

                    String pay = EditPrice.getText().toString().trim();
                    String mile = editPerMile.getText().toString().trim();
                    String baseRate = editBaseRate.getText().toString().trim();

                    String MinMileType = (String) spinnerMinMile.getSelectedItem();
                    String MinTimeType = (String) spinnerMinTime.getSelectedItem();
                    String MinTime = EditMinTime.getText().toString().trim();
                    String MinMile = EditMinMiles.getText().toString().trim();


                    // Writes into the shared userDefaults object, which the restore code at the
                    // end of onCreate reads back on the next visit.
                    globals.userDefaults.put("priceType",payType);
                    globals.userDefaults.put("perMileType",perMile);
                    globals.userDefaults.put("pay",pay);
                    globals.userDefaults.put("mile",mile);
                    globals.userDefaults.put("baseRate",baseRate);
                    globals.userDefaults.put("MinMileType",MinMileType);
                    globals.userDefaults.put("MinTimeType",MinTimeType);
                    globals.userDefaults.put("MinMile",MinMile);
                    globals.userDefaults.put("MinTime",MinTime);

                    jo.put("cmd", "SetUserDefault");
                    jo.put("from", globals.userID);
                    // The whole defaults object is sent as one JSON string, not only the keys
                    // changed here.
                    jo.put("Default", globals.userDefaults.toString());
                    globals.fillInGPS(jo);
                    String jos = jo.toString();
                    globals.ServiceSendToSocket(jos);
                    finish();

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });


        // =================   exit button
        buttonExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                JSONObject jo = new JSONObject();
                try
                {

                    // The handler is created on the UI thread, so the kill runs on the main looper
                    // 2000 ms later, after the shutdown steps below have had time to run.
                    Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            KillApp();
                        }
                    }, 2000);

                    // Blanks the stored password; commit writes synchronously, so the value is
                    // stored before the process is killed.
                    globals.editor.putString("pw","");
                    globals.editor.commit();

                    // Disconnects and stops the background service before this screen leaves, so
                    // it is not left running when the process ends.
                    globals.ServiceDisConnect();
                    globals.ServiceStop();

                    finish();

                    // Sends the task to the background so nothing is on screen while the delayed
                    // kill is pending.
                    moveTaskToBack(true);
                    finish();

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        buttonProfile = (Button) findViewById(R.id.buttonProfile);
        buttonProfile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a fixed login page in the device's browser through an ACTION_VIEW intent;
                // no connection check is made here.
                String url = String.format(Locale.ENGLISH,"https://www.jobsite.example/wp-login.php");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        buttonSkills = (Button) findViewById(R.id.buttonSkills);
        buttonSkills.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skills editing needs the server, so it gets the same connection guard as the
                // other handlers.
                if (globals.connected == 0)
                {
                    ShowErrorDialog();
                    return;

                }
                // Opens the skills screen and closes this one, so going back does not return here.
                Intent e = new Intent(thisActivity, UpdateSkills.class);
                startActivity(e);
                finish();
            }
        });

        buttonPaymentMethod.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // finish only schedules closing, so the payment screen below still starts
                // normally.
                finish();


                String customer_id = null;
                String amount = "0.50";
                String currency = "USD - United States dollar United States";
                String reason = "Card verify and save payment method";

                // A stored customer ID is passed on only if it is at least 2 characters after
                // trimming; for example " x " trims to "x", length 1, so it becomes null and the
                // extra is left out.
                if (globals.profile.has("STRIPE_CUSTOMER_ID"))
                {
                    customer_id = globals.GetJSONString(globals.profile, "STRIPE_CUSTOMER_ID", null);
                    if (customer_id != null)
                    {
                        customer_id = customer_id.trim();
                        if (customer_id.length() < 2) customer_id = null;
                    }

                }

                Intent intent = new Intent(thisActivity, AskPaymentMethod.class);
                if (customer_id != null) intent.putExtra("STRIPE_CUSTOMER_ID", customer_id);
                // The amount, currency and purpose are fixed for this verify-and-save flow and do
                // not depend on the user's rate settings.
                intent.putExtra("amount", amount);
                intent.putExtra("display_name", "QuickCrew");
                intent.putExtra("user_id", "1");
                intent.putExtra("job_id", "0");
                intent.putExtra("CURRENCY", currency);
                intent.putExtra("purpose", reason);
                startActivity(intent);

            }
        });


        // Job mode can be displayed but not changed from this screen, because both its spinner and
        // its set button are disabled.
        spinnerMode.setEnabled(false);
        buttonSetMode.setEnabled(false);
        String mile = globals.GetJSONString(globals.userDefaults, "mile", null);
        String pay = globals.GetJSONString(globals.userDefaults, "pay", null);
        String PerMileType = globals.GetJSONString(globals.userDefaults, "perMileType", null);
        String PayType = globals.GetJSONString(globals.userDefaults, "priceType", null);


        // Restores the pay choice; a missing or unknown type leaves the spinner at its default and
        // the views as laid out.
        if (PayType != null) switch (PayType)
        {
            case "Per/Hour":
                EditPrice.setEnabled(true);
                EditPrice.setVisibility(View.VISIBLE);
                // setSelection also makes the pay listener fire once the spinner is laid out, and
                // its rule for index 0 matches the visibility set here.
                spinnerPay.setSelection(0);
                perMileLayout.setVisibility(View.VISIBLE);
                minMileLayout.setVisibility(View.VISIBLE);
                minTimeLayout.setVisibility(View.VISIBLE);
                baseRateLayout.setVisibility(View.VISIBLE);
                break;

            case "Per/Job":
                EditPrice.setEnabled(true);
                EditPrice.setVisibility(View.VISIBLE);
                spinnerPay.setSelection(1);
                perMileLayout.setVisibility(View.GONE);
                minMileLayout.setVisibility(View.GONE);
                minTimeLayout.setVisibility(View.GONE);
                baseRateLayout.setVisibility(View.GONE);
                break;

            // This case hides the minimum inputs, but the min-miles and min-time blocks below run
            // later and set them again from their own saved types.
            case "Best Offer":
                EditPrice.setEnabled(false);
                EditPrice.setVisibility(View.INVISIBLE);
                EditMinMiles.setEnabled(false);
                EditMinMiles.setVisibility(View.INVISIBLE);
                EditMinTime.setEnabled(false);
                EditMinTime.setVisibility(View.INVISIBLE);
                spinnerPay.setSelection(2);
                perMileLayout.setVisibility(View.GONE);
                minMileLayout.setVisibility(View.GONE);
                minTimeLayout.setVisibility(View.GONE);
                baseRateLayout.setVisibility(View.GONE);
                break;

        }




        if (pay != null) {EditPrice.setText(pay); }

        if (PerMileType != null)
        {
            // Only "Standard" and "Per Mile" are recognised; any other saved value leaves the
            // per-mile spinner untouched.
            if (PerMileType.equals("Standard")) {editPerMile.setEnabled(false); editPerMile.setVisibility(View.INVISIBLE);spinnerPerMile.setSelection(0); }
            if (PerMileType.equals("Per Mile")){editPerMile.setEnabled(true); editPerMile.setVisibility(View.VISIBLE); spinnerPerMile.setSelection(1); }
        }

        String MinMileType = globals.GetJSONString(globals.userDefaults, "MinMileType", null);
        String MinTimeType = globals.GetJSONString(globals.userDefaults, "MinTimeType", null);
        String MinTime = globals.GetJSONString(globals.userDefaults, "MinTime", null);
        String MinMile = globals.GetJSONString(globals.userDefaults, "MinMile", null);
        // The base rate defaults to "0.0", and a saved blank also becomes "0.0"; for example "  "
        // trims to "", length 0, so "0.0" is shown.
        String baseRate = globals.GetJSONString(globals.userDefaults, "baseRate", "0.0").trim();
        if (baseRate.length() == 0) baseRate = "0.0";
        editBaseRate.setText(baseRate);


        // Only the exact text "Min Miles" enables the input; null or any other value selects entry
        // 0 and hides it.
        if (MinMileType == null || !MinMileType.equals("Min Miles"))
        {
            EditMinMiles.setEnabled(false);
            EditMinMiles.setVisibility(View.INVISIBLE);
            spinnerMinMile.setSelection(0);
        }
        else
        {
            EditMinMiles.setEnabled(true);
            EditMinMiles.setVisibility(View.VISIBLE);
            spinnerMinMile.setSelection(1);
        }


        // Same rule with "Min Hours" for the minimum-time input.
        if (MinTimeType== null || ! MinTimeType.equals("Min Hours"))
        {
            EditMinTime.setEnabled(false);
            EditMinTime.setVisibility(View.INVISIBLE);
            spinnerMinTime.setSelection(0);
        }
        else
        {
            EditMinTime.setEnabled(true);
            EditMinTime.setVisibility(View.VISIBLE);
            spinnerMinTime.setSelection(1);
        }

        // Saved text is put back only when it is non-empty, so the layout's own text is kept
        // otherwise.
        if (mile != null && mile.length() > 0) editPerMile.setText(mile);
        if (MinTime != null && MinTime.length() > 0) EditMinTime.setText(MinTime);
        if (MinMile != null && MinMile.length() > 0) EditMinMiles.setText(MinMile);

        String imTaxi = globals.GetJSONString(globals.profile,"REGULATED_MODE","NO");

        if (imTaxi.equals("YES"))
        {
        }


        for (String key : globals.myBoss.keySet())
        {
            try
            {
                JSONObject jsonObject = (JSONObject) globals.myBoss.get(key);
                JSONObject jsonObjectProfile = jsonObject.getJSONObject("profile");
                String fot = globals.GetJSONString(jsonObjectProfile, "REGULATED_MODE", "NO");
                fot.equals("YES");

            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        boolean allowEditSkills = true;


        // With the flag set to true, the skills button is shown and enabled.
        if (allowEditSkills) {buttonSkills.setVisibility(View.VISIBLE); buttonSkills.setEnabled(true);}
        else {buttonSkills.setVisibility(View.GONE); buttonSkills.setEnabled(false);}


        // Status line, for example username "worker" and ID "42" give "worker (ID # 42) Activated"
        // and a newline, followed by any fleet tags.
        String status = globals.username + " (ID # " + globals.userID + ") " + act;
        status += "\n";

         // Each tag is added only when its value exists: "f=" needs a non-blank fleet_owner_id,
         // "fh=" and "fhf=" need non-null fixed-hire IDs.
         String fleet_id = globals.GetJSONString(globals.profile, "fleet_owner_id","").trim();
         if (fleet_id.length() > 0) status += "(f=" + fleet_id + ") ";
         if (globals.fixedHireID != null) status += "(fh=" + globals.fixedHireID + ") ";
         if (globals.fixedHireFleetID != null) status += "(fhf=" + globals.fixedHireFleetID + ") ";


        textViewName.setText(status);
    }

   /**
    * Shown when a server-bound action is blocked because Globals.connected is 0; the Ok button has
    * no listener and only dismisses the dialog.
    */
   public void ShowErrorDialog()
    {
        new AlertDialog.Builder(this)
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null).show(); 

    }

    /**
     * Ends the whole process, not just this screen; killProcess normally stops execution before
     * System.exit is reached.
     */
    void KillApp()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    /**
     * Opens the calendar for the current user with an empty target ID and the username as title,
     * then closes this screen.
     */
    void showSchedule()
    {
        String myID = globals.userID;
        String targetID = "";
        String name = globals.username;

        Intent intent = new Intent(this, CalenderActivity.class);
        intent.putExtra("userid", myID);
        intent.putExtra("targetid", targetID);
        intent.putExtra("title", name);
        startActivity(intent);
        finish();
    }


    /**
     * Handles service events while the screen is registered; a payload that does not parse as JSON
     * gives null and is ignored.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String result = intent.getStringExtra("datafromSvc");
            JSONObject jo = globals.GetJsonObject(result);
            if (jo != null)
            {
                globals.GetJSONString(jo, "data");
                String event = globals.GetJSONString(jo, "event");

                globals.Log("applog", "SHOW APPLICANTS event=" + event);

                // A "NewJob" event asks the service to resend messages that may have been missed.
                if (event.equals("NewJob"))
                {
                    globals.ServiceSendMissedMessages();
                }

                // An "Employ" event opens the job-application screen and passes it the complete
                // event JSON.
                if (event.equals("Employ"))
                {
                    globals.Log("applog", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");

                    Intent apply = new Intent(getApplicationContext(), ApplyForJob.class);
                    apply.putExtra("data", jo.toString());
                    startActivity(apply);

                }



            }

        }
    };

    /**
     * Listens for "to.activity" broadcasts only from senders holding the service's event
     * permission; the null scheduler means onReceive runs on the main thread.
     */
    public void register()
    {
        globals.Log("applog","\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
    }

    /**
     * Registers the receiver again when this method is called.
     */
    public void OnResume()
    {
        globals.Log("applog","SHOW APPLICANTS -------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();

    }


    @Override
    protected void onStart()
    {
        // Registration starts in onStart, so events are received only while the screen is started.
        super.onStart();
        globals.Log("applog","SHOW APPLICANTS ----------->>>>>>OnStart....");
        register();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        globals.Log("applog","SHOW APPLICANTS ----------------->>OnStop - disconnecting google api....");
        // The receiver is removed before the callback is cleared and the screen finishes, so no
        // event arrives after it is gone.
        unregister();

        globals.TreeNodeClickedCallBack = null;
        finish();

    }


    /**
     * unregisterReceiver throws if the receiver is not registered; catching it lets onPause and
     * onStop both call this without crashing on the second call.
     */
    public void unregister()
    {
        globals.Log("applog","\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        try
        {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception e)
        {
            globals.Log("applog","REGISTERING EXCEPTION " + e.getMessage());
        }
    }


    @Override
    public void onPause()
    {
        globals.Log("applog","SHOW APPLICANTS  ------------->>>>>>>>>>>>>>>ON PAUSE");
        // Leaving the foreground unregisters and finishes, so the screen is rebuilt from Globals
        // the next time it opens.
        super.onPause();
        unregister();
        finish();

    }

    /**
     * The client callbacks below are no-ops; this screen reacts to service events only through its
     * broadcast receiver.
     */
    @Override
    public void ClientConnected() {

    }

    @Override
    public void ClientDisconnected(String reason) {

    }

    @Override
    public void ClientEvent(String message) {

    }


    @Override
    public boolean CheckGPSPermission() {
        // Always reports that GPS permission is not granted.
        return false;
    }
}
