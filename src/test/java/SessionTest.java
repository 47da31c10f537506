import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/** Auto mode, closing, options, idle listeners and the URL fetch. */
public class SessionTest {
	static StandInServer server;

	@BeforeClass
	public static void server() throws Exception {
		server = TpCaller.server();
	}

	@Test
	public void autoModeTakesTcpAndFallsBackToHttp() {
		TpCaller c = new TpCaller();
		// Type 2 is auto mode, and nothing listens on 1279. Option 101 must read 1 after the
		// fallback here, and 0 below, where TCP on 1270 answers.
		assertTrue(c.open(2, 1279));		// nothing listens there
		assertEquals(1, c.conn.get_option(101, "", 4));
		assertTrue(c.close());
		TpCaller d = new TpCaller();
		assertTrue(d.open(2, 1270));
		assertEquals(0, d.conn.get_option(101, "", 4));
		assertTrue(d.close());
	}

	@Test
	public void closing() {
		TpCaller a = new TpCaller();
		assertTrue(a.open(0, 1270));
		// An end sent by the server reaches the caller as a disconnect indication with its reason
		// (7 here), never as a close indication.
		server.last().endSession(7);
		assertTrue(a.pump(() -> a.disconnectReason != -1, 30000));
		assertEquals(7, a.disconnectReason);
		assertEquals(0, a.closeIndications);
		a.conn.terminate();

		TpCaller b = new TpCaller();
		assertTrue(b.open(0, 1270));
		StandInServer.Session s = server.last();
		// With the first argument true, the state drops to 0 at once. The server still sees the
		// end, which pump waits for below.
		assertEquals(0, b.conn.disconnect_request(true, 2));
		assertEquals(0, b.conn.GetState());
		b.pump(() -> s.m_ended, 10000);
		assertTrue(s.m_ended);
		// the released connection is no longer driven
		b.conn.terminate();
		// After terminate the provider holds the connection no more, so the next half second of
		// heartbeats must bring it no close indication.
		assertFalse(b.provider.m_connections.contains(b.conn));
		b.idle(500);
		assertEquals(0, b.closeIndications);

		TpCaller d = new TpCaller();
		// d2 shares d's provider, so terminating that provider ends both connections at once and
		// closes it.
		TpCaller d2 = new TpCaller(d.provider, true);
		assertTrue(d.open(0, 1270));
		StandInServer.Session tcp = server.last();
		assertTrue(d2.open(1, 1270));
		d.provider.terminate(0);
		assertEquals(0, d.conn.GetState());
		assertEquals(0, d2.conn.GetState());
		assertFalse(d.provider.IsOpen());
		d.pump(() -> tcp.m_ended, 10000);
		assertTrue(tcp.m_ended);

		// a work socket closed before it ever connected
		assertEquals(0, CTpConnection.WCSCreateTpSocket(null).Close(0));
	}

	@Test
	public void options() {
		TpCaller c = new TpCaller();
		// A zero value and a length of 2 are both refused with 9.
		assertEquals(9, c.conn.set_option(111, 0, 4));
		assertEquals(9, c.conn.set_option(112, 5, 2));
		// Option 110 gives 10 until a socket exists, and 0 once one does.
		assertEquals(10, c.conn.set_option(110, 1, 4));		// no socket yet
		assertTrue(c.open(0, 1270));
		StandInServer.Session s = server.last();
		assertEquals(1001, s.m_confId);
		assertEquals(2002, s.m_sessId);
		assertEquals(0, c.conn.set_option(110, 1, 4));
		assertEquals(0, c.conn.jtpSendDataRequest(1, TpCaller.pdu("12345678")));
		assertTrue(c.pump(() -> c.data.size() == 1, 30000));
		// connect request 4 + 45 and data 4 + 8 out, keep-alives 12 each; response body 8 and data 8 in, keep-alives 8 each
		int sent = c.conn.get_option(4, "", 4), received = c.conn.get_option(5, "", 8);
		// 49 + 12 = 61 before any keep-alive, then 12 more per keep-alive. Incoming is 8 + 8 = 16,
		// then 8 more each.
		assertTrue(sent >= 61 && (sent - 61) % 12 == 0);
		assertTrue(received >= 16 && (received - 16) % 8 == 0);
		// Option 5 read with length 4 gives 9, while length 8 gives the count above.
		assertEquals(9, c.conn.get_option(5, "", 4));
		assertTrue(c.close());

		// the gateway XML sends every leg of the tunnel through the plain gateway port
		TpCaller g = new TpCaller();
		byte[] xml = "<tp><gateway_addr_dir>127.0.0.1</gateway_addr_dir><sslgw_addr>http://127.0.0.1:18080</sslgw_addr><location_id>1</location_id></tp>".getBytes();
		assertEquals(9, g.conn.set_option(157, null, 0));
		assertEquals(0, g.conn.set_option(157, xml, xml.length));
		int https = server.m_httpsRequests.get(), gateway = server.m_gatewayRequests.get();
		assertTrue(g.open(1, 1270));
		assertEquals(0, g.conn.jtpSendDataRequest(1, TpCaller.pdu("gw")));
		assertTrue(g.pump(() -> g.data.size() == 1, 30000));
		StandInServer.Session t = server.last();
		assertEquals(1001, t.m_confId);
		assertEquals(2002, t.m_sessId);
		assertEquals(3003, t.m_siteId);
		assertTrue(g.close());
		// No HTTPS request may come during the gateway session.
		assertEquals(https, server.m_httpsRequests.get());
		assertTrue(server.m_gatewayRequests.get() >= gateway + 3);		// control, upload and download
	}

