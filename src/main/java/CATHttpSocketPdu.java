/**
 * Base of the frame types; the header is 4 bytes: flags, type, then a 16-bit checksum slot.
 */
public class CATHttpSocketPdu implements TPMacro {

	
	/**
	 * Method InitPduPool.
	 * @param size
	 */
	public  static void InitPduPool(int size) {
       }
	
	
	/**
	 * Method CleanupPduPool.
	 */
	public  static void CleanupPduPool() {
       }
	
	   public boolean m_bUrgent;

	   public boolean m_bOpenWindow;
	
	   public boolean m_bReleasePendingRequest;
	
	   public byte[] m_pDataBuffer = null;
	   public int offset = 0;
	
	   /**
	 * Method IsUrgent.
	 * @return boolean
	 */
	public boolean IsUrgent() {
		  return m_bUrgent;
	   }

	   /**
	 * Method SetUrgent.
	 * @param bUrgent
	 */
	public void SetUrgent(final boolean bUrgent) {
		  m_bUrgent = bUrgent;
	   }

	   /**
	 * Method IsOpenWindowRequest.
	 * @return boolean
	 */
	public boolean IsOpenWindowRequest() {
		  return m_bOpenWindow;
	   }

	   /**
	 * Method SetOpenWindowRequest.
	 * @param bOpenWindow
	 */
	public void SetOpenWindowRequest(final boolean bOpenWindow) {
		   m_bOpenWindow = bOpenWindow;
	   }

	/**
	 * Method IsReleasePendingRequest.
	 * @return boolean
	 */
public boolean IsReleasePendingRequest() {
		  return m_bReleasePendingRequest;
	   }

	   /**
	 * Method SetReleasePendingRequest.
	 * @param bReleasePendingRequest
	 */
	public void SetReleasePendingRequest(final boolean bReleasePendingRequest) {
		   m_bReleasePendingRequest = bReleasePendingRequest;
	   }

	   
	   // methods
	   public CATHttpSocketPdu() {
		   m_bUrgent = false;
		   m_bOpenWindow = false;
		   m_bReleasePendingRequest = false;		   
	   }
	
	/**
	 * Method GetSerialLength.
	 * @return int
	 */
	public int GetSerialLength() {
		 return GetBaseHeaderLength();
	}
	
	/**
	 * Method SerializeTo.
	 * @param bits
	 * @return int
	 */
	public int SerializeTo(final byte[] bits) {
		
		 //Populate common to all pdu's in http channel
		 CByteStream bs = new CByteStream(bits, 0);
		 
		 byte flag = (byte) (HTTP_SOCKET_VERSION << VERSION_SHIFT);
		
		 if (m_bUrgent)
		   flag = (byte) (flag | URGENT_MASK);
		
		 if (m_bOpenWindow)
		   flag = (byte) (flag | OPENWINDOW_MASK);
		 
		 bs.writeByte(flag);
		 
		 // Type in the low nibble, release-pending in bit 7, matching the bit layout FromHeader
		 // and VerifyPduHeader read.
		 byte pdu_type = (byte) (GetPduType() & TYPE_MASK);
		 
		 if (m_bReleasePendingRequest) {
			pdu_type |= 0x80;
		 }
		 
		 bs.writeByte(pdu_type);
		 			
		 // Checksum slot; the base class never fills it.
		 bs.writeShort((short) 0);			
		 
		 return bs.tell();
	}
	
	/**
	 * Method SerializeFrom.
	 * @param bits
	 * @return int
	 */
	public int SerializeFrom(final byte[] bits){
		
		CByteStream bs = new CByteStream(bits, 0);
			
		byte flag = bs.readByte(); 		
		
		m_bUrgent = ((flag & URGENT_MASK) == 0 ? false : true);
		
		m_bOpenWindow = ((flag & OPENWINDOW_MASK) == 0 ? false : true);
		
		byte pdu_type = bs.readByte();
		 
		m_bReleasePendingRequest = ((pdu_type & 0x80) == 0 ? false : true);
		 
				   
		bs.readShort();
		
		return bs.tell();
		
		}
		
	
	/**
	 * Method GetBaseHeaderLength.
	 * @return int
	 */
	public static int GetBaseHeaderLength() {
		 //each pdu will have first 32bits which will be same
		 return 4;
	}
		
