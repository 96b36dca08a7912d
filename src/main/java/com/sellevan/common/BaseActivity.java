package com.sellevan.common;

/**
 * The game's activity between the extension dispatcher and the store-specific activity.
 */
public class BaseActivity extends com.jalsatix.Activity {
    public BaseActivity() {
        super();
    }
}
