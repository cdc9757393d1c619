package org.calvanix.autodonotdisturb.util2;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple utility to generate a popup menu with an existing set of items and actions. Does not handle permissions.
 */
public class PopupMenus {
    /**
     * Creates a popup menu with the following {@link MenuEntry}s
     * @param ctx context
     * @param clickedView view this menu belongs to
     * @param menuEntries menu items to place into the menu
     * @return the menu created from this
     */
    public static PopupMenu createPopupMenu(Context ctx, View clickedView, List<MenuEntry> menuEntries) {
        //Create new popup menu and bind it to the view that was clicked
        PopupMenu popupMenu = new PopupMenu(ctx, clickedView);
        //Add items to this menu
        List<MenuEntry> copiedList = new ArrayList<>(menuEntries);
        // Iterates over a copy, so changes to the caller's list during the loop do not affect it.
        // Items keep list order, and equal titles still give separate items.
        for (final MenuEntry e : copiedList) {
            //Add item and get a reference to it
            MenuItem item = popupMenu.getMenu().add(e.title);
            //Attach the listener to this menu item
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    //Execute the action of the entry
                    e.action.onItemSelected(menuItem);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }

        // The menu is not shown yet; the caller must call show().
        return popupMenu;
    }

    /**
     * An individual menu entry
     */
    public static class MenuEntry {
        private final String title;
        /**
         * A null action only fails when its item is clicked, not when the menu is built.
         */
        private final MenuItemAction action;

        public MenuEntry(String title, MenuItemAction action) {
            this.title = title;
            this.action = action;
        }
    }

    /**
     * An action that can be performed on a menu item, only for when that item is selected
     */
    public interface MenuItemAction {
        void onItemSelected(MenuItem item);
    }

}
