/*
 * Holds the settings for one alarm notification and, when the alarm fires, builds and posts that
 * notification. The settings live in instance fields that three paths share: the public setters
 * fill them, setExtras and getExtras carry them through an Intent, and taskDescription and
 * setAlarmProperties turn them into JSON and read them back. The JSON is a list of {"name",
 * "params"} entries, and callMethodDynamically replays each one through the setter of the same
 * name. On firing, doYourTask reads the fields in a fixed order: general text, small icon, large
 * icon, lights, sound, vibration, then the touch actions. It then posts the notification under
 * _id.
 */
package com.dravevel.alarmManager.alarmTypes;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dravevel.alarmManager.AirCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each field has one setter and one JSON entry, and the field name is also its Intent extra key. A
 * new setting needs all of them kept in step: a field, a setter, a line in setExtras and
 * getExtras, an _json builder, a call in taskDescription and a branch in callMethodDynamically.
 */
public class Alarm_Notification  extends Alarm
{
	/**
	 * These codes are matched against the "target" and "type" keys of each touch-action entry.
	 * Both pairs reuse the values 0 and 1, so a code only has meaning under the key it is compared
	 * with.
	 */
	public static int NOTIFICATION_SELF = 0;
	public static int NOTIFICATION_BTNS = 1;
	public static int OPEN_APP = 0;
	public static int OPEN_BROWSER = 1;
	
	/**
	 * A value below 1 shows _contentInfo in place of a number. For example, 0 shows the info text
	 * and 3 shows the number 3.
	 */
	private int _contentNumber = 0;
	private String _contentTitle;
	private String _contentText;
	private String _contentInfo;
	/**
	 * The value 0 means "not set", and doYourTask then uses the application's own launcher icon.
	 */
	private int _smallIcon = 0;
	/**
	 * A non-zero resource id wins over both the assets path and the SD card path.
	 */
	private int _largeIconResId = 0;
	private String _largeIconAssetsPath;
	/**
	 * All three large-icon setters share this size, so the last one called decides it. The chosen
	 * bitmap is scaled to a square of this many pixels on each side, for example 128 x 128.
	 */
	private int _largeIconBitmapScaleSize = 128;
	private String _largeIconSDcardPath;
	private boolean _autoCancel = true;
	/**
	 * While this is null no lights are set. Otherwise it goes through Color.parseColor, so it
	 * takes a form such as "#FF0000".
	 */
	private String _lightsColor;
	/**
	 * The on and off times go straight to NotificationCompat.Builder.setLights, which reads them
	 * as milliseconds.
	 */
	private int _lightsOn;
	private int _lightsOff;
	private boolean _ongoing = false;
	private boolean _onlyAlertOnce = false;
	private String _ticker = "notification ticker msg!";
	private String _subText;
	/**
	 * Null means no sound call is made. An empty string selects the default notification sound,
	 * and any other text is taken as a file path.
	 */
	private String _soundPath;
	private boolean _haveVibration = true;
	/**
	 * JSON array text of action objects. The default "[]" parses to an empty list, so no actions
	 * are added.
	 */
	private String _touchActions = "[]";
	/**
	 * Serves both as the notification id for notify and cancel and as the request code of every
	 * PendingIntent built here.
	 */
	private int _id;
	
	/**
	 * Every field is written under its own name so that getExtras can read it back with the same
	 * key. The subclass values are written before the base class adds its own.
	 */
	@Override
	protected void setExtras(Intent intent)
	{
		// The keys here must match those in getExtras exactly, or the value comes back as the
		// Bundle default.
		intent.putExtra("_contentTitle", _contentTitle);
        intent.putExtra("_contentText", _contentText);
        intent.putExtra("_contentNumber", _contentNumber);
        intent.putExtra("_contentInfo", _contentInfo);
        intent.putExtra("_smallIcon", _smallIcon);
        intent.putExtra("_largeIconResId", _largeIconResId);
        intent.putExtra("_largeIconAssetsPath", _largeIconAssetsPath);
        intent.putExtra("_largeIconBitmapScaleSize", _largeIconBitmapScaleSize);
        intent.putExtra("_largeIconSDcardPath", _largeIconSDcardPath);
        intent.putExtra("_autoCancel", _autoCancel);
        intent.putExtra("_lightsColor", _lightsColor);
        intent.putExtra("_lightsOn", _lightsOn);
        intent.putExtra("_lightsOff", _lightsOff);
        intent.putExtra("_ongoing", _ongoing);
        intent.putExtra("_onlyAlertOnce", _onlyAlertOnce);
        intent.putExtra("_ticker", _ticker);
        intent.putExtra("_subText", _subText);
        intent.putExtra("_soundPath", _soundPath);
        intent.putExtra("_haveVibration", _haveVibration);
        intent.putExtra("_touchActions", _touchActions);
        intent.putExtra("_id", _id);
        
        super.setExtras(intent);
    }
	
