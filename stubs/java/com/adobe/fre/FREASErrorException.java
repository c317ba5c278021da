/*
 * Stand-in for the Adobe AIR runtime (a host program that no registry serves): the checked
 * exception that the runtime's calls declare.
 */
package com.adobe.fre;

public class FREASErrorException extends Exception
{
}
