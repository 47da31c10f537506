/**
 * Holds only int constants and no methods, so any class that implements it can use these codes
 * without qualifying them. The values fall into separate numbering spaces: connection, provider,
 * socket and HTTP state codes; error, result and disconnect reason codes; priorities; ioctl and
 * option ids; bit flags for socket modes and stop requests; PDU type codes and header masks;
 * default ports; and HTTP status codes. Several spaces reuse the same numbers, so a value only has
 * meaning together with the field or argument it came from.
 */
public interface TPMacro {
	public static final int MAX_NOTIFY_TIME = 1000; // in MS
	/**
	 * connection state
	 */
	public static final int TP_CONNECTION_IDLE = 0;
	/**
	 * Connection states are plain consecutive values from 0 to 6, not bits: 1 | 2 gives 3, which
	 * is TP_CONNECTION_CONNECTING, so states are compared with == and never combined.
	 */
	public static final int TP_CONNECTION_CREATED = 1;
	public static final int TP_CONNECTION_PHY_CONNECTING = 2;
	public static final int TP_CONNECTION_CONNECTING = 3;
	public static final int TP_CONNECTION_OPEN = 4;
	public static final int TP_CONNECTION_CLOSING = 5;
	public static final int TP_CONNECTION_PHY_CLOSING = 6;

	/*
	 * This class list all Retrun value of SPDUS and Socket_types
	 */
	public static final int TP_ERROR_NOERROR = (0);
	/**
	 * Error codes run from TP_ERROR_NOERROR at 0 to TP_ERROR_CLOSE_TIMEOUT at 31 with no gaps, so
	 * 0 means success and 1 to 31 each name one failure; TP_ERROR_BASE is itself the value 1, the
	 * lowest nonzero code, and is not added to the others.
	 */
	public static final int TP_ERROR_BASE = (1);
	public static final int TP_ERROR_ALREADY_LISTEN = (2);
	public static final int TP_ERROR_NOT_LISTENING = (3);
	public static final int TP_ERROR_LISTEN_FAILURE = (4);
	public static final int TP_ERROR_TRANSMIT_BUFFER_FULL = (5);
	public static final int TP_ERROR_SHAREMEM_REGISTER_FAIL = (6);
	public static final int TP_ERROR_CONNECTION_NOT_OPEN = (7);
	public static final int TP_ERROR_CONNECTION_FAILURE = (8);
	public static final int TP_ERROR_INVALID_PARAMETERS = (9);
	public static final int TP_ERROR_INVALID_STATE = (10);
	public static final int TP_ERROR_LOW_MEMORY = (11);
	public static final int TP_ERROR_VERSION_NOT_SUPPORT = (12);
	public static final int TP_ERROR_TIME_OUT = (13);
	public static final int TP_ERROR_REENTRANCE = (14);
	public static final int TP_ERROR_INTERNET_OPEN_FAILED = (15);
	public static final int TP_ERROR_USER_REJECTED = (16);
	public static final int TP_ERROR_USER_DISCONNECT = (17);
	/**
	 * Error codes and TP_REASON_ codes use different numbers for similar events: a peer disconnect
	 * is 18 here but TP_REASON_PEER_REQUESTED is 3, so a value from one set cannot stand for the
	 * other without mapping.
	 */
	public static final int TP_ERROR_PEER_DISCONNECT = (18);
	public static final int TP_ERROR_PROXY_NEED_AUTH = (19);
	public static final int TP_ERROR_PROTOCOL_INCORRECT = (20);
	public static final int TP_ERROR_IO_ERROR = (21);
	public static final int TP_ERROR_CONNECTION_NOT_FOUND = (22);
	public static final int TP_ERROR_CONNECTION_CLOSED = (23);
	public static final int TP_ERROR_SERVER_RESTARTED = (24);
	public static final int TP_ERROR_NOT_RESTARTED = (25);
	public static final int TP_ERROR_SERVER_SHUTDOWN = (26);
	public static final int TP_ERROR_FATAL = (27);
	public static final int TP_ERROR_ALREADY_CONNECTED = (28);
	public static final int TP_ERROR_WAIT_FOR_TCPIP = (29);
	public static final int TP_ERROR_NOT_INITIALIZED = (30);
	public static final int TP_ERROR_CLOSE_TIMEOUT = (31);

	// priority
	public final static int TP_TOP_PRIORITY = 0;
	/**
	 * Priorities run 0 to 3, with the lower numbers carrying the more urgent names, and
	 * TP_MAX_PRIORITIES at 4 equals their count, so it can size an array indexed by priority; the
	 * TP_PRIORITY_ block below repeats the same five values.
	 */
	public final static int TP_HIGH_PRIORITY = 1;
	public final static int TP_MEDIUM_PRIORITY = 2;
	public final static int TP_LOW_PRIORITY = 3;
	public final static int TP_MAX_PRIORITIES = 4;

	/**
	 * TP_RESULT_ codes form one sequence across this and the next three groups, from 0 to 19, so
	 * each detailed physical failure has its own value apart from success (0), user rejection (1)
	 * and the unspecified case (2).
	 */
	public static final int TP_RESULT_SUCCESSFUL = 0;
	public static final int TP_RESULT_USER_REJECTED = 1;
	public static final int TP_RESULT_UNSPECIFIED = 2;

