package com.dravevel.alarmManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by a firing alarm while the screen is off: its window flags turn the screen on, then it
 * closes itself.
 */
public class WakeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The flags go on before finish(); FLAG_SHOW_WHEN_LOCKED lets the window appear over the
		// lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		finish();
	}
}
