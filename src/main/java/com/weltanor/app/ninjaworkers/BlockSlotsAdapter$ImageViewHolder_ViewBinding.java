/*
 * Finds the slot row's label and switch by id in the given view and stores them in the holder.
 * unbind nulls both fields and forgets the holder, and a repeated unbind throws
 * IllegalStateException.
 */
package com.weltanor.app.ninjaworkers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BlockSlotsAdapter$ImageViewHolder_ViewBinding implements Unbinder {
  private BlockSlotsAdapter.ImageViewHolder target;

  @UiThread
  public BlockSlotsAdapter$ImageViewHolder_ViewBinding(BlockSlotsAdapter.ImageViewHolder target, View source) {
    this.target = target;

    // Each lookup throws when the id is absent or the view is not of the requested class, and it
    // names the field in the message.
    target.tvSlot = Utils.findRequiredViewAsType(source, R.id.lv_tv, "field 'tvSlot'", TextView.class);
    target.sw_slot = Utils.findRequiredViewAsType(source, R.id.lv_switch, "field 'sw_slot'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BlockSlotsAdapter.ImageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSlot = null;
    target.sw_slot = null;
  }
}
