/*
 * Checks the byte layouts and buffers of the library against an in-memory socket. A CTpPduSender
 * writes PDUs of mixed priorities into MemSocket, the written bytes are fed back a few at a time
 * to a CTpPduReceiver, and the PDUs are taken out in priority order. Other tests build the
 * connect, HTTP tunnel and virtual socket PDUs, serialize them, read them back and flip single
 * bytes to see header or checksum checks fail. The last test traces CWSCircularWindow's sequence
 * numbers through wrap, rewind, growth, acks and transfer.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** The wire formats the connections rest on, written and read back as the library does it. */
public class PduTest {

	/** An in-memory socket: Send appends, Receive hands out at most m_nPiece bytes a call. */
	static class MemSocket extends CWbxObject implements IWbxClientSocket {
		/**
		 * Collects everything Send writes; a test copies it into m_in to read it back.
		 */
		ByteArrayOutputStream m_sent = new ByteArrayOutputStream();
		byte[] m_in = new byte[0];
		/**
		 * m_pos is the read point in m_in; m_nPiece caps each Receive, and Integer.MAX_VALUE lets
		 * one call take all that is left.
		 */
		int m_pos, m_nPiece = Integer.MAX_VALUE;
		public int Bind(byte[] a, short p, int f) { return 0; }
		public int Connect(byte[] a, short p, int f) { return 0; }
		public int Send(byte[] b, int off, int len, int f) { m_sent.write(b, off, len); return len; }
		public int Receive(byte[] b, int off, int len, int f) {
			// The smallest of the caller's room, the piece cap and the bytes left, so it returns 0
			// once m_in is used up.
			int n = Math.min(Math.min(len, m_nPiece), m_in.length - m_pos);
			System.arraycopy(m_in, m_pos, b, off, n);
			m_pos += n;
			return n;
		}
		/**
		 * Code 0 reports how many bytes the next Receive would hand out, with the same cap; every
		 * other code gives 0.
		 */
		public int IOCtl(int c, int v) { return c == 0 ? Math.min(m_nPiece, m_in.length - m_pos) : 0; }
		public int IOCtl(int c, byte[] v) { return 0; }
		public int Close(int f) { return 0; }
		public void Crack() {}
		public void SetHttpAddress(byte[] a) {}
		public boolean IsOverFlow() { return false; }
	}

	/**
	 * Byte i is (byte) (seed + i), so two calls with the same arguments give equal buffers to
	 * compare.
	 */
	static CTpPdu data(int size, int seed) {
		CTpPdu p = new CTpPdu();
		byte[] b = p.alloc_buffer(size);
		for (int i = 0; i < size; i++) b[i] = (byte) (seed + i);
		return p;
	}

	@Test
	public void senderBufferReadsBackInPriorityOrderEvenInSmallPieces() {
		CTpPduSender sender = new CTpPduSender(null);
		sender.Add(4, 3, data(40000, 3));	// over 32767: the length is unsigned
		sender.Add(4, 0, data(10, 0));
		sender.Add(5, 1, new CTpKeepAlivePdu(7, -2));
		MemSocket sock = new MemSocket();
		// Each PDU costs a 4-byte header plus its body: 40000 and 10 data bytes and an 8-byte
		// keep-alive body, 40030 in all, which GetSentBytes also reports.
		assertEquals(4 + 40000 + 4 + 10 + 4 + 8, sender.Send(sock));
		assertTrue(sender.Empty());
		assertEquals(40030, sender.GetSentBytes());

		sock.m_in = sock.m_sent.toByteArray();
		// With 3 bytes a read every 4-byte header arrives in two pieces, so Read must carry a
		// partial header over from one call to the next.
		sock.m_nPiece = 3;		// headers split across reads
		CTpPduReceiver receiver = new CTpPduReceiver(null, 40000, 100);
		int count = 0;
		// GetReceivingPdu is non-null only once a whole PDU has arrived; Add then queues it.
		while (sock.m_pos < sock.m_in.length) {
			assertTrue(receiver.Read(sock) >= 0);
			CTpPdu p = receiver.GetReceivingPdu();
			if (p != null) { receiver.Add(p); count++; }
		}
		assertEquals(3, count);
		assertTrue(receiver.Full());			// 40018 bytes queued

		// The priority 0 PDU comes out first even though the priority 3 one was added first;
		// RemovePdu is given the priority of the PDU it drops.
		CTpPdu p = receiver.GetPdu();
		assertEquals(4, p.GetPduType());
		assertEquals(0, p.GetPriority());
		assertArrayEquals(data(10, 0).get_packet_buffer(), p.get_packet_buffer());
		receiver.RemovePdu(0);
		p = receiver.GetPdu();
		assertEquals(5, p.GetPduType());
		assertEquals(7, p.GetKAClientTick());
		assertEquals(-2, p.GetKAServerTick());
		receiver.RemovePdu(1);
		p = receiver.GetPdu();
		assertEquals(3, p.GetPriority());
		// GetPacketLength counts the 4-byte header: 40000 + 4.
		assertEquals(40004, p.GetPacketLength());
		assertArrayEquals(data(40000, 3).get_packet_buffer(), p.get_packet_buffer());
		assertEquals(40018, receiver.GetReceivedBytes());
		// each PDU counted once, and only the queued bytes against the limit
		assertTrue(receiver.Empty());
		assertFalse(receiver.Full());
	}

