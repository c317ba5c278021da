/*
 * Stand-in for the Adobe AIR runtime (a host program that no registry serves): the class that
 * the runtime creates for an extension and asks for its contexts.
 */
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
