/*
 * An ArrayList that, when a listener is set, calls its onChanged after each mutating method
 * overridden here, whether or not the call changed anything. The call happens synchronously after
 * the ArrayList operation returns, so the listener already sees the new contents. If the operation
 * throws, no notification is sent.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

public final class ChangeTrackingList extends ArrayList
{
    /**
     * Only one listener is held: setChangeListener replaces any earlier one, and null turns
     * notification off.
     */
    private ViewListener listener;

    public final void setChangeListener(ViewListener listener)
    {
        this.listener = listener;
    }

    public boolean add(Object o)
    {
        boolean result;
        result = super.add(o);

        if (listener != null)
        {
          listener.onChanged();
        }
        
        return result;
    }

    public boolean addAll(Collection elements)
    {
        boolean result;
        result =  super.addAll(elements);

        if (listener != null)
        {
              listener.onChanged();
        }
        return result;
    }

    public void clear()
    {
        super.clear();

        if(listener != null)
            listener.onChanged();
    }

    /**
     * Returns the ArrayList's own element count; size() delegates here.
     */
    public int baseSize()
    {
        return super.size();
    }

    /**
     * Index removal goes through removeAt and, like the other mutators, then notifies the
     * listener.
     */
    public final Object remove(int i)
    {
        Object result = removeAt(i);

        if (listener != null)
            listener.onChanged();

        return result;
    }

    /**
     * removeAt removes without notifying, so calling it directly changes the list without
     * informing the listener.
     */
    public Object removeAt(int index)
    {
       return super.remove(index);
    }

    @Override
    public final int size()
    {
        return baseSize();
    }

    public boolean remove(Object obj)
    {
        boolean result;
        // The listener is called even when obj was not in the list and the result is false.
        result = super.remove(obj);

        if(listener != null)
            listener.onChanged();
        return result;
    }

    public boolean removeAll(Collection elements)
    {
        boolean result;
            // Notifies even when elements is empty or shares nothing with the list.
            result = super.removeAll(elements);

        if (listener != null)
             listener.onChanged();

        return result;
    }

    public boolean removeIf(Predicate filter)
    {
        boolean result;
         result = super.removeIf(filter);

        if (listener != null)
        {
             listener.onChanged();
        }

        return result;
    }

    protected void removeRange(int fromIndex, int toIndex)
    {
         // Notifies even when fromIndex equals toIndex and nothing is removed.
         super.removeRange(fromIndex, toIndex);

        if (listener != null) 
            listener.onChanged();
       
    }

    public Object set(int pos, Object element)
    {
        Object set;

        // Notifies even when the new element equals the old one. The replaced element is returned.
        set = super.set(pos, element);

        if (listener != null)
            listener.onChanged();

        return set;
    }

}
