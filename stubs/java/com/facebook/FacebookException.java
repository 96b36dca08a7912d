/*
 * Stand-in for the Facebook SDK's FacebookException: the unchecked error that the stand-ins throw
 * or hand to FacebookCallback.onError.
 */
package com.facebook;

public class FacebookException extends RuntimeException
{
    public FacebookException(String message)
    {
        super(message);
    }
}