	// socket connect parameter and detail error number
	public static final int TP_RESULT_PHY_ADDR_INUSE = 3;
	public static final int TP_RESULT_PHY_ADDR_NOTAVAIL = 4;
	public static final int TP_RESULT_PHY_ADDR_FMTINVALID = 5;
	public static final int TP_RESULT_PHY_ADDR_NODEST = 6;
	public static final int TP_RESULT_PHY_REFUSED = 7;

	// socket already opened or invalid handle
	public static final int TP_RESULT_PHY_FAULT = 8;
	public static final int TP_RESULT_PHY_ALREADY_BOUND = 9;
	public static final int TP_RESULT_PHY_ALREADY_CONNECT = 10;
	public static final int TP_RESULT_PHY_LOW_HANDLES = 11;
	public static final int TP_RESULT_PHY_NETDOWN = 12;
	public static final int TP_RESULT_PHY_NOBUF = 13;
	public static final int TP_RESULT_PHY_NOTCONNECT = 14;

	// network error
	public static final int TP_RESULT_PHY_INVALID_HANDLE = 15;
	public static final int TP_RESULT_PHY_TIMEOUT = 16;
	public static final int TP_RESULT_PHY_PROXY_AUTH = 17;
	public static final int TP_RESULT_PHY_INVALID_PDU = 18;
	/**
	 * TP_RESULT_INVALID_PDUVERSION drops the PHY_ part of the prefix but is still the next value,
	 * 19, in the same result sequence.
	 */
	public static final int TP_RESULT_INVALID_PDUVERSION = 19;

	// provider priority
	public static final int TP_PRIORITY_TOP = 0;
	/**
	 * Same values 0 to 4 as the ..._PRIORITY constants above, e.g. TP_PRIORITY_HIGH and
	 * TP_HIGH_PRIORITY are both 1, so either spelling indexes the same slot; TP_PRIORITY_MAX is
	 * one past TP_PRIORITY_LOW.
	 */
	public static final int TP_PRIORITY_HIGH = 1;
	public static final int TP_PRIORITY_MEDIUM = 2;
	public static final int TP_PRIORITY_LOW = 3;
	public static final int TP_PRIORITY_MAX = 4;

	/***** refered by TP_Connection.disconnect_request ********/
	public static final int TP_REASON_NO_REASON = 0;
	/**
	 * Together with the three driver codes below, these form one gap-free sequence from 0 to 15;
	 * they are a separate space from the WBX_CLISOCK_REASON_ codes, which start at 101, and from
	 * the VSOCK and HTTP reasons, which start at 150 and 200.
	 */
	public static final int TP_REASON_IGNORE = 1;
	public static final int TP_REASON_USER_REQUESTED = 2;
	public static final int TP_REASON_PEER_REQUESTED = 3;
	public static final int TP_REASON_TIMEOUT = 4;
	public static final int TP_REASON_IO_ERROR = 5;
	public static final int TP_REASON_PROTOCOL_INCORRECT = 6;
	public static final int TP_REASON_PHY_DISCONNECT = 7;
	public static final int TP_REASON_PHY_SEND_ERROR = 8;
	public static final int TP_REASON_PHY_RECV_ERROR = 9;
	public static final int TP_REASON_PHY_IOCTL_ERROR = 10;
	public static final int TP_REASON_CLIENT_DISCONNECT_TIMEOUT = 11;
	public static final int TP_REASON_INSUFFICIENT_RESOURCE = 12;

	// refer to driver's error code
	public static final int TP_REASON_SSR_WRITE_ERROR = 13;
	public static final int TP_REASON_SSR_READ_ERROR = 14;
	public static final int TP_REASON_SSR_READ_EOF = 15;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WBX transport provider specific definitions
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final static int WBX_CLISOCK_IOCTL_READ = 0;
	/**
	 * Ioctl codes are plain selectors, not bits: OR-ing two of them yields another code, e.g.
	 * SET_HTTP_REQUEST_WRITE_LENGTH 2 | GET_HTTP_REQUEST_READ_LENGTH 3 is 3, so they cannot be
	 * combined into one value.
	 */
	public final static int WBX_CLISOCK_IOCTL_WRITE = 1;
	public final static int WBX_CLISOCK_IOCTL_SET_HTTP_REQUEST_WRITE_LENGTH = 2;
	public final static int WBX_CLISOCK_IOCTL_GET_HTTP_REQUEST_READ_LENGTH = 3;
	public final static int WBX_CLISOCK_IOCTL_SET_HTTP_BIG_GET_SEQUENCE = 4;
	public final static int WBX_CLISOCK_IOCTL_GET_CONNECT_TYPE = 5;
	public final static int WBX_CLISOCK_IOCTL_SET_HTTP_CONNECT_ADDRESS = 6;
	public final static int WBX_CLISOCK_IOCTL_SET_HTTP_CONNECT_PORT = 7;
	public final static int WBX_CLISOCK_IOCTL_SET_HTTP_TIMEOUT = 8;
	public final static int WBX_CLISOCK_IOCTL_SET_GPC_COOKIE = 9;

