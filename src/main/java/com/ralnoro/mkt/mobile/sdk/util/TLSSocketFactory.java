/*
 * Wraps the default socket factory of a "TLS" SSLContext and passes each created socket through
 * configureSocket. For SSL sockets, configureSocket narrows the enabled protocols to TLSv1.2 and
 * returns any other socket unchanged. When SLog is at DEBUG or above at creation time, it also
 * attaches a listener that logs the provider, cipher suite and protocol after the handshake.
 * Cipher suite queries go straight to the delegate, so only the protocol is restricted.
 */
package com.ralnoro.mkt.mobile.sdk.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that restricts created SSL sockets to TLS v1.2.
 *
 */
public class TLSSocketFactory extends SSLSocketFactory
{

	@Override
	public Socket createSocket() throws IOException {
		// The unconnected socket gets its protocols set before any connect, so its later handshake
		// is also limited.
		return configureSocket(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This overload layers TLS over the already-connected socket s.
		return configureSocket(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return configureSocket(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return configureSocket(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configureSocket(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
	}
	private SSLSocketFactory delegate;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		// Null arguments select the default key managers, trust managers and random source.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}
	
	private Socket configureSocket(Socket socket)
	{
	  if (socket != null && socket instanceof SSLSocket) {
	    SSLSocket sslSocket = (SSLSocket) socket ;
	    // Only TLSv1.2 is offered in the handshake, so peers limited to older versions cannot
	    // connect.
	    sslSocket.setEnabledProtocols(new String[] {"TLSv1.2"}) ;
	    
	    // The level is checked once per socket, at creation. The listener's own messages still
	    // pass through SLog.d.
	    if (SLog.getLevel()>=SLog.DEBUG) {
	    	sslSocket.addHandshakeCompletedListener(
	    			new HandshakeCompletedListener() {					
						@Override
						public void handshakeCompleted(HandshakeCompletedEvent event) {
							try {
								SLog.d("SSL", "Default provider: "+SSLContext.getDefault().getProvider().getName());
								SLog.d("SSL", "Cipher suite: "+event.getSession().getCipherSuite());
								SLog.d("SSL", "Protocol: "+event.getSession().getProtocol());
							} catch (Exception e) {
								// Exceptions raised while gathering debug details are logged and
								// not passed back to the handshake.
								SLog.e(e,"SSL","SSL debug error: "+e.getMessage());
							}
						}
					});
	    }
	  }
	  return socket;
	}
	@Override
	public String[] getDefaultCipherSuites()
	{
		// Suites are not filtered; the delegate's lists are returned unchanged.
		return delegate.getDefaultCipherSuites();
	}
	@Override
	public String[] getSupportedCipherSuites()
	{
		return delegate.getSupportedCipherSuites();
	}

}
