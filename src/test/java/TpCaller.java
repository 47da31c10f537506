import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the conferencing client in the tests: makes a provider and a connection, records the callbacks. */
class TpCaller implements ITpConnectionSink, TP_Provider_Sink {
	static StandInServer g_server;

	static {
		System.setProperty("javax.net.ssl.trustStore", StandInServer.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.PASSWORD);
	}

	/** The stand-in on 127.0.0.1: TCP 1270, HTTPS 443, gateway 18080, files from target/files. */
	static synchronized StandInServer server() throws Exception {
		if (g_server == null) {
			java.io.File files = new java.io.File("target/files");
			files.mkdirs();
			g_server = new StandInServer(1270, 443, 18080, files);
		}
		return g_server;
	}

	static synchronized void stopServer() {
		if (g_server != null)
			g_server.stop();
		g_server = null;
	}

	final CTpProvider provider;
	final CTpConnection conn;
	/**
	 * Stays -1 until jtpConnectConfirm arrives; open waits for that change and then requires 0.
	 */
	int confirm = -1;
	byte[] confirmData;
	int disconnectReason = -1;
	int closeIndications;
	final List<Integer> status = new ArrayList<>();
	final List<Integer> priorities = new ArrayList<>();
	final List<String> data = new ArrayList<>();
	final LinkedList<CTpPdu> outgoing = new LinkedList<>();
	/**
	 * While positive, each data indication is refused with 1112 and not recorded, counting down by
	 * one.
	 */
	int answer1112;		// how many data indications to answer with 1112

	TpCaller() {
		// Only this constructor initiates the provider with this as its sink; a caller on a shared
		// provider relies on the owner having done so.
		this(new CTpProvider(), true);
		provider.initiate(this);
	}

	/** A connection of another caller's provider, with or without its conference, session and site ids. */
	TpCaller(CTpProvider shared, boolean ids) {
		provider = shared;
		conn = (CTpConnection) provider.create_connection(null);
		if (ids) {
			conn.set_option(111, 1001, 4);
			conn.set_option(112, 2002, 4);
			conn.set_option(123, 3003, 4);
		}
	}

	static jTpAddress address(int type, int tcpPort) {
		jTpAddress a = new jTpAddress();
		a.SetAddressType(type);
		a.SetAddress("127.0.0.1");
		a.SetTcpPort(tcpPort);
		a.SetHttpPort(443);
		return a;
	}

	int connect(int type, int tcpPort) {
		byte[] user = "hello".getBytes();
		return conn.ConnectRequest(address(type, tcpPort), null, user, user.length, this);
	}

	/** Heartbeats every 50 ms until done, or false at the deadline. */
	boolean pump(BooleanSupplier done, long ms) {
		long deadline = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			// A condition that is already true returns true before the deadline is ever checked.
			if (System.currentTimeMillis() > deadline)
				return false;
			provider.heartbeat();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	boolean open(int type, int tcpPort) {
		return connect(type, tcpPort) == 0 && pump(() -> confirm != -1, 60000) && confirm == 0;
	}

	/** A graceful close; true once OnCloseIndication came. */
	boolean close() {
		// terminate runs even when the close failed, so the connection is released either way.
		boolean closed = conn.disconnect_request(false, 2) == 0 && pump(() -> closeIndications == 1, 30000);
		conn.terminate();
		return closed;
	}

	void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The extra second keeps pump's own deadline from ending the wait before end has passed.
		pump(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	/** A 2000-character text that starts with its index. */
	static String text(int i) {
		StringBuilder text = new StringBuilder(i + ":");
		// For example, text(3) starts "3:", and position 2 gets 'a' + (3 + 2) % 26, which is 'f'.
		while (text.length() < 2000)
			text.append((char) ('a' + (i + text.length()) % 26));
		return text.toString();
	}

	static CTpPdu pdu(String text) {
		CTpPdu p = new CTpPdu();
		byte[] b = text.getBytes();
		System.arraycopy(b, 0, p.alloc_buffer(b.length), 0, b.length);
		return p;
	}

	public int jtpConnectConfirm(int result, byte[] d, int off, int len) {
		confirm = result;
		confirmData = d == null ? null : java.util.Arrays.copyOfRange(d, off, off + len);
		return 0;
	}

	public int jtpDisconnectIndication(int reason) {
		disconnectReason = reason;
		return 0;
	}

	public int jtpDataIndication(int priority, CTpPdu pdu) {
		if (answer1112 > 0) {
			answer1112--;
			return 1112;
		}
		priorities.add(priority);
		data.add(new String(pdu.get_packet_buffer(), 0, pdu.get_packet_length()));
		return 0;
	}

	public int jtpStatusIndication(int s, int param) {
		status.add(s);
		return 0;
	}

	public CTpPdu on_get_next_out_packet() {
		// poll returns null once the queue is empty.
		return outgoing.poll();
	}

	public int OnCloseIndication() {
		closeIndications++;
		return 0;
	}

	public int OnTpBufferOverFlow(int size) {
		return 0;
	}

	public void add_reference() {
	}

	public void release_reference() {
	}

	public int on_connection_indication(TP_Connection c, String local, String remote, ITP_Data_Packet d) {
		return 0;
	}

	public int on_listen_failed(String address, int error) {
		return 0;
	}
}
