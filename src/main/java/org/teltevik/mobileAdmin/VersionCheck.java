/*
 * Background task that posts an empty request to CommonAdmin.versionChkUrl and reads the whole
 * reply as UTF-8 text. It returns "Y" when that number is greater than CommonAdmin.MyAppVersion,
 * and "" otherwise.
 */
package org.teltevik.mobileAdmin;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class VersionCheck extends AsyncTask<String, Void, String> {
	
	public String Pwd = "";
	public String PostUrl = "";

    @Override
    protected String doInBackground(String... arg) {
    	String ChkYn = "";

		CloseableHttpClient client = null;

		try {
			client = HttpClients.createDefault();
			HttpPost httpPost = new HttpPost(CommonAdmin.versionChkUrl);
			CloseableHttpResponse response = client.execute(httpPost);

			InputStream content = response.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks, so the lines are joined with nothing between them before
			// trimming.
			while((line = buffer.readLine()) != null) {
				sb.append(line);
			}
			content.close();

   			String version = sb.toString().trim();
   			Log.v("App Version", version);
   			// For example, a reply of "12" with MyAppVersion 11 gives "Y", while "11" or a
   			// non-numeric reply (caught below) gives "".
   			if ( version != null && Integer.parseInt(version)>CommonAdmin.MyAppVersion ) {
   				ChkYn="Y";
   			}

    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the connection on success and on failure; a failed
				// close is rethrown unchecked.
				client.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

    	return ChkYn;
    }
}
