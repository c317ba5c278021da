/*
 * Stand-in for the Adobe AIR runtime (a host program that no registry serves): an ActionScript
 * Array, which holds its elements and grows when one is set past its end.
 */
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

public class FREArray extends FREObject
{
	private final List<FREObject> _elements = new ArrayList<FREObject>();

	protected FREArray()
	{
		super(null);
	}

	public static FREArray newArray(int numElements) throws FREASErrorException, FREWrongThreadException
	{
		FREArray array = new FREArray();
		for (int i = 0; i < numElements; i++) array._elements.add(null);
		return array;
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException
	{
		return _elements.size();
	}

	public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException
	{
		return _elements.get((int) index);
	}

	public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException
	{
		while (_elements.size() <= index) _elements.add(null);
		_elements.set((int) index, value);
	}
}
