/*
 * Checks the three-state logic of AND/OR groups and NOT conditions without any device check. Each
 * child is a DeviceChargingCondition whose result is written straight into a shared
 * ConditionContext under its unique id. The group or NOT is then evaluated against those stored
 * states.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import static org.calvanix.autodonotdisturb.activationConditions.MatchState.MATCHED;
import static org.calvanix.autodonotdisturb.activationConditions.MatchState.NOT_MATCHED;
import static org.calvanix.autodonotdisturb.activationConditions.MatchState.UNKNOWN;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition.Operator;
import org.calvanix.autodonotdisturb.activationConditions.group.GroupActivationConditionImpl;
import org.calvanix.autodonotdisturb.activationConditions.individual.DeviceChargingCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.NotActivationCondition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NOT and AND/OR groups of conditions. */
@RunWith(RobolectricTestRunner.class)
public class GroupConditionTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every condition built in one test; JUnit makes a new instance per test, so states
     * never carry over between tests.
     */
    private final ConditionContext states = new ConditionContext();

    /** A condition the check found in the given state (null: not checked yet). */
    private ActivationCondition checked( MatchState state )
    {
        ActivationCondition c = new DeviceChargingCondition();
        // Leaves no entry when null, and evaluation reads a missing entry as UNKNOWN.
        if( state != null ) states.setState( c.getUniqueId(), state );
        return c;
    }

    private ActivationCondition bypassed( MatchState state )
    {
        ActivationCondition c = checked( state );
        // The stored state is kept, so only the bypass decides the result.
        c.setBypassed( context, true, null );
        return c;
    }

    private MatchState group( Operator operator, ActivationCondition... children )
    {
        GroupActivationConditionImpl group = new GroupActivationConditionImpl( operator );
        for( ActivationCondition c : children ) group.addCondition( context, c );
        return group.evaluate( states );
    }

    private MatchState not( ActivationCondition child )
    {
        NotActivationCondition not = new NotActivationCondition();
        if( child != null ) not.addCondition( context, child );
        return not.evaluate( states );
    }

    @Test
    public void andOrGroupsCombineThreeStates()
    {
        assertEquals( NOT_MATCHED, group( Operator.AND, checked( MATCHED ), checked( NOT_MATCHED ) ) );
        // AND: an unknown child with no failing one leaves the whole unknown.
        assertEquals( UNKNOWN, group( Operator.AND, checked( MATCHED ), checked( null ) ) );
        // A failing child decides AND even beside an unchecked one.
        assertEquals( NOT_MATCHED, group( Operator.AND, checked( null ), checked( NOT_MATCHED ) ) );
        assertEquals( MATCHED, group( Operator.OR, checked( NOT_MATCHED ), checked( MATCHED ) ) );
        // OR: an unknown child with no matching one leaves the whole unknown.
        assertEquals( UNKNOWN, group( Operator.OR, checked( NOT_MATCHED ), checked( UNKNOWN ) ) );
        assertEquals( NOT_MATCHED, group( Operator.OR, checked( NOT_MATCHED ), checked( NOT_MATCHED ) ) );
        // no operator chosen yet: AND
        assertEquals( NOT_MATCHED, group( Operator.UNDEFINED, checked( MATCHED ), checked( NOT_MATCHED ) ) );
        // An empty AND matches.
        assertEquals( MATCHED, group( Operator.AND ) );
        // a bypassed condition counts as matched, first or later
        assertEquals( MATCHED, group( Operator.AND, bypassed( NOT_MATCHED ), checked( MATCHED ) ) );
        assertEquals( MATCHED, group( Operator.AND, checked( MATCHED ), bypassed( NOT_MATCHED ) ) );
    }

    @Test
    public void notInvertsItsConditionOrGroup()
    {
        assertEquals( NOT_MATCHED, not( checked( MATCHED ) ) );
        assertEquals( MATCHED, not( checked( NOT_MATCHED ) ) );
        // NOT keeps an unknown child unknown.
        assertEquals( UNKNOWN, not( checked( null ) ) );
        // A NOT without a child matches.
        assertEquals( MATCHED, not( null ) );
        GroupActivationConditionImpl or = new GroupActivationConditionImpl( Operator.OR );
        or.addCondition( context, checked( NOT_MATCHED ) );
        or.addCondition( context, checked( NOT_MATCHED ) );
        // NOT of an OR that fails as a whole matches.
        assertEquals( MATCHED, not( or ) );
    }
}
