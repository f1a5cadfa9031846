/*
 * Keeps one TCP connection, plain or TLS, to host and port, and runs it on three threads. A
 * receive thread reads into a shared buffer and hands each chunk to the Listener. A send thread
 * drains a queue that send() fills. A watchdog drops the connection when one write stays in
 * progress for 3 seconds or more. connect builds the socket, starts the receive, timeout and send
 * threads in that order and then reports onConnected; a failed attempt is retried through
 * retryConnect before onDisconnected(abnormal=true) is reported. closeSocket and disconnect tear
 * down the streams and threads, and requestedDisconnect marks a close the caller asked for so its
 * read failure is not reported as an error.
 */
package net;

import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;

import app.channel.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TcpClient
{
	/**
	 * Chooses between stream reads and the selector loop in receiveRunnable; the constructor also
	 * reads it to decide whether nioBuffer is allocated.
	 */
	private boolean 	blocking = true;
	/**
	 * 100*1024 = 102400 bytes, the size of readBuffer and nioBuffer, so one onData chunk is never
	 * longer than this.
	 */
	private final int 	bufferSize = 100*1024;
	public boolean		useSsl = true;
	public String		host;
	public int			port;
	/**
	 * Milliseconds passed to Socket.connect, so 3000 is three seconds.
	 */
	public int 			connectTimeout = 3000;
	/**
	 * SO_TIMEOUT in milliseconds, where 0 lets reads block without limit; setReadTimeout stores
	 * seconds times 1000 here.
	 */
	public int 			readTimeout = 0;
	private Socket		socket = null;
	/**
	 * Hash code of the current socket, used only to tag log lines.
	 */
	private int			socketId = 0;
	private Selector	selector = null;
	private SocketChannel channel = null;
	private SSLSocket 	sslSocket;
	private DataOutputStream	out = null;
	private DataInputStream	in = null;
	public interface Listener
	{
		public void onData(TcpClient client, byte[] data, int length);
		public void onConnected(TcpClient client);
		public void onDisconnected(TcpClient client, boolean abnormal);
	}

	private Thread	receiveThread;
	private Thread	sendThread;
	private Thread	timeoutThread;
	private Listener listener = null;
	private boolean closing = false;
	private Context context;
	/**
	 * Points to this object so the inner runnables can pass it to the listener callbacks.
	 */
	private TcpClient client = null;
	// Filled by any thread that sends and emptied by the send thread, so a concurrent deque
	private Deque<byte[]> sendQueue = new ConcurrentLinkedDeque<byte[]>();
	/**
	 * Both read paths fill this one array and pass it to onData, so its contents hold only until
	 * the next read.
	 */
	private byte[] readBuffer = new byte[bufferSize];
	private ByteBuffer nioBuffer;

	/**
	 * Starts at -1 and is set to 0 before each abnormal onDisconnected and by the watchdog.
	 */
	private int lastError = -1;
	private String identifier = "";
	/**
	 * PEM text of a CA certificate; when connect runs with useCertificate true, it is the only
	 * trust anchor, and setCertificate replaces it.
	 */
	private String certificate = "-----BEGIN CERTIFICATE-----\n" +
			"MIIDhzCCAm8CCQDrL3ZM0widljANBgkqhkiG9w0BAQsFADCBhzELMAkGA1UEBhMC\n" +
			"S1IxDjAMBgNVBAgMBVNlb3VsMQ4wDAYDVQQHDAVTZW91bDESMBAGA1UECgwJSU1Q\n" +
			"VFQgSW5jMQ4wDAYDVQQLDAVTYWxlczEXMBUGA1UEAwwOUHJvUFRUMiBSb290Q0Ex\n" +
			"GzAZBgkqhkiG9w0BCQEWDGNzQGltcHR0LmNvbTAgFw0yMDA4MTMwNDM3MzRaGA8y\n" +
			"MTIwMDcyMDA0MzczNFowgYAxCzAJBgNVBAYTAktSMQ4wDAYDVQQIDAVTZW91bDEO\n" +
			"MAwGA1UEBwwFU2VvdWwxEjAQBgNVBAoMCUlNUFRUIEluYzEOMAwGA1UECwwFU2Fs\n" +
			"ZXMxEDAOBgNVBAMMB1Byb1BUVDIxGzAZBgkqhkiG9w0BCQEWDGNzQGltcHR0LmNv\n" +
			"bTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALK5J6xauxSf1gFw4MmV\n" +
			"eT1Nbt8JphzrC1SR+fLUiqjP4Y73jhwK6w+F3OjzeOPe+ADdcXn9r1Wv4tgpjbQq\n" +
			"wS9RwpaKSmT7TzDfBa8w7p7ST69EQyqTrJwc2Ad/tB9NnNb26GSfD7jCwvR+J9J8\n" +
			"le9q6MhCutY0NQgXzJIgJhuzfJrx5ODzQskxU3IgRAHzKUXm8GJBkmaRteWHsiIt\n" +
			"+Kc8uHwQ3pcdR9q2cbhQUbFmICmXpzQleXKHtdiJ2Gma2b2SyWGm2qYgnhV1XJW1\n" +
			"AIdlnCulna32pzgrb1Yluo8jeXd8ZZVlWIIVOE7aV8DYgM4RSD1G1E+ZenN5dHdl\n" +
			"QDkCAwEAATANBgkqhkiG9w0BAQsFAAOCAQEAJRyh1O8IoJ1EV27Lxznp8Gwukkz1\n" +
			"mViZsUn/iArjGHF1ELcIzLYd9UKUMMhPkZ1nAOsAtJh0qVhUxsrhUfuS55/Selsf\n" +
			"lVfneV6JuW09jPyDuMgrET7MHhOiuDnJGRjvV8HWydpll7eeBkPIZsvnh+YLBMjx\n" +
			"l0n12cqLN7n+AxMzoMAutDMqZl/uHW6FDQt0H4NKQxtnV9h2cJgUDu+dvWX8mBrA\n" +
			"MD+Ii11QnppaTWN1KYokrpr9gYQbaVR5TSOnbgqqJUjaaOS6D70V8lsRP1Ki9XiY\n" +
			"iNTCwFHWEh9CpPOxHVw5ycH++IcbORrQypRzZDVHOiWfUNByvJVYqvH01A==\n" +
			"-----END CERTIFICATE-----";
	private int sequence;

	/**
	 * Set by the caller before closing, so the read failure that the close causes ends the receive
	 * loop quietly; disconnect resets it to false at its end.
	 */
	private boolean requestedDisconnect = false;

	/**
	 * Wall-clock time in milliseconds at which the send thread began its current write; the
	 * watchdog measures against it.
	 */
	private long lastSendTime;

	private Object lock = new Object();

	/**
	 * True only while out.write and flush run inside sendLoop.
	 */
	private boolean sending;

	/**
	 * When not empty, applied as the enabled suites of the next TLS socket and then cleared, so it
	 * affects a single connection.
	 */
	private List cipherSuites = new ArrayList();
	/**
	 * Watchdog: after waiting up to 3 s it disconnects if a write has been in progress 3000 ms or
	 * more; otherwise it waits until sendLoop notifies it at the start of a write, then sleeps 1 s
	 * and loops. Example: a write starts at t=10000 and wakes it, the sleep ends at 11000,
	 * wait(3000) ends near 14000, and 4000 >= 3000 triggers disconnect(true, ...) if sending is
	 * still true.
	 */
	Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			while (timeoutThread != null && !timeoutThread.isInterrupted()) {
				// The thread object itself is the monitor, the same one sendLoop notifies and
				// disconnect wakes.
				synchronized (timeoutThread) {
					try {
						timeoutThread.wait(3000);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
				DLog.log("TCPClient", "sendTimeoutThread is running...");

				long currentTime = System.currentTimeMillis();
				if (sending && currentTime - lastSendTime >= 3000) {
					DLog.log("TCPClient", "sendTimeoutThread Timeout elapsed : " + (currentTime - lastSendTime));
					lastError = 0;
					AppLogger.getInstance().writeLog("NET", "sendTimeoutRunnable" + "," + "," + socketId + ":" + 3000 + "," + "timeout");
					// Reports onDisconnected only if the socket still counted as connected, with
					// abnormal set.
					disconnect(true, isConnected());
				} else {
					synchronized (timeoutThread) {
						try {
							timeoutThread.wait();
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}
	};


	/**
	 * Performs one step of the send thread: it peeks at the head packet and removes it only after
	 * write and flush return, so a packet leaves the queue only once written. On an empty queue it
	 * waits on the sendThread monitor until send() or disconnect notifies. Always returns 0.
	 */
	private int sendLoop()
	{
		try {
			if (sendQueue.size() > 0) {
				byte[] writeBytes = sendQueue.getFirst();
				if (writeBytes != null) {
					// With no usable socket, it interrupts itself and the watchdog so both loops
					// end; the packet stays queued.
					if (socket == null || !socket.isConnected() || out == null) {
						sendThread.interrupt();
						synchronized (timeoutThread) {
							timeoutThread.interrupt();
						}
					} else {
						// Records the start time and sets sending before waking the watchdog from
						// its untimed wait, so the watchdog sees this write.
						lastSendTime = System.currentTimeMillis();
						sending = true;
						synchronized (timeoutThread) {
							timeoutThread.notifyAll();
						}
						out.write(writeBytes);
						out.flush();
						AppLogger.getInstance().writeLog("NET", "sendPacket,_dos.write," + socketId + "," + writeBytes.length);
						sending = false;
						sendQueue.removeFirst();
					}
				}
			} else {
				// checked again under the lock send() notifies with, so no wake-up is missed
				synchronized (sendThread) {
					if (sendQueue.isEmpty())
						sendThread.wait();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String exceptionMessage = e.getMessage();
			// Rewrites this socket error text before logging.
			if (exceptionMessage.startsWith("Software caused connection abort")) {
				exceptionMessage = exceptionMessage.replace("Software caused connection abort", "Network pipe");
			}
			AppLogger.getInstance().writeLog("NET", "sendPacket" + "," + "," + socketId + "," + exceptionMessage);

			// as on the receiving side, a send failing on a socket being closed on request is no network error
			if(!(e instanceof InterruptedException) && !requestedDisconnect)
			{
				closeSocket();
				if(listener != null)
				{
					lastError = 0;
					listener.onDisconnected(client, true);
				}
			}
		}
		return 0;
	}

	/**
	 * Opens out on the socket's stream, replacing any stream connect made, and calls sendLoop
	 * until interrupted; any exception ends the thread without a report.
	 */
	Runnable sendRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				out = new DataOutputStream(socket.getOutputStream());
				while (sendThread != null && !sendThread.isInterrupted()) {
					sendLoop();
				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Blocking mode: read returns at least one byte, -1 at end of stream, or throws
	 * SocketTimeoutException when readTimeout elapses, which goes to the catch as an abnormal
	 * disconnect. onData receives raw chunks with no message framing.
	 */
	Runnable receiveRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				in = new DataInputStream(socket.getInputStream());
				while (receiveThread != null && !receiveThread.isInterrupted()) {
					if (blocking) {
						if(in == null)
							break;

						int readOptKey = in.read(readBuffer);
						AppLogger.getInstance().writeLog("NET", "receiveRunnable,_dis.read," + socketId + "," + readOptKey);
						if (readOptKey > 0) {
							if (listener != null) {
								listener.onData(client, readBuffer, readOptKey);
							}
						} else {
							DLog.log("TCPClient", "read fail : " + readOptKey + " isRequestedDisconnect : " + requestedDisconnect
									+ " getIdentifier() : " + getIdentifier());
							// A -1 from the peer's close counts as a failure unless the caller
							// asked to disconnect, in which case the loop ends and closeSocket
							// runs below.
							if (!requestedDisconnect) {
								throw new Exception("Read fail : " + readOptKey);
							} else {
								break;
							}
						}
					} else {
						int oprKey = selector.select();
						DLog.log("TCPClient", "selector  select optKey : " + oprKey);
						// A select that returns with no ready keys is treated as a failure.
						if (oprKey == 0) {
							throw new Exception("Selector key is 0");
						}
						Set keys = selector.selectedKeys();
						Iterator iter = keys.iterator();
						while (iter.hasNext()) {
							SelectionKey key = (SelectionKey) iter.next();
							DLog.log("TCPClient", "selector key : " + key);
							// A connect that completes is finished here and then reported through
							// onConnected.
							if (key.isConnectable()) {
								SocketChannel sc = (SocketChannel) key.channel();
								if(sc.isConnectionPending()) // 연결중인 상태
								{
									sc.finishConnect(); // 연결
								}
								DLog.log("TCPClient", "selector connected!!");
								if (listener != null) {
									listener.onConnected(client);
								}
							} else if (key.isReadable()) {
								readNIO(key);
							}
							// Removing the key keeps it from being handled again after the next
							// select.
							iter.remove();
						}
					}
				}
				closeSocket();
			} catch(Exception e)
			{
				String exceptionMessage = e.getMessage();
				if (exceptionMessage != null && exceptionMessage.startsWith("Software caused connection abort")) {
					exceptionMessage = exceptionMessage.replace("Software caused connection abort", "Network pipe");
				}
				AppLogger.getInstance().writeLog("NET", "receiveRunnable" + "," + "," + socketId + "," + exceptionMessage);

				// On a requested close nothing is reported here, because disconnect reports on its
				// own; an interrupt is reported as a normal disconnect.
				if (!requestedDisconnect) {
					e.printStackTrace();
					closeSocket();
					if (listener != null) {
						if (!(e instanceof InterruptedException)) {
							lastError = 0;
							listener.onDisconnected(client, true);
						} else {
							listener.onDisconnected(client, false);
						}
					}
				}
			}
		}
	};

	/**
	 * Field initialisers run before this body, so nioBuffer exists only when blocking starts out
	 * false.
	 */
	public TcpClient(Context context)
	{
		this.context = context;
		client = this;

		if(!blocking)
		{
			nioBuffer = ByteBuffer.allocate(bufferSize);
		}
	}

	/**
	 * Copies the channel bytes into readBuffer so the listener sees the same array in both modes.
	 * With nRead 0, onData gets a zero-length chunk and then the channel is closed; with -1 the
	 * copy is skipped. The "Read fail" exception is caught by the last catch and only logged, so
	 * it never reaches receiveRunnable.
	 */
	private void readNIO(SelectionKey key)
	{
		SocketChannel sc = (SocketChannel) key.channel();
		int nRead = 0;
		try
		{
			nioBuffer.clear();
			nRead = sc.read(nioBuffer);
			AppLogger.getInstance().writeLog("NET", "read,sc.read," + socketId + "," + nRead);
			DLog.log("TCPClient", "NIO read : " + nRead + " receiveBufferNIO p : " + nioBuffer.position() + " receiveBufferNIO limit : "
					+ nioBuffer.limit() + " receiveBufferNIO cap : " + nioBuffer.capacity());
			if (nRead != -1)
			{
				System.arraycopy(nioBuffer.array(), 0, readBuffer, 0, nRead);

				if(listener != null) {
					listener.onData(client, readBuffer, nRead);
				}
			}

			if (nRead <= 0)
			{
				key.channel().close();
				key.cancel();
				DLog.log("TCPClient", "NIO read fail : " + nRead + " isRequestedDisconnect : " + requestedDisconnect
						+ " getIdentifier() : " + getIdentifier());
				if (!requestedDisconnect) {
					throw new Exception("Read fail : " + nRead);
				}
			}
		} catch (IOException ioe)
		{
			AppLogger.getInstance().writeLog("NET", "read,," + socketId + "," + ioe.getMessage());
			try
			{
				// An I/O error closes the channel and is only logged.
				sc.close();
			} catch (IOException e2) {}
		} catch(Exception e)
		{
			AppLogger.getInstance().writeLog("NET", "read,," + socketId + "," + e.getMessage());
		}
	}

	/**
	 * Reuses the host, port and timeouts that connect stored in the fields.
	 */
	private void retryConnect(boolean useCertificate) {
		connect(host, port, useSsl, connectTimeout, readTimeout, useCertificate);
	}

	/**
	 * Allows a single retry per run of failures; success and closeSocket clear it.
	 */
	private boolean connectFailed = false;
	/**
	 * Limits TLS handshake failures to one retry; disconnect and non-handshake failures clear it.
	 */
	private boolean certPathFailed = false;
	/**
	 * Closes the socket first so that blocked reads and writes fail, then stops each thread with
	 * notify, interrupt and a join of up to 100 ms. It reports onDisconnected only when
	 * wasConnected was captured true before the close.
	 */
	private void disconnect(boolean abnormal, boolean wasConnected)
	{
		closeSocket();
		// thread 리셋
		if(receiveThread != null)
		{
			receiveThread.interrupt();
			try {
				if (receiveThread != null && receiveThread.isAlive())
					receiveThread.join(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			receiveThread = null;
		}
		if(sendThread != null)
		{
			// Wakes the send thread out of its wait on an empty queue.
			synchronized (sendThread) {
				sendThread.notifyAll();
			}
			sendThread.interrupt();
			try {
				if (sendThread != null && sendThread.isAlive())
					sendThread.join(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendThread = null;
		}
		if(timeoutThread != null)
		{
			synchronized (timeoutThread) {
				timeoutThread.notifyAll();
			}
			timeoutThread.interrupt();
			try {
				if (timeoutThread != null && timeoutThread.isAlive())
					timeoutThread.join(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			timeoutThread = null;
		}
		if(wasConnected && listener != null)
			listener.onDisconnected(client, abnormal);
		requestedDisconnect = false;
		certPathFailed = false;
	}
	
	/**
	 * Synchronized on this, like closeSocket, so the recursive retry runs under the same reentrant
	 * lock. Returns true only when this attempt connects; a retry's result is ignored, and the
	 * outer call still returns false, so onConnected is the signal that a retry succeeded.
	 */
	private synchronized boolean connect(String address, int port, boolean useSSL, int connectionTimeout, int readTimeout, boolean useCertificate)
	{
		DLog.log("TCPClient", "connect address : " + address + " port : " + port + " useSSL : " + useSSL
				+ " connectionTimeout : " + connectionTimeout + " readTimeout : " + readTimeout + " receiveThread : " + receiveThread);
		host = address;
		this.port = port;
		if(useSSL)
		{
			try
			{
				SSLContext sslContext;
				
				try
				{
					// When TLSv1.2 is unavailable, getInstance throws and the catch falls back to
					// "TLS".
					sslContext = SSLContext.getInstance("TLSv1.2"); 
					if(sslContext == null)
						sslContext = SSLContext.getInstance("TLS"); 
				} catch (Exception e)
				{
					sslContext = SSLContext.getInstance("TLS");
				}
					// With useCertificate, only the embedded CA is trusted; otherwise init with
					// nulls uses the platform's default trust managers.
					if(useCertificate && !certificate.isEmpty()) {
						InputStream is = new ByteArrayInputStream(certificate.getBytes());
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						X509Certificate ca = (X509Certificate) cf.generateCertificate(is);


						// Create a KeyStore containing our trusted CAs
						String keyStoreType = KeyStore.getDefaultType();
						KeyStore keyStore = KeyStore.getInstance(keyStoreType);
						keyStore.load(null, null);
						keyStore.setCertificateEntry("ca", ca);

						// Create a TrustManager that trusts the CAs in our KeyStore
						String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
						tmf.init(keyStore);
						// Create an SSLContext that uses our TrustManager
						sslContext.init(null, tmf.getTrustManagers(), null);
					} else {
						sslContext.init(null, null, null);
					}

					SocketFactory sslFactory = sslContext.getSocketFactory();
					InetSocketAddress socketAddress = new InetSocketAddress(address, port);
					// Created unconnected so that connectionTimeout can be applied to the connect
					// call.
					socket = (SSLSocket) sslFactory.createSocket();
					socketId = socket.hashCode();

					DLog.log("TCPClient", "socketAddress : " + socketAddress + " useBlocking : " + blocking);

					if (blocking) {
						if (receiveThread != null) {
							receiveThread.interrupt();
							try {
								receiveThread.join(100);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						sslSocket = (SSLSocket) socket;
						socket.setSoTimeout(readTimeout);
						if(cipherSuites.size() != 0)
						{
							((SSLSocket) socket).setEnabledCipherSuites((String[]) cipherSuites.toArray(new String[cipherSuites.size()]));
							cipherSuites.clear();
						}
						DLog.log("TCPClient", "before _sSocket.connect connectionTimeout : " + connectionTimeout);
						// The TCP connect; the handshake is started explicitly after it, so TLS
						// failures surface in this method's catch and not on the first read.
						socket.connect(socketAddress, connectionTimeout);
						DLog.log("TCPClient", "after _sSocket.connect _sSocket.isConnected() : " + socket.isConnected()
								+ " isClosed : " + socket.isClosed());
						if (socket.isConnected()) {
							((SSLSocket) socket).startHandshake();
							// SSLSocket does not check the host name itself, so the default HTTPS
							// verifier checks the session certificate against the address.
							if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(address, ((SSLSocket) socket).getSession())) {
								socket.close();
								throw new SSLPeerUnverifiedException("Host name not verified: " + address);
							}
						} else {
							AppLogger.getInstance().writeLog("SYS", "connect,," + socketId + ":" + address + ":" + port + "," + "failure1");
							return false;
						}

						InputStream is = socket.getInputStream();

						// Threads start only after the handshake and host check pass.
						receiveThread = new Thread(receiveRunnable);
						receiveThread.start();

						if (sendThread != null) {
							sendThread.interrupt();
							try {
								sendThread.join(100);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// the send thread locks on the timeout thread, so that one is made first
						timeoutThread = new Thread(timeoutRunnable);
						timeoutThread.start();

						sendThread = new Thread(sendRunnable);
						sendThread.start();

						connectFailed = false;
						if (listener != null)
							listener.onConnected(client);
					}
					AppLogger.getInstance().writeLog("SYS", "connect" + "," + "," + socketId + ":" + address + ":" + port + "," + "success");
					return true;
				
			} catch(Exception e)
			{
				e.printStackTrace();
				String exceptionMessage = e.getMessage();
				if (exceptionMessage.startsWith("Software caused connection abort")) {
					exceptionMessage = exceptionMessage.replace("Software caused connection abort", "Network pipe");
				}
				AppLogger.getInstance().writeLog("SYS", "connect" + "," + "," + socketId + ":" + address + ":" + port + "," + exceptionMessage);
				DLog.log("TCPClient", "connect Exception : " + e.getMessage());
				// Handshake failure: a certificate path error retries while trusting the embedded
				// CA, and any other handshake error retries with the same settings. Together with
				// connectFailed, repeated handshake failures lead to four attempts before
				// onDisconnected: fail, cert retry, connectFailed retry, cert retry again, then
				// report.
				if((e instanceof SSLHandshakeException) && !certPathFailed) {
					// certificate path rejected: retry once trusting the bundled CA certificate
					if(e.getMessage().indexOf("java.security.cert.CertPathValidatorException") >= 0) {
						certPathFailed = true;
						retryConnect(true);
						return false;
					} else {
						certPathFailed = true;
						retryConnect(useCertificate);
						return false;
					}
				} else {
					// Other failures: the first is retried with the same settings, and the second
					// clears connectFailed and reports onDisconnected(true). Example: attempt 1
					// fails and connectFailed becomes true, attempt 2 fails and it goes back to
					// false, then the listener is told.
					certPathFailed = false;
					if (!connectFailed) {
						connectFailed = true;
						retryConnect(useCertificate);
						return false;
					} else {
						connectFailed = false;
						if (listener == null)
							return false;
						lastError = 0;
						listener.onDisconnected(client, true);
					}
				}
				return false;
			}
		}
		else
		{
			try
			{
				InetSocketAddress socketAddress = new InetSocketAddress(address, port);
				if(blocking)
				{
					socket = new Socket();
					socketId = socket.hashCode();
					socket.connect(socketAddress, connectionTimeout);
					// Nagle is turned off so small packets go out at once, and linger makes close
					// wait up to 3 s for unsent data.
					socket.setTcpNoDelay(true);
					socket.setSoTimeout(readTimeout);
					socket.setSoLinger(true, 3);
					if(socket.isConnected())
					{
						OutputStream os = socket.getOutputStream();
						// The send thread replaces this stream with its own when it starts.
						out = new DataOutputStream( os );
						in = new DataInputStream( socket.getInputStream() );

						// receive thread 생성/실행
						if(receiveThread != null) {
							receiveThread.interrupt();
							try {
								receiveThread.join(100);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						receiveThread = new Thread(receiveRunnable);
						receiveThread.start();

						// send thread 생성/실행
						if(sendThread != null) {
							sendThread.interrupt();
							try {
								sendThread.join(100);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						if (timeoutThread != null) {
							timeoutThread.interrupt();
							try {
								timeoutThread.join(100);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// the send thread locks on the timeout thread, so that one is made first
						timeoutThread = new Thread(timeoutRunnable);
						timeoutThread.start();

						sendThread = new Thread(sendRunnable);
						sendThread.start();

						connectFailed = false;
						DLog.log("TCPClient", "socket Connected  _dos : " + out);

						if(listener != null)
							listener.onConnected(client);
					}
					else
					{
						AppLogger.getInstance().writeLog("SYS", "connect,," + socketId + ":" + address + ":" + port + "," + "failure2");
						return false;
					}
				}
				AppLogger.getInstance().writeLog("SYS", "connect" + "," + "," + socketId + ":" + address + ":" + port + "," + "success");
				return true;
			} catch(Exception e)
			{
				e.printStackTrace();
				String exceptionMessage = e.getMessage();
				if (exceptionMessage.startsWith("Software caused connection abort")) {
					exceptionMessage = exceptionMessage.replace("Software caused connection abort", "Network pipe");
				}
				AppLogger.getInstance().writeLog("SYS", "connect"+","+","+socketId+":"+address+":"+port+","+exceptionMessage);
				DLog.log("TCPClient", "connect Exception : " + e.getMessage());
				certPathFailed = false;
				if(!connectFailed)
				{
					connectFailed = true;
					// Plain connections always retry with useCertificate false, since no
					// certificate is used here.
					retryConnect(false);
					return false;
				} else {
					connectFailed = false;
					if(listener == null)
						return false;

					lastError = 0;
					listener.onDisconnected(client, true);
				}
			}
		}
		return false;
	}

	/**
	 * Closes the streams, then the channel and socket, then nulls them so isConnected turns false
	 * and sendLoop sees no socket. It stops the send and watchdog threads but not the receive
	 * thread, whose read fails on the closed socket.
	 */
	private synchronized void closeSocket()
	{
		try
		{
			if(out != null)
				out.close();
			if(in != null)
				in.close();
			if(channel != null)
				channel.close();
			if(socket != null)
				socket.close();
			AppLogger.getInstance().writeLog("NET", "disconnectInternal" + "," + "," + socketId + "," + "success");
		}catch(Exception e)
		{
			e.printStackTrace();
			String exceptionMessage = e.getMessage();
			if (exceptionMessage.startsWith("Software caused connection abort")) {
				exceptionMessage = exceptionMessage.replace("Software caused connection abort", "Network pipe");
			}
			AppLogger.getInstance().writeLog("NET", "disconnectInternal"+","+","+socketId+","+exceptionMessage);
		}
		out = null;
		in = null;
		socket = null;
		// Unsent packets are dropped, so a new connection starts with an empty queue.
		sendQueue.clear();

		connectFailed = false;
		if(sendThread != null) {
			sendThread.interrupt();
			try {
				sendThread.join(100);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		sendThread = null;
		if(timeoutThread != null) {
			timeoutThread.interrupt();
			try {
				timeoutThread.join(100);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		timeoutThread = null;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public int getLastError() {
		return lastError;
	}

	public String getCertificate() {
		return certificate;
	}
	
	/**
	 * Socket.isConnected stays true after close once connected, so this relies on closeSocket
	 * setting socket to null.
	 */
	public boolean isConnected()
	{
		if(socket != null)
			return socket.isConnected();
		else
			return false;
	}
	
	/**
	 * Queues the packet and notifies under the monitor sendLoop waits on. With no send thread yet,
	 * the packet only waits in the queue, and connectAsync clears the queue, so packets queued
	 * before connecting are dropped. Always returns 0.
	 */
	public int send(byte[] bytes)
	{
		sendQueue.add(bytes);
		try {
			if (sendThread != null) {
				synchronized (sendThread) {
					sendThread.notifyAll();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Clears the queue, then connects on a new thread; the outcome arrives only through the
	 * listener.
	 */
	public void connectAsync()
	{
		sendQueue.clear();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				connect(host, port, useSsl, connectTimeout, readTimeout, false);
			}
		}).start();
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setIdentifier(String id) {
		identifier = id;
	}
	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Writes directly on the caller's thread, bypassing the queue and the sending flag, though it
	 * updates lastSendTime. Failures, including an unset stream, are only printed, and it always
	 * returns 0.
	 */
	public int writeBytes(byte[] bytes)
	{
		try
		{
			out.write(bytes);
			out.flush();
			lastSendTime = System.currentTimeMillis();
			AppLogger.getInstance().writeLog("NET", "sendPacket,_dos.write," + socketId + "," + bytes.length);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Takes seconds and stores milliseconds, so 30 becomes 30000; applied at once if connected,
	 * otherwise at the next connect.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout * 1000;
		if(socket != null && socket.isConnected()) {
			try {
				socket.setSoTimeout(this.readTimeout);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		DLog.log("TCPClient", "setReadTimeout readTimeout : " + this.readTimeout);
	}
	/**
	 * Used from the next connect that runs with useCertificate true.
	 */
	public void setCertificate(String cert)
	{
		certificate = cert;
	}
	
	/**
	 * Set to true before disconnectAsync so the read failure from the close is not reported as
	 * abnormal.
	 */
	public void setRequestedDisconnect(boolean requestedDisconnect) {
		this.requestedDisconnect = requestedDisconnect;
	}

	/**
	 * Captures the connection state before the thread starts, so onDisconnected(false) is reported
	 * only if the socket was connected; always returns true.
	 */
	public boolean disconnectAsync()
	{
		final boolean wasConnected = isConnected();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				disconnect(false, wasConnected);
			}
		}).start();
		return true;

	}
	public void setLastError(int lastError) {
		this.lastError = lastError;
	}

	public int getSequence() {
		return sequence;
	}
}
