/*
 * Implements EnvIf with direct calls to the Java platform. Lifecycle and repaint calls are
 * forwarded to the inner applet held in Loader._InnerApplet. File, socket, URL and process calls
 * go straight to the JDK, and browser queries go through the netscape JSObject bridge of the outer
 * applet. Loader creates this class by name and stores it in SgzApplet._Env, through which the
 * rest of the package reaches these operations. The lifecycle methods need Loader._InnerApplet to
 * be set first.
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
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;

import netscape.javascript.JSObject;

/**
 * Default environment implementation.
 */

public class Env implements EnvIf
{
    public ClassLoader createClassLoader()
    {
	// Each call returns a new loader, and each JPClassLoader starts its own background archive
	// load.
	return new JPClassLoader();
    }

    public String initCache(String dir)
    {
	// Null or empty means no cache; any failure also returns null, so callers treat null as
	// caching disabled.
	if (dir != null && dir.length() > 0)
	{
	    try
	    {
		File cacheDir = new File(dir);
		if (!cacheDir.exists())
		{
		    // The mkdirs result is not checked; the path is returned even if creation failed.
		    cacheDir.mkdirs();
		}
		return cacheDir.getCanonicalPath().replace('\\', '/');
	    }
	    catch (Exception e)
	    {
	    }
	}
	return null;
    }

    public void init()
    {
	Loader._InnerApplet.init();
    }

    public void start()
    {
	Loader._InnerApplet.start();
    }

    public void stop()
    {
	Loader._InnerApplet.stop();
    }

    public void destroy()
    {
	Loader._InnerApplet.destroy();
    }

    public void paint(Graphics g)
    {
	Loader._InnerApplet.paint(g);
    }

    public void repaint()
    {
	Loader._InnerApplet.repaint();
    }

    public void repaint(long millis)
    {
	Loader._InnerApplet.repaint(millis);
    }

    public void repaint(int x, int y, int w, int h)
    {
	Loader._InnerApplet.repaint(x, y, w, h);
    }

    public void repaint(long millis, int x, int y, int w, int h)
    {
	Loader._InnerApplet.repaint(millis, x, y, w, h);
    }

    public void update(Graphics g)
    {
	Loader._InnerApplet.update(g);
    }

    public void exit(int code)
    {
	System.exit(code);
    }

    public InputStream getInputStreamFromURLConnection(URLConnection urlc)
	throws IOException
    {
	return urlc.getInputStream();
    }

    public OutputStream getOutputStreamFromURLConnection(URLConnection urlc)
	throws IOException
    {
	return urlc.getOutputStream();
    }

    /**
     * Not declared in EnvIf, so it is only reachable through a reference of type Env.
     */
    public InputStream getInputStreamFromOpenURLConnection(URL url)
	throws IOException
    {
	return url.openConnection().getInputStream();
    }

    public Socket createSocket(String host, int port)
	throws IOException
    {
	// The host name is resolved before connecting, so an unknown host fails here with
	// UnknownHostException.
	return new Socket(InetAddress.getByName(host), port);
    }

    public Socket socketAccept(ServerSocket ss)
	throws IOException
    {
	return ss.accept();
    }

    public InetAddress getLocalHost()
    	throws UnknownHostException
    {
	return InetAddress.getLocalHost();
    }

    public Image loadImage(String name)
    {
	// Images come from the shared archive reader, not from the network.
	return SgzReader._Reader.getEntryAsImage(name);
    }

    public Frame createFrame()
    {
    	return new Frame();
    }

    public Dialog createDialog(Frame parent)
    {
    	return new Dialog(parent);
    }

    public boolean fileExists(File file)
    {
	return file.exists();
    }

    public String[] fileList(File file)
    {
	return file.list();
    }

    public boolean fileDelete(File file)
    {
	return file.delete();
    }

    public boolean fileMkdirs(File file)
    {
	return file.mkdirs();
    }

    public FileInputStream createFileInputStream(File file)
	throws FileNotFoundException
    {
	return new FileInputStream(file);
    }

    public FileOutputStream createFileOutputStream(File file)
	throws IOException
    {
	return new FileOutputStream(file);
    }

    public void outputStreamClose(OutputStream stream)
	throws IOException
    {
	stream.close();
    }

    public void fileRenameTo(File src, File dst)
    {
	// The boolean result of renameTo is dropped, so callers cannot tell whether the rename
	// happened.
	src.renameTo(dst);
    }

    public String getSystemProperty(String key)
    {
	return System.getProperty(key);
    }

    public String getBrowserAppName()
    {
	try
	{
	    // Reads window.navigator.appName from the page hosting the outer applet; any failure, such
	    // as no JavaScript bridge, prints the trace and returns null.
	    JSObject window = JSObject.getWindow(SgzApplet._OuterApplet);
	    JSObject navigator = (JSObject)window.getMember("navigator");
	    return (String)navigator.getMember("appName");
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	return null;
    }

    public Object callJavaScript(String function, Object[] args)
    {
	try
	{
	    JSObject window = JSObject.getWindow(SgzApplet._OuterApplet);
	    // A null return means either that the script returned null or that the call failed; the
	    // two cases cannot be told apart.
	    return window.call(function, args);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	return null;
    }

    public PrintJob getPrintJob(Toolkit toolkit, Frame frame, String jobTitle, Properties props)
    {
	return toolkit.getPrintJob(frame, jobTitle, props);
    }

    public Process exec(String[] cmdArray, String[] envArray)
    	throws IOException
    {
    	// A null envArray makes the new process inherit this process's environment.
    	return Runtime.getRuntime().exec(cmdArray, envArray);
    }
}
