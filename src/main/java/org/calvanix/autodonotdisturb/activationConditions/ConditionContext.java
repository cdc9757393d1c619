/*
 * Scratch space for evaluating conditions: match states keyed by condition id, and computed values
 * keyed by TypedKey so several conditions can share one lookup.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import java.util.HashMap;
import java.util.Map;

public class ConditionContext
{
    private Map<String, MatchState> states = new HashMap<String, MatchState>();
    private Map<TypedKey<?>, Object> values = new HashMap<TypedKey<?>, Object>();

    public <T> T get( TypedKey<T> key )
    {
        // Unchecked cast that relies on put having stored a value of the key's type.
        return ( T ) values.get( key );
    }

    public <T> T getOrCompute( TypedKey<T> key, TypedKey.Factory<T> factory )
    {
        T value = get( key );
        // A stored null counts as absent, so a factory that returns null runs again on the next
        // call.
        if ( value == null )
        {
            value = factory.create();
            put( key, value );
        }
        return value;
    }

    public MatchState getState( String id )
    {
        final MatchState state = states.get( id );
        return state == null ? MatchState.UNKNOWN : state;
    }

    /**
     * Unlike getState, returns null rather than UNKNOWN when nothing is stored.
     */
    public MatchState findState( final String key )
    {
        return states.get( key );
    }

    public void setState( final String key, final MatchState state )
    {
        states.put( key, state );
    }

    public <T> void put( TypedKey<T> key, T value )
    {
        values.put( key, value );
    }
}
