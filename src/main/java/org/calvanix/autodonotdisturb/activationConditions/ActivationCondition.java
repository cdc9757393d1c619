/*
 * Common contract for activation conditions: evaluating against a ConditionContext, applying to a
 * profile, describing and titling themselves, prompting the user from an activity, bypassing, and
 * notifying listeners when they change.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.app.Activity;
import android.content.Context;

import org.calvanix.autodonotdisturb.profiles.Profile;

public interface ActivationCondition
{
    String getUniqueId();

    MatchState evaluate( ConditionContext context );

    void activate( Context context, Profile profile );

    void refresh( Context context );

    ConditionDescriptor getDescriptor( Context context );

    void promptUser( Profile profile, Activity activityContext, int repeatCount );

    String getSummary( Context context );

    String getTitle( Context context );

    void addListener( Listener listener );

    void removeListener( Listener listener );

    <T extends Listener> void replaceListener( Class<T> listenerClass, T listener );

    void setBypassed( Context context, boolean bypassed, Profile profile );

    boolean isBypassed();

    <T extends Listener> void removeListeners( Class<T> listenerClass );

    /**
     * Callback that receives the condition that changed, together with a Context in which to
     * react.
     */
    interface Listener
    {
        void onChanged( Context context, ActivationCondition condition );
    }
}
