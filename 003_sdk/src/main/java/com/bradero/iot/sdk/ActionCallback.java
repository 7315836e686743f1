/*
 * Receives DataHubClient events: lost connections, arriving messages and the results of
 * asynchronous publishes.
 */
package com.bradero.iot.sdk;

public interface ActionCallback {
	
	public void connectionLost(Throwable throwable);

	public void onMessageReceived(String topic, byte[] data);

	public void onPublishSuccess(Message message);
	
	public void onPublishFailure(Message message,Throwable throwable);

}
