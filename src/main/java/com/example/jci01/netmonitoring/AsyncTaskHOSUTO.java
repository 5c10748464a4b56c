/*
 * Searches a bulletin board for new responses that match the user's keywords, as a background task
 * with a progress dialog. doInBackground gets the current thread list from GetSubList and compares
 * it with the saved list in SubjectComp to find threads whose response count changed. It then
 * downloads each changed thread page by page and tests every response with globals.MainKeySeach.
 * After the search the saved list file is rewritten as the next baseline; when resume is on and
 * threads were left unsearched, ResumCeack updates only the searched counts. One HttpClient serves
 * both fetch paths, and the report reaches the caller through CallBackTask in onPostExecute.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncTaskHOSUTO extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener
{
	/**
	 * Application object holding the settings, URLs, file paths, preferences editor and parsing
	 * helpers this task calls.
	 */
	Globals globals;

	/**
	 * Hooks with empty bodies; callers subclass this and override CallBack to receive the report
	 * text. CallProgress is not invoked anywhere in this class.
	 */
	public static class CallBackTask 
	{
		public void CallBack(String _str)
		{
		}

		public void CallProgress(final Integer _pro) 
		{
		}
	}

	/**
	 * MAX_RES_GET caps the responses read per changed thread and sets the backlog given to threads
	 * missing from the saved list; MAX_SUB_PAGE and MAX_RES_PAGE bound the list pages and thread
	 * pages fetched.
	 */
	private int MAX_RES_GET      = 100 ;			// 最大表示レス数
	private int MAX_SUB_PAGE     = 15 ;	  		// 一覧ページ読み込み
	private int MAX_RES_PAGE     = 20 ;	    	// レスページ読み込み

	/**
	 * Created once in the constructor and reused for every list and thread request this task
	 * makes.
	 */
	private HttpClient       httpClient;
	private HttpPost         httpPost;
	private HttpGet          httpGet;
	private HttpResponse     httpResponse;
	
	public ProgressDialog m_ProgressDialog;
	private Activity mainActivity;
	private CallBackTask callbacktask;  

	/**
	 * Casts the activity's Application to Globals, so the app must declare Globals as its
	 * application class.
	 */
	public AsyncTaskHOSUTO ( Activity _cActivity )
	{
		this.httpClient = new DefaultHttpClient();
		this.mainActivity = _cActivity;
		globals       = (Globals)_cActivity.getApplication();
	}

	/**
	 * Must be called before execute, because onPostExecute calls CallBack on this object without a
	 * null check.
	 */
	public void setOnCallBack( CallBackTask _cbj ) 
	{
		callbacktask = _cbj;
	}

	@Override
	protected void onPreExecute() 
	{

		// The bar runs from 0 to 100 and is fed by publishProgress in doInBackground through
		// onProgressUpdate.
		m_ProgressDialog =new ProgressDialog(mainActivity);

		m_ProgressDialog.setTitle("Please wait");
		m_ProgressDialog.setMessage("読み込み中...");
		
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_ProgressDialog.setMax(100);
		m_ProgressDialog.setProgress(0);
		
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setOnCancelListener(this);
		
		// The Cancel button cancels the dialog, which reaches onCancel below the same way a back
		// press does.
		m_ProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				}); 
		m_ProgressDialog.show(); 
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		m_ProgressDialog.setProgress(values[0]);
	}

	/**
	 * cancel(true) makes isCancelled true, which the thread loop in doInBackground checks before
	 * each thread; the user then gets a toast and the dialog is hidden.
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

	/**
	 * AsyncTask runs this only for a search that was not cancelled, so the last-search time,
	 * stored in epoch seconds, is saved only after a finished search.
	 */
	@Override
	protected void onPostExecute(String _result) 
	{

		super.onPostExecute(_result);
    	// 最終接続時間を更新
		globals.editor.putInt(globals.BBS_TIME_HOSUTO, (int) (System.currentTimeMillis() / 1000));
		globals.editor.commit();

		if ( m_ProgressDialog != null  &&  m_ProgressDialog.isShowing() )  // プログレスダイアログの消去
		{
			m_ProgressDialog.dismiss(); 
		}
		
		callbacktask.CallBack(_result); // 処理完了をコールバック
		// Drops the reference once the single result has been delivered.
		callbacktask = null;
	}

	@Override
	protected String doInBackground(String... url) 
	{
		StringBuilder ret_data   = new StringBuilder();
		// Start time in epoch seconds, subtracted at the end to report how long the search took.
		int time0   = (int) (System.currentTimeMillis() / 1000); // 検索開始時間

		// All three counters start at 1 and are reported minus 1: SeachCount counts responses
		// tested against the keywords, SeachConnect counts threads taken from the new list, and
		// SeachConnect2 counts thread pages fetched without error.
		int SeachCount = 1;     // 検索レス回数
		int SeachConnect = 1;   // Thread検索回数(一覧)
		int SeachConnect2 = 1;  // Thread検索回数(レス)
		
		// サブジェクトリストから新着取得、該当スレッド一覧を抽出
		String NowSubLine = GetSubList(globals.URL_HOSUTO_NOW); // サブジェクトを取得する
		
		// null means a list page failed to download; a result without "<>" means no thread entry
		// was parsed at all, such as an empty string.
		if (NowSubLine == null)
			return  "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";
		else if (NowSubLine.indexOf("<>") == -1)
			return  "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";
			
		// The saved list holds the same "url<>count<>" lines that GetSubList returns.
		String LogSubLine    = globals.F_READ(globals.P_LOG_HOSUTO_SUB);   // ファイル読み込み「現在のスレッド一覧」

		// 初回起動時は、データを初期化して終了
		if ( (LogSubLine == null   ||  LogSubLine.length() == 0)  &&  !globals.PCheckBox_Debug_ALLThread)
		{
    		// Nothing is compared on the first run, so no thread is searched until a later run has
    		// this baseline.
    		globals.F_WRITE(globals.P_LOG_HOSUTO_SUB,NowSubLine);  // ログファイルをセーブ(次回検索のため)
    		return  "【Message】\n初回起動時は、データを初期化します。\n"+
    		        "時間を置いて再度、検索してください。";
		}
		
		// デバッグ：全スレッドを新着として扱う
		if ( globals.PCheckBox_Debug_ALLThread )
		{
		    // With an empty saved list, SubjectComp treats every current thread as new.
		    LogSubLine = "" ;
		}
		    

		// Each line of NewData has the form "url<>current count<>previous count<>".
		String NewData = SubjectComp(NowSubLine,LogSubLine);      // 新着チェック
		if ( LogSubLine == null  ||  NewData == null  ||  NewData.equals("") ) 
			return  "【Message】\n掲示板の更新がありませんでした。\n"+
    		        "時間を置いて再度、検索してください。";

		String SubListNew[] = globals.SplitOrg(NewData,"\n");
		for (int i = 0 ; SubListNew.length > i; i++ )  // 抽出したサブジェクト順に検索
		{
			// スレッドごとの検索最大値チェック
			if ( ( SubListNew.length > globals.CONNECT_NUM ? globals.CONNECT_NUM : SubListNew.length ) < SeachConnect  ||  isCancelled() ) 
			{
				break;
			}

			// Progress is measured against CONNECT_NUM when the list is longer than that,
			// otherwise against the list length; for example, 4 threads give 0, 25, 50 and 75
			// percent before each thread.
			if ( SubListNew.length  > globals.CONNECT_NUM )
			{
				publishProgress((int)(((double)SeachConnect/(double)(globals.CONNECT_NUM)) * 100));
			}
			else
			{
				publishProgress((int)(((double)i/(double)(SubListNew.length)) * 100));
			}
			SeachConnect ++;
			
			// Lines with fewer than three fields are skipped, but they still count toward the
			// thread limit.
			String NewLine[]     = globals.SplitOrgReg(SubListNew[i],"<>");
			if ( NewLine.length >= 3 )
			{
    			// Reports the thread as "n: url (old->new)" ahead of any of its matches.
    			ret_data.append(String.valueOf(i+1)).append(": ").append(NewLine[0]).append(" (").append(NewLine[2]).append("->").append(NewLine[1]).append(")\n"); 

    			// スレッド取得数の計算
    			int num_now = Integer.parseInt(NewLine[1]);
    			int num_old = Integer.parseInt(NewLine[2]);
    			// Sets how many responses to read: the count increase capped at MAX_RES_GET, or
    			// MAX_RES_GET itself in debug mode. For example, 150 now and 120 before gives 30,
    			// and 400 and 120 gives 100.
    			int count =  ( (num_now - num_old) > MAX_RES_GET  || globals.PCheckBox_Debug_ALLThread ) ? MAX_RES_GET : num_now - num_old; 
    			if ( count >= 1 )
    			{
    				for (int ii=1; ii<=MAX_RES_PAGE ; ii++ )// レスページを順に読み込み
    				{
    					// count drops by one per response block taken, across pages. Once it is
    					// spent the thread is finished.
    					if ( count < 1 ) break;	// 検索数が限界値で、終了する。

        				StringBuilder url_set = new StringBuilder();
    		    		// The page URL is the thread URL with the page number, from 1 to
    		    		// MAX_RES_PAGE, appended directly.
    		    		url_set.append(NewLine[0]).append(ii);
    					
    		    		String html;
    		    		try 
    		    		{

							httpGet = new HttpGet(url_set.toString());
							
							// gzipでデータ返送
							httpGet.setHeader("Accept-Encoding", "gzip, deflate");
							
							httpResponse = httpClient.execute(httpGet);

							// Only a first Content-Encoding of "gzip" goes through
							// globals.gzip_string; any other response body is read directly as
							// SJIS.
							if ( httpResponse.getHeaders("Content-Encoding").length > 0 &&
								 "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue() ))
							{
								html = globals.gzip_string(httpResponse, "SJIS");
							}
							else
							{
								html = EntityUtils.toString(httpResponse.getEntity(),"SJIS");
							}
						} 
    					catch (IOException e) 
						{
							// A failed page is noted in the report and the next page is tried; it
							// uses up none of count and does not raise SeachConnect2.
							ret_data.append("※接続に失敗しました\n");
							continue;  
						}

    					SeachConnect2++;
    					
	    				// Each match is one response block, running from its counter paragraph to
	    				// its closing time tag.
	    				List<String> ResList    = globals.PattenOrgALL_DOTALL(html, "<p class=\"counter\">(.*?)</time>");
	    				
						if (ResList != null)
						{
							for (int iii=0; iii < ResList.size() ; iii++ )
							{
								if ( count < 1 ) break;	// 検索数が限界値で、終了する。

		    					// count drops before the filters below, so a block skipped for a
		    					// missing number or empty text still uses up the budget.
		    					count--;
		    					
		    					String ResNum  = globals.PattenOrg(ResList.get(iii), " title=\"([0-9]+)\"");
								if ( ResNum.equals("") || ResNum.equals("000") )
									continue;

		    					String ResMsg  = globals.PattenOrgALL_DOTALL_ONE(ResList.get(iii), "<div class=\"res\">(.*?)</div>");
								if ( ResMsg.equals("") )
									continue;

								if ( globals.PCheckBox_TagDel )
								{
									// When tag removal is on, every HTML tag is stripped before
									// matching, and a response left empty is skipped.
									ResMsg = globals.OrgSubstitutionRegALL(ResMsg,"<.+?>", "");
									if ( ResMsg.equals("") )
										continue;
								}

	    						SeachCount++;
	    						
	    						// A match adds the response number and the page URL, plus the text
	    						// when log printing is on.
	    						if (globals.MainKeySeach(ResMsg) ) 
								{
	    							ret_data.append("■書込み番号:").append(ResNum).append("\n");
	    							ret_data.append(url_set.toString()).append("\n");
	    							if (globals.PCheckBox_LogPrint)
	    							{
		    							ret_data.append(ResMsg).append("\n");
	    							}
								}
							}
						}
    				} // Resページ検索
    			} // 検索スレッド数チェック
			}
		}

    	// A cancelled search keeps the old log, so its threads are searched next time.
    	if ( isCancelled() ) return null;
    	// 未検索スレッドが存在するか？
    	if ( globals.PCheckBox_Resume  &&  SubListNew.length != SeachConnect-1 )
    	{
    		// 未検索スレッド
    		if ( globals.PCheckBox_Resume )
    		{
        		// Reached when resume is on and fewer threads were searched than were listed; the
        		// leftover threads are listed for the next search.
        		ret_data.append("\n---  未検索スレッド(次回検索分)   ---\n");
        		// Starts at SeachConnect-1, the index of the first thread that was not searched.
        		for (int i = SeachConnect-1 ; SubListNew.length > i; i++ )
        		{
					String NewLine[] = globals.SplitOrg(SubListNew[i],"<>");
    				ret_data.append(String.valueOf(i+1)).append(":").append(NewLine[0]).append("\n"); 
				}

        		// input holds only the searched threads' lines, so ResumCeack updates just their
        		// counts; the other threads keep their old counts and show up as new again on the
        		// next run.
        		String[] input = new String[SeachConnect-1];
        		for (int i = 0 ; i<SeachConnect-1 ; i++ ) input[i] =  SubListNew[i];
        		LogSubLine = ResumCeack(LogSubLine,input);
	    		// The file is left unwritten when WriteOFF or debug all-thread mode is set, so the
	    		// baseline stays as it was.
	    		if ( !globals.WriteOFF  &&  !globals.PCheckBox_Debug_ALLThread) globals.F_WRITE(globals.P_LOG_HOSUTO_SUB,LogSubLine); // ログファイルをセーブ(次回検索のため)
    		}
    	}
    	else
    	{
    		if ( !globals.WriteOFF  &&  !globals.PCheckBox_Debug_ALLThread )
    		{
				// With every listed thread searched, the whole current list becomes the new
				// baseline.
				globals.F_WRITE(globals.P_LOG_HOSUTO_SUB,NowSubLine); // ログファイルをセーブ(次回検索のため)
    		}
    	}

    	// The connection count adds the threads searched to the successful page fetches; list-page
    	// fetches in GetSubList are not counted.
    	ret_data.append("\n ---  検索時間：").append(globals.ConvTime((int) (System.currentTimeMillis() / 1000) - time0)).append(" ／ 接続回数：").append((SeachConnect-1)+(SeachConnect2-1)).append(" ／ 検索回数：").append(SeachCount-1).append(" ---");
		
    	return ret_data.toString();
	}

	/**
	 * Reads up to MAX_SUB_PAGE list pages and returns "url<>count<>" lines for the entries on all
	 * of them, or null as soon as any page throws IOException.
	 */
	public String GetSubList(final String url) 
	{
		List<String> ResList;
		StringBuilder ret_data   = new StringBuilder();
		StringBuilder url_page;

		// url_base is the URL with its trailing page number removed, and url_top is everything
		// before the first slash after "//"; for example, ".../list/3" gives the base ".../list/".
		String url_base = globals.PattenOrg( url, "^(.*?/)[0-9]+$");
		String url_top  = globals.PattenOrg( url, "^(.*?//.*?)/");

		for (int i = 1; i <= MAX_SUB_PAGE ; i++ )
		{
			String html = "";

			try 
			{
				 url_page = new StringBuilder(url_base);
	    		 url_page.append(i);
	    		
				// Each list page is requested with POST, using the page's own URL as Referer and
				// the app's User-Agent.
				httpPost = new HttpPost(url_page.toString());
				
				httpPost.setHeader("User-Agent", globals.User_Agent);
				httpPost.addHeader("Referer", url_page.toString());
				
				// gzipでデータ返送
				httpPost.setHeader("Accept-Encoding", "gzip, deflate");
				
				HttpResponse httpResponse = httpClient.execute(httpPost);
				
				if ( httpResponse.getHeaders("Content-Encoding").length > 0 && 
				     "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue() ))
				{
					html = globals.gzip_string(httpResponse, "SJIS");
				}
				else
				{
					html = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
				}
			} 
			catch (IOException e) 
			{
				return null;
			}
			
    		// スレッド一覧の無いページは飛ばす
			if (html.indexOf("        <li><a href=") == -1) continue;
			
    		// Entries that lack a thread count or a usable href are dropped.
    		ResList    = globals.PattenOrgALL_DOTALL(html,"        <li><a href=\"(.*?)</a></li>");
			if ( ResList != null ) 
    		for (int ii=0; ii<ResList.size() ; ii++ ) 
    		{
				String Thread_NUM = globals.PattenOrg( ResList.get(ii), "</i>([0-9]+)</p>");
				if ( Thread_NUM.equals("") ) continue;

				String Thread_url = globals.PattenOrgEND( ResList.get(ii), "^([^\"]+)[0-9]+\"");
				if ( Thread_url.equals("") ) continue;

				// Thread_url is appended to url_top, so it is treated as a path on the same host.
				ret_data.append(url_top).append(Thread_url).append("<>").append(Thread_NUM).append("<>").append("\n");
    		}

		}

		return  ret_data.toString();
	}


	// 検索済みスレッドのレス数をログに反映し、未検索分は前回の値のまま残す。

	public String ResumCeack(String LogSubLine,String[] list ) 
	{
		// Maps each searched thread's URL to its current count, which is field 1 of its
		// SubjectComp line.
		Map<String, String> MapLogSub = new HashMap<String, String>();
		StringBuilder ret_data   = new StringBuilder();
		// 検索済みスレ一覧
		
		for ( int i = 0 ; i<list.length ; i++ )
		{
			String NewLine[] = globals.SplitOrg(list[i],"<>");
			MapLogSub.put (NewLine[0], NewLine[ 1 ]);
		}
		
		// スレ一覧復活
		String LogSub[] = globals.SplitOrg(LogSubLine,"\n");
		// Saved lines keep their order, and any line without "<>" is dropped. A line whose URL was
		// searched has its first "<>count<>" replaced with the new count.
		for ( int i = 0 ; i<LogSub.length ; i++ )
		{
			if ( LogSub[i].indexOf("<>") !=  -1)
			{
				String dat = globals.PattenOrg(LogSub[i],"^([^<]+)"); // スレ番号
				if ( MapLogSub.get(dat) != null )
				{
					LogSub[i] = globals.OrgSubstitutionReg(LogSub[i], "<>[0-9]+<>", "<>" + MapLogSub.get(dat) + "<>" );
					ret_data.append(LogSub[i]).append("\n");
					// Removing the entry leaves in the map only the searched threads that are
					// absent from the saved list; these are appended afterwards, in HashMap order.
					MapLogSub.remove(dat); //削除
				}
				else
					ret_data.append(LogSub[i]).append("\n");
			}
		}
		
		// 残りリストを処理 
		for (String key : MapLogSub.keySet()) 
		{
			ret_data.append(key).append("<>").append(MapLogSub.get(key)).append("<>\n");
		}    

		return  ret_data.toString();
	}

	// スレ一覧の比較
	public String SubjectComp(String NowSubLine, String LogSubLine ) 
	{
		
		String LogSub[] = globals.SplitOrg(LogSubLine,"\n");
		String NowSub[] = globals.SplitOrg(NowSubLine,"\n");

		StringBuilder ret_data   = new StringBuilder();
		
		Map<String, String> MapLogSub = new HashMap<String, String>();

		// 以前のスレ情報
		for ( int i = 0 ; i<LogSub.length ; i++ )
		{
			if ( LogSub[i].indexOf("<>") !=  -1)
			{
				
				// The count is the numeric field just before the trailing "<>", and the key is the
				// text before the first "<"; if a URL repeats, its last count wins.
				String num = globals.PattenOrg(LogSub[i],">([0-9]+)<>$");
				String dat = globals.PattenOrg(LogSub[i],"^([^<]+)"); // スレ番号
				
				MapLogSub.put( dat , num );
			}
		}

		// 現在スレ情報 ここで新規チェック
		for ( int i = 0 ; i<NowSub.length ; i++ )
		{
			String num = globals.PattenOrg(NowSub[i],">([0-9]+)<>$"); // 現在レス数
			String dat = globals.PattenOrg(NowSub[i],"^([^<]+)"); // スレ番号
			
			// 新着　増加比較
			if ( MapLogSub.get(dat) != null )
			{
				// Any difference, up or down, is reported, with the saved count as the third
				// field.
				if ( !num.equals(MapLogSub.get(dat)) )
				{
					ret_data.append(dat).append("<>").append(num).append("<>").append(MapLogSub.get(dat)).append("<>\n"); 
				}
			}
			else
			{
				// 新規スレ　ログ表示レス数分多めに足す
				int num_log = (Integer.parseInt(num)) - MAX_RES_GET;
				// A thread missing from the saved list gets a previous count of its current count
				// minus MAX_RES_GET, floored at 0. For example, 250 gives 150 and 40 gives 0, so
				// no more than the last 100 responses are read.
				if ( num_log < 1 ) num_log = 0;
				ret_data.append(dat).append("<>").append(num).append("<>").append(num_log).append("<>\n"); 
			}
		}

		return ret_data.toString();
	}
}
