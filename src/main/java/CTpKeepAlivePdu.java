//
// Keep Alive PDU
//
public class CTpKeepAlivePdu extends CTpPdu implements TPMacro {
	public CTpKeepAlivePdu(int nClientTick, int nServerTick) {
		alloc_buffer(4+4);
		// Client tick goes at offset 0 and server tick at offset 4, matching GetKAClientTick and
		// GetKAServerTick.
		CByteStream sm = new CByteStream(get_packet_buffer(), 0);
		sm.writeInt(nClientTick);
		sm.writeInt(nServerTick);
	}

	@Override
	public int GetPduType() { return TP_KEEPALIVE_PDU; }
}
