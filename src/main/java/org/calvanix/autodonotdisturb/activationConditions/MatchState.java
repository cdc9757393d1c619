/*
 * Three-valued logic for combining condition results, where UNKNOWN holds unless the other side
 * settles the result.
 */
package org.calvanix.autodonotdisturb.activationConditions;

public enum MatchState
{
    MATCHED, NOT_MATCHED, UNKNOWN;

    /**
     * NOT_MATCHED wins over UNKNOWN: NOT_MATCHED.and(UNKNOWN) is NOT_MATCHED, but
     * MATCHED.and(UNKNOWN) is UNKNOWN.
     */
    public MatchState and( MatchState other )
    {
        if ( this == MATCHED && other == MATCHED )
        {
            return MATCHED;
        }
        if ( this == NOT_MATCHED || other == NOT_MATCHED )
        {
            return NOT_MATCHED;
        }
        return UNKNOWN;
    }

    public MatchState not()
    {
        if ( this == MATCHED )
        {
            return NOT_MATCHED;
        }
        if ( this == NOT_MATCHED )
        {
            return MATCHED;
        }
        return UNKNOWN;
    }

    /**
     * MATCHED wins over UNKNOWN: UNKNOWN.or(MATCHED) is MATCHED, while NOT_MATCHED.or(UNKNOWN)
     * stays UNKNOWN.
     */
    public MatchState or( MatchState other )
    {
        if ( this == MATCHED || other == MATCHED )
        {
            return MATCHED;
        }

        if ( this == NOT_MATCHED && other == NOT_MATCHED )
        {
            return NOT_MATCHED;
        }

        return UNKNOWN;
    }
}