	/**
	 * Most fields go back through their setters. The large-icon and lights fields are set
	 * directly, because their setters take two or three values together. A key missing from the
	 * Bundle gives the Bundle default: 0 for an int, false for a boolean, null for a String.
	 */
	@Override
	protected void getExtras(Intent intent)
	{
		setContentTitle		(intent.getExtras().getString("_contentTitle"));
		setContentText		(intent.getExtras().getString("_contentText"));
		setContentNumber	(intent.getExtras().getInt("_contentNumber"));
		setContentInfo		(intent.getExtras().getString("_contentInfo"));
		setSmallIcon		(intent.getExtras().getInt("_smallIcon"));
		
		// Setting these directly keeps the stored scale as it was. Going through one of the
		// setLargeIcon setters would change the scale along with the path.
		_largeIconResId 				= intent.getExtras().getInt("_largeIconResId");
		_largeIconAssetsPath 			= intent.getExtras().getString("_largeIconAssetsPath");
		_largeIconBitmapScaleSize		= intent.getExtras().getInt("_largeIconBitmapScaleSize");
		_largeIconSDcardPath 			= intent.getExtras().getString("_largeIconSDcardPath");
		
		setAutoCancel		(intent.getExtras().getBoolean("_autoCancel"));
		_lightsColor 				= intent.getExtras().getString("_lightsColor");
		_lightsOn 					= intent.getExtras().getInt("_lightsOn");
		_lightsOff 					= intent.getExtras().getInt("_lightsOff");
		setOngoing			(intent.getExtras().getBoolean("_ongoing"));
		setOnlyAlertOnce	(intent.getExtras().getBoolean("_onlyAlertOnce"));
		setTicker			(intent.getExtras().getString("_ticker"));
		setSubText			(intent.getExtras().getString("_subText"));
		setSound			(intent.getExtras().getString("_soundPath"));
		toVibrate			(intent.getExtras().getBoolean("_haveVibration"));
		touchAction			(intent.getExtras().getString("_touchActions"));
		setID				(intent.getExtras().getInt("_id"));

		//-----
		// call super last
		super.getExtras(intent);
	}
	
	/**
	 * Returns {"type": simple class name, "time": time, "values": [...]}, and setAlarmProperties
	 * can replay "values" to rebuild the same state. The wake-up entry comes first, from the base
	 * class, followed by one entry per setter of this class.
	 */
	@Override
	protected String taskDescription(Long time) 
	{
		JSONObject alarm = null;
		JSONArray alarmProperties;
				
		try
		{
			alarmProperties = new JSONArray();
			
			alarmProperties.put(toWakeUp_json());
			
			alarmProperties.put(setID_json());
			alarmProperties.put(setContentTitle_json());
			alarmProperties.put(setContentText_json());
			alarmProperties.put(setContentNumber_json());
			alarmProperties.put(setContentInfo_json());
			alarmProperties.put(setSmallIcon_json());
			// The three large-icon entries each carry the same _largeIconBitmapScaleSize. Whatever
			// order they are replayed in, the scale ends up the same.
			alarmProperties.put(setLargeIconRes_json());
			alarmProperties.put(setLargeIcon_json());
			alarmProperties.put(setLargeIconSDcard_json());
			alarmProperties.put(setAutoCancel_json());
			alarmProperties.put(setLights_json());
			alarmProperties.put(setOngoing_json());
			alarmProperties.put(setOnlyAlertOnce_json());
			alarmProperties.put(setTicker_json());
			alarmProperties.put(setSubText_json());
			alarmProperties.put(setSound_json());
			alarmProperties.put(toVibrate_json());
			alarmProperties.put(touchAction_json());
			
			alarm = new JSONObject();
			
			// The simple class name lets whoever reads the description tell which Alarm subclass
			// to create.
			alarm.put("type",	getClass().getSimpleName());
			alarm.put("time",	time);
			alarm.put("values",	alarmProperties);
		}
		catch (JSONException e)
		{
		}
		
		return alarm.toString();
	}
	
