package com.cj.request;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *<BR>
 *&nbsp;web のリクエストを簡単に処理するクラス<BR>
 *<BR>
 *&nbsp;概要<BR>
 *&nbsp;<BR>
 *&nbsp;java.net.URLConnection をラッピングしてオブジェクト指向的に<BR>
 *&nbsp;http リクエストを処理する<BR>
 *<BR>
 *&nbsp;URL 、追加引数、追加クエリー名、プロキシーサーバー名を設定し<BR>
 *&nbsp;リクエストオブジェクトを作成する (new Request())。<BR>
 *&nbsp;リクエスト呼び出しにより、リクエストを発行し結果をテンプレートに<BR>
 *&nbsp;反映する。<BR>
 *<BR>
 *&nbsp;リクエストオブジェクトを再利用する場合は<BR>
 *&nbsp;setHost(), setQuery(), setTemplate() を再設定してから<BR>
 *&nbsp;action() 処理を行う。<BR>
 */
public class Request {
	private String host = "";
	private Vector args = null;
	private String query = "";
	private String template = "";
	private String NEWLINE = "\n";
	private String method = "post";
	private String name = null;
	private String password = null;

	private String encoding = null;
	private String proxyHost = null;
	private int proxyPort = -1;

	private static final char fillchar='=';
	private static final String cvt = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghij"
			+ "klmnopqrstuvwxyz0123456789+/";


	/**
	 *<BR>
	 *&nbsp;Request オブジェクトを作成する <BR>
	 */
	public Request() {
		host = "";
		args = new Vector();
		// The platform separator is also used as a template delimiter in parse.
		NEWLINE = System.getProperty("line.separator");
	}

	/**
	 *<BR>
	 * コード変換の指定
	 *@param String enc
	 */
	public void setEncoding( String enc ) {
		encoding = enc;
	}

	/**
	 *<BR>
	 * エンコード名の取得
	 *@return String
	 */
	public String getEncoding( ) {
		return encoding;
	}

	/**
	 *<BR>
	 * ホスト名の設定
	 *@param String str : ホスト名
	 */
	public void setHost( String str ) {
		host = str;
		// Changing the host discards the previous query, so setQuery must follow setHost.
		query = "";
	}

	/**
	 *<BR>
	 * ホスト名の取得
	 */
	public String getHost() {
		return host;
	}

	/**
	 *<BR>
	 * プロキシーのホスト名の設定
	 *@param String str : プロキシーホスト名<BR>
	 */
	public void setProxyHost( String str ) {
		proxyHost = str;
	}

	/**
	 *<BR>
	 * プロキシーのホスト名の取得<BR>
	 *@return String<BR>
	 */
	public String getProxyHost(){
		return proxyHost;
	}

	/**
	 *<BR>
	 * プロキシーポート番号の設定<BR>
	 *@param int n : プロキシーポート番号<BR>
	 */
	public void setProxyPort( int n ) {
		proxyPort = n;
	}

	/**
	 *<BR>
	 * プロキシーポート番号の取得<BR>
	 *@return int<BR>
	 */
	public int getProxyPort(){
		return proxyPort;
	}

	/**
	 *<BR>
	 * リクエスト発行メソッドをセット<BR>
	 *&nbsp;"GET" or "POST" メソッドを設定<BR>
	 *&nbsp;"GET" 以外は POST リクエストとして扱われる<BR>
	 *@param String str : リクエストメソッド文字列<BR>
	 */
	public void setMethod( String str ) {
		method = str;
	}

	/**
	 *<BR>
	 * リクエストメソッドを取得<BR>
	 *@return String<BR>
	 */
	public String getMethod(){
		return method;
	}

	/**
	 *<BR>
	 * 追加クエリを設定<BR>
	 *@param String str : 追加クエリーストリング<BR>
	 */
	public void setQuery( String str ) {
		query = str;
	}

	/**
	 *<BR>
	 * 追加クエリを取得<BR>
	 *@return String<BR>
	 */
	public String getQuery() {
		return query;
	}

