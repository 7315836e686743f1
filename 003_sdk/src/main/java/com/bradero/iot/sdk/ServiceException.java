/*
 * A checked exception that carries a short code. Its message comes from looking the code up in
 * MESSAGES and formatting that template with the caller's parameters, and getCode returns the code
 * so callers can tell failures apart.
 */
package com.bradero.iot.sdk;

import java.util.HashMap;
import java.util.Map;

public class ServiceException extends Exception {

	public static final String COPYRIGHT = "(c) 2016 Sample Vendor Inc.";
	private static final long serialVersionUID = 1L;

	// codes
	public static final String EXCEPTION_JSON = "0001E";
	public static final String EXCEPTION_IO = "0002E";
    public static final String EXCEPTION_HTTP = "0003E";
    public static final String EXCEPTION_ILLEGAL_PARAMETERS = "0004E";
    public static final String EXCEPTION_NOT_CONNECTED = "0005E";
    public static final String EXCEPTION_MQTT_CONNECTION = "0006E";
    public static final String EXCEPTION_MESSAGE_TOO_BIG="0007E";

	// full messages
	public static final Map<String, String> MESSAGES = new HashMap<String, String>();
	static {
		MESSAGES.put(EXCEPTION_JSON, "JSON processing error (Reason: %s)");
		MESSAGES.put(EXCEPTION_IO, "I/O Error (Reason: %s)");
        MESSAGES.put(EXCEPTION_HTTP, "HTTP Error (Reason: %s)");
        
        MESSAGES.put(EXCEPTION_MQTT_CONNECTION, "Error during establishing the mqtt connection (Reason: %s)");
        // This template has no %s, so String.format ignores any parameters passed with this code.
        MESSAGES.put(EXCEPTION_NOT_CONNECTED, "Cannot execute action as not connected to the messaging server!");
        MESSAGES.put(EXCEPTION_ILLEGAL_PARAMETERS, "Illegal parameters (Details: %s)");
    }
	
    /**
     * A code with a template gives "code: text", e.g. EXCEPTION_IO with "timeout" gives "0002E:
     * I/O Error (Reason: timeout)". A code without one, such as 0007E, gives the bare code and
     * drops the parameters.
     */
    public static String getLogMessage(String exceptionCode, Object... parameters) {
        String format = MESSAGES.get(exceptionCode);
        StringBuilder sb = new StringBuilder();

        if (format != null) {
        	sb.append(exceptionCode).append(": ").append(String.format(format, parameters));
        } else {
        	sb.append(exceptionCode);
        }
        return sb.toString();
    }
    
    private String code;
    
    public ServiceException(String code, Object... parameters) {
    	super(getLogMessage(code, parameters));
    	
    	this.code = code;
    }
    
    /**
     * The cause is kept for stack traces, while the parameters still only fill the message
     * template.
     */
    public ServiceException(String code, Throwable t, Object... parameters) {
    	super(getLogMessage(code, parameters), t);
    	
    	this.code = code;
    }
    
	/**
	 * Returns the code identifying this exception.
	 *
	 * @return The code.
	 */
    public String getCode() {
    	return this.code;
    }
}
