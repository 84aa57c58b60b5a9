/*
 * Accumulates wall-clock milliseconds and call counts for numbered activity types, optionally
 * split by a string key. addType registers a type at an array index, start pushes a timestamp onto
 * that type and key's stack, and the matching stop pops it, adding the elapsed time and one call.
 * Nested starts of the same key therefore pair last-in first-out. Tracking is off when constructed
 * with zero types.
 */
package com.valtano.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class TimingTracker
{
    /**
     * Indexed by type number, with its size fixed at construction, so type numbers must lie in 0
     * to maxTypes-1.
     */
    protected TimingType[]  _types;

    protected class TimingType
    {
        int                 _number;
        String              _description;
        Map<String, TimingByKey> _keys;
        long                _cumTime;

        protected TimingType(int type, String desc)
        {
            _number = type;
            _description = desc;
            _keys = new HashMap<String, TimingByKey>();
        }

        /**
         * Creates and stores the per-key record on first use, so later calls with the same key
         * share one stack and one set of totals.
         */
        TimingByKey getKeyStack(String key)
        {
            TimingByKey tbk = _keys.get(key);
            if (tbk == null)
            {
                tbk = new TimingByKey(this, key);
                _keys.put(key, tbk);
            }
            return tbk;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            for (TimingByKey tbk : _keys.values())
            {
                sb.append(tbk.toString() + "\n");
            }
            return sb.toString();
        }
    }

    protected class TimingByKey
    {
        Stack<TimingRecord>     _events;
        String              _key;
        long                _cumTime;
        long                _numTimes;
        TimingType          _tt;

        TimingByKey(TimingType tt, String key)
        {
            _tt = tt;
            _key = key;
            _events = new Stack<TimingRecord>();
        }
        public String toString ()
        {
            // The no-key overloads pass an empty key, which drops the key segment, e.g. "Parse:
            // 120 (3)".
            return _tt._description
                    + (! _key.equals("") ? ": " + _key : "")
                    + ":  " + _cumTime + " (" + _numTimes + ")";
        }
    }

    protected class TimingRecord
    {
        /**
         * Captured when start() creates the record.
         */
        long  _start = System.currentTimeMillis();
    }

    public TimingTracker (int maxTypes)
    {
        _types = new TimingType[maxTypes];
    }

    public boolean isEnabled()
    {
        if (_types.length > 0)
        {
            return true;
        }
        return false;
    }

    public void addType(int type, String description)
    {
        TimingType tt = new TimingType(type, description);
        _types[type] = tt;
    }

    public void start(int type)
    {
        start(type, "");
    }

    public void start(int type, String key)
    {
        if (! isEnabled())
        {
            return;
        }

        // The type must already be registered with addType; otherwise tt is null and the next call
        // throws.
        TimingType tt = _types[type];
        TimingRecord tr = new TimingRecord();
        TimingByKey tbk = tt.getKeyStack(key);
        tbk._events.push(tr);
    }

    public void stop(int type)
    {
        stop(type, "");
    }

    public void stop(int type, String key)
    {
        if (! isEnabled())
        {
            return;
        }

        TimingType tt = _types[type];
        TimingByKey tbk = tt.getKeyStack(key);
        // A stop with no pending start for this key throws EmptyStackException.
        TimingRecord tr = tbk._events.pop();
        tbk._cumTime += System.currentTimeMillis() - tr._start;
        tbk._numTimes++;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < _types.length; i++)
        {
            TimingType tt = _types[i];
            // Slots never registered hold null and append as "null".
            sb.append("\n" + tt);
        }

        return sb.toString();
    }
}
