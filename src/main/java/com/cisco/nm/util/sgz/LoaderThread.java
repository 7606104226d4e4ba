/*
 * Loads each archive listed in the comma-separated dynarchives parameter, in order, into one
 * SgzReader on a background thread, then tells the reader that loading is done. Each name is
 * trimmed and resolved against the given base URL; a failing archive prints its trace and the rest
 * still load. For example, "a.sgz, lib/b.sgz" loads a.sgz, then lib/b.sgz.
 */
package com.cisco.nm.util.sgz;

import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;

public class LoaderThread extends Thread
{
    private static final boolean DEBUG = false;

    private URL _codebase;
    private SgzReader _sgzReader;

    LoaderThread(URL codebase, SgzReader sgzReader)
    {
	_codebase = codebase;
	_sgzReader = sgzReader;
    }

    public void run()
    {
	long millis = System.currentTimeMillis();

	// A missing dynarchives parameter loads nothing.
	for (StringTokenizer st = new StringTokenizer(Loader._DynArchives == null ? "" : Loader._DynArchives, ",");
	     st.hasMoreTokens();)
	{
	    String urlfile = st.nextToken().trim();
	    InputStream inputStream = null;
	    try
	    {
		inputStream = new URL(_codebase, urlfile).openConnection().getInputStream();
		_sgzReader.loadFromStream(inputStream, urlfile);
		inputStream.close();
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}
	// Called after the loop whatever happened to the individual archives.
	_sgzReader.loadingCompleted();

	if (Loader._Verbose)
	{
	    System.out.println("SGZ load time: " + (System.currentTimeMillis() - millis) + " msecs");
	}
    }
}
