package com.valtano.util;

/**
 * Objects that implement this provide a toStringDump method that is a recursive deep dump of the object - showing
 * non-public fields and traversing the object.
 */
public interface Dump
{
    /**
     * Produces a string by traversing the object and all fields that are non-transient
     * 
     * @param levelCount
     *            the amount of recursion allowed, 0 means recurse until there is no more
     */
    String toStringDump(int levelCount);
}
