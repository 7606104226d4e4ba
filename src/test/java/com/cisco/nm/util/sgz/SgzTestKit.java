/*
 * Gives the Loader tests a common base. It compiles demo.Hello once into a temporary directory,
 * away from the test class path, so that only an archive can supply it. It builds .sgz archives
 * and SIGNATURE entries and starts a Loader on a proxy that acts as both AppletStub and
 * AppletContext. The tests observe results through CALLS, which Hello appends to, through SHOWN,
 * which records showDocument calls, and through PRINTED, a copy of everything written to
 * System.out. start must be called for each load, since it clears these lists and the statics that
 * one load leaves behind.
 */
package com.cisco.nm.util.sgz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import javax.tools.ToolProvider;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the tests: the inner applet demo.Hello compiled for the archives, archives written in
 * the .sgz format, and a Loader started with a stub host as the browser's plug-in starts it.
 */
public abstract class SgzTestKit
{
    /** The calls that demo.Hello received; it reaches this list through the system class loader. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    /** "target url" of each showDocument call of the host. */
    static final List<String> SHOWN = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Everything printed is also written to the real System.out. The writes are synchronized on
     * PRINTED because loader threads can print while a test reads or resets the buffer.
     */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    static
    {
	final PrintStream original = System.out;
	System.setOut(new PrintStream(new OutputStream()
	{
	    public void write(int b)
	    {
		synchronized (PRINTED)
		{
		    PRINTED.write(b);
		}
		original.write(b);
	    }
	}, true));
    }

    /**
     * Hello reaches CALLS by a static call through the system class loader. Its init also
     * registers a JavaScript handler that answers "handled " plus the function name.
     */
    private static final String HELLO_SOURCE = "package demo;\n"
	+ "public class Hello extends com.cisco.nm.util.sgz.SgzApplet {\n"
	+ "  static void log(String s) { com.cisco.nm.util.sgz.SgzTestKit.CALLS.add(s); }\n"
	+ "  public void init() { log(\"init\"); registerJavaScriptCallHandler(f -> \"handled \" + f); }\n"
	+ "  public void start() { log(\"start\"); }\n"
	+ "  public void stop() { log(\"stop\"); }\n"
	+ "  public void destroy() { log(\"destroy\"); }\n"
	+ "  public void paint(java.awt.Graphics g) { log(\"paint\"); }\n"
	+ "  public void update(java.awt.Graphics g) { log(\"update\"); }\n"
	+ "}\n";

    private static byte[] _HelloClass;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after each test so that no server from one test is still listening during the next.
     */
    @After
    public void stopHttpd()
    {
	Httpd.kill();
    }

