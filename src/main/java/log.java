/*
 * Writes trace messages to standard output, prefixed with the current date and thread, only when
 * logging is enabled and the level is 0.
 */
import java.util.Date;

class log
{
	static boolean enable = true;
	
	
	public static void EnableLog()
	{
		enable = true;
	}
	
	public static void DisableLog()
	{
		enable = false;
	}
	
	public static void trace( String str, int level)
	{
		if(enable && level == 0)
			System.out.println(new Date() + ": " + Thread.currentThread()+ ": " + str);
	}
	
}
