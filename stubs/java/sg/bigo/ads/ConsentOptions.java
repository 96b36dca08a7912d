/*
 * Stand-in for the Bigo Ads SDK's ConsentOptions: the kinds of user consent the app can give the
 * SDK (only those the project passes).
 */
package sg.bigo.ads;

public enum ConsentOptions
{
    GDPR,
    CCPA
}