	/**
	 * Entries are applied in the order they are stored. Where two entries write the same field,
	 * the later one wins.
	 */
	@Override
	protected void setAlarmProperties(JSONArray properties)
	{
		JSONObject prop;
		
		for(int i = 0; i < properties.length(); i++)
		{
			try
			{
				prop = properties.getJSONObject(i);
				// Each stored entry has the form {"name": ..., "params": [...]}. An entry that
				// fails to parse, or whose unset value was stored as null, is skipped and the rest
				// still apply.
				callMethodDynamically(prop.getString("name"), prop.getJSONArray("params"));
			}
			catch (JSONException | ClassCastException e)
			{
			}
		}
	}
	
	/**
	 * Each branch casts the stored parameters to the types its setter takes, in the same order the
	 * matching _json method wrote them. Any name not listed here is ignored without an error.
	 */
	private void callMethodDynamically(String method, JSONArray params) throws JSONException
	{
		if(method.equals("touchAction"))
		{
			// stored as a nested JSON array, so take its text form
			touchAction(params.get(0).toString());
		}
		else if(method.equals("toWakeUp"))
		{
			// The toWakeUp setter is outside this class, but its entry is written by
			// taskDescription and so replays here.
			toWakeUp((Boolean) params.get(0));
		}
		else if(method.equals("toVibrate"))
		{
			toVibrate((Boolean) params.get(0));
		}
		else if(method.equals("setSound"))
		{
			setSound((String) params.get(0));
		}
		else if(method.equals("setSubText"))
		{
			setSubText((String) params.get(0));
		}
		else if(method.equals("setTicker"))
		{
			setTicker((String) params.get(0));
		}
		else if(method.equals("setOnlyAlertOnce"))
		{
			setOnlyAlertOnce((Boolean) params.get(0));
		}
		else if(method.equals("setOngoing"))
		{
			setOngoing((Boolean) params.get(0));
		}
		else if(method.equals("setLights"))
		{
			// The three parameters are the colour text, the on time and the off time, in the order
			// setLights_json puts them.
			setLights((String) params.get(0), (Integer) params.get(1), (Integer) params.get(2));
		}
		else if(method.equals("setAutoCancel"))
		{
			setAutoCancel((Boolean) params.get(0));
		}
		else if(method.equals("setLargeIconSDcard"))
		{
			// The second parameter is the shared bitmap scale size. The same holds for the next
			// two large-icon branches.
			setLargeIconSDcard((String) params.get(0), (Integer) params.get(1));
		}
		else if(method.equals("setLargeIcon"))
		{
			setLargeIcon((String) params.get(0), (Integer) params.get(1));
		}
		else if(method.equals("setLargeIconRes"))
		{
			setLargeIconRes((Integer) params.get(0), (Integer) params.get(1));
		}
		else if(method.equals("setSmallIcon"))
		{
			setSmallIcon((Integer) params.get(0));
		}
		else if(method.equals("setContentInfo"))
		{
			setContentInfo((String) params.get(0));
		}
		else if(method.equals("setContentNumber"))
		{
			// org.json reads a whole number that fits in an int back as an Integer, so this cast
			// matches how setContentNumber_json stored it.
			setContentNumber((Integer) params.get(0));
		}
		else if(method.equals("setContentText"))
		{
			setContentText((String) params.get(0));
		}
		else if(method.equals("setContentTitle"))
		{
			setContentTitle((String) params.get(0));
		}
		else if(method.equals("setID"))
		{
			setID((Integer) params.get(0));
		}
	}
	
	//-----
	// set task dynamic
	private JSONObject touchAction_json()
	{
		// The touch-action text is parsed and stored as a real JSON array, not as a string. If the
		// text does not parse, prop stays null and the description holds null in place of this
		// entry.
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(new JSONArray(_touchActions));
				
			prop = new JSONObject();
			prop.put("name",	"touchAction");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	/**
	 * This and each _json builder below it follow one pattern: put the field values in
	 * setter-argument order into "params", and name the setter in "name".
	 */
	private JSONObject toVibrate_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_haveVibration);
				
