package com.bradero.iot.sdk;

public class Constants {

    public static final String COPYRIGHT = "(c) 2016 Example Corp.";
    /**
     * Used when publish has to connect first. The other operations connect with the caller's
     * timeout instead.
     */
    public static final int CONNECTION_TIMEOUT = 10000;

    // MQTT server address
    public static final String DEFAULT_MQTT_URL = "tcp://broker.example:1883";

    // value of keepAlive (seconds)
    public static final int PING_TIME_S = 20;

}