	@Test
	public void headerWithWrongVersionOrTypeIsRefused() {
		byte[] h = new byte[4];
		// Type 4, priority 2, length 14; byte 1 holds the version in its high nibble and the
		// priority in its low one, as 0x42 and the version-3 value 0x32 show.
		CTpPdu.SerializeTo(h, 0, 4, 2, (short) 14);
		assertTrue(CTpPdu.VerifyHeader(h));
		assertEquals(0x42, h[1]);
		byte[] bad = h.clone();
		bad[1] = 0x32;			// version 3
		assertFalse(CTpPdu.VerifyHeader(bad));
		bad = h.clone();
		bad[0] = 6;				// no such type
		assertFalse(CTpPdu.VerifyHeader(bad));
		bad = h.clone();
		// Byte 3 is the low byte of the length, so 3 is less than the 4-byte header itself.
		bad[3] = 3;				// shorter than its header
		assertFalse(CTpPdu.VerifyHeader(bad));

		MemSocket sock = new MemSocket();
		sock.m_in = new byte[] {9, 0x40, 0, 4};
		// Read turns an unknown type in the header into -6 instead of waiting for a body.
		assertEquals(-6, new CTpPduReceiver(null, 1000, 10).Read(sock));
	}

	@Test
	public void connectRequestAndResponseBodies() {
		jTpAddress src = new jTpAddress();
		src.m_strAddress = "10.0.0.1";
		jTpAddress dst = new jTpAddress();
		dst.m_strAddress = "host";
		dst.m_nHttpPort = 443;
		byte[] userData = {1, 2, 3};
		CTpConnectRequestPdu req = new CTpConnectRequestPdu(src, dst, userData, 3);
		byte[] b = req.get_packet_buffer();
		assertEquals(3 + 8 + 5 + 3 + 4 + 5 + 2 + 3 + 4, b.length);
		CByteStream bs = new CByteStream(b, 0);
		assertEquals(0, bs.readByte());
		assertEquals(8, bs.readShort());
		assertEquals("10.0.0.1", new String(b, 3, 8));
		// The destination's TCP port was never set, yet 1270 is written at offset 23.
		assertEquals(1270, CByteStream.readShort(b, 11 + 5 + 3 + 4));	// the destination TCP port
		assertEquals(3, CByteStream.readShort(b, b.length - 9));

		CTpConnectResponsePdu resp = new CTpConnectResponsePdu(7);
		assertEquals(7, resp.GetRespResult());
		assertEquals(0, resp.GetRespDataLength());
		// With no data the response gives an empty array, not null.
		assertEquals(0, resp.GetRespData().length);
		assertEquals(12, new CTpDisconnectIndicationPdu(12).GetDiscReason());
	}

