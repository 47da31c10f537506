//
// A Class which translates TP primitives to PDU and sends to peer
//
public class CTpPduSender	implements TPMacro{
	public CTpPduSender(CTpConnection pConn) {
		m_pConn = pConn;
		m_lpBuffer = new byte[100000];
		m_lpBufferAlloc = 100000;
		m_lpBufferSize = 0;
		m_dwSentBytes = 0;
	}

	public void Clear()	{
		m_lpBufferSize = 0;
		m_dwSentBytes = 0;
	}
	public boolean Empty() {
		return (m_lpBufferSize==0);
	}
	// Add and Send hold this object, as Add may swap in a larger buffer.
	public synchronized void Add(int nType, int nPriority, ITP_Data_Packet pPacket) {

		// The count is raised for the copy and dropped again once the bytes are serialized into
		// the send buffer.
		pPacket.add_reference();

		// Example: a 10-byte packet writes a 14-byte PDU, and 14 goes into the length field.
		long nWriteSize = CTpPdu.GetHeaderLength() + pPacket.get_packet_length();	// nWriteSize = 4 + length
		// Grows to exactly the needed size; the old contents are copied over before the swap.
		if( m_lpBufferSize + nWriteSize > m_lpBufferAlloc ) { // grow the buffer to fit the new PDU
			byte[] tlpBuffer = new byte[(int)(m_lpBufferSize + nWriteSize)] ;
			System.arraycopy(m_lpBuffer,0,tlpBuffer,0,m_lpBuffer.length);
			m_lpBuffer = tlpBuffer;
			m_lpBufferAlloc = m_lpBufferSize + nWriteSize ;
			tlpBuffer = null ;
		}

		//
		// Serialize PDU ( mandatory parameters, Version, Priority and Length )
		//
		synchronized(m_lpBuffer) {
			CTpPdu.SerializeTo(m_lpBuffer,	// Buffer
								m_lpBufferSize,	// Offset
								nType,			// PDU type
								nPriority,		// PDU Version(4)/Priority
								(short)(nWriteSize));	// PDU Length

			m_lpBufferSize += CTpPdu.GetHeaderLength();
			//
			// Serialize PDU ( optional paramters, Data )
			//
			System.arraycopy(pPacket.get_packet_buffer(),	// Source Array
							pPacket.get_packet_offset(),	// Source Index
							m_lpBuffer,	// Dest Array
							m_lpBufferSize,	// Dest Index
							pPacket.get_packet_length());	// Length
			m_lpBufferSize += pPacket.get_packet_length();

		} // End of SyncObject
		pPacket.release_reference();
		pPacket = null;

	} // Add

	public synchronized int Send(IWbxClientSocket pSock) {
		int		nRet;

		synchronized(m_lpBuffer) {
			nRet = pSock.Send(
				m_lpBuffer,
				0,
				m_lpBufferSize,
				0);
			// 0 or a negative result leaves the buffer untouched for a retry.
			if ((nRet) <= 0){
				log.trace("Sending Coming back nRet="+nRet ,0);
				return nRet;
			}
			log.trace("pdusender::::: PduSender Send byte# "+Integer.toString(nRet), 1);

			m_dwSentBytes += nRet;
			if (nRet < m_lpBufferSize){
				// A partial send shifts the unsent tail to the front, so the next Send resumes
				// there.
				System.arraycopy(m_lpBuffer, nRet, m_lpBuffer, 0, m_lpBufferSize - nRet);
			}
			m_lpBufferSize -= nRet;
		} // End of SyncObject

		return nRet;
	} // Send
	public long GetSentBytes() { return m_dwSentBytes; }
	public long GetBufferBytes() { return m_lpBufferSize; }
	CTpConnection m_pConn ;
	byte[] m_lpBuffer;
	int m_lpBufferSize;
	long m_lpBufferAlloc;
	long m_dwSentBytes;

}
