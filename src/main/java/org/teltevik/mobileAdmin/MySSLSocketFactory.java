/*
 * An Apache HttpClient socket factory whose sockets come from its own SSLContext, not from the
 * context the parent builds. One constructor makes a TLS context that checks server certificates
 * against the given key store, and the other adopts a context supplied by the caller. Both
 * overridden createSocket methods delegate to that context.
 */
package org.teltevik.mobileAdmin;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {
	SSLContext sslContext;

	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		sslContext = SSLContext.getInstance("TLS");
	    
	    // Validate server certificates against the given trust store (system default when null)
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);
		// Null key managers mean no client certificate is offered, and the null random source lets
		// the platform choose its default.
		sslContext.init(null, tmf.getTrustManagers(), null);

	}
	
	public MySSLSocketFactory(final SSLContext sslcontext) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // The parent is given default trust, but the two overridden createSocket methods bypass it
        // and use sslcontext.
        super((KeyStore) null);
        
		sslContext = sslcontext;
    }
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
	
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
