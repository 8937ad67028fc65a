/*
 * When the class is initialised, it replaces the JVM's default SSLContext with one whose trust
 * manager wraps the platform's default X509 manager. Server checks go to the wrapped manager
 * first; when that fails, they pass only if the peer host is in ACCEPTED_HOSTS. That set grows
 * through acceptCertificate when the hook answers true, and hosts are never removed from it.
 * Client checks, and the server check that has no host, go straight to the wrapped manager.
 */
package jalvazo.com.jxbrowser;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The browser's handling of failed certificates. When a page's certificate fails, the browser asks
 * the hook set by setCertificateErrored whether to use it anyway; a host so accepted is trusted
 * from then on in this run. Every other certificate is checked as usual.
 */
public final class JxBrowserDriver {

	/**
	 * Read under the class lock in acceptCertificate but called outside it, so a slow hook does
	 * not hold up setCertificateErrored.
	 */
	private static BooleanSupplier certificateErrored = null;

	/**
	 * Lowercased host names. The set has its own monitor because trust checks may run on threads
	 * other than the one calling acceptCertificate.
	 */
	private static final Set<String> ACCEPTED_HOSTS = new HashSet<>();

	static {
		// Installed before the browser makes its first connection, which reads the default
		// context once.
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialising with a null KeyStore makes the factory use the JVM's default trust
			// store.
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				// Only the first X509ExtendedTrustManager is wrapped; when there is none, the
				// default context stays as it was.
				if (trustManager instanceof X509ExtendedTrustManager) {
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(null, new TrustManager[] { new HostTrustManager((X509ExtendedTrustManager) trustManager) }, null);
					// From here on, every caller of SSLContext.getDefault in this JVM gets this
					// context, not only the browser.
					SSLContext.setDefault(context);
					break;
				}
			}
		} catch (Exception e) {
			// Any failure is only printed, and the earlier default context stays in place.
			e.printStackTrace();
		}
	}

	private JxBrowserDriver() {
	}

	public static synchronized void setCertificateErrored(BooleanSupplier certificateErrored) {
		JxBrowserDriver.certificateErrored = certificateErrored;
	}

	/**
	 * Asks the hook about the failed certificate of the host; a yes trusts the host from now on.
	 * Without a hook the certificate is rejected. Call it off the FX thread: the hook may wait for
	 * the user.
	 */
	public static boolean acceptCertificate(String host) {
		// Trimmed here, so the stored name must match getPeerHost exactly apart from case and
		// surrounding spaces.
		host = host == null ? null : host.trim();
		if (host == null || host.isEmpty()) {
			return false;
		}

		BooleanSupplier supplier;
		synchronized (JxBrowserDriver.class) {
			supplier = certificateErrored;
		}

		// The hook gets no host or certificate, so its answer applies to whichever failure led to
		// this call.
		if (supplier == null || !supplier.getAsBoolean()) {
			return false;
		}

		synchronized (ACCEPTED_HOSTS) {
			// Lowercased here and in isAccepted, so "Host" and "HOST" match.
			ACCEPTED_HOSTS.add(host.toLowerCase());
		}
		System.out.println("[Browser] certificate of " + host + " is accepted.");
		return true;
	}

	private static boolean isAccepted(String host) {
		if (host == null) {
			return false;
		}

		synchronized (ACCEPTED_HOSTS) {
			return ACCEPTED_HOSTS.contains(host.toLowerCase());
		}
	}

	/**
	 * The default checks, except that a server certificate of an accepted host passes.
	 */
	private static final class HostTrustManager extends X509ExtendedTrustManager {

		private final X509ExtendedTrustManager trustManager;

		private HostTrustManager(X509ExtendedTrustManager trustManager) {
			this.trustManager = trustManager;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			try {
				this.trustManager.checkServerTrusted(chain, authType, engine);
			} catch (CertificateException e) {
				// getPeerHost is null when the engine was made without a host; then the original
				// error is thrown again.
				if (!isAccepted(engine == null ? null : engine.getPeerHost())) {
					throw e;
				}
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			try {
				this.trustManager.checkServerTrusted(chain, authType, socket);
			} catch (CertificateException e) {
				// This form can learn the host only from an SSLSocket's handshake session; any
				// other socket keeps the original failure.
				SSLSocket sslSocket = socket instanceof SSLSocket ? (SSLSocket) socket : null;
				if (sslSocket == null || sslSocket.getHandshakeSession() == null
						|| !isAccepted(sslSocket.getHandshakeSession().getPeerHost())) {
					throw e;
				}
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// No host is known here, so an accepted host gets no exception in this form.
			this.trustManager.checkServerTrusted(chain, authType);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			this.trustManager.checkClientTrusted(chain, authType, engine);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			this.trustManager.checkClientTrusted(chain, authType, socket);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			this.trustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return this.trustManager.getAcceptedIssuers();
		}
	}
}
