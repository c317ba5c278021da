/*
 * Stand-in for the Adobe AIR runtime (a host program that no registry serves): an ActionScript
 * value. It holds a String, an int, a Number (double) or a Boolean; reading it as another type
 * throws FRETypeMismatchException, as the runtime does.
 */
package com.adobe.fre;

public class FREObject
{
	private final Object _value;

	protected FREObject(Object value)
	{
		_value = value;
	}

	public static FREObject newObject(String value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(Integer.class);
	}

	/** An int is a Number in ActionScript, so it reads as a double too. */
	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(Number.class).doubleValue();
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(Boolean.class);
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException
	{
		// There is no thread check here; the runtime throws FREWrongThreadException when called
		// from other threads.
		if (!type.isInstance(_value)) throw new FRETypeMismatchException();
		return type.cast(_value);
	}
}
