/*
 * Sends the finished zip over a socket the caller has already connected. The thread is started
 * first and blocks on a latch. sendFile supplies the file and a handler and opens the latch, after
 * which run streams the file, closes the socket, and posts message 3. Closing the socket is what
 * lets the receiver's read loop see the end of the data.
 */
package com.selmelix.backup.transfer;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * 等待sendFile交来压缩包，然后在本线程里把它写到socket，
 * 写完后关闭socket并向handler发送消息3
 */
public class SendThread extends Thread {
    private final Socket socket;
    /**
     * Replaced by sendFile, so message 3 goes to the handler passed there rather than the one
     * given to the constructor.
     */
    private volatile Handler handler;
    private volatile File file;
    // Opened by sendFile; run() waits on it so the bytes are never written on the UI thread.
    private final CountDownLatch fileReady = new CountDownLatch(1);

    public SendThread(Socket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    public void sendFile(Context context, File zippedFile, Handler handler) {
        this.handler = handler;
        this.file = zippedFile;
        // Both fields are set before countDown, so run sees this file and handler once await
        // returns.
        fileReady.countDown();
    }

    @Override
    public void run() {
        try {
            // Blocks until sendFile is called; an interrupt here ends the thread without sending
            // anything.
            fileReady.await();
            InputStream in = new FileInputStream(file);
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
            in.close();
            // Closing the socket marks the end of the zip for the receiver, which has no other
            // length information.
            socket.close();
            // Posted only after a complete send; an IOException skips it.
            handler.sendEmptyMessage(3);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
