/*
 * Stand-in for a web browser with the Java plug-in, which no browser has any
 * more. It opens a page file, runs the page's scripts in Nashorn and hosts the
 * page's <applet>, ValtaTo.Barracuda.EventHandlerApplet, as the plug-in did:
 * it is the applet's AppletStub, answers the applet's JSObject calls on the
 * page's window, calls init() and start(), and stop() when the page closes.
 * Each line on standard input is evaluated in the page (the browser's
 * console); the end of the input closes the page.
 *    java ... browser.Browser stubs/page.html
 */
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import ValtaTo.Barracuda.EventHandlerApplet;

public class Browser implements AppletStub
{
   // The one script engine of the page; its monitor makes the calls into the
   // page run one at a time, as on a browser's single script thread.
   private final ScriptEngine _engine =
      new NashornScriptEngineFactory().getScriptEngine();
   private final Map<String, String> _params = new HashMap<String, String>();
   private final EventHandlerApplet _applet = new EventHandlerApplet();
   private final URL _documentBase, _codeBase;
   private boolean _active;

   /** A script object of the page, as the applet sees it. */
   private class Window extends JSObject
   {
      private final ScriptObjectMirror _object;

      Window( ScriptObjectMirror object ) {
         _object = object;
      }

      public Object call( String methodName, Object... args ) {
         synchronized( _engine ) {
            try {
               return wrap( _object.callMember
                            ( methodName, args == null ? new Object[0] : args ) );
            }
            catch( RuntimeException e ) {
               throw new JSException( e.getMessage() );
            }
         }
      }

      public Object eval( String s ) {
         return Browser.this.eval( s );
      }

      public Object getMember( String name ) {
         synchronized( _engine ) {
            return wrap( _object.getMember( name ) );
         }
      }
   }

   public Browser( Path page ) throws Exception {
      String html = Files.readString( page, StandardCharsets.ISO_8859_1 );
      // Only the first applet tag is hosted; a browser runs each one.
      Matcher tag = Pattern.compile( "(?is)<applet\\b(.*?)>(.*?)</applet>" ).matcher( html );
      if( !tag.find() ) throw new IOException( "No <applet> tag in " + page );
      _documentBase = page.toUri().toURL();
      String codeBase = attribute( tag.group(1), "codebase" );
      _codeBase = new URL( _documentBase, codeBase == null ? "." : codeBase );
      Matcher param = Pattern.compile( "(?is)<param\\b([^>]*)>" ).matcher( tag.group(2) );
      while( param.find() )
         _params.put( attribute( param.group(1), "name" ),
                      attribute( param.group(1), "value" ) );

      // The document is a plain object, so assigning cookie replaces the whole string, where a
      // browser adds each cookie to it.
      _engine.eval( "var window = this, parent = this, document = { cookie: '' };" );
      _engine.put( "applet", _applet );
      Matcher script = Pattern.compile( "(?is)<script\\b[^>]*>(.*?)</script>" ).matcher( html );
      while( script.find() ) eval( script.group(1) );
      JSObject.windows.put( _applet, new Window( (ScriptObjectMirror)_engine.eval( "this" ) ) );

      _applet.setStub( this );
      _active = true;
      _applet.init();
      _applet.start();
   }

   private static String attribute( String attributes, String name ) {
      Matcher m = Pattern.compile( "(?i)\\b" + name + "\\s*=\\s*\"([^\"]*)\"" ).matcher( attributes );
      return m.find() ? m.group(1) : null;
   }

   private Object wrap( Object value ) {
      return value instanceof ScriptObjectMirror ? new Window( (ScriptObjectMirror)value ) : value;
   }

   /** Evaluates code in the page; a script error comes back as a JSException. */
   public Object eval( String code ) {
      synchronized( _engine ) {
         try {
            return wrap( _engine.eval( code ) );
         }
         catch( Exception e ) {
            throw new JSException( e.getMessage() );
         }
      }
   }

   /** Closes the page: stops the applet. */
   public void close() {
      _active = false;
      _applet.stop();
      JSObject.windows.remove( _applet );
   }

   public boolean isActive() { return _active; }
   public URL getDocumentBase() { return _documentBase; }
   public URL getCodeBase() { return _codeBase; }
   public String getParameter( String name ) { return _params.get( name ); }
   /**
    * Gives null, unlike the plug-in, which hands the applet a context.
    */
   public AppletContext getAppletContext() { return null; }
   public void appletResize( int width, int height ) { }

   public static void main( String[] args ) throws Exception {
      Browser browser = new Browser( Path.of( args[0] ) );
      BufferedReader console = new BufferedReader( new InputStreamReader( System.in ) );
      for( String line; ( line = console.readLine() ) != null; ) {
         try {
            Object result = browser.eval( line );
            if( result != null ) System.out.println( result );
         }
         catch( JSException e ) {
            System.out.println( e.getMessage() );
         }
      }
      browser.close();
      System.exit( 0 );
   }
}
