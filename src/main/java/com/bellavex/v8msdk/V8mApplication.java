/*
 * Holds the log tag that SDK classes import for their log output.
 */
package com.bellavex.v8msdk;

public class V8mApplication {
    public static final String  TAG             = "V8MDSK";
}