	/**
	 * Numbering resumes at 16 after SET_GPC_COOKIE at 9, so 10 to 15 are not ioctl codes in this
	 * interface.
	 */
	public final static int WBX_CLISOCK_IOCTL_SET_PROXY_USERNAME = 16;
	public final static int WBX_CLISOCK_IOCTL_SET_PROXY_PASSWORD = 17;
	public final static int WBX_CLISOCK_IOCTL_SET_WINDOW_SIZE = 18;
	public final static int WBX_CLISOCK_IOCTL_SOCKET_ALIVE = 19;
	public final static int WBX_CLISOCK_IOCTL_GET_NEED_AUTH = 20;
	public final static int WBX_CLISOCK_IOCTL_GET_PROXY_USERNAME = 21;
	public final static int WBX_CLISOCK_IOCTL_GET_PROXY_PASSWORD = 22;
	public final static int WBX_CLISOCK_IOCTL_SET_CONF_ID = 23;
	public final static int WBX_CLISOCK_IOCTL_SET_SESSION_ID = 24;
	public final static int WBX_CLISOCK_IOCTL_GET_HTTP_RESPONSE_HEADER = 25;
	/**
	 * SET_SITE_ID and SET_SPA_XML jump to 32 and 37; the option ids further down have their own
	 * numbering, e.g. TP_Option_Set_Site_Id is 0x007B, that is 123, not 32.
	 */
	public final static int WBX_CLISOCK_IOCTL_SET_SITE_ID = 32;
	public final static int WBX_CLISOCK_IOCTL_SET_SPA_XML=37;

	/**
	 * Written in decimal, 157 is 0x9D, above every hex option id further down (the highest is
	 * 0x007B, 123), so it does not collide with them; it does equal HTTP_RESULT_UNSPECIFIED, which
	 * belongs to a different space.
	 */
	public static final int TP_Option_Set_Xml_Param = 157;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WBX PDU structures
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static int TPF_STOP_SENDING = 0x0001;
	/**
	 * TPF_ values are separate bits (1, 2, 4) and can be OR-ed: all three stops together give
	 * 0x0007, and a single one is tested with (flags & TPF_STOP_RECEIVING) != 0.
	 */
	public final static int TPF_STOP_RECEIVING = 0x0002;
	public final static int TPF_STOP_PUMPING = 0x0004;
	/**
	 * PDU types 1 to 5 and 7 are plain numbers that fit in the low four bits kept by TYPE_MASK
	 * (0x000F); the HTTP PDU types further down reuse 1 to 4 for the same four names.
	 */
	public final static int TP_CONNECT_REQUEST_PDU = 1;
	public final static int TP_CONNECT_RESPONSE_PDU = 2;
	public final static int TP_DISCONNECT_INDICATION_PDU = 3;
	public final static int TP_DATA_INDICATION_PDU = 4;
	public final static int TP_KEEPALIVE_PDU = 5;

	public final static int TP_TUNNEL_DATA_INDICATION_PDU = 7;
	public final static int TP_VERSION = 4;

	/**
	 * The WBX_CLISOCK_ connect and mode values from here to NO_CACHE are each a single bit, so
	 * they combine with |: an HTTP connection over SSL in polling mode is 0x0004 | 0x0001 | 0x0100
	 * = 0x0105.
	 */
	public final static int WBX_CLISOCK_CONNECT_SSL = 0x0001;

	/**
	 * METHOD_GET is 0, so masking cannot detect it; GET is the case where the POST bit 0x0002 is
	 * clear, which means a flags word of 0x0005 (HTTP | SSL) reads as GET.
	 */
	public final static int WBX_CLISOCK_HTTP_METHOD_GET = 0x0000;
	public final static int WBX_CLISOCK_HTTP_METHOD_POST = 0x0002;

	public final static int WBX_CLISOCK_CONNECT_TCP = 0x0008;
	public final static int WBX_CLISOCK_CONNECT_HTTP = 0x0004;
	public final static int WBX_CLISOCK_CONNECT_STL = 0x0020;

	/**
	 * Mode bits start at 0x0040, above every connect bit, so the mask 0x0040 | 0x0080 | 0x0100 |
	 * 0x0200 | 0x0400 separates the mode part of a flags word from its connect type.
	 */
	public final static int WBX_CLISOCK_MODE_TURBO = 0x0040;
	public final static int WBX_CLISOCK_MODE_FORCE_NON_TURBO = 0x0080;
	public final static int WBX_CLISOCK_MODE_POLLING = 0x0100;
	public final static int WBX_CLISOCK_ASK_PROXY_AUTH = 0x0200;
	public final static int WBX_CLISOCK_NO_CACHE = 0x0400;

