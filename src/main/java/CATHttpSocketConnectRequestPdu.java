/**
 * Holds a connect request and converts it to and from a 12-byte wire form. The form is the common
 * 4-byte header (flag byte, type byte, 16-bit checksum slot), then window size, sequence and data
 * size. SerializeTo builds the header from the inherited urgent, open-window and release-pending
 * flags and writes the fields. It then stores a checksum over all 12 bytes at offset 2.
 * SerializeFrom reads the same order back and skips the checksum slot.
 */
public class CATHttpSocketConnectRequestPdu extends CATHttpSocketPdu implements TPMacro {
    
	 public short m_wWindowSize;

	 public int m_dwSequence;	

	 public short m_wDataSize;


	 /**
	 * Method SetWindowSize.
	 * @param wWindowSize
	 */
	 public void SetWindowSize(final short wWindowSize) {
		 m_wWindowSize = wWindowSize;
	 }	
	
	 /**
	 * Method GetWindowSize.
	 * @return int
	 */
	 public int GetWindowSize() {
		 // Masks to an unsigned value, so a stored short of -1 reads back as 65535.
		 return m_wWindowSize & 0xffff;
	 }
	
	 /**
	 * Method SetSequence.
	 * @param dwSequence
	 */
	 public void SetSequence(final int dwSequence) {
		 m_dwSequence = dwSequence;
	 }
	
	 /**
	 * Method GetSequence.
	 * @return int
	 */
	 public int GetSequence() {
		 return m_dwSequence;
	 }
	
	 /**
	 * Method SetDataSize.
	 * @param wDataSize
	 */
	 public  void SetDataSize(final short wDataSize) {
		 m_wDataSize = wDataSize;
	 }
	
	 /**
	 * Method GetDataSize.
	 * @return int
	 */
	 public  int GetDataSize() {
		 return m_wDataSize & 0xffff;
	 }
	
	 public int GetPduType() {
		 return HTTP_CONNECT_REQUEST_PDU;
	 }

    
    //methods
     /**
	 * Method GetSerialLength.
	 * @return int
	 */
	 public int GetSerialLength() {
		 // 4 header bytes plus 2 + 4 + 2 gives 12, and CalcCheckSum sums exactly this many bytes,
		 // so it must match what SerializeTo writes.
		 return super.GetSerialLength() + 2 + 4 + 2; // mem both 16bit aligned;
	 }


	 /**
	 * Method SerializeTo.
	 * @param buffer
	 * @return int
	 */
	 public int SerializeTo(final byte buffer[]) {
		 
		 CByteStream bs = new CByteStream(buffer, 0);
		 
		 byte flag = (byte) (HTTP_SOCKET_VERSION << VERSION_SHIFT);
		
		 if (m_bUrgent)
		   flag = (byte) (flag | URGENT_MASK);
		
		 if (m_bOpenWindow)
		   flag = (byte) (flag | OPENWINDOW_MASK);
		 
		 bs.writeByte(flag);
		 
		 byte pdu_type = (byte) (GetPduType() & TYPE_MASK);
		 
		 if (this.m_bReleasePendingRequest) {
			// Bit 0x80 of the type byte carries the release-pending flag, while the bits kept by
			// TYPE_MASK carry the type.
			pdu_type |= 0x80;
		 }
		 
		 bs.writeByte(pdu_type);
		 			
		 // Zero keeps the slot out of the sum. Once the negated sum is written here, adding all
		 // six 16-bit words gives zero, which is what VerifyCheckSum tests.
		 bs.writeShort((short) 0);
		 
		 bs.writeShort(m_wWindowSize);
		 
		 bs.writeInt(m_dwSequence);
		 
		 bs.writeShort(m_wDataSize);
		 
		 short nCheckSum = CalcCheckSum(buffer, (short)GetSerialLength());
		 
		 // the checksum goes into the reserved slot of the header
		 new CByteStream(buffer, 2).writeShort(nCheckSum);
		 
		 return bs.tell();
	 }

	 public int SerializeFrom(final byte buffer[]) {
		 CByteStream bs = new CByteStream(buffer, 0);
		
		 byte flag = bs.readByte(); 
		 		
		 m_bUrgent = ((flag & URGENT_MASK) == 0 ? false : true);
		
		 m_bOpenWindow = ((flag & OPENWINDOW_MASK) == 0 ? false : true);
		
		 byte pdu_type = bs.readByte();
		 
		 m_bReleasePendingRequest = ((pdu_type & 0x80) == 0 ? false : true);
		 
				
		 
		 
		 // Reads past the checksum slot so the following fields line up with the order SerializeTo
		 // used.
		 bs.readShort();
		 
		 this.m_wWindowSize = bs.readShort();
		 
		 this.m_dwSequence = bs.readInt();
		 
		 this.m_wDataSize = bs.readShort();
		 
		 return bs.tell();

	 }

}