	@Test
	public void httpPdusRoundTripAndOneChangedByteFailsTheChecksum() {
		byte[] buf = new byte[64];
		CATHttpSocketConnectResponsePdu resp = new CATHttpSocketConnectResponsePdu();
		// 65535 as a short is -1; GetWindowSize returns 65535, so the getter reads it unsigned.
		resp.SetWindowSize((short) 65535);
		resp.SetSequence(-5);
		resp.SetConnectionTag(0x01020304);
		resp.SetResult(200);
		assertEquals(18, resp.SerializeTo(buf));
		assertTrue(resp.VerifyPduHeader(buf, (short) 18));
		// FromHeader picks the subclass from the header bytes; SerializeFrom then fills in the
		// fields.
		CATHttpSocketConnectResponsePdu back = (CATHttpSocketConnectResponsePdu) CATHttpSocketPdu.FromHeader(buf);
		back.SerializeFrom(buf);
		assertEquals(65535, back.GetWindowSize());
		assertEquals(-5, back.GetSequence());
		assertEquals(0x01020304, back.GetConnectionTag());
		assertEquals(200, back.GetResult());
		// One changed bit inside the 18 bytes is enough for VerifyPduHeader to refuse them.
		buf[9] ^= 0x10;
		assertFalse(resp.VerifyPduHeader(buf, (short) 18));

		CATHttpSocketConnectRequestPdu req = new CATHttpSocketConnectRequestPdu();
		req.SetWindowSize((short) 16384);
		req.SetSequence(123456);
		assertEquals(12, req.SerializeTo(buf));
		assertTrue(req.VerifyPduHeader(buf, (short) 12));
		CATHttpSocketConnectRequestPdu req2 = (CATHttpSocketConnectRequestPdu) CATHttpSocketPdu.FromHeader(buf);
		req2.SerializeFrom(buf);
		assertEquals(123456, req2.GetSequence());
		assertEquals(16384, req2.GetWindowSize());

		CATHttpSocketDisconnectIndicationPdu disc = new CATHttpSocketDisconnectIndicationPdu();
		disc.SetConnectionTag(9);
		disc.SetReason(2);
		assertEquals(10, disc.SerializeTo(buf));
		assertTrue(disc.VerifyPduHeader(buf, (short) 10));
		CATHttpSocketDisconnectIndicationPdu disc2 = (CATHttpSocketDisconnectIndicationPdu) CATHttpSocketPdu.FromHeader(buf);
		disc2.SerializeFrom(buf);
		assertEquals(2, disc2.GetReason());
		buf[0] = 0x20;			// frame version 2
		assertFalse(disc.VerifyPduHeader(buf, (short) 10));
	}

	@Test
	public void dataIndicationChecksumsCoverHeaderAndData() {
		byte[] payload = new byte[300];
		for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7);
		CATHttpSocketDataIndicationPdu pdu = new CATHttpSocketDataIndicationPdu();
		pdu.SetSequence(1000);
		pdu.SetAckSequence(-1);
		pdu.SetConnectionTag(77);
		pdu.SetWindowSize((short) 0xfffe);
		pdu.SetDataSize((short) payload.length);
		// 20 header bytes, 300 payload bytes and a one-byte data checksum at index 320.
		byte[] buf = new byte[20 + payload.length + 1];
		assertEquals(20, pdu.SerializeTo(buf));
		System.arraycopy(payload, 0, buf, 20, payload.length);
		buf[20 + payload.length] = pdu.CalcDataCheckSum(buf, 20, payload.length);
		assertTrue(pdu.VerifyPduHeader(buf, (short) 20));

		CATHttpSocketDataIndicationPdu back = (CATHttpSocketDataIndicationPdu) CATHttpSocketPdu.FromHeader(buf);
		back.SerializeFrom(buf);
		assertEquals(1000, back.GetSequence());
		assertEquals(-1, back.GetAckSequence());
		assertEquals(77, back.GetConnectionTag());
		assertEquals(300, back.GetDataSize());
		assertEquals(0xfffe, back.GetWindowSize());
		assertEquals(buf[320], back.CalcDataCheckSum(buf, 20, 300));
		buf[21 + 150] ^= 1;		// a byte the sampled data checksum covers
		assertNotEquals(buf[320], back.CalcDataCheckSum(buf, 20, 300));
		// Byte 5 lies in the header, so the header check fails on its own, apart from the data
		// checksum.
		buf[5] ^= 1;
		assertFalse(pdu.VerifyPduHeader(buf, (short) 20));