	/*
	 * Flags for IoCtl and DisconnectRequest functions
	 */
	public static final int WBX_CLISOCK_CLOSE_GRACEFUL = 0x0001;
	/**
	 * CLOSE_GRACEFUL just above has the same value 0x0001 as WBX_CLISOCK_CONNECT_SSL, so a flags
	 * value is read by the call it goes to, not by its bits alone.
	 */
	public static final int ATTP_TCP_ADDRESS = 0;
	public static final int ATTP_HTTP_ADDRESS = 1;
	public static final int ATTP_AUTO_ADDRESS = 2;
	public static final int ATTP_NONE_ADDRESS = 3;
	/**
	 * Address kinds above and these client socket types share one ordering, TCP 0, HTTP 1, AUTO 2
	 * and 3 for none or unknown, so the same transport has the same number in both; both sets are
	 * indexes, unlike the WBX_CLISOCK_CONNECT_ bits, where TCP is 0x0008 and HTTP 0x0004.
	 */
	public static final int TP_TCP_CLIENT_SOCKET = 0;
	public static final int TP_HTTP_CLIENT_SOCKET = 1;
	public static final int TP_AUTO_CLIENT_SOCKET = 2;
	public static final int TP_SOCKET_TYPE_UNKNOWN = 3;

	/*
	 * option ids for querying and setting connection options
	 */
	public static final int TP_Option_Query_Open_Connections = 0x0001;
	/**
	 * Option ids are single values, not bits: 0x0001 | 0x0002 gives 0x0003, which is
	 * Query_Outgoing_Signals, so one id selects one option.
	 */
	public static final int TP_Option_Query_Incoming_Signals = 0x0002;
	public static final int TP_Option_Query_Outgoing_Signals = 0x0003;
	public static final int TP_Option_Query_Sent_Bytes = 0x0004;
	public static final int TP_Option_Query_Received_Bytes = 0x0005;
	public static final int TP_Option_Query_Ticks = 0x0006;
	public static final int TP_Option_Query_HTTP_Rrequests = 0x0007;

	public static final int TP_Option_Query_Active_HTTP_Workers = 0x0008;
	public static final int TP_Option_Query_Active_Output_Worker = 0x0009;
	public static final int TP_Option_Query_Active_Notify_Workers = 0x000A;

	public static final int TP_Option_Svr_2_Svr_Sock = 0x000B;
	/**
	 * Numbering jumps from 0x000B (11) to 0x0064 (100), starting a second block of query and set
	 * ids that runs to 0x0071 (113) here.
	 */
	public static final int TP_Option_Query_Source_IP = 0x0064;
	public static final int TP_Option_Query_Connection_Type = 0x0065;
	public static final int TP_Option_Query_Total_Sent_Time = 0x0066;
	public static final int TP_Option_Query_Notify_Time = 0x0067;
	public static final int TP_Option_Query_Notify_Wait_Time = 0x0068;
	public static final int TP_Option_Query_Send_Wait_Time = 0x0069;
	public static final int TP_Option_Query_Ready_Wait_Time = 0x006A;
	public static final int TP_Option_Query_Sending_Queue_Bytes = 0x006B;
	public static final int TP_Option_Query_Last_Sent_Package_Size = 0x006C;
	public static final int TP_Option_Query_Last_Received_Package_Size = 0x006D;
	public static final int TP_Option_Set_Window_Size = 0x006E;
	public static final int TP_Option_Set_Conference_Id = 0x006F;
	public static final int TP_Option_Set_User_Session_Id = 0x0070;
	public static final int TP_Option_Query_Network_Latency = 0x0071;

	/**
	 * The second block continues from 0x0072 to 0x0076 (114 to 118) and then skips to 0x007B (123)
	 * for Set_Site_Id.
	 */
	public static final int TP_Option_Set_TP_CONNECTION_SINK = 0x0072;
	public static final int TP_Option_Set_Connection_Info = 0x0073;
	public static final int TP_Option_Get_Connection_Type = 0x0074;
	public static final int TP_Option_Socket = 0x0075;
	public static final int TP_Option_Set_WEBEX_CFG = 0x0076;
	public static final int TP_Option_Set_Site_Id = 0x007B;

	/**
	 * PROCESS and INTERVAL are both 1000, the same as MAX_NOTIFY_TIME, while MAX_TIMER_PRINT_TIME
	 * is 300000, exactly 300 times the interval.
	 */
	public static final int MAX_TIMER_PROCESS_TIME = 1000;
	public static final int MAX_TIMER_INTERVAL_TIME = 1000;
	public static final int MAX_TIMER_PRINT_TIME = 300000;

	// provider state
	public static final int TP_PROVIDER_IDLE = 0;
	/**
	 * Provider, TPSOCK and TPSOCK_SOSTATE states are three separate numberings that all start at 0
	 * for idle; OPEN is 1 for a provider, 2 for TPSOCK_STATE and 3 for TPSOCK_SOSTATE, so a state
	 * is only compared within its own set.
	 */
	public static final int TP_PROVIDER_OPEN = 1;
	public static final int TP_PROVIDER_CLOSING = 2;

	// socket interface implement class
	public static final int TPSOCK_STATE_IDLE = 0;
	public static final int TPSOCK_STATE_CONNECTING = 1;
	public static final int TPSOCK_STATE_OPEN = 2;

	public static final int TPSOCK_SOSTATE_IDLE = 0;
	public static final int TPSOCK_SOSTATE_PREPARE = 1;
	public static final int TPSOCK_SOSTATE_CONNECTING = 2;
	public static final int TPSOCK_SOSTATE_OPEN = 3;