	/**
	 *<BR>
	 * 追加引数(Vector)を設定<BR>
	 *&nbsp;name1, value1, name2, value2, ...<BR>
	 *&nbsp;形式でセットする。<BR>
	 *@param Vector v : 追加引数ベクター<BR>
	 */
	public void setArgs( Vector v ) {
		args = v;
	}

	/**
	 *<BR>
	 * 追加引数(Vector)を取得<BR>
	 *@return Vector<BR>
	 */
	public Vector getArgs() {
		return args;
	}

	/**
	 *<BR>
	 * 追加引数を追加<BR>
	 *@param String name<BR>
	 *@param String value<BR>
	 */
	public void addPair( String name, String value ) {
		// Name then value, the order doPost reads them in.
		args.addElement( name );
		args.addElement( value );
	}

	/**
	 *<BR>
	 * リクエスト結果を処理するテンプレートの設定<BR>
	 *&nbsp;リクエスト結果を処理するフォーマットを設定する<BR>
	 *&nbsp;1. テンプレート内では空白文字, コンマが区切り文字として取り扱かわれる<BR>
	 *&nbsp;2. 予約された文字列は ?T *T %{NUM}<BR>
	 *&nbsp;3. %{NUM} を使用するには指定する NUM の整数値は正の値でなければ<BR>
	 *&nbsp;　 ならない<BR>
	 *&nbsp;4. テンプレートで検知対象となる文字列はテンプレートのなかに記述される<BR>
	 *&nbsp;　 文字キーを AND で連続したものと any([?T|*T|%{NUM}]) の繰り返しとする<BR>
	 *&nbsp;5. ?T はタグを検知し、無視する<BR>
	 *&nbsp;6. *T はタグを検知し、無視する<BR>
	 *&nbsp;7. any(%{NUM}) は任意に任意のテキストデータを検知し、指定された <BR>
	 *&nbsp;　 引数(Vector index)を使って埋めていく<BR>
    	 *@param String str<BR>
	 */
	public void setTemplate( String str ) {
		template = str;
	}

	/**
	 *<BR>
	 *&nbsp;リクエスト結果を処理するテンプレートを取得<BR>
	 *@return String<BR>
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 *<BR>
	 * BASIC 認証 user 名<BR>
	 *@param String str<BR>
	 */
	public void setName( String str ) {
		name = str;
	}

	public String getName( ) {
		return name;
	}

	/**
	 *<BR>
	 * BASIC 認証 password<BR>
	 *@param String str<BR>
	 */
	public void setPassword( String str ) {
		password = str;
	}

	public String getPassword( ) {
		return password;
	}

	/**
	 *<BR>
	 *&nbsp;リクエストを実行<BR>
	 *@return String<BR>
	 */
	public String action() {
		// Only "get", in any case, selects GET; every other value, including "put", sends POST.
		if( method.equalsIgnoreCase( "get" ) ) return doGet();
		else return doPost();
	}

	/**
	 *<BR>
	 * リクエストを実行<BR>
	 *<BR>
	 *&nbsp;POST リクエスト（リクエストエンコードは
	 *&nbsp;application/x-www-form-urlencoded)
	 *<BR>
	 *@return String <BR>
	 */
	public String doPost() {
		PrintWriter pw = null;
		BufferedReader br = null;

		Enumeration elements = args.elements();
		String pair = "";
		String outbuf = host;
		String inbuf = "";
		String line;

		// The query goes on the URL even for POST; the body carries only args.
		if( query.length() > 0 ) outbuf+="?"+query;

		// Entries are read two at a time as name then value, so args must hold an even count; only
		// values are URL-encoded.
		while ( elements.hasMoreElements() ){
			if( pair.length() > 0 ) pair += "&";
					pair += ((String)elements.nextElement())+"=";
			pair += URLEncoder.encode(((String)elements.nextElement()));
		}

		try {
			setProxy( proxyHost, proxyPort );
      URL url = new URL( outbuf );
			URLConnection con = url.openConnection();
			con.setDoOutput( true );
			con.setDoInput( true );
			con.setUseCaches( false );
			con.setRequestProperty( "content-type",
			 "application/x-www-form-urlencoded" );
			setBasic( con );
			pw = new PrintWriter( con.getOutputStream() );
			pw.print( pair );
			// Closing the writer completes the body before the response is requested.
			pw.close();
			br=new BufferedReader(
					getInputStreamReader( con.getInputStream() ));
			try {
				// A read error keeps the lines read so far; every line ends with the platform
				// separator rather than the server's.
				while( ( line=br.readLine() ) != null )
					 inbuf+=(line+NEWLINE);
			} catch ( Exception ex ) { ; }
			br.close();

		} catch ( Exception ex ) {
			// Any failure returns "", which cannot be told apart from an empty response.
			return "";
		}
		return inbuf;
	}

