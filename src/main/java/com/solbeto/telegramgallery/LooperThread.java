/*
 * Runs a dedicated thread with its own Looper, on which other threads can post, delay or remove
 * Runnables. The constructor starts the thread, and run creates the Handler before releasing
 * readyLatch, so every post or remove call waits until that Handler exists.
 */
package com.solbeto.telegramgallery;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread{
    private volatile Handler handler=null;

    private CountDownLatch readyLatch=new CountDownLatch(1);

    public LooperThread(String name){
        setName(name);
        start();
    }

    public void removeTask(Runnable runnable){
        try {
            readyLatch.await();
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void post(Runnable runnable){
        postDelayed(runnable,0L);
    }

    public void postDelayed(Runnable runnable,long time){
        try {
            readyLatch.await();
            // Zero or negative delays are posted for immediate execution.
            if (time<=0) {
                handler.post(runnable);
            }else {
                handler.postDelayed(runnable, time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler=new Handler();
        readyLatch.countDown();
        Looper.loop();
    }
}
