package com.weltanor.app.ninjaworkers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

/**
 * A tree node drawn as its icon glyph (a string resource), its text and an arrow that shows
 * whether the node is open.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem>
    {
    TextView arrowView;

    public IconTreeItemHolder(Context context)
        {
        super(context);
        }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value)
        {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_icon_node, null, false);
        ((TextView) view.findViewById(R.id.node_icon)).setText(context.getString(value.icon));
        ((TextView) view.findViewById(R.id.node_value)).setText(value.text);
        arrowView = (TextView) view.findViewById(R.id.arrow_icon);
        arrowView.setVisibility(node.isLeaf() ? View.INVISIBLE : View.VISIBLE);
        return view;
        }

    @Override
    public void toggle(boolean active)
        {
        arrowView.setText(active ? R.string.arrow_open : R.string.arrow_closed);
        }

    public static class IconTreeItem
        {
        public int icon;
        public String text;

        public IconTreeItem(int icon, String text)
            {
            this.icon = icon;
            this.text = text;
            }
        }
    }