	// sink type
	public static final int TPSOCK_SINKMODE_FROM_TCP = 0;
	/**
	 * Sink modes are indexes 0 to 2 for TCP, HTTP and STL, unlike the WBX_CLISOCK_CONNECT_ bits
	 * for the same transports (0x0008, 0x0004, 0x0020).
	 */
	public static final int TPSOCK_SINKMODE_FROM_HTTP = 1;
	public static final int TPSOCK_SINKMODE_FROM_STL = 2;

	/************************************************************/
	public static final int MAX_SERVER_ADDRESS_LENGTH = 100;
	public static final int MAX_URL_BUFFER_LENGTH = 1024;

	public static final int MAX_USERNAME_LENGTH = 256;
	public static final int MAX_PASSWORD_LENGTH = 256;
	public static final int MAX_IP_ADDRESS_LENGTH = 100;

	/**
	 * 256 * 1024 is folded at compile time to 262144, well inside int range.
	 */
	public static final int WCSOCK_MAX_BUFFER_SIZE = (256 * 1024);

	// web client socket states
	public static final int WCSOCK_STATE_IDLE = 0;
	/**
	 * Web client states run 0 to 6 in the order of their names, from idle through connecting,
	 * sending the request and waiting for the response to open; they are plain values, so 6 is one
	 * state and not a mix of 2 and 4.
	 */
	public static final int WCSOCK_STATE_BEFORE_CONNECTING = 1;
	public static final int WCSOCK_STATE_CONNECTING = 2;
	public static final int WCSOCK_STATE_SENDING_REQUEST = 3;
	public static final int WCSOCK_STATE_WAITING_RESPONSE = 4;
	public static final int WCSOCK_STATE_SEND_BUFFER_DATA = 5;
	public static final int WCSOCK_STATE_OPEN = 6;

	// web client error code
	public static final int WBX_CLISOCK_SUCCESSFUL = 0;
	/**
	 * Client socket errors start at 1100, so they never overlap the TP_ERROR_ range of 0 to 31;
	 * WBX_CLISOCK_ERROR_BASE (1100) is itself a value, and the specific errors are 1101 to 1107.
	 */
	public static final int WBX_CLISOCK_ERROR_BASE = 1100;
	public static final int WBX_CLISOCK_ERROR_INVALID_STATE = 1101;
	public static final int WBX_CLISOCK_ERROR_INVALID_PARAMETER = 1102;
	public static final int WBX_CLISOCK_ERROR_SOCKET_FAILED = 1103;
	public static final int WBX_CLISOCK_ERROR_INVALID_PROTOCOL = 1104;
	public static final int WBX_CLISOCK_ERROR_CONNECT_REFUSED = 1105;
	public static final int WBX_CLISOCK_ERROR_RECONNECT_FAILED = 1106;
	public static final int WBX_CLISOCK_ERROR_CONNECT_CANCELLED = 1107;

	// Result
	public static final int WBX_CLISOCK_RESULT_SUCCESSFUL = 0;

	// socket connect parameter and detail error number
	public static final int WBX_CLISOCK_RESULT_PHY_NOTCONNECT = 14;
	/**
	 * These two results reuse TP_RESULT_ numbers: 14 equals TP_RESULT_PHY_NOTCONNECT and 17 equals
	 * TP_RESULT_PHY_PROXY_AUTH, so these values read the same in either set.
	 */
	public static final int WBX_CLISOCK_RESULT_PHY_PROXY_AUTH = 17;

	// DisconnectIndication reasons
	public static final int WBX_CLISOCK_REASON_NO_REASON = 0;
	/**
	 * Client socket reasons take 101 to 110 beside NO_REASON at 0, so they meet the TP_REASON_
	 * values (0 to 15) only at 0.
	 */
	public static final int WBX_CLISOCK_REASON_USER_REQUESTED = 101;
	public static final int WBX_CLISOCK_REASON_PEER_REQUESTED = 102;
	public static final int WBX_CLISOCK_REASON_TIMEOUT = 103;
	public static final int WBX_CLISOCK_REASON_IO_ERROR = 104;
	public static final int WBX_CLISOCK_REASON_PROTOCOL_INCORRECT = 105;
	public static final int WBX_CLISOCK_REASON_PHY_DISCONNECT = 106;
	public static final int WBX_CLISOCK_REASON_PHY_SEND_ERROR = 107;
	public static final int WBX_CLISOCK_REASON_PHY_RECV_ERROR = 108;
	public static final int WBX_CLISOCK_REASON_PHY_IOCTL_ERROR = 109;
	public static final int WBX_CLISOCK_REASON_PHY_PROXY_AUTH = 110;

	// vsock socket PDUs

	public static final int VSOCK_CONNECT_REQUEST_PDU = 0x81;
	/**
	 * VSOCK PDU types have the high bit of a byte set (0x81 is 129, 0x82 is 130), so they differ
	 * from the TP_ and HTTP_ PDU types 1 to 7; note that 0x81 & TYPE_MASK is 1.
	 */
	public static final int VSOCK_CONNECT_RESPONSE_PDU = 0x82;

