/**
 * Reference-counted view of a byte array with an offset and a size.
 */
public interface IDataPacket
{
	public int addRef();

	public int release();

	public int size();

	public int offset();

	byte[] value();
}
