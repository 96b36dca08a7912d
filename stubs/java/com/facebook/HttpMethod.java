/*
 * Stand-in for the Facebook SDK's HttpMethod: the stand-in graph serves GET only.
 */
package com.facebook;

public enum HttpMethod
{
    GET
}
