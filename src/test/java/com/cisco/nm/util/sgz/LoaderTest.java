/*
 * Tests what Loader.init does with its page parameters, using archives built by SgzTestKit. It
 * loads demo.Hello from each compression method and drives the lifecycle. It shows a second load
 * with the same digest being served from the cache. The loader's protection domain goes only to
 * classes from intact, validly signed archives. dynpage sends the browser to the local server
 * without starting an applet. Setup failures send it to errorUrl. verbose and traceLoading print a
 * fixed set of lines.
 */
package com.cisco.nm.util.sgz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Loader.init reading archives, the cache, signatures, dynpage, the error page and the verbose
 * output.
 */
public class LoaderTest extends SgzTestKit
{
    @Test
    public void loadsAndRunsTheInnerAppletFromEachCompression() throws Exception
    {
	Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
	// The three methods are stored, gzip and bzip2, as SgzTestKit.archive writes them.
	for (int method : new int[] { 0, 1, 2 })
	{
	    write("a.sgz", archive(method, "demo/note.txt", "note".getBytes(), "demo/Hello.class", helloClass()));
	    Loader loader = start("dynapplet=demo.Hello", "dynarchives=a.sgz");
	    loader.start();
	    loader.paint(g);
	    loader.update(g);
	    loader.stop();
	    loader.destroy();
	    // CALLS is cleared by each start, so it holds exactly this one loader's calls, in order.
	    assertEquals("method " + method, List.of("init", "start", "paint", "update", "stop", "destroy"), CALLS);
	}
    }

    @Test
    public void secondLoadOfTheSameDigestReadsTheCachedArchive() throws Exception
    {
	byte[] sgz = archive(2, "demo/Hello.class", helloClass());
	write("a.sgz", sgz);
	System.setProperty("sgz.test.dir", folder.getRoot().getPath());
	// The known property expands to the temp folder and the unknown one to nothing, so the path
	// becomes "…/cache", as the next assertion shows.
	String cacheDir = "cacheDir=${sgz.test.dir}/ca${no.such.property}che";
	start("dynapplet=demo.Hello", "dynarchives=a.sgz", cacheDir);
	File cache = new File(folder.getRoot(), "cache");
	assertEquals(cache.getCanonicalPath(), SgzApplet.getCacheDir());
	// The cached file is named by the hex of the archive's first 16 bytes, which are its MD5
	// digest.
	File cached = new File(cache, SgzReader.toHex(Arrays.copyOf(sgz, 16)) + ".sgz");
	await(cached::exists);
	assertArrayEquals(sgz, Files.readAllBytes(cached.toPath()));
	Httpd.kill();

	// The same digest with no body: the inner applet can only come from the cache.
	write("a.sgz", Arrays.copyOf(sgz, 17));
	// The 17 bytes written above are the 16-byte digest plus the method byte.
	start("dynapplet=demo.Hello", "dynarchives=a.sgz", cacheDir);
	assertEquals(List.of("init"), CALLS);
    }

    @Test
    public void onlyIntactSignedArchivesGiveTheLoadersProtectionDomain() throws Exception
    {
	byte[] hello = helloClass();
	// ISO-8859-1 maps every byte to one char and back, and the two names have the same length. The
	// class file therefore changes only in those bytes, so its MD5 no longer matches the signed
	// one while it still loads.
	byte[] altered = new String(hello, StandardCharsets.ISO_8859_1).replace("Hello.java", "Jello.java")
	    .getBytes(StandardCharsets.ISO_8859_1);
	// The domain of the loader's own classes, which an inner applet receives only from signed,
	// intact archives.
	ProtectionDomain own = JPClassLoader.class.getProtectionDomain();
	assertSame(own, domainOf(archive(1, "SIGNATURE", signature(hello), "demo/Hello.class", hello)));
	assertNotSame(own, domainOf(archive(1, "demo/Hello.class", hello)));
	assertNotSame(own, domainOf(archive(1, "SIGNATURE", signature(hello), "demo/Hello.class", altered)));
	// An entry before the signature is not signed, nor is an archive whose signature fails after a signed one.
	assertNotSame(own, domainOf(archive(1, "demo/note.txt", hello, "SIGNATURE", signature(hello), "demo/Hello.class", hello)));
	byte[] forged = signature(hello);
	// Flipping one bit of the RSA signature makes verification fail.
	forged[forged.length - 1] ^= 1;
	// The first archive holds a valid signature over no entries, and the second holds a forged
	// one. The class still must not get the loader's domain.
	assertNotSame(own, domainOf(archive(1, "SIGNATURE", signature()), archive(1, "SIGNATURE", forged, "demo/Hello.class", hello)));
    }

    /**
     * Writes the archives as a0.sgz, a1.sgz and so on, and lists them in that order. For two
     * archives the names become ",a0.sgz,a1.sgz", and substring(1) drops the leading comma. The
     * server is killed so that the next call starts a fresh one.
     */
    private ProtectionDomain domainOf(byte[]... sgzs) throws Exception
    {
	String names = "";
	for (int i = 0; i < sgzs.length; ++i)
	{
	    write("a" + i + ".sgz", sgzs[i]);
	    names += ",a" + i + ".sgz";
	}
	start("dynapplet=demo.Hello", "dynarchives=" + names.substring(1));
	Httpd.kill();
	return  Loader._InnerApplet.getClass().getProtectionDomain();
    }

    @Test
    public void dynpageSendsTheBrowserToThePageOnTheLocalServer() throws Exception
    {
	write("a.sgz", archive(1, "demo/Hello.class", helloClass(), "web/page.html", "<p>page</p>".getBytes()));
	start("dynpage=web/page.html", "dynapplet=demo.Hello", "dynarchives=a.sgz");
	String url = SgzReader._Reader._httpdHostPort + "/web/page.html";
	assertTrue(url, url.startsWith("http://127.0.0.1:"));
	// SHOWN records "target url", so this is a single showDocument to _self with the page on the
	// local server.
	assertEquals(List.of("_self " + url), SHOWN);
	assertEquals("<p>page</p>", fetch(new URL(url)));
	assertNull(Loader._InnerApplet);
	assertTrue(CALLS.isEmpty());
    }

    @Test(timeout = 30000)
    public void setupFailureSendsTheBrowserToTheErrorPage() throws Exception
    {
	// The error page is resolved against the document base and shown in target "_error".
	List<String> errorPage = List.of("_error " + new URL(documentBase(), "err.html"));
	startHello("dynapplet=demo.Missing", "errorUrl=err.html");
	assertEquals(errorPage, SHOWN);
	Httpd.kill();
	// A missing dynarchives parameter is a second failure path, and it must reach the same page.
	start("dynapplet=demo.Hello", "errorUrl=err.html");	// no dynarchives
	assertEquals(errorPage, SHOWN);
    }

    @Test
    public void verboseAndTracePrintWhatTheLoaderDid() throws Exception
    {
	startHello("verbose=true", "traceLoading=true");
	// The test polls because the load time line may not be printed yet when init returns.
	await(() -> printed().contains("SGZ load time: "));
	String out = printed();
	for (String line : new String[] { "SGZ Loader 3.0", "no cache.", "httpd port = http://127.0.0.1:",
	    "SgzReader.loadFromStream@", "SgzReader.retrieveEntry@", "SgzReader.loadingCompleted@" })
	{
	    assertTrue(line, out.contains(line));
	}
    }
}
