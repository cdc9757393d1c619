/*
 * Provides the state shared by activation conditions: a bypass flag, a random unique id and a
 * listener list. Changes reach listeners through notifyListeners, which takes a snapshot under the
 * object's lock and then calls each listener without holding that lock. The synchronized listener
 * methods recreate the list when it is null, and OwnerNotifier passes a child's changes on to
 * another condition's listeners.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.calvanix.autodonotdisturb.profiles.Profile;

public abstract class BaseActivationCondition implements ActivationCondition
{
    @SerializedName("isBypassed")
    private boolean isBypassed;
    @SerializedName("uniqueID")
    private String uniqueID;
    /**
     * Transient, so Gson skips it; every method that touches it first replaces null with an empty
     * list.
     */
    private transient List<Listener> listeners = new ArrayList<Listener>();

    public BaseActivationCondition()
    {
        uniqueID = UUID.randomUUID().toString();
    }

    /**
     * Working on a copy lets a callback add or remove listeners without disturbing this loop.
     */
    protected void notifyListeners( Context context )
    {
        for ( ActivationCondition.Listener listener : copyListeners() )
        {
            // addListener accepts null, so null entries are skipped here.
            if ( listener != null )
            {
                // A failing listener is printed and the remaining ones still run.
                try
                {
                    listener.onChanged( context, this );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized List<Listener> copyListeners()
    {
        if ( listeners == null )
        {
            listeners = new ArrayList<Listener>();
        }
        return new ArrayList<Listener>( listeners );
    }

    @Override
    public synchronized void addListener( Listener listener )
    {
        if ( listeners == null )
        {
            listeners = new ArrayList<Listener>();
        }
        listeners.add( listener );
    }

    @Override
    public synchronized <T extends Listener> void replaceListener( final Class<T> listenerClass, final T listener )
    {
        if ( listeners == null )
        {
            listeners = new ArrayList<Listener>();
        }

        // Removes every listener whose class is listenerClass or a subclass, then adds the new
        // one; a null listener only removes.
        for ( Listener existing : copyListeners() )
        {
            if ( listenerClass.isAssignableFrom( existing.getClass() ) )
            {
                listeners.remove( existing );
            }
        }

        if ( listener != null )
        {
            listeners.add( listener );
        }
    }

    @Override
    public boolean isBypassed()
    {
        return isBypassed;
    }

    @Override
    public void setBypassed( final Context context, final boolean bypassed, final Profile profile )
    {
        // Set before notifying, so listeners already see the new value through isBypassed.
        this.isBypassed = bypassed;
        notifyListeners( context );
    }

    @Override
    public synchronized <T extends Listener> void removeListeners( Class<T> listenerClass )
    {
        if ( listeners == null )
        {
            listeners = new ArrayList<Listener>();
        }
        // Each matching entry in the copy triggers one remove, so a listener added twice is fully
        // removed.
        for ( Listener listener : copyListeners() )
        {
            if ( listenerClass.isAssignableFrom( listener.getClass() ) )
            {
                listeners.remove( listener );
            }
        }
    }

    @Override
    public synchronized void removeListener( Listener listener )
    {
        if ( listeners == null )
        {
            listeners = new ArrayList<Listener>();
        }
        listeners.remove( listener );
    }

    public String getUniqueId()
    {
        return uniqueID;
    }

    /**
     * Add it as a listener on a child; a change in that child then notifies the owner's listeners,
     * with the owner rather than the child as the source condition.
     */
    public static class OwnerNotifier implements Listener
    {
        private BaseActivationCondition owner;

        public OwnerNotifier( final BaseActivationCondition owner )
        {
            this.owner = owner;
        }

        @Override
        public void onChanged( final Context context, final ActivationCondition condition )
        {
            owner.notifyListeners( context );
        }
    }
}
