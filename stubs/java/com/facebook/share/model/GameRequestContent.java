/*
 * Stand-in for the Facebook SDK's GameRequestContent: message, title and recipient filter of a game
 * request, made with its Builder.
 */
package com.facebook.share.model;

/**
 * Carries only a message, a title and a filter, whereas the SDK's content also has recipients,
 * data and an action type, and its Filters include APP_USERS.
 */
public final class GameRequestContent
{
    public enum Filters
    {
        APP_NON_USERS
    }

    private final String m_message;
    private final String m_title;
    private final Filters m_filters;

    private GameRequestContent(Builder b)
    {
        m_message = b.m_message;
        m_title = b.m_title;
        m_filters = b.m_filters;
    }

    public String getMessage()
    {
        return m_message;
    }

    public String getTitle()
    {
        return m_title;
    }

    public Filters getFilters()
    {
        return m_filters;
    }

    public static class Builder
    {
        private String m_message;
        private String m_title;
        private Filters m_filters;

        public Builder setMessage(String message)
        {
            m_message = message;
            return this;
        }

        public Builder setTitle(String title)
        {
            m_title = title;
            return this;
        }

        public Builder setFilters(Filters filters)
        {
            m_filters = filters;
            return this;
        }

        public GameRequestContent build()
        {
            return new GameRequestContent(this);
        }
    }
}
