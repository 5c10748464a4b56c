/*
 * Fetches the master password from a fixed URL with HTTP basic authentication in the background,
 * behind a spinner dialog. doInBackground stores the body in globals.NET_MASTER_PASS and returns
 * it; the body is an empty string after a non-2xx status or any exception. onPostExecute then
 * dismisses the dialog and passes the result to the callback set by setOnCallBack. Cancelling the
 * dialog shows a toast and ends the whole process with System.exit(1).
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncTaskPassCheack extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {
    protected String PASS = "";
    private CallBackTask callbacktask;
    public ProgressDialog m_ProgressDialog;
    private Activity mainActivity;
    Globals globals;
    
	public static class CallBackTask{
		public void CallBack(String result){
		}
		public void CallProgress(Integer progress){
		};
	}

	public AsyncTaskPassCheack(Activity activity){
        mainActivity = activity;
        globals= (Globals)mainActivity.getApplication();
	}


	public void setOnCallBack(CallBackTask _cbj){
		callbacktask = _cbj;
	}


	/**
	 * Shows a message with a single OK button; a null title gets the default master-password
	 * title.
	 */
	public void MainDialog(String item,String title){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
		alertDialog.setTitle(title == null ? "マスターパスワードチェック" : title);
		alertDialog.setMessage(item);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
			}
		});
		alertDialog.create();
		alertDialog.show();
	}

    @Override
    protected String doInBackground(String... url) {
    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	String html ="";
    	HttpGet request = new HttpGet(globals.PASS_URL);
    	UsernamePasswordCredentials uc = new UsernamePasswordCredentials(globals.BASIC_ID, globals.BASIC_PASS);
    	// The credentials apply only to the host and port of PASS_URL; a URL without a port gives
    	// -1, which HttpClient treats as any port.
    	AuthScope as = new AuthScope(request.getURI().getHost(),request.getURI().getPort());
    	httpClient.getCredentialsProvider().setCredentials(as, uc);

    	try{
    		HttpResponse httpResponse = httpClient.execute(request);
    		if (httpResponse.getHeaders("Content-Encoding").length > 0 && "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())){
    			html = globals.gzip_string(httpResponse,"SJIS");
    		}else{
    			html = EntityUtils.toString(httpResponse.getEntity(),"SJIS");
    		}
    		// The status is checked after the body is read, and anything outside 200 to 299
    		// replaces the body with an empty string.
    		int statusCode = httpResponse.getStatusLine().getStatusCode();
    		if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES){
    			html = "";
    		}
    	}catch(Exception e ){
    		e.printStackTrace();
    	}
    	try{
    		// Waits three seconds before returning whatever the request produced.
    		Thread.sleep(3000);//msec
    	}catch(InterruptedException ie){
    		ie.printStackTrace();
    	}


		// Shared with the rest of the app through Globals; it is empty when the request failed.
		globals.NET_MASTER_PASS = html;
    	return html;
    }
		
    @Override
    protected void onPreExecute() {
	    m_ProgressDialog = new ProgressDialog(mainActivity);
	    m_ProgressDialog.setTitle("Please wait");
	    m_ProgressDialog.setMessage("マスターパスワードをチェックしています...");
	    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    m_ProgressDialog.setCancelable(true);
	    m_ProgressDialog.setOnCancelListener(this);
	    m_ProgressDialog.show();

	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    
	    if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
	        m_ProgressDialog.dismiss();
	    }
	    //APIコールバック
	    callbacktask.CallBack(result);
	    callbacktask = null;
  }	

	@Override
	public void onCancel(DialogInterface dialog) {
	    super.onCancelled();
	    // cancel AsyncTask
	    cancel(true);
	    Toast toast = Toast.makeText(mainActivity.getApplicationContext(), "パスワードのチェックをしてください",Toast.LENGTH_LONG );
	    toast.show();
	    System.exit(1);
	    if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
	    	m_ProgressDialog.dismiss();
	    }
	}
	
}
