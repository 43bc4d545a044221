/*
 * Stand-in for netscape.javascript.JSException of the browser's Java plug-in
 * (LiveConnect, plugin.jar), which left Java with the plug-in: a JavaScript
 * error that a call into the page raised.
 */
package netscape.javascript;

public class JSException extends RuntimeException
{
   public JSException( String message ) {
      super( message );
   }
}
