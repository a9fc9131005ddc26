/*
 * Holds static fields with defaults here; PhoneService.onCreate overwrites them from the shared
 * preferences, and Phone and the screens read them later.
 */
package com.jalvolio.GUI;

/**
 * Brand switches read from the settings at start: chat/SMS and callback behaviour.
 */
public final class BrandConfig {
    public static String smsSetting = "";
    public static String chatMode = "0";
    public static String callbackNumber = "";
    public static String callbackServer = "";
    public static String callMode = "0";
}
