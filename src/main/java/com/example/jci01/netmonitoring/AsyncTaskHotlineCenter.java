/*
 * Sends a report form in a background task and shows the outcome. doInBackground posts the HL_
 * fields from Globals to globals.HotlineCenter and reads the reply's reference number and time
 * into globals.HL_S_NUM and HL_S_TIME. onPostExecute then shows an error dialog if either field is
 * empty, or otherwise a completion dialog whose OK button calls CallBack. A spinner with a Cancel
 * button is shown while the request runs, and cancelling goes to onCancel.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

//通報

public class AsyncTaskHotlineCenter extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener 
{
	/**
	 * Application object holding the form values, the target URLs and the result fields that are
	 * shared with the caller.
	 */
	Globals globals;

	/**
	 * Hooks with empty bodies; only CallBack is invoked, and only when the user confirms the
	 * success dialog.
	 */
	public static class CallBackTask 
	{
		public void CallProgress(final Integer _pro) 
		{
		}
		
		public void CallBack(final String _str) 
		{
		}
	}
	
	public ProgressDialog m_ProgressDialog;
	private Activity mainActivity;
	private CallBackTask callbacktask;

	public AsyncTaskHotlineCenter( Activity _cActivity )
	{
		this.mainActivity = _cActivity;
		globals       = (Globals)_cActivity.getApplication();
	}

	/**
	 * Must be set before the user can press OK on the success dialog, because that button calls
	 * CallBack without a null check.
	 */
	public void setOnCallBack( CallBackTask _cbj ) 
	{
		callbacktask = _cbj;
	}

	/**
	 * Shows a plain message dialog whose OK button only closes it; a null title is replaced with a
	 * default.
	 */
	public void MainDialog(final String _s,final String _title) 
	{

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);

		alertDialog.setTitle( (_title == null) ? "タイトル" : _title );

		alertDialog.setMessage(_s);

		// YES
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});

		// Alert Dialog を作成して表示
		alertDialog.create();
		alertDialog.show(); 
	}
	
	@Override
	protected String doInBackground(String... url) 
	{
		HttpPost httpPost;
		HttpResponse response;
		
		String html;
		String msg = null;

		// コントロール
		HttpClient httpClient = new DefaultHttpClient();

		// Any IOException returns null at once, and no reply is parsed.
		try 
		{
		
			// メソッド設定
			httpPost = new HttpPost(globals.HotlineCenter);
			// The request carries the app's User-Agent, with globals.HotlineCenterReferer as the
			// Referer.
			httpPost.setHeader("User-Agent", globals.User_Agent);
			httpPost.addHeader("Referer", globals.HotlineCenterReferer);
			
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			// Sends eight fields; where and contact_select are fixed at other_type and
			// contact_email.
			urlParameters.add(new BasicNameValuePair("category", globals.HL_Category));
			urlParameters.add(new BasicNameValuePair("website_url", globals.HL_URL ));
			urlParameters.add(new BasicNameValuePair("where", "other_type"));
			urlParameters.add(new BasicNameValuePair("website_desc", globals.HL_Message ));
			urlParameters.add(new BasicNameValuePair("contact_select", "contact_email"));
			urlParameters.add(new BasicNameValuePair("contact_emailaddress", globals.HL_MAIL ));
			urlParameters.add(new BasicNameValuePair("contact_name", globals.HL_NAME ));
			urlParameters.add(new BasicNameValuePair("contact_organisation", globals.HL_Belong )); 
			
			// The form is sent in EUC-JP, the charset of the site's pages.
			httpPost.setEntity(new UrlEncodedFormEntity(urlParameters, "EUC-JP"));

			// ページ取得
			response = httpClient.execute(httpPost);
			
			// The reply page is decoded as EUC-JP, the same charset used for the form.
			html = EntityUtils.toString(response.getEntity(), "EUC-JP");
			
		} 
		catch (IOException e1) { return msg; }
		
		// 通報番号
		globals.HL_S_NUM = globals.PattenOrg(html, "<font size=\"4\" color=\"red\"><b>([0-9-]+)");
		
		// 通報時刻 
		globals.HL_S_TIME = globals.PattenOrg(html, "通報時刻</font></td><td><font size=\"4\">([^<]+)");
		
		// An empty string marks that a reply was parsed; onPostExecute judges success from the two
		// parsed globals, not from this value.
		return "";
	}

	@Override
	protected void onPreExecute() 
	{

		// 接続中タイトル・メッセージの設定
		m_ProgressDialog =new ProgressDialog(mainActivity);
		m_ProgressDialog.setTitle("Please wait");
		m_ProgressDialog.setMessage("送信中...");
		// Spinner style, since this task never publishes progress.
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setOnCancelListener(this);
		// The Cancel button cancels the dialog, which goes to onCancel.
		m_ProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}); // Cancel Button
		m_ProgressDialog.show(); // ProgressDialog
	}

	@Override
	protected void onPostExecute(String _result) 
	{
		super.onPostExecute(_result);
		
		if ( m_ProgressDialog != null  &&  m_ProgressDialog.isShowing() )  // プログレスダイアログの消去
		{
			m_ProgressDialog.dismiss(); 
		}

		// Either field being empty counts as a failure, such as when the reply lacks the expected
		// markup.
		if ( globals.HL_S_NUM.equals("")  ||  globals.HL_S_TIME.equals("") )
		{
			MainDialog("通報処理に失敗しました。\nインターネットへの接続状態をご確認ください\n\n繰り返しエラーになる場合は、ブラウザから直接通報してください",  "ERROR");
		}
		else
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);

			alertDialog.setTitle("- 通報完了 -");

			alertDialog.setMessage("正常に送信されました\n\n下記の参照番号を入力することにより、後日、処理結果を知ることができます\n\n"+
									  " 参照番号："+globals.HL_S_NUM+"\n 通報時刻："+globals.HL_S_TIME+"\n\nありがとうございました\n" );

			// YES
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// The caller is notified only after the user closes the success message, and
					// the reference is cleared after that one call.
					callbacktask.CallBack("");
					callbacktask = null;
				}
			});

			alertDialog.create();
			alertDialog.show(); 
		}
		return;
	}

	/**
	 * Requests cancellation with interruption, shows a toast and hides the spinner; AsyncTask then
	 * skips onPostExecute, so no result dialog appears.
	 */
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		super.onCancelled();
		cancel(true);
		Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました", Toast.LENGTH_LONG).show();
		
		if (  m_ProgressDialog != null  &&  m_ProgressDialog.isShowing() )  
		{
			m_ProgressDialog.dismiss(); 
		}
	}
}
