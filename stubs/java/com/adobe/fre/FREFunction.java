/*
 * Stand-in for the Adobe AIR runtime (a host program that no registry serves): a function of an
 * extension context's function table, which the runtime calls with the ActionScript arguments.
 */
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
