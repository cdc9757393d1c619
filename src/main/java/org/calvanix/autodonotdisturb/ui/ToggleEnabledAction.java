package org.calvanix.autodonotdisturb.ui;

import android.view.MenuItem;

import java.util.List;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.util2.PopupMenus.MenuItemAction;

/**
 * Bypass applies to the whole selection plus the row that opened the menu.
 */
class ToggleEnabledAction implements MenuItemAction 
{
	final MenuClickListener menuClickListener;

	 ToggleEnabledAction(MenuClickListener menuClickListener) {
		this.menuClickListener = menuClickListener;
	}

	@Override
	public void onItemSelected(MenuItem item) 
	{
		// getSelected returns a copy, so adding this row leaves the adapter's selection unchanged.
		List<ActivationCondition> selection = menuClickListener.adapter.getSelected();
		if(!selection.contains(menuClickListener.condition))
		{
			selection.add(menuClickListener.condition);
		}
		// The target is read once: the row itself may be in the selection, and flipping it inside
		// the loop would give the items after it the opposite value.
		boolean bypass = !menuClickListener.condition.isBypassed();
		for(ActivationCondition c : selection)
		{
			c.setBypassed(menuClickListener.holder.menuButton.getContext(), bypass, menuClickListener.adapter.getFragment().getProfile());
		}
		// The profile is saved once, after every condition has been updated.
		menuClickListener.adapter.getFragment().saveProfile(menuClickListener.holder.menuButton.getContext());
		menuClickListener.adapter.notifyDataSetChanged();
	}
}
