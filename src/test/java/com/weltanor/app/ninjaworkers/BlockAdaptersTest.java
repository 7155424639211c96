package com.weltanor.app.ninjaworkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockAdaptersTest
    {
    FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    static DateListResponse day(String name, String isBlock)
        {
        DateListResponse day = new DateListResponse();
        day.day = name;
        day.is_block = isBlock;
        return day;
        }

    @Test
    public void aDayRowShowsItsStateAndARecycledRowLeavesTheOtherDayAlone()
        {
        ArrayList<DateListResponse> days = new ArrayList<>();
        days.add(day("Monday", "0"));
        days.add(day("Tuesday", "1"));
        BlockDatesAdapter adapter = new BlockDatesAdapter(days);
        BlockDatesAdapter.ImageViewHolder holder = adapter.onCreateViewHolder(parent, 0);

        adapter.onBindViewHolder(holder, 0);
        assertEquals("Monday", holder.tvSlot.getText().toString());
        assertTrue(holder.sw_slot.isChecked());

        // The same holder is recycled for Tuesday, then the user opens Tuesday.
        adapter.onBindViewHolder(holder, 1);
        assertFalse(holder.sw_slot.isChecked());
        holder.sw_slot.performClick();

        assertEquals("0", adapter.getListOfSLots().get(0).is_block);
        assertEquals("0", adapter.getListOfSLots().get(1).is_block);
        assertEquals("1", days.get(1).is_block);
        }

    @Test
    public void aSlotRowTogglesItsBlockAndARecycledRowLeavesTheOtherSlotAlone() throws Exception
        {
        JSONArray slots = new JSONArray("[{\"Id\":\"1\",\"TimeSlot\":\"09:00\",\"is_block\":\"0\"},"
                + "{\"Id\":\"2\",\"TimeSlot\":\"10:00\",\"is_block\":\"1\"}]");
        BlockSlotsAdapter adapter = new BlockSlotsAdapter(slots);
        BlockSlotsAdapter.ImageViewHolder holder = adapter.onCreateViewHolder(parent, 0);

        adapter.onBindViewHolder(holder, 0);
        assertEquals("09:00", holder.tvSlot.getText().toString());
        holder.sw_slot.performClick();
        assertEquals("1", adapter.getListOfSLots().get(0).is_block);

        adapter.onBindViewHolder(holder, 1);
        holder.sw_slot.setChecked(true);
        adapter.onBindViewHolder(holder, 0);

        assertEquals("1", adapter.getListOfSLots().get(0).is_block);
        assertEquals("0", adapter.getListOfSLots().get(1).is_block);
        }
    }
