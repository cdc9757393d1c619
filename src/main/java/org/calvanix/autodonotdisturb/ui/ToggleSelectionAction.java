package org.calvanix.autodonotdisturb.ui;

import android.view.MenuItem;

import org.calvanix.autodonotdisturb.util2.PopupMenus.MenuItemAction;

class ToggleSelectionAction implements MenuItemAction 
{
	final MenuClickListener menuClickListener;

	 ToggleSelectionAction(MenuClickListener menuClickListener) {
		this.menuClickListener = menuClickListener;
	}

	@Override
	public void onItemSelected(MenuItem item) 
	{
		// Toggles only this row. Unlike the other actions, it ignores the rest of the selection,
		// so only this position is refreshed.
		MenuClickListener last = menuClickListener;
		if(last.adapter.isSelected(last.condition))
		{
			last.adapter.deselect(last.condition);
		}
		else
		{
			last.adapter.select(last.condition);
		}
		last.adapter.notifyItemChanged(last.position);
	}
}
