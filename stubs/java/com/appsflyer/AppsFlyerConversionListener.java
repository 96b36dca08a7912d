/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener: only the type that
 * AppsFlyerLib.init takes for its listener of attribution data. The app gives none (null), and the
 * stand-in has no attribution data to give, so it has no callbacks.
 */
package com.appsflyer;

public interface AppsFlyerConversionListener
{
}
