/**
 * Declares the calls on a transport connection for reference counting, connecting, disconnecting,
 * buffer readiness, idle listeners and options, where each call that returns a value returns an
 * int.
 */
public interface TP_Connection {
	void add_reference();

	void release_reference();

	/**
	 * The length argument is the byte count of userData, which goes into the connect request.
	 */
	int ConnectRequest(jTpAddress dst, jTpAddress calledAddress,
			byte[] userData, int length, ITpConnectionSink iSink);

	int connect_response(int i_result, byte[] encodeddata, int length, TP_Connection_Sink sink);

	int disconnect_request(boolean bforce, int reason);

	int receive_buffer_ready_request(int size);

	void terminate();

	void CleanupConnection();
	
	void AddIdleListener(TpIdleListener listener, int interval);
	
	void RemoveIdleListener(TpIdleListener listener);

	/**
	 * set_option is overloaded: one form takes an int value with an int length, the other a byte
	 * array with a long length.
	 */
	int set_option(int optionId, int value, int length);
    int set_option(int optionId, byte[] option, long length);
    int get_option(int  optionId, String value, int outLen);
	
    int get_conn_id();
    int send_data_request();
}
