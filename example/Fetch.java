import com.cj.request.Request;

/**
 * Sends one request and prints the response, then the values that the template takes from it.
 * Usage: java -cp target/classes example/Fetch.java URL TEMPLATE [name=value ...]
 */
public class Fetch {
	public static void main( String[] args ) {
		Request req = new Request();
		req.setHost( args[0] );
		req.setMethod( args.length > 2 ? "post" : "get" );
		for( int i = 2; i < args.length; i++ ) {
			int eq = args[i].indexOf( '=' );
			req.addPair( args[i].substring( 0, eq ), args[i].substring( eq + 1 ) );
		}
		req.setTemplate( args[1] );
		String text = req.action();
		System.out.print( text );
		System.out.println( req.parse( text ) );
	}
}
