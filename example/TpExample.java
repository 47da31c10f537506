/**
 * Plays the conferencing client: opens a connection, sends each message as a data PDU, prints every
 * callback, and closes once all messages are back; or fetches a URL with UrlGet.
 *
 *   TpExample tcp|http|auto <host> <tcpPort> [-g gatewayPort] [message...]
 *   TpExample url <host> <path>
 */
public class TpExample implements ITpConnectionSink, TP_Provider_Sink, IUrlGetSink {
	/**
	 * The only connection talk() creates; the callbacks use it to send the messages and to ask for
	 * the disconnect.
	 */
	CTpConnection m_conn;
	/**
	 * The words after the host, the port and the optional "-g port"; each one goes out as one data
	 * PDU, and their count decides when the echo phase is over.
	 */
	String[] m_messages;
	int m_echoed;
	/**
	 * Set by a failed confirm, a disconnect indication or either close callback; it ends the
	 * polling loop in fetch() or talk().
	 */
	boolean m_done;

	public static void main(String[] args) throws Exception {
		// Logging is turned off before any object is built, so only the println output of the
		// callbacks appears.
		log.DisableLog();
		TpExample ex = new TpExample();
		if (args[0].equals("url"))
			ex.fetch(args[1], args[2]);
		else
			ex.talk(args);
	}

	/**
	 * Both Bind and Connect use port 443: the host goes to Bind and the path to Connect. The loop
	 * runs only if Connect returned 0, calls Crack every 50 ms until OnClose sets m_done, and
	 * Close(0) follows either way.
	 */
	void fetch(String host, String path) throws InterruptedException {
		UrlGet get = new UrlGet(this);
		get.Bind(host.getBytes(), (short) 443, 0);
		int ret = get.Connect(path.getBytes(), (short) 443, 0);
		System.out.println("Connect: " + ret);
		while (ret == 0 && !m_done) {
			get.Crack();
			Thread.sleep(50);
		}
		get.Close(0);
	}

	void talk(String[] args) throws InterruptedException {
		// Index of the first message: 3 normally, 5 after "-g port"; for "tcp h 1270 -g 8443 a b"
		// the gateway is "8443" and the messages are {"a", "b"}.
		int first = 3;
		String gateway = null;
		if (args.length > 4 && args[3].equals("-g")) {
			gateway = args[4];
			first = 5;
		}
		// With no message words this gives an empty array, which jtpConnectConfirm handles by
		// disconnecting at once.
		m_messages = java.util.Arrays.copyOfRange(args, first, args.length);
		CTpProvider provider = new CTpProvider();
		provider.initiate(this);
		m_conn = (CTpConnection) provider.create_connection(null);
		m_conn.set_option(111, 1001, 4);	// conference
		m_conn.set_option(112, 2002, 4);	// session
		m_conn.set_option(123, 3003, 4);	// site
		if (gateway != null) {
			// args[1] serves as both the gateway directory and the host of the http gateway
			// address, which takes the "-g" port; the byte length is passed along with the bytes.
			byte[] xml = ("<tp><gateway_addr_dir>" + args[1] + "</gateway_addr_dir><sslgw_addr>http://" + args[1] + ":"
					+ gateway + "</sslgw_addr><location_id>1</location_id></tp>").getBytes();
			m_conn.set_option(157, xml, xml.length);
		}
		jTpAddress address = new jTpAddress();
		// "tcp", "http" and "auto" map to 0, 1 and 2; any other word gives -1, which is passed on
		// unchanged.
		address.SetAddressType(java.util.Arrays.asList("tcp", "http", "auto").indexOf(args[0]));
		address.SetAddress(args[1]);
		address.SetTcpPort(Integer.parseInt(args[2]));
		// The HTTP port is fixed at 443 whatever the arguments say.
		address.SetHttpPort(443);
		int ret = m_conn.ConnectRequest(address, null, null, 0, this);
		System.out.println("ConnectRequest: " + ret);
		// heartbeat drives every live connection of the provider through OnTick and OnNotifyTick,
		// so nothing happens on the connection unless this loop keeps calling it.
		while (ret == 0 && !m_done) {
			provider.heartbeat();
			Thread.sleep(50);
		}
		// The connection is terminated first; provider.terminate then disconnects whatever is
		// still in its list and releases this sink's reference.
		m_conn.terminate();
		provider.terminate(0);
	}

	/**
	 * A non-zero result only ends the loop. On success message i is sent at priority i % 4, so six
	 * messages go at 0, 1, 2, 3, 0, 1.
	 */
	public int jtpConnectConfirm(int result, byte[] data, int offset, int length) {
		System.out.println("jtpConnectConfirm: " + result);
		if (result != 0)
			m_done = true;
		for (int i = 0; result == 0 && i < m_messages.length; i++) {
			CTpPdu pdu = new CTpPdu();
			byte[] b = m_messages[i].getBytes();
			System.arraycopy(b, 0, pdu.alloc_buffer(b.length), 0, b.length);
			m_conn.jtpSendDataRequest(i % 4, pdu);
		}
		// With no messages no echo can ever arrive to trigger the disconnect in jtpDataIndication,
		// so it is requested here.
		if (result == 0 && m_messages.length == 0)
			m_conn.disconnect_request(false, 2);
		return 0;
	}

	public int jtpDataIndication(int priority, CTpPdu pdu) {
		System.out.println("jtpDataIndication: priority " + priority + ": " + new String(pdu.get_packet_buffer(), 0, pdu.get_packet_length()));
		// The pre-increment makes the request fire exactly once, when the count equals the number
		// sent; any further indications do not repeat it.
		if (++m_echoed == m_messages.length)
			m_conn.disconnect_request(false, 2);
		return 0;
	}

	public int jtpDisconnectIndication(int reason) {
		System.out.println("jtpDisconnectIndication: " + reason);
		m_done = true;
		return 0;
	}

	public int jtpStatusIndication(int status, int param) {
		System.out.println("jtpStatusIndication: " + status + ", " + param);
		return 0;
	}

	public int OnCloseIndication() {
		System.out.println("OnCloseIndication");
		m_done = true;
		return 0;
	}

	/**
	 * Returning null gives the connection nothing to pull; this client only pushes data through
	 * jtpSendDataRequest.
	 */
	public CTpPdu on_get_next_out_packet() {
		return null;
	}

	public int OnTpBufferOverFlow(int size) {
		return 0;
	}

	public void OnReceive(byte[] buf, int offset, int length) {
		System.out.println("UrlGet OnReceive: " + length + " bytes:\n" + new String(buf, offset, length));
	}

	public void OnClose(int reason) {
		System.out.println("UrlGet OnClose: " + reason);
		m_done = true;
	}

	/**
	 * CTpProvider.initiate and terminate call these on its sink; no count is kept here.
	 */
	public void add_reference() {
	}

	public void release_reference() {
	}

	/**
	 * The provider's listen does nothing, so these listening callbacks just return 0.
	 */
	public int on_connection_indication(TP_Connection connection, String local, String remote, ITP_Data_Packet data) {
		return 0;
	}

	public int on_listen_failed(String address, int error) {
		return 0;
	}
}
