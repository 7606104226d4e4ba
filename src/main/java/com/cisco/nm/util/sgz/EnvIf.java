/*
 * Lists every platform-dependent operation the loader uses: applet lifecycle and painting, class
 * loader creation, cache setup, file, socket and URL access, browser scripting, printing and
 * process start. Code in the package calls these through the SgzApplet._Env instance instead of
 * the JDK directly. A different implementation can therefore be swapped in without touching the
 * callers. Loader chooses the implementation by class name during its init.
 */
package com.cisco.nm.util.sgz;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;

public interface EnvIf
{
    public ClassLoader createClassLoader();

    /**
     * Returns the usable cache directory path, or null when caching is off.
     */
    public String initCache(String dir);

    public void init();

    public void start();

    public void stop();

    public void destroy();

    public void paint(Graphics g);

    public void repaint();

    public void repaint(long millis);

    public void repaint(int x, int y, int w, int h);

    public void repaint(long millis, int x, int y, int w, int h);

    public void update(Graphics g);

    public void exit(int code);

    public InputStream getInputStreamFromURLConnection(URLConnection urlc)
	throws IOException;

    public OutputStream getOutputStreamFromURLConnection(URLConnection urlc)
	throws IOException;

    public Socket createSocket(String host, int port)
	throws IOException;

    public Socket socketAccept(ServerSocket ss)
	throws IOException;

    public InetAddress getLocalHost()
    	throws UnknownHostException;

    public Image loadImage(String name);

    public Frame createFrame();

    public Dialog createDialog(Frame parent);

    public boolean fileExists(File file);

    public String[] fileList(File file);

    public boolean fileDelete(File file);

    public boolean fileMkdirs(File file);

    public FileInputStream createFileInputStream(File file)
	throws FileNotFoundException;

    public FileOutputStream createFileOutputStream(File file)
	throws IOException;

    /**
     * Returns nothing, so the caller learns nothing about whether the rename took place.
     */
    public void fileRenameTo(File src, File dst);

    public String getSystemProperty(String key);

    public String getBrowserAppName();

    public Object callJavaScript(String function, Object[] args);

    public PrintJob getPrintJob(Toolkit toolkit, Frame frame, String jobTitle, Properties props);

    public Process exec(String[] cmdArray, String[] envArray)
    	throws IOException;
}
