package ValtaTo.Barracuda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

import browser.Browser;

/** The applet hosted by the browser stand-in, with the test as its server. */
public class EventHandlerAppletTest
{
   /**
    * The applet sends its request to this path plus "/AP", as opensLink shows.
    */
   private static final String PATH = "<param name=\"path\" value=\"/eh\">";
   private final ServerSocket _server;
   private Browser _browser;
   private DataInputStream _in;
   private DataOutputStream _out;
   private Socket _link;

   public EventHandlerAppletTest() throws Exception {
      // Port 0 picks a free port, which open() writes into the page's codebase.
      _server = new ServerSocket( 0, 50, InetAddress.getByName( "127.0.0.1" ) );
   }

   @After
   public void close() throws Exception {
      // The browser is null when a test failed before open(); closing it stops the applet.
      if( _browser != null ) _browser.close();
      _server.close();
   }

   // Opens a page holding the applet, whose functions push what they get on 'got'
   private void open( String params ) throws Exception {
      Path page = Files.createTempFile( "page", ".html" );
      page.toFile().deleteOnExit();
      Files.writeString( page, "<applet codebase=\"http://127.0.0.1:" + _server.getLocalPort()
         + "/\">" + params + "</applet><script>var got = []; document.cookie = 'c=1';"
         + "function linkUp() { got.push('linkUp'); }"
         + "function linkDown(reason) { got.push('linkDown'); }"
         + "function errorHandler(message) { got.push(message); }"
         + "function f() { got.push(JSON.stringify(Array.prototype.slice.call(arguments))); }"
         + "</script>" );
      _browser = new Browser( page );
   }

   // Takes the applet's link and answers its request with magic; returns the request
   @SuppressWarnings( "deprecation" )
   private String accept( int magic ) throws Exception {
      _link = _server.accept();
      _link.setSoTimeout( 5000 );
      _in = new DataInputStream( _link.getInputStream() );
      _out = new DataOutputStream( _link.getOutputStream() );
      String request = "";
      // The header ends at the first empty line; the lines are joined with "\n" so tests can
      // compare the whole request.
      for( String line; !( line = _in.readLine() ).isEmpty(); ) request += line + "\n";
      // The magic goes out only after the whole header is read. 0x12345678 is accepted and 0 is
      // rejected, as linkErrors shows.
      _out.writeInt( magic );
      return request;
   }

   private void link() throws Exception {
      open( PATH );
      accept( 0x12345678 );
      expect( "linkUp" );
   }

   private void expect( String... got ) throws Exception {
      String want = String.join( "|", got );
      // Polls for up to 100 × 50 ms, about five seconds, because the applet calls into the page
      // from its own thread.
      for( int i = 0; i < 100 && !want.equals( _browser.eval( "got.join('|')" ) ); i++ )
         Thread.sleep( 50 );
      assertEquals( want, _browser.eval( "got.join('|')" ) );
   }

