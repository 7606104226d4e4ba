/*
 * Runs a small HTTP/1.0 server on a local port that serves archive entries from SgzReader._Reader
 * to clients at 127.0.0.1. createHttpd builds the single shared instance, starts its accept loop
 * and returns its base URL. kill closes the server socket, which makes the pending accept throw
 * and ends the loop. Each accepted local connection is handled on its own thread, with at most
 * MAX_THREAD_COUNT handlers at once; extra connections get a 503. A handler takes the path from
 * the GET line, drops any query and answers 200 with the entry bytes, or 404 if anything fails.
 */
package com.cisco.nm.util.sgz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

class Httpd extends Thread
{  
    private static final boolean DEBUG = false;

    private static Httpd _Httpd;

    ServerSocket _socket;

    /**
     * Static, so a later instance first tries the port the previous one used; 0 asks for any free
     * port.
     */
    static int _LocalPort = 0;
    String _localhostAddress;
    /**
     * Counts live handler threads; the accept loop increments it and each handler decrements it
     * when it finishes, both under the instance lock.
     */
    int _threadCount = 0;
    static final int MAX_THREAD_COUNT = 5;
    static final String SERVER_VERSION = "SGZHTTPD 1.0";

    Httpd()
            throws IOException
    {
        _localhostAddress = "127.0.0.1";

        _socket = createServerSocket();
    }

    private static ServerSocket createServerSocket()
            throws IOException
    {
        // Makes up to three attempts. The first binds _LocalPort; after a failure the port is
        // reset to 0, so the next attempt takes any free port. For example, if 5123 is busy, the
        // second try gets a system-chosen port.
        for (int i = 0; i < 3; i++)
        {
            try
            {
                ServerSocket ss = new ServerSocket(_LocalPort);
                _LocalPort = ss.getLocalPort();
                return  ss;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                _LocalPort = 0;
            }
        }
        throw  new IOException("unable to create server socket");
    }

    static String createHttpd()
    {
        try
        {
            _Httpd = new Httpd();
            _Httpd.start();
            return  "http://" + _Httpd._localhostAddress + ":" + _Httpd._socket.getLocalPort();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return  null;
    }

    static void kill()
    {
        try
        {
            // Closing the socket is the only stop signal: the blocked accept in run throws and the
            // loop breaks.
            _Httpd._socket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void run()
    {
        for (;;)
        {
            try
            {
                final Socket socket = SgzApplet.socketAccept(_socket);
                if (!socket.getInetAddress().getHostAddress().equals(_localhostAddress))
                {
                    socket.close();
                    continue;
                }
                // Each connection is counted in this loop, before its thread starts, so a burst
                // of connections cannot pass this check before the earlier ones are counted.
                if (_threadCount >= MAX_THREAD_COUNT)
                {
                    OutputStream output = socket.getOutputStream();
                    output.write(("HTTP/1.0 503 Service unavailable\r\nServer: " + SERVER_VERSION + "\r\nConnection: close\r\n\r\nServer overloaded. Plase try again later.\r\n").getBytes());
                    output.close();
                    socket.close();
                    continue;
                }
                synchronized (this)
                {
                    ++_threadCount;
                }
                new Thread()
                {
                    public void run()
                    {
                        handleRequest(socket);
                        // handleRequest catches its own exceptions, so the count is released once
                        // the request has been handled.
                        synchronized (Httpd.this)
                        {
                            --_threadCount;
                        }
                    }
                }.start();
            }
            catch (Exception e)
            {
                // Any exception, including the one accept throws after kill closes the socket,
                // ends the loop and the thread.
                if (Loader._Verbose)
                {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    void handleRequest(Socket socket)
    {
        String name = null;
        try
        {
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Header lines are read up to the blank line that ends the request, or to end of
            // stream; if several lines start with GET, the last one wins.
            for (;;)
            {
                String line = input.readLine();
                if (line == null || line.length() < 1)
                {
                    break;
                }
                int n;
                if (line.startsWith("GET /") && (n = line.indexOf(" HTTP/")) > -1)
                {
                    if (Loader._Verbose)
                    {
                        System.out.println("Httpd: " + line);
                    }
                    // Skips "GET /" and stops before " HTTP/", so "GET /img/a.gif?v=2 HTTP/1.1"
                    // gives "img/a.gif?v=2".
                    name = line.substring(5, n);
                }
            }
            // Without a GET line, the socket is closed with no response at all.
            if (name != null)
            {
                // The query is dropped before lookup, turning "img/a.gif?v=2" into "img/a.gif".
                int n = name.indexOf('?');
                if (n > -1)
                {
                    name = name.substring(0, n);
                }
                // Any exception from here on, including a failed entry lookup, is answered by the
                // catch below with a 404.
                byte[] data = SgzReader._Reader.getEntryBytes(name);
                OutputStream output = socket.getOutputStream();
                output.write(("HTTP/1.0 200 OK\r\nServer: " + SERVER_VERSION + "\r\nContent-Type: " + getContentType(name) + "\r\n" +
                    "Content-Length: " + data.length + "\r\n" +
                    "Connection: Keep-Alive\r\n\r\n").getBytes());
                output.write(data);
                output.close();
            }
            socket.close();
        }
        catch (Exception ex)
        {
            try
            {
                OutputStream output = socket.getOutputStream();
                output.write(("HTTP/1.0 404 Not Found\r\nServer: " + SERVER_VERSION + "\r\nConnection: close\r\n\r\n").getBytes());
                output.close();
                socket.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static final Hashtable _ContentTypeMap = new Hashtable();
    static
    {
        _ContentTypeMap.put("class", "application/octet-stream");
        _ContentTypeMap.put("css", "text/css");
        _ContentTypeMap.put("gif", "image/gif");
        _ContentTypeMap.put("htm", "text/html");
        _ContentTypeMap.put("html", "text/html");
        _ContentTypeMap.put("jpg", "image/jpeg");
    }

    private String getContentType(String name)
    {
        // Uses the text after the last dot as a case-sensitive key. "a.gif" maps to image/gif,
        // while "a.GIF" or a name without a dot falls back to application/octet-stream.
        int ndx = name.lastIndexOf('.');
        if (ndx > -1)
        {
            Object contentType = _ContentTypeMap.get(name.substring(ndx + 1));
            if (contentType != null)
            {
                return  (String)contentType;
            }
        }
        return  "application/octet-stream";
    }
}
