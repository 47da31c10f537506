/**
 * Base virtual-socket PDU with a four-byte header of type, version and length. FromHeader picks a
 * subclass from the first byte but leaves its fields at their defaults. VerifyPduHeader checks the
 * type range and the version nibble at a given offset.
 */
public class CXVirtualSocketPdu implements TPMacro
{
	public short GetPduLength()
	{
		return m_wPduLen;
	}

	public static int GetBaseHeaderLength()
	{
		return 4;
	}

	public int GetSerialLength()
	{
		return GetBaseHeaderLength();
	}

	public static CXVirtualSocketPdu FromHeader(byte[] pbyBuffer)
	{
		CByteStream pStream = new CByteStream(pbyBuffer,0);

		int nType = pStream.readByte();

		switch (nType)
		{
		case VSOCK_CONNECT_REQUEST_PDU:
			return new CXVirtualSocketConnectRequestPdu();

		case VSOCK_CONNECT_RESPONSE_PDU:
			return new CXVirtualSocketConnectResponsePdu();
		default:
			// Unknown type codes give null, so callers must check for it before use.
			return null;
		}



	}
	
	public static boolean VerifyPduHeader(byte [] pbyBuffer,int nOffset,int nPduLength)
	{
		// Masking turns the signed byte into 0 to 255 before the range test.
		int nType = pbyBuffer[nOffset] & 0xff;
		// Accepts type codes from the request code through the response code, inclusive.
		if(nType>VSOCK_CONNECT_RESPONSE_PDU || nType < VSOCK_CONNECT_REQUEST_PDU)
		{
			log.trace("ERROR in VerifyPduHeader:::: type wrong",0);
			log.trace("ERROR in VerifyPduHeader:::: TYPE is:"+Integer.toHexString(nType),0);
			return false;
		}
		

		short wVersion = pbyBuffer[nOffset + 1];
		if ((byte)(wVersion >> 4) != VSOCK_PROTOCOL_VERSION)
		{	
			log.trace("ERROR Wrong version in V RSP PDU",0);
			return false;
		}

		

		return true;
	}

	public short m_wPduLen = 0;
    
}
