/**
 * Counts references and calls OnRefZero, empty here, when a release brings the count to zero.
 */
public class CWbxObject implements IWbxObject
{

    public CWbxObject()
    {
        m_nRef = 0;
        m_wObjInstNum++;
    }

    public int GetObjInstNum()
    {
        return m_wObjInstNum;
    }

    public void AddRef()
    {
        m_nRef++;
    }

    public boolean ReleaseRef()
    {
        // Releasing at a count already zero or below changes nothing and returns true.
        if(m_nRef <= 0)
        {
            return true;
        }
        m_nRef--;
        if(m_nRef == 0)
        {
            OnRefZero();
            return true;
        } else
        {
            return false;
        }
    }

    public void ResetRef()
    {
        m_nRef = 0;
    }

    public void OnRefZero()
    {
    }

    public int m_nRef;
    public int m_wObjInstNum = 1;
}
