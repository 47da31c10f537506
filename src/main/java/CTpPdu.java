//
// A Class which describe a TP PDU
//
public class  CTpPdu extends CTpDataPacket implements TPMacro{

	public CTpPdu() {
		super();
		m_nPriority = 0;
		m_nPacketLength = 0;
	}

    /**
     * The header is type (1 byte), version/priority (1) and a 16-bit length that counts these four
     * bytes too.
     */
    public static int GetHeaderLength() { return( 1 + 1 + 2 ); }

	/**
	 * Expects a header already accepted by VerifyHeader. The length is read through readChar,
	 * which is unsigned, so values up to 65535 keep their value.
	 */
	public void ReadHeader(byte[] abHeader) {

		CByteStream sm = new CByteStream(abHeader, 0);
		m_nType = sm.readByte();
		m_nVersion = sm.readByte();
		m_nPacketLength= sm.readChar();
		log.trace("Ctppdu::: m_nPacketLength =" + m_nPacketLength ,1);

		// Extract Priority and Version
		m_nPriority = (byte) (m_nVersion & 0x03);
		// The second byte packs the version in its high nibble and the priority in its low two
		// bits, so 0x12 gives version 1 and priority 2.
		m_nVersion = (byte) ((m_nVersion >> 4) & 0x0F);
	} // ReadHeader

	/**
	 * Static check run on the raw header before any PDU is created; it logs and returns false at
	 * the first rule that fails.
	 */
	public static boolean VerifyHeader(byte[] abHeader) {
		int _type,_priority,_version,_packet_length;

		CByteStream sm = new CByteStream(abHeader, 0);
		// Masked to 0..255 so type bytes above 127 compare as unsigned against the PDU type range.
		_type = sm.readByte() & 0x000000ff;
		_version= sm.readByte();
		_packet_length= sm.readShort();

		// Extract Priority and Version
		_priority = (_version & 0x03);
		_version = ((_version >> 4) & 0x0F);

		// Verify Priority
		if( (_priority < 0) ||
			(_priority > TP_LOW_PRIORITY) ) {
			log.trace("CTpPdu::: Priority error, ="+ _priority,0);
			return false;
		}

		// Verify Version
		if( _version!= TP_VERSION ) {
			log.trace("CTpPdu::: version error, ="+ _version,0);
			return false;
		}

		// Verify Type
		if( (_type<TP_CONNECT_REQUEST_PDU) ||
			(_type>TP_KEEPALIVE_PDU)) {
			log.trace("CTpPdu::: pduType error, ="+ _type ,0);
			return false;
		}

		// Verify Length (unsigned, includes the header itself)
		if( (_packet_length & 0xFFFF) < GetHeaderLength() ) {
			log.trace("CTpPdu::: packet length error, ="+ (_packet_length & 0xFFFF) ,0);
			return false;
		}

		return true ;
	} // static verifyHeader

	/**
	 * Writes the four header bytes at nPos. wObjectLen must already include the header, as
	 * CTpPduSender passes four plus the body length.
	 */
	public static int SerializeTo(byte[] pBuf, int nPos, int nType, int nPriority, short wObjectLen) {

		CByteStream sm = new CByteStream(pBuf, nPos);

		sm.writeByte((byte)nType);
		sm.writeByte((byte)((TP_VERSION << 4)| (byte)nPriority & 0x03 ));
		sm.writeShort(wObjectLen);

		return sm.tell();
	}

	// Response result
	public int	GetRespResult() {
		return get_packet_buffer()[0];
	}
	public byte[] GetRespData() {
		byte[] a = get_packet_buffer();
		// Response data follows the one-byte result and the two-byte length, so bytes from offset
		// 3 to the end of the buffer are copied; the stored length field is not consulted.
		byte[] b = new byte[a.length-3];
		System.arraycopy(a,3,b,0,b.length);
		return b;
	}
	public int	GetRespDataLength() {
		// Reads the Data-Length field at offset 1, which CTpConnectResponsePdu writes as zero.
		return CByteStream.readShort(get_packet_buffer(), 1);
	}

	// Disconnect Indication reason
	public int	GetDiscReason() {
		return get_packet_buffer()[0];
	}

	// Keep Alive value
	public int	GetKAClientTick() {
		return CByteStream.readInt(get_packet_buffer(),0);
	}
	public int	GetKAServerTick() {
		return CByteStream.readInt(get_packet_buffer(),4);
	}

	// Data Indication buffer
	public int 		GetDataIndLength() {	return get_packet_length();	}
	public byte[]	GetDataIndBuffer() { return get_packet_buffer();	}

	byte m_nVersion = TP_VERSION;
	byte m_nPriority;
	byte m_nType = 0;
	char m_nPacketLength;
	/**
	 * These values come from ReadHeader; subclasses built for sending override GetPduType instead.
	 */
	public int		GetPduType() { return m_nType; }
	public int		GetPduVersion() { return m_nVersion; }
	public int		GetPriority() { return m_nPriority; }
	public int		GetPacketLength() { return m_nPacketLength; }



}
