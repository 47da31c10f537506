/**
 * Carries a disconnect notice with a connection tag and a reason in a 10-byte form: the common
 * 4-byte header, the tag, one reason byte and one zero pad byte. SerializeTo builds the header
 * from the inherited flags and writes the fields. It then puts the negated 16-bit sum of those 10
 * bytes at offset 2. SerializeFrom reads them back in the same order.
 */
public class CATHttpSocketDisconnectIndicationPdu extends
		CATHttpSocketPdu implements TPMacro {

	public int m_dwConnectionTag;
	/**
	 * A new notice reports HTTP_REASON_USER_REQUEST unless SetReason or SerializeFrom changes it.
	 */
	public int m_nReason = HTTP_REASON_USER_REQUEST;

	public int GetConnectionTag()
	{
		return m_dwConnectionTag; 
	}

	public void SetConnectionTag(final int dwConnectionTag)
	{
		m_dwConnectionTag = dwConnectionTag;
	}

	/**
	 * Method GetReason.
	 * @return int
	 */
	public int GetReason() {
		return m_nReason;
	}

	/**
	 * Method SetReason.
	 * @param nReason
	 */
	public void SetReason(int nReason) {
		m_nReason = nReason;
	}

	 /**
	 * Method GetPduType.
	 * @return int
	 */
	public int GetPduType() {
		 return HTTP_DISCONNECT_INDICATION_PDU;
	 }

	
	//methods
	
	 /**
	 * Method GetSerialLength.
	 * @return int
	 */
	 public int GetSerialLength() {
		 return super.GetSerialLength() + 4 + 2; 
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
		  
		 bs.writeInt(m_dwConnectionTag);
		 
		 // The reason is cut to its low byte on the wire and read back as 0..255.
		 bs.writeByte((byte)m_nReason);
		 
		 bs.writeByte((byte)0);
		 
		 short nCheckSum = CalcCheckSum(buffer, (short)GetSerialLength());
		 
		 // the checksum goes into the reserved slot of the header
		 new CByteStream(buffer, 2).writeShort(nCheckSum);
		 
		
		 // Returns the position of bs. The checksum went through a second stream at offset 2, so
		 // this position still marks the end of the fields.
		 return bs.tell();
	 }

	public int SerializeFrom(final byte[] buffer)
	{       			
		 CByteStream bs = new CByteStream(buffer, 0);
			
		 byte flag = bs.readByte(); 		
		
		 m_bUrgent = ((flag & URGENT_MASK) == 0 ? false : true);
		
		 m_bOpenWindow = ((flag & OPENWINDOW_MASK) == 0 ? false : true);
		
		 byte pdu_type = bs.readByte();
		 
		 m_bReleasePendingRequest = ((pdu_type & 0x80) == 0 ? false : true);
		 
				   
		 bs.readShort();
		 		         
		 this.m_dwConnectionTag = bs.readInt();
		 
		 this.m_nReason = bs.readByte() & 0xff;
		 
		 bs.readByte();
		 				
		 return bs.tell();
	}

}
