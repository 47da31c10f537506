public class CATHttpSocketDataIndicationPdu extends CATHttpSocketPdu implements TPMacro {

	public int   m_dwSequence;	
	 
	 public int   m_dwAckSequence;
	 
	 public int   m_dwConnectionTag;
	 
	 public short m_wReceivingWindowSize;
	 
	 public short m_wDataSize;

	
	 public void SetConnectionTag(final int dwConnectionTag) {
		 m_dwConnectionTag = dwConnectionTag;
	 }
	
	 /**
	 * Method GetConnectionTag.
	 * @return int
	 */
	 public int GetConnectionTag() {
		 return m_dwConnectionTag;
	 }
	
	 /**
	 * Method SetWindowSize.
	 * @param wReceivingWindowSize
	 */
	 public void SetWindowSize(final short wReceivingWindowSize) {
		 m_wReceivingWindowSize = wReceivingWindowSize;
	 }
	
	 /**
	 * Method GetWindowSize.
	 * @return int
	 */
	 public int GetWindowSize() {
		 return m_wReceivingWindowSize & 0xffff;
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
	 * Method SetAckSequence.
	 * @param dwAckSequence
	 */
	 public void SetAckSequence(final int dwAckSequence) {
		 m_dwAckSequence = dwAckSequence;
	 }
	
	 /**
	 * Method GetAckSequence.
	 * @return int
	 */
	 public int GetAckSequence() {
		 return m_dwAckSequence;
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
		 return HTTP_DATA_INDICATION_PDU;
	 }

	 //Methods
	 public int GetSerialLength() {
		 // 4 header + sequence 4 + ack 4 + tag 4 + window 2 + data size 2: 20 bytes.
		 return super.GetSerialLength() + 4 + 4 + 4 + 2 + 2; // mem both 16bit aligned;
	 }

	 /**
	 * Method GetTotalSerialLength.
	 * @return int
	 */
	 public int GetTotalSerialLength() {
		 // the data size is unsigned, as GetDataSize() reads it
		 return GetSerialLength() + GetDataSize() + 1; // 1 is the checksum byte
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
		 			
		 bs.writeShort((short) 0);			
		  
		 bs.writeInt(m_dwSequence);
		 
		 bs.writeInt(m_dwAckSequence);
		 
		 bs.writeInt(m_dwConnectionTag);
		 
		 bs.writeShort(m_wReceivingWindowSize);	 
		 
		 bs.writeShort(m_wDataSize);
		 
		 // The header checksum covers only the 20-byte header, not the payload that follows.
		 short nCheckSum = CalcCheckSum(buffer, (short)GetSerialLength());
		 
		 // the checksum goes into the reserved slot of the header
		 new CByteStream(buffer, 2).writeShort(nCheckSum);
		 
		 return bs.tell();
	 }
	
	 /**
	 * Method SerializeFrom.
	 * @param buffer
	 * @return int
	 */
	 public int SerializeFrom(final byte buffer[]) {
		 CByteStream bs = new CByteStream(buffer, 0);
			
		 byte flag = bs.readByte(); 		
		
		 m_bUrgent = ((flag & URGENT_MASK) == 0 ? false : true);
		
		 m_bOpenWindow = ((flag & OPENWINDOW_MASK) == 0 ? false : true);
		
		 byte pdu_type = bs.readByte();
		 
		 m_bReleasePendingRequest = ((pdu_type & 0x80) == 0 ? false : true);
		 
				   
		 bs.readShort();
		 
		 this.m_dwSequence = bs.readInt();
		 
		 this.m_dwAckSequence = bs.readInt();
		 
		 this.m_dwConnectionTag = bs.readInt();
		 
		 this.m_wReceivingWindowSize = bs.readShort();	 
		 
		 this.m_wDataSize = bs.readShort();
		 
		 return bs.tell();
	 }	
	
	 /**
	 * Method CalcDataCheckSum.
	 * @param pData
	 * @param offset
	 * @param nDataLen
	 * @return byte
	 */
	 public byte CalcDataCheckSum(final byte[] pData, final int offset, final int nDataLen) {
		 int nDataLeft = nDataLen;
		
		 int m, n;
		
		 byte sum = 0;
		
		 if (nDataLeft <= 128) {
			 for (int i = 0; i < nDataLeft; i++) {
				 sum += pData[i+offset];
		 	}
		 } else {
			 // get check sum from head and tail
			 for (m = nDataLen - 1, n = 0; n < 32; n++, m--) {
				 sum += pData[n+offset];
	
				 sum += pData[m+offset];
			 }
		
			 // then from the middle outwards
			 m = (nDataLen >> 1);
			 n = m + 1;

			 for (int i = 0; i < 32; i++, m--, n++) {
				 sum += pData[m+offset];
		
				 sum += pData[n+offset];
			 }
		 }
		
		 // Two's complement negation, so adding the result to the sum gives zero.
		 return (byte) (~sum + 1);
	}
		 
	
}
