/*
 * Typed keys for the values map in ConditionContext, each tying a slot to the type stored there so
 * get and put need no casts at the call site. The private constructor limits keys to the five
 * constants declared here.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import java.util.List;
import java.util.UUID;

import org.calvanix.autodonotdisturb.activationConditions.individual.WifiActivationCondition;
import org.calvanix.autodonotdisturb.calendar.CalendarQuery;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.time.TimeOfDay;

public class TypedKey<T>
{
    public static final TypedKey<WifiActivationCondition.WifiStatus> WIFI_STATUS = new TypedKey<WifiActivationCondition.WifiStatus>();
    public static final TypedKey<LocationSnapshot> LOCATION = new TypedKey<LocationSnapshot>();
    public static final TypedKey<TimeOfDay> CURRENT_TIME = new TypedKey<TimeOfDay>();
    public static final TypedKey<Profile> PROFILE = new TypedKey<Profile>();
    public static final TypedKey<List<CalendarQuery.CalendarEvent>> CALENDAR_EVENTS = new TypedKey<List<CalendarQuery.CalendarEvent>>();

    private final UUID uuid;

    private TypedKey()
    {
        uuid = UUID.randomUUID();
    }

    /**
     * Equality is inherited identity, so two keys match only when they are the same instance; the
     * random UUID just spreads the hash codes.
     */
    @Override
    public int hashCode()
    {
        return uuid.hashCode();
    }

    public interface Factory<T>
    {
        T create();
    }
}
