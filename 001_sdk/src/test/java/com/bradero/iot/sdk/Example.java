/*
 * Walks through the client's calls against a broker whose URL comes from the url system property.
 * It subscribes to a wildcard that covers every topic it sends on, so requests, publications and
 * images come back through the callback. It also shows an empty topic being refused.
 */
package com.bradero.iot.sdk;

import java.nio.charset.StandardCharsets;

/**
 * The README's example: mvn -q -pl 001_sdk test-compile exec:java [-Durl=tcp://localhost:1883]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("url", "tcp://localhost:1883");
        DataHubClient client = new DataHubClient.Builder("demo", "secret", "example", "device1")
                .setServerURL(url)
                .setCallback(new ActionCallback() {
                    @Override
                    public void onMessageReceived(String topic, byte[] payload) {
                        System.out.println("received on " + topic + ": " + payload.length + " bytes: "
                                + new String(payload, StandardCharsets.UTF_8));
                    }

                    @Override
                    public void onConnectionStatusChanged(boolean connected) {
                        System.out.println("connected: " + connected);
                    }
                })
                .build();

        // demo/# matches demo/request, demo/publish and demo/image, so this client receives what
        // it sends.
        client.subscribe("demo/#", 5);
        client.sendRequest("demo/request", new Message("first request".getBytes(StandardCharsets.UTF_8)), 1, 5);
        client.sendRequest("demo/request", new Message("second request".getBytes(StandardCharsets.UTF_8)), 1, 5);
        client.publish("demo/publish", new Message("published".getBytes(StandardCharsets.UTF_8)), 1);
        client.uploadImage("demo/image", new Message("GIF89a, a tiny image".getBytes(StandardCharsets.UTF_8)), 1, 5);
        try {
            // The empty topic is refused with a ServiceException; the code is printed and the run
            // goes on.
            client.sendRequest("", new Message(new byte[1]), 1, 5);
        } catch (ServiceException e) {
            System.out.println("empty topic refused with code " + e.getCode());
        }
        // Gives the callback a second to print the incoming messages before unsubscribing.
        Thread.sleep(1000);
        client.unsubscribe("demo/#", 5);
        client.destroy();
        System.out.println("done");
        // Ends the JVM even if client threads are still running.
        System.exit(0);
    }
}
