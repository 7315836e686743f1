/*
 * Shows the connect-first lifecycle. A subscribe before connect is refused with a
 * ServiceException; the client then connects, subscribes to demo/device3 and sends a request, a
 * publication and an image on that topic, so each can come back through onMessageReceived. publish
 * also reports through onPublishSuccess or onPublishFailure.
 */
package com.bradero.iot.sdk;

import java.nio.charset.StandardCharsets;

/**
 * The README's example: mvn -q -pl 003_sdk test-compile exec:java [-Durl=tcp://localhost:1883]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String url = System.getProperty("url", "tcp://localhost:1883");
		DataHubClient client = new DataHubClient.Builder("demo", "secret", "example", "device3")
				.setServerURI(url)
				.setCallback(new ActionCallback() {
					@Override
					public void connectionLost(Throwable throwable) {
						System.out.println("connection lost: " + throwable);
					}

					@Override
					public void onMessageReceived(String topic, byte[] data) {
						System.out.println("received on " + topic + ": " + new String(data, StandardCharsets.UTF_8));
					}

					@Override
					public void onPublishSuccess(Message message) {
						System.out.println("publish success on " + message.getTopic().getName());
					}

					@Override
					public void onPublishFailure(Message message, Throwable throwable) {
						System.out.println("publish failure on " + message.getTopic().getName() + ": " + throwable);
					}
				})
				.build();

		Topic topic = new Topic("demo/device3", 1);
		// Called before connect on purpose: the refusal is printed and the run goes on.
		try {
			client.subscribe(topic);
		} catch (ServiceException e) {
			System.out.println("before connect: " + e.getMessage());
		}
		client.connect();
		client.subscribe(topic);
		// Each Message carries its topic, with QoS 1, and a 5000 ms timeout for the blocking send.
		client.sendRequest(new Message(topic, "a request".getBytes(StandardCharsets.UTF_8), 5000));
		client.publish(new Message(topic, "a published message".getBytes(StandardCharsets.UTF_8), 5000));
		client.uploadImage(new Message(topic, "GIF89a, a tiny image".getBytes(StandardCharsets.UTF_8), 5000));
		// Leaves a second for received messages and publish callbacks to print before
		// unsubscribing.
		Thread.sleep(1000);
		client.unsubscribe(topic);
		client.disconnect();
		System.out.println("done");
		// Ends the JVM even if client threads are still running.
		System.exit(0);
	}
}
