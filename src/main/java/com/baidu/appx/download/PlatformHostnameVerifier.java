package com.baidu.appx.download;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks the host name with the platform's default verifier.
 */
final class PlatformHostnameVerifier implements HostnameVerifier {

	@Override
	public final boolean verify(String hostname,
			SSLSession session) {
		// The default verifier is read on every call, so one installed later with
		// setDefaultHostnameVerifier applies here too.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

}
