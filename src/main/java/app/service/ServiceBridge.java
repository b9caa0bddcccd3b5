/*
 * Static pass-through from app code to ServiceCore: each call forwards its arguments and returns
 * ServiceCore's result unchanged, while isConnected and isAvailable read ServiceCore fields
 * directly instead of calling a method.
 */
package app.service;

import core.ServiceCore;

import javax.microedition.midlet.MIDlet;

public final class ServiceBridge {
    public static void attachMidlet(MIDlet midlet) {
        ServiceCore.attachMidlet(midlet);
    }

    public static void detachMidlet(MIDlet midlet) {
        ServiceCore.detachMidlet(midlet);
    }

    public static boolean verifyCode(int code) {
        return ServiceCore.verifyCode(code);
    }

    public static boolean verifyNamedCode(String token, int code) {
        return ServiceCore.verifyNamedCode(token, code);
    }

    public static boolean isNetworkReady() {
        return ServiceCore.isNetworkReady();
    }

    public static void closeSession() {
        ServiceCore.closeSession();
    }

    public static String fetchToken() {
        return ServiceCore.fetchToken();
    }

    public static void connect() {
        ServiceCore.connect();
    }

    public static boolean isConnected() {
        // Connected means only that ServiceCore.connection is non-null; this method does nothing
        // to check whether that connection still works.
        return ServiceCore.connection != null;
    }

    public static boolean isAvailable() {
        return ServiceCore.available;
    }
}
