/*
 * Runs a socket connection to the server on its own thread. connect stores the target and starts
 * the thread, and run opens the socket, sends an HTTP GET carrying cookies and an optional ID
 * header, checks a 4-byte magic value, and then loops reading framed messages. Each message is
 * either a control signal reported as an error or a function call that the applet decodes and runs
 * in the page. sendData writes outgoing messages as a length prefix followed by the applet's
 * buffer. close sets _userClosedCon before closing the socket, so the read loop can tell a
 * requested shutdown from a lost link.
 */
package ValtaTo.Barracuda;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

class StreamEventHandler extends Thread
{
   private DataInputStream  _inStream = null;
   private DataOutputStream _outStream = null;
	private Socket _socket = null;
   private String _path = null;
   private boolean _userClosedCon;
   private EventHandlerApplet _eh;
	private String _server=null;
	private String _loginId =null;
	private boolean _tcpNoDelay = false;
	private int _port = -1;

   /**
    * Top bit marks a control signal; otherwise the next bit selects the array form, and the low
    * bits give the argument count. For example, 0x40000002 is an array-form call with 2 arguments.
    */
   private static final int IS_CONTROLSIG = 0x80000000;
   private static final int HAS_ARRAY     = 0x40000000;
   
   private static final int 
   sCONTROL_E_REQUEST_METHOD_NOT_FOUND = 0x01,
   sCONTROL_E_INVALID_METHOD_PARAMETERS = 0x2,
   sCONTROL_E_NO_DOUBLE_SUPPORT = 3,
   sCONTROL_E_USER_DEFINED = 4; 
   
   
   StreamEventHandler( EventHandlerApplet eh ) {
      _eh = eh;
   }

	final void close( boolean userClosedCon )
   {
      // Set before the socket closes so that the blocked read in run, which fails as a result,
      // skips reporting linkDown.
      _userClosedCon = userClosedCon;
		if( _socket != null ) {
			try {
				_socket.close();
			}
			catch( IOException e ) {}
		}
		_server = null;
		_port = -1;
   }

   final synchronized void 
	connect( String server, int port, String path, String loginId, 
				boolean tcpNoDelay )
   {
		_server = server;
		_port = port;
      _path = path;
		_tcpNoDelay=tcpNoDelay;
		_loginId=loginId;
      // Thread.start runs run on a new thread, so connect returns at once.
      start();
   }

   void recControlSig( int controlSig ) throws IOException {
      
      String errmsg;
      
      switch( controlSig ) {
      // Codes 1 to 3 are followed by a zero-terminated detail string that must be consumed to keep
      // the stream aligned; code 4 is only that string, and unknown codes read nothing further.
      case sCONTROL_E_REQUEST_METHOD_NOT_FOUND:
         errmsg = "Requested method not found: " + _eh.readStr(_inStream);
         break;
         
      case sCONTROL_E_INVALID_METHOD_PARAMETERS:
         errmsg = "Invalid method parameters in: " + _eh.readStr(_inStream);
         break;
         
      case sCONTROL_E_NO_DOUBLE_SUPPORT:
         errmsg = "No double support: " + _eh.readStr(_inStream);
         break;
         
      case sCONTROL_E_USER_DEFINED:
         errmsg = _eh.readStr(_inStream);
         break;
         
      default:
         errmsg = "Unknown control signal received from server";
      }
      _eh.reportError( errmsg );
   }

   public synchronized void run() 
   {  
      int signal;
	   
      try {
			_socket = new Socket
				( _server, _port );
			if( _tcpNoDelay == true ) {
				_socket.setTcpNoDelay(true);
			}
		}
		catch( UnknownHostException e ) {
			_eh.reportError(
				"Unable to resolve server name: " + _server + 
				"\nError msg: "+ e.getMessage());
			return;
		}
		catch( IOException e ) {
			_eh.reportError(
				"I/O error occured when connecting to: " + _server+
				"\nError msg: "+ e.getMessage ());
			return;
		}
		
		// Cleared only after the socket opens, so a close issued later still sets it to true.
		_userClosedCon = false;
		
		try {
			_inStream = new DataInputStream( _socket.getInputStream() );
			_outStream = new DataOutputStream( _socket.getOutputStream() );
			// Builds an HTTP/1.0 request by hand; the blank line added after the headers ends it.
			String cookie = _eh.getCookieList(), request = "GET "+_path+" HTTP/1.0\r\n";
			if( cookie != null ) request += "Cookie: "+cookie+"\r\n";

			if( _loginId != null ) {
				try {
					// Scramble the hex login id before sending it as a header
					byte[] id = new byte[4];
					// Parses the hex ID and keeps its low 32 bits in little-endian order in
					// id[0..3].
					long id1 = Long.valueOf(_loginId, 16).longValue();
					id[3] = (byte)(id1>>24);
					id[2] = (byte)(id1>>16);
					id[1] = (byte)(id1>>8);
					id[0] = (byte)id1;
					id[3] += 0x1b;
					// Each adjustment tests a byte already fixed: id[2] tests id[0], id[1] tests
					// the new id[2], and id[0] tests the new id[1], so the order of these lines
					// must stay.
					id[2] += (id[0] & 0x3)==0?0x2f:0x48;
					id[1] += (id[2] & 0x2)==0?0x17:0x37;
					id[0] += (id[1] & 0x1)==0?0x5d:0x2a;
					// Reassembles the bytes in the order 1, 0, 2, 3; ub2l stops sign extension
					// from filling the upper bits.
					id1 = (ub2l(id[1])<<24)|(ub2l(id[0])<<16)|(ub2l(id[2])<<8)|ub2l(id[3]);
					request += "EventHandler-ID: "+Long.toHexString(id1)+"\r\n";
				} catch( NumberFormatException e ) {
					
				}
			}
			request += "\r\n";
			
			_outStream.writeBytes( request );
			
			// The server must answer with this exact int before any messages; anything else ends
			// the thread.
			if( (signal=_inStream.readInt()) != 0x12345678 ) {
				_eh.reportError( "Server returned invalid magic number for path:\n"+ 
									  _path +
									  "\nMake sure path points to an EventHandlerPage object" );
									  return;
			}
			
			_eh.callJavascript( "linkUp", null );
			
			for(;;) {
				signal = _inStream.readInt();
				if( ( signal & IS_CONTROLSIG ) != 0 ) {
					recControlSig( signal & ~IS_CONTROLSIG );
				} else {
					String func = _eh.readStr(_inStream);
					if( ( signal & HAS_ARRAY ) != 0 )
						_eh.evalArgs( _inStream, func, signal & ~HAS_ARRAY );
					else {
						// The signal here has both top bits clear, so it equals the argument
						// count.
						Object args[] = new Object[signal];
						_eh.getArgs( _inStream, args, signal );
						_eh.callParJavascript( func, args );
					}
				}
         }
		}
		catch( IOException e ) {
			System.err.println( e );
			// A failure after close was requested is expected and is only logged.
			if( !_userClosedCon )
				_eh.reportLinkDown(e.toString());
			_outStream = null;
			return;
		}
	}

   void sendData( ByteArrayOutputStream data  )
   {		
		if( _outStream != null )
			try {
				// Frame layout: a 4-byte length followed by that many buffered bytes.
				_outStream.writeInt( data.size() );
				data.writeTo( _outStream );
			}
			catch( IOException e ) {
				_eh.reportLinkDown( e.toString() );
				close( true );
			}
   }

	private long ub2l(byte b) {
		// Widens a byte as unsigned; for example, (byte)0xF0 gives 240 rather than -16.
		return( b&0xFF );
	}
}
