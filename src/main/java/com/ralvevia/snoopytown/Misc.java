/*
 * Static helpers for the game: one opens a URL in a viewing activity through the main activity,
 * the other posts a save-error id as a single form field to a fixed endpoint.
 */
package com.ralvevia.snoopytown;

import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Misc 
{
	public static void openWebPage(String url) 
	{
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    MainActivity.ACTIVITY_CONTEXT.startActivity(browserIntent);
	}
	
	public static void reportSaveError(String pogid)
	{
	    // execute runs synchronously on the calling thread, and protocol and IO exceptions are
	    // swallowed, so a failed report gives the caller no signal; the response is not read.
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost("https://docs.google.com/a/studio.example/forms/d/YOUR_FORM_ID/formResponse");
	    try
	    {                
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("entry_377102410", pogid));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        httpclient.execute(httppost);
	    }
	    catch (ClientProtocolException e) {}
	    catch (IOException e) {}
	}
}
