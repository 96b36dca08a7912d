/*
 * Stand-in for Play In-App Review's ReviewInfo (play review library): the right to show one review
 * flow, given by requestReviewFlow.
 */
package com.google.android.play.core.review;

public final class ReviewInfo
{
    private final long m_requested_at;

    ReviewInfo( final long requestedAt )
    {
        m_requested_at = requestedAt;
    }

    @Override
    public String toString()
    {
        return "ReviewInfo{requestedAt=" + m_requested_at + "}";
    }
}