	public static final int VSOCK_PROTOCOL_VERSION = 1;

	// ConnectResponse result
	public static final int VSOCK_RESULT_SUCCESSFUL = 0;
	/**
	 * VSOCK connect results are 0 to 2, with 0 meaning success as in TP_RESULT_SUCCESSFUL and
	 * HTTP_RESULT_SUCCESSFUL.
	 */
	public static final int VSOCK_RESULT_REJECT = 1;
	public static final int VSOCK_RESULT_LOW_RESOURCE = 2;

	// disconnectIndication reason code
	public static final int VSOCK_REASON_USER_REQUEST = 150;
	/**
	 * VSOCK reasons 150 to 153 overlap the HTTP_RESULT_ codes 151 to 153 by number, e.g. 152 is
	 * both VSOCK_REASON_NOT_EXIST and HTTP_RESULT_SERVER_NOT_INITIALIZED, so a value is read by
	 * the field it came from.
	 */
	public static final int VSOCK_REASON_SERVER_TIMEOUT = 151;
	public static final int VSOCK_REASON_NOT_EXIST = 152;
	public static final int VSOCK_REASON_CLIENT_TIMEOUT = 153;

	// http socket constants

	// http socket statuses
	public static final int HTTPSOCK_STATE_IDLE = 0;
	/**
	 * CONNECTING_0 to CONNECTING_3 are four successive phases numbered 1 to 4 between IDLE at 0
	 * and OPEN at 5, so a test for any connecting phase is the range check 1 to 4.
	 */
	public static final int HTTPSOCK_STATE_CONNECTING_0 = 1;
	public static final int HTTPSOCK_STATE_CONNECTING_1 = 2;
	public static final int HTTPSOCK_STATE_CONNECTING_2 = 3;
	public static final int HTTPSOCK_STATE_CONNECTING_3 = 4;
	public static final int HTTPSOCK_STATE_OPEN = 5;

	// first level socket state
	public static final int HTTPSOCK_SOSTATE_IDLE = 0;
	/**
	 * First-level socket states are a separate, shorter numbering: OPEN is 2 here but 5 in
	 * HTTPSOCK_STATE_.
	 */
	public static final int HTTPSOCK_SOSTATE_CONNECTING = 1;
	public static final int HTTPSOCK_SOSTATE_OPEN = 2;

	/* state of Sending Blocking */
	public static final int HTTPSOCK_STATE_BIT_SEND_BLOCKED = 0x0002;

	// sink type
	public static final int HTTPSOCK_SINKMODE_FROM_CONNECT = 0;
	/**
	 * The send-blocked bit above is 0x0002, while HTTPIE_STATE_BIT_SEND_BLOCKED further down is
	 * 0x0001, so each must be tested with its own constant; the sink modes here are plain indexes
	 * 0 to 2.
	 */
	public static final int HTTPSOCK_SINKMODE_FROM_DOWNLOAD = 1;
	public static final int HTTPSOCK_SINKMODE_FROM_UPLOAD = 2;

	// http basic provider state
	public static final int HTTPBP_STATE_IDLE = 0;
	/**
	 * The HTTPBP, HTTPSP, HTTPBG, HTTPRD and HTTPIE state sets each restart at 0 for idle, so
	 * equal numbers mean different things: 2 is CONNECTED for HTTPSP and HTTPBG but SENDING for
	 * HTTPIE.
	 */
	public static final int HTTPBP_STATE_CONNECTED = 1;

	// http send provider
	public static final int HTTPSP_STATE_IDLE = 0;
	public static final int HTTPSP_STATE_CONNECTING = 1;
	public static final int HTTPSP_STATE_CONNECTED = 2;

	// send state
	public static final int HTTPSP_SOSTATE_IDLE = 0;
	public static final int HTTPSP_SOSTATE_PREPARING = 1;
	public static final int HTTPSP_SOSTATE_CONNECTING = 2;
	public static final int HTTPSP_SOSTATE_SENDING = 3;
	public static final int HTTPSP_SOSTATE_RECEIVING = 4;
	public static final int HTTPSP_SOSTATE_RETRY = 5;

	// http base http provider
	public static final int HTTPBG_STATE_IDLE = 0;
	public static final int HTTPBG_STATE_CONNECTING = 1;
	public static final int HTTPBG_STATE_CONNECTED = 2;

	// base Get state
	public static final int HTTPBG_SOSTATE_IDLE = 0;
	public static final int HTTPBG_SOSTATE_CONNECTING = 1;
	public static final int HTTPBG_SOSTATE_CONNECTED = 2;

	// download provider
	public static final int HTTPRD_STATE_IDLE = 0;
	/**
	 * The download provider has one state more than the base Get sets: RECEIVING at 3 after
	 * CONNECTED at 2.
	 */
	public static final int HTTPRD_STATE_CONNECTING = 1;
	public static final int HTTPRD_STATE_CONNECTED = 2;
	public static final int HTTPRD_STATE_RECEIVING = 3;

