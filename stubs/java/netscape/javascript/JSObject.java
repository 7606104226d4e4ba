/*
 * Stand-in for the browser's netscape.javascript.JSObject: the browser's Java plug-in does not
 * exist here. It is the page's one JavaScript window, holding members in a table, and a call
 * writes "fn(arg,...)" to standard output, as the page would receive it.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;

public class JSObject
{
    private static final JSObject _Window = new JSObject();

    private Hashtable _members = new Hashtable();

    /**
     * Every applet of the page shares the one window.
     */
    public static JSObject getWindow(Applet applet)
    {
	return  _Window;
    }

    public Object getMember(String name)
    {
	return  _members.get(name);
    }

    public void setMember(String name, Object value)
    {
	_members.put(name, value);
    }

    /**
     * Unlike the browser, runs no JavaScript: prints and returns "fn(args)".
     */
    public Object call(String function, Object[] args)
    {
	StringBuffer sb = new StringBuffer(function).append('(');
	for (int i = 0; args != null && i < args.length; ++i)
	{
	    sb.append(i > 0 ? "," : "").append(args[i]);
	}
	String text = sb.append(')').toString();
	System.out.println(text);
	return  text;
    }
}
