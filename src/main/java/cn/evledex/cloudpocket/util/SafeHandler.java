/*
 * Delivers messages on the main looper to a listener held only through a weak reference, so the
 * handler does not keep the listener alive. Messages that arrive after the listener has been
 * collected are dropped.
 */
package cn.evledex.cloudpocket.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SafeHandler extends Handler{
	
	private WeakReference<MessageListener> listenerRef;
	
	public SafeHandler(Context context ,MessageListener listener) {
		super(context.getMainLooper());
		listenerRef = new WeakReference<SafeHandler.MessageListener>(listener);
	}
	
	public interface MessageListener{
		void handleMessage(Message msg);
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(listenerRef.get()!= null){
			listenerRef.get().handleMessage(msg);
		}
	}

}