   // The ints, doubles and strings (with their type bytes and 0s) as the link carries them
   private static byte[] bytes( Object... parts ) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream( bytes );
      for( Object part : parts ) {
         if( part instanceof Integer ) data.writeInt( (Integer)part );
         else if( part instanceof Double ) data.writeDouble( (Double)part );
         else data.writeBytes( (String)part );
      }
      return bytes.toByteArray();
   }

   private void expectSent( byte[] frame ) throws Exception {
      // Every frame the applet sends starts with its byte length as an int.
      assertEquals( frame.length, _in.readInt() );
      byte[] sent = new byte[frame.length];
      _in.readFully( sent );
      assertArrayEquals( frame, sent );
   }

   @Test
   public void opensLink() throws Exception {
      open( PATH + "<param name=\"ID\" value=\"12345678\">" );
      // The Cookie line echoes the page's document.cookie set in open().
      assertEquals( "GET /eh/AP HTTP/1.0\nCookie: c=1\nEventHandler-ID: 8da2632d\n",
                    accept( 0x12345678 ) );
      expect( "linkUp" );
   }

   @Test
   public void serverCallsWithPlainArguments() throws Exception {
      link();
      // The frame is the argument count 3, then "f" and its terminating 0, then a type byte before
      // each value: 0x40 int, 0x80 double, 0xC0 zero-ended string. The 0xE9 byte reaches the page
      // as "é".
      _out.write( bytes( 3, "f\0\u0040", 7, "\u0080", 2.5, "\u00c0ab\u00e9\0" ) );
      expect( "linkUp", "[7,2.5,\"ab\u00e9\"]" );
   }

   @Test
   public void serverCallsWithArrays() throws Exception {
      link();
      // The 0x40000000 flag marks a call with arrays. A type byte's low six bits give its element
      // count, so 0x42 is two ints, while 0x40 is a plain int.
      _out.write( bytes( 0x40000000 | 4, "f\0\u0042", 1, 2, "\u0082", 1.5, 2.5,
                         "\u00c2a\"\0b\\\0\u0040", 7 ) );
      expect( "linkUp", "[[1,2],[1.5,2.5],[\"a\\\"\",\"b\\\\\"],7]" );
   }

   @Test
   public void serverReportsErrors() throws Exception {
      link();
      // Codes 0x80000001 to 0x80000004 reach errorHandler as messages, the first three built
      // around the name that follows and the fourth passing its own text. 0x80000009 is unknown.
      _out.write( bytes( 0x80000001, "x\0", 0x80000002, "x\0", 0x80000003, "x\0",
                         0x80000004, "mine\0", 0x80000009 ) );
      expect( "linkUp", "Requested method not found: x", "Invalid method parameters in: x",
              "No double support: x", "mine", "Unknown control signal received from server" );
   }

   @Test
   public void pageCallsWithPlainValues() throws Exception {
      link();
      _browser.eval( "applet.prepareSendHeader(4, 'srv'); applet.prepareDataElem(7);"
         + "applet.prepareDataElem(2.5); applet.prepareDataElem('ab');"
         + "applet.prepareDataElem(2.5 * 2); applet.sendData()" );
      // 2.5 * 2 is whole, so it goes out as int 5 with type 0x40.
      expectSent( bytes( 4, "srv\0\u0040", 7, "\u0080", 2.5, "\u00c0ab\0\u0040", 5 ) );
   }

   @Test
   public void pageCallsWithArrays() throws Exception {
      link();
      _browser.eval( "applet.prepareSendHeader(3, 'srv');"
         + "applet.prepareStartA(2, 1); applet.prepareA(2); applet.prepareA(3);"
         + "applet.prepareStartA(1, 1.5); applet.prepareA(2.5);"
         + "applet.prepareStartA(1, 'a'); applet.prepareA('b'); applet.sendData()" );
      // prepareStartA(2, 1) plus two prepareA calls makes three ints, hence 0x43. The first
      // argument counts the elements still to come.
      expectSent( bytes( 3, "srv\0\u0043", 1, 2, 3, "\u0082", 1.5, 2.5, "\u00c2a\0b\0" ) );
   }

   @Test
   public void serverClosesLink() throws Exception {
      link();
      _link.close();
      expect( "linkUp", "linkDown" );
   }

   @Test
   public void pageClosesLink() throws Exception {
      link();
      _browser.close();
      // -1 means the applet closed its socket. The sleep gives it time to report, yet no linkDown
      // reaches the closed page.
      assertEquals( -1, _in.read() );
      Thread.sleep( 300 );
      expect( "linkUp" );
   }

   @Test
   public void linkErrors() throws Exception {
      open( "" );
      expect( "No \"path\" variable in applet tag" );
      _browser.close();
      open( PATH );
      accept( 0 );
      expect( "Server returned invalid magic number for path:\n/eh/AP\n"
              + "Make sure path points to an EventHandlerPage object" );
      _browser.close();
      // With the server closed, the next page's connection is refused.
      _server.close();
      open( PATH );
      expect( "I/O error occured when connecting to: 127.0.0.1\nError msg: Connection refused" );
   }

   @Test
   public void dataErrors() throws Exception {
      link();
      // prepareStartA(63, 1) asks for 64 elements, one more than six bits hold. After each
      // rejected call, a valid one still goes out.
      _browser.eval( "applet.prepareSendHeader(1, 'srv'); applet.prepareDataElem(true);"
         + "applet.sendData(); applet.prepareSendHeader(1, 'srv'); applet.prepareStartA(63, 1);"
         + "applet.sendData(); applet.prepareSendHeader(1, 'srv'); applet.prepareStartA(1, 1);"
         + "applet.prepareA(true); applet.sendData(); applet.prepareSendHeader(1, 'srv');"
         + "applet.prepareDataElem(7); applet.sendData()" );
      expectSent( bytes( 1, "srv\0\u0040", 7 ) );
      // A type byte of 0 is unknown, so the applet reports it and drops the link, giving linkDown.
      _out.write( bytes( 1, "f\0\0" ) );
      expect( "linkUp", "Unknown type: java.lang.Boolean", "Array too long",
              "Unknown type: java.lang.Boolean", "Server sent unknown signal", "linkDown" );
   }
}
