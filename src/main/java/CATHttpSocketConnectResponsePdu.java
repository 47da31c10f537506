/**
 * Carries the answer to a connect request in an 18-byte form. The form is the common 4-byte
 * header, window size, sequence, connection tag, a one-byte result, one zero pad byte and data
 * size. SerializeTo builds the header from the inherited flags and writes the fields in that
 * order. It then stores the negated 16-bit sum of all 18 bytes in the checksum slot at offset 2.
 * SerializeFrom reads the same order back, skipping the checksum and the pad byte.
 */
public class CATHttpSocketConnectResponsePdu extends CATHttpSocketPdu implements TPMacro {
    
	 public short m_wWindowSize;

	 public int m_dwSequence;
	 
	 public int m_dwConnectionTag;
	 
	 public int m_nResult;
	 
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
	 
	 public void SetConnectionTag(final int dwConnectionTag) {
		 m_dwConnectionTag = dwConnectionTag;
	 }


	 public int GetConnectionTag() {
		 return m_dwConnectionTag;
	 }


	 public int GetResult() {
		 return m_nResult;
	 }
	
	 /**
	 * Method SetResult.
	 * @param nResult
	 */
	 public void SetResult(final int nResult) {
		 m_nResult = nResult;
	 }

	
	 /**
	 * Method SetDataSize.
	 * @param wDataSize
	 */
	 public void SetDataSize(final short wDataSize) {
		 m_wDataSize = wDataSize;
	 }

	/**
	 * Method GetDataSize.
	 * @return int
	 */
	public int GetDataSize() {
		return m_wDataSize & 0xffff;
	 }
	
	 public int GetPduType() {
		 return HTTP_CONNECT_RESPONSE_PDU;
	 }



	 /**
	 * Method GetSerialLength.
	 * @return int
	 */
	 public int GetSerialLength() {
		 // 4 + 2 + 4 + 4 + (1 result + 1 pad) + 2 = 18 bytes. The count is even, so CalcCheckSum's
		 // nSize / 2 loop covers every byte.
		 return super.GetSerialLength() + 2 + 4 + 4 + 2 + 2; // mem both 16bit aligned;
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
		 
		 if (m_bReleasePendingRequest) {
			pdu_type |= 0x80;
		 }
		 
		 bs.writeByte(pdu_type);
		 
		 bs.writeShort((short)0); //place holder
		 
		 bs.writeShort(m_wWindowSize);
		 
		 bs.writeInt(m_dwSequence);
		 
		 bs.writeInt(m_dwConnectionTag);
		 
		 // Only the low 8 bits of the result go on the wire, so a result of 256 is sent as 0.
		 bs.writeByte((byte)m_nResult);
		 
		 // The pad byte keeps the total at 18 and places the data size at offset 16.
		 bs.writeByte((byte)0);
		 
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
		 
		 
		 bs.readShort();
		 
		 this.m_wWindowSize = bs.readShort();
		 
		 this.m_dwSequence = bs.readInt();

		 this.m_dwConnectionTag = bs.readInt();
		 
		 // Masking with 0xff yields 0..255, so a byte sent as 200 is not read back as -56.
		 this.m_nResult = bs.readByte() & 0xff;
		 
		 bs.readByte();
		 
		 this.m_wDataSize = bs.readShort();		

		 return bs.tell();
	 }

}
