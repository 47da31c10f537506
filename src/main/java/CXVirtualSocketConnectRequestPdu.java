/**
 * Carries a virtual-socket connect request: server and client tags, an acknowledgment number, a
 * conference ID and a user session ID. SerializeTo writes a header of PDU type byte, version byte
 * and short total length, then the five ints in field order; SerializeFrom reads the same layout
 * back into the fields.
 */
public class CXVirtualSocketConnectRequestPdu extends CXVirtualSocketPdu implements TPMacro
{

    public CXVirtualSocketConnectRequestPdu()
    {
        m_dwServerTag = 0;
        m_dwClientTag = 0;
        m_dwAckNum = 0;
        m_dwConfId = 0;
        m_dwUserSessId = 0;
    }

    public void SetServerTag(int serverTag)
    {
        m_dwServerTag = serverTag;
    }

    public int GetServerTag()
    {
        return m_dwServerTag;
    }

    public void SetClientTag(int clientTag)
    {
        m_dwClientTag = clientTag;
    }

    public int GetClientTag()
    {
        return m_dwClientTag;
    }

    public void SetAckNum(int ackNum)
    {
        m_dwAckNum = ackNum;
    }

    public int GetAckNum()
    {
        return m_dwAckNum;
    }

    public void SetConfId(int confId)
    {
        m_dwConfId = confId;
    }

    public int GetConfId()
    {
        return m_dwConfId;
    }

    public void SetUserSessionId(int userSessId)
    {
        m_dwUserSessId = userSessId;
    }

    public int GetUserSessionId()
    {
        return m_dwUserSessId;
    }

    /**
     * Adds 4 bytes for each of the five int fields to the base length.
     */
    public int GetSerialLength()
    {
        return super.GetSerialLength() + 
               4 + 
               4 + 
               4 + 
               4 + 
               4;
    }

    public int SerializeTo(byte buffer[])
    {
        CByteStream stream = new CByteStream(buffer, 0);
        stream.writeByte((byte)GetPduType());
        // The version goes in the upper four bits of the byte; the lower four are zero.
        stream.writeByte((byte)(VSOCK_PROTOCOL_VERSION << 4));
        stream.writeShort((short)GetSerialLength());
        stream.writeInt(m_dwServerTag);
        stream.writeInt(m_dwClientTag);
        stream.writeInt(m_dwAckNum);
        stream.writeInt(m_dwConfId);
        stream.writeInt(m_dwUserSessId);
        // Returns the number of bytes written, taken from the stream position.
        return stream.tell();
    }

    public int SerializeFrom(byte buffer[])
    {
        CByteStream stream = new CByteStream(buffer, 0);
        // Type and version bytes are skipped without checking; only the length is kept, in
        // m_wPduLen.
        stream.readByte();
        stream.readByte();
        m_wPduLen = stream.readShort();
        m_dwServerTag = stream.readInt();
        m_dwClientTag = stream.readInt();
        m_dwAckNum = stream.readInt();
        m_dwConfId = stream.readInt();
        m_dwUserSessId = stream.readInt();
        return stream.tell();
    }

    public int GetPduType()
    {
        return VSOCK_CONNECT_REQUEST_PDU;
    }

    public int m_dwServerTag;
    public int m_dwClientTag;
    public int m_dwAckNum;
    public int m_dwConfId;
    public int m_dwUserSessId;
}
