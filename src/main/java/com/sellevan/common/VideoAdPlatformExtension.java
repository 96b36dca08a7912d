package com.sellevan.common;

/**
 * The video ad extension that the game registers, with both ad kinds of the base enabled.
 */
public class VideoAdPlatformExtension extends VideoAdPlatformExtensionBase {
    public VideoAdPlatformExtension(String key) {
        super(key);
    }
}
