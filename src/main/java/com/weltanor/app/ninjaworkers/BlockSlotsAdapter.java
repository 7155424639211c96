/*
 * Builds a list of time slots from a JSON array, shows each slot as a label with an on/off switch,
 * and records the user's choice in that slot's is_block. Gson turns each array element into a
 * SlotListResponse. getListOfSLots returns those same objects, so after toggling they carry the
 * edited "0" or "1" values. Binding sets the switch and the dimming from is_block before the
 * listener is attached, and the listener then updates both the record and the label.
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

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockSlotsAdapter extends RecyclerView.Adapter<BlockSlotsAdapter.ImageViewHolder> {
    private Context mContext;
    private ArrayList<SlotListResponse> list_data = new ArrayList<>();

    public BlockSlotsAdapter(JSONArray mArray) {

        list_data = new ArrayList<>();

        // An element that is not an object, or that fails to map, has its stack trace printed and
        // is skipped, so the list can be shorter than the array. For example, 5 elements with one
        // bad element give size 4, which the log line below reports.
        for (int i = 0; i < mArray.length(); i++) {
            try {
                JSONObject obj = mArray.getJSONObject(i);
                Gson gson1 = new Gson();
                list_data.add(gson1.fromJson(obj.toString(), SlotListResponse.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Globals.getInstance().Log("BLockSlots", "list size : " + list_data.size());
    }

    /**
     * The live list is returned, so the caller sees each slot's current is_block after the user's
     * toggles.
     */
    public List<SlotListResponse> getListOfSLots() {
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



        final SlotListResponse item = list_data.get(i);
        if (viewHolder.tvSlot != null) {
            // TimeSlot is shown exactly as parsed from the JSON.
            viewHolder.tvSlot.setText(item.TimeSlot);


            // Switch on means open ("0"); a blocked slot is dimmed to 30% opacity; an is_block
            // missing from the JSON leaves null here and throws.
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
                    // A switch turned on stores "0" and undims the label. A switch turned off
                    // stores "1" and sets the label's alpha to 0.3.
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
     * The position is the id, which holds steady because this adapter never changes the list after
     * its constructor.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }


}
