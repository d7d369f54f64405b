/*
 * Runs a cookie-based HTTP session against a remote training-log site: the constructor picks a
 * proxy once, then each public request method builds a URL from a fixed base plus the user's pid,
 * opens a connection through that proxy, attaches the stored cookies and keeps the response reader
 * in a field for getInputStreamReader(). setUserData must supply the pid and the two cookie values
 * before any request, because every request puts them in its URL or Cookie header. Only login()
 * reads Set-Cookie headers, so a session id is sent on later requests only after login() has run.
 * getTrainingId parses the returned HTML with an inner parser callback whose small state machine
 * picks the highest training id on the page.
 */
package telrenor.jcyclinglog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class Wielertoerist {

	/**
	 * The URL and connection of the most recent request; each request method overwrites both.
	 */
	private URL url;
	private URLConnection conn;
	/**
	 * Writer for POST bodies, closed before the response is read.
	 */
	private OutputStreamWriter osw;
	/**
	 * Reader over the body of the most recent response; left unread for the caller except in
	 * getTrainingId, which consumes and closes it.
	 */
	private InputStreamReader isr;
	/**
	 * Chosen once by setProxy and passed to every openConnection call.
	 */
	private Proxy proxy;
	private String user; //The visual user name
	/**
	 * Set only through setUserData; string concatenation turns a null pid into the literal text
	 * "null" in request URLs and headers.
	 */
	private Integer userPid;
	private String userCookieWt;
	private String userWielertoeristData;
	
    // constants
	private static final String WT = "http://www.wielertoerist.be/";
	/**
	 * Request endpoints; the modus query parameter selects the action, and the request methods
	 * append &pid and, where needed, &tid.
	 */
	private static final String LOGIN = "http://www.wielertoerist.be/website/index.php";
	private static final String TRAININGSLOG = "http://www.wielertoerist.be/website/trainingslogexportexcel.php";
	private static final String LOGOUT = "http://www.wielertoerist.be/website/index.php?pag=inloggen&modus=delete";
	private static final String ADDTRAINING = "http://www.wielertoerist.be/website/index.php?pag=leden_pagina&spag=trainingslog&modus=add";
	private static final String UPDATETRAINING = "http://www.wielertoerist.be/website/index.php?pag=leden_pagina&spag=trainingslog&modus=update";
	private static final String GETTRAINING = "http://www.wielertoerist.be/website/index.php?pag=leden_pagina&spag=trainingslog&modus=view";
	private static final String DELETETRAINING = "http://www.wielertoerist.be/website/index.php?pag=leden_pagina&spag=trainingslog&modus=delete";
    private static final String SET_COOKIE = "Set-Cookie";
    private static final String COOKIE_VALUE_DELIMITER = ";";
    private static final String SET_COOKIE_SEPARATOR="; ";
    private static final String COOKIE = "Cookie";
    private static final String COOKIE_WT = "cookie_wt";
    /**
     * Sent as a literal name=value pair at the head of every Cookie header built by setCookies.
     */
    private static final String COOKIE_TRAININGSWEERGAVE = "trainingslogdisplay=dagweergave";
    private static final String WIELERTOERIST_DATA = "wielertoerist_data";
    private static final String SESSION_COOKIE_NAME = "PHPSESSID";
    private static final String REFERER = "Referer";
    /**
     * setReferer appends &pid to this base.
     */
    private static final String REFERER_URL = "http://www.wielertoerist.be/website/index.php?pag=leden_pagina&spag=trainingslog&modus=viewer";
    private static final char NAME_VALUE_SEPARATOR = '=';
    //storage for next request, null until a session cookie was received
	private String sessionId = null;
    
    private DateFormat dateFormat;
    
    
    /**
     * If setProxy throws, the exception is only printed and proxy stays null.
     */
    public Wielertoerist(String userName) {

    	try {
    		user = userName;
    		
    		this.setProxy();
    		isr = null;
    		osw = null;
    	} catch (Exception e) {
    		System.out.println(e);    		
    	}
    }
    
    /**
     * setUserData casts these arguments, so pid must be an Integer and the other two Strings or
     * null, or a ClassCastException is thrown.
     */
    public Wielertoerist(String userName, Object pid, Object cookieWt,  Object wielertoeristData) {
    	this(userName);
    	this.setUserData(pid, cookieWt, wielertoeristData);
    }
    
	/**
	 * Setting the property lets the default ProxySelector use the operating system's proxy
	 * settings; the first proxy it returns for the site root is kept, and an empty list falls back
	 * to NO_PROXY.
	 */
	private void setProxy() throws URISyntaxException {
    	
    	System.setProperty ( "java.net.useSystemProxies" , "true" );

    	List l = ProxySelector.getDefault ().select (new URI(WT));
    	if (l.size()>=1){
    	    Iterator iter = l.iterator ();
    	    proxy = (Proxy)iter.next();
    	    System.out.println("proxy hostname : " + proxy.type());
    	    InetSocketAddress addr = (InetSocketAddress)proxy.address();
    	    // A DIRECT entry has no address, so null here means the connection goes straight to
    	    // the site.
    	    if(addr == null) {
    	        System.out.println("No Proxy");
    	    } else {
    	        System.out.println("proxy hostname : " + addr.getHostName());
    	        System.out.println("proxy port : " + addr.getPort());
    	    }
    	}
    	else
    		proxy = Proxy.NO_PROXY;
    }

	/*
     * Request the TrainingLog export; the response is available through getInputStreamReader()
     */
    public void getTrainingLog() throws Exception{
    	
		// Sends the cookies and a Referer; the response is not read here but kept in isr.
		url = new URL(TRAININGSLOG);
		conn = url.openConnection(proxy);
		this.setCookies(conn);
		this.setReferer(conn);
		conn.connect();
		isr = new InputStreamReader(conn.getInputStream());
    }
    
    /**
     * Sends a GET with the current cookies and reads no body; its only result is the session id
     * taken from the response headers.
     */
    public void login() throws Exception
    {
		url = new URL(LOGIN);
		conn = url.openConnection(proxy);
		this.setCookies(conn);
		conn.connect();
		// Must follow connect(), since the Set-Cookie headers exist only once the response has
		// arrived.
		this.getSessionIdCookie(conn);
    }
    
    /**
     * Posts a form-encoded training entry; request properties and setDoOutput must be set before
     * getOutputStream(), because opening the output stream connects, and a connected URLConnection
     * accepts no more request properties.
     */
    public void addTraining(Object day,Object month, Object year, Object type, Object hour, Object minute, Object second, Object distance, Object heart_rate, Object elevation, Object feeling, Object comment) throws Exception {
    	
		String addTrainingUrl = ADDTRAINING + "&pid=" + userPid;
    	url = new URL (addTrainingUrl ); 
   		conn =  url.openConnection(proxy); 
   		conn.setDoOutput(true);
   		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
   		this.setCookies(conn);
   		conn.setRequestProperty(REFERER, addTrainingUrl);
   		osw = new OutputStreamWriter(conn.getOutputStream());

		String data;
		
		// Each pair is name=value with both sides URL-encoded as UTF-8, so "start_date[d]" is sent
		// as "start_date%5Bd%5D" and day 7 as "7"; pairs are joined with "&".
		data = URLEncoder.encode("start_date[d]", "UTF-8") + "=" + URLEncoder.encode(day.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("start_date[F]", "UTF-8") + "=" + URLEncoder.encode(month.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("start_date[Y]", "UTF-8") + "=" + URLEncoder.encode(year.toString(), "UTF-8");
		// The sport field is always sent as "1".
		data += "&" + URLEncoder.encode("sport", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
		data += "&" + URLEncoder.encode("training", "UTF-8") + "=" + URLEncoder.encode(type.toString(), "UTF-8");
		// A null comment still sends the field with an empty value; a non-null comment must be a
		// String because of the cast.
		if (comment==null)
			data += "&" + URLEncoder.encode("train_commentaar", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
		else
			data += "&" + URLEncoder.encode("train_commentaar", "UTF-8") + "=" + URLEncoder.encode((String) comment, "UTF-8");
		data += "&" + URLEncoder.encode("train_uur", "UTF-8") + "=" + URLEncoder.encode(hour.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("train_min", "UTF-8") + "=" + URLEncoder.encode(minute.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("train_sec", "UTF-8") + "=" + URLEncoder.encode(second.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("train_afstand", "UTF-8") + "=" + URLEncoder.encode(distance.toString(), "UTF-8");
		// Null heart rate and elevation are sent as empty values rather than left out.
		if (heart_rate == null)
			data += "&" + URLEncoder.encode("train_hartslag", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
		else
			data += "&" + URLEncoder.encode("train_hartslag", "UTF-8") + "=" + URLEncoder.encode(heart_rate.toString(), "UTF-8");
		if (elevation == null)
			data += "&" + URLEncoder.encode("hoogtemeters", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
		else
			data += "&" + URLEncoder.encode("hoogtemeters", "UTF-8") + "=" + URLEncoder.encode(elevation.toString(), "UTF-8");
		// Unlike the other optional fields, a null feeling leaves train_gevoel out of the body
		// entirely.
		if (feeling==null)
		{
			/*
			 * Do nothing...
			 */
		}
		else
		{
			data += "&" + URLEncoder.encode("train_gevoel", "UTF-8") + "=" + URLEncoder.encode((String) feeling, "UTF-8");
		}
		// Prints the full encoded body to standard output.
		System.out.println(data);
		osw.write(data);
		osw.flush();
		osw.close();
		// getOutputStream has already opened the connection, so this connect() call is ignored;
		// getInputStream completes the exchange and its reader is kept in isr.
		conn.connect();
		isr = new InputStreamReader(conn.getInputStream());
    }

    /**
     * Builds the same form body as addTraining, but the URL carries tid as well as pid, and no
     * Referer header is set.
     */
    public void updateTraining(Object tid, Object day,Object month, Object year, Object type, Object hour, Object minute, Object second, Object distance, Object heart_rate, Object elevation, Object feeling, Object comment) throws Exception {
    	
    	// tid is concatenated through its toString, without URL-encoding.
    	String updateTrainingUrl = UPDATETRAINING + "&tid=" + tid + "&pid=" + userPid; 
    	url = new URL (updateTrainingUrl ); 
   		conn =  url.openConnection(proxy); 
   		conn.setDoOutput(true);
   		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
   		this.setCookies(conn);
   		osw = new OutputStreamWriter(conn.getOutputStream());

		String data;
		
		data = URLEncoder.encode("start_date[d]", "UTF-8") + "=" + URLEncoder.encode(day.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("start_date[F]", "UTF-8") + "=" + URLEncoder.encode(month.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("start_date[Y]", "UTF-8") + "=" + URLEncoder.encode(year.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("sport", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
		data += "&" + URLEncoder.encode("training", "UTF-8") + "=" + URLEncoder.encode(type.toString(), "UTF-8");
		if (comment==null)
			data += "&" + URLEncoder.encode("train_commentaar", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
		else
			data += "&" + URLEncoder.encode("train_commentaar", "UTF-8") + "=" + URLEncoder.encode((String) comment, "UTF-8");
		data += "&" + URLEncoder.encode("train_uur", "UTF-8") + "=" + URLEncoder.encode(hour.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("train_min", "UTF-8") + "=" + URLEncoder.encode(minute.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("train_sec", "UTF-8") + "=" + URLEncoder.encode(second.toString(), "UTF-8");
		data += "&" + URLEncoder.encode("train_afstand", "UTF-8") + "=" + URLEncoder.encode(distance.toString(), "UTF-8");
		if (heart_rate == null)
			data += "&" + URLEncoder.encode("train_hartslag", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
		else
			data += "&" + URLEncoder.encode("train_hartslag", "UTF-8") + "=" + URLEncoder.encode(heart_rate.toString(), "UTF-8");
		if (elevation == null)
			data += "&" + URLEncoder.encode("hoogtemeters", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
		else
			data += "&" + URLEncoder.encode("hoogtemeters", "UTF-8") + "=" + URLEncoder.encode(elevation.toString(), "UTF-8");
		if (feeling==null)
		{
			/*
			 * Do nothing...
			 */
		}
		else
		{
			data += "&" + URLEncoder.encode("train_gevoel", "UTF-8") + "=" + URLEncoder.encode((String) feeling, "UTF-8");
		}
		System.out.println(data);
		osw.write(data);
		osw.flush();
		osw.close();
		conn.connect();
		isr = new InputStreamReader(conn.getInputStream());
    }

    public String getUser()
    {
    	return user;
    }
    
    public Integer getUserPid()
    {
    	return userPid;
    }
    
    /**
     * Prints each previous value before replacing it; the casts throw ClassCastException for
     * arguments of the wrong type.
     */
    public void setUserData(Object pid, Object cookieWt,  Object wielertoeristData)
    {
    	System.out.println(userPid);
    	userPid = (Integer) pid;
    	System.out.println(userCookieWt);
    	userCookieWt = (String) cookieWt;
    	System.out.println(userWielertoeristData);
    	userWielertoeristData = (String) wielertoeristData ;
    	
    }
    
    /**
     * Fetches the view page for the given date and returns the largest training id found in it, or
     * 0 when no training row with a link in its eighth cell appears.
     */
    public Integer getTrainingId(Object date) throws Exception {
    	
    	// The date goes into the query through its toString, without URL-encoding.
    	String getTrainingUrl = GETTRAINING + "&pid=" + userPid + "&datum=" + date;
    	url = new URL (getTrainingUrl ); 
   		conn =  url.openConnection(proxy); 
   		this.setCookies(conn);
   		conn.connect();
		isr = new InputStreamReader(conn.getInputStream());
		BufferedReader br = new BufferedReader(isr);
		CallbackHandler callback = new CallbackHandler();
		// The final true tells the parser to ignore any charset declared in the HTML.
		new ParserDelegator().parse(br, callback, true);
		// Closing the BufferedReader also closes isr, so getInputStreamReader afterwards returns a
		// closed reader.
		br.close();
	    return callback.getTid();

    }
    
    /**
     * A plain GET carrying pid and tid; the response is left in isr.
     */
    public void deleteTraining(Object tid) throws Exception {
    	
    	String deleteTrainingUrl = DELETETRAINING + "&pid=" + userPid + "&tid=" + tid;
    	url = new URL (deleteTrainingUrl ); 
   		conn =  url.openConnection(proxy); 
   		this.setCookies(conn);
   		conn.connect();
		isr = new InputStreamReader(conn.getInputStream());
    }

    /**
     * Sends the same cookies and Referer as getTrainingLog; after this the kept sessionId is still
     * attached by setCookies.
     */
    public void logout() throws Exception {
		url = new URL(LOGOUT);
		conn = url.openConnection(proxy);
		this.setCookies(conn);
		this.setReferer(conn);
		conn.connect();
		isr = new InputStreamReader(conn.getInputStream());
    }

	/**
	 * Joins name=value pairs with "; "; with sessionId "abc" the header reads
	 * trainingslogdisplay=dagweergave; wielertoerist_data=<data>; cookie_wt=<wt>; PHPSESSID=abc,
	 * and without a session id the last pair is left out.
	 */
	private void setCookies(URLConnection conn) throws IOException
	{
		if (sessionId==null)
			conn.setRequestProperty(COOKIE, COOKIE_TRAININGSWEERGAVE + SET_COOKIE_SEPARATOR +WIELERTOERIST_DATA+ NAME_VALUE_SEPARATOR + userWielertoeristData +SET_COOKIE_SEPARATOR+ COOKIE_WT + NAME_VALUE_SEPARATOR + userCookieWt);
		else
			conn.setRequestProperty(COOKIE, COOKIE_TRAININGSWEERGAVE + SET_COOKIE_SEPARATOR +WIELERTOERIST_DATA+ NAME_VALUE_SEPARATOR + userWielertoeristData + SET_COOKIE_SEPARATOR + COOKIE_WT + NAME_VALUE_SEPARATOR + userCookieWt+ SET_COOKIE_SEPARATOR + SESSION_COOKIE_NAME + NAME_VALUE_SEPARATOR + sessionId);
	}
		
	private void setReferer(URLConnection conn) throws IOException
	{
		// The Referer is the viewer page with the user's pid appended.
		conn.setRequestProperty(REFERER, REFERER_URL + "&pid=" + userPid);
    }
	
	/**
	 * Gets session id cookie from the server's response.
	 *
	 * @param conn the url's connection
	 * @throws IOException
	 */
	private void getSessionIdCookie(URLConnection conn) throws IOException
	{
	    String headerName = null;
	    // Header index 0 holds the HTTP status line, whose key is null, so the scan starts at 1
	    // and stops at the first missing key; if several PHPSESSID cookies arrive, the last one
	    // wins.
	    for (int i=1; (headerName = conn.getHeaderFieldKey(i)) != null; i++)
	    {
	          if (headerName.equalsIgnoreCase(SET_COOKIE))
	          {
	              String cookies = conn.getHeaderField(i);
	              // Takes the value of the PHPSESSID cookie, up to the first ';' or the end, so
	              // "PHPSESSID=abc123; path=/" and "PHPSESSID=abc123" yield "abc123". Other cookies
	              // are passed over.
	              int end = cookies.indexOf(COOKIE_VALUE_DELIMITER);
	              if (cookies.startsWith(SESSION_COOKIE_NAME + NAME_VALUE_SEPARATOR))
	                  this.sessionId = cookies.substring(cookies.indexOf(NAME_VALUE_SEPARATOR)+1, end == -1 ? cookies.length() : end);
	          }
	    }
	  }

	/**
	 * Null until a request that opens a response reader has run.
	 */
	public InputStreamReader getInputStreamReader() throws IOException
	{
		return isr;
	}
    
	/**
	 * Walks the page as a state machine: NO_ENTRY becomes TABLE when a TR start tag directly
	 * follows a TABLE start tag, TABLE becomes TRAINING_HEADER when a text chunk is exactly
	 * "Trainingen", TRAINING_HEADER becomes TRAINING_ROW when a TR follows a P start tag, and any
	 * closing TABLE tag resets to NO_ENTRY.
	 */
	private class CallbackHandler extends HTMLEditorKit.ParserCallback {
		//html layout constants
		private static final short NO_ENTRY = 0;
	 	private static final short TABLE = 2;
	 	private static final short TRAINING_HEADER = 3;
	 	private static final short TRAINING_ROW = 4;
	 	//columns of a training row, these indices are not zero based!
	 	private static final short TYPE = 2;
	 	/**
	 	 * Column numbers count from 1, because column is reset to NO_ENTRY (0) and the first TD
	 	 * raises it to 1.
	 	 */
	 	private static final short TIME = 3;
	 	private static final short DISTANCE = 4;
	 	private static final short HEARTRATE = 5;
	 	private static final short FEELING = 6;
	 	//training id
	 	private static final short TID = 8;

		/**
		 * Only start tags update these two, so lastTag is the previous start tag even if end tags
		 * came between them.
		 */
		private HTML.Tag tag;
		private HTML.Tag lastTag;

		private String text;
		private String lastText;

		/**
		 * Starts at 0, which is NO_ENTRY.
		 */
		private short state;
		
		private int column;
		/**
		 * Highest training id seen so far; stays 0 if none is found.
		 */
		private int tid;
		private boolean trainingFound=false;

		public CallbackHandler() {
			
			tid = 0;
		}

		public void handleText(char[] data, int pos) {

			switch (state) {
			case TABLE:
				// The whole text chunk must equal "Trainingen"; text that only contains that word
				// does not move the state on.
				String string = new String(data);
				if (string.equals("Trainingen"))
				{
					System.out.println(data);
					state = TRAINING_HEADER;
				}
				break;
			case TRAINING_HEADER:
				break;
			// Cells 2 to 6 of a training row are only printed; nothing from them is stored.
			case TRAINING_ROW:
				switch(this.column)
				{
				case TYPE:
				case TIME:
				case DISTANCE:
				case HEARTRATE:
				case FEELING:
					System.out.println(data);
					break;
						
				}
				break;
			}
		}

		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			
			lastTag = tag;
			tag = t;
			// This test ignores the current state, so any new table restarts the search for the
			// header text.
			if (t==HTML.Tag.TR && lastTag==HTML.Tag.TABLE)
			{
				state = TABLE;
			}
			else if (t==HTML.Tag.TR && lastTag==HTML.Tag.P && state == TRAINING_HEADER)
			{
				state = TRAINING_ROW;
				column = NO_ENTRY;
			}
			if (t==HTML.Tag.TD && state == TRAINING_ROW)
			{
				column++;
			}
			// The id link must be the first start tag inside the eighth cell, because lastTag has
			// to be that cell's TD.
			if (t==HTML.Tag.A && lastTag==HTML.Tag.TD && state == TRAINING_ROW && this.column==TID)
			{
				String string = (String) a.getAttribute(HTML.Attribute.HREF);
				// The id is the text after the last '=' in the href, so "...&tid=4711" gives 4711;
				// only a larger id replaces the current one.
				String[] split = string.split("=");
				int newTid = Integer.parseInt(split[split.length-1]);
				if (newTid > tid)
					tid = newTid;
				System.out.println(tid);
			}
		}

		public void handleEndTag(HTML.Tag t, int pos) {
			
			// Resetting on </tr> makes the next row's first TD column 1 again while the state
			// stays TRAINING_ROW.
			if (t==HTML.Tag.TR)
			{
				column = NO_ENTRY;
			}
			if (t==HTML.Tag.TABLE)
			{
				state = NO_ENTRY;
			}
		}
		
		public int getTid()
		{
			return tid;
		}
			
	}
	
	/**
	 * Runs a sample sequence: the database adapter gets this object before login() so the cookie
	 * values exist when the first request is made, and logout() runs after the upload; any
	 * exception is printed and ends the sequence.
	 */
	public static void main(String[] args) {

		try {

	    	JDBCAdapter dataBase = new JDBCAdapter("jdbc:mysql://localhost:3306/test", "com.mysql.jdbc.Driver", "test", "test");
			Wielertoerist wt = new Wielertoerist("demo rider");
			System.out.println("Set User Data");
			dataBase.setUserData(wt);
			System.out.println("Login");
			wt.login();
			System.out.println("Upload Training");
			dataBase.uploadTraining(wt);
			System.out.println("Logout");
			wt.logout();
			dataBase.close();
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
}
