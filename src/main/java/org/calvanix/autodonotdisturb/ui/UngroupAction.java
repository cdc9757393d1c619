/*
 * Replaces a child group with its own children, inline at the group's position in the parent, then
 * removes the group, refreshes the list and empty hint and saves.
 */
package org.calvanix.autodonotdisturb.ui;

import android.view.MenuItem;
import android.view.View;

import java.util.List;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.util2.PopupMenus.MenuItemAction;

class UngroupAction implements MenuItemAction 
{
	final MenuClickListener menuClickListener;
	final View view;
	 UngroupAction(MenuClickListener menuClickListener, View v) {
		this.menuClickListener = menuClickListener;
		this.view = v;
	}

	@Override
	public void onItemSelected(MenuItem item) 
	{
		//add the child conditions back in
		GroupedActivationCondition groupCondition = (GroupedActivationCondition) menuClickListener.condition;
		List<ActivationCondition> children = groupCondition.getChildConditions();
		// Inserting before removing puts the children at position and pushes the group after them;
		// removal then goes by object, so its shifted index does not matter. With children A and B
		// at position 1, the rows become A, B and then the group, before the group is removed.
		menuClickListener.group.addConditions(view.getContext(), menuClickListener.position, children.toArray(new ActivationCondition[] {}));
		//then take the group itself out
		menuClickListener.group.removeCondition(view.getContext(), menuClickListener.condition, menuClickListener.adapter.getFragment().getProfile());
		menuClickListener.adapter.notifyDataSetChanged();
		menuClickListener.adapter.getFragment().refreshEmptyState();
		menuClickListener.adapter.getFragment().saveProfile(view.getContext());
	}
}
