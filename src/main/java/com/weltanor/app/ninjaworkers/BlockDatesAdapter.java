/*
 * Shows a list of days, each with a label and an on/off switch, and keeps the user's block choices
 * in the adapter's own copies of the day records. The constructor copies each incoming record, so
 * toggling a switch changes only the adapter's list and never the caller's objects. getListOfSLots
 * hands that edited list back. Binding sets the switch and the label opacity from is_block, and
 * the listener attached afterwards writes the new "0" or "1" into the same record.
 */
package com.weltanor.app.ninjaworkers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public class BlockDatesAdapter extends RecyclerView.Adapter<BlockDatesAdapter.ImageViewHolder> {
    private Context mContext;
    /**
     * Replaced in the constructor; every entry is a copy the adapter owns.
     */
    private ArrayList<DateListResponse> list_data = new ArrayList<>();

    /**
     * An empty array gives an empty list, and a null argument throws in the loop. Each copy takes
     * dayID, is_block and day, which are all three fields of DateListResponse.
     */
    public BlockDatesAdapter(ArrayList<DateListResponse> allSlotsArray) {

        list_data = new ArrayList<>();

        for (DateListResponse dlr : allSlotsArray) {
            DateListResponse dlr2 = new DateListResponse();
            dlr2.dayID = dlr.dayID;
            dlr2.is_block = dlr.is_block;
            dlr2.day = dlr.day;
            list_data.add(dlr2);
        }

        Globals.getInstance().Log("BLockSlots", "list size : " + list_data.size());
    }

    /**
     * Returns the live list, not a copy, so its is_block values reflect every switch toggled so
     * far.
     */
    public List<DateListResponse> getListOfSLots() {
        return list_data;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.lv_tv)
        TextView tvSlot;

        @BindView(R.id.lv_switch)
        Switch sw_slot;

        ImageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        mContext = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_block_slot_textview, viewGroup, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder viewHolder, int i) {
        final DateListResponse item = list_data.get(i);
        if (viewHolder.tvSlot != null) {
            viewHolder.tvSlot.setText(item.day);


            // A switch that is on means not blocked ("0"), and a blocked day is dimmed to 30%
            // opacity; a null is_block throws here.
            // Detached first: the listener of the holder's previous row would take this row's state.
            viewHolder.sw_slot.setOnCheckedChangeListener(null);
            if (item.is_block.equalsIgnoreCase("0")) {
                viewHolder.sw_slot.setChecked(true);
                viewHolder.tvSlot.setAlpha(1.0f);

            } else {
                viewHolder.sw_slot.setChecked(false);
                viewHolder.tvSlot.setAlpha(0.3f);
            }
            viewHolder.sw_slot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // isChecked here equals b. On maps to "0" (open) and off to "1" (blocked):
                    // turning a switch off sets the record to "1" and dims its label to 0.3.
                    item.is_block = compoundButton.isChecked() ? "0" : "1";

                    if (item.is_block.equalsIgnoreCase("0")) {
                        viewHolder.tvSlot.setAlpha(1.0f);

                    } else {
                        viewHolder.tvSlot.setAlpha(0.3f);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list_data.size();
    }

    @Override
    public int getItemViewType(int i) {
        return super.getItemViewType(i);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    /**
     * Positions serve as ids. The adapter itself never adds or removes entries after construction,
     * so an id keeps pointing at the same row unless a caller edits the returned list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

}
