/*
 * Moves every selected child of the current group into a new group that copies the current group's
 * operator, then adds that new group to the current group, refreshes the list and saves.
 */
package org.calvanix.autodonotdisturb.ui;

import android.view.MenuItem;
import android.view.View;

import java.util.List;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.group.GroupActivationConditionImpl;
import org.calvanix.autodonotdisturb.util2.PopupMenus.MenuItemAction;

class GroupSelectedAction implements MenuItemAction 
{
	final MenuClickListener menuClickListener;
	final View view;
	 GroupSelectedAction(MenuClickListener menuClickListener, View v) {
		this.menuClickListener = menuClickListener;
		this.view = v;
	}

	@Override
	public void onItemSelected(MenuItem item) 
	{
		// getSelected returns a pruned copy, so removing conditions from the group during the loop
		// does not disturb the iteration.
		List<ActivationCondition> selection = menuClickListener.adapter.getSelected();
		for(ActivationCondition c : selection)
		{
			menuClickListener.group.removeCondition(view.getContext(),c,menuClickListener.adapter.getFragment().getProfile());
		}
		//Now, put the selection into a new subgroup of the group
		GroupedActivationCondition subGroup = new GroupActivationConditionImpl(menuClickListener.group.getOperator());
		// The subgroup receives the conditions in selection order, starting at index 0.
		subGroup.addConditions(view.getContext(),0,selection.toArray(new ActivationCondition[] {}));
		menuClickListener.group.addCondition(view.getContext(), subGroup);
		menuClickListener.adapter.notifyDataSetChanged();
		menuClickListener.adapter.getFragment().saveProfile(view.getContext());
	}
}
