/*
 * Apache HTTP socket factory that builds its own TLS SSLContext from the trust managers of the
 * given key store and uses it for new sockets. On layered sockets it checks the host name with the
 * inherited verifier.
 */
package com.vellevio.android.httplibrary.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory whose trust manager validates certificate chains against the given trust store.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Java runs this initializer after super and before the constructor body, so a failure in
	 * getInstance surfaces as the declared NoSuchAlgorithmException.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super(truststore);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);

		// Null key managers and a null SecureRandom leave both choices to the provider's defaults.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// A host that does not match makes verify throw IOException, so the socket is never
		// returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException
	{
		// No host name check runs for this unconnected socket.
		return sslContext.getSocketFactory().createSocket();
	}
}
