package com.weltanor.app.ninjaworkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeHoldersTest
    {
    @Test
    public void checkingASkillFiresNodeClickedAndCountsAndUncheckingDeselects() throws Exception
        {
        Globals globals = TestSupport.freshGlobals();
        final List<TreeNode> clicked = new ArrayList<>();
        globals.TreeNodeClickedCallBack = node -> clicked.add(node);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The tree as UpdateSkills.createMenu builds it.
        TreeNode root = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_sd_storage, "Root")).setViewHolder(new ProfileHolder(activity));
        TreeNode folder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, "Cleaning")).setViewHolder(new HeaderHolder(activity));
        folder.setSelectable(false);
        TreeNode leaf = new TreeNode("House Cleaning").setViewHolder(new SelectableItemHolder(activity));
        leaf.setSelectable(true);
        root.addChildren(folder);
        folder.addChildren(leaf);
        AndroidTreeView tView = new AndroidTreeView(activity, root);
        activity.setContentView(tView.getView());
        tView.setSelectionModeEnabled(true);
        tView.expandAll();

        View checkBox = ((SelectableItemHolder) leaf.getViewHolder()).nodeSelector;
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        checkBox.performClick();
        assertTrue(leaf.isSelected());
        assertEquals(1, globals.treeSelectionChanged);
        assertEquals(1, clicked.size());
        assertSame(leaf, clicked.get(0));
        assertEquals(1, tView.getSelected().size());

        checkBox.performClick();
        assertFalse(leaf.isSelected());
        assertEquals(2, globals.treeSelectionChanged);
        assertEquals(1, clicked.size());
        assertEquals(0, tView.getSelected().size());
        }
    }
