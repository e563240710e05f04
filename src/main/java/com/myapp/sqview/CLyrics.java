/*
 * Shows a page in a WebView with JavaScript enabled. The caller passes an address in the "para1"
 * extra. When that text is empty, the page is instead built from the app's raw "sqview" resource,
 * which GetSqViewFile reads into one string and hands to the WebView as UTF-8 HTML.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CLyrics extends Activity {
	WebView mWebView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyrics);

        String para1 = this.getIntent().getExtras().getString("para1");

        mWebView = (WebView) findViewById(R.id.webView1);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // An empty para1 selects the bundled page, so callers must still pass the extra, even as
        // "".
        if (para1.length() > 0) {
                // load online by using URL
                mWebView.loadUrl(para1);
        } else {
                // load offline
        	mWebView.loadData(GetSqViewFile(),"text/html", "utf-8");
        }
        

    }
    
String GetSqViewFile()
{
	// Returned as is when reading fails before any text is read.
	String foo = "File missing!";
	try {
        InputStream is = getResources().openRawResource(R.raw.sqview);

        if (is != null) {
          InputStreamReader isr = new InputStreamReader(is);
                  BufferedReader reader = new BufferedReader(isr);
                  foo = "";
                  
                  String line = "";

                  while ((line = reader.readLine()) != null) {
                          // Lines are joined without line breaks, so the HTML must not depend on
                          // them.
                          foo += line;
                  }
                  is.close();
        }
        
        return foo;

} catch (FileNotFoundException e) {
} catch (IOException e) {
        e.printStackTrace();
}	
return foo;

}

    
}
