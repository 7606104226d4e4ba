/*
 * Defines classes from the SGZ archives that a background LoaderThread, started in the
 * constructor, streams into this loader's own SgzReader. Lookups try classes this loader has
 * already defined, then the shared classes in Loader._ParentClassTab, then system classes, and
 * only then the archive. Classes from signed archives get this loader's own protection domain;
 * others get a copy of its permissions without AllPermission.
 */
package com.cisco.nm.util.sgz;

import java.awt.AWTPermission;
import java.io.InputStream;
import java.net.URL;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.util.Enumeration;

public class JPClassLoader extends SecureClassLoader
{    
    private static final boolean DEBUG = false;

    private URL _codebase;
    private ClassLoader _parent;
    private SgzReader _sgzReader;
    private ProtectionDomain _signedPD;
    private ProtectionDomain _unsignedPD;

    JPClassLoader()
    {
	// Archives are resolved against the page's document base, not the applet's code base.
	_codebase = SgzApplet._OuterApplet.getDocumentBase();
	_parent = getClass().getClassLoader();

	/*
	 * Unsigned archives get the class loader's permissions, except AllPermission.
	 */
	_signedPD = getClass().getProtectionDomain();
	Permissions prm = new Permissions();
	Enumeration prmEnum = _signedPD.getPermissions().elements();
	while (prmEnum.hasMoreElements())
	{
	    Permission p = (Permission)prmEnum.nextElement();
	    if (!(p instanceof AllPermission))
	    {
		prm.add(p);
	    }
	}
	// Unsigned code may still open windows without the warning banner.
	prm.add(new AWTPermission("showWindowWithoutWarningBanner"));
	_unsignedPD = new ProtectionDomain(_signedPD.getCodeSource(), prm);

	_sgzReader = SgzReader.New();
	new LoaderThread(_codebase, _sgzReader).start();
    }

    public synchronized Class loadClass(String className, boolean resolve)
	throws ClassNotFoundException
    {
	Class clazz;
	if (null != (clazz = findLoadedClass(className)))
	{
	    return  clazz;
	}
	// Shared classes such as SgzApplet are returned from this table, so the inner applet and the
	// outer loader use the same Class object.
	Class parentClass = (Class)Loader._ParentClassTab.get(className);
	if (parentClass != null)
	{
	    return  parentClass;
	}
	try
	{
	    parentClass = findSystemClass(className);
	    if (parentClass != null)
	    {
		return  parentClass;
	    }
	}
	catch (ClassNotFoundException cnfe)
	{
	}
	// For example, com.my.CoolApplet is looked up as the entry com/my/CoolApplet.class.
	String entryname = className.replace('.', '/') + ".class";
	try
	{
	    byte[] data = _sgzReader.getEntryBytes(entryname);
	    clazz = defineClass(className, data, 0, data.length,
		_sgzReader._isSigned ? _signedPD : _unsignedPD);

	    if (resolve)
	    {
		resolveClass(clazz);
	    }
	    return  clazz;
	}
	catch (Exception e)
	{
	}
	// Any failure to define the class from the archive, such as a missing entry, ends as
	// ClassNotFoundException.
	throw  new ClassNotFoundException(className);
    }

    public InputStream getResourceAsStream(String name)
    {
	// Resources come only from the archives, never from the parent loader.
	return  _sgzReader.getEntryStream(name);
    }

    public URL getResource(String name)
    {
	return  _sgzReader.getEntryURL(name);
    }
}
