package com.weltanor.app.ninjaworkers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

/**
 * A leaf of the tree: its name, and a check box while the tree is in selection mode. A tick the
 * user makes selects the node, counts in globals.treeSelectionChanged and, when checked, is
 * reported through globals.NodeClicked.
 */
public class SelectableItemHolder extends TreeNode.BaseNodeViewHolder<String>
    {
    CheckBox nodeSelector;

    public SelectableItemHolder(Context context)
        {
        super(context);
        }

    @Override
    public View createNodeView(final TreeNode node, String value)
        {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_selectable_item, null, false);
        ((TextView) view.findViewById(R.id.node_value)).setText(value);
        nodeSelector = (CheckBox) view.findViewById(R.id.node_selector);
        nodeSelector.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                Globals globals = Globals.getInstance();
                node.setSelected(nodeSelector.isChecked());
                globals.treeSelectionChanged++;
                if (nodeSelector.isChecked())
                    {
                    globals.NodeClicked(node);
                    }
                }
            });
        toggleSelectionMode(getTreeView().isSelectionModeEnabled());
        return view;
        }

    // Also called by the tree after it changes the selection itself, such as deselectAll.
    @Override
    public void toggleSelectionMode(boolean editModeEnabled)
        {
        nodeSelector.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        nodeSelector.setChecked(mNode.isSelected());
        }
    }
