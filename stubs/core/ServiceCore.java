package core;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online-service SDK that app.service.ServiceBridge calls; the SDK itself can't be
 * had. It has only the members the bridge uses, reaches no server and has no network: a session is
 * a local handle, and no code is ever accepted.
 */
public final class ServiceCore {
    /** The open session, null until connect and again after closeSession. */
    public static Object connection = null;
    /** The service is never offered. */
    public static boolean available = false;

    public static void attachMidlet(MIDlet midlet) {
    }

    public static void detachMidlet(MIDlet midlet) {
    }

    public static boolean verifyCode(int code) {
        return false;
    }

    public static boolean verifyNamedCode(String token, int code) {
        return false;
    }

    public static boolean isNetworkReady() {
        return false;
    }

    public static synchronized void connect() {
        connection = new Object();
    }

    public static synchronized void closeSession() {
        connection = null;
    }

    /** No token is issued without a network. */
    public static String fetchToken() {
        return null;
    }
}
