package com.bradero.iot.sdk;

/**
 * Both hooks have empty bodies, so a subclass overrides only the events it needs. They are invoked
 * from the client's asynchronous callbacks.
 */
public abstract class ActionCallback {

    /**
     * received subscribed topic<br>
     *
     * @param topic   subscribed topic
     * @param payload message data
     */
    public void onMessageReceived(String topic, byte[] payload) {
    }

    /**
     * called when connection status changed<br>
     *
     * @param connected true connected, false disconnected
     */
    public void onConnectionStatusChanged(boolean connected) {
    }
}
