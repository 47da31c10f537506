/**
 * Reference-counted client socket that binds, connects, sends and receives on array slices, takes
 * control commands with an int or byte-array parameter, and reports overflow.
 */
public interface IWbxClientSocket extends IWbxObject {

	int Bind(byte []lpszAddr, short wPort, int nFlag);

	int Connect(byte []lpszAddr, short wPort, int nFlag);

	int Send(byte []lpBuf, int nOffset,int nLen, int nFlag);

	int Receive(byte []lpBuf,int nOffset, int nLen, int nFlag);

	int IOCtl(int dwCommand, int dwParam);
	
	int IOCtl(int dwCommand, byte [] lpParam);

	int Close(int nFlag);
	void Crack();
	void SetHttpAddress(byte [] pAddr);

	boolean IsOverFlow();
}