			prop = new JSONObject();
			prop.put("name",	"toVibrate");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setSound_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_soundPath);
				
			prop = new JSONObject();
			prop.put("name",	"setSound");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setSubText_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_subText);
				
			prop = new JSONObject();
			prop.put("name",	"setSubText");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setTicker_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_ticker);
				
			prop = new JSONObject();
			prop.put("name",	"setTicker");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setOnlyAlertOnce_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_onlyAlertOnce);
				
			prop = new JSONObject();
			prop.put("name",	"setOnlyAlertOnce");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setOngoing_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_ongoing);
				
			prop = new JSONObject();
			prop.put("name",	"setOngoing");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	/**
	 * All three values go into one params array, so one setLights call restores them together.
	 */
	private JSONObject setLights_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_lightsColor);
			params.put(_lightsOn);
			params.put(_lightsOff);
				
			prop = new JSONObject();
			prop.put("name",	"setLights");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setAutoCancel_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_autoCancel);
				
			prop = new JSONObject();
			prop.put("name",	"setAutoCancel");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	/**
	 * The path comes first and the scale second. setLargeIcon_json and setLargeIconRes_json use
	 * the same order.
	 */
	private JSONObject setLargeIconSDcard_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_largeIconSDcardPath);
			params.put(_largeIconBitmapScaleSize);
				
			prop = new JSONObject();
			prop.put("name",	"setLargeIconSDcard");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setLargeIcon_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_largeIconAssetsPath);
			params.put(_largeIconBitmapScaleSize);
				
			prop = new JSONObject();
			prop.put("name",	"setLargeIcon");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setLargeIconRes_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_largeIconResId);
			params.put(_largeIconBitmapScaleSize);
				
			prop = new JSONObject();
			prop.put("name",	"setLargeIconRes");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setSmallIcon_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_smallIcon);
				
			prop = new JSONObject();
			prop.put("name",	"setSmallIcon");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setContentInfo_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_contentInfo);
				
			prop = new JSONObject();
			prop.put("name",	"setContentInfo");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setContentNumber_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_contentNumber);
				
			prop = new JSONObject();
			prop.put("name",	"setContentNumber");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setContentText_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_contentText);
				
			prop = new JSONObject();
			prop.put("name",	"setContentText");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setContentTitle_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_contentTitle);
				
			prop = new JSONObject();
			prop.put("name",	"setContentTitle");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	
	private JSONObject setID_json()
	{
		JSONObject prop = null;
		JSONArray params = null;
		
		try
		{
			params = new JSONArray();
			params.put(_id);
				
			prop = new JSONObject();
			prop.put("name",	"setID");
			prop.put("params",	params);
		}
		catch (JSONException e)
		{
		}
		
		return prop;
	}
	//-----
	
	public void touchAction (String actions)
	{
		_touchActions = actions;
	}
	
	public void toVibrate (boolean haveVibration) 
	{
		_haveVibration = haveVibration;
	}
	
	public void setSound (String soundPath) 
	{
		_soundPath = soundPath;
	}
	
	public void setSubText (String subText)
	{
		_subText = subText;
	}
	
	public void setTicker (String ticker) 
	{
		_ticker = ticker;
	}

	public void setOnlyAlertOnce (boolean onlyAlertOnce) 
	{
		_onlyAlertOnce = onlyAlertOnce;
	}

	public void setOngoing (boolean ongoing) 
	{
		_ongoing = ongoing;
	}

	public void setLights (String lightsColor, int lightsOn, int lightsOff)
	{
		_lightsColor = lightsColor;
		_lightsOn = lightsOn;
		_lightsOff = lightsOff;
	}

	public void setAutoCancel (boolean autoCancel)
	{
		_autoCancel = autoCancel;
	}

	public void setLargeIconSDcard (String path, int scale)
	{
		_largeIconSDcardPath = path;
		_largeIconBitmapScaleSize = scale;
	}
	
	public void setLargeIcon (String path, int scale) 
	{
		_largeIconAssetsPath = path;
		_largeIconBitmapScaleSize = scale;
	}

	public void setLargeIconRes (int resId, int scale) 
	{
		_largeIconResId = resId;
		_largeIconBitmapScaleSize = scale;
	}

	public void setSmallIcon (int icon) 
	{
		_smallIcon = icon;
	}

	public void setContentInfo (String info) 
	{
		_contentInfo = info;
	}

	public void setContentNumber (int number)
	{
		_contentNumber = number;
	}

	public void setContentText (String text) 
	{
		_contentText = text;
	}

	public void setContentTitle (String title) 
	{
		_contentTitle = title;
	}

	public void setID (int id) 
	{
		_id = id;
	}
	
	/**
	 * Removes a posted notification by id. Passing the _id that was used in doYourTask removes the
	 * notification that this alarm posted.
	 */
	public static void cancelNotifi(int notificationID, Activity context)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationID);
	}
	
	/**
	 * The base task runs first, and then the notification is built from the current fields.
	 * getExtras has normally restored those fields from the firing Intent.
	 */
	@Override
	protected void doYourTask(Context context, Intent intent) 
	{
		super.doYourTask(context, intent);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		
		// A default content intent, under request code _id. Any touch action with target
		// NOTIFICATION_SELF replaces it later.
		PendingIntent notificationIntent = PendingIntent.getBroadcast(context, _id, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(notificationIntent);
        
		//-----
		// General Props.
		mBuilder.setContentTitle(_contentTitle);
        mBuilder.setContentText(_contentText);
        
        // The number and the info text share one slot here. For example, _contentNumber 0 with
        // info "new" shows "new", and _contentNumber 5 shows 5.
        if (_contentNumber < 1) mBuilder.setContentInfo(_contentInfo);
        else mBuilder.setNumber(_contentNumber);
        
        // For 0, the icon is looked up from the package's own application info. If the package
        // cannot be found, the platform star drawable is used so that the notification still has a
        // small icon.
        if (_smallIcon == 0)
        {
        	try
        	{
        		mBuilder.setSmallIcon(context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon);
        	}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				
				// set an android icon!!
				mBuilder.setSmallIcon(android.R.drawable.star_big_on);
			}
        }
		else mBuilder.setSmallIcon(_smallIcon);
        
        //-----
		// Large Icon Props.
        if (_largeIconResId == 0)
        {
        	// Large-icon sources are tried in order: resource id, then assets path, then SD card
        	// path. An empty path counts as unset, and if none applies the notification has no
        	// large icon.
        	if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, ">>> _largeIconSDcardPath = " + _largeIconSDcardPath);
        	if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, ">>> _largeIconAssetsPath = " + _largeIconAssetsPath);
        	
        	if (_largeIconAssetsPath != null && !_largeIconAssetsPath.equals(""))
        	{
        		try
            	{
        			AssetManager assetManager = context.getAssets();
        			InputStream istr = assetManager.open(_largeIconAssetsPath);
                	
                	// The stream is closed only after decoding, because decodeStream reads from
                	// it.
                	Bitmap icon = BitmapFactory.decodeStream(istr);
                	istr.close();
					
    				// Both sides use the same size, so a 256 x 128 image drawn at 128 becomes 128
    				// x 128 and loses its aspect ratio.
    				Bitmap scaledBitmap = Bitmap.createScaledBitmap(icon, _largeIconBitmapScaleSize, _largeIconBitmapScaleSize, true);
    				mBuilder.setLargeIcon(scaledBitmap);
                }
                catch (IOException e)
                {
                	e.printStackTrace();
                }
        	}
        	else if (_largeIconSDcardPath != null && !_largeIconSDcardPath.equals(""))
        	{
        		if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "_largeIconSDcardPath = " + _largeIconSDcardPath);
        		
        		File icon = new File(_largeIconSDcardPath);
        		
                if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "icon = " + icon);
                if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "icon.exists() = " + icon.exists());
                
                // A path that does not exist is skipped quietly, and no large icon is set.
                if (icon.exists())
            	{
                	if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "icon.getAbsolutePath() = " + icon.getAbsolutePath());
                	
            		// load bitmap from sdcard
                	Bitmap myBitmap = BitmapFactory.decodeFile(icon.getAbsolutePath());
                	
                	Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, _largeIconBitmapScaleSize, _largeIconBitmapScaleSize, true);
                	mBuilder.setLargeIcon(scaledBitmap);
                }
        	}
        }
        else
        {
        	// This branch runs whenever _largeIconResId is non-zero, even if paths are also set.
        	Bitmap icon = BitmapFactory.decodeResource(context.getResources(), _largeIconResId);
        	Bitmap scaledBitmap = Bitmap.createScaledBitmap(icon, _largeIconBitmapScaleSize, _largeIconBitmapScaleSize, true);
			mBuilder.setLargeIcon(scaledBitmap);
        }
        
        //-----
        // Actions Props.
        mBuilder.setAutoCancel(_autoCancel);
        // The time shown is the moment the notification is built, not the time the alarm was
        // scheduled for.
        mBuilder.setWhen(System.currentTimeMillis());
        
        // The lights are set only when a colour was given. _lightsOn and _lightsOff are ignored
        // otherwise.
        if (_lightsColor != null) mBuilder.setLights(Color.parseColor(_lightsColor), _lightsOn, _lightsOff);
        
        mBuilder.setOngoing(_ongoing);
        mBuilder.setOnlyAlertOnce(_onlyAlertOnce);
        
    	mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    	
        mBuilder.setTicker(_ticker);
        mBuilder.setSubText(_subText);
        
		mBuilder.setUsesChronometer(false);
        
		if (_soundPath != null)
		{
			Uri defaultSoundUri;
			
	    	// The empty string and null mean different things: the empty string picks the system
	    	// default notification sound, while null, handled by the outer check, leaves the sound
	    	// unset.
	    	if (_soundPath.equals("")) defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    	else 
	    	{
	    		File soundFile = new File(_soundPath);
            	defaultSoundUri = Uri.fromFile(soundFile);
            }
			
			mBuilder.setSound(defaultSoundUri);
		}
        
        // The pattern waits 0 ms, vibrates for 1000 ms, then pauses for 1000 ms.
        if (_haveVibration) mBuilder.setVibrate(new long[] {0, 1000, 1000});
        
        try
        {
        	// If the whole text fails to parse, no actions are added, but the notification is
        	// still posted below.
        	JSONArray actions = new JSONArray(_touchActions);
        	JSONObject obj;
        	
        	// Each SELF entry replaces the content intent, so the last one in the list wins. Each
        	// BTNS entry adds one more button, in list order.
        	for (int i = 0, maxi = actions.length(); i < maxi; i++) 
            {
            	try
            	{
            		obj = actions.getJSONObject(i);
            	
            		// target matches NOTIFICATION_SELF or NOTIFICATION_BTNS, and type matches OPEN_APP
            		// or OPEN_BROWSER. A self entry needs "scheme" or "url", and a button entry also
            		// needs "icon" and "label". An entry that lacks one is skipped and the rest still
            		// apply.
            		if (obj.getInt("target") == NOTIFICATION_SELF)
            		{
            			if (obj.getInt("type") == OPEN_APP)
            			{
            				// For OPEN_APP, the app's own package name is passed, so the link
            				// opens this application through its package-name scheme.
            				notificationIntent = buildPendingIntent(OPEN_APP, context, context.getPackageName(), obj.getString("scheme"));
            				mBuilder.setContentIntent(notificationIntent);
            			}
            			else if (obj.getInt("type") == OPEN_BROWSER)
            			{
            				notificationIntent = buildPendingIntent(OPEN_BROWSER, context, obj.getString("url"));
            				mBuilder.setContentIntent(notificationIntent);
            			}
            		}
            		else if (obj.getInt("target") == NOTIFICATION_BTNS)
            		{
            			if (obj.getInt("type") == OPEN_APP)
            			{
            				notificationIntent	= buildPendingIntent(OPEN_APP, context, context.getPackageName(), obj.getString("scheme"));
                		
                			// For a button, "icon" is read as a drawable resource id and "label"
                			// as the button text.
                			mBuilder.addAction(obj.getInt("icon"), obj.getString("label"), notificationIntent);
            			}
            			else if (obj.getInt("type") == OPEN_BROWSER)
            			{
            				notificationIntent	= buildPendingIntent(OPEN_BROWSER, context, obj.getString("url"));
                		
                			mBuilder.addAction(obj.getInt("icon"), obj.getString("label"), notificationIntent);
            			}
            		}
            	}
            	catch (JSONException e)
            	{
            	}
            }
        }
        catch (JSONException e)
        {
		}
        
        // call notify()
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
        // Posting again with the same _id replaces an earlier notification from this alarm and
        // does not add a second one.
        mNotificationManager.notify(_id, mBuilder.build());
	}
	
	private PendingIntent buildPendingIntent (int from, Context context, String packageName, String scheme)
	{
		Uri.Builder builder = new Uri.Builder();
		// the package name becomes the URI scheme, the given value its authority
		builder.scheme(packageName).authority(scheme);
		
		Uri uri = builder.build();
		Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
		// CLEAR_TOP with SINGLE_TOP lets an activity already running at the top take the new
		// intent, in place of a fresh copy being stacked on it.
		appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// FLAG_CANCEL_CURRENT replaces any matching PendingIntent that already exists under
		// request code _id, so the new URI is the one delivered.
		return PendingIntent.getActivity(context, _id, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private PendingIntent buildPendingIntent (int from, Context context, String url)
	{
		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));	
		appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		return PendingIntent.getActivity(context, _id, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
