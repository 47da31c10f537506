//
// Connect Response PDU
//
public class CTpConnectResponsePdu extends CTpPdu implements TPMacro {
    public CTpConnectResponsePdu(int nResult) {
        alloc_buffer(1 + 2); // Result(1:uimsbf8) + Data-Length(2:uimsbf16)
        CByteStream sm = new CByteStream(get_packet_buffer(),0);
        sm.writeByte((byte)nResult);
        // Data-Length is written as zero, so the response carries no data after these three bytes.
        sm.writeShort((short) 0);
    }

    @Override
    public int GetPduType() { return TP_CONNECT_RESPONSE_PDU; }
}
