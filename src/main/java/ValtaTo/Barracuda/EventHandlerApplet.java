/*
 * Bridges page JavaScript and a server byte stream in both directions. To send a call, script
 * invokes prepareSendHeader, then prepareDataElem once per scalar argument, or prepareStartA and
 * then prepareA for each further array element, and finally sendData, which passes the in-memory
 * buffer to StreamEventHandler. Incoming calls are decoded on the handler's thread: getArgs feeds
 * callParJavascript, and evalArgs builds and evaluates a call expression. The _error flag is
 * cleared by each header and set by any failed step; once set, prepareA, prepareDataElem and
 * sendData skip their work, so a broken message is not sent.
 */
package ValtaTo.Barracuda;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class EventHandlerApplet extends Applet
{
   /**
    * Created anew in start, so each start gets a fresh connection thread.
    */
   private StreamEventHandler _streamEH = null;
   
   /**
    * Holds one outgoing message; prepareSendHeader resets it before each new message is written.
    */
   private ByteArrayOutputStream _byteArrayOutputStream = 
      new ByteArrayOutputStream();
   
   private DataOutputStream _dataOutputStream = 
      new DataOutputStream(_byteArrayOutputStream);

   /**
    * _htmlWin receives error, link-status and evaluated calls; _htmlParWin receives calls decoded
    * by getArgs.
    */
   private JSObject _htmlWin = null;
   private JSObject _htmlParWin = null;
   
   private boolean _error;
   /**
    * Fixed by the first array element in prepareStartA; tells prepareA whether to write the later
    * elements as 8-byte doubles or 4-byte ints.
    */
   private boolean _arrayIsDouble;
   
   /**
    * Type tags live in the top two bits of a signal byte; the low six bits hold an element count,
    * where 0 means a single scalar.
    */
   private static final int sINT    = 0x40;
   private static final int sDOUBLE = 0x80;
   private static final int sSTRING = 0xc0;
   
	void callJavascript( String function, Object[] args ) {
		try {
			_htmlWin.call( function, args );
		}
		catch( JSException e ) {
			System.err.println
				( "Calling javascript function \"" + function + "\" failed: " +
				  e.toString() );
			// Closing with true marks the loss as deliberate, so the reading thread does not also
			// report linkDown.
			_streamEH.close(true);
		}
	}
	
	void callParJavascript( String function, Object[] args ) {
		try {
			_htmlParWin.call( function, args );
		}
		catch( JSException e ) {
			reportError
				( "Calling javascript function \"" + function + "\" failed: " +
				  e.toString() );
			_streamEH.close(true);
		}
	}

   public void connect() {
      // Port falls back from the "port" parameter to the code base port to 80; a code base URL
      // with no explicit port gives -1, so the result is 80.
      int port = -1;
      String t = getParameter("port");
      if( t != null ) port = new Integer( t );
      if( port < 1 ) port = getCodeBase().getPort();
      if( port < 1 ) port = 80;

      // Only the presence of the parameter matters; any value, even empty, turns the option on.
      String tcpNoDelay = getParameter( "tcpNoDelay" );
      
      t = getParameter("path");
      if( t==null ) 
         reportError( "No \"path\" variable in applet tag");
      else  {
         _streamEH.connect( getCodeBase().getHost(), port, 
                        t + "/AP", getParameter("ID"),
                        tcpNoDelay != null );
      }
   }

	void evalArgs( DataInputStream dis, String function, int arrayLen ) 
      throws IOException
	{
		int index, i = 0, arrayLenM1, signal, sigType, numEl;
		// Builds source such as parent["f"](5,[1.5,2.5],"x"); for three arguments; the function
		// name and strings pass through quote so they cannot end the literal early.
		StringBuffer buf = new StringBuffer( "parent[\"" );
		buf.append( quote( function ) );
		buf.append( "\"](" );
		arrayLenM1 = arrayLen - 1;
		
		for( index = 0 ; index <= arrayLenM1 ; index++ ) {
			signal = dis.readUnsignedByte();
			// For example, signal 0x43 is sINT with numEl 3, so three ints are read and written as
			// [a,b,c].
			sigType = signal & 0xc0;
			numEl = signal & ~0xc0;
			switch( sigType ) {
				case sINT:
					if( numEl == 0 ) buf.append( dis.readInt() );
					else {
						buf.append( '[' );
						buf.append( dis.readInt() );
						for( i = 1 ; i < numEl ; i++ )
						{
							buf.append( ',' );
							buf.append( dis.readInt() ); 
						}
						buf.append( ']' );
					}
					break;
					case sDOUBLE:
						if( numEl == 0 ) buf.append( dis.readDouble() );
						else {
							buf.append( '[' );
							buf.append( dis.readDouble() );
							for( i = 1 ; i < numEl ; i++ )
							{
								buf.append( ',' );
								buf.append( dis.readDouble() ); 
							}
							buf.append( ']' );
						}
						break;
						case sSTRING:
							if( numEl == 0 ) {
								buf.append( '\"' );
								buf.append( quote( readStr( dis ) ) );
								buf.append( '\"' );
							} else {
								buf.append( "[\"" );
								buf.append( quote( readStr( dis ) ) );
								buf.append( '\"' );
								for( i = 1 ; i < numEl ; i++ )
								{
									buf.append( ",\"" );
									buf.append( quote( readStr( dis ) ) );
									buf.append( '\"' ); 
								}
								buf.append( ']' );
							}
							break;
							default:
								reportError( "Server sent unknown signal" );
								// Throwing ends the handler's read loop, because the rest of the
								// stream can no longer be parsed.
								throw new IOException();
			}
			// The comma is written only between arguments, never after the last one.
			if( index < arrayLenM1 ) buf.append( ',' );
		}
		buf.append( ");" );
		
		try {
			_htmlWin.eval( buf.toString() );
		}
		catch( JSException e ) {
			reportError( "Calling javascript function \"" + function + "\" failed: " +
							 e.toString() );
			_streamEH.close(true);
		}
	}
	
	void getArgs( DataInputStream dis, Object args[], int arrayLen ) 
      throws IOException
	{
		int index;
		System.err.println( "getArgs " + arrayLen );
		// Each argument has its own signal byte; only its top two bits are used here, so the count
		// bits are ignored and one value is read per argument.
		for( index = 0 ; index < arrayLen ; index++ ) {
			int signal = dis.readUnsignedByte();
			int sigType = signal & 0xc0;
			switch( sigType ) {
				case sINT:
				   args[index] = new Integer( dis.readInt() );
				   break;
              case sDOUBLE:
                 args[index] = new Double( dis.readDouble() );
                 break;
              case sSTRING:
                 args[index] = readStr( dis );
                 break;
              default:
                 reportError( "Server sent unknown signal" );
                 throw new IOException();
			}
		}
	}

   public String getCookieList() { 
      try {
         // Reads document.cookie; a JSException is swallowed and null is returned, so the request
         // goes out with no Cookie header.
         Object obj = ((JSObject)JSObject.
                        getWindow(this).getMember("document")).getMember( "cookie" );
         if( obj == null ) return null;
         return (String)obj;
      }
      catch( JSException e ) {
         
      }
      return null;
   }

   public String[][] getParameterInfo()
	{
		return( new String[][] {
			 { "path" , "path name" , "Path to the StreamEventHandlerPage object" },
			 { "tcpNoDelay" , "whatever" , "Disable Nagle's" } 
		});
	}

   public void init() {
   }

	/**
	 * Writes a later array element with no signal byte; the receiver knows the type and count from
	 * the signal written by prepareStartA.
	 */
	public void prepareA( Object value ) 
	{	
		if( _error ) return;
		try {
			if( value instanceof String ) {
				_dataOutputStream.writeBytes((String)value);
				_dataOutputStream.writeByte(0);
			}
			else if( value instanceof Integer )  {
				// For example, if the first element was 2.5, a later Integer 3 is written as the
				// double 3.0, so all elements share one width.
				if( !_arrayIsDouble )
					_dataOutputStream.writeInt( ((Integer)value).intValue() );
				else
					_dataOutputStream.writeDouble( ((Integer)value).doubleValue() );
			}
			else if( value instanceof Double )  {
				if( !_arrayIsDouble )
					_dataOutputStream.writeInt( (int)((Double)value).doubleValue() );
				else
					_dataOutputStream.writeDouble( ((Double)value).doubleValue() );
			}
			else {
				_error = true;
				reportError( "Unknown type: "+ value.getClass().getName() );
			}
		}
		catch( IOException e ) {
			_error=true;
			reportError( "I/O excpetion: " + e.toString() );
		}
	}

	public void prepareDataElem( Object value )
	{
		if( _error ) return;
		// Count 0 in the signal byte marks the value as a scalar.
		prepareElem( value, 0 );
	}
	
   private void writeInt( int i, int arrayLen ) throws IOException {
      _dataOutputStream.writeByte(sINT|arrayLen);
      _dataOutputStream.writeInt( i );
   }
	
	public void prepareElem( Object value , int arrayLen ) 
	{
		try {
			if( value instanceof String ) {
				_dataOutputStream.writeByte( sSTRING|arrayLen );
				_dataOutputStream.writeBytes((String)value);
				_dataOutputStream.writeByte(0);
			}
			else if( value instanceof Integer ) {
				// Integers are written as a signal byte followed by a 4-byte int.
				writeInt( ((Integer)value).intValue(), arrayLen );
			}
			else if( value instanceof Double )  {
				double d = ((Double)value).doubleValue();
				int i = (int)d;
				// Integral doubles such as 4.0 are sent as the int 4; only values like 4.5 take
				// the 8-byte double form.
				if( i == d ) writeInt( i, arrayLen );
				else {
					_dataOutputStream.writeByte( sDOUBLE|arrayLen );
					_dataOutputStream.writeDouble( d );
				}
			}
			else {
				_error = true;
				reportError( "Unknown type: "+ value.getClass().getName() );
			}
		}
		catch( IOException e )
		{
			_error=true;
			reportError( "I/O excpetion: " + e.toString() );
		}
	}
 
	public void prepareSendHeader( int numArg, String function )
	{
		// Clears any error left by the previous message, so it must be called before the element
		// methods.
		_error = false;
		try {
		   _byteArrayOutputStream.reset();
			// Header layout: the argument count, then the function name as zero-terminated single
			// bytes.
			_dataOutputStream.writeInt( numArg );
			_dataOutputStream.writeBytes(function);
			_dataOutputStream.writeByte(0);
		}
		catch( IOException e ) {
			_error=true;
			reportError( "I/O excpetion: " + e.toString() );
		}
	}
	
	public void prepareStartA( int arrayLen, Object value )
	{	
		System.err.println( "prepareStartA "+arrayLen );
		
		// The array length must fit in the lower 6 bits of the signal byte
		if( arrayLen < 63 ) {
			if( value instanceof Integer )
				_arrayIsDouble = false;
			else if( value instanceof Double )  {
				double d = ((Double)value).doubleValue();
				// 2.0 gives false (int form), 2.5 gives true; this choice is made once, from the
				// first element.
				_arrayIsDouble = (int)d != d; 
			}
			// Adding 1 keeps the count nonzero even when arrayLen is 0, because 0 is reserved for
			// a scalar.
			prepareElem( value, arrayLen+1 );
		} else {
			_error = true;
			reportError( "Array too long" );
		}
	}
	
	String readStr( DataInputStream dis )
		throws IOException
	{
		StringBuffer buf = new StringBuffer();
		byte b;
		// Each byte maps to the char of the same value from 0 to 255; a stream that ends before
		// the terminator makes readByte throw EOFException.
		while( ( b = dis.readByte() ) != 0 )
			buf.append( (char)( b & 0xff ) );
		return new String( buf );
	}
	
	// The text of a javascript string literal holding s
	static String quote( String s ) {
		StringBuffer buf = new StringBuffer();
		for( int i = 0 ; i < s.length() ; i++ ) {
			char c = s.charAt( i );
			if( c == '\"' || c == '\\' || c < ' ' ) buf.append( String.format( "\\u%04x", (int)c ) );
			else buf.append( c );
		}
		return buf.toString();
	}
	
	void reportError( String s ) {
      System.err.println( s );
      if( _htmlWin != null ) {
         String par[] = { s };
         try {
            // Delivers the message to the page's errorHandler; stderr is used when no window is
            // available or the call fails.
            _htmlWin.call( "errorHandler", par );
         }
         catch( JSException e ) {
            System.err.println( "Calling \'alert\' failed: " + e );
            System.err.println( "EventHandlerApplet error: "+ s );
         }
      }
      else System.err.println( "EventHandlerApplet error: "+ s );
	}

	void reportLinkDown( String e ) {
		Object par[] = { e };
		callJavascript( "linkDown", par );
	}

   public void sendData(  ) 
   {
      if( !_error )  { 
		  _streamEH.sendData( _byteArrayOutputStream  );
      }
   } 
	
	public void start() {
		_streamEH = new StreamEventHandler( this );
		
		/* Get the 'window' object to 'inject' javascript calls into 
		*  the HTML page and the 'parent' window to execute global JS
		*  functions. 
		*/
		try {
			_htmlWin = JSObject.getWindow(this);
			_htmlParWin = (JSObject)_htmlWin.getMember("parent");
		}
		catch( JSException e ) {
			reportError("Unable to initialize java to\njavascript communication");
		}
		
		// An empty host means the code base is not on a web server, so there is nothing to connect
		// to.
		if( getCodeBase().getHost().length() == 0 ) 
			reportError("This applet must be loaded from the Barracuda Web-Server");
		connect();
	}

	public void stop() {
		// Passing true marks the shutdown as requested, so the reader does not report linkDown.
		_streamEH.close(true);
	}
	
}
