/*
 * Builds and submits a job post from one form. The form covers pay terms, distance, duration,
 * pick-up and drop-off places, vehicle and parcel details, and an optional media attachment.
 * onCreate wires the spinners and buttons, then calls restoreSettings to refill the form from the
 * "JobSpecs" JSON that sendEmploy saved on the last post. Submitting goes one of two ways: it
 * uploads the attachment through UploadToServerHTTP, whose UploadCompleted callback then calls
 * sendEmploy, or it calls sendEmploy directly. The handlers share several fields: category and
 * categoryType, the stored place strings, and the attachment fields uri2, newFileName and html.
 * onActivityResult fills these fields and sendEmploy reads them.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Activity for the job-post form; it also acts as the upload-completion callback that lets an
 * attachment upload finish before the post is sent.
 */
public class Employ extends AppCompatActivity
    implements Globals.CallBackUploadCompleted
{
    EditText EditDetails;
    EditText EditPrice;
    EditText EditMiles;
    EditText EditMinMiles;
    EditText editBaseRate;
    EditText EditMinTime;
    EditText editPerMile;
    EditText EditVin;
    EditText EditMake;
    EditText EditModel;
    EditText EditYear;
    EditText EditCyl;
    EditText EditExtra;
    EditText EditWD;
    EditText EditColor;
    EditText EditLength;
    EditText EditWidth;
    EditText EditHeight;
    EditText EditWeight;
    View mechanicLayout;
    View maxHoursLayout;
    View perMileLayout;
    View minMileLayout;
    View minTimeLayout;
    View paymentLayout;
    View courierLayout;
    View baseRateLayout;
    View dropOffLayout;
    View pickUpLayout;
    WebView webView;
    Button buttonApplyDefault;
    /**
     * Shared singleton that holds preferences, the user profile, user defaults, connection state
     * and the socket sender used by this screen.
     */
    Globals globals = Globals.getInstance();
    TextView milesText;
    Activity thisActivity;
    Spinner spinnerRank;
    Spinner spinnerEntity;
    Spinner spinnerDistance;
    Spinner spinnerDuration;
    Spinner spinnerPay;
    Spinner spinnerPickUp;
    Spinner spinnerMinMile;
    Spinner spinnerMinTime;
    Spinner spinnerPerMile;
    Spinner spinnerdropOff;
    Context context;
    Button ButtonCreate;
    Button ButtonCategory;
    Button ButtonAttach;
    Button ButtonClearAttach;
    /**
     * Holds this activity as a CallBackUploadCompleted so the submit click handler can hand it to
     * the upload task.
     */
    Globals.CallBackUploadCompleted callMe;
    /**
     * Rebuilt in sendEmploy with exactly one entry, the chosen category, which becomes specs key
     * sp0.
     */
    ArrayList <String> selectedItems = new ArrayList();
    TextView hireTitle, textCurrency;
    TextView textCategory;
    TextView pickUpStatic, dropOffStatic;
    /**
     * Set to globals.EMPTY in onCreate and replaced by the category picker or restoreSettings;
     * sendEmploy refuses to post while it trims to empty.
     */
    String category = null;
    /**
     * Keyword source for showing the mechanic, courier and payment sections; restoreSettings
     * lowercases it and onActivityResult stores it as returned.
     */
    String categoryType = null;
    /**
     * Currency label posted under CURRENCY; it starts as a fixed USD label and is overridden by
     * the profile's CURRENCY value when present.
     */
    String currency;
    /**
     * Random UUID made once per activity instance; it names the uploaded file, goes into specs as
     * offerID and is handed to ShowApplicants.
     */
    String offerID;
    String[] listItems;
    /**
     * Re-hire extras from the launching intent; when reHireID is set the post is addressed to that
     * user and the title shows reHireName.
     */
    String reHireID = null;
    String reHireName = null;
    PlaceAutocompleteFragment fragPickUp, fragDropOff;
    /**
     * Request codes for attachment results; they differ from request code 1, which the category
     * picker uses, so onActivityResult can tell them apart.
     */
    public final int RESULT_LOAD_IMAGE = 10;
    public final int RESULT_CAPTURE_IMAGE = 11;
    public final int RESULT_LOAD_VIDEO = 12;
    public final int RESULT_CAPTURE_VIDEO = 13;
    public final int RESULT_LOAD_AUDIO = 14;
    public final int RESULT_CAPTURE_AUDIO = 15;
    public final int RESULT_LOAD_FILE = 16;
    /**
     * uri holds the latest result URI; uri2 keeps the accepted attachment and is what the submit
     * button uploads.
     */
    Uri uri = null;
    Uri uri2 = null;
    File f;
    String name;
    String ftype;
    /**
     * One of image, video, audio or file; it is passed to the upload task and forms the first half
     * of mime.
     */
    String mediaType = null;
    String mime;
    /**
     * Markup that points at the uploaded file on the server; sendEmploy posts it Base64-encoded
     * under "link" only when it is non-null.
     */
    String html = null;
    String p;
    String total;
    /**
     * Address text from the last place selection; empty means none, and sendEmploy then sends "My
     * Location".
     */
    String pickUpString = "";
    String dropOffString = "";
    /**
     * Server-side name for the attachment; the submit button uploads only when both it and uri2
     * are set.
     */
    String newFileName = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // Debug log marking the start of a new job form.
        globals.Log("yogig", "CREATE NEW JOB");

        category = globals.EMPTY;
        categoryType = globals.EMPTY;
        // Opens the preferences editor that sendEmploy later uses to save "JobSpecs"; it must
        // exist before any submit.
        globals.editor = globals.pref.edit();

        //Get Extras from Intent
        //--------------------------------------------------------------------------------
        Bundle extras = getIntent().getExtras();
        // Extras may be absent when the screen is opened for an open post; then reHireID and
        // reHireName stay null.
        if(extras != null)
        {
            if(extras.containsKey("reHireID"))
                reHireID = extras.getString("reHireID");
            if(extras.containsKey("reHireName"))
                reHireName = extras.getString("reHireName");
        }

        // Made before any attachment is picked, because onActivityResult uses it to build
        // newFileName.
        offerID = UUID.randomUUID().toString();
        thisActivity = this;
        context = this;
        // The anonymous submit listener cannot pass "this" as the callback, so it reads this field
        // instead.
        callMe = this;
        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_employ);

        EditDetails = (EditText) findViewById(R.id.editTextDetails);
        EditPrice = (EditText) findViewById(R.id.editTextPrice);
        EditMiles = (EditText) findViewById(R.id.editTextMiles);
        EditMinMiles = (EditText) findViewById(R.id.editTextMinMiles);
        EditMinTime = (EditText) findViewById(R.id.editTextMinTime);
        editBaseRate = (EditText) findViewById(R.id.editTextBaseRate);
        EditVin = (EditText) findViewById(R.id.editTextVIN);
        EditMake = (EditText) findViewById(R.id.editTextVmake);
        EditModel = (EditText) findViewById(R.id.editTextVModel);
        EditYear = (EditText) findViewById(R.id.editTextVYear);
        EditCyl = (EditText) findViewById(R.id.editTextNCylinders);
        EditExtra = (EditText) findViewById(R.id.editTextNExtra);
        EditWD = (EditText) findViewById(R.id.editTextWD);
        EditColor = (EditText) findViewById(R.id.editTextColor);
        EditLength = (EditText) findViewById(R.id.editTextLength);
        EditWidth = (EditText) findViewById(R.id.editTextWidth);
        EditHeight = (EditText) findViewById(R.id.editTextHeight);
        EditWeight = (EditText) findViewById(R.id.editTextWeight);
        editPerMile = (EditText) findViewById(R.id.editTextPerMile);
        perMileLayout = findViewById(R.id.layoutPerMile);
        minMileLayout = findViewById(R.id.layoutMinMile);
        minTimeLayout = findViewById(R.id.layoutMinTime);
        mechanicLayout = findViewById(R.id.layoutMechanic);
        paymentLayout = findViewById(R.id.layoutPayment);
        courierLayout = findViewById(R.id.layoutCourier);
        webView = (WebView) findViewById(R.id.webView);
        pickUpLayout = findViewById(R.id.layoutPickUp);
        dropOffLayout = findViewById(R.id.layoutDropOff);
        baseRateLayout = findViewById(R.id.layoutBaseRate);
        maxHoursLayout = findViewById(R.id.layoutMaxHours);

        // The pick-up and drop-off rows start hidden.
        pickUpLayout.setVisibility(View.GONE);
        dropOffLayout.setVisibility(View.GONE);

        // The autocomplete widgets are framework fragments, so they are looked up through
        // getFragmentManager; the hints label them From and To.
        fragPickUp = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.fragPickUp);
        fragPickUp.setHint("From");
        fragDropOff = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.fragDropOff);
        fragDropOff.setHint("To");

        ButtonCreate = (Button) findViewById( R.id.buttonSubmit );
        ButtonCategory = (Button) findViewById( R.id.buttonPickCategory );
        ButtonAttach = (Button) findViewById( R.id.buttonAttach );
        ButtonClearAttach = (Button) findViewById( R.id.buttonClearAttach );
        buttonApplyDefault = (Button) findViewById( R.id.buttonApplyDefault );
        milesText = (TextView) findViewById(R.id.textViewMiles);
        hireTitle = (TextView) findViewById(R.id.textViewHireTitle);
        textCategory = (TextView) findViewById(R.id.textViewCategory);
        textCurrency = (TextView) findViewById(R.id.textViewCurrency);
        pickUpStatic = (TextView) findViewById(R.id.textViewPickUp);
        dropOffStatic = (TextView) findViewById(R.id.textViewDropOff);

        // The title shows the re-hire target only when both extras arrived.
        if( reHireID != null && reHireName != null )
            hireTitle.setText("Re-Hire:" + reHireName);

        //Set the currency by default and then from profile
        //----------------------------------------------------------------------------------------
        currency = "USD - United States dollar United States";
        textCurrency.setText( currency );
        // The profile currency wins over the default; GetJSONString falls back to the same USD
        // label, and the result is trimmed.
        if( globals.profile.has( "CURRENCY" ) )
        {
            currency =  globals.GetJSONString( globals.profile, "CURRENCY", "USD - United States dollar United States" ).trim();
            textCurrency.setText( currency );
        }

        //Urgency adapter (not attached to any spinner)
        //----------------------------------------------------------------------------------------
        ArrayAdapter <String> adapterRank;
        adapterRank = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.SpinnnerUrgency));
        adapterRank.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Only an actual place selection updates pickUpString; typing into the fragment without
        // choosing a suggestion leaves the stored address unchanged.
        fragPickUp.setOnPlaceSelectedListener(new PlaceSelectionListener()
        {
            @Override
            public void onPlaceSelected(Place place)
            {
                pickUpString = place.getAddress().toString();
            }

            @Override
            public void onError(Status status)
            {
                // Autocomplete errors are only logged; pickUpString keeps its previous value.
                globals.Log("ypgog", "An error occurred: " + status);
            }
        });

        // Replaces the fragment's own clear-button handler so the stored address is wiped along
        // with the visible text; the button then hides itself.
        fragPickUp.getView().findViewById(R.id.place_autocomplete_clear_button).setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragPickUp.setText("");
                    pickUpString = "";
                    v.setVisibility(View.GONE);
                }
            }
        );

        // Same pattern as pick-up: a selected place's address is copied into dropOffString for
        // sendEmploy.
        fragDropOff.setOnPlaceSelectedListener( new PlaceSelectionListener()
        {
            @Override
            public void onPlaceSelected( Place place )
            {
                dropOffString = place.getAddress().toString();
            }

            @Override
            public void onError( Status status )
            {
                globals.Log( "ypgog", "An error occurred: " + status );
            }
        } );

        // Clearing the drop-off box also resets dropOffString, so sendEmploy falls back to "My
        // Location".
        fragDropOff.getView().findViewById(R.id.place_autocomplete_clear_button).setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    fragDropOff.setText("");
                    dropOffString = "";
                    v.setVisibility(View.GONE);
                }
            }
        );


        //------------------------------------------------BUTTON ATTACH------------------------------------------------------//

        ButtonAttach.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the attachment-type dialog; the chosen picker reports back through
                // onActivityResult.
                attach();
            }
        });

        //------------------------------------------------BUTTON CLEAR ATTACHMENT------------------------------------------------------//

        ButtonClearAttach.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Resets every attachment field so the next submit skips the upload and posts no
                // link; the preview WebView is blanked to match.
                uri = null;
                uri2 = null;
                mediaType = null;
                html = null;
                p = null;
                f = null;
                name = null;
                ftype = null;
                mime = null;
                total = null;
                newFileName = null;
                webView.loadDataWithBaseURL( null, "<html></html>", "text/html", "utf-8", null );
            }
        } );

        //-------------------------------------------APPLY SAVED DEFAULTS TO FIELDS-------------------------------------------//
        buttonApplyDefault.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Reads the saved user defaults; a null fallback means that field is left
                // untouched below.
                String mile = globals.GetJSONString(globals.userDefaults, "mile", null);
                String pay = globals.GetJSONString(globals.userDefaults, "pay", null);
                String PerMileType = globals.GetJSONString(globals.userDefaults, "perMileType", null);
                String PayType = globals.GetJSONString(globals.userDefaults, "priceType", null);
                // Base rate falls back to "0.0" when missing; after trimming, an empty value is
                // also replaced by "0.0" below.
                String baseRate = globals.GetJSONString(globals.userDefaults, "baseRate", "0.0").trim();
                String MinMileType = globals.GetJSONString(globals.userDefaults, "MinMileType", null);
                String MinTimeType = globals.GetJSONString(globals.userDefaults, "MinTimeType", null);
                String MinTime = globals.GetJSONString(globals.userDefaults, "MinTime", null);
                String MinMile = globals.GetJSONString(globals.userDefaults, "MinMile", null);

                if(PayType != null)
                {
                    // PayType maps to pay spinner positions 0, 1 and 2; any other string changes
                    // nothing. setSelection can also fire the pay spinner listener, which applies
                    // the same visibility for that position.
                    switch( PayType )
                    {
                        case "Per/Hour":
                            EditPrice.setEnabled(true);
                            EditPrice.setVisibility(View.VISIBLE);
                            spinnerPay.setSelection(0);
                            perMileLayout.setVisibility(View.VISIBLE);
                            minMileLayout.setVisibility(View.VISIBLE);
                            minTimeLayout.setVisibility(View.VISIBLE);
                            maxHoursLayout.setVisibility(View.VISIBLE);
                            baseRateLayout.setVisibility(View.VISIBLE);
                            break;

                        case "Per/Job":
                            EditPrice.setEnabled(true);
                            EditPrice.setVisibility(View.VISIBLE);
                            spinnerPay.setSelection(1);
                            perMileLayout.setVisibility(View.GONE);
                            minMileLayout.setVisibility(View.GONE);
                            minTimeLayout.setVisibility(View.GONE);
                            maxHoursLayout.setVisibility(View.GONE);
                            baseRateLayout.setVisibility(View.GONE);
                            break;

                        // Best Offer hides the price box and the minimum boxes as well as the
                        // hourly sections.
                        case "Best Offer":
                            EditPrice.setEnabled(false);
                            EditMinMiles.setEnabled(false);
                            EditMinMiles.setVisibility(View.INVISIBLE);
                            EditMinTime.setEnabled(false);
                            EditMinTime.setVisibility(View.INVISIBLE);
                            EditPrice.setVisibility(View.INVISIBLE);
                            spinnerPay.setSelection(2);
                            perMileLayout.setVisibility(View.GONE);
                            minMileLayout.setVisibility(View.GONE);
                            minTimeLayout.setVisibility(View.GONE);
                            maxHoursLayout.setVisibility(View.GONE);
                            baseRateLayout.setVisibility(View.GONE);
                            break;
                    }
                }
                // Example: a stored "  " trims to "" and is shown as "0.0".
                if(baseRate.length() == 0)
                {
                    baseRate = "0.0";
                }
                editBaseRate.setText(baseRate);
                if(pay != null)
                {
                    EditPrice.setText(pay);
                }
                // Only the exact labels "Standard" (position 0, box hidden) and "Per Mile"
                // (position 1, box shown) are recognised; any other value leaves the per-mile
                // controls as they were.
                if(PerMileType != null)
                {
                    if(PerMileType.equals("Standard"))
                    {
                        editPerMile.setEnabled(false);
                        editPerMile.setVisibility(View.INVISIBLE);
                        spinnerPerMile.setSelection(0);
                    }
                    if(PerMileType.equals("Per Mile"))
                    {
                        editPerMile.setEnabled(true);
                        editPerMile.setVisibility(View.VISIBLE);
                        spinnerPerMile.setSelection(1);
                    }
                }
                // Any MinMileType other than "No Minimum" selects position 1 and shows the box;
                // restoreSettings instead requires the exact label "Min Miles".
                if(MinMileType != null)
                {
                    if(MinMileType.equals("No Minimum"))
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
                }

                // Same rule for minimum time: only "No Minimum" hides the box, and every other
                // non-null label shows it.
                if(MinTimeType != null)
                {
                    if(MinTimeType.equals("No Minimum"))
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
                }
                // The values are written after the visibility changes, so they are kept even when
                // the box is hidden.
                if(mile != null)
                {
                    editPerMile.setText(mile);
                }
                if(MinTime != null)
                {
                    EditMinTime.setText(MinTime);
                }
                if(MinMile != null)
                {
                    EditMinMiles.setText(MinMile);
                }
            }
        } );

        // Sort-order spinner; restoreSettings selects position 0 for "Rating" and position 1 for
        // anything else, and sendEmploy posts the selected text as sort.
        spinnerRank = (Spinner) findViewById( R.id.spinnerRake );
        ArrayAdapter <String> adapterrank;
        adapterrank = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.SpinnerRankingOrder));
        adapterrank.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRank.setAdapter( adapterrank );

        //-------------------------------------------PERMILE CHANGE STATE------------------------------------------------------//
        spinnerPerMile = (Spinner) findViewById( R.id.spinnerPerMile);
        ArrayAdapter <String> adapterPerMile;
        adapterPerMile = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.permile));
        adapterPerMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPerMile.setAdapter( adapterPerMile );
        spinnerPerMile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Disabling as well as hiding keeps the box from taking input while invisible.
                if(i== 0)
                {
                    editPerMile.setEnabled(false);
                    editPerMile.setVisibility(View.INVISIBLE);
                }
                else
                {
                    editPerMile.setEnabled(true);
                    editPerMile.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        //-------------------------------------------MINTIME CHANGE STATE------------------------------------------------------//
        spinnerMinTime = (Spinner) findViewById( R.id.spinnerMinTime);
        ArrayAdapter <String> adapterMinTime;
        adapterMinTime = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.mintime));
        adapterMinTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMinTime.setAdapter( adapterMinTime );
        spinnerMinTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if(i== 0)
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
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //-------------------------------------------MINMILE CHANGE STATE------------------------------------------------------//
        spinnerMinMile = (Spinner) findViewById( R.id.spinnerMinMile);
        ArrayAdapter <String> adapterMinMile;
        adapterMinMile = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.minmiles));
        adapterMinMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMinMile.setAdapter( adapterMinMile );
        spinnerMinMile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if(i== 0)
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
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // Pick-up type spinner; its listener does nothing, and only the selected label is read at
        // submit as pickUpType.
        spinnerPickUp = (Spinner) findViewById( R.id.spinnerPickUp);
        ArrayAdapter <String> adapterPickUp;
        adapterPickUp = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.location));
        adapterPickUp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPickUp.setAdapter( adapterPickUp );
        spinnerPickUp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // Drop-off type spinner, handled like pick-up; sendEmploy posts its label as dropOffType.
        spinnerdropOff = (Spinner) findViewById( R.id.spinnerDropOff);
        ArrayAdapter <String> adapterDropOff;
        adapterDropOff = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.location));
        adapterDropOff.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerdropOff.setAdapter( adapterDropOff );
        spinnerdropOff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }


        });

        //-------------------------------------------spinnerDistance CHANGE STATE------------------------------------------------------//
        spinnerDistance = (Spinner) findViewById( R.id.spinnerDistance);
        ArrayAdapter <String> adapterDistance;
        adapterDistance = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.distance));
        adapterDistance.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDistance.setAdapter( adapterDistance );
        spinnerDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Example: position 1 hides EditMiles, so its text no longer matters unless the
                // spinner returns to 0.
                if(i<1){
                    EditMiles.setEnabled(true);
                    EditMiles.setVisibility(View.VISIBLE);
                    milesText.setVisibility(View.VISIBLE);
                }
                else{
                    EditMiles.setEnabled(false);
                    EditMiles.setVisibility(View.INVISIBLE);
                    milesText.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onNothingSelected( AdapterView <?> adapterView )
            {

            }
        });

        //-------------------------------------------SPINNERDURATION------------------------------------------------------//
        spinnerDuration = (Spinner) findViewById( R.id.spinnerDuration );
        ArrayAdapter <String> adapterDuration;
        adapterDuration = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.duration));
        adapterDuration.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDuration.setAdapter( adapterDuration );

        // Entity spinner; restoreSettings uses position 1 for "Business", 2 for "Individual" and 0
        // otherwise.
        spinnerEntity = (Spinner) findViewById( R.id.spinnerEntity );
        ArrayAdapter <String> adapterEntity;
        adapterEntity = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.entity));
        adapterEntity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEntity.setAdapter( adapterEntity );

        //-------------------------------------------SPINNERPAY CHANGE STATE------------------------------------------------------//
        spinnerPay = (Spinner) findViewById( R.id.spinnerPay);
        ArrayAdapter <String> adapterPay;
        adapterPay = new ArrayAdapter<String>(this,
                R.layout.my_spinner, getResources().getStringArray( R.array.pay));
        adapterPay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPay.setAdapter( adapterPay );
        spinnerPay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Positions below 2 take a typed price; at position 2 sendEmploy replaces the
                // price with a space.
                if(i < 2)
                {
                    EditPrice.setEnabled(true);
                    EditPrice.setVisibility(View.VISIBLE);
                }
                else
                {
                    EditPrice.setEnabled(false);
                    EditPrice.setVisibility(View.INVISIBLE);
                }

                // The hourly extras belong only to position 0; the same five sections are turned
                // off for every other position.
                if(i == 0)
                {
                    perMileLayout.setVisibility(View.VISIBLE);
                    minMileLayout.setVisibility(View.VISIBLE);
                    minTimeLayout.setVisibility(View.VISIBLE);
                    baseRateLayout.setVisibility(View.VISIBLE);
                    maxHoursLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    perMileLayout.setVisibility(View.GONE);
                    minMileLayout.setVisibility(View.GONE);
                    minTimeLayout.setVisibility(View.GONE);
                    baseRateLayout.setVisibility(View.GONE);
                    maxHoursLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Initial state before any restore: the per-mile box and the hourly sections are hidden.
        editPerMile.setEnabled(false);
        editPerMile.setVisibility(View.INVISIBLE);
        perMileLayout.setVisibility(View.GONE);
        minMileLayout.setVisibility(View.GONE);
        minTimeLayout.setVisibility(View.GONE);

        spinnerPerMile.setSelection(0);
        // The pay spinner starts at position 2, which hides the price box once its listener
        // reports the selection.
        spinnerPay.setSelection(2);
        spinnerMinMile.setSelection(0);
        spinnerMinTime.setSelection(0);

        //-------------------------------------------SUBMIT JOB------------------------------------------------------------------------//

        ButtonCreate.setText( globals.SUBMIT );
        ButtonCreate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a named attachment the upload runs first, and its completion callback calls
                // sendEmploy; otherwise the post is sent at once. Both paths end in sendEmploy.
                if( uri2 != null && newFileName != null )
                {
                    new UploadToServerHTTP( uri2, context, mediaType, newFileName, callMe ).execute();
                }
                else
                {
                    sendEmploy( offerID );
                }
            }
        });

        //-------------------------------------------BUTTON CATEGORY-------------------------------------------------------------------//

        ButtonCategory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request code 1 marks the category picker; onActivityResult reads its "cat" and
                // "type" extras.
                Intent myIntent = new Intent(thisActivity, JobCategory.class);
                myIntent.putExtra( "Category", "" );
                startActivityForResult(myIntent, 1);
            }
        });

        // The category button is disabled for fixed hires and then re-enabled two lines below.
        if( globals.fixedHireID != null || globals.fixedHireFleetID != null )
        {
            // For a fixed hire the category starts empty; the unconditional line after this block
            // turns the button back on either way.
            ButtonCategory.setEnabled(false);
            category = globals.EMPTY;
            categoryType = globals.EMPTY;
        }

        ButtonCategory.setEnabled(true);
        // Shows globals.EMPTY at this point, unless the restore below replaces the category.
        textCategory.setText(category);

        // Default section visibility before restoreSettings applies the saved category type.
        courierLayout.setVisibility(View.GONE);
        maxHoursLayout.setVisibility(View.GONE);
        mechanicLayout.setVisibility(View.GONE);
        paymentLayout.setVisibility(View.VISIBLE);
        // Runs last because it sets spinner selections, fragment text and layout visibility, all
        // of which must already be wired above.
        restoreSettings();
    }

    //----------------------------------------LOAD PREVIOUSLY SAVED INFO ONTO FIELDS------------------------------------------------------------//
    public void restoreSettings()
    {
        // Reads the specs JSON that sendEmploy saved on the last post; its keys match the specs
        // keys written there.
        String json = globals.pref.getString( "JobSpecs", null );
        // Any exception during the restore is printed and ends it early; fields set before the
        // failure keep their restored values.
        try
        {
            if( json != null )
            {
                JSONObject settings = globals.GetJsonObject( json );
                // A null parse result skips the restore and leaves the onCreate defaults.
                if( settings != null )
                {
                    String price = globals.GetJSONString( settings, "price" );
                    String priceType = globals.GetJSONString( settings, "priceType" );
                    String perMileType = globals.GetJSONString( settings, "perMileType", "Default" );
                    String perMile = globals.GetJSONString( settings, "perMile", "0.0" );
                    String period = globals.GetJSONString( settings, "period" );
                    String baseRate = globals.GetJSONString( settings, "baseRate", "0.0" ).trim();
                    String MinMileType = globals.GetJSONString( settings, "MinMileType", "" );
                    String MinTimeType = globals.GetJSONString( settings, "MinTimeType", "" );
                    String MinTime = globals.GetJSONString( settings, "MinTime", "" );
                    String MinMile = globals.GetJSONString( settings, "MinMile", "" );
                    String details = globals.GetJSONString( settings, "details", "" ).trim();
                    String pickUpLocation = globals.GetJSONString( settings, "pickUpLocation",  "" ).trim();
                    String dropOffLocation = globals.GetJSONString( settings, "dropOffLocation",  "" ).trim();
                    String pickUpType = globals.GetJSONString( settings, "pickUpType", "" ).trim();
                    String dropOffType = globals.GetJSONString( settings, "dropOffType", "" ).trim();
                    // Range defaults to "50" when no value was saved.
                    String range = globals.GetJSONString( settings, "range", "50" ).trim();
                    String entity = globals.GetJSONString( settings, "entity", "Any" ).trim();
                    String sort = globals.GetJSONString( settings, "sort", "" ).trim();
                    // The category is read from sp0, the first category entry that sendEmploy
                    // writes.
                    String cat = globals.GetJSONString( settings, "sp0", null );
                    String type = globals.GetJSONString( settings, "categoryType", "" ).toLowerCase();

                    String vin = globals.GetJSONString( settings, "vin", null );
                    String make = globals.GetJSONString( settings, "make", null );
                    String model = globals.GetJSONString( settings, "model", null );
                    String year = globals.GetJSONString( settings, "year", null );
                    String cyl = globals.GetJSONString( settings, "cyl", null );
                    String color = globals.GetJSONString( settings, "color", null );
                    String wd = globals.GetJSONString( settings, "wheeldrive", null );
                    String extra = globals.GetJSONString( settings, "extra", null );
                    String length = globals.GetJSONString( settings, "length", null );
                    String width = globals.GetJSONString( settings, "width", null );
                    String height = globals.GetJSONString( settings, "height", null );
                    String weight = globals.GetJSONString( settings, "weight", null );

                    // Each vehicle and parcel field is filled only when saved; a missing key
                    // leaves the box as it is.
                    if( length != null )
                        EditLength.setText( length );

                    if( width != null )
                        EditWidth.setText( width );

                    if( height != null )
                        EditHeight.setText( height );

                    if( weight != null )
                        EditWeight.setText( weight );

                    if( color != null )
                        EditColor.setText( color );

                    if( wd != null )
                        EditWD.setText( wd );

                    if( vin != null )
                        EditVin.setText( vin );

                    if( make != null )
                        EditMake.setText( make );

                    if( model != null )
                        EditModel.setText( model );

                    if( year != null )
                        EditYear.setText( year );

                    if( cyl != null )
                        EditCyl.setText( cyl );

                    if( extra != null )
                        EditExtra.setText( extra );

                    // An empty saved base rate is shown as "0.0", the same fallback sendEmploy
                    // uses.
                    if(baseRate.length() == 0)
                    {
                        baseRate = "0.0";
                    }
                    editBaseRate.setText(baseRate);

                    // With no sp0 the category is reset to empty, so a new selection is needed
                    // before posting.
                    if( cat != null )
                    {
                        category = cat.trim();
                        categoryType = type.trim();
                    }
                    else
                    {
                        category = globals.EMPTY;
                        categoryType = globals.EMPTY;
                    }

                    // Fixed hires never reuse the saved category; the button is enabled so a new
                    // one can be picked.
                    if( globals.fixedHireID != null || globals.fixedHireFleetID != null )
                    {
                        ButtonCategory.setEnabled(true);
                        category = globals.EMPTY;
                        categoryType = globals.EMPTY;
                    }
                    //Update the layouts and textview for category
                    //----------------------------------------------------------------------------------------
                    mechanicLayout.setVisibility( View.GONE );
                    courierLayout.setVisibility( View.GONE );
                    paymentLayout.setVisibility( View.VISIBLE );

                    if( categoryType.toLowerCase().contains( "mechanic" )
                            || categoryType.toLowerCase().contains( "towing" )
                            || categoryType.toLowerCase().contains( "auto" )
                            || categoryType.toLowerCase().contains( "detailing" ) )
                    {
                        mechanicLayout.setVisibility( View.VISIBLE );
                    }
                    if( categoryType.toLowerCase().contains( "courier" )  || categoryType.toLowerCase().contains( "delivery" ))
                    {
                        courierLayout.setVisibility( View.VISIBLE );
                    }

                    // A taxi type hides the payment section entirely.
                    if( categoryType.toLowerCase().contains( "taxi" ))
                    {
                        paymentLayout.setVisibility( View.GONE );
                    }

                    textCategory.setText(category);

                    // An empty or unknown sort falls to position 1.
                    if(sort.equals("Rating")){
                        spinnerRank.setSelection(0);
                    }else{
                        spinnerRank.setSelection(1);
                    }

                    if(entity.equals("Business")){
                        spinnerEntity.setSelection(1);
                    }
                    else if(entity.equals("Individual")){
                        spinnerEntity.setSelection(2);
                    }
                    else{
                        spinnerEntity.setSelection(0);
                    }

                    // The miles box always gets the saved range. "0", which sendEmploy writes for
                    // "Anywhere", or an empty value selects distance position 1, which hides that
                    // box.
                    EditMiles.setText( range );//range text box
                    if( range.equals( "0") || range.length() == 0 )
                    {
                        spinnerDistance.setSelection( 1 );
                    }
                    else
                    {
                        spinnerDistance.setSelection( 0 );
                    }

                    // "My Location" is the placeholder sendEmploy writes for an empty pick-up, so
                    // it is turned back into empty and the fragment shows its hint again.
                    if( pickUpLocation.equals( "My Location") || pickUpLocation.length() == 0 )
                    {
                        spinnerPickUp.setSelection( 0 );
                        pickUpLocation = "";
                    }
                    else
                    {
                        spinnerPickUp.setSelection( 1 );
                    }
                    // The stored string is set here as well as the fragment text, so an untouched
                    // field still submits the restored address.
                    pickUpString = pickUpLocation;
                    fragPickUp.setText( pickUpLocation );

                    // Drop-off follows the same placeholder rule as pick-up.
                    if( dropOffLocation.equals( "My Location") || dropOffLocation.length() == 0 )
                    {
                        spinnerdropOff.setSelection( 0 );
                        dropOffLocation = "";
                    }
                    else
                    {
                        spinnerdropOff.setSelection( 1 );
                    }
                    dropOffString = dropOffLocation;
                    fragDropOff.setText( dropOffLocation );

                    EditDetails.setText( details );//job description text box

                    // Same three pay layouts as the defaults button; an unknown priceType changes
                    // nothing.
                    if( priceType != null )
                    {
                        switch( priceType )
                        {
                            case "Per/Hour":
                                EditPrice.setEnabled(true);
                                EditPrice.setVisibility(View.VISIBLE);
                                spinnerPay.setSelection(0);
                                perMileLayout.setVisibility(View.VISIBLE);
                                minMileLayout.setVisibility(View.VISIBLE);
                                minTimeLayout.setVisibility(View.VISIBLE);
                                baseRateLayout.setVisibility(View.VISIBLE);
                                maxHoursLayout.setVisibility(View.VISIBLE);
                                break;

                            case "Per/Job":
                                EditPrice.setEnabled(true);
                                EditPrice.setVisibility(View.VISIBLE);
                                spinnerPay.setSelection(1);
                                perMileLayout.setVisibility(View.GONE);
                                minMileLayout.setVisibility(View.GONE);
                                minTimeLayout.setVisibility(View.GONE);
                                baseRateLayout.setVisibility(View.GONE);
                                maxHoursLayout.setVisibility(View.GONE);
                                break;

                            case "Best Offer":
                                EditPrice.setEnabled(false);
                                EditPrice.setVisibility(View.INVISIBLE);
                                baseRateLayout.setVisibility(View.GONE);
                                EditMinMiles.setEnabled(false);
                                EditMinMiles.setVisibility(View.INVISIBLE);
                                EditMinTime.setEnabled(false);
                                EditMinTime.setVisibility(View.INVISIBLE);
                                spinnerPay.setSelection(2);
                                perMileLayout.setVisibility(View.GONE);
                                minMileLayout.setVisibility(View.GONE);
                                minTimeLayout.setVisibility(View.GONE);
                                maxHoursLayout.setVisibility(View.GONE);
                                break;
                        }
                    }

                    // The price box is refilled even when Best Offer hid it; a saved Best Offer
                    // price is the single space sendEmploy wrote.
                    if( price != null )
                        EditPrice.setText( price ); //price text box

                    // perMileType defaults to "Default", which matches neither label, so the
                    // spinner keeps its current position.
                    if( perMileType != null )
                    {
                        if( perMileType.equals( "Standard" ))
                        {
                            editPerMile.setEnabled( false );
                            editPerMile.setVisibility( View.INVISIBLE );
                            spinnerPerMile.setSelection( 0 );
                        }

                        if( perMileType.equals( "Per Mile" ))
                        {
                            editPerMile.setEnabled( true );
                            editPerMile.setVisibility( View.VISIBLE );
                            spinnerPerMile.setSelection( 1 );
                        }
                    }

                    // Only the exact label "Min Miles" turns the minimum-miles box on; any other
                    // value, including the empty default, turns it off at position 0.
                    if( MinMileType != null && MinMileType.equals( "Min Miles" ))
                    {
                        EditMinMiles.setEnabled( true );
                        EditMinMiles.setVisibility( View.VISIBLE );
                        spinnerMinMile.setSelection( 1 );
                    }
                    else
                    {
                        EditMinMiles.setEnabled( false );
                        EditMinMiles.setVisibility( View.INVISIBLE );
                        spinnerMinMile.setSelection( 0 );
                    }

                    // Only the exact label "Min Hours" turns the minimum-hours box on; anything
                    // else resets it to position 0.
                    if( MinTimeType != null && MinTimeType.equals( "Min Hours" ))
                    {
                        EditMinTime.setEnabled( true );
                        EditMinTime.setVisibility( View.VISIBLE );
                        spinnerMinTime.setSelection( 1 );
                    }
                    else
                    {
                        EditMinTime.setEnabled( false );
                        EditMinTime.setVisibility( View.INVISIBLE );
                        spinnerMinTime.setSelection( 0 );
                    }

                    // Values are restored only when non-empty, so blank saved values keep the
                    // box's current text.
                    if( perMile != null && perMile.length() > 0 )
                        editPerMile.setText( perMile ); //per mile text box

                    if( MinTime != null && MinTime.length() > 0 )
                        EditMinTime.setText( MinTime ); //minimum time text box

                    if( MinMile != null && MinMile.length() > 0 )
                        EditMinMiles.setText( MinMile ); //minimum miles text box

                    // Maps the saved duration label to its spinner position, for example "3 Hr"
                    // gives 3 and "Over 8 Hr" gives 9; unmatched labels keep 0. If period is null,
                    // the switch throws and the catch below ends the restore.
                    int sel = 0;
                    switch( period )
                    {
                        case "Unknown":
                            sel = 0;
                            break;

                        case "1 Hr":
                            sel = 1;
                            break;

                        case "2 Hr":
                            sel = 2;
                            break;

                        case "3 Hr":
                            sel = 3;
                            break;

                        case "4 Hr":
                            sel = 4;
                            break;

                        case "5 Hr":
                            sel = 5;
                            break;

                        case "6 Hr":
                            sel = 6;
                            break;

                        case "7 Hr":
                            sel = 7;
                            break;

                        case "8 Hr":
                            sel = 8;
                            break;

                        case "Over 8 Hr":
                            sel = 9;
                            break;
                    }

                    spinnerDuration.setSelection(sel); //duration spinner
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Despite its name, returns a file extension rather than a MIME type. For a content URI it
     * asks the ContentResolver for the type and maps it back, so "image/png" gives "png". Any
     * other scheme takes the extension from the path. The URI must have a scheme.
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

    //------------------------------------------------ON ACTIVITY RESULT------------------------------------------------------//
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored, so the previous category and attachment stay as
        // they were.
        if (resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                // Most pickers return their URI as the intent data; this is what the media cases
                // below use.
                uri = data.getData();
                globals.Log("yogig", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult uri1=" + uri);

                // The ringtone picker returns its choice in an extra rather than as data; a failed
                // lookup is only logged and uri stays null.
                if(uri == null)
                {
                    try
                    {
                        uri = (Uri)data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    }
                    catch (Exception e)
                    {
                        globals.Log("yogig", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.Exception getting uri");
                    }

                    globals.Log("yogig", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult  uri2=" + uri);
                }
            }
            else
                globals.Log("yogig", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult data=NULL!!!");

            switch (requestCode)
            {
                // Category result: stores the picked name and type and reapplies the same
                // keyword-driven section visibility as restoreSettings.
                case 1: //CATEGORY
                {
                    // Without data the previous category is kept.
                    if (data != null)
                    {
                        category = data.getStringExtra("cat");
                        categoryType = data.getStringExtra("type");
                        textCategory.setText( category );
                        mechanicLayout.setVisibility( View.GONE );
                        courierLayout.setVisibility( View.GONE );
                        paymentLayout.setVisibility( View.VISIBLE );

                        if( categoryType.toLowerCase().contains( "mechanic" )
                                || categoryType.toLowerCase().contains( "towing" )
                                || categoryType.toLowerCase().contains( "auto" )
                                || categoryType.toLowerCase().contains( "detailing" ))
                        {
                            mechanicLayout.setVisibility( View.VISIBLE );
                        }

                        if( categoryType.toLowerCase().contains( "courier" )  || categoryType.toLowerCase().contains( "delivery" ))
                        {
                            courierLayout.setVisibility( View.VISIBLE );
                        }

                        if( categoryType.toLowerCase().contains( "taxi" ))
                        {
                            paymentLayout.setVisibility( View.GONE );
                        }
                    }
                    break;
                }

                // All attachment request codes share the handling below; the inner switch only
                // picks the media type and the markup template.
                case RESULT_LOAD_IMAGE:
                case RESULT_CAPTURE_IMAGE:
                case RESULT_LOAD_VIDEO:
                case RESULT_CAPTURE_VIDEO:
                case RESULT_LOAD_AUDIO:
                case RESULT_CAPTURE_AUDIO:
                case RESULT_LOAD_FILE:
                {
                    globals.Log("yogig", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult fileCaptre=" + globals.fileCapture);

                    String template = null;
                    switch (requestCode)
                    {
                        case RESULT_LOAD_IMAGE:
                            mediaType = "image";
                            template = "<img src='{MEDIA}'/>";
                            break;

                        case RESULT_CAPTURE_IMAGE:
                            // Capture results take the URI kept in globals.fileCapture instead of
                            // the intent data.
                            uri = globals.fileCapture;
                            mediaType = "image";
                            template = "<img src='{MEDIA}'/>";
                            break;

                        case RESULT_LOAD_VIDEO:
                            mediaType = "video";
                            // Video and audio templates include a {MEDIATYPE} slot that is filled
                            // with mime.
                            template = "<video src='{MEDIA}' controls type='{MEDIATYPE}'></video>";
                            break;

                        case RESULT_CAPTURE_VIDEO:
                            uri = globals.fileCapture;
                            mediaType = "video";
                            template = "<video src='{MEDIA}' controls type='{MEDIATYPE}'></video>";
                            break;

                        case RESULT_LOAD_AUDIO:
                            mediaType = "audio";
                            template = "<audio src='{MEDIA}' controls type='{MEDIATYPE}'></audio>";
                            break;

                        case RESULT_CAPTURE_AUDIO:
                            mediaType = "audio";
                            template = "<audio src='{MEDIA}' controls type='{MEDIATYPE}'></audio>";
                            break;

                        case RESULT_LOAD_FILE:
                            mediaType = "file";
                            template = "<a href='{MEDIA}'>file</a>";
                            break;
                    }

                    globals.Log("yogig", "--------------------->>>>>>>>>>>>>>>>>>>>>>>.onActivityResult uri=" + uri + " mediaType=" + mediaType);

                    // Nothing is stored unless both a URI and a template are available, so an
                    // unknown request code cannot attach anything.
                    if( uri != null && template != null )
                    {
                        // uri2 keeps this attachment for the upload even if uri changes on a later
                        // result.
                        uri2 = uri;

                        p = uri.getPath();
                        f = new File( p );
                        name = f.getName();
                        ftype = getMimeType( getApplicationContext(), uri );
                        // Example: mediaType "image" and extension "png" give "image/png".
                        mime = mediaType + "/" + ftype;

                        String fileName = null;
                        // Queries only the display name, which supplies the extension for the
                        // server-side file name.
                        String[] projection =
                        {
                            MediaStore.MediaColumns.DISPLAY_NAME
                        };
                        ContentResolver cr = context.getApplicationContext().getContentResolver();
                        Cursor metaCursor = cr.query( uri2, projection, null, null, null );

                        if( metaCursor != null )
                        {
                            try
                            {
                                // An empty cursor leaves fileName null, which skips the rest of
                                // the attachment setup.
                                if( metaCursor.moveToFirst() )
                                    fileName = metaCursor.getString( 0 );
                            }
                            finally
                            {
                                // The cursor is closed even if reading the name throws.
                                metaCursor.close();
                            }
                        }

                        // newFileName and html are set only when the provider reports a display
                        // name. Without one, html is cleared so no link is posted.
                        html = null;
                        if( fileName != null )
                        {
                            // The extension keeps its dot: "clip.mp4" gives ".mp4", and a name
                            // without a dot gives "".
                            int dot = fileName.lastIndexOf( "." );
                            String extension = dot >= 0 ? fileName.substring( dot ) : "";
                            // Example: user id 42 and an offer UUID give "42-offer-<UUID>.mp4";
                            // the same name is passed to the upload task.
                            newFileName = globals.userID + "-offer-" + offerID + extension;
                            // Server URL the posted markup will point at, built from
                            // globals.BASEPATH.
                            String link = globals.BASEPATH + "getFile.php" + "?id=" + newFileName;

                            // The preview markup points at the local URI so the WebView can show
                            // the file now, before any upload.
                            String thtml = new String( template );
                            thtml = thtml.replace( "{MEDIA}", uri2.toString() );
                            thtml = thtml.replace( "{MEDIATYPE}", mime );

                            // The posted markup uses the server link instead, so recipients load
                            // the uploaded copy.
                            html = template.replace( "{MEDIA}", link );
                            html = html.replace( "{MEDIATYPE}", mime );
                            globals.Log("yogig", "------------------->>>>>>>>>>>>>>>>>>>>>>html=" + html);

                            // Wraps the preview in the single_image2.html page by filling its
                            // {IMAGE} slot.
                            String total = globals.readStringFile( getApplicationContext(), "single_image2.html" );
                            total = total.replace( "{IMAGE}", thtml );
                            globals.Log("yogig", "------------------->>>>>>>>>>>>>>>>>>>>>>total=" + total);
                            webView.loadDataWithBaseURL( null, total, "text/html", "utf-8", null);
                        }
                    }
                    break;
                }
            }
        }
    }
    //---------------------sendEmploy()-----------------------------------------------------------------------//
    public void sendEmploy( String serial )
    {
        // With no connection only an error dialog is shown; nothing is sent or saved.
        if (globals.connected == 0)
            ShowErrorDialog();
        else
        {
            String baseRate = editBaseRate.getText().toString().trim();
            String details = EditDetails.getText().toString().trim();
            String price = EditPrice.getText().toString().trim();
            String range = EditMiles.getText().toString().trim();
            String perMile = editPerMile.getText().toString().trim();
            // Spinner selections are read as their display text, which the checks below compare
            // against labels such as "Anywhere" and "Best Offer".
            String rangeSelect = (String)spinnerDistance.getSelectedItem();
            String period = (String)spinnerDuration.getSelectedItem();
            String priceType = (String)spinnerPay.getSelectedItem();
            // Places come from the stored selection strings, not from the fragment text.
            String pickUp = pickUpString.trim();
            String dropOff = dropOffString.trim();

            String vin = EditVin.getText().toString().trim();
            String make = EditMake.getText().toString().trim();
            String model = EditModel.getText().toString().trim();
            String year = EditYear.getText().toString().trim();
            String cyl = EditCyl.getText().toString().trim();
            String extra = EditExtra.getText().toString().trim();
            String color = EditColor.getText().toString().trim();
            String wd = EditWD.getText().toString().trim();
            String length = EditLength.getText().toString().trim();
            String width = EditWidth.getText().toString().trim();
            String height = EditHeight.getText().toString().trim();
            String weight = EditWeight.getText().toString().trim();

            if(baseRate.length() == 0)
            {
                baseRate = ("0.0");
            }
            // Empty places become "My Location", which restoreSettings later turns back into
            // empty.
            if( pickUp.length() == 0 )
                pickUp = "My Location";

            if( dropOff.length() == 0 )
                dropOff = "My Location";

            String cat = category;
            if( cat != null )
                cat = cat.trim();

            // A missing or blank category stops the post with a centred toast.
            if( cat == null || cat.length() == 0  )
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Please press WHAT YOU NEED then make a selection", Toast.LENGTH_SHORT);
                // Enlarges the toast text by reaching into the toast's first child view.
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setTextSize(globals.TOAST_SIZE);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else
            {
                // "Anywhere" overrides whatever is in the miles box.
                if(rangeSelect.equals("Anywhere"))
                {
                    range = "0";
                }

                // For "Best Offer" the price becomes a single space, which is non-empty, so the
                // check below still passes.
                if(priceType.equals("Best Offer"))
                {
                    price = " ";
                }

                // An empty price or range blocks the post. An empty range is possible only when the
                // distance spinner is not on "Anywhere" and the miles box is blank.
                if(price.length() > 0 && range.length() > 0)
                {
                    // jo is the outer command envelope; specs holds the job details and is also
                    // what gets saved for restoreSettings.
                    JSONObject jo = new JSONObject();
                    JSONObject specs = new JSONObject();

                    try
                    {
                        // The description passes through globals.cleanString before it goes into
                        // the JSON.
                        details = globals.cleanString( details );
                        specs.put( "price", price );
                        specs.put( "details", details );
                        specs.put( "priceType", priceType );
                        specs.put( "price", price );
                        specs.put( "baseRate", baseRate );
                        specs.put( "period", period );
                        specs.put( "bgc", "true" );
                        // Spinner items are put in as their selected objects, which are the label
                        // strings.
                        specs.put( "perMileType", spinnerPerMile.getSelectedItem() );
                        specs.put( "perMile", perMile );
                        specs.put( "sort", spinnerRank.getSelectedItem() );
                        specs.put( "pickUpType", spinnerPickUp.getSelectedItem() );
                        specs.put( "dropOffType", spinnerdropOff.getSelectedItem() );
                        specs.put( "pickUpLocation", pickUp );
                        specs.put( "dropOffLocation", dropOff );
                        specs.put( "categoryType", categoryType);
                        specs.put( "MinMileType", spinnerMinMile.getSelectedItem() );
                        specs.put( "MinTimeType", spinnerMinTime.getSelectedItem() );
                        // Minimum time and miles are sent as typed, without trimming.
                        specs.put( "MinTime", EditMinTime.getText().toString() );
                        specs.put( "MinMile", EditMinMiles.getText().toString() );

                        specs.put( "vin", vin );
                        specs.put( "make", make );
                        specs.put( "model", model );

                        specs.put( "year", year );
                        specs.put( "cyl", cyl );
                        specs.put( "extra", extra );
                        specs.put( "wheeldrive", wd );
                        specs.put( "color", color );

                        specs.put( "length", length );
                        specs.put( "width", width );
                        specs.put( "height", height );
                        specs.put( "weight", weight );

                        // Timestamp in the device's default date-time format.
                        specs.put( "eventstamp", DateFormat.getDateTimeInstance().format(new Date()) );

                        specs.put( "CURRENCY", currency );

                        // The markup is Base64-encoded with URL-safe characters and no line
                        // breaks; it is present only after an attachment that reported a display
                        // name.
                        if( html != null )
                        {
                            byte[] data = html.getBytes( "UTF-8" );
                            String base64 = Base64.encodeToString( data, Base64.NO_WRAP | Base64.URL_SAFE );
                            specs.put( "link", base64 );
                        }
                        
                        // Open posts carry the chosen entity and range; posts aimed at a specific
                        // user or fleet always send entity "Any" and range "0".
                        if( reHireID == null && globals.fixedHireID == null && globals.fixedHireFleetID == null )
                        {
                            specs.put( "entity", spinnerEntity.getSelectedItem() );
                            specs.put( "range", range );
                        }
                        else
                        {
                            specs.put( "entity", "Any" );
                            specs.put( "range", "0" );
                        }

                        // One category gives sp0 plus sc = 1; sc counts the spN entries the loop
                        // writes.
                        selectedItems = new ArrayList();
                        selectedItems.add( category );
                        Iterator <String> iterator = selectedItems.iterator();

                        int index = 0;
                        while( iterator.hasNext() )
                        {
                            String sp = iterator.next();
                            specs.put( "sp" + index++, sp );
                        }
                        specs.put( "sc", index );
                        specs.put( "offerID", offerID );

                        //job post toJSON
                        jo.put( "cmd", "Employ" );
                        jo.put( "from", globals.userID );
                        jo.put( "sort", spinnerRank.getSelectedItem() );
                        jo.put( "specs", specs );

                        // Recipient priority is reHireID, then fixedHireID, then fixedHireFleetID;
                        // the fleet case uses the key "toFleet" instead of "to".
                        if( reHireID != null )
                            jo.put( "to", reHireID );
                        else if( globals.fixedHireID != null )
                            jo.put( "to", globals.fixedHireID );
                        else if( globals.fixedHireFleetID != null )
                            jo.put( "toFleet", globals.fixedHireFleetID );

                        // Saves the specs synchronously before sending, so the next form can
                        // restore them.
                        globals.editor.putString( "JobSpecs", specs.toString() );
                        globals.editor.commit();
                        // globals.fillInGPS receives jo before it is serialized, so anything it
                        // adds goes out with the post.
                        globals.fillInGPS( jo );
                        String jos = jo.toString();
                        globals.ServiceSendToSocket( jos );

                        // finish() does not return from this method; the lines below still start
                        // ShowApplicants for this offer.
                        close();
                    
                        Intent myIntent = new Intent( thisActivity, ShowApplicants.class );
                        // The offer id is stored globally and also passed as an extra to the next
                        // screen.
                        globals.offerID = offerID;
                        myIntent.putExtra( "offerID", offerID );
                        startActivity( myIntent );
                    }
                    catch (Exception e)
                    {
                        // An exception anywhere in building or sending is only printed; if it
                        // comes before close(), the form stays open.
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Reached when the price or the range is empty, the range being empty only
                    // when the distance spinner is not on "Anywhere" and the miles box is blank.
                    Toast toast = Toast.makeText( getApplicationContext(), "invalid price or distance(radius)", Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt( 0 );
                    messageTextView.setTextSize( globals.TOAST_SIZE );
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shown when globals.connected is 0; it uses shared title and message strings and an Ok button
     * with no action.
     */
    public void ShowErrorDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this )
            .setTitle( globals.JOBWARNING )
            .setMessage( globals.OPERATION_FAILED )
            .setPositiveButton( "Ok", null );
        alertDialogBuilder.show();
    }

    /**
     * Ends this activity; sendEmploy calls it after sending, before opening the applicants screen.
     */
    public void close()
    {
        finish();
    }

    /**
     * Shows a four-button dialog, one per media kind. Each button closes the dialog and starts a
     * picker whose request code tells onActivityResult which template and media type to use.
     */
    public void attach()
    {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder( Employ.this );
        View mView = getLayoutInflater().inflate( R.layout.dialog_pick_attach_type, null );
        Button bi = (Button)mView.findViewById( R.id.buttonImage );
        Button bv = (Button)mView.findViewById( R.id.buttonVideo );
        Button ba = (Button)mView.findViewById( R.id.buttonAudio );
        Button bf = (Button)mView.findViewById( R.id.buttonFile );
        mBuilder.setView( mView );
        AlertDialog dialog = mBuilder.create();

        bi.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Image and video use ACTION_PICK on the external MediaStore collection.
                doAction( dialog, Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, RESULT_LOAD_IMAGE );
            }
        } );

        bv.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                doAction( dialog, Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, RESULT_LOAD_VIDEO );
            }
        } );

        ba.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Audio uses the ringtone picker, whose URI arrives in an extra and is read in
                // onActivityResult.
                doAction( dialog, RingtoneManager.ACTION_RINGTONE_PICKER, RESULT_LOAD_AUDIO );
            }
        } );

        bf.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The dialog is cancelled before the file chooser opens, so it does not stay
                // behind the picker.
                dialog.cancel();
                Intent intent= new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted, limited to content that can be opened as a stream.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try
                {
                    // Starting the chooser can throw when no app can take the request; then a
                    // toast asks for a file manager.
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"),RESULT_LOAD_FILE);
                }
                catch (Exception ex)
                {
                    Toast.makeText( getApplicationContext(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Cancels the type dialog and starts the given action on a content collection under the given
     * request code.
     */
    private void doAction(AlertDialog dialog, String aActionPick, Uri externalContentUri, int aCode )
    {
        dialog.cancel();
        Intent gallery = new Intent(aActionPick, externalContentUri);
        startActivityForResult( gallery, aCode );
    }

    /**
     * Same as above for actions that need no data URI, such as the ringtone picker.
     */
    private void doAction(AlertDialog dialog, String aActionPick, int aCode )
    {
        dialog.cancel();
        Intent gallery = new Intent(aActionPick);
        startActivityForResult( gallery, aCode );
    }

    /**
     * Called by the upload task once the attachment upload completes, which continues the submit
     * path into sendEmploy.
     */
    @Override
    public void UploadCompleted( String serial )
    {
        sendEmploy( serial );
    }
}
