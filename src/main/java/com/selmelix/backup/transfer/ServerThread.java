/*
 * Listens on the given port for exactly one connection. After accepting it, the thread closes the
 * listener and posts message 2 to the handler. The accepted socket is then available from
 * getSocket for the thread that writes the data.
 */
package com.selmelix.backup.transfer;

import android.os.Handler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 在热点上监听端口，接受新手机的一个连接，
 * 连接建立后向handler发送消息2
 */
public class ServerThread extends Thread {
    private final int port;
    private final Handler handler;
    private volatile Socket socket;

    public ServerThread(int port, Handler handler) {
        this.port = port;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            ServerSocket serverSocket = new ServerSocket(port);
            socket = serverSocket.accept();
            // Closing the listener right away means any later connection attempts are refused.
            serverSocket.close();
            handler.sendEmptyMessage(2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until the connection is accepted, so callers should read it only after message
     * 2 arrives.
     */
    public Socket getSocket() {
        return socket;
    }
}
