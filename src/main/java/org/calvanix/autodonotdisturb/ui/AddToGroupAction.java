package org.calvanix.autodonotdisturb.ui;

import android.view.MenuItem;
import android.view.View;

import java.util.List;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.util2.PopupMenus.MenuItemAction;

/**
 * Applies to the whole selection plus the row that opened the menu.
 */
class AddToGroupAction implements MenuItemAction 
{
	final MenuClickListener menuClickListener;
	final View view;
	final ActivationCondition previous;
	 AddToGroupAction(MenuClickListener menuClickListener, View v,
			final ActivationCondition prevCondition) {
		this.menuClickListener = menuClickListener;
		this.view = v;
		this.previous = prevCondition;
	}

	@Override
	public void onItemSelected(MenuItem item) 
	{
		//Move the selection, together with this condition, from this group into the previous group
		List<ActivationCondition> selection = menuClickListener.adapter.getSelected();
		// getSelected returns a copy, so adding this row does not change the adapter's selection.
		if(!selection.contains(menuClickListener.condition))
		{
			selection.add(menuClickListener.condition);
		}
		// The cast holds because MenuClickListener offers this entry only when the previous
		// sibling is a GroupedActivationCondition.
		for(ActivationCondition c : selection)
		{
			// The previous group may itself be selected; it stays where it is rather than being
			// moved into itself.
			if(c == previous) continue;
			menuClickListener.group.removeCondition(view.getContext(),c,menuClickListener.adapter.getFragment().getProfile());
			((GroupedActivationCondition)previous).addCondition(view.getContext(), c);
		}
		menuClickListener.adapter.notifyDataSetChanged();
		menuClickListener.adapter.getFragment().saveProfile(view.getContext());
	}
}
