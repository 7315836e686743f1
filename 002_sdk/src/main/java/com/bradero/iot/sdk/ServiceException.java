package com.bradero.iot.sdk;

/**
 * Carries a numeric error code alongside the message, so callers can branch on getCode() instead
 * of the text.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Codes are zero or negative. -3 to -7 follow the MQTT connect refusal reasons given in their
     * comments, and ERROR_IO sits apart at -300.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_ILLEGAL_PARAMETERS = -1;
    public static final int ERROR_DISCONNECTED = -2;
    /**
     * Connect return code: The Server does not support the level of the MQTT
     * protocol requested by the Client
     */
    public static final int ERROR_UNACCEPT_PROTOCOL_VERSION = -3;
    /**
     * Connect return code: The Client identifier is correct UTF-8 but not
     * allowed by the Server
     */
    public static final int ERROR_IDENTIFIER_REJECTED = -4;
    /**
     * Connect return code: The MQTT service is unavailable on the Server
     */
    public static final int ERROR_SERVER_UNAVAILABLE = -5;
    /**
     * Connect return code: The Data contained in the user name or password is
     * malformed
     */
    public static final int ERROR_BAD_USERNAME_OR_PASSWD = -6;
    /**
     * Connect return code: The Client is not authorized to connect
     */
    public static final int ERROR_UNAUTHORIZED = -7;
    public static final int ERROR_AUTHORIZED_SERVER_UNAVAILABLE = -8;
    public static final int ERROR_OPERATION_FAILURE = -9;
    public static final int ERROR_MESSAGE_TOO_BIG = -10;
    public static final int ERROR_NETWORK_UNREACHABLE = -11;
    public static final int ERROR_TIMEOUT = -12;
    public static final int ERROR_IO = -300;

    private int errorCode;

    /**
     * Without a message, getMessage() returns null and only the code identifies the error.
     */
    public ServiceException(int code) {
        errorCode = code;
    }

    public ServiceException(int code, String message) {
        super(message);
        errorCode = code;
    }

    /**
     * Keeps the underlying exception as the cause, so its stack trace is preserved.
     */
    public ServiceException(int code, Throwable t, String message) {
        super(message, t);
        errorCode = code;
    }

    public int getCode() {
        return errorCode;
    }
}
