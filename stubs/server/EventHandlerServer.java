/*
 * Stand-in for the Barracuda Web-Server's EventHandlerPage, the maker's own
 * server, which can't be had here; written from what EventHandlerApplet sends
 * and reads. It answers "GET <path>/AP HTTP/1.0" with the magic number, prints
 * each call the page sends, answers a call of one of its functions by calling
 * the page's function of that name with the same arguments, and a call of any
 * other with the control signal "method not found".
 *    java server.EventHandlerServer <port> <path> <function>...
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class EventHandlerServer
{
   public static void main( String[] args ) throws IOException {
      List<String> functions = Arrays.asList( args ).subList( 2, args.length );
      ServerSocket server = new ServerSocket
         ( Integer.parseInt( args[0] ), 50, InetAddress.getByName( "127.0.0.1" ) );
      System.out.println( "Listening on " + server.getLocalSocketAddress() );
      for(;;) {
         try( Socket socket = server.accept() ) {
            serve( socket, args[1], functions );
         }
         catch( IOException e ) {
            System.out.println( "Connection closed: " + e );
         }
      }
   }

   @SuppressWarnings( "deprecation" )
   static void serve( Socket socket, String path, List<String> functions )
      throws IOException
   {
      DataInputStream in = new DataInputStream( socket.getInputStream() );
      DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
      String request = in.readLine(), line;
      System.out.println( request );
      while( ( line = in.readLine() ) != null && !line.isEmpty() )
         System.out.println( line );
      if( !( "GET " + path + "/AP HTTP/1.0" ).equals( request ) ) {
         out.writeBytes( "HTTP/1.0 404 Not Found\r\n\r\n" );
         return;
      }
      out.writeInt( 0x12345678 );

      for(;;) {
         byte[] frame = new byte[in.readInt()];
         in.readFully( frame );
         DataInputStream call = new DataInputStream( new ByteArrayInputStream( frame ) );
         int count = call.readInt();
         String function = readStr( call );
         int argsStart = frame.length - call.available();
         boolean hasArray = false;
         StringBuilder text = new StringBuilder( function ).append( '(' );
         for( int index = 0 ; index < count ; index++ ) {
            // Top two bits: the type; low six bits: the element count, 0 for a plain value
            int signal = call.readUnsignedByte(), numEl = signal & 0x3f;
            hasArray |= numEl != 0;
            text.append( index > 0 ? ", " : "" ).append( numEl != 0 ? "[" : "" );
            for( int i = 0 ; i < Math.max( numEl, 1 ) ; i++ ) {
               if( i > 0 ) text.append( ", " );
               switch( signal & 0xc0 ) {
                  case 0x40: text.append( call.readInt() ); break;
                  case 0x80: text.append( call.readDouble() ); break;
                  case 0xc0: text.append( '"' ).append( readStr( call ) ).append( '"' ); break;
                  default: throw new IOException( "Unknown argument type in " + text );
               }
            }
            text.append( numEl != 0 ? "]" : "" );
         }
         System.out.println( text.append( ')' ) );

         boolean known = functions.contains( function );
         out.writeInt( !known ? 0x80000001 : count | ( hasArray ? 0x40000000 : 0 ) );
         out.writeBytes( function );
         out.writeByte( 0 );
         if( known ) out.write( frame, argsStart, frame.length - argsStart );
      }
   }

   private static String readStr( DataInputStream in ) throws IOException {
      StringBuilder buf = new StringBuilder();
      for( int b; ( b = in.readUnsignedByte() ) != 0 ; ) buf.append( (char)b );
      return buf.toString();
   }
}
