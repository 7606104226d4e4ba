package com.cisco.nm.util.sgz;

import java.applet.Applet;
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
import java.net.FileNameMap;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;

/**
   Sub-class this instead of java.applet.Applet as the base class of an
   applet, if your applet drives its initialization entirely from its
   "init" method. Various kinds of browser interface support are
   provided.
 */

public abstract class SgzApplet
{
    /* The following variables are used in the implementations of some
       static methods below. */

    static Applet _OuterApplet;

    /**
     * Null means no cache. SgzReader then reads archives straight from their stream.
     */
    static String _CacheDir;

    /**
     * SgzReader writes this when storing or reading a cached archive fails. Loading then goes on
     * from the original stream, and only the most recent failure is kept.
     */
    static Exception _CacheException;

    /**
     * When null, the methods that test it fall back to the plain JDK call. The methods that call
     * it without a test need it set before use.
     */
    static EnvIf _Env;

    /**
     * Holds the handler last passed to registerJavaScriptCallHandler, or null until one is
     * registered.
     */
    static FileNameMap _JavaScriptCallHandler;

    //////////////////////////////////////////////////////////////////////

    /**
       Return the applet that should be used as the parent when
       creating dialogs or frames.
       @return the applet that should be used as the parent when
        creating dialogs or frames
     */

    public static Applet getEffectiveApplet ()
    {
        return _OuterApplet;
    }

    //////////////////////////////////////////////////////////////////////

    public abstract void init ();

    public abstract void start ();

    public abstract void stop ();

    public abstract void destroy ();

    /**
     * The painting hooks below do nothing here, so a subclass that draws must override the ones it
     * relies on.
     */
    public void paint (Graphics gr)
    {
    }

    public void repaint ()
    {
    }

    public void repaint (long time)
    {
    }

    public void repaint (int x, int y, int width, int height)
    {
    }

    public void repaint (long time, int x, int y, int width, int height)
    {
    }