	// upload provider
	public static final int HTTPIE_STATE_IDLE = 0;
	/**
	 * Upload states 0 to 8 match the HTTPIE_SOSTATE_ values one for one, e.g. both SENDING
	 * constants are 2 and both CLOSED constants are 8, so a value compares equal across the two
	 * sets.
	 */
	public static final int HTTPIE_STATE_CONNECTING = 1;
	public static final int HTTPIE_STATE_SENDING = 2;
	public static final int HTTPIE_STATE_SEND_WAITING = 3;
	public static final int HTTPIE_STATE_WAITING_RESPONSE = 4;
	public static final int HTTPIE_STATE_RECEIVING = 5;
	public static final int HTTPIE_STATE_RECEIVE_WAITING = 6;

	public static final int HTTPIE_STATE_CLOSING = 7;
	public static final int HTTPIE_STATE_CLOSED = 8;

	// Internet send state
	public static final int HTTPIE_SOSTATE_IDLE = 0;
	public static final int HTTPIE_SOSTATE_CONNECTING = 1;
	public static final int HTTPIE_SOSTATE_SENDING = 2;
	public static final int HTTPIE_SOSTATE_SEND_WAITING = 3;
	public static final int HTTPIE_SOSTATE_WAITING_RESPONSE = 4;
	public static final int HTTPIE_SOSTATE_RECEIVING = 5;

	public static final int HTTPIE_SOSTATE_RECEIVE_WAITING = 6;

	// closing the proxy connection
	public static final int HTTPIE_SOSTATE_CLOSING = 7;

	// sends to the proxy connection are done
	public static final int HTTPIE_SOSTATE_CLOSED = 8;

	//
	// set if we have plugged send data (only used on upbound socket)
	//
	public static final int HTTPIE_STATE_BIT_SEND_BLOCKED = 0x0001;

	// HTTP number
	public static final int INTERNET_INVALID_PORT_NUMBER = 0; // use the
																// protocol-specific
																// default
	public static final int INTERNET_DEFAULT_FTP_PORT = 21; // default for FTP
															// servers
	public static final int INTERNET_DEFAULT_GOPHER_PORT = 70; // default for
																// gopher servers
	public static final int INTERNET_DEFAULT_HTTP_PORT = 80; // default for
																// HTTP servers
	public static final int INTERNET_DEFAULT_HTTPS_PORT = 443; // default for
																// HTTPS servers
	public static final int INTERNET_DEFAULT_SOCKS_PORT = 1080; // default for
																// SOCKS firewall
																// servers.

	// http PDU types
	public static final int HTTP_CONNECT_REQUEST_PDU = 0x01;
	/**
	 * HTTP PDU types 1 to 4 have the same values as TP_CONNECT_REQUEST_PDU through
	 * TP_DATA_INDICATION_PDU.
	 */
	public static final int HTTP_CONNECT_RESPONSE_PDU = 0x02;
	public static final int HTTP_DISCONNECT_INDICATION_PDU = 0x03;
	public static final int HTTP_DATA_INDICATION_PDU = 0x04;

	/**
	 * For a header byte 0x1C, 0x1C & TYPE_MASK is 0xC and 0x1C >> VERSION_SHIFT is 1; URGENT_MASK
	 * (bit 2) and OPENWINDOW_MASK (bit 3) lie inside TYPE_MASK, so masking with TYPE_MASK alone
	 * keeps them along with the type bits.
	 */
	public static final int VERSION_SHIFT = 4;
	public static final int URGENT_MASK = 0x0004;
	public static final int OPENWINDOW_MASK = 0x0008;
	public static final int TYPE_MASK = 0x000F;

	// http and http socket version
	public static final int HTTP_SOCKET_VERSION = 1;

	// connect response result code
	public static final int HTTP_RESULT_SUCCESSFUL = 0;

	/**
	 * Connect failure results run 151 to 157 with nothing between them and success at 0, so any
	 * nonzero value from this set is a failure.
	 */
	public static final int HTTP_RESULT_SERVER_BUSY = 151;
	public static final int HTTP_RESULT_SERVER_NOT_INITIALIZED = 152;
	public static final int HTTP_RESULT_SERVER_LOW_RESOURCE = 153;
	public static final int HTTP_RESULT_TIMEOUT = 154;
	public static final int HTTP_RESULT_NOT_SUPPORTED = 155;
	public static final int HTTP_RESULT_REFUSED = 156;
	public static final int HTTP_RESULT_UNSPECIFIED = 157;

	// disconnect indication reason
	public static final int HTTP_REASON_USER_REQUEST = 200;
	/**
	 * Disconnect reasons 200 to 210 share numbers with the HTTP_STATUS_ codes, e.g. 200 is both
	 * HTTP_REASON_USER_REQUEST and HTTP_STATUS_OK, so a reason is not to be read as a server
	 * status.
	 */
	public static final int HTTP_REASON_RESET = 201;
	public static final int HTTP_REASON_NETWORK_DOWN = 202;
	public static final int HTTP_REASON_PROVIDER_REQUEST = 203; // to terminate
																// upload for
																// resetting half
																// duplex
																// socket
	public static final int HTTP_REASON_NOT_SUPPORTED = 204;
	public static final int HTTP_REASON_NOT_EXIST = 205;
	public static final int HTTP_REASON_SERVER_DOWN = 206;
	public static final int HTTP_REASON_CLIENT_RETRY_TIMEOUT = 207;
	public static final int HTTP_REASON_UNSPECIFIED = 208;
	public static final int HTTP_REASON_USER_ABORT = 209;
	public static final int HTTP_REASON_DETECTING_FAILURE = 210;

