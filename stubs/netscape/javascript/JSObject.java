/*
 * Stand-in for netscape.javascript.JSObject of the browser's Java plug-in
 * (LiveConnect, plugin.jar), which left Java with the plug-in: only what
 * EventHandlerApplet calls. The browser stand-in (stubs/browser) opens the
 * pages and supplies the window of the page that holds each applet.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JSObject
{
   /** The window of the page that holds each applet, set by the browser. */
   public static final Map<Applet, JSObject> windows =
      new ConcurrentHashMap<Applet, JSObject>();

   public static JSObject getWindow( Applet applet ) throws JSException {
      JSObject window = windows.get( applet );
      if( window == null ) throw new JSException( "No page holds this applet" );
      return window;
   }

   public abstract Object call( String methodName, Object... args ) throws JSException;

   public abstract Object eval( String s ) throws JSException;

   public abstract Object getMember( String name ) throws JSException;
}
