//
// Disconnect Indication PDU
//
public class CTpDisconnectIndicationPdu extends CTpPdu implements TPMacro {

	public CTpDisconnectIndicationPdu(int nReason) {
		alloc_buffer(1);
		// The one-byte body is the reason code, read back by GetDiscReason at offset 0.
		get_packet_buffer()[0] = (byte)nReason;
	}

	@Override
	public int GetPduType() { return TP_DISCONNECT_INDICATION_PDU; }
}