	/**
	 * Method FromHeader.
	 * @param header
	 * @return CATHttpSocketPdu
	 */
	public static CATHttpSocketPdu FromHeader(final byte[] header) {
		 // Returns null for any type other than 1 to 4, so callers must check.
		 CATHttpSocketPdu pdu = null;
		
		 CByteStream bs = new CByteStream(header, 0); 
		 byte data = bs.readByte();
		 // The first byte is read only to advance to the type byte.
		 data = (byte) (bs.readByte() & TYPE_MASK);
			
		 switch (data) {
		    case HTTP_CONNECT_REQUEST_PDU:
		   	 pdu = new CATHttpSocketConnectRequestPdu();
		   	 break;
		    case HTTP_CONNECT_RESPONSE_PDU:
		   	 pdu = new CATHttpSocketConnectResponsePdu();
		   	 break;
		    case HTTP_DISCONNECT_INDICATION_PDU:
		   	 pdu = new CATHttpSocketDisconnectIndicationPdu();
		   	 break;
		    case HTTP_DATA_INDICATION_PDU:
		   	 pdu = new CATHttpSocketDataIndicationPdu();
		   	 break;
		    }
			
		    return pdu;       
	}
	
	/**
	 * Method CalcCheckSum.
	 * @param buffer
	 * @param nSize
	 * @return short
	 */
	public static short CalcCheckSum(final byte[] buffer, final short nSize) {		
		// Adds nSize/2 big 16-bit words with wraparound; an odd trailing byte is ignored, so
		// lengths should be even.
		short nCheckSum = 0;
				
		int i =0;
		
		CByteStream bs = new CByteStream(buffer, 0); 
		 		
		while (i < nSize / 2 ) {
			nCheckSum += bs.readShort();
			i++;
		}

		// The negated sum makes the frame, including this value, add up to zero, which
		// VerifyCheckSum tests.
		return (short) (~nCheckSum + 1);
	}
	    
	/**
	 * Method VerifyCheckSum.
	 * @param buffer
	 * @param nSize
	 * @return boolean
	 */
	public static boolean VerifyCheckSum(final byte[] buffer, final short nSize)  {
		 log.trace("!!!!! VerifyCheckSUM!!!!!!", 1);
		 
		 short nCheckSum = 0 ;
		 
		 int i=0;
		
		 CByteStream bs = new CByteStream(buffer, 0); 
		 
		 while (i < nSize / 2) {
			nCheckSum += bs.readShort();	
			i++;
		}

		
		 // True when all words, the stored checksum included, add up to zero mod 65536.
		 return (nCheckSum == 0);		
	}
	
	
	/**
	 * Method VerifyPduHeader.
	 * @param header
	 * @param nSize
	 * @return boolean
	 */
	public boolean VerifyPduHeader(final byte[] header, final short nSize) {	
						
		if (!VerifyCheckSum(header,nSize))
		{
		log.trace("VerifyCheckSum Failed!!!!!!!!!!!!!!!!!!!", 0);
		return false;
		}
		
		// check validity frame header;
		if ((byte) (header[0] >> VERSION_SHIFT) != HTTP_SOCKET_VERSION) {
			return false;
		}
		// Type 0 still passes this check, and FromHeader gives null for it.
		if ((byte) (header[1] & TYPE_MASK) > HTTP_DATA_INDICATION_PDU
		) {
			return false;
		}

		return true;
	}
	

	/**
	 * Byte offset of the checksum slot written after serialization.
	 */
	public static int GetCheckSumOffset() {
		 return 2;
	}
	 

	/**
	 * Method GetPduType.
	 * @return int
	 */
	public int GetPduType(){
		return 0;
	}
	
	
	 public byte[] GetDataBuffer() {
		return m_pDataBuffer;
	 }
	
	 public void SetDataBuffer(final byte[] pBuffer,final int nOffset) {
		 this.m_pDataBuffer = pBuffer;
		 this.offset = nOffset;
	 }
	
	 /**
	 * Method GetDataOffSet.
	 * @return int
	 */
	 public int GetDataOffSet(){
		 return this.offset;
	 }
	
	 public void ReleaseDataBuffer() {
		 m_pDataBuffer = null;
	 }
}
