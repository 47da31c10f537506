import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.BeforeClass;
import org.junit.Test;

/** Open over TCP and through the HTTPS tunnel, echo two PDUs, close gracefully. */
public class ConnectTest {
	@BeforeClass
	public static void server() throws Exception {
		TpCaller.server();
	}

	@Test
	public void tcp() {
		openEchoClose(0);
	}

	@Test
	public void https() {
		// the surefire execution with --add-opens sets bigpost, where the upload is CWCSHttpBigPost
		assertEquals(Boolean.getBoolean("bigpost"), CWCSHttpBigPost.IsSupport());
		openEchoClose(1);
	}

	static void openEchoClose(int type) {
		TpCaller c = new TpCaller();
		// Type 0 is TCP and type 1 the HTTPS tunnel, as the test names show.
		assertTrue(c.open(type, 1270));
		assertEquals("hello", new String(c.confirmData));
		assertEquals(0, c.conn.jtpSendDataRequest(2, TpCaller.pdu("two")));
		assertEquals(0, c.conn.jtpSendDataRequest(0, TpCaller.pdu("zero")));
		assertTrue(c.pump(() -> c.data.size() == 2, 30000));
		// Compared as a set, since the two echoes may come back in either order.
		assertEquals(new HashSet<>(Arrays.asList("zero", "two")), new HashSet<>(c.data));
		// Each echo keeps the priority it was sent with.
		assertEquals(2, (int) c.priorities.get(c.data.indexOf("two")));
		assertEquals(0, (int) c.priorities.get(c.data.indexOf("zero")));
		assertTrue(c.close());
		assertEquals(-1, c.disconnectReason);
	}
}
