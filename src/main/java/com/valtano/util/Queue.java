/*
 * First-in, first-out queue of objects backed by an ArrayList: enqueue appends at the end, and
 * dequeue takes from index 0.
 */
package com.valtano.util;

import java.util.ArrayList;

public class Queue
{

    private ArrayList _queue = new ArrayList();

    public void enqueue(Object item)
    {
        _queue.add(item);
    }

    public Object front()
    {
        // Throws IndexOutOfBoundsException on an empty queue, where dequeue returns null.
        return _queue.get(0);
    }

    public Object dequeue()
    {
        // Stays null when empty, so a queued null looks like an empty queue.
        Object obj = null;
        if (!_queue.isEmpty())
        {
            obj = front();
            _queue.remove(obj);
        }
        return obj;
    }

    public boolean isEmpty()
    {
        return _queue.isEmpty();
    }

    public int size()
    {
        return _queue.size();
    }

}
