/**
 * Keeps a millisecond counter that advances by the wall clock's forward steps instead of reading
 * the clock directly. The first call returns the current time. Each later call adds the time since
 * the previous call, capping a jump at 10000 ms and adding nothing for a clock that went back or
 * while paused: 1000 then 1050 adds 50.
 */
public class SystemUtil {
    private static long curTickCount = 0;
    private static long lastTickCount = 0;
    private static boolean bPause = false;
    public static void PauseTimeTick()
    {
        bPause = true;
    }   
    
    public static void ResumeTimeTick()
    {
        bPause = false;
    }
    
    
    public static long GetTickCount()
    {
        long curTick = curTickCount;
        
        if(curTick==0) curTick = lastTickCount = System.currentTimeMillis();
        
        else {
            long tickNow = System.currentTimeMillis();
            long elapsed = tickNow - lastTickCount;
            if (elapsed > 0 && elapsed < 10000 && !bPause) { // sanity check
                lastTickCount = tickNow;
                curTick += elapsed;
            }
            else if (elapsed >= 10000 && !bPause){// sanity check
                lastTickCount = tickNow;
                curTick += 10000;
            }
            else lastTickCount = tickNow;
        }
        curTickCount = curTick;
        return curTick;
    }
    
}