	// http request code
	public static final int HTTP_REQUEST_WINDOWOPEN_NOTIFY = 100;

	// HTTP server response codes
	// Informational 1xx
	public static final int HTTP_STATUS_CONTINUE = 100; // OPTIONAL - request
														// client continue
	public static final int HTTP_STATUS_SWITCH_PROTOCOLS = 101; // OPTIONAL -
																// server has
																// switched
																// protocols

	// Successful 2xx
	public static final int HTTP_STATUS_OK = 200; // request completed
	/**
	 * Status codes follow the HTTP classes, so code / 100 gives the class: 407 / 100 is 4, a
	 * client error; HTTP_REQUEST_WINDOWOPEN_NOTIFY above shares the value 100 with
	 * HTTP_STATUS_CONTINUE.
	 */
	public static final int HTTP_STATUS_CREATED = 201; // object created,
														// reason = new URI
	public static final int HTTP_STATUS_ACCEPTED = 202; // async completion
														// (TBS)
	public static final int HTTP_STATUS_PARTIAL = 203; // partial completion
	public static final int HTTP_STATUS_NO_CONTENT = 204; // no info to return
	public static final int HTTP_STATUS_RESET_CONTENT = 205; // request
																// completed,
																// but clear
																// form
	public static final int HTTP_STATUS_PARTIAL_CONTENT = 206; // partial GET
																// furfilled

	// Redirection 3xx
	public static final int HTTP_STATUS_AMBIGUOUS = 300; // server couldn't
															// decide what to
															// return
	public static final int HTTP_STATUS_MOVED = 301; // object permanently
														// moved
	public static final int HTTP_STATUS_REDIRECT = 302; // object temporarily
														// moved
	public static final int HTTP_STATUS_REDIRECT_METHOD = 303; // redirection
																// w/ new
																// access method
	public static final int HTTP_STATUS_NOT_MODIFIED = 304; // if-modified-since
															// was not modified
	public static final int HTTP_STATUS_USE_PROXY = 305; // redirection to
															// proxy, location
															// header specifies
															// proxy to use
	public static final int HTTP_STATUS_REDIRECT_KEEP_VERB = 307; // HTTP/1.1:
																	// keep same
																	// verb

	// Client Error 4xx
	public static final int HTTP_STATUS_BAD_REQUEST = 400; // invalid syntax
	public static final int HTTP_STATUS_DENIED = 401; // access denied
	public static final int HTTP_STATUS_PAYMENT_REQ = 402; // payment required
	public static final int HTTP_STATUS_FORBIDDEN = 403; // request forbidden
	public static final int HTTP_STATUS_NOT_FOUND = 404; // object not found
	public static final int HTTP_STATUS_BAD_METHOD = 405; // method is not
															// allowed
	public static final int HTTP_STATUS_NONE_ACCEPTABLE = 406; // no response
																// acceptable to
																// client found
	public static final int HTTP_STATUS_PROXY_AUTH_REQ = 407; // proxy
																// authentication
																// required
	public static final int HTTP_STATUS_REQUEST_TIMEOUT = 408; // server timed
																// out waiting
																// for request
	public static final int HTTP_STATUS_CONFLICT = 409; // user should resubmit
														// with more info
	public static final int HTTP_STATUS_GONE = 410; // the resource is no
													// longer available
	public static final int HTTP_STATUS_LENGTH_REQUIRED = 411; // the server
																// refused to
																// accept
																// request
																// w/o a
																// length
	public static final int HTTP_STATUS_PRECOND_FAILED = 412; // precondition
																// given in
																// request failed
	public static final int HTTP_STATUS_REQUEST_TOO_LARGE = 413; // request
																	// entity was
																	// too large
	public static final int HTTP_STATUS_URI_TOO_LONG = 414; // request URI too
															// long
	public static final int HTTP_STATUS_UNSUPPORTED_MEDIA = 415; // unsupported
																	// media type

	// Server Error 5xx
	public static final int HTTP_STATUS_SERVER_ERROR = 500; // internal server
															// error
	public static final int HTTP_STATUS_NOT_SUPPORTED = 501; // required not
																// supported
	public static final int HTTP_STATUS_BAD_GATEWAY = 502; // bad gateway
	/**
	 * The 5xx codes 500 to 505 are consecutive, and together with the 4xx codes 400 to 415 above,
	 * the check status >= 400 covers every error status listed here.
	 */
	public static final int HTTP_STATUS_SERVICE_UNAVAIL = 503; // service is
																// temporarily
																// overloaded
	public static final int HTTP_STATUS_GATEWAY_TIMEOUT = 504; // timed out
																// waiting for
																// gateway
	public static final int HTTP_STATUS_VERSION_NOT_SUP = 505; // HTTP version
																// not
																// supported
}
