//
// A Class which describe a TP PDU
//
public class  CTpDataPacket implements ITP_Data_Packet {

	public CTpDataPacket() {}

	//
	// ITP_Data_Packet Interfaces
	//
	public byte[] get_packet_buffer() { return m_raw_data; }
	public int get_packet_offset() { return m_offset; }
	public int get_packet_length() { return m_length; }
	public void set_packet_offset(int off) { m_offset = off; }
	public void set_packet_length(int len) { m_length = len; }
	public long get_raw_length() { return (m_raw_length); }

	/**
	 * Kept by add_reference and release_reference, and never drops below zero.
	 */
	public int m_ref_cnt = 0;
	public byte[] m_raw_data = null;
	public int m_raw_length = 0;
	public int m_offset = 0;
	public int m_length = 0;

	public void add_reference() {
		++m_ref_cnt;
	}
	public void release_reference() {
		if(m_ref_cnt <= 0){
			m_ref_cnt = 0;
			return;
		}
		--m_ref_cnt;
	}
	public int getReference() {
		return m_ref_cnt ;
	}
	/**
	 * A zero length returns null and keeps the old buffer and lengths. Otherwise a new zeroed
	 * array replaces the buffer, both lengths become len, and the offset stays as it was.
	 */
	public byte[] alloc_buffer (int len) {
		if(len==0) {
			return null;
		}
		if(m_raw_data!=null){
			m_raw_data = null;
		}
		m_length = len;
		m_raw_length = len;
		m_raw_data = new byte[len];
		return m_raw_data;
	}
	/**
	 * Only the raw length is cleared; m_length keeps its old value.
	 */
	public void release_buffer() {
		if(m_raw_data!=null){
			m_raw_data = null;
		}
		m_raw_length = 0;
	}
	/**
	 * Stores the caller's array itself, not a copy; a null array is ignored.
	 */
	public void attach_buffer(byte[] buf, int len) {
		if(buf==null) {
			return;
		}

		if(m_raw_data!=null){
			m_raw_data = null;
		}
		m_raw_data = buf;
		m_length = len;
		m_raw_length = len;
	}
	/**
	 * Both arguments are unused; it drops the array and returns the raw length it had.
	 */
	public int  detach_buffer(byte[] buf, int len) {
		int l=m_raw_length;
		m_raw_data = null;
		m_raw_length = 0;

		return (l);
	}
}