	@Test
	public void idleListener() {
		TpCaller c = new TpCaller();
		assertTrue(c.open(0, 1270));
		int[] fired = {0};
		TpIdleListener listener = new TpIdleListener() {
			void OnTpIdle() {
				fired[0]++;
			}
		};
		c.conn.AddIdleListener(listener, 200);
		c.idle(2000);
		// About 10 firings are expected from 2000 ms at 200 ms. Heartbeats every 50 ms make the
		// count uneven, so 6 to 12 passes.
		assertTrue("fired " + fired[0], fired[0] >= 6 && fired[0] <= 12);
		c.conn.RemoveIdleListener(listener);
		int n = fired[0];
		c.idle(1000);
		assertEquals(n, fired[0]);
		assertTrue(c.close());
	}

	@Test
	public void urlGet() throws Exception {
		byte[] page = new byte[3000];
		for (int i = 0; i < page.length; i++)
			page[i] = (byte) (i * 31);
		Files.write(new File("target/files/page.bin").toPath(), page);
		// Connect without a Bind first gives 10.
		assertEquals(10, new UrlGet(null).Connect("/page.bin".getBytes(), (short) 443, 0));	// no Bind
		java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
		assertEquals(0, fetch("/page.bin", 0, got));
		assertArrayEquals(page, got.toByteArray());

		// a body sent without its length, over several reads, is handed over whole at the close
		byte[] big = new byte[300000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i * 7);
		Files.write(new File("target/files/big.bin").toPath(), big);
		got.reset();
		assertEquals(0, fetch("/big.bin?chunked=1", 0, got));
		assertArrayEquals(big, got.toByteArray());

		// a caller that cracks only after 15 s: the reconnect that follows gets its own 15 s
		got.reset();
		// A first wait of 16000 ms is past the 15 s limit.
		assertEquals(0, fetch("/page.bin", 16000, got));
		assertArrayEquals(page, got.toByteArray());

		// a path that makes no URL (no slash before it) ends in OnClose(1)
		got.reset();
		assertEquals(1, fetch("page.bin", 0, got));
		assertEquals(0, got.size());
	}

	/** Fetches https://127.0.0.1:443 + path, cracking every 50 ms after a first wait; the close reason, or -1. */
	static int fetch(String path, long wait, java.io.ByteArrayOutputStream got) throws Exception {
		int[] closed = {-1};
		UrlGet get = new UrlGet(new IUrlGetSink() {
			public void OnReceive(byte[] buf, int off, int len) {
				got.write(buf, off, len);
			}

			public void OnClose(int reason) {
				closed[0] = reason;
			}
		});
		assertEquals(0, get.Bind("127.0.0.1".getBytes(), (short) 443, 0));
		assertEquals(0, get.Connect(path.getBytes(), (short) 443, 0));
		Thread.sleep(wait);
		// This stops at the first OnClose or after 30 s, and -1 is returned if no close came.
		for (long end = System.currentTimeMillis() + 30000; closed[0] == -1 && System.currentTimeMillis() < end; Thread.sleep(50))
			get.Crack();
		return closed[0];
	}
}
