package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest
    {
    ServiceController<MyService> service;
    TestSupport.Peer worker;

    @Before
    public void setUp() throws Exception
        {
        TestSupport.freshGlobals();
        TestSupport.startServer();
        service = TestSupport.loginAs("employer", "employer1");
        worker = new TestSupport.Peer("worker", "worker1");
        }

    @After
    public void tearDown() throws Exception
        {
        service.destroy();
        TestSupport.server.stop();
        }

    JSONArray ask(int code, String user) throws Exception
        {
        worker.send(new JSONObject().put("cmd", "Calendar").put("code", code).put("user", user));
        return worker.read().getJSONArray("list");
        }

    static CalenderActivity open(String targetid, String title)
        {
        Intent intent = new Intent().putExtra("userid", "101").putExtra("targetid", targetid).putExtra("title", title);
        return Robolectric.buildActivity(CalenderActivity.class, intent).setup().get();
        }

    @Test
    public void theOwnCalendarShowsTheServersDaysAndSlotsAndSavesABlockedDay() throws Exception
        {
        final CalenderActivity calendar = open("", "employer");
        final RecyclerView days = calendar.findViewById(R.id.recyclerDays);
        final RecyclerView slots = calendar.findViewById(R.id.recyclerSlots);
        waitFor(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 7
                && slots.getAdapter() != null && slots.getAdapter().getItemCount() == 9);
        assertEquals(7, ask(Constants.SQL_DATE_LIST, "101").length());

        days.measure(0, 0);
        days.layout(0, 0, 480, 2000);
        BlockDatesAdapter.ImageViewHolder monday = (BlockDatesAdapter.ImageViewHolder) days.findViewHolderForAdapterPosition(0);
        assertEquals("Monday", monday.tvSlot.getText().toString());
        monday.sw_slot.performClick();
        calendar.findViewById(R.id.buttonSaveDays).performClick();
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray stored = ask(Constants.SQL_DATE_LIST, "101");
        assertEquals("1", stored.getJSONObject(0).getString("is_block"));
        assertEquals("0", stored.getJSONObject(1).getString("is_block"));
        }

    @Test
    public void bookingAFreeSlotCreatesTheAppointmentAndTheReminder() throws Exception
        {
        ask(Constants.SQL_INSERT_INITIAL_DAYS, "202");
        ask(Constants.SQL_INSERT_INITIAL_SLOTS, "202");
        final CalenderActivity calendar = open("202", "Wes Worker");
        final Spinner times = calendar.findViewById(R.id.spinnerSlots);
        waitFor(() -> times.getAdapter() != null && times.getAdapter().getCount() == 9);

        times.setSelection(1);
        ((EditText) calendar.findViewById(R.id.editTextComment)).setText("Fix the tap");
        calendar.findViewById(R.id.buttonBook).performClick();
        waitFor(() -> "Booked!".equals(ShadowToast.getTextOfLatestToast()) && times.getAdapter().getCount() == 8);

        JSONArray appointments = ask(Constants.SQL_USER_SLOT, "202");
        assertEquals(1, appointments.length());
        assertEquals("101", appointments.getJSONObject(0).getString("UserID"));
        assertEquals("10", appointments.getJSONObject(0).getString("BookSlotID"));
        assertEquals("Fix the tap", appointments.getJSONObject(0).getString("Comment"));

        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent reminder = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), reminder.getComponent().getClassName());
        String message = reminder.getStringExtra("message");
        assertTrue(message.startsWith("Booking with Wes Worker on ") && message.endsWith(" at 10:00"));

        new AlarmReceiver().onReceive(context, reminder);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(123);
        assertEquals("Booking Reminder", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications.getNotificationChannel("default") != null);
        }
    }
