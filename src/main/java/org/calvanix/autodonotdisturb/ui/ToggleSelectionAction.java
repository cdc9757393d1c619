/*
 * Menu action that flips whether the row is in the adapter's selection and redraws only that row,
 * at its bound position, so its highlight matches.
 */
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
		if(menuClickListener.adapter.isSelected(menuClickListener.condition))
		{
			menuClickListener.adapter.deselect(menuClickListener.condition);
		}
		else
		{
			menuClickListener.adapter.select(menuClickListener.condition);
		}
		menuClickListener.adapter.notifyItemChanged(menuClickListener.position);
	}
}
