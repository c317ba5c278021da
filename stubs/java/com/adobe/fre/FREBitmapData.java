/*
 * Stand-in for the Adobe AIR runtime (a host program that no registry serves): an ActionScript
 * BitmapData of width x height pixels, 4 bytes each, filled with the given colour. Its pixel
 * buffer is handed out only between acquire() and release(), as the runtime does.
 */
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREBitmapData extends FREObject
{
	private final int _width;
	private final int _height;
	private final byte[] _pixels;
	private boolean _acquired = false;

	protected FREBitmapData(int width, int height, Byte[] fillColor)
	{
		super(null);
		_width = width;
		_height = height;
		_pixels = new byte[width * height * 4];
		for (int i = 0; i < _pixels.length; i++) _pixels[i] = fillColor[i % 4];
	}

	/**
	 * transparent is ignored here, unlike the runtime, where an opaque bitmap drops fillColor's
	 * alpha.
	 */
	public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor) throws FREASErrorException, FREWrongThreadException
	{
		return new FREBitmapData(width, height, fillColor);
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException
	{
		_acquired = true;
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException
	{
		_acquired = false;
	}

	public int getWidth() throws FREInvalidObjectException, FREWrongThreadException
	{
		return _width;
	}

	public int getHeight() throws FREInvalidObjectException, FREWrongThreadException
	{
		return _height;
	}

	public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException
	{
		if (!_acquired) throw new IllegalStateException("acquire() the bitmap data first");
		return ByteBuffer.wrap(_pixels);
	}
}
