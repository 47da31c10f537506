/**
 * Passes the reference-count-zero callback on to its owning CTpConnection.
 */
public class CMyObject extends CWbxObject {

	public CTpConnection m_pConn;
	public CMyObject(CTpConnection pConn) {
		m_pConn = pConn;
	}
	
	public void OnRefZero() {
		m_pConn.OnRefZero();
	}
}
