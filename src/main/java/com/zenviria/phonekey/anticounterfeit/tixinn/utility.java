/*
 * Static helpers for an Android client that turn bytes into hex text and back, check connectivity,
 * make blocking HTTP GET requests against a caller-supplied base URL, map pairs of two-character
 * codes to localized messages, pad numbers to 12 characters and show one-button dialogs. The
 * methods do not call one another, so each can be used on its own. getHexString and hexstr2byte
 * are inverses for even-length input, except that getHexString emits lowercase digits. The network
 * methods block the calling thread, and the dialog methods need a Context that can show windows,
 * so callers must run each on a suitable thread.
 */
package com.zenviria.phonekey.anticounterfeit.tixinn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Holds no instance state; all members are static, and the two public fields are mutable values
 * shared by every caller in the process.
 */
public class utility {
    public static String TK;
    public static String Language;
    
    /**
     * Returns an empty string for an empty array; a null array throws inside the try and yields
     * that exception's text instead of hex.
     */
    public static String getHexString(byte[] b) {
		String result = "";
		
		try {
			for (int i=0; i < b.length; i++) {
			  // Masking with 0xff removes sign extension, and adding 0x100 forces three hex digits
			  // before the leading "1" is dropped, so each byte gives exactly two lowercase
			  // digits: byte -1 becomes 0x1ff, "1ff", then "ff"; byte 10 becomes 0x10a, "10a",
			  // then "0a".
			  result += 
			  Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = e.toString();
		}
		
		return result;
	}
    
    // Reverses the byte order of a hex string (two characters per byte)
    public static String RearrangeData(String data)
    {
    	String tmp = "";
    	
    	// Walks backwards two characters at a time and appends each pair, so "A1B2C3" becomes
    	// "C3B2A1"; an empty string returns empty.
    	for(int i=data.length()-2; i>=0; i--,i--)
    	{
    		tmp += data.substring(i,i+2);
    	}
    	
    	return tmp;
    }
    
    public static byte[] hexstr2byte(String hex) 
	{
	    // Whitespace is stripped first, so "0A FF" and "0AFF" give the same two bytes.
	    String s = hex.replaceAll("\\s+","");
		// Integer division floors the length, so a trailing unpaired digit is ignored.
		byte bytes[] = new byte[s.length() / 2];
	    for (int i = 0; i < bytes.length; i++) {
	        // parseInt accepts either case and throws NumberFormatException on a non-hex pair; the
	        // byte cast wraps values above 127, so "ff" (255) is stored as -1.
	        bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
	    }
	    return bytes;
	}
	
	public static boolean isOnline(Context caContext) {
	    ConnectivityManager cm = (ConnectivityManager) caContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no network is active, which the null check below
	    // turns into false.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();

	    // Counts a network that is still connecting as online, so a true result does not promise
	    // that a request will succeed.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
    }
	
	/**
	 * Succeeds only if a connection can be opened within timeout milliseconds; the response is
	 * never read. Any exception, including a malformed URL, yields false.
	 */
	public static boolean isConnectedToServer(String url, int timeout) {
		boolean tmp = false;
	    try{
	        URL myUrl = new URL(url);
	        
	        android.util.Log.i("isConnectedToServer", url);
	        
	        URLConnection connection = myUrl.openConnection();
	        // Only the connect phase is bounded; no read timeout is set.
	        connection.setConnectTimeout(timeout);
	        connection.connect();
	        tmp = true;
	    } catch (Exception e) {
	    	android.util.Log.i("isConnectedToServer", e.toString());
	        tmp = false;
	    }
	    
	    return tmp;
	}
	
	// Builds a random 20-character hex string
	public static String getT1s(String UID)
	{
		String tmp = "";
		
        // Sixteen uppercase symbols with 20 draws give 80 random bits; SecureRandom gives
        // unpredictable output rather than a repeatable sequence.
        char[] constant={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		SecureRandom random = new SecureRandom();
		
		for(int i = 0; i < 20; i++)
		{
			tmp += constant[random.nextInt(constant.length)];
		}
		
		return tmp;
	}
	
	/**
	 * Returns the trimmed body on status 200, "\n(HTTP Status:500)" on 500, and an empty string on
	 * any other status or on an I/O or protocol failure. An empty result therefore does not tell
	 * the caller which of these happened.
	 */
	public static String getT1(String caurl,String UID,String BlockT1)
	{
		String tmp = "";
		
		// caurl is joined directly to the path, so it must end with "/"; UID and BlockT1 go into
		// the query string exactly as given.
		String uri = caurl + "u/t1.jsp?uid=" + UID + "&t1=" + BlockT1;
		android.util.Log.i("getT1", uri);
		
		// A new DefaultHttpClient is made per call. Because the request runs on the calling
		// thread, it must not be the Android main thread.
		HttpGet httpRequest = new HttpGet(uri);
		
		try { 
            //取得 HttpResponse 
		   HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
            //若狀態碼為 200 ok 
            if (httpResponse.getStatusLine().getStatusCode() == 200) { 
                    //取出回應字串 
            	String strResult = EntityUtils.toString(httpResponse.getEntity()); 
                
                // Trimming drops surrounding whitespace and newlines from the server's reply, so
                // callers can compare the text directly.
                tmp = strResult.trim();
            }
            else if(httpResponse.getStatusLine().getStatusCode() == 500)
            {
            	// The 500 body is read fully but discarded; only the fixed status text is
            	// returned.
            	EntityUtils.toString(httpResponse.getEntity());
            	tmp = "\n(HTTP Status:500)";
            }
     } catch (ClientProtocolException e) { 
            e.printStackTrace(); 
     } catch (IOException e) { 
            e.printStackTrace(); 
     } 		
		
		return tmp;
	}
	
	/**
	 * Same request and result rules as the three-argument overload, but without the t1 query
	 * parameter.
	 */
	public static String getT1(String caurl,String UID)
	{
		String tmp = "";
		
		String uri = caurl + "u/t1.jsp?uid=" + UID;
		android.util.Log.i("getT1", uri);
		
		HttpGet httpRequest = new HttpGet(uri);
		
		try { 
            //取得 HttpResponse 
		   HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
            //若狀態碼為 200 ok 
            if (httpResponse.getStatusLine().getStatusCode() == 200) { 
                    //取出回應字串 
            	String strResult = EntityUtils.toString(httpResponse.getEntity()); 
            	tmp = strResult.trim();
            }
            else if(httpResponse.getStatusLine().getStatusCode() == 500)
            {
            	EntityUtils.toString(httpResponse.getEntity());
            	tmp = "\n(HTTP Status:500)";
            }
     } catch (ClientProtocolException e) { 
            e.printStackTrace(); 
     } catch (IOException e) { 
            e.printStackTrace(); 
     } 		
		
		return tmp;
	}
	
	/**
	 * Reports the outcome as text: "ok" on 200, "(HTTP Status:500)" on 500 with no leading
	 * newline, unlike getT1, the exception's text on failure, and an empty string on any other
	 * status.
	 */
	public static String RVreturn(String uri,String UID)
	{
		String tmp = "";
		
		// The HttpGet constructor runs before the try, so a uri it rejects throws to the caller
		// instead of being returned as text.
		HttpGet httpRequest = new HttpGet(uri); 
		
		try { 
            //取得 HttpResponse 
		   HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
            //若狀態碼為 200 ok 
            if (httpResponse.getStatusLine().getStatusCode() == 200) { 
                    //取出回應字串 
            	EntityUtils.toString(httpResponse.getEntity()); 
            	// Only the status matters here; the 200 body is read and discarded.
            	tmp = "ok";
            }
            else if(httpResponse.getStatusLine().getStatusCode() == 500)
            {
            	EntityUtils.toString(httpResponse.getEntity());
            	tmp = "(HTTP Status:500)";
            }
     } catch (ClientProtocolException e) { 
            e.printStackTrace(); 
            tmp = e.toString();
     } catch (IOException e) { 
            e.printStackTrace(); 
            tmp = e.toString();
     } 		
		catch(Exception e)
		{
			e.printStackTrace(); 
            tmp = e.toString();
		}
		
		return tmp;
	}
	
	/**
	 * RequireCode picks a group, then ResponseCode picks a string resource within it; unknown
	 * combinations fall back to tagresp9999. Most messages get the combined code appended in
	 * brackets, e.g. "00"/"01" gives tagresp0001 + "(0001)", while a few, such as "00"/"00",
	 * return the bare string.
	 */
	public static String ResponseMSG(Context caContext,String RequireCode, String ResponseCode)
	{
		String msg = "";
		
		//Tag INFO
		if("00".equals(RequireCode))
		{
			if (ResponseCode.equals("00"))
			{
				msg = caContext.getString(R.string.tagresp0000);
			}
			else if (ResponseCode.equals("01"))
			{
				msg = caContext.getString(R.string.tagresp0001) + "(" + RequireCode + ResponseCode + ")";
			}
			else if (ResponseCode.equals("03"))
			{
				msg = caContext.getString(R.string.tagresp0003) + "(" + RequireCode + ResponseCode + ")";
			}
			else if (ResponseCode.equals("04"))
			{
				msg = caContext.getString(R.string.tagresp0004) + "(" + RequireCode + ResponseCode + ")";
			}
			else if (ResponseCode.equals("07"))
			{
				msg = caContext.getString(R.string.tagresp0007) + "(" + RequireCode + ResponseCode + ")";
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else if("01".equals(RequireCode))
		{
			if(ResponseCode.equals("00"))
			{
				msg = caContext.getString(R.string.tagresp0100);
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else if("02".equals(RequireCode))
		{
			if(ResponseCode.equals("00"))
			{
				msg = caContext.getString(R.string.tagresp0200);
			}
			else if(ResponseCode.equals("02"))
			{
				msg = caContext.getString(R.string.tagresp0202) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("04"))
			{
				msg = caContext.getString(R.string.tagresp0204) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("05"))
			{
				msg = caContext.getString(R.string.tagresp0205) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("06"))
			{
				msg = caContext.getString(R.string.tagresp0206) + "(" + RequireCode + ResponseCode + ")";
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else if("11".equals(RequireCode))
		{
			if(ResponseCode.equals("00"))
			{
				msg = caContext.getString(R.string.tagresp1100) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("11"))
			{
				msg = caContext.getString(R.string.tagresp1111) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("12"))
			{
				msg = caContext.getString(R.string.tagresp1112) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("13"))
			{
				msg = caContext.getString(R.string.tagresp1113) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("14"))
			{
				msg = caContext.getString(R.string.tagresp1114) + "(" + RequireCode + ResponseCode + ")";
			}	
			else if(ResponseCode.equals("15"))
			{
				msg = caContext.getString(R.string.tagresp1115) + "(" + RequireCode + ResponseCode + ")";
			}	
			else if(ResponseCode.equals("16"))
			{
				msg = caContext.getString(R.string.tagresp1116) + "(" + RequireCode + ResponseCode + ")";
			}	
			else if(ResponseCode.equals("17"))
			{
				msg = caContext.getString(R.string.tagresp1117) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1a"))
			{
				msg = caContext.getString(R.string.tagresp111a) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1b"))
			{
				msg = caContext.getString(R.string.tagresp111b) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1c"))
			{
				msg = caContext.getString(R.string.tagresp111c) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1e"))
			{
				msg = caContext.getString(R.string.tagresp111e) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("20"))
			{
				msg = caContext.getString(R.string.tagresp1120) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1f"))
			{
				msg = caContext.getString(R.string.tagresp111f) + "(" + RequireCode + ResponseCode + ")";
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else if("12".equals(RequireCode))
		{
			if(ResponseCode.equals("10"))
			{
				msg = caContext.getString(R.string.tagresp1210);
			}
			else if(ResponseCode.equals("11"))
			{
				// Groups "12", "17", "19" and "45" reuse resources named after other groups, so
				// editing one of those strings changes messages in several groups.
				msg = caContext.getString(R.string.tagresp1111) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("19"))
			{
				msg = caContext.getString(R.string.tagresp1219) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1e"))
			{
				msg = caContext.getString(R.string.tagresp111e) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1f"))
			{
				msg = caContext.getString(R.string.tagresp111f) + "(" + RequireCode + ResponseCode + ")";
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else if("16".equals(RequireCode))
		{
			if(ResponseCode.equals("10"))
			{
				msg = caContext.getString(R.string.tagresp1610);
			}
			else if(ResponseCode.equals("11"))
			{
				msg = caContext.getString(R.string.tagresp1611) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("19"))
			{
				msg = caContext.getString(R.string.tagresp1619) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1d"))
			{
				msg = caContext.getString(R.string.tagresp161d) + "(" + RequireCode + ResponseCode + ")";
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else if("17".equals(RequireCode))
		{
			if(ResponseCode.equals("11"))
			{
				msg = caContext.getString(R.string.tagresp1111) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("00"))
			{
				msg = caContext.getString(R.string.tagresp1700) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("14"))
			{
				msg = caContext.getString(R.string.tagresp1114) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("15"))
			{
				msg = caContext.getString(R.string.tagresp1115) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("16"))
			{
				msg = caContext.getString(R.string.tagresp1116) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("17"))
			{
				msg = caContext.getString(R.string.tagresp1117) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1a"))
			{
				msg = caContext.getString(R.string.tagresp111a) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1b"))
			{
				msg = caContext.getString(R.string.tagresp111b) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1c"))
			{
				msg = caContext.getString(R.string.tagresp111c) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1e"))
			{
				msg = caContext.getString(R.string.tagresp111e) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("20"))
			{
				msg = caContext.getString(R.string.tagresp1120) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1f"))
			{
				msg = caContext.getString(R.string.tagresp111f) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("21"))
			{
				msg = caContext.getString(R.string.tagresp1721);
			}
			else if(ResponseCode.equals("22"))
			{
				msg = caContext.getString(R.string.tagresp1822);
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else if("19".equals(RequireCode))
		{
			if(ResponseCode.equals("10"))
			{
				msg = caContext.getString(R.string.tagresp1910);
			}
			else if(ResponseCode.equals("11"))
			{
				msg = caContext.getString(R.string.tagresp1111) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("19"))
			{
				msg = caContext.getString(R.string.tagresp1219) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1e"))
			{
				msg = caContext.getString(R.string.tagresp111e) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("1f"))
			{
				msg = caContext.getString(R.string.tagresp111f) + "(" + RequireCode + ResponseCode + ")";
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else if("45".equals(RequireCode))
		{
			if(ResponseCode.equals("10"))
			{
				msg = caContext.getString(R.string.tagresp4510);
			}
			else if(ResponseCode.equals("11"))
			{
				msg = caContext.getString(R.string.tagresp1111) + "(" + RequireCode + ResponseCode + ")";
			}
			else if(ResponseCode.equals("19"))
			{
				msg = caContext.getString(R.string.tagresp1619) + "(" + RequireCode + ResponseCode + ")";
			}
			else
			{
				msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
			}
		}
		else
		{
			// An unknown RequireCode still shows both codes, and a null ResponseCode appears as
			// "null" in the brackets.
			msg = caContext.getString(R.string.tagresp9999) + "(" + RequireCode + ResponseCode + ")";
		}
		return msg;
	}
	
	// Left-pads with zeros or keeps the last 12 characters
	public static String PhoneNoFormat(String Data)
	{
		String PhoneN = "";
		
		if(Data.length() < 12)
		{
			// The bound is read from Data, which does not change inside the loop, so it appends
			// exactly 12 minus the input length zeros.
			for(int i=0;i < (12 - Data.length());i++)
			{
				PhoneN += "0";
			}
			
			PhoneN += Data;
		}
		else
			PhoneN = Data.substring(Data.length() - 12);

		return PhoneN;
	}
	
	/**
	 * Shows a dialog with a single button labelled from R.string.BTNok. Its empty listener adds no
	 * work, so pressing the button only closes the dialog.
	 */
	public static void alert(Context context, String Title,String Message)
	{
		// The context must be able to host a window, such as an Activity, and show() must run on
		// the UI thread.
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);     //建立訊息視窗  
        MyAlertDialog.setTitle(Title);    //設定視窗標題  
        MyAlertDialog.setMessage(Message);
        
        MyAlertDialog.setPositiveButton(context.getString(R.string.BTNok),new DialogInterface.OnClickListener()
        {                 
        public void onClick(DialogInterface dialoginterface, int i)    
		{                     
           
		}            
        });
        //顯示出該視窗
        MyAlertDialog.show();//顯示訊息視窗 	
	}
	
	/**
	 * Same as the three-argument alert, except that the caller supplies the button label.
	 */
	public static void alert(Context context, String Title,String Message, String BtnText)
	{
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);     //建立訊息視窗  
        MyAlertDialog.setTitle(Title);    //設定視窗標題  
        MyAlertDialog.setMessage(Message);
        
        MyAlertDialog.setPositiveButton(BtnText,new DialogInterface.OnClickListener()
        {                 
        public void onClick(DialogInterface dialoginterface, int i)    
		{                     
           
		}            
        });
        //顯示出該視窗
        MyAlertDialog.show();//顯示訊息視窗 	
	}
	
	/**
	 * matches() checks the whole input, so this accepts only strings of exactly 16 hex digits in
	 * either case, e.g. "0123456789abcdef" but not 15 or 17 digits. A null input throws.
	 */
	public static boolean HexValidator(String hex) {
		String HEX_PATTERN = "([A-Fa-f0-9]{16})$";
	    // The pattern is compiled again on every call because nothing caches it.
	    Pattern pattern = Pattern.compile(HEX_PATTERN);
	    Matcher matcher = pattern.matcher(hex);
	    return matcher.matches();
	}
	
	 
}
