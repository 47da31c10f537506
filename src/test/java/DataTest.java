import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** 120 KB of PDUs of all priorities, 80 KB pushed at once and the rest pulled, echoed back in priority order. */
public class DataTest {
	@BeforeClass
	public static void server() throws Exception {
		TpCaller.server();
	}

	@Test
	public void tcp() {
		exchange(0);
	}

	@Test
	public void https() {
		exchange(1);
	}

	static void exchange(int type) {
		TpCaller c = new TpCaller();
		assertTrue(c.open(type, 1270));
		List<String> sent = new ArrayList<>();
		int total = 0;
		for (int i = 0; i < 60; i++) {
			String text = TpCaller.text(i);
			CTpPdu pdu = TpCaller.pdu(text);
			// Two of every three are pushed at once, giving 40 pushed and 20 queued for pulling.
			if (i % 3 != 2)		// 80 KB pushed
				assertEquals(0, c.conn.jtpSendDataRequest(i % 4, pdu));
			else {
				// Pulled PDUs bypass jtpSendDataRequest, so their priority is set directly.
				pdu.m_nPriority = (byte) (i % 4);
				c.outgoing.add(pdu);		// pulled through on_get_next_out_packet()
			}
			sent.add(text);
			total += text.length();
		}
		assertEquals(5, c.conn.send_data_request());

		// hold every echo with 1112 until all are in, then take them in priority order
		c.answer1112 = Integer.MAX_VALUE;
		final int expected = 8 + total;		// the connect response's body, then the echoes
		assertTrue(c.pump(() -> c.conn.get_option(5, "", 8) >= expected, 60000));
		// Nothing may be delivered while the echoes are held.
		assertTrue(c.data.isEmpty());
		c.answer1112 = 0;
		assertTrue(c.pump(() -> c.data.size() == 60, 30000));
		List<Integer> ordered = new ArrayList<>(c.priorities);
		Collections.sort(ordered);
		// Delivery order is correct when the priority list equals its sorted copy.
		assertEquals(ordered, c.priorities);
		List<String> back = new ArrayList<>(c.data);
		Collections.sort(back);
		// Both lists are sorted, because priority order changes the order of the texts.
		Collections.sort(sent);
		assertEquals(sent, back);
		assertTrue(c.outgoing.isEmpty());
		assertTrue(c.status.contains(10));
		// Once the outgoing queue is drained, another pull sends nothing.
		assertEquals(0, c.conn.send_data_request());
		assertTrue(c.close());
	}
}
