/*
 * HostnameVerifier that accepts every host name, whatever the hostname or SSLSession passed in.
 */
package com.bradero.iot.sdk;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

}
