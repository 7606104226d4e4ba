/*
 * Stand-in for the browser's Java plug-in, which does not exist here: it does the host's part for
 * the Loader applet and no more. It hands the Loader its page parameters, document and code base
 * and applet context, sets the page window's navigator, shows the applet in a window and calls
 * init, start, stop and destroy.
 *
 * Usage: AppletHost <document-base-URL> [name=value ...]
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import com.cisco.nm.util.sgz.Loader;
import netscape.javascript.JSObject;

public class AppletHost implements AppletStub, AppletContext
{
    private URL _base;
    private Hashtable _params = new Hashtable();
    private Applet _applet;

    public static void main(String[] args) throws Exception
    {
	if (args.length < 1)
	{
	    System.err.println("usage: AppletHost <document-base-URL> [name=value ...]");
	    System.exit(2);
	}
	final AppletHost host = new AppletHost();
	host._base = new URL(args[0]);
	for (int i = 1; i < args.length; ++i)
	{
	    int eq = args[i].indexOf('=');
	    host._params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
	}
	JSObject navigator = new JSObject();
	navigator.setMember("appName", "AppletHost");
	JSObject.getWindow(null).setMember("navigator", navigator);

	final Loader loader = new Loader();
	host._applet = loader;
	loader.setStub(host);
	Frame frame = new Frame("AppletHost " + args[0]);
	frame.add(loader);
	frame.setSize(640, 480);
	frame.addWindowListener(new WindowAdapter()
	{
	    public void windowClosing(WindowEvent e)
	    {
		lifecycle(loader::stop);
		lifecycle(loader::destroy);
		System.exit(0);
	    }
	});
	lifecycle(loader::init);
	frame.setVisible(true);
	lifecycle(loader::start);
    }

    /**
     * Like the plug-in's console, an exception out of a lifecycle call is printed and the host
     * goes on.
     */
    private static void lifecycle(Runnable call)
    {
	try
	{
	    call.run();
	}
	catch (Throwable t)
	{
	    t.printStackTrace();
	}
    }

    // AppletStub

    public boolean isActive()
    {
	return  true;
    }

    public URL getDocumentBase()
    {
	return  _base;
    }

    public URL getCodeBase()
    {
	return  _base;
    }

    public String getParameter(String name)
    {
	return  (String)_params.get(name);
    }

    public AppletContext getAppletContext()
    {
	return  this;
    }

    public void appletResize(int width, int height)
    {
    }

    // AppletContext

    public void showDocument(URL url)
    {
	showDocument(url, "_self");
    }

    /**
     * Only prints; the plug-in would load the URL into the target frame.
     */
    public void showDocument(URL url, String target)
    {
	System.out.println("showDocument " + target + " " + url);
    }

    public void showStatus(String status)
    {
	System.out.println("status: " + status);
    }

    public AudioClip getAudioClip(URL url)
    {
	return  null;
    }

    public Image getImage(URL url)
    {
	return  _applet.getToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
	return  null;
    }

    public Enumeration getApplets()
    {
	return  Collections.enumeration(Collections.singletonList(_applet));
    }

    /**
     * Streams are dropped and getStream gives null, unlike the plug-in, which keeps each stream
     * under its key.
     */
    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
	return  null;
    }

    public Iterator getStreamKeys()
    {
	return  Collections.emptyIterator();
    }
}
