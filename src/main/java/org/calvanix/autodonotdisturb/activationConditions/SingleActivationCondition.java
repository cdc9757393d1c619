package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.Profile;

/**
 * Leaf condition whose evaluate only reads a state already stored in the ConditionContext under
 * its unique id.
 */
public abstract class SingleActivationCondition extends BaseActivationCondition
{
    @Override
    public MatchState evaluate( final ConditionContext context )
    {
        // Returns UNKNOWN when no state has been recorded for this id.
        return context.getState( getUniqueId() );
    }

    @Override
    public void activate( final Context context, final Profile profile )
    {
        // Activation only applies this condition's settings to the profile.
        applyToProfile( context, profile );
    }

    public abstract EvaluationResult checkState( Context context, ConditionContext conditionContext, Profile profile, ProfileChecker.CheckState state );

    public abstract double getPriority();

    public abstract void applyToProfile( Context context, Profile profile );

    /*
     * When bypassed, the condition is applied to the profile immediately.
     */
    @Override
    public void setBypassed( final Context context, final boolean bypassed, final Profile profile )
    {
        // The superclass stores the flag and notifies listeners before the profile is touched;
        // clearing the bypass leaves the profile unchanged.
        super.setBypassed( context, bypassed, profile );
        if ( bypassed )
        {
            applyToProfile( context, profile );
        }
    }

    /**
     * Immutable result of checkState; -1 in startTime or endTime is the value used when no time
     * was given.
     */
    public static class EvaluationResult
    {
        private final MatchState state;
        private final boolean hasTimeLimit;
        private final boolean isForced;
        private final long startTime;
        private final boolean isDoNotDisturb;
        private final long endTime;

        /**
         * true maps to MATCHED and false to NOT_MATCHED, never UNKNOWN.
         */
        public EvaluationResult( final boolean matched )
        {
            this( matched ? MatchState.MATCHED : MatchState.NOT_MATCHED );
        }

        public long getStartTime()
        {
            return startTime;
        }

        public MatchState getState()
        {
            return state;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public boolean isForced()
        {
            return isForced;
        }

        public boolean isDoNotDisturb()
        {
            return isDoNotDisturb;
        }
        public boolean hasTimeLimit()
        {
            return hasTimeLimit;
        }

        /**
         * No time limit, not forced, not Do Not Disturb, and -1 for both times.
         */
        public EvaluationResult( final MatchState state )
        {
            this( state, false, false, -1, false, -1 );
        }

        /**
         * Always sets hasTimeLimit to true; isDoNotDisturb stays false and the end time stays -1.
         */
        public EvaluationResult( final MatchState state, final boolean isForced, final long startTime )
        {
            this( state, true, isForced, startTime );
        }

        public EvaluationResult( final MatchState state, final boolean hasTimeLimit, final boolean isForced, final long startTime )
        {
            this( state, hasTimeLimit, isForced, startTime, false, -1 );
        }

        public EvaluationResult( MatchState state, boolean hasTimeLimit, boolean isForced, long startTime, boolean isDoNotDisturb, long endTime )
        {
            this.state = state;
            this.hasTimeLimit = hasTimeLimit;
            this.isForced = isForced;
            this.startTime = startTime;
            this.isDoNotDisturb = isDoNotDisturb;
            this.endTime = endTime;
        }
    }
}
