/*
 * Runs a keyword search over new posts on a bulletin board in the background, behind a horizontal
 * progress dialog that the user can cancel. doInBackground fetches the current thread list with
 * GetSubList as url<>count<> lines. It compares that list with the saved one through SubjectComp
 * to get url<>now<>old<> lines for new or grown threads. It then downloads only the newer posts of
 * each thread and tests their text with MainKeySeach. Afterwards it rewrites the saved list,
 * through ResumCeack when the connection limit left threads unsearched. onPostExecute stores the
 * finish time and hands the report text to the callback from setOnCallBack, which must be set
 * before the task finishes.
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

public class AsyncTaskKAOSU extends AsyncTask<String, Integer, String>  implements DialogInterface.OnCancelListener {
	/**
	 * Upper bound on posts fetched from a thread with no saved count: SubjectComp sets its old
	 * count to the current count minus this, floored at 0.
	 */
	private int MAX_RES_GET = 100;
	private int MAX_SUB_PAGE = 15;
	
	private int MAX_RES_PAGE = 20;
		
	/**
	 * Receives the report text; onPostExecute calls it once and then clears it.
	 */
	private CallBackTask callbacktask;
	public ProgressDialog m_ProgressDialog;
	private Activity mainActivity;
	Globals globals;
	/**
	 * One client serves GetSubList and every thread download of a run; httpGet and httpResponse
	 * are overwritten by each request.
	 */
	private HttpClient httpClient = new DefaultHttpClient();
	private HttpResponse httpResponse;    
	private HttpPost httpPost;
	private HttpGet httpGet;

	/**
	 * The activity's Application must be Globals, which supplies the settings, the log path and
	 * the parsing helpers used below.
	 */
	public AsyncTaskKAOSU(Activity activity){
        mainActivity = activity;
        globals= (Globals)mainActivity.getApplication();
	}

	
	public static class CallBackTask{
		public void CallBack(String result){
		}
		public void CallProgress(Integer progress){
		};
	}

	public void setOnCallBack(CallBackTask _cbj){
		callbacktask = _cbj;
	}


	@Override
	protected void onPreExecute() {
	    m_ProgressDialog = new ProgressDialog(mainActivity);
	    m_ProgressDialog.setTitle("Please wait");
	    m_ProgressDialog.setMessage("読み込み中...");
	    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_ProgressDialog.setMax(100);
        m_ProgressDialog.setProgress(0);
	    m_ProgressDialog.setCancelable(true);
	    // Both the back button and the Cancel button end in onCancel, which stops the task.
	    m_ProgressDialog.setOnCancelListener(this);
        m_ProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
	    m_ProgressDialog.show();
	}



    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is a percentage from 0 to 100, matching setMax(100).
        m_ProgressDialog.setProgress(values[0]);
    }

	@Override
	public void onCancel(DialogInterface dialog) {
	    super.onCancelled();
	    // After cancel(true), isCancelled() is true, so the thread loop in doInBackground stops at
	    // its next check, and AsyncTask does not call onPostExecute.
	    cancel(true);
	    Toast toast = Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました",Toast.LENGTH_LONG );
	    toast.show();
	    if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
	      m_ProgressDialog.dismiss();
	    }
	}	

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    //■前回の取得時間を記録
		globals.editor.putInt(globals.BBS_TIME_KAOSU,(int) (System.currentTimeMillis() / 1000L));
	    globals.editor.commit();
	    
	    if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
	        m_ProgressDialog.dismiss();
	    }
	    //APIコールバック
	    callbacktask.CallBack(result);
	    callbacktask = null;
  }	
  
    @Override
    protected String doInBackground( String... url ) {
    	StringBuilder ret_data = new StringBuilder();
    	String NewData;
    	String Log_Data = null;
        String html = null;
    	// Start time in seconds, used for the elapsed time in the report footer.
    	int time0 = (int) (System.currentTimeMillis() / 1000L);
    	// The counters start at 1, so the footer subtracts 1 from each; SeachConnect counts
    	// threads attempted and SeachConnect2 counts successful downloads.
    	int SeachCount = 1;
    	//一応接続回数表示
    	int SeachConnect = 1;
    	int SeachConnect2 = 1;
       	String NowSubLine;
       	// Elements 1 and 2 of the configured URL, split on "/", are inserted into the request
       	// URLs.
       	String URL_SPLIT[] = globals.SplitOrg(globals.URL_KAOSU_NOW,"/");
    	String U_KAOSU = "http://" + URL_SPLIT[1] + "/mibbs.cgi?mo=p&fo=" + URL_SPLIT[2] + "&tn=";
    	// Subject-list URL; GetSubList builds thread URLs from the part before /mibbs.cgi.
    	String U_KAOSU_SUB = "http://" + URL_SPLIT[1] + "/mibbs.cgi?mo=n&ts=all&fo=" + URL_SPLIT[2];
               
		//■現在のスレッド一覧を取得する
		NowSubLine = GetSubList(U_KAOSU_SUB);
		if (NowSubLine == null){return "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";}
		//●エラーチェック
		if (NowSubLine.indexOf("<>") == -1){return "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";}
		//■ログファイルを読み込み
		Log_Data = globals.F_READ(globals.P_LOG_KAOSU_SUB);
		//●初起動チェック
		if ((Log_Data != null && Log_Data.length() != 0) || globals.PCheckBox_Debug_ALLThread){

			if (globals.PCheckBox_Debug_ALLThread){Log_Data = "";}
			//■現在のスレッドと保存ログを比較して検索スレッドを作る
			NewData = SubjectComp(NowSubLine,Log_Data);
			//●更新チェック
			if (Log_Data == null || NewData == null || NewData.equals("")){return"【Message】\n掲示板の更新がありませんでした。\n時間を置いて再度、検索してください。";}
			//■スレッドを分けて取得する
			String[] SubListNew = globals.SplitOrg(NewData,"\n");
			int num_now;
			int num_old;
			// Each SubListNew entry is url<>now<>old<>; the label lets the inner checks jump to
			// the next thread.
			NEXT_BBS:for (int i = 0; i < SubListNew.length; i++) {
				//●検索限界チェック
				if (globals.CONNECT_NUM < SeachConnect || isCancelled()){break NEXT_BBS;}
				//コールバック起こす
	            if (SubListNew.length > globals.CONNECT_NUM){
	                // With more threads than the connection limit, progress follows connections
	                // used: a limit of 20 and SeachConnect 5 give 25. Otherwise it follows the
	                // index: i 3 of 12 gives 25.
	                publishProgress((int)(((double)SeachConnect / (double)globals.CONNECT_NUM) * 100));
                }else{
	                publishProgress((int)(((double)i / (double)SubListNew.length) * 100));
	            }
				// The counter is raised before the download, so a thread whose download fails
				// still counts as attempted in the resume logic below.
				SeachConnect++;
				//■世代数の切り出し
				String NewLine[] = globals.SplitOrgReg(SubListNew[i],"<>");
				num_now = Integer.parseInt(NewLine[1]);
				num_old = Integer.parseInt(NewLine[2]);
				//●ログエラーチェック
				if (NewLine.length < 3){continue NEXT_BBS;}
				//■GETするURLを作る
				StringBuilder url_t = new StringBuilder(NewLine[0]);
				//差分の数だけ取得する
				url_t.append(num_now - num_old);
				// Each attempted thread is listed in the report with its 1-based index and request
				// URL.
				ret_data.append(i + 1);
				ret_data.append(": ");
				ret_data.append(url_t.toString());
				ret_data.append("\n");
				//■データ取得
				try {
					httpGet = new HttpGet(url_t.toString());
					//一応gzipに対応する
					httpGet.setHeader("Accept-Encoding", "gzip, deflate");
					httpResponse = httpClient.execute(httpGet);
					// gzipの場合

					if (httpResponse.getHeaders("Content-Encoding").length > 0 && "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())){
						html = globals.gzip_string(httpResponse,"SJIS");

					} 
					//非gzipの場合
					else { 
						html = EntityUtils.toString(httpResponse.getEntity(),"SJIS");
					}

				} catch (IOException e) {
					ret_data.append("※接続に失敗しました\n");
					continue NEXT_BBS;
				}
				// Counts only downloads that got this far.
				SeachConnect2++;
				//■レス一覧の切り出し
	    		List<String> ResList = globals.PattenOrgALL_DOTALL(html,"<dt>(.*?)<p>");
				// For threads with a saved count, the first post block in the reply is not
				// searched.
				if (num_old > 0 && !ResList.isEmpty()){ResList.remove(0);}
				if (ResList != null){
					for(int iii=0; iii<ResList.size(); iii++){
						//■レスポンス番号の切り出し
						String ResNum = globals.PattenOrg(ResList.get(iii),"^([0-9]+)");
						if (ResNum.equals("")){
							ResNum = globals.PattenOrg(ResList.get(iii),"^<a [^>]+>([0-9]+)");
						}
						if (ResNum.equals("")){continue;}
						//■メッセージの抽出
						String ResMsg = globals.PattenOrgALL_DOTALL_ONE(ResList.get(iii),"<dd>(.*?)$");
						if (ResMsg.equals("")){continue;}
						//■タグ除去

						if(globals.PCheckBox_TagDel){
							// Every tag is removed non-greedily, and a post that was only markup
							// is skipped.
							ResMsg = globals.OrgSubstitutionRegALL(ResMsg,"<.+?>","");
							if  (ResMsg.equals("")) {continue;}
						}
						// Counts the posts that reach the keyword test, shown as the search count
						// in the footer.
						SeachCount++;
						//■検索
						if(globals.MainKeySeach(ResMsg)) {
							ret_data.append("■書込み番号:");
							ret_data.append(ResNum);
							ret_data.append("\n");
							ret_data.append("\n");
							//★レス一覧表示
							if(globals.PCheckBox_LogPrint){
								ret_data.append(ResMsg);
								ret_data.append("\n");
							}
						}
					}
				}
			}

			// A cancelled search keeps the old log, so its threads are searched next time.
			if (isCancelled()){return null;}
			// With resume on, a run stopped by the connection limit saves a log in which only
			// attempted threads carry their new counts, so the rest are found again next time.
			if(globals.PCheckBox_Resume){
				if(SubListNew.length != SeachConnect-1){
					//★げっと出来なかったリストはresumeにだす
					if(globals.PCheckBox_Resume){
						ret_data.append("\n---  未検索スレッド(次回検索分)   ---\n");
						// SeachConnect-1 is the number of threads attempted, so this lists the
						// rest: 30 threads with a limit of 20 list entries 21 to 30.
						for (int i = SeachConnect-1; i < SubListNew.length; i++) {
							String NewLine[] = globals.SplitOrg(SubListNew[i],"<>");
							ret_data.append(i+1);
							ret_data.append(":");
							ret_data.append(NewLine[0]);
							ret_data.append("\n");
						}
						//▼SUBLINE再生成
						String[] input = new String[SeachConnect-1];
						for (int j = 0; j < SeachConnect-1; j++) {
							input[j] = SubListNew[j];
						}
						//■取れたスレッドを除いて、検索用ログ作成
						NowSubLine = ResumCeack(Log_Data,input);
						// Writing is skipped when WriteOFF is set or in all-threads debug mode,
						// which leaves the saved log as it was.
						if (!globals.WriteOFF){
						if (!globals.PCheckBox_Debug_ALLThread){
						globals.F_WRITE(globals.P_LOG_KAOSU_SUB,NowSubLine);}
						}
					}					
				}else{
					//●途中でエラーで終わっても、最後まで走りきってもlogを作る
					if (!globals.WriteOFF){
						if (!globals.PCheckBox_Debug_ALLThread){
						globals.F_WRITE(globals.P_LOG_KAOSU_SUB,NowSubLine);}
					}
				}
			}else{
				//●途中でエラーで終わっても、最後まで走りきってもlogを作る
				if (!globals.WriteOFF){
					if (!globals.PCheckBox_Debug_ALLThread){
					globals.F_WRITE(globals.P_LOG_KAOSU_SUB,NowSubLine);}
				}
			}

			ret_data.append("\n ---  検索時間：");
			ret_data.append(globals.ConvTime(((int) (System.currentTimeMillis() / 1000L)) - time0));
			ret_data.append(" ／ 接続回数：");
			// The connection count adds attempted threads and successful downloads; the
			// subject-list request is not counted.
			ret_data.append((SeachConnect-1) + (SeachConnect2-1));
			ret_data.append(" ／ 検索回数：");
			ret_data.append(SeachCount-1);
			ret_data.append(" ---");


		}else{
			// 初起動時
			globals.F_WRITE(globals.P_LOG_KAOSU_SUB,NowSubLine);
			return "【Message】\n初回起動時は、データを初期化します。\n時間を置いて再度、検索してください。";
		}
    	return ret_data.toString();
    }
    /**
     * Returns one url<>thread number<> line per thread, or null when the request throws or the
     * page lacks ./mibbs.cgi.
     */
    public String GetSubList(String url){
    	String html = null;
    	StringBuilder ret_data = new StringBuilder();
    	// Base for the thread URLs: everything before /mibbs.cgi.
    	String url_base = globals.PattenOrg(url,"^(.*?)/mibbs.cgi.*?$");
    	try {
			httpGet = new HttpGet(url);
			httpGet.setHeader("User-Agent", globals.User_Agent);
			httpGet.addHeader("Referer",url);
			//一応gzipに対応する
			httpGet.setHeader("Accept-Encoding", "gzip, deflate");
			HttpResponse httpResponse = httpClient.execute(httpGet);
        	if (httpResponse.getHeaders("Content-Encoding").length > 0 && "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())){
        		html = globals.gzip_string(httpResponse,"SJIS");
        	} else {
        		html = EntityUtils.toString(httpResponse.getEntity(),"SJIS");
        	}

    	} catch (IOException e) {
    		return null;
    	}
    	if (html.indexOf("./mibbs.cgi") == -1){return null;}
    	List<String> ResList = globals.PattenOrgALL(html,"(<font title= [0-9]+ >.*?)</font>");
    	if (ResList != null){
    		for(int ii=0; ii<ResList.size(); ii++){
        		//■スレッド番号の切り出し
        		String Thread_NUM = globals.PattenOrg(ResList.get(ii),"\\(([0-9]+)\\)</a>");
        		if (Thread_NUM.equals("")){continue;}
        		//■スレッド０埋めの削除
        		Thread_NUM = globals.OrgSubstitutionReg(Thread_NUM,"^[0]+","");
        		//■スレッドURLの切り出し
        		String u = globals.PattenOrgEND(ResList.get(ii),"<a href=\"\\.([^\"]+&rn=)");
        		// The href without its leading dot ends in &rn=, and it is appended to the base;
        		// doInBackground later adds the post count after it.
        		if (u.equals("")){continue;}
        		//■スレッドURLの結合
        		StringBuilder Thread_url = new StringBuilder(url_base);
        		Thread_url.append(u);
        		ret_data.append(Thread_url.toString());
        		ret_data.append("<>");
        		ret_data.append(Thread_NUM);
        		ret_data.append("<>");
        		ret_data.append("\n");
    		}
        	return ret_data.toString();
    	}else{
    		return null;
    	}

    }
	/**
	 * Builds the log to save after a partial run. Each log line whose URL is in list gets that
	 * entry's current count, other log lines are kept as they are, and attempted threads missing
	 * from the log are appended as url<>count<>.
	 */
	public String ResumCeack(String LogSubLine,String[] list){
		Map<String, String> MapLogSub = new HashMap<String, String>();
		StringBuilder ret_data = new StringBuilder();
		String[] LogSub;

    	//■取れたスレッドのリストを高速検索出来るようにする
		for (int i = 0; i < list.length; i++) {
    		String NewLine[] = globals.SplitOrg(list[i],"<>");
    		// Key is the URL and value is the second field, the current count; a repeated URL
    		// keeps its last entry.
    		MapLogSub.put(NewLine[0], NewLine[1]);
		}
    	//■前回のログファイルと比較して合致する
    	LogSub = globals.SplitOrg(LogSubLine,"\n");
    	for (int i = 0; i < LogSub.length; i++) {
    		// Lines without the separator, such as blank ones, are dropped from the saved log.
    		if (LogSub[i].indexOf("<>") == -1){continue;}
			//★■前回のログがある
			String dat = globals.PattenOrg(LogSub[i],"^([^<]+)");
			if (MapLogSub.get(dat) != null){
    			//■世代Tが正常に取れている場合
				LogSub[i] = globals.OrgSubstitutionReg(LogSub[i],"<>[0-9]+<>","<>" + MapLogSub.get(dat) + "<>");
				ret_data.append(LogSub[i]);
				ret_data.append("\n");
    			//■新しく保存
				MapLogSub.remove(dat);
    		}else{
    			//■正常に取れなかった場合
    			ret_data.append(LogSub[i]);
    			ret_data.append("\n");
    		}
    	}
    	//■今回、初めて登場したスレッドを保存する
    	for (String key : MapLogSub.keySet()) {
    		ret_data.append(key);
    		ret_data.append("<>");
    		ret_data.append(MapLogSub.get(key));
    		ret_data.append("<>");
    		ret_data.append("\n");
    	}
    	return ret_data.toString();
	}
	/**
	 * Returns url<>now<>old<> lines for threads whose count changed or that the log lacks.
	 * Unchanged threads, and logged threads that are no longer listed, are left out.
	 */
	public String SubjectComp(String NowSubLine,String LogSubLine){
    	String[] LogSub;
    	String[] NowSub;
		StringBuilder ret_data = new StringBuilder();

    	//■ログを解析->MAP化する。
    	Map<String, String> MapLogSub = new HashMap<String, String>();
    	LogSub = globals.SplitOrg(LogSubLine,"\n");
    	NowSub = globals.SplitOrg(NowSubLine,"\n");
		for (int i = 0; i < LogSub.length; i++) {
    		if (LogSub[i].indexOf("<>") == -1){continue;}
			// The count is the last number before the trailing <>, and the URL is everything
			// before the first <.
			String num = globals.PattenOrg(LogSub[i],">([0-9]+)<>$");
			String dat = globals.PattenOrg(LogSub[i],"^([^<]+)");
			// A repeated URL in the log keeps its last count.
			MapLogSub.put(dat,num);
		}
		//■本体と比較する
		for (int i = 0; i < NowSub.length; i++) {
			String num = globals.PattenOrg(NowSub[i],">([0-9]+)<>$");
			String dat = globals.PattenOrg(NowSub[i],"^([^<]+)");
			if (MapLogSub.get(dat) != null){
			//■前回のログがある
    			if (!num.equals(MapLogSub.get(dat))){
    				ret_data.append(dat);
        			ret_data.append("<>");
        			ret_data.append(num);
        			ret_data.append("<>");
        			ret_data.append(MapLogSub.get(dat));
        			ret_data.append("<>");
        			ret_data.append("\n");
    			}
    		}else{
    			//■前回のログがない
    			int num_log = Integer.parseInt(num) - MAX_RES_GET;
    			if (num_log < 1){num_log = 0;}
				ret_data.append(dat);
    			ret_data.append("<>");
    			ret_data.append(num);
    			ret_data.append("<>");
    			ret_data.append(num_log);
    			ret_data.append("<>");
    			ret_data.append("\n");
    		}
		}
		return ret_data.toString();
	}

}