	/**
	 *<BR>
	 * リクエストを実行<BR>
	 *<BR>
	 *&nbsp;GET　リクエスト<BR>
	 *<BR>
	 *@return String<BR>
	 */
	public String doGet() {
		BufferedReader br = null;

		String outbuf = host;
		String line = "";

		if( query.length() > 0 ) outbuf+="?"+query;

		try {
			setProxy( proxyHost, proxyPort );
                       	URL url = new URL( outbuf );
			URLConnection con = url.openConnection();
			con.setDoInput( true );
			con.setUseCaches( false );
			setBasic( con );

			br=new BufferedReader(
					getInputStreamReader( con.getInputStream() ));

			outbuf = "";
			try {
				while( ( line=br.readLine() ) != null )
					 outbuf+=(line+NEWLINE);
			} catch ( Exception ex ) { ; }
			br.close();

		} catch ( Exception ex ) {
			return "";
		}
	  return outbuf;
	}

	/*
	 *<BR>
	 * BASIC 認証
	 * @param URLConnection con<BR>
	 */
    	private void setBasic( URLConnection con ) {

		// The header is sent only when both name and password are set; empty strings still count
		// as set.
		if( name != null && password != null )
			con.setRequestProperty( "Authorization", "Basic "
					+ encode64( name+":"+password ) );
	}

