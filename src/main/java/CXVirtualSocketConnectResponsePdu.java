/**
 * Connect-response PDU that carries a server tag, a client tag and an ack number after the base
 * header. The setters fill the fields before SerializeTo writes them, and SerializeFrom reads them
 * back in the same order.
 */
public class CXVirtualSocketConnectResponsePdu 
	extends CXVirtualSocketPdu implements TPMacro
{

	public void SetServerTag(int dwServerTag){
		m_dwServerTag = dwServerTag;
	}

	public int GetServerTag()
	{
		return m_dwServerTag;
	}

	
	public void SetClientTag(int dwClientTag)
	{
		m_dwClientTag = dwClientTag;
	}

	public int GetClientTag()
	{
		return m_dwClientTag;
	}

	
	public void SetAckNum(int dwAckNum)
	{
		m_dwAckNum = dwAckNum;
	}

	public int GetAckNum()
	{
		return m_dwAckNum;
	}

	public int GetPduType()
	{
		return VSOCK_CONNECT_RESPONSE_PDU;
	}
	
	public int GetSerialLength()
	{
		// Adds the three four-byte ints to the four-byte base header, so the total is 4 + 12 = 16
		// bytes.
		return super.GetSerialLength() + 4 + 4 + 4;
	}

	public int SerializeTo(byte [] pbyBuffer)
	{
		CByteStream pStream = new CByteStream(pbyBuffer,0);
	
		pStream.writeByte((byte)GetPduType());
		// The protocol version goes in the high four bits of this byte, which is where
		// VerifyPduHeader checks for it after shifting right by four.
		pStream.writeByte((byte) (VSOCK_PROTOCOL_VERSION << 4));
		pStream.writeShort((short)GetSerialLength());
		pStream.writeInt(m_dwServerTag);
		pStream.writeInt(m_dwClientTag);
		pStream.writeInt(m_dwAckNum);

		return pStream.tell();
	}

	public int SerializeFrom(byte[] pbyBuffer)
	{
		CByteStream pStream = new CByteStream(pbyBuffer,0);
	
		// The type and version bytes are read only to move past them, and their values are
		// dropped.
		pStream.readByte();
		pStream.readByte();
		
		m_wPduLen = pStream.readShort();

		m_dwServerTag = pStream.readInt();
		m_dwClientTag = pStream.readInt();
		m_dwAckNum = pStream.readInt();

		return pStream.tell();
		
	}

 
	public int	m_dwServerTag = 0;
	public int	m_dwClientTag = 0;
	public int	m_dwAckNum = 0;    
 
}
