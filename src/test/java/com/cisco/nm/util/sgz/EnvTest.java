/*
 * Checks that SgzApplet's static helpers reach the page and the host system once a Loader has
 * started demo.Hello from an archive. The first test places a navigator on the page's JavaScript
 * window and checks three things: the browser name, a JavaScript call, and a call routed into the
 * handler the inner applet registered. The second test makes a directory and writes, lists, reads
 * and deletes a file in it, then joins two sockets on the loopback address, all through
 * SgzApplet's methods.
 */
package com.cisco.nm.util.sgz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import netscape.javascript.JSObject;

import org.junit.Test;

/**
 * The browser bridge and the environment calls that SgzApplet hands to Env.
 */
public class EnvTest extends SgzTestKit
{
    @Test
    public void browserBridgeReachesThePageAndTheInnerApplet() throws Exception
    {
	Loader loader = startHello();
	JSObject navigator = new JSObject();
	navigator.setMember("appName", "TestBrowser");
	// getWindow returns the same window whatever applet it is given, so this member is the one
	// SgzApplet reads back.
	JSObject.getWindow(loader).setMember("navigator", navigator);
	assertEquals("TestBrowser", SgzApplet.getBrowserAppName());
	// The window's call returns the text "fn(arg,...)", and that text is what is compared here.
	assertEquals("greet(1,two)", SgzApplet.callJavaScript("greet", new Object[] { 1, "two" }));
	// demo.Hello's init registers a handler that answers "handled " plus the function name.
	assertEquals("handled ping", loader.handleJavaScriptCall("ping"));
    }

    @Test
    public void fileAndSocketCallsGoThroughEnv() throws Exception
    {
	startHello();
	assertTrue(SgzApplet._Env instanceof Env);
	File dir = new File(folder.getRoot(), "d/e");
	assertTrue(SgzApplet.fileMkdirs(dir));
	File file = new File(dir, "f.txt");
	try (OutputStream out = SgzApplet.createFileOutputStream(file))
	{
	    out.write("data".getBytes());
	}
	assertTrue(SgzApplet.fileExists(file));
	assertArrayEquals(new String[] { "f.txt" }, SgzApplet.fileList(dir));
	try (InputStream in = SgzApplet.createFileInputStream(file))
	{
	    assertEquals("data", new String(in.readAllBytes()));
	}
	assertTrue(SgzApplet.fileDelete(file));
	assertFalse(SgzApplet.fileExists(file));

	// Port 0 lets the system choose a free port. The client connects before accept is called, so
	// the connection waits in the backlog of 1 and accept returns at once.
	try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	     Socket client = SgzApplet.createSocket("127.0.0.1", server.getLocalPort());
	     Socket accepted = SgzApplet.socketAccept(server))
	{
	    client.getOutputStream().write(7);
	    assertEquals(7, accepted.getInputStream().read());
	}
    }
}
