/*
 * Adapts CountDownTimer to a TickListener, passing each tick as whole seconds remaining and then
 * the finish event.
 */
package cn.evledex.cloudpocket.util;

import android.os.CountDownTimer;

public class SmsCountDownTimer extends CountDownTimer{

   
    private TickListener listener;
	
    public SmsCountDownTimer(long millisInFuture, long countDownInterval, TickListener listener) 
    {
        super(millisInFuture, countDownInterval);
        // listener must be non-null, because both timer callbacks call it directly.
        this.listener = listener; 
    }

    @Override
    public void onFinish() {
        listener.onCountdownFinish();
    }
    
    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, e.g. 59600 ms is reported as 59.
        listener.onCountdownTick(millisUntilFinished / 1000);
    }
    
	public interface TickListener {
        void onCountdownTick(long secs);
        void onCountdownFinish();
    }
	
}
