package com.weltanor.app.ninjaworkers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The booking calendar. Without a targetid it shows the user's own bookings and the weekdays and
 * time slots the user is open for, which can be switched and saved. With a targetid it lets the
 * user pick a date and a free slot of that person and book it with a comment; a booking sets a
 * reminder. Each request goes over the socket as {"cmd":"Calendar","code":Constants.X,...} and
 * each reply, {"cmd":"Calendar","code":X,"result":...,"list":[...]}, is handled by its code.
 */
public class CalenderActivity extends AppCompatActivity
    {
    Globals globals = Globals.getInstance();
    Gson gson = new Gson();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    String userid, targetid, title;
    boolean ownCalendar;

    ListView listBookings;
    RecyclerView recyclerDays, recyclerSlots;
    BlockDatesAdapter daysAdapter;
    BlockSlotsAdapter slotsAdapter;
    List<GetSelectedSlotResponse> bookings = new ArrayList<>();

    CalendarView calendarView;
    Spinner spinnerSlots;
    EditText editTextComment;
    String selectedDate;
    Set<String> blockedDays = new HashSet<>();
    SlotListResponse[] openSlots = new SlotListResponse[0];
    List<GetSelectedSlotResponse> freeSlots = new ArrayList<>();
    GetSelectedSlotResponse booking;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calender);
        userid = getIntent().getStringExtra("userid");
        targetid = getIntent().getStringExtra("targetid");
        title = getIntent().getStringExtra("title");
        ownCalendar = targetid == null || targetid.trim().length() == 0;
        ((TextView) findViewById(R.id.textViewTitle)).setText(ownCalendar ? "My Bookings" : "Booking for " + title);
        findViewById(R.id.layoutOwn).setVisibility(ownCalendar ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutBook).setVisibility(ownCalendar ? View.GONE : View.VISIBLE);

        listBookings = (ListView) findViewById(R.id.listBookings);
        recyclerDays = (RecyclerView) findViewById(R.id.recyclerDays);
        recyclerSlots = (RecyclerView) findViewById(R.id.recyclerSlots);
        recyclerDays.setLayoutManager(new LinearLayoutManager(this));
        recyclerSlots.setLayoutManager(new LinearLayoutManager(this));
        calendarView = (CalendarView) findViewById(R.id.calendarView);
        spinnerSlots = (Spinner) findViewById(R.id.spinnerSlots);
        editTextComment = (EditText) findViewById(R.id.editTextComment);

        listBookings.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                new AlertDialog.Builder(CalenderActivity.this)
                        .setTitle("Cancel this booking?")
                        .setMessage(listBookings.getItemAtPosition(position).toString())
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                            public void onClick(DialogInterface dialog, int which)
                                {
                                Request(Constants.SQL_DELETE_APPOINTMENT, Params("Id", bookings.get(position).Id));
                                }
                            })
                        .setNegativeButton("No", null).show();
                }
            });
        View.OnClickListener save = new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                try
                    {
                    if (v.getId() == R.id.buttonSaveDays)
                        Request(Constants.SQL_UPDATE_DATE_STATUS, Params("user", userid, "list", new JSONArray(gson.toJson(daysAdapter.getListOfSLots()))));
                    else
                        Request(Constants.SQL_UPDATE_SLOT_STATUS, Params("user", userid, "list", new JSONArray(gson.toJson(slotsAdapter.getListOfSLots()))));
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }
            };
        findViewById(R.id.buttonSaveDays).setOnClickListener(save);
        findViewById(R.id.buttonSaveSlots).setOnClickListener(save);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
            {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
                {
                Calendar day = Calendar.getInstance();
                day.set(year, month, dayOfMonth);
                PickDate(dateFormat.format(day.getTime()));
                }
            });
        findViewById(R.id.buttonBook).setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                Book();
                }
            });
        }

    @Override
    protected void onStart()
        {
        super.onStart();
        registerReceiver(myStartedServiceReceiver, new IntentFilter("to.activity"), MyService.EVENTS_PERMISSION, null);
        if (ownCalendar)
            {
            Request(Constants.SQL_USER_SLOT, Params("user", userid));
            Request(Constants.SQL_DATE_LIST, Params("user", userid));
            Request(Constants.SQL_SLOT_LIST, Params("user", userid));
            }
        else
            {
            Request(Constants.SQL_ALL_DATES, Params("user", targetid));
            PickDate(dateFormat.format(new Date(calendarView.getDate())));
            }
        }

    @Override
    protected void onStop()
        {
        super.onStop();
        unregisterReceiver(myStartedServiceReceiver);
        }

    JSONObject Params(Object... keysAndValues)
        {
        JSONObject jo = new JSONObject();
        try
            {
            for (int i = 0; i < keysAndValues.length; i += 2)
                {
                jo.put((String) keysAndValues[i], keysAndValues[i + 1]);
                }
            }
        catch (Exception e)
            {e.printStackTrace();}
        return jo;
        }

    void Request(int code, JSONObject params)
        {
        if (globals.connected == 0)
            {
            new AlertDialog.Builder(this).setTitle(globals.errorTitle).setMessage(globals.errorDisconnected)
                    .setPositiveButton("Ok", null).show();
            return;
            }
        try
            {
            params.put("cmd", "Calendar");
            params.put("code", code);
            params.put("from", userid);
            globals.ServiceSendToSocket(params.toString());
            }
        catch (Exception e)
            {e.printStackTrace();}
        }

    void PickDate(String date)
        {
        selectedDate = date;
        Request(Constants.SQL_SLOT_LIST, Params("user", targetid));
        Request(Constants.SQL_USER_SLOT, Params("user", targetid, "date", date));
        }

    void Book()
        {
        if (spinnerSlots.getSelectedItemPosition() < 0 || freeSlots.isEmpty())
            {
            ShowToast("Please pick a free time");
            return;
            }
        booking = freeSlots.get(spinnerSlots.getSelectedItemPosition());
        booking.UserID = userid;
        booking.UserID2 = targetid;
        booking.BookDate = selectedDate;
        booking.Comment = globals.cleanString(editTextComment.getText().toString());
        Request(Constants.CHECK_BOOKING, Params("user", targetid, "date", selectedDate, "slot", booking.BookSlotID));
        }

    /** One reply from the server, told apart by its request code. */
    void onResult(int code, JSONObject reply) throws Exception
        {
        JSONArray list = reply.has("list") ? reply.getJSONArray("list") : new JSONArray();
        boolean success = "success".equals(gson.fromJson(reply.toString(), ListResponse.class).result);
        switch (code)
            {
            case Constants.SQL_DATE_LIST:
                if (list.length() == 0)
                    {
                    Request(Constants.SQL_INSERT_INITIAL_DAYS, Params("user", userid));
                    }
                daysAdapter = new BlockDatesAdapter(new ArrayList<>(Arrays.asList(gson.fromJson(list.toString(), DateListResponse[].class))));
                recyclerDays.setAdapter(daysAdapter);
                break;
            case Constants.SQL_INSERT_INITIAL_DAYS:
                Request(Constants.SQL_DATE_LIST, Params("user", userid));
                break;
            case Constants.SQL_INSERT_INITIAL_SLOTS:
                Request(Constants.SQL_SLOT_LIST, Params("user", userid));
                break;
            case Constants.SQL_SLOT_LIST:
                if (ownCalendar)
                    {
                    if (list.length() == 0)
                        {
                        Request(Constants.SQL_INSERT_INITIAL_SLOTS, Params("user", userid));
                        }
                    slotsAdapter = new BlockSlotsAdapter(list);
                    recyclerSlots.setAdapter(slotsAdapter);
                    }
                else
                    {
                    openSlots = gson.fromJson(list.toString(), SlotListResponse[].class);
                    ShowFreeSlots();
                    }
                break;
            case Constants.SQL_ALL_DATES:
                for (DateListResponse day : gson.fromJson(list.toString(), DateListResponse[].class))
                    {
                    if (!"0".equals(day.is_block)) blockedDays.add(day.day);
                    }
                ShowFreeSlots();
                break;
            case Constants.SQL_USER_SLOT:
                bookings = new ArrayList<>(Arrays.asList(gson.fromJson(list.toString(), GetSelectedSlotResponse[].class)));
                if (ownCalendar)
                    {
                    List<String> lines = new ArrayList<>();
                    for (GetSelectedSlotResponse b : bookings)
                        {
                        String other = userid.equals(b.UserID) ? b.UserID2 : b.UserID;
                        lines.add(b.BookDate + " " + b.SlotTime + " with ID#" + other + (b.Comment == null || b.Comment.isEmpty() ? "" : ": " + b.Comment));
                        }
                    listBookings.setAdapter(new ArrayAdapter<>(this, R.layout.my_spinner, lines));
                    }
                else
                    {
                    ShowFreeSlots();
                    }
                break;
            case Constants.SQL_UPDATE_DATE_STATUS:
            case Constants.SQL_UPDATE_SLOT_STATUS:
                ShowToast(success ? "Saved" : "Not saved, please try again");
                break;
            case Constants.CHECK_BOOKING:
                if (success)
                    {
                    Request(Constants.SQL_INSERT_APPOINTMENT, Params("UserID", booking.UserID, "UserID2", booking.UserID2,
                            "BookDate", booking.BookDate, "BookSlotID", booking.BookSlotID, "Comment", booking.Comment));
                    }
                else
                    {
                    ShowToast("That time is taken, please pick another");
                    PickDate(selectedDate);
                    }
                break;
            case Constants.SQL_INSERT_APPOINTMENT:
                if (success) SetReminder(booking);
                ShowToast(success ? "Booked!" : "That time is taken, please pick another");
                PickDate(selectedDate);
                break;
            case Constants.SQL_DELETE_APPOINTMENT:
                Request(Constants.SQL_USER_SLOT, Params("user", userid));
                break;
            default:
                break;
            }
        }

    // The target's open slots of the chosen date that nobody has booked; nothing on a blocked weekday.
    void ShowFreeSlots()
        {
        freeSlots.clear();
        List<String> times = new ArrayList<>();
        String weekday = "";
        try
            {
            weekday = new SimpleDateFormat("EEEE", Locale.US).format(dateFormat.parse(selectedDate));
            }
        catch (Exception e)
            {e.printStackTrace();}
        Set<String> taken = new HashSet<>();
        for (GetSelectedSlotResponse b : bookings) taken.add(b.BookSlotID);
        for (SlotListResponse slot : openSlots)
            {
            if ("0".equals(slot.is_block) && !taken.contains(slot.Id) && !blockedDays.contains(weekday))
                {
                GetSelectedSlotResponse free = new GetSelectedSlotResponse();
                free.BookSlotID = slot.Id;
                free.TimeSlot = slot.TimeSlot;
                free.SlotTime = slot.TimeSlot;
                free.isSlot = true;
                freeSlots.add(free);
                times.add(slot.TimeSlot);
                }
            }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_spinner, times);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSlots.setAdapter(adapter);
        }

    // Reminds the user an hour before the booking, with the text AlarmReceiver shows.
    void SetReminder(GetSelectedSlotResponse b) throws Exception
        {
        String message = "Booking with " + title + " on " + b.BookDate + " at " + b.SlotTime;
        getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("message", message).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            NotificationChannel channel = new NotificationChannel("default", "Booking reminders", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
        long when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(b.BookDate + " " + b.SlotTime).getTime() - AlarmManager.INTERVAL_HOUR;
        Intent alarm = new Intent(this, AlarmReceiver.class).putExtra("message", message);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when, pending);
        }

    void ShowToast(String message)
        {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        ViewGroup group = (ViewGroup) toast.getView();
        TextView messageTextView = (TextView) group.getChildAt(0);
        messageTextView.setTextSize(globals.TOAST_SIZE);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        }

    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver()
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            JSONObject envelope = globals.GetJsonObject(intent.getStringExtra("datafromSvc"));
            if (envelope == null || !"Calendar".equals(globals.GetJSONString(envelope, "event"))) return;
            try
                {
                JSONObject reply = new JSONObject(globals.GetJSONString(envelope, "data"));
                onResult(reply.getInt("code"), reply);
                }
            catch (Exception e)
                {e.printStackTrace();}
            }
        };
    }
