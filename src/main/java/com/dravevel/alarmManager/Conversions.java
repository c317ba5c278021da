/*
 * Static helpers that move values across the AIR native boundary: the JavatoAS3 methods wrap Java
 * values in FREObject instances, and the AS3toJava methods read them back. Failures are mostly
 * caught inside, so callers get null, false or a partly filled result instead of an exception and
 * must check for that.
 */
package com.dravevel.alarmManager;

import android.graphics.Bitmap;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Conversions
{
	/* java to as3 
	* ********************************************************************************************************/
	
	/**
	 * creates an FREObject instance from a String
	 * @param string String to be converted
	 * @return FREObject instance of an as3 String
	 */
	public static FREObject JavatoAS3String(String string)
	{
		try 
        {
			return FREObject.newObject(string);
		}
        catch (FREWrongThreadException e) 
        {
			// FREWrongThreadException means the call was made off the runtime's thread; the caller
			// then gets null.
			return null;
		}
	}
	
	public static FREObject JavatoAS3Boolean(Boolean bool)
	{
		try 
		{
			return FREObject.newObject(bool);
		} 
		catch (FREWrongThreadException e) 
		{
			return null;
		}
	}
	
	public static FREObject JavatoAS3Integer(int value)
	{
		try 
        {
            return FREObject.newObject(value);
        }
        catch (FREWrongThreadException e)
        {
            return null;
        }
	}
	
	public static FREObject JavatoAS3Double(double value)
	{
		try 
        {
            return FREObject.newObject(value);
        }
        catch (FREWrongThreadException e)
        {
            return null;
        }
	}
	
	public static FREArray JavatoAS3Array_type_String(ArrayList<String> value)
	{
		FREArray arr = null;
		// The AS3 array is created at the list's full size up front, then filled index by index.
		int l = value.size();
		
		try
		{
			arr = FREArray.newArray(l);
			
			for(int i=0; i < l; i++)
			{
				FREObject fr = FREObject.newObject(value.get(i));
				
				try 
        		{
					// An element that cannot be stored is skipped, leaving that slot unset while
					// later ones are still filled.
					arr.setObjectAt(i, fr);
				}
				catch (FREInvalidObjectException|FRETypeMismatchException e) {}
			}
		}
		catch (IllegalStateException|FREASErrorException|FREWrongThreadException e) {}
		
		return (arr);
	}
	
	/* as3 to java 
	* ********************************************************************************************************/
	
	/**
	 * creates a String instance from an FREObject
	 * @param value FREObject to be converted
	 * @return String instance of a String
	 */
    public static String AS3toJavaString(FREObject value)
    {
    	String returnString = null;
    	
    	try 
        {
			// Stays null when value is not an AS3 String or the read fails.
			returnString = value.getAsString();
		}
		catch (IllegalStateException|FRETypeMismatchException|FREInvalidObjectException|FREWrongThreadException e) {}

        return returnString;
    } 
    
    public static Integer AS3toJavaInteger(FREObject value)
    {
    	// Boxed so a failed read comes back as null instead of 0.
    	Integer returnInt = null;
    	
    	try 
        {
    		returnInt = value.getAsInt();
		}
		catch (IllegalStateException|FRETypeMismatchException|FREInvalidObjectException|FREWrongThreadException e) {}
    	
        return returnInt;
    }
    
    public static double AS3toJavaDouble(FREObject value)
    {
    	Double returnDouble = null;
    	
    	try 
        {
    		returnDouble = value.getAsDouble();
		}
		catch (IllegalStateException|FRETypeMismatchException|FREInvalidObjectException|FREWrongThreadException e) {}

        return returnDouble;
    }
	
	public static Boolean AS3toJavaBoolean(FREObject value)
	{
		// Defaults to false, so a failed read looks the same as an AS3 false.
		Boolean returnBool = false;
    	
    	try 
        {
    		returnBool = value.getAsBool();
		}
		catch (IllegalStateException|FRETypeMismatchException|FREInvalidObjectException|FREWrongThreadException e) {}

        return returnBool;
	}
	
	public static ArrayList<String> AS3toJavaArray_type_String(FREObject frArr)
	{
		// This cast throws ClassCastException when frArr is not an FREArray, and nothing here
		// catches it.
		FREArray arr = (FREArray) frArr;
		ArrayList<String> list_string = new ArrayList<String>();
		
		int i = 0;
		
		try
		{
			// An element that is not a String is added as null by AS3toJavaString, so indices stay
			// aligned with the AS3 array.
			while(i < arr.getLength())
			{
				list_string.add(AS3toJavaString(arr.getObjectAt(i)));
				
				i++;
			}
		}
		catch (FREInvalidObjectException|FREWrongThreadException e) {}
		
		return list_string;
	}
	
	public static ArrayList<Integer> AS3toJavaArray_type_Integer(FREObject frArr)
	{
		FREArray arr = (FREArray) frArr;
		ArrayList<Integer> list_int = new ArrayList<Integer>();
		
		int i = 0;
		
		try
		{
			while(i < arr.getLength())
			{
				// Elements that are not ints become null entries, keeping the AS3 array's length
				// and order.
				list_int.add(AS3toJavaInteger(arr.getObjectAt(i)));
				
				i++;
			}
		}
		catch (FREInvalidObjectException|FREWrongThreadException e) {}
		
		return list_int;
	}

    /**
     * creates a FREBitmapData instance from a Bitmap
     * @param bitmap Bitmap to be converted
     * @return FREBitmapData instance of a Bitmap
     */
    public static FREBitmapData javaToAs3Bitmap(Bitmap bitmap)
    {
        FREBitmapData bmp_fr = null;

        try
        {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);

            Byte[] bA = {15, 15, 15, 15};
            bmp_fr = FREBitmapData.newBitmapData( bitmap.getWidth(), bitmap.getHeight(), true, bA );
            // The bitmap data must be acquired before getBits and released afterwards;
            // copyPixelsToBuffer copies the Bitmap's raw pixels with no channel reordering.
            bmp_fr.acquire();
            bitmap.copyPixelsToBuffer( bmp_fr.getBits() );
            bmp_fr.release();
        }
        catch (Exception e) {}

        return bmp_fr;
    }

    /**
     * creates a Bitmap instance from a FREObject
     *
     * @param value FREObject to be converted
     * @return Bitmap instance of a Bitmap
     */
    public static Bitmap AS3toJavaBitmap(FREObject value)
    {
        Bitmap bitmap = null;

        try
        {
            FREBitmapData bmp_Fr = (FREBitmapData) value;
            // Width and height are read under one acquire/release pair, then the data is acquired
            // again to read its pixel buffer.
            bmp_Fr.acquire();
            int w = bmp_Fr.getWidth();
            int h = bmp_Fr.getHeight();
            bmp_Fr.release();
            bmp_Fr.acquire();
            ByteBuffer bits = bmp_Fr.getBits();
            // ARGB_8888 uses four bytes per pixel, so copyPixelsFromBuffer reads w*h*4 bytes from
            // bits; a 10x10 image needs 400.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(bits);
            bmp_Fr.release();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        } catch (Exception e) {}

        return bitmap;
    }
}
