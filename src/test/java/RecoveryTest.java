import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** Keep-alives, connect failures and link recovery; each waits on real timeouts. */
public class RecoveryTest {
	/**
	 * Shared by all tests; the late-start test stops it and stores the new one here.
	 */
	static StandInServer server;

	@BeforeClass
	public static void server() throws Exception {
		server = TpCaller.server();
	}

	@Test
	public void keepAlivesCarryTheLatencyAndKeepIdleLinksUp() {
		TpCaller tcp = new TpCaller();
		assertTrue(tcp.open(0, 1270));
		StandInServer.Session s = server.last();
		TpCaller https = new TpCaller(tcp.provider, true);
		assertTrue(https.open(1, 1270));
		StandInServer.Session t = server.last();
		tcp.idle(35000);
		for (StandInServer.Session x : new StandInServer.Session[] {s, t}) {
			assertTrue(x.m_keepAlives >= 2);		// the second carries a measured latency
			assertTrue("latency " + x.m_latency, x.m_latency >= 0 && x.m_latency < 500);
		}
		assertEquals(1, s.m_links);					// no reconnect
		assertEquals(1, t.m_getGen);
		for (TpCaller c : new TpCaller[] {tcp, https}) {
			assertEquals(0, c.conn.jtpSendDataRequest(0, TpCaller.pdu("still up")));
			assertTrue(c.pump(() -> c.data.size() == 1, 30000));
			assertEquals(-1, c.disconnectReason);
			assertTrue(c.close());
		}
	}

	@Test
	public void connectTimesOutOrIsRefused() {
		TpCaller c = new TpCaller();
		long start = System.currentTimeMillis();
		// Nothing listens on 1279; the request still starts with 0, and the confirm 16 comes only
		// after the provider's 90000 ms connect timeout, well inside the 120000 ms wait.
		assertEquals(0, c.connect(0, 1279));		// nothing listens there
		assertTrue(c.pump(() -> c.confirm != -1, 120000));
		long took = System.currentTimeMillis() - start;
		assertEquals(16, c.confirm);
		assertTrue("took " + took, took >= 90000);
		c.conn.terminate();

		// The same provider opens a connection afterwards, so the timed-out one leaves it usable.
		TpCaller again = new TpCaller(c.provider, true);
		assertTrue(again.open(0, 1270));
		assertTrue(again.close());

		TpCaller noConference = new TpCaller(c.provider, false);
		assertEquals(0, noConference.connect(1, 1270));
		assertTrue(noConference.pump(() -> noConference.confirm != -1, 30000));
		// The caller built with false is refused over the tunnel with confirm 1.
		assertEquals(1, noConference.confirm);
		noConference.conn.terminate();
	}

	@Test
	public void tcpLinkDroppedMidSendResumes() {
		TpCaller c = new TpCaller();
		assertTrue(c.open(0, 1270));
		StandInServer.Session s = server.last();
		// The server drops the link in mid-transfer; all 50 PDUs must still arrive in order over a
		// second link, with more than 8192 bytes sent again after the resume point, and with no
		// status, disconnect or close reaching the sink.
		s.dropLink(40000);
		List<String> sent = send(c, 50);
		assertTrue(c.pump(() -> c.data.size() >= 50, 60000));
		assertEquals(sent, c.data);
		assertEquals(2, s.m_links);
		assertTrue(s.m_clientIn - s.m_resumedAt > 8192);	// the resend
		assertTrue(c.status.isEmpty());
		assertEquals(-1, c.disconnectReason);
		assertEquals(0, c.closeIndications);
		assertTrue(c.close());
	}

	@Test
	public void tunnelLegsBrokenMidSendRecover() {
		TpCaller c = new TpCaller();
		assertTrue(c.open(1, 1270));
		StandInServer.Session s = server.last();
		List<String> sent = send(c, 50);
		// Five echoes first, so the tunnel breaks in mid-stream; the 500 ms idle afterwards lets
		// any late duplicate arrive and fail the equality check.
		assertTrue(c.pump(() -> c.data.size() >= 5, 30000));
		s.breakTunnel();
		assertTrue(c.pump(() -> c.data.size() >= 50, 60000));
		c.idle(500);
		assertEquals(sent, c.data);
		assertTrue(s.m_getGen >= 2);
		assertEquals(-1, c.disconnectReason);
		assertTrue(c.close());
	}

	@Test
	public void httpsServerStartingLateIsReached() throws Exception {
		TpCaller.stopServer();
		TpCaller c = new TpCaller();
		long start = System.currentTimeMillis();
		// The server is down for the first 45 s; the confirm must still succeed, within 90000 ms
		// of the start and within 15 s of the restart.
		assertEquals(0, c.connect(1, 1270));
		c.idle(45000);
		server = TpCaller.server();
		long up = System.currentTimeMillis();
		assertTrue(c.pump(() -> c.confirm != -1, 60000));
		assertEquals(0, c.confirm);
		assertTrue(System.currentTimeMillis() - start < 90000);
		// the control POST that failed while the server was down is sent again once it is up
		assertTrue("took " + (System.currentTimeMillis() - up), System.currentTimeMillis() - up < 15000);
		assertTrue(c.close());
	}

	@Test
	public void cleanCloseWhileTheTunnelLegsAreRemade() {
		TpCaller c = new TpCaller();
		assertTrue(c.open(1, 1270));
		CWCSHttpSocket h = (CWCSHttpSocket) ((CWCSTpSocket) c.conn.m_pWorkSocket).m_active_socket;
		// after 30 s without a frame both legs are dropped, and made again a second later
		server.last().muteTunnel();
		// Once the upload leg is gone the HTTP socket is in state 5; a hard disconnect then
		// returns 0 and puts it in state 0 at once, before the legs are remade.
		assertTrue(c.pump(() -> h.m_upload_socket == null, 45000));
		assertEquals(5, h.m_state);
		assertEquals(0, c.conn.disconnect_request(true, 2));
		assertEquals(0, h.m_state);
		c.conn.terminate();
	}

	/** 100 KB in PDUs of one priority, so that they come back in the order sent. */
	static List<String> send(TpCaller c, int count) {
		List<String> sent = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			sent.add(TpCaller.text(i));
			assertEquals(0, c.conn.jtpSendDataRequest(2, TpCaller.pdu(sent.get(i))));
		}
		return sent;
	}
}
