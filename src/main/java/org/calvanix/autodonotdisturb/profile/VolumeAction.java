/*
 * Lists the actions a channel can take on its stream, each with a display string resource.
 * AudioStateManager.applyChannel acts on MUTE, UN_MUTE and SET_VOLUME and ignores the other two.
 */
package org.calvanix.autodonotdisturb.profile;

import org.calvanix.autodonotdisturb.R;

public enum VolumeAction {
    MUTE(R.string.N),
    UN_MUTE(R.string.P),
    SET_VOLUME(R.string.O),
    /**
     * These two constants reuse DndMode's DONT_CHANGE and REVERT labels.
     */
    DONT_CHANGE(R.string.K0),
    REVERT(R.string.N0);

    private int stringResource;

    VolumeAction(int stringResource) {
        this.stringResource = stringResource;
    }

    public int getStringResourceNum() {
        return stringResource;
    }
}