	/**
	 *<BR>
	 * BASE64 コード変換
	 * @param String src<BR>
	 * @return String<BR>
	 */
	private String encode64( String src ) {
		StringBuffer buf64 = new StringBuffer();
		// Bytes come from the platform default charset, so non-ASCII credentials encode
		// differently across machines.
		int remain = src.getBytes().length;

		byte srcb[] = src.getBytes();

		// Each pass takes three bytes into four characters; a short tail is padded with zero bits
		// and '=', e.g. "ab" gives 011000 010110 001000, which is 24, 22, 8, which is "YWI=", and
		// "a" gives "YQ==".
		for ( int i=0; i<remain; i=i+3 ) {
			if ( i+2 < remain ) {
			 String wkb4= toBinaryString( srcb[i] )
					+ toBinaryString( srcb[i+1] )
					+ toBinaryString( srcb[i+2] );

			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(0,6) ,2 ))
			 );
			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(6,12) ,2 ))
			 );
			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(12,18) ,2 ))
			 );
			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(18,24) ,2 ))
			 );

			} else if ( i+1 < remain ) {

			 String wkb4= (
					toBinaryString( srcb[i] )
					+ toBinaryString( srcb[i+1] ) + "00");

			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(0,6) ,2 ))
			 );
			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(6,12) ,2 ))
			 );
			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(12,18) ,2 ))
			 );
			 buf64.append( fillchar );

			} else {
			 String wkb4 = (
					toBinaryString( srcb[i] )	+ "0000");
			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(0,6) ,2 ))
			 );
			 buf64.append( cvt.charAt(
				Integer.parseInt( "00"+wkb4.substring(6,12) ,2 ))
			 );
			 buf64.append( fillchar );
			 buf64.append( fillchar );
			}

		}
		return buf64.toString();
	}

	/**
	 *<BR>
	 * 8 桁の 2 進数文字列を取得<BR>
	 *@param byte n<BR>
	 *@return String<BR>
	 */
	private String toBinaryString( byte n ) {
		String binarystr = Integer.toBinaryString( n );

		// A negative byte widens to a sign-extended int whose binary string has 32 digits, so only
		// the low 8 are kept, e.g. -1 gives "11111111".
		if( n < 0 )
		 binarystr=binarystr.substring(binarystr.length()-8);

		// Small values are left-padded, e.g. 5 gives "101", then "00000101", so every byte adds
		// exactly 8 digits.
		while ( binarystr.length() < 8 ) {
		 binarystr="0"+binarystr;
		}

		return binarystr;
	}


	/**
	 *<BR>
	 * プロキシーサーバーを設定<BR>
	 *@param String host : プロキシーサーバー名<BR>
	 *@param int port: プロキシーサーバーポート<BR>
	 */
	private void setProxy( String host, int port ){
		// These are process-wide system properties, so the setting affects every connection in the
		// JVM, not just this object, and it runs before the URL is opened.
		Properties prop = System.getProperties();

		if( host == null || port <= 0 ) {
			prop.put( "proxySet" , "false" );
			System.setProperties( prop );
			return;
		}

		prop.put( "proxySet" , "true" );
		prop.put( "proxyHost" , host );
		prop.put( "proxyPort" , ""+port );
		System.setProperties( prop );
	}

	/**
	 *<BR>
	 * テンプレートに対して応答データを解析する<BR>
	 *@param　String id<BR>
	 *@return Vector<BR>
	 */

	public Vector parse( String id ) {

		Vector retv = new Vector();

		if( id == null )  return retv;
		if( id.length() == 0 || template.length() == 0 )  return retv;

		// Spaces, commas and line separators all split the template, so literal keys cannot
		// contain them.
		StringTokenizer st = new StringTokenizer( template,
			  " ," + NEWLINE );

		if( !st.hasMoreTokens() ) return retv;

		String tok1st = st.nextToken();

		// if no more token then parse only above token(s).
		if( !st.hasMoreTokens() ) {

			if(
			    tok1st.charAt(0) == '%'
			    && tok1st.length() > 1
			) {
			  setElement( retv, id, getInteger(tok1st) );
			}
			return retv;
		}
		String bkup;

		if( tok1st.equalsIgnoreCase("?T") ){
			id = skipTags( id );
			// A leading ?T has no later anchor to retry at, so a mismatch gives parse(null), empty.
			bkup = null;

		} else if( tok1st.equalsIgnoreCase("*T") ){

			// tagの探索は find("<")
			int f = id.indexOf("<");
			if(  f < 0 ) return retv;

			// 任意、いずれかのタグ
			id = skipTags( id.substring(f) ); bkup = id;

		} else if( tok1st.charAt(0) == '%' && tok1st.length() > 1  ) {

			setElement( retv, id, getInteger( tok1st ) );
			return retv;

		} else {

			int f = id.indexOf( tok1st );
			if( f < 0 ) return retv;

			// An anchor that ends the text leaves nothing to capture, so the result is empty.
			if( f == id.length() - tok1st.length() ) return retv;

			id = id.substring( (f+ tok1st.length()) ).trim();
			bkup=id;
		}

		while ( st.hasMoreTokens() && id.length() > 0 ) {

			String tok = st.nextToken();

			if( tok.equalsIgnoreCase("*T") ) {
			  if( id.charAt(0) == '<' ){
				id = skipTags(id);

			  } else {
				// On a mismatch the whole template is retried against bkup, the text after the
				// first anchor, so a later occurrence of the anchor can still match.
				retv=parse( bkup ); return retv;
			  }
			} else if( tok.equalsIgnoreCase("?T") ) {
			    id = skipTags( id );

			} else if(
			    tok.charAt(0) == '%' && tok.length() > 1
			) {

			   int n = getInteger( tok );
			   // Inside the template a placeholder index must be at least 1; %0 or a non-numeric
			   // index ends parsing.
			   if( n<=0 ) return retv;

			   if( !st.hasMoreTokens() ) {
				setElement( retv, id, n ); return retv;
			   }
			   String nextTok = st.nextToken();

			   // 引数が連続した場合
			   if(  nextTok.charAt(0) == '%'
				&& nextTok.length()> 1 ) return retv;

			   if( nextTok.equalsIgnoreCase("*T") ){

				int f = id.indexOf("<");
				if( f < 0 ){
					retv=parse( bkup ); return retv;
				} else if( f == 0 ){
					setElement( retv, "", n );
				} else  {
					setElement( retv, id.substring(0,f).trim(), n );
				}

				id = skipTags( id.substring(f) ).trim();
				continue;

		      } else if( nextTok.equalsIgnoreCase("?T") ) {

				int f = id.indexOf("<");

				// 残りトークンのチェック
				if( !st.hasMoreTokens() ){
					if( f < 0 ) {
						setElement( retv, id.trim(), n );

					} else if( f == 0 ){
						setElement( retv, "", n );

					} else  {
						setElement(
							retv, id.substring(0,f).trim(), n );
					}
					return retv;
				}

				// タグチェック
				nextTok = st.nextToken();

				// 連続して *T や ?T がくる
				if( nextTok.equalsIgnoreCase("*T")
					|| nextTok.equalsIgnoreCase("?T")
					|| ( nextTok.charAt(0) == '%'
						&& nextTok.length()> 1 )
				) return retv;

				// reset new search
				int nextf = id.indexOf( nextTok, f );

				if( nextf < 0 ){
					retv=parse( bkup ); return retv;
				} else if( nextf == 0 ){
					setElement( retv, "", n );

				} else {
					// The value is cut at the first tag f, or at nextTok when no tag follows.
					setElement( retv, id.substring(0,f<0?nextf:f).trim(), n );
				}

				id =
				  id.substring( (nextf+nextTok.length()) ).trim();
				continue;

		      }
			int nextf = id.indexOf( nextTok );
			if( nextf < 0 ) {
				retv=parse( bkup ); return retv;
			} else if( nextf == 0 ){
				setElement( retv, "", n );

			} else {
				setElement( retv, id.substring(0,nextf).trim(), n );
			}

			id =
			  id.substring( (nextf+nextTok.length()) ).trim();

		      continue;

		     // 通常
		     } else {

			if( !id.startsWith( tok ) ) {
				retv=parse( bkup ); return retv;
   			}
			id = id.substring( tok.length() ).trim();
		     }
		}

		return retv;
	}

	/**
	 *<BR>
	 * タグスキップ<BR>
	 * @return String<BR>
	 */
	private String skipTags( String s ) {

	    while ( s.startsWith("<") ) {
		 // The tag is removed one character at a time up to '>', so an unclosed tag consumes the
		 // rest of the text, e.g. "<b> x" becomes "x".
		 while (  s.length()>0 && !s.startsWith(">") ) {
			s = s.substring(1).trim();
		 }

		 if( s.startsWith(">") )
			s = s.substring(1).trim();
	    }

	    return s.trim();
	}

	/**
	 *<BR>
	 * Vector の設定<BR>
	 * @param Vector v<BR>
	 * @param Object obj<BR>
	 * @param int n<BR>
	 */
	private void setElement( Vector v, Object obj, int n ) {

		// The vector is padded with "" so index n exists, e.g. n=3 on an empty vector adds four
		// entries, then sets index 3; n must not be negative.
		int add = n+1-v.size();
		for( int i=1;  i<=add;  i++)
		 v.addElement( "" );

		v.setElementAt( obj, n );
	}

	/**
	 *<BR>
	 *&nbsp;文字列の検知<BR>
	 *&nbsp;（チェックする文字列が無効なら -1 ）<BR>
	 * @param String s<BR>
	 * @return int<BR>
	 */

	private int getInteger( String s ) {
		int n;

		try {
         		// The leading character is dropped, e.g. "%3" gives 3; any parse failure gives -1.
         		n = Integer.parseInt( s.substring(1) );

       		} catch(Exception ex) {
			n = -1;
		}

		return n;
	}

	/**
	 *<BR>
	 * エンコード文字列からの stream reader を取得<BR>
	 * @param InputStream istr<BR>
	 * @return InputStreamReader<BR>
	 * @exception UnsupportedEncodingException<BR>
	 */
	private InputStreamReader getInputStreamReader( InputStream istr )
		throws UnsupportedEncodingException {

		if( encoding == null )
			return new InputStreamReader( istr );
		else
			return new InputStreamReader( istr, encoding );

	}
}
