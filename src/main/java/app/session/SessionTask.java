/*
 * Connects when needed, then verifies the code; only when the network is ready does it also verify
 * it with a fetched token and close the session.
 */
package app.session;

import app.service.ServiceBridge;

final class SessionTask implements Runnable {
    private final int code;

    SessionTask(int code) {
        this.code = code;
    }

    public final void run() {
        if (!ServiceBridge.isConnected()) {
            ServiceBridge.connect();
        }
        if (ServiceBridge.isNetworkReady()) {
            ServiceBridge.verifyCode(this.code);
            ServiceBridge.verifyNamedCode(ServiceBridge.fetchToken(), this.code);
            ServiceBridge.closeSession();
            return;
        }
        ServiceBridge.verifyCode(this.code);
    }
}
