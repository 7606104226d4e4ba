/*
 * Runs as the outer applet. init reads its parameters, installs the Env implementation in
 * SgzApplet._Env, sets up the cache directory and the shared-class table, and creates the archive
 * class loader, which starts loading archives in the background. It then either sends the browser
 * to a dynamic page served by the local HTTP server, or loads the inner applet class named by
 * dynapplet and calls its init. Later lifecycle and paint calls are forwarded through
 * SgzApplet._Env to that inner applet.
 */
package com.cisco.nm.util.sgz;

import java.applet.Applet;
import java.awt.Graphics;
import java.net.URL;
import java.util.Hashtable;

/**
 * Applet wrapper that loads the inner applet dynamically.
 * For example, the "dynapplet=com.my.CoolApplet" will load from "com.my.CoolApplet"
 * class into applet panel.
 * Other parameters can be specified:
 *   cacheDir="${user.home}/.mycool"
 *   errorUrl="sgz_error.htm"
 *   dynpage="SgzAdmin.spr"
 *   verbose="true"
 */

public class Loader extends Applet
{
    private static final boolean DEBUG = false;

    static boolean _Verbose;
    static boolean _TraceLoading;
    static String _DynArchives;
    /**
     * Maps the full names of shared classes to the Class objects loaded by this applet's own
     * loader.
     */
    static Hashtable _ParentClassTab;

    static SgzApplet _InnerApplet;

    private static final String[] PARENT_CLASSES = { "SgzApplet" };

    /**
     * Cached class object of this loader class.
     */
    static Class loaderClass;

    public void init()
    {
    	// Set first, because the class loader and Env read SgzApplet._OuterApplet for the document
    	// base and the browser bridge.
    	SgzApplet._OuterApplet = this;

	// Only the value "true", in any letter case, turns this on; a missing parameter gives false.
	_Verbose = (new Boolean(getParameter("verbose"))).booleanValue();
	_TraceLoading = (new Boolean(getParameter("traceLoading"))).booleanValue();
	_DynArchives = getParameter("dynarchives");
	if (_Verbose)
	{
	    System.out.println("SGZ Loader 3.0 (JP/20040826-1638)");
	}
	try
	{
	    /*
	     * Get environment
	     */
	    if (loaderClass == null)
	    {
		loaderClass = classForName("com.cisco.nm.util.sgz.Loader");
	    }
	    SgzApplet._Env = (EnvIf)Class.forName("com.cisco.nm.util.sgz.Env").newInstance();
	    // The cacheDir value has its ${name} macros expanded first; a null result means no cache.
	    SgzApplet._CacheDir = SgzApplet._Env.initCache(expandPropMacros(getParameter("cacheDir")));	// may be null
	    if (_Verbose)
	    {
		System.out.println(SgzApplet._CacheDir == null ? "no cache."
		    : "using cache " + SgzApplet._CacheDir);
	    }
	    /*
	     * Prepare parent classes.
	     */
	    _ParentClassTab = new Hashtable();
	    for (int i = 0; i < PARENT_CLASSES.length; ++i)
	    {
		String className = "com.cisco.nm.util.sgz." + PARENT_CLASSES[i];
		if (loaderClass == null)
		{
		    loaderClass = classForName("com.cisco.nm.util.sgz.Loader");
		}
		// Class.forName here uses this class's own loader, so the inner applet, loaded by
		// JPClassLoader, sees the same SgzApplet class and the cast below succeeds.
		_ParentClassTab.put(className, Class.forName(className));
	    }
	    /*
	     * Load the applet and go.
	     */
	    ClassLoader classLoader = SgzApplet._Env.createClassLoader();
	    String dynpage = getParameter("dynpage");
	    if (dynpage != null)
	    {
		// The page is fetched from the local HTTP server and replaces the current page; init
		// returns before any inner applet is created or initialised.
		getAppletContext().showDocument(new URL(SgzReader._Reader._httpdHostPort + "/" + dynpage), "_self");
		return;	// don't init applet
	    }
	    else
	    {
		_InnerApplet = (SgzApplet)classLoader.loadClass(getParameter("dynapplet")).newInstance();
	    }
	    SgzApplet._Env.init();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    try
	    {
			// The error page is resolved against the code base and shown in a window named _error.
			getAppletContext().showDocument(new URL(getCodeBase(), getParameter("errorUrl")), "_error");
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
    }

    public void start()
    {
	SgzApplet._Env.start();
    }

    public void stop()
    {
	SgzApplet._Env.stop();
    }

    public void destroy()
    {
	Httpd.kill();	// after stop
	SgzApplet._Env.destroy();
    }

    public void paint(Graphics g)
    {
	SgzApplet._Env.paint(g);
    }

    public void repaint()
    {
	SgzApplet._Env.repaint();
    }

    public void repaint(long millis)
    {
	SgzApplet._Env.repaint(millis);
    }

    public void repaint(int x, int y, int w, int h)
    {
	SgzApplet._Env.repaint(x, y, w, h);
    }

    public void repaint(long millis, int x, int y, int w, int h)
    {
	SgzApplet._Env.repaint(millis, x, y, w, h);
    }

    public void update(Graphics g)
    {
	SgzApplet._Env.update(g);
    }

    public String handleJavaScriptCall(String urlfile)
    {
    	// Returns what the shared JavaScript call handler reports as the content type for the
    	// named file.
    	return  SgzApplet._JavaScriptCallHandler.getContentTypeFor(urlfile);
    }

    private static String expandPropMacros(String dir)
    {
	if (dir == null)
	{
	    return  null;
	}
	/*
	 * Apply JRE properties.
	 * For example:  "dir=/some/${user.home}/dir" will be expanded to "dir=/some/<user_home>/dir"
	 */
	StringBuffer sb = new StringBuffer();
	int i = 0;
	for (;;)
	{
	    // Each ${...} pair is replaced by the system property it names. An unknown property adds
	    // nothing, so "${no.such}/x" gives "/x". A "${" without a closing brace is copied
	    // unchanged, along with the rest of the string.
	    int b = dir.indexOf("${", i);
	    if (b < 0)
	    {
		break;
	    }
	    int e = dir.indexOf('}', b);
	    if (e < 0)
	    {
		break;
	    }
	    sb.append(dir.substring(i, b));
	    String val = SgzApplet._Env.getSystemProperty(dir.substring(b + 2, e));
	    if (val != null)
	    {
		sb.append(val);
	    }
	    i = e + 1;
	}
	sb.append(dir.substring(i));
	return  sb.toString();
    }

    static Class classForName(String className)
    {
	try
	{
	    return  Class.forName(className);
	}
	catch (ClassNotFoundException cnfe)
	{
	    // Rethrown as an Error, which the catch of Exception in init does not catch.
	    throw  new NoClassDefFoundError(cnfe.getMessage());
	}
    }
}
