/**
 * Big-endian cursor over a byte array, starting at a given offset; tell() is the number of bytes
 * moved since that offset.
 */
public class CByteStream
{
	byte[] m_buffer;
	int m_start;
	int m_pos;

	public CByteStream(byte[] buffer, int offset)
	{
		m_buffer = buffer;
		m_start = offset;
		m_pos = offset;
	}

	public void writeByte(byte b)
	{
		m_buffer[m_pos++] = b;
	}

	public void writeShort(short s)
	{
		writeByte((byte)(s >> 8));
		writeByte((byte)s);
	}

	public void writeInt(int n)
	{
		// High half first, so 0x01020304 is written as 01 02 03 04.
		writeShort((short)(n >> 16));
		writeShort((short)n);
	}

	public void writeBytes(byte[] src, int offset, int length)
	{
		System.arraycopy(src, offset, m_buffer, m_pos, length);
		m_pos += length;
	}

	public byte readByte()
	{
		return m_buffer[m_pos++];
	}

	public short readShort()
	{
		short s = readShort(m_buffer, m_pos);
		m_pos += 2;
		return s;
	}

	// the unsigned 16-bit value
	public char readChar()
	{
		// The char cast reads 0xFFFF as 65535 instead of -1.
		return (char)readShort();
	}

	public int readInt()
	{
		int n = readInt(m_buffer, m_pos);
		m_pos += 4;
		return n;
	}

	public int tell()
	{
		return m_pos - m_start;
	}

	public static short readShort(byte[] b, int offset)
	{
		return (short)(((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
	}

	public static int readInt(byte[] b, int offset)
	{
		// The low half is masked so its sign bit cannot fill the upper 16 bits.
		return (readShort(b, offset) << 16) | (readShort(b, offset + 2) & 0xffff);
	}

	// one byte a character
	public static byte[] toBytes(String s)
	{
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)s.charAt(i);
		return b;
	}
}
