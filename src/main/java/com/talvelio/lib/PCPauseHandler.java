package com.talvelio.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds messages while no Activity is attached and replays them when one is resumed.
 */
public abstract class PCPauseHandler extends Handler {
	private Activity activity;
    private final List<Message> messageQueueBuffer =
            Collections.synchronizedList(new ArrayList<Message>());
    
    public final static int DEF_DELAY = 2000;
    
    static int mDefMessageCounter = 1;
 
    /**
     * Drains in arrival order. sendMessage only queues, so handleMessage runs later on the looper,
     * after this returns.
     */
    public final synchronized void resume(Activity a) {
        this.activity = a;
        while (messageQueueBuffer.size() > 0) {
            final Message msg = messageQueueBuffer.get(0);
            messageQueueBuffer.remove(0);
            sendMessage(msg);
        }
    }
    public final synchronized void pause() {
        this.activity = null;
    }
    protected abstract void processMessage(Activity a, Message msg);


    public static final int MSG_SHOW_DIALOG = 1;
    
    public static final int MSG_WHAT = 4609089;
    
    @Override
    public final synchronized void handleMessage(Message msg) {
        if (activity == null) {
            // buffer the message until an activity is resumed
            final Message msgCopy = new Message();
            // The looper recycles msg after handling, so a copy is buffered instead.
            msgCopy.copyFrom(msg);
            messageQueueBuffer.add(msgCopy);
        } else {
            // process message 
            processMessage(activity, msg);
        }
    }
    
   
    
    public final synchronized void sendDefDelayedMessage() {
    	sendMessageDelayed(obtainDefMessage(), DEF_DELAY);
    	// mDefMessageCounter is static and shared by all handlers. It is incremented after the message is
    	// built, so the sent message carries the previous value as arg2.
    	mDefMessageCounter++;
    }
    
    public final synchronized Message obtainDefMessage() {
    	return obtainMessage(MSG_WHAT, MSG_SHOW_DIALOG, mDefMessageCounter);
    }
}
