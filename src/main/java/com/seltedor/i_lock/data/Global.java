/*
 * Holds app-wide static constants: four text labels, written as Unicode escapes and named after
 * kinds of lock secret, and two web addresses.
 */
package com.seltedor.i_lock.data;

public class Global {
    public static final String SECRET_TYPE_BLUETOOTH = "\u85cd\u7259\u958b\u9396";
    public static final String SECRET_TYPE_CARD = "\u9580\u5361\u958b\u9396";
    public static final String SECRET_TYPE_FINGERPRINT = "\u6307\u7d0b\u958b\u9396";
    public static final String SECRET_TYPE_PASSWORD = "\u5bc6\u78bc\u958b\u9396";
    public static final String URL_SELTEDOR_SHOP = "https://www.lockshop.example/";
    public static final String URL_GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.seltedor.i_lock";
}
