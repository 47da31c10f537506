/**
 * Describes a slice of a byte array by offset and size, with a reference count that drops the
 * array when it falls to zero.
 */
public class CDataPacket implements IDataPacket{
	
	/**
	 * Starts at 0 and no constructor raises it, so release on a fresh packet does nothing and
	 * returns 0.
	 */
	int m_ref_count = 0;
	int m_offset; //offset of data packet in m_value
	int m_size;//size of data packet in m_value
	byte[] m_value;

	public CDataPacket(int size){
		this.m_value = new byte[size];
		this.m_size = size;
		this.m_offset = 0;
	}
	
	public CDataPacket(byte[] value, int offset, int size){
		this.m_value = value;
		this.m_offset = offset;
		this.m_size = size;
	}
	
	/*copy constructor*/
	public CDataPacket(CDataPacket other){
		// Shares the other packet's array rather than copying it, and leaves this packet's count
		// at 0.
		this.m_value = other.m_value;
		this.m_offset = other.m_offset;
		this.m_size = other.m_size;
	}
	
	public int addRef(){
		m_ref_count ++;
		return m_ref_count;
	}
	
	public int release(){
		if(m_ref_count == 0){
			return 0;
		}
		m_ref_count--;
		// Example: two addRef calls give 2; the first release returns 1, the second returns 0 and
		// clears the array, size and offset.
		if(m_ref_count == 0){
			m_value = null;
			m_size = 0;
			m_offset = 0;
		}
		return m_ref_count;
	}
	
	public void copyFrom(CDataPacket other){
		this.m_value = other.m_value;
		this.m_offset = other.m_offset;
		this.m_size = other.m_size;
	}
	
	public int size() { return m_size; }
	public void setSize(int size) { m_size = size; }
	
	public int offset() { return m_offset; }
	public void setOffset(int offset){ m_offset = offset; }
	
	public byte[] value() { return m_value; }
	public void setValue(byte[] value) { m_value = value; }	
}
