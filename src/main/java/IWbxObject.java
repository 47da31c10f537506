/**
 * Reference-counting pair, in which ReleaseRef returns a boolean result.
 */
public interface IWbxObject {
    public void AddRef();
    public boolean ReleaseRef();
}
