/*
 * Tests the local HTTP server and the resource lookups of an inner applet loaded from an archive.
 * Resources come back both as streams and as URLs on the server. Image loading takes names
 * relative to the class and absolute ones. Concurrent waiters on retrieveEntry each receive their
 * entry once an archive streams in. The server answers by entry name with a content type, returns
 * 404 for absent entries and 503 past its thread limit, and stops accepting after the Loader is
 * destroyed.
 */
package com.cisco.nm.util.sgz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * The inner applet's resources, and the local HTTP server that serves them.
 */
public class HttpdTest extends SgzTestKit
{
    @Test
    public void innerAppletResourcesComeFromTheArchive() throws Exception
    {
	ByteArrayOutputStream gif = new ByteArrayOutputStream();
	// The 3-pixel width of this GIF is what the icon width checks further down rely on.
	ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", gif);
	write("a.sgz", archive(1, "demo/Hello.class", helloClass(), "demo/note.txt", "note".getBytes(),
	    "demo/dot.gif", gif.toByteArray()));
	start("dynapplet=demo.Hello", "dynarchives=a.sgz");
	Class<?> cls = Loader._InnerApplet.getClass();
	assertEquals("note", new String(cls.getResourceAsStream("note.txt").readAllBytes()));
	URL url = cls.getResource("note.txt");
	// The resource URL is the server's host and port followed by the entry's full archive path, so
	// fetching it goes through the local server.
	assertEquals(SgzReader._Reader._httpdHostPort + "/demo/note.txt", url.toString());
	assertEquals("note", fetch(url));
	assertEquals(3, new ImageIcon(SgzApplet.loadImage(cls, "dot.gif")).getIconWidth());
	// A leading slash names the entry from the archive root, while "dot.gif" above is resolved
	// against the class's package demo.
	assertEquals(3, new ImageIcon(SgzApplet.loadImage(cls, "/demo/dot.gif")).getIconWidth());
	assertNull(SgzApplet.loadImage(cls, "none.gif"));
    }

    @Test
    public void twoThreadsAwaitingDifferentEntriesBothGetThem() throws Exception
    {
	// A null cache directory keeps this reader from writing to or reading from a cache.
	SgzApplet._CacheDir = null;
	SgzReader reader = new SgzReader();
	List<FutureTask<JarEntry>> tasks = new ArrayList<FutureTask<JarEntry>>();
	for (String name : new String[] { "a", "b" })
	{
	    FutureTask<JarEntry> task = new FutureTask<JarEntry>(() -> reader.retrieveEntry(name));
	    Thread thread = new Thread(task);
	    thread.setDaemon(true);
	    thread.start();
	    // Each thread must be blocked inside retrieveEntry before the archive is loaded; otherwise
	    // the test would not show waiters being woken.
	    await(() -> thread.getState() == Thread.State.WAITING);
	    tasks.add(task);
	}
	reader.loadFromStream(new ByteArrayInputStream(archive(0, "a", new byte[1], "b", new byte[2])), "x.sgz");
	assertEquals(1, tasks.get(0).get(10, TimeUnit.SECONDS).getBytes().length);
	assertEquals(2, tasks.get(1).get(10, TimeUnit.SECONDS).getBytes().length);
    }

    @Test
    public void servesEntriesByNameAndRefusesPastFiveConnections() throws Exception
    {
	write("a.sgz", archive(0, "demo/Hello.class", helloClass(), "web/page.html", "<p>page</p>".getBytes(),
	    "web/data.xyz", "xyz".getBytes()));
	Loader loader = start("dynapplet=demo.Hello", "dynarchives=a.sgz");
	int port = Integer.parseInt(SgzReader._Reader._httpdHostPort.replaceAll(".*:", ""));

	// The query string is dropped before the entry is looked up, so the page is still found.
	String page = get(port, "/web/page.html?x=1");
	assertTrue(page, page.startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(page, page.contains("\r\nContent-Type: text/html\r\n"));
	assertTrue(page, page.endsWith("\r\n\r\n<p>page</p>"));
	// An extension the server does not map falls back to application/octet-stream.
	assertTrue(get(port, "/web/data.xyz").contains("\r\nContent-Type: application/octet-stream\r\n"));
	assertTrue(get(port, "/web/none.html").startsWith("HTTP/1.0 404 "));

	// Each socket connects but sends no request, so each one keeps a server thread busy; the next
	// connection then has no thread left and gets 503.
	Socket[] held = new Socket[Httpd.MAX_THREAD_COUNT];
	for (int i = 0; i < held.length; ++i)
	{
	    held[i] = new Socket("127.0.0.1", port);
	}
	try (Socket socket = new Socket("127.0.0.1", port))
	{
	    String answer = new String(socket.getInputStream().readAllBytes());
	    assertTrue(answer, answer.startsWith("HTTP/1.0 503 "));
	}
	for (Socket socket : held)
	{
	    socket.close();
	}

	loader.destroy();
	// After destroy, the server stops listening, so new connections are refused.
	await(() -> refused(port));
    }

    /**
     * Returns true only when the connection attempt fails.
     */
    private static boolean refused(int port)
    {
	try (Socket socket = new Socket("127.0.0.1", port))
	{
	    return  false;
	}
	catch (IOException e)
	{
	    return  true;
	}
    }

    /**
     * Sends a bare HTTP/1.0 GET and reads until the server closes, so the returned text holds the
     * status line, the headers and the body.
     */
    private static String get(int port, String path) throws IOException
    {
	try (Socket socket = new Socket("127.0.0.1", port))
	{
	    socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
	    return  new String(socket.getInputStream().readAllBytes());
	}
    }
}
