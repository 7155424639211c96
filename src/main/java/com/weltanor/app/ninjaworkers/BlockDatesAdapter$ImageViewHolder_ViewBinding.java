/*
 * Looks up the row's text view and switch by id in the given item view and assigns them to the
 * holder's fields, and clears those fields on unbind. The holder is held only until unbind, so a
 * second unbind call throws rather than passing silently.
 */
package com.weltanor.app.ninjaworkers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BlockDatesAdapter$ImageViewHolder_ViewBinding implements Unbinder {
  private BlockDatesAdapter.ImageViewHolder target;

  @UiThread
  public BlockDatesAdapter$ImageViewHolder_ViewBinding(BlockDatesAdapter.ImageViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and the
    // quoted field name goes into that error message.
    target.tvSlot = Utils.findRequiredViewAsType(source, R.id.lv_tv, "field 'tvSlot'", TextView.class);
    target.sw_slot = Utils.findRequiredViewAsType(source, R.id.lv_switch, "field 'sw_slot'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BlockDatesAdapter.ImageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSlot = null;
    target.sw_slot = null;
  }
}
