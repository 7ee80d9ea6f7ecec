/*
 * Checks MySSLSocketFactory against a local TLS server that presents the "server" certificate from
 * the test resource tls.p12. Each test builds one factory that trusts that certificate and one
 * that trusts only the "other" entry. The first handshake must succeed with peer CN=localhost, and
 * the second must fail with SSLHandshakeException. One test covers the constructor that takes a
 * trust KeyStore, using createSocket() and then connect. The other covers the constructor that
 * takes an SSLContext, layering a socket over a plain one.
 */
package org.teltevik.mobileAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** The factory's sockets trust exactly what its trust store or SSLContext trusts. */
@RunWith(RobolectricTestRunner.class)
public class MySSLSocketFactoryTest {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private KeyStore keys;
	private SSLServerSocket server;

	/** A TLS server on this machine that presents the certificate "server". */
	@Before
	public void startServer() throws Exception {
		keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/tls.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyStore serverKey = KeyStore.getInstance("PKCS12");
		serverKey.load(null, null);
		// Copies only the "server" key and its chain into a new store, so the server's key manager
		// has exactly one identity to present.
		serverKey.setKeyEntry("server", keys.getKey("server", PASSWORD), PASSWORD, keys.getCertificateChain("server"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKey, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port. The backlog is 10 and the socket is bound to loopback only.
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// Accepts clients one after another and finishes each handshake. The loop ends once
		// stopServer closes the socket, because accept then throws and isClosed turns true.
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.startHandshake();
				} catch (Exception e) {
					// a refused handshake; the next client may be trusted
				}
			}
		});
		// As a daemon, the thread cannot keep the JVM alive while accept is still blocked.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void fromATrustStoreItTrustsWhatTheStoreHolds() throws Exception {
		SSLSocket trusted = (SSLSocket) new MySSLSocketFactory(trusting("server")).createSocket();
		trusted.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
		trusted.startHandshake();
		assertEquals("CN=localhost", trusted.getSession().getPeerPrincipal().getName());
		trusted.close();

		SSLSocket untrusted = (SSLSocket) new MySSLSocketFactory(trusting("other")).createSocket();
		untrusted.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
		assertThrows(SSLHandshakeException.class, untrusted::startHandshake);
		untrusted.close();
	}

	@Test
	public void fromAContextItTrustsWhatTheContextTrusts() throws Exception {
		SSLSocket trusted = layered(new MySSLSocketFactory(context(trusting("server"))));
		trusted.startHandshake();
		assertEquals("CN=localhost", trusted.getSession().getPeerPrincipal().getName());
		trusted.close();

		SSLSocket untrusted = layered(new MySSLSocketFactory(context(trusting("other"))));
		assertThrows(SSLHandshakeException.class, untrusted::startHandshake);
		untrusted.close();
	}

	private SSLSocket layered(MySSLSocketFactory factory) throws Exception {
		Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		// The final true makes the layered TLS socket close the plain socket when it is itself
		// closed.
		return (SSLSocket) factory.createSocket(plain, "localhost", server.getLocalPort(), true);
	}

	/**
	 * Builds a store with a single certificate entry under the alias, copied from tls.p12.
	 * Trusting "other" leaves the server's certificate untrusted.
	 */
	private KeyStore trusting(String alias) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry(alias, keys.getCertificate(alias));
		return trust;
	}

	/**
	 * No key managers are given because the client presents no certificate; only the trust
	 * managers decide the handshake.
	 */
	private static SSLContext context(KeyStore trust) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}
}
