import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the conferencing server, not the server itself: it serves this library's client
 * on loopback, for the tests and the example.
 *
 * TCP: the reliable virtual socket handshake (with resume by server tag), then the TP byte stream.
 * HTTPS on 443 (and plain HTTP on a gateway port): the control POST, the upload POSTs and the
 * download GET of the tunnel, carrying the same TP stream; any other GET serves a file.
 * TP: connect requests are answered (refused with result 1 when they name no conference), data
 * PDUs are echoed at their priority, keep-alives are answered and their latency kept.
 *
 *   java -cp target/classes:target/test-classes StandInServer [tcpPort] [httpsPort] [gatewayPort] [filesDir]
 */
public class StandInServer {
	public static final String KEYSTORE = "target/standin.p12";
	public static final String PASSWORD = "changeit";
	static final int WINDOW = 65535;
	static final int FRAME_DATA = 16384;
	static final AtomicInteger g_nextTag = new AtomicInteger(1);

	final ServerSocket m_tcp;
	final HttpServer m_https;
	final HttpServer m_gateway;
	final ExecutorService m_pool = Executors.newCachedThreadPool();
	final File m_files;
	final Map<Integer, Session> m_sessions = new HashMap<>();
	final List<Session> m_order = new ArrayList<>();
	public final AtomicInteger m_httpsRequests = new AtomicInteger(), m_gatewayRequests = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		int tcp = args.length > 0 ? Integer.parseInt(args[0]) : 1270;
		int https = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		int gateway = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		File files = args.length > 3 ? new File(args[3]) : null;
		new StandInServer(tcp, https, gateway, files);
		System.out.println("stand-in serving TCP on 127.0.0.1:" + tcp + ", HTTPS on 127.0.0.1:" + https
				+ (gateway != 0 ? ", gateway HTTP on 127.0.0.1:" + gateway : "")
				+ (files != null ? ", files from " + files : "") + "; certificate in " + KEYSTORE);
	}

	/** Starts serving; a port of 0 leaves that part out. */
	public StandInServer(int tcpPort, int httpsPort, int gatewayPort, File files) throws Exception {
		m_files = files;
		InetAddress lo = InetAddress.getLoopbackAddress();
		m_tcp = tcpPort == 0 ? null : new ServerSocket(tcpPort, 50, lo);
		if (m_tcp != null)
			m_pool.execute(this::acceptTcp);
		if (httpsPort != 0) {
			HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			m_https = serve(https);
		} else
			m_https = null;
		m_gateway = gatewayPort == 0 ? null : serve(HttpServer.create(new InetSocketAddress(lo, gatewayPort), 50));
	}

	public void stop() {
		try {
			if (m_tcp != null)
				m_tcp.close();
		} catch (IOException e) {
		}
		if (m_https != null)
			m_https.stop(0);
		if (m_gateway != null)
			m_gateway.stop(0);
		for (Session s : sessions()) {
			synchronized (s) {
				s.m_stopped = true;
				s.closeLink();
				s.notifyAll();
			}
		}
		m_pool.shutdownNow();
	}

	/** Every session in the order it began. */
	public List<Session> sessions() {
		synchronized (m_sessions) {
			return new ArrayList<>(m_order);
		}
	}

	public Session last() {
		List<Session> all = sessions();
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	Session newSession() {
		Session s = new Session(g_nextTag.getAndIncrement());
		synchronized (m_sessions) {
			m_sessions.put(s.m_tag, s);
			m_order.add(s);
		}
		return s;
	}

	Session find(int tag) {
		synchronized (m_sessions) {
			Session s = m_sessions.get(tag);
			return s == null || s.m_closed ? null : s;
		}
	}

	static SSLContext sslContext() throws Exception {
		File file = new File(KEYSTORE);
		if (!file.exists()) {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", KEYSTORE, "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---------------------------------------------------------------- TCP: the reliable virtual socket

	void acceptTcp() {
		while (true) {
			try {
				Socket socket = m_tcp.accept();
				m_pool.execute(() -> serveTcp(socket));
			} catch (IOException | RuntimeException e) {
				return;
			}
		}
	}

	void serveTcp(Socket socket) {
		try (Socket sock = socket) {
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			byte[] buf = new byte[65536];
			CXVirtualSocketConnectRequestPdu req = new CXVirtualSocketConnectRequestPdu();
			if (!readFully(in, buf, 0, req.GetSerialLength()) || !CXVirtualSocketPdu.VerifyPduHeader(buf, 0, req.GetSerialLength()))
				return;
			req.SerializeFrom(buf);
			Session s = req.GetServerTag() != 0 ? find(req.GetServerTag()) : null;
			boolean resumed = s != null;
			if (!resumed)
				s = newSession();
			synchronized (s) {
				if (resumed)
					s.m_resumedAt = s.m_clientIn;
				s.closeLink();
				s.m_links++;
				s.m_confId = req.GetConfId();
				s.m_sessId = req.GetUserSessionId();
				CXVirtualSocketConnectResponsePdu resp = new CXVirtualSocketConnectResponsePdu();
				resp.SetServerTag(s.m_tag);
				resp.SetClientTag(req.GetClientTag());
				resp.SetAckNum(s.m_clientIn);
				// 4 bytes the client skips, the response, then the resend from what the client has consumed
				int from = Math.min(Math.max(req.GetAckNum(), 0), s.m_outLen);
				byte[] answer = new byte[4 + resp.GetSerialLength() + s.m_outLen - from];
				byte[] pdu = new byte[resp.GetSerialLength()];
				resp.SerializeTo(pdu);
				System.arraycopy(pdu, 0, answer, 4, pdu.length);
				System.arraycopy(s.m_out, from, answer, 4 + pdu.length, s.m_outLen - from);
				out.write(answer);
				s.m_link = sock;
				s.m_linkOut = out;
				s.m_linkSent = s.m_outLen;
			}
			while (true) {
				int max = buf.length;
				synchronized (s) {
					if (s.m_dropAfter > 0)
						max = Math.min(max, s.m_dropAfter);
				}
				int n = in.read(buf, 0, max);
				if (n < 0)
					return;
				synchronized (s) {
					if (s.m_link != sock)
						return;
					s.receive(buf, 0, n);
					if (s.m_dropAfter > 0 && (s.m_dropAfter -= n) <= 0) {
						s.m_dropAfter = -1;
						s.closeLink();
						return;
					}
				}
			}
		} catch (IOException e) {
		}
	}

	// ---------------------------------------------------------------- HTTP: the tunnel and files

	HttpServer serve(HttpServer server) {
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} finally {
				ex.close();
			}
		});
		server.setExecutor(m_pool);
		server.start();
		return server;
	}

	void handle(HttpExchange ex) throws IOException {
		(ex instanceof HttpsExchange ? m_httpsRequests : m_gatewayRequests).incrementAndGet();
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					q.put(kv.substring(0, eq), kv.substring(eq + 1));
			}
		if (path.equals("/__post__") && "1".equals(q.get("control")))
			control(ex, q);
		else if (path.equals("/__post__"))
			upload(ex, tunnel(q));
		else if (path.equals("/__get__"))
			download(ex, tunnel(q), number(q.get("seq")));
		else
			file(ex, path, q.containsKey("chunked"));
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	Session tunnel(Map<String, String> q) {
		return find(number(q.get("tag")));
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	void control(HttpExchange ex, Map<String, String> q) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		CATHttpSocketConnectRequestPdu req = new CATHttpSocketConnectRequestPdu();
		if (body.length < req.GetSerialLength() || !req.VerifyPduHeader(body, (short) req.GetSerialLength())) {
			reply(ex, 400, new byte[0]);
			return;
		}
		req.SerializeFrom(body);
		Session s = newSession();
		synchronized (s) {
			s.m_confId = number(q.get("meeting_id"));
			s.m_siteId = number(q.get("site_id"));
			s.m_sessId = number(q.get("user_id"));
			s.m_clientStart = req.GetSequence();
			s.m_serverStart = (int) System.nanoTime();
		}
		CATHttpSocketConnectResponsePdu resp = new CATHttpSocketConnectResponsePdu();
		resp.SetResult(0);
		resp.SetConnectionTag(s.m_tag);
		resp.SetSequence(s.m_serverStart);
		resp.SetWindowSize((short) WINDOW);
		byte[] out = new byte[resp.GetSerialLength()];
		resp.SerializeTo(out);
		reply(ex, 200, out);
	}

	/** Frames of data and disconnect indications, one in a small post, many in a big one. */
	void upload(HttpExchange ex, Session s) throws IOException {
		if (s == null) {
			reply(ex, 404, new byte[0]);
			return;
		}
		InputStream in = ex.getRequestBody();
		byte[] h = new byte[20];
		while (readFully(in, h, 0, 4)) {
			synchronized (s) {
				if (s.m_abortUpload) {
					s.m_abortUpload = false;
					throw new IOException("upload aborted");
				}
			}
			int type = h[1] & 0x0f;
			if (type == 4) {
				CATHttpSocketDataIndicationPdu pdu = new CATHttpSocketDataIndicationPdu();
				if (!readFully(in, h, 4, 16) || !pdu.VerifyPduHeader(h, (short) 20))
					throw new IOException("bad data frame");
				pdu.SerializeFrom(h);
				byte[] data = new byte[pdu.GetDataSize() + 1];
				if (!readFully(in, data, 0, data.length))
					throw new IOException("short data frame");
				s.upload(pdu.GetSequence(), data, pdu.GetDataSize());
			} else if (type == 3) {
				if (!readFully(in, h, 4, 6))
					throw new IOException("short disconnect frame");
				synchronized (s) {
					s.m_httpClosing = true;
					s.notifyAll();
				}
			} else
				throw new IOException("bad frame type " + type);
		}
		reply(ex, 200, "OK".getBytes());
	}

	/** Streams the session's bytes from seq on, with acks, until another GET or the end replaces it. */
	void download(HttpExchange ex, Session s, int seq) throws IOException {
		if (s == null) {
			reply(ex, 404, new byte[0]);
			return;
		}
		int gen, pos;
		synchronized (s) {
			gen = ++s.m_getGen;
			s.m_mute = false;
			pos = Math.min(Math.max(seq - s.m_serverStart, 0), s.m_outLen);
			s.notifyAll();
		}
		ex.sendResponseHeaders(200, 1L << 30);
		OutputStream os = ex.getResponseBody();
		int ackSent = -1;
		while (true) {
			byte[] frame;
			boolean last;
			synchronized (s) {
				long deadline = System.currentTimeMillis() + 10000;
				while (!s.m_stopped && gen == s.m_getGen && (s.m_mute || pos == s.m_outLen && ackSent == s.m_clientIn && !s.m_httpClosing)) {
					long wait = s.m_mute ? 1000 : deadline - System.currentTimeMillis();
					if (wait <= 0)
						break;
					try {
						s.wait(wait);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				// ending the exchange early keeps the connection alive, so abort it
				if (s.m_stopped || gen != s.m_getGen)
					throw new IOException("GET ended");
				int n = Math.min(s.m_outLen - pos, FRAME_DATA);
				frame = s.frame(pos, n);
				pos += n;
				ackSent = s.m_clientIn;
				last = s.m_httpClosing && pos == s.m_outLen;
				if (last)
					s.m_closed = true;
			}
			os.write(frame);
			os.flush();
			if (last)
				throw new IOException("session closed");
		}
	}

	/** A file; with ?chunked=1 its length is not sent. */
	void file(HttpExchange ex, String path, boolean chunked) throws IOException {
		File f = m_files == null ? null : new File(m_files, path).getCanonicalFile();
		if (f == null || !f.getPath().startsWith(m_files.getCanonicalPath()) || !f.isFile())
			reply(ex, 404, new byte[0]);
		else if (chunked) {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(Files.readAllBytes(f.toPath()));
		} else
			reply(ex, 200, Files.readAllBytes(f.toPath()));
	}

	static boolean readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		for (int got = 0; got < len; ) {
			int n = in.read(b, off + got, len - got);
			if (n < 0) {
				if (got == 0)
					return false;
				throw new IOException("end of stream inside a frame");
			}
			got += n;
		}
		return true;
	}

	// ---------------------------------------------------------------- a session and its TP stream

	public static class Session {
		public final int m_tag;
		public volatile int m_confId, m_sessId, m_siteId;
		public volatile int m_latency = -1;		// the last latency a keep-alive reported
		public volatile int m_keepAlives, m_links, m_resumedAt;	// TCP links, client bytes at the last resume
		public volatile boolean m_ended;			// a TP disconnect went either way
		volatile boolean m_closed;				// no more resumes or tunnel requests
		int m_clientIn;							// client bytes received
		byte[] m_tp = new byte[1024];			// client bytes not yet parsed
		int m_tpLen;
		byte[] m_out = new byte[1024];			// every byte for the client
		int m_outLen;
		// TCP
		Socket m_link;
		OutputStream m_linkOut;
		int m_linkSent;
		int m_dropAfter = -1;
		// tunnel
		int m_clientStart, m_serverStart;
		int m_getGen;
		boolean m_httpClosing, m_abortUpload, m_stopped, m_mute;

		Session(int tag) {
			m_tag = tag;
		}

		/** Sends a TP disconnect indication with this reason. */
		public synchronized void endSession(int reason) {
			send(3, 0, new byte[] {(byte) reason});
			m_ended = true;
		}

		/**
		 * TCP: drops the link now (0), or once it has read this many further bytes, answering none of
		 * them before the drop, so that the answers wait for the resume.
		 */
		public synchronized void dropLink(int afterBytes) {
			if (afterBytes > 0) {
				m_dropAfter = afterBytes;
				m_linkOut = null;
			} else
				closeLink();
		}

		/** Tunnel: ends the download GET and aborts the next upload frame. */
		public synchronized void breakTunnel() {
			m_getGen++;
			m_abortUpload = true;
			notifyAll();
		}

		/** Tunnel: the download GET sends nothing, not even empty frames, until the next GET. */
		public synchronized void muteTunnel() {
			m_mute = true;
		}

		void closeLink() {
			try {
				if (m_link != null)
					m_link.close();
			} catch (IOException e) {
			}
			m_link = null;
			m_linkOut = null;
		}

		synchronized void upload(int seq, byte[] data, int size) {
			// a resend repeats sequences: take only the bytes past what the session has
			int skip = m_clientStart + m_clientIn - seq;
			if (skip >= 0 && skip < size)
				receive(data, skip, size - skip);
			notifyAll();
		}

		synchronized void receive(byte[] b, int off, int n) {
			m_clientIn += n;
			if (m_tpLen + n > m_tp.length)
				m_tp = java.util.Arrays.copyOf(m_tp, Math.max(m_tp.length * 2, m_tpLen + n));
			System.arraycopy(b, off, m_tp, m_tpLen, n);
			m_tpLen += n;
			while (m_tpLen >= CTpPdu.GetHeaderLength()) {
				CTpPdu h = new CTpPdu();
				h.ReadHeader(m_tp);
				int len = h.GetPacketLength();
				if (len < CTpPdu.GetHeaderLength() || m_tpLen < len)
					break;
				byte[] body = java.util.Arrays.copyOfRange(m_tp, CTpPdu.GetHeaderLength(), len);
				System.arraycopy(m_tp, len, m_tp, 0, m_tpLen - len);
				m_tpLen -= len;
				onPdu(h.GetPduType(), h.GetPriority(), body);
			}
		}

		void onPdu(int type, int priority, byte[] body) {
			switch (type) {
			case 1:	// connect request: answer with its user data; refuse one that names no conference
				int pos = 3 + (CByteStream.readShort(body, 1) & 0xffff) + 5 + 1;
				pos += 2 + (CByteStream.readShort(body, pos) & 0xffff) + 5;
				int dataLen = CByteStream.readShort(body, pos) & 0xffff;
				byte[] resp = new byte[3 + dataLen];
				resp[0] = (byte) (m_confId == -1 || m_confId == 0 ? 1 : 0);
				new CByteStream(resp, 1).writeShort((short) dataLen);
				System.arraycopy(body, pos + 2, resp, 3, dataLen);
				send(2, 0, resp);
				break;
			case 3:
				m_ended = true;
				if (m_link != null) {
					m_closed = true;
					closeLink();
				}
				break;
			case 4:
				send(4, priority, body);
				break;
			case 5:	// keep-alive: the client's latency, then its send tick, which goes back first
				if (body.length >= 8) {
					m_latency = CByteStream.readInt(body, 0);
					m_keepAlives++;
					CTpKeepAlivePdu ka = new CTpKeepAlivePdu(CByteStream.readInt(body, 4), (int) System.currentTimeMillis());
					send(5, 0, ka.get_packet_buffer());
				}
				break;
			}
		}

		void send(int type, int priority, byte[] body) {
			int total = CTpPdu.GetHeaderLength() + body.length;
			if (m_outLen + total > m_out.length)
				m_out = java.util.Arrays.copyOf(m_out, Math.max(m_out.length * 2, m_outLen + total));
			CTpPdu.SerializeTo(m_out, m_outLen, type, priority, (short) total);
			System.arraycopy(body, 0, m_out, m_outLen + CTpPdu.GetHeaderLength(), body.length);
			m_outLen += total;
			deliver();
		}

		void deliver() {
			if (m_linkOut != null && m_linkSent < m_outLen) {
				try {
					m_linkOut.write(m_out, m_linkSent, m_outLen - m_linkSent);
					m_linkOut.flush();
					m_linkSent = m_outLen;
				} catch (IOException e) {
					closeLink();
				}
			}
			notifyAll();
		}

		byte[] frame(int pos, int n) {
			CATHttpSocketDataIndicationPdu pdu = new CATHttpSocketDataIndicationPdu();
			pdu.SetConnectionTag(m_tag);
			pdu.SetSequence(m_serverStart + pos);
			pdu.SetAckSequence(m_clientStart + m_clientIn);
			pdu.SetWindowSize((short) WINDOW);
			pdu.SetDataSize((short) n);
			byte[] b = new byte[pdu.GetSerialLength() + n + 1];
			pdu.SerializeTo(b);
			System.arraycopy(m_out, pos, b, pdu.GetSerialLength(), n);
			if (n > 0)
				b[b.length - 1] = pdu.CalcDataCheckSum(b, pdu.GetSerialLength(), n);
			return b;
		}
	}
}
