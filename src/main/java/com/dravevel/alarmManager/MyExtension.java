/*
 * Creates the extension's context and keeps it in the static AS3_CONTEXT; dispose disposes and
 * clears it.
 */
package com.dravevel.alarmManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension
{
	public static FREContext AS3_CONTEXT;
	
	public MyExtension() {}

	@Override
    public FREContext createContext(String contextType) {
		AS3_CONTEXT = new MyContext();
		
        return(AS3_CONTEXT);
    }

    @Override
    public void dispose() {
    	AS3_CONTEXT.dispose();
    	AS3_CONTEXT = null;
    }

    @Override
    public void initialize() {}
}