		// 40000 as a short is negative, yet the total is 20 + 40000 + 1, so the size is read
		// unsigned.
		pdu.SetDataSize((short) 40000);			// over 32767: the size is unsigned
		assertEquals(20 + 40000 + 1, pdu.GetTotalSerialLength());
	}

	@Test
	public void virtualSocketConnectPdus() {
		byte[] buf = new byte[32];
		CXVirtualSocketConnectRequestPdu req = new CXVirtualSocketConnectRequestPdu();
		req.SetServerTag(5);
		req.SetClientTag(6);
		req.SetAckNum(-7);
		req.SetConfId(111);
		req.SetUserSessionId(222);
		assertEquals(24, req.SerializeTo(buf));
		// VerifyPduHeader takes an offset and a length, which lets the response below be checked 4
		// bytes into a larger buffer.
		assertTrue(CXVirtualSocketPdu.VerifyPduHeader(buf, 0, 24));
		CXVirtualSocketConnectRequestPdu req2 = new CXVirtualSocketConnectRequestPdu();
		req2.SerializeFrom(buf);
		assertEquals(24, req2.GetPduLength());
		assertEquals(-7, req2.GetAckNum());
		assertEquals(111, req2.GetConfId());
		assertEquals(222, req2.GetUserSessionId());

		CXVirtualSocketConnectResponsePdu resp = new CXVirtualSocketConnectResponsePdu();
		resp.SetServerTag(0x7f000001);
		resp.SetAckNum(4096);
		assertEquals(16, resp.SerializeTo(buf));
		// the client reads it 4 bytes in
		byte[] shifted = new byte[20];
		System.arraycopy(buf, 0, shifted, 4, 16);
		assertTrue(CXVirtualSocketPdu.VerifyPduHeader(shifted, 4, 16));
		CXVirtualSocketConnectResponsePdu resp2 = new CXVirtualSocketConnectResponsePdu();
		// SerializeFrom has no offset, so the copy is read from the unshifted buffer.
		resp2.SerializeFrom(buf);
		assertEquals(0x7f000001, resp2.GetServerTag());
		assertEquals(4096, resp2.GetAckNum());
		shifted[5] = 0x20;
		assertFalse(CXVirtualSocketPdu.VerifyPduHeader(shifted, 4, 16));
		// With byte 1 at 0x10, the failure that follows rests on byte 0 alone.
		shifted[5] = 0x10;
		shifted[4] = (byte) 0x83;
		assertFalse(CXVirtualSocketPdu.VerifyPduHeader(shifted, 4, 16));
	}

	@Test
	public void circularWindowWrapsAroundAndGrows() {
		CWSCircularWindow w = new CWSCircularWindow();
		// Writing 8 leaves 1 free, so at most 9 of the 10 slots hold data; sequence numbers start
		// at 100.
		w.Create(10, 100);
		byte[] in = {1, 2, 3, 4, 5, 6, 7, 8};
		byte[] out = new byte[16];
		assertEquals(8, w.Write(in, 0, 8));
		assertEquals(9 - 8, w.GetAvailableWriteSize());
		assertEquals(6, w.Read(out, 0, 6));
		assertEquals(6, w.Forward(6));
		assertEquals(106, w.GetStartSeq());
		// After 6 are read and forwarded the start is 106; 5 more fill the last slots and wrap to
		// the front, and the write sequence reaches 100 + 8 + 5 = 113.
		assertEquals(5, w.Write(in, 0, 5));		// wraps past the end
		assertEquals(113, w.GetWriteSeq());
		assertEquals(7, w.Read(out, 0, 16));
		assertArrayEquals(new byte[] {7, 8, 1, 2, 3, 4, 5}, java.util.Arrays.copyOf(out, 7));

		w.ResetRead();							// resend from the start
		assertEquals(7, w.GetAvailableReadSize());
		// ResetRead rewinds the read point to the start, leaving 7 readable and only 2 free, so 8
		// more bytes make the window grow instead of being cut short.
		assertEquals(8, w.Write(in, 0, 8));		// more than the free room: it grows
		assertEquals(15, w.GetAvailableReadSize());
		assertEquals(15, w.Read(out, 0, 16));
		assertArrayEquals(new byte[] {7, 8, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6, 7, 8}, java.util.Arrays.copyOf(out, 15));
		// The write sequence is 121, so 200 moves nothing, 121 forwards all 15, and 110 lies
		// behind the start and is ignored.
		assertEquals(0, w.ForwardToSequence(200));	// beyond what was written
		assertEquals(15, w.ForwardToSequence(121));
		assertEquals(0, w.ForwardToSequence(110));	// an old ack again
		assertEquals(121, w.GetStartSeq());
		assertEquals(0, w.GetAvailableForwardSize());

		CWSCircularWindow src = new CWSCircularWindow();
		// 3 usable slots from sequence 0: bytes 1, 2, 3 go in, the read point moves by 2,
		// forwarding frees those slots, and 4, 5, 6 wrap around.
		src.Create(4, 0);
		src.Write(in, 0, 3);
		src.Read(null, 0, 2);
		src.Forward(2);
		src.Write(in, 3, 3);						// wraps in the source
		// TransferFrom moves the 4 unread bytes, 3 left over plus 4, 5, 6, leaving the source with
		// nothing to read.
		assertEquals(4, w.TransferFrom(src, 10));
		assertEquals(0, src.GetAvailableReadSize());
		assertEquals(4, w.Read(out, 0, 4));
		assertArrayEquals(new byte[] {3, 4, 5, 6}, java.util.Arrays.copyOf(out, 4));
	}
}
