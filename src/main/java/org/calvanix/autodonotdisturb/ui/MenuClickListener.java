/*
 * Builds and shows the popup menu for one condition row, choosing entries from the selection
 * state, the row's position and its type. Each entry wraps an action object that keeps this
 * listener and reads the holder, adapter, condition, parent group, bound position and last-row
 * flag from it, so those fields must describe the row as it was bound.
 */
package org.calvanix.autodonotdisturb.ui;

import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.NotActivationCondition;
import org.calvanix.autodonotdisturb.ui.ConditionsFragment.ConditionAdapter;
import org.calvanix.autodonotdisturb.ui.ConditionsFragment.ConditionViewHolder;
import org.calvanix.autodonotdisturb.util2.PopupMenus;
import org.calvanix.autodonotdisturb.util2.PopupMenus.MenuEntry;

class MenuClickListener implements OnClickListener 
{
	final ConditionViewHolder holder;
	final ConditionAdapter adapter; 
	final ActivationCondition condition; 
	final GroupedActivationCondition group; 
	final int position;
	final boolean isLast;
	
	 MenuClickListener(ConditionViewHolder holder, ConditionAdapter adapter,
			ActivationCondition condition, GroupedActivationCondition group,
			int position,boolean isLast) {
		this.holder = holder;
		this.adapter = adapter;
		this.condition = condition;
		this.group = group;
		this.position = position;
		this.isLast = isLast;
		
	}

	@Override
	public void onClick(final View v) 
	{
		List<MenuEntry> menus = new ArrayList<>();
		// Grouping is offered only from a row that is itself selected, so getSelected is not empty
		// when that action runs.
		if(adapter.hasSelection() && adapter.isSelected(condition))
		{
			menus.add(new MenuEntry(v.getContext().getString(R.string.menu_group_selected), new GroupSelectedAction(this, v)));
		}
		menus.add(new MenuEntry(adapter.isSelected(condition) ? v.getContext().getString(R.string.menu_deselect) : v.getContext().getString(R.string.menu_select), new ToggleSelectionAction(this)));
		// Offered only when the previous sibling is a GroupedActivationCondition for which
		// isCompatibleWith(group) is true.
		if(position - 1 >= 0)
		{
			// position is the bound index, so position - 1 is the sibling shown directly above
			// this row.
			final ActivationCondition prevCondition = group.getChildConditions().get(position - 1);
			if(prevCondition instanceof GroupedActivationCondition && ((GroupedActivationCondition)prevCondition).isCompatibleWith(group))
			{
				menus.add(new MenuEntry(v.getContext().getString(R.string.menu_add_to_previous_group), new AddToGroupAction(this, v, prevCondition)));
			}
		}
		menus.add(new MenuEntry(condition.isBypassed() ? v.getContext().getString(R.string.menu_enable) : v.getContext().getString(R.string.menu_bypass), new ToggleEnabledAction(this)));
		// While a selection is active only the group, select, add-to-previous and bypass entries
		// are offered; single-row edits are left out.
		if(!adapter.hasSelection())
		{
			// A NotActivationCondition without a child is not offered negate, since unwrapping it
			// would yield no condition.
			if(!(condition instanceof NotActivationCondition) || !((NotActivationCondition)condition).getChildConditions().isEmpty())
			{
				menus.add(new MenuEntry(v.getContext().getString(R.string.menu_negate), new NegateAction(this, v)));
			}
			// Ungroup is offered only for a child group that the parent reports as compatible
			// through isCompatibleWith.
			if(condition instanceof GroupedActivationCondition && group.isCompatibleWith((GroupedActivationCondition)condition))
			{
				menus.add(new MenuEntry(v.getContext().getString(R.string.menu_ungroup), new UngroupAction(this, v)));
			}
			// Move up is hidden on the first row and move down on the last, keeping the target
			// index inside the list.
			if(position > 0)
			{
				menus.add(new MenuEntry(v.getContext().getString(R.string.menu_move_up), new MoveUpAction(this, v)));
			}
			if(!isLast)
			{
				menus.add(new MenuEntry(v.getContext().getString(R.string.menu_move_down), new MoveDownAction(this, v)));
			}
		}
		PopupMenus.createPopupMenu(v.getContext(), holder.menuButton, menus).show();
	}
}
