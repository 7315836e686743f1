package com.bradero.iot.sdk;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Utils {

	/**
	 * Accepts every certificate chain; used when the client is set to ignore the server's
	 * certificate.
	 */
	public static final TrustManager trustAllCerts = new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};
}
