/**
 * Reference-counted packet buffer, exposed as an array, an offset and a length.
 */
public interface ITP_Data_Packet {
	public void add_reference() ;
	public void release_reference();
	public byte[] get_packet_buffer();
	public int get_packet_offset();
	public int get_packet_length();
}
