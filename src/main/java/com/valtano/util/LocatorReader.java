package com.valtano.util;

/**
 * This interface allows easy access to the Locator methods of interest via an XMLReader that does not explicitly
 * implement the Locator interface.
 * <P>
 */
public interface LocatorReader
{
    /**
     * This method tells you if the locator in the XMLReader is accurate for the current startElement event. If it is
     * accurate, then getLine() and getColumn() will be accurate for that point in the document. The reader may
     * reposition itself so that the locator is accuate for other events, this is usually only the case for the initial
     * event. Just because this method returns false, does not mean that getLine and getColumn are not returning useful
     * information, but it may only be useful for debugging/reporting errors.
     * 
     * @return true if the locator is accurate, false if not
     */
    public boolean isLocatorAccurateAtStartElem();

    /**
     * This method tells you if the locator in the XMLReader is accurate at the beginning of the document. If it is
     * accurate, then getLine() and getColumn() will be accurate for the initial point in the document. If it is not
     * accurate, the getLine and getColumn will return 0.
     * 
     * @return true if the locator is accurate, false if not
     */
    public boolean isInitialLocatorAccurate();
}
