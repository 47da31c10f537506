/**
 * Abstract base pairing idle-timer fields with an OnTpIdle callback for subclasses.
 */
abstract class TpIdleListener
{
	int m_timer_elapse;
	long m_last_tick;
	boolean m_active;
	
	abstract void OnTpIdle();
};
