/*
 * Stand-in for the Facebook SDK's Sharer: holds the Result of a share (the id of the post the
 * stand-in share screen made).
 */
package com.facebook.share;

public interface Sharer
{
    final class Result
    {
        private final String m_postId;

        /** Made by the ShareDialog stand-in. */
        public Result(String postId)
        {
            m_postId = postId;
        }

        @Override
        public String toString()
        {
            return "{Sharer.Result post:" + m_postId + "}";
        }
    }
}