    public void update (Graphics gr)
    {
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Returns the directory in which cached .sgz files are stored.
       @return the cache directory
       @see Loader
     */

    public static String getCacheDir ()
    {
        return _CacheDir;
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Returns the last exception thrown while accessing the cache.
       @return the last exception thrown while accessing the cache if any
     */

    public static Exception getCacheException ()
    {
        return _CacheException;
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Terminate Java execution.
       @param status the status code to return
     */

    public static void exit (int status)
    {
        // When an environment is set it ends execution, instead of this class calling System.exit
        // directly.
        if (_Env == null)
            System.exit (status);
        else
            _Env.exit (status);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Calls java.net.URLConnection.getInputStream. For use in an
       environment were that must be called by a trusted class.
       @param conn the URLConnection with its getInputStream to call
       @return the value that getInputStream returned
       @see java.net.URLConnection#getInputStream
     */

    public static InputStream getInputStreamFromURLConnection
        (URLConnection conn)
        throws IOException
    {
        // Without an environment the connection is used directly; otherwise the environment makes
        // the call. The other methods that test _Env follow the same pattern.
        if (_Env == null)
            return conn.getInputStream ();
        else
            return _Env.getInputStreamFromURLConnection (conn);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Calls java.net.URLConnection.getOutputStream. For use in an
       environment were that must be called by a trusted class.
       @param conn the URLConnection with its getOutputStream to call
       @return the value that getOutputStream returned
       @see java.net.URLConnection#getOutputStream
     */

    public static OutputStream getOutputStreamFromURLConnection
        (URLConnection conn)
        throws IOException
    {
        if (_Env == null)
            return conn.getOutputStream ();
        else
            return _Env.getOutputStreamFromURLConnection (conn);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Create an object of the java.net.Socket class, the same as
       just calling the constructor's code with the same arguments.
       This method is provided for the case when called from an
       untrusted context.
       @param host the remote machine to connect to
       @param port the remote port to connect to
       @return the socket instance
       @throws java.io.IOException on I/O errors
     */

    public static Socket createSocket (String host, int port)
        throws IOException
    {
        // The host name is resolved first, so an unknown host fails with UnknownHostException, an
        // IOException, before any connection attempt.
        if (_Env == null)
            return new Socket (InetAddress.getByName (host), port);
        else
            return _Env.createSocket (host, port);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Call the accept method of the ServerSocket object. This method
       is provided for the case when called from an untrusted
       context.
       @param serverSocket the serverSocket on which to accept
       @return the accepted socket
       @throws java.io.IOException on I/O errors
       @see java.net.ServerSocket#accept
     */

    public static Socket socketAccept (ServerSocket serverSocket)
        throws IOException
    {
        if (_Env == null)
            return serverSocket.accept ();
        else
            return _Env.socketAccept (serverSocket);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Call the getLocalHost method of the InetAddress class. This
       method is provided for the case when called from an untrusted
       context.
       @return the local host object
       @throws java.net.UnknownHostException on IP errors
       @see java.net.InetAddress#getLocalHost
     */

    public static InetAddress getLocalHost ()
        throws UnknownHostException
    {
        if (_Env == null)
            return InetAddress.getLocalHost ();
        else
            return _Env.getLocalHost ();
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Load an Image instance for a resource relative to a class.
       @param cls the class instance whose context supplies the
        relative path to the filename
       @param filename the filename of the image to load
       @return the Image instance representing the file
     */

    public static Image loadImage (Class cls, String filename)
    {
        // Without an environment, getResource resolves a relative name against the package of cls
        // and treats a leading '/' as absolute.
        if (_Env == null)
            return Toolkit.getDefaultToolkit ()
                .getImage (cls.getResource (filename));
        // The environment takes a path without a leading slash, so names are resolved here the way
        // getResource would do it. An empty filename throws StringIndexOutOfBoundsException at
        // this point.
        if (filename.charAt (0) == '/')
            filename = filename.substring (1);
        else
        {
            // Example: cls a.b.C with "img.gif" gives "a/b/img.gif", and "/x/y.gif" gives
            // "x/y.gif". A class in the default package leaves the name unchanged.
            String name = cls.getName ().replace ('.', '/');
            int spos = name.lastIndexOf ('/');
            if (spos > -1)
                filename = name.substring (0, spos + 1) + filename;
        }
        return _Env.loadImage (filename);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Create a java.awt.Frame object.
       @return the Frame instance
     */

    public static Frame createFrame ()
    {
        // There is no fallback here, so _Env must be set. The same holds for createDialog,
        // fileExists, both file stream factories, getBrowserAppName and callJavaScript.
        return _Env.createFrame ();
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Create a java.awt.Dialog object.
       @param frm the frame owning the dialog
       @return the Dialog instance
       @see java.awt.Dialog
     */

    public static Dialog createDialog (Frame frm)
    {
        return _Env.createDialog (frm);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Sandbox-able file existence test.
       @param file the file
       @return true iff it exists
     */

    public static boolean fileExists (File file)
    {
        // Unlike fileList and fileDelete, this never falls back to File.exists.
        return _Env.fileExists (file);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Sandbox-able file list.
       @param dir the directory
       @return the list
     */

    public static String[] fileList (File dir)
    {
        // File.list returns null when dir is not a readable directory, so callers must handle
        // null.
        if (_Env == null)
            return dir.list ();
        else
            return _Env.fileList (dir);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Sandbox-able file delete.
       @param file the file to delete
       @return true iff it succeeds
     */

    public static boolean fileDelete (File file)
    {
        if (_Env == null)
            return file.delete ();
        else
            return _Env.fileDelete (file);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Sandbox-able mkdir -p.
       @param dir the directory to create
       @return true iff it succeeds
     */

    public static boolean fileMkdirs (File dir)
    {
        // File.mkdirs returns false when the directory already exists, so false does not always
        // mean the directory is missing.
        if (_Env == null)
            return dir.mkdirs ();
        else
            return _Env.fileMkdirs (dir);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Create a FileInputStream object using a privileged method.
       @param file the file to open
       @return the FileInputStream instance
       @see java.io.FileInputStream
     */

    public static FileInputStream createFileInputStream (File file)
        throws FileNotFoundException
    {
        return _Env.createFileInputStream (file);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Create a FileOutputStream object using a privileged method.
       @param file the file to open
       @return the FileOutputStream instance
       @see java.io.FileOutputStream
     */

    public static FileOutputStream createFileOutputStream (File file)
        throws IOException
    {
        return _Env.createFileOutputStream (file);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Get value of a Java system property from within the browser,
       if running outside a browser this is the same as
       java.lang.System.getProperty.
       @see java.lang.System#getProperty
     */

    public static String getSystemProperty (String key)
    {
        // Without an environment an unset key gives null.
        if (_Env == null)
            return System.getProperty (key);
        else
            return _Env.getSystemProperty (key);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Returns the name of the browser application, as reported by
       the environment.
     */

    public static String getBrowserAppName ()
    {
        return _Env.getBrowserAppName ();
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Calls a JavaScript function through the environment.
       @param method the function to invoke
       @param params the parameters to pass it
       @return the value the environment returned for the call
     */

    public static Object callJavaScript (String method, Object[] params)
    {
        return _Env.callJavaScript (method, params);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Retrieve a graphics context for a set of pages to be printed.
     */

    public static PrintJob getPrintJob (Toolkit toolkit, Frame frm,
                                        String jobTitle, Properties props)
    {
        // Toolkit.getPrintJob returns null when the user cancels the print dialog.
        if (_Env == null)
            return toolkit.getPrintJob (frm, jobTitle, props);
        else
            return _Env.getPrintJob (toolkit, frm, jobTitle, props);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Execute another program. Calls java.lang.Runtime.exec when no
       environment is set, otherwise delegates to the environment.
       @see java.lang.Runtime#exec
     */

    public static Process exec (String[] cmdarray, String[] envp)
        throws IOException
    {
        // With envp null, Runtime.exec lets the child inherit the current environment.
        if (_Env == null)
            return Runtime.getRuntime ().exec (cmdarray, envp);
        else
            return _Env.exec (cmdarray, envp);
    }

    //////////////////////////////////////////////////////////////////////

    /**
       Registers an object implementing a call-back to invoke to call
       a JavaScript function.
       @return the previously registered handler
     */

    public static FileNameMap
        registerJavaScriptCallHandler (FileNameMap cbh)
    {
        // The old handler is returned so a caller can restore it later; the first call returns
        // null.
        FileNameMap result = _JavaScriptCallHandler;
        _JavaScriptCallHandler = cbh;
        return result;
    }

    //////////////////////////////////////////////////////////////////////

}