    /**
     * The class file of demo.Hello, compiled once and kept off the test class path, so that only
     * an archive can give it to the loader.
     */
    static synchronized byte[] helloClass() throws Exception
    {
	// Compiles once per JVM, and the synchronized method keeps concurrent first calls from
	// compiling twice.
	if (_HelloClass == null)
	{
	    File dir = Files.createTempDirectory("sgz-hello").toFile();
	    File source = new File(dir, "Hello.java");
	    Files.write(source.toPath(), HELLO_SOURCE.getBytes("UTF-8"));
	    // The class path is the code locations of SgzApplet and of this kit, so Hello can extend
	    // SgzApplet and call CALLS.
	    String classPath = new File(SgzApplet.class.getProtectionDomain().getCodeSource().getLocation().toURI())
		+ File.pathSeparator + new File(SgzTestKit.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	    // The compiler returns 0 only on success, so a compile error fails the test here.
	    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
		"-cp", classPath, "-d", dir.getPath(), source.getPath()));
	    _HelloClass = Files.readAllBytes(new File(dir, "demo/Hello.class").toPath());
	}
	return  _HelloClass;
    }

    /**
     * An .sgz archive: the MD5 of what follows the method byte, the method, then the entries
     * (name, data, name, data, ...) compressed by that method.
     */
    static byte[] archive(int method, Object... entries) throws Exception
    {
	ByteArrayOutputStream body = new ByteArrayOutputStream();
	OutputStream out = body;
	// Method 2 is bzip2, any other non-zero method is gzip, and 0 leaves the entries uncompressed.
	if (method == 2)
	{
	    out = new CBZip2OutputStream(body);
	}
	else if (method != 0)
	{
	    out = new GZIPOutputStream(body);
	}
	for (int i = 0; i < entries.length; i += 2)
	{
	    byte[] name = ((String)entries[i]).getBytes("UTF-8");
	    byte[] data = (byte[])entries[i + 1];
	    // A name is a 2-byte little-endian length and its UTF-8 bytes, followed by a 4-byte
	    // little-endian data length and the data. For name "a" with one data byte, that is 01 00
	    // 61 01 00 00 00 plus the byte.
	    out.write(new byte[] { (byte)name.length, (byte)(name.length >> 8) });
	    out.write(name);
	    out.write(littleEndian4(data.length));
	    out.write(data);
	}
	out.close();
	ByteArrayOutputStream sgz = new ByteArrayOutputStream();
	// The digest covers only the compressed body, not the method byte, and becomes the first 16
	// bytes.
	sgz.write(MessageDigest.getInstance("MD5").digest(body.toByteArray()));
	sgz.write(method);
	body.writeTo(sgz);
	return  sgz.toByteArray();
    }

    /**
     * The SIGNATURE entry for entries with the given data, signed with the test's private key.
     */
    static byte[] signature(byte[]... datas) throws Exception
    {
	// The signed text is the MD5 of each data, in the given order, 16 bytes apiece.
	ByteArrayOutputStream hashes = new ByteArrayOutputStream();
	for (byte[] data : datas)
	{
	    hashes.write(MessageDigest.getInstance("MD5").digest(data));
	}
	byte[] signed = hashes.toByteArray();
	// The key resource holds the modulus and then the private exponent, each in hexadecimal on a
	// line of its own.
	BufferedReader key = new BufferedReader(new InputStreamReader(SgzTestKit.class.getResourceAsStream("privatekey.t"), "US-ASCII"));
	RSADigestSigner signer = new RSADigestSigner(new RIPEMD160Digest());
	signer.init(true, new RSAKeyParameters(true, new BigInteger(key.readLine(), 16), new BigInteger(key.readLine(), 16)));
	signer.update(signed, 0, signed.length);
	ByteArrayOutputStream entry = new ByteArrayOutputStream();
	// The length counts its own 4 bytes plus the hashes, so two data give 4 + 32 = 36. The RSA
	// signature follows the hashes.
	entry.write(littleEndian4(4 + signed.length));
	entry.write(signed);
	entry.write(signer.generateSignature());
	return  entry.toByteArray();
    }

    private static byte[] littleEndian4(int n)
    {
	// Lowest byte first, so 300 becomes 2C 01 00 00.
	return  new byte[] { (byte)n, (byte)(n >> 8), (byte)(n >> 16), (byte)(n >> 24) };
    }

    void write(String name, byte[] data) throws IOException
    {
	Files.write(new File(folder.getRoot(), name).toPath(), data);
    }

    URL documentBase() throws IOException
    {
	return  folder.getRoot().toURI().toURL();
    }

    /**
     * Starts a Loader as the host does, after resetting the statics that one page load leaves.
     */
    Loader start(String... params) throws Exception
    {
	// These statics outlive a load, so they are cleared to keep one start from seeing another's
	// reader, inner applet or output.
	SgzReader._Reader = null;
	Loader._InnerApplet = null;
	CALLS.clear();
	SHOWN.clear();
	synchronized (PRINTED)
	{
	    PRINTED.reset();
	}
	final Hashtable<String, String> parameters = new Hashtable<String, String>();
	for (String param : params)
	{
	    // The split happens at the first '=', so a value may itself contain '='.
	    int eq = param.indexOf('=');
	    parameters.put(param.substring(0, eq), param.substring(eq + 1));
	}
	final URL base = documentBase();
	// One proxy acts as both the stub and the context, which is why getAppletContext returns the
	// proxy itself.
	Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
	    new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) ->
	{
	    switch (method.getName())
	    {
	    case "getParameter":
		return  parameters.get(args[0]);
	    case "getDocumentBase":
	    case "getCodeBase":
		return  base;
	    case "getAppletContext":
		return  proxy;
	    case "isActive":
		return  true;
	    case "showDocument":
		// For showDocument(url, target), the last argument is the target. For the one-argument
		// form, the URL is recorded twice.
		SHOWN.add(args[args.length - 1] + " " + args[0]);
		return  null;
	    default:
		return  null;
	    }
	});
	Loader loader = new Loader();
	loader.setStub((AppletStub)host);
	loader.init();
	return  loader;
    }

    /**
     * Starts a Loader on a stored archive a.sgz that holds demo.Hello.
     */
    Loader startHello(String... params) throws Exception
    {
	write("a.sgz", archive(0, "demo/Hello.class", helloClass()));
	// Extra parameters are added after the defaults, and a later put replaces an earlier one. So
	// startHello("dynapplet=demo.Missing") loads demo.Missing.
	List<String> all = new ArrayList<String>(List.of("dynapplet=demo.Hello", "dynarchives=a.sgz"));
	Collections.addAll(all, params);
	return  start(all.toArray(new String[0]));
    }

    static String printed()
    {
	synchronized (PRINTED)
	{
	    return  PRINTED.toString();
	}
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
	// At most 200 tries 50 ms apart, which is the 10 seconds named in the failure message.
	for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i)
	{
	    Thread.sleep(50);
	}
	assertTrue("waited 10 seconds", condition.getAsBoolean());
    }

    static String fetch(URL url) throws IOException
    {
	return  new String(url.openStream().readAllBytes(), "UTF-8");
    }
}
