/*
 * Base for leaf conditions, which check one thing and can apply themselves to a profile.
 * checkState produces an EvaluationResult holding a match state and optional delays, while
 * evaluate only reads the state already stored in the ConditionContext under this condition's id.
 * A state therefore has to be stored there before evaluate can report anything other than UNKNOWN.
 * Activating and bypassing both go through applyToProfile.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.Profile;

public abstract class SingleActivationCondition extends BaseActivationCondition
{
    @Override
    public MatchState evaluate( final ConditionContext context )
    {
        // Computes nothing itself; a missing entry yields UNKNOWN through
        // ConditionContext.getState.
        return context.getState( getUniqueId() );
    }

    @Override
    public void activate( final Context context, final Profile profile )
    {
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
        // Listeners are notified before the profile is changed, and clearing the bypass applies
        // nothing.
        super.setBypassed( context, bypassed, profile );
        if ( bypassed )
        {
            applyToProfile( context, profile );
        }
    }

    /**
     * Immutable result of checkState; -1 in primaryDelay or secondaryDelay is the value used when
     * no delay was given.
     */
    public static class EvaluationResult
    {
        private final MatchState state;
        private final boolean hasPrimaryDelay;
        private final boolean exactAlarm;
        private final long primaryDelay;
        private final boolean hasSecondaryDelay;
        private final long secondaryDelay;

        /**
         * true gives MATCHED and false gives NOT_MATCHED, with no delays, as in the single-state
         * constructor below.
         */
        public EvaluationResult( final boolean matched )
        {
            this( matched ? MatchState.MATCHED : MatchState.NOT_MATCHED );
        }

        public long getPrimaryDelay()
        {
            return primaryDelay;
        }

        public MatchState getState()
        {
            return state;
        }

        public long getSecondaryDelay()
        {
            return secondaryDelay;
        }

        public boolean isExactAlarm()
        {
            return exactAlarm;
        }

        public boolean hasSecondaryDelay()
        {
            return hasSecondaryDelay;
        }
        public boolean hasPrimaryDelay()
        {
            return hasPrimaryDelay;
        }

        /**
         * No primary delay, not exact, no secondary delay, and -1 for both delays.
         */
        public EvaluationResult( final MatchState state )
        {
            this( state, false, false, -1, false, -1 );
        }

        /**
         * Always sets hasPrimaryDelay to true; hasSecondaryDelay stays false and the secondary
         * delay stays -1.
         */
        public EvaluationResult( final MatchState state, final boolean exactAlarm, final long primaryDelay )
        {
            this( state, true, exactAlarm, primaryDelay );
        }

        /**
         * Lets a caller pass a primary delay while leaving hasPrimaryDelay false; the flag, not
         * the delay value, says whether a delay was given.
         */
        public EvaluationResult( final MatchState state, final boolean hasPrimaryDelay, final boolean exactAlarm, final long primaryDelay )
        {
            this( state, hasPrimaryDelay, exactAlarm, primaryDelay, false, -1 );
        }

        /**
         * Stores the values as given, with no checks; for example (MATCHED, true, false, 60000,
         * true, 5000) reports both delays, with the primary not exact.
         */
        public EvaluationResult( MatchState state, boolean hasPrimaryDelay, boolean exactAlarm, long primaryDelay, boolean hasSecondaryDelay, long secondaryDelay )
        {
            this.state = state;
            this.hasPrimaryDelay = hasPrimaryDelay;
            this.exactAlarm = exactAlarm;
            this.primaryDelay = primaryDelay;
            this.hasSecondaryDelay = hasSecondaryDelay;
            this.secondaryDelay = secondaryDelay;
        }
    }
}
