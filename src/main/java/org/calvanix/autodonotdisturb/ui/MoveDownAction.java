package org.calvanix.autodonotdisturb.ui;

import android.view.MenuItem;
import android.view.View;

import org.calvanix.autodonotdisturb.util2.PopupMenus.MenuItemAction;

/**
 * Offered only when the row is not last, so the target index stays within the list. For example,
 * position 2 moves to 3.
 */
class MoveDownAction implements MenuItemAction 
{
	final MenuClickListener menuClickListener;
	final View view;
	 MoveDownAction(MenuClickListener menuClickListener, View v) {
		this.menuClickListener = menuClickListener;
		this.view = v;
	}

	@Override
	public void onItemSelected(MenuItem item) 
	{
		//move down the list
		int newIndex = menuClickListener.position+1;
		//first, take it out of the group
		menuClickListener.group.removeCondition(view.getContext(), menuClickListener.condition, menuClickListener.adapter.getFragment().getProfile());
		//then, attach it again at the index
		menuClickListener.group.addConditions(view.getContext(), newIndex, menuClickListener.condition);
		menuClickListener.adapter.notifyDataSetChanged();
		menuClickListener.adapter.getFragment().saveProfile(view.getContext());
	}
}
