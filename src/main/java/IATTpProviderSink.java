/**
 * Empty interface that declares no methods for implementers to supply.
 */
public interface IATTpProviderSink
{
}
