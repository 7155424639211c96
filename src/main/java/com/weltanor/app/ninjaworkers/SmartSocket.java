package com.weltanor.app.ninjaworkers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the app's server: one JSON object per line, UTF-8, in both directions.
 * Connecting and reading run on a thread of their own and writes on another, so no caller ever
 * touches the network on its own thread. Every line read, and the end of the connection, go to
 * the listener on the reading thread.
 */
public class SmartSocket
    {
    public interface Listener
        {
        void SocketConnected();
        void SocketMessage(String line);
        void SocketClosed(String reason);
        }

    private final Listener listener;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final Socket socket = new Socket();
    private volatile boolean closed = false;

    public SmartSocket(Listener listener)
        {
        this.listener = listener;
        }

    public void connect(final String host, final int port)
        {
        new Thread(new Runnable()
            {
            public void run()
                {
                String reason = "Unable to connect to the server";
                try
                    {
                    socket.connect(new InetSocketAddress(host, port), 10000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    reason = "Server connection lost";
                    listener.SocketConnected();
                    String line;
                    while ((line = in.readLine()) != null)
                        {
                        listener.SocketMessage(line);
                        }
                    }
                catch (IOException e)
                    {
                    Globals.getInstance().Log("yogig", "SmartSocket " + e);
                    }
                // A close asked for by the app itself is not reported as a loss.
                if (!closed)
                    {
                    close();
                    listener.SocketClosed(reason);
                    }
                }
            }, "SmartSocket").start();
        }

    public void send(final String message)
        {
        if (closed) return;
        writer.execute(new Runnable()
            {
            public void run()
                {
                try
                    {
                    OutputStream out = socket.getOutputStream();
                    out.write((message + "\n").getBytes("UTF-8"));
                    out.flush();
                    }
                catch (IOException e)
                    {
                    Globals.getInstance().Log("yogig", "SmartSocket send " + e);
                    }
                }
            });
        }

    public void close()
        {
        closed = true;
        writer.shutdown();
        try
            {
            socket.close();
            }
        catch (IOException e)
            {
            Globals.getInstance().Log("yogig", "SmartSocket close " + e);
            }
        }
    }
