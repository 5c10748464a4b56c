/*
 * Runs a keyword search over the changed threads of one bulletin board in the background, while a
 * cancelable horizontal progress dialog is shown. doInBackground downloads the board's subject
 * list, and SubjectComp compares each thread's post count with the list logged by the previous
 * run. Only the new posts of changed threads are fetched, up to globals.CONNECT_NUM threads, and
 * each post is matched with globals.MainKeySeach. The log is then rewritten, either in full or, in
 * resume mode, through ResumCeack with only the fetched threads' counts. onPostExecute stores the
 * finish time, closes the dialog and passes the report text to the CallBackTask given to
 * setOnCallBack.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncTask2ch  extends AsyncTask<String, Integer ,String> implements DialogInterface.OnCancelListener {
	/**
	 * When true, URLs, counts and hits are printed to standard output.
	 */
	private boolean Debug = true;
	private Activity mainActivity;
	public ProgressDialog m_ProgressDialog;
	Globals	globals;
	/**
	 * Must be set before the task finishes, because onPostExecute calls it without a null check.
	 * It is cleared after use, so the task drops its reference.
	 */
	private CallBackTask callbacktask;

	
	/**
	 * The activity's Application must be a Globals, or the cast throws ClassCastException.
	 */
	public AsyncTask2ch(Activity _activity){
		mainActivity = _activity;
		globals = ((Globals)mainActivity.getApplication());
	}
    public void setOnCallBack(CallBackTask _cbj){
        callbacktask = _cbj;
    }

    /**
     * Has empty default methods; override CallBack to receive the string returned by
     * doInBackground.
     */
    public static class CallBackTask{
		public void CallBack(String result){ }
		public void CallProgress(Integer time){ }
    }


	/**
	 * The dialog runs from 0 to 100, the range of the percentages that doInBackground publishes.
	 */
	@Override
	protected void onPreExecute(){
		m_ProgressDialog = new ProgressDialog(mainActivity);
		m_ProgressDialog.setTitle("Please wait");
        m_ProgressDialog.setMessage("読み込み中...");
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_ProgressDialog.setMax(100);
		m_ProgressDialog.setProgress(0);
		m_ProgressDialog.setCancelable(true);
        // Both the back key and the Cancel button end in dialog.cancel(), which reaches onCancel
        // below.
        m_ProgressDialog.setOnCancelListener (this);
        m_ProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }});
		m_ProgressDialog.show();
	}
	/**
	 * Only the first published value is used, as a percentage.
	 */
	@Override
	protected void onProgressUpdate(Integer... values){
		super.onProgressUpdate(values);
		m_ProgressDialog.setProgress(values[0]);
	}
	/**
	 * The url arguments are ignored; the board comes from globals.URL_2CH_NOW. SeachCount and
	 * SeachConnect start at 1, so each report prints them minus one.
	 */
	@Override
	protected String doInBackground(String... url) {
		StringBuilder Ret_Data = new StringBuilder();
		// Start time in whole seconds, used for the elapsed-time line of the report.
		int TIME0 = (int) (System.currentTimeMillis()/1000);
		int SeachCount = 1;
		int SeachConnect = 1;

		try {
			StringBuilder URL_TMP = new StringBuilder();
			String[] URL_SPLIT = globals.SplitOrg(globals.URL_2CH_NOW, "/");
			// Base for thread URLs, built from the second and third pieces of the split board URL.
			// It ends in a slash, so a thread number can follow.
			String U_2CH_TH = "http://" + URL_SPLIT[1] + "/test/read.cgi/"+URL_SPLIT[2]+"/";

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(globals.URL_2CH_NOW +"/subject.txt");
			System.out.println("subject-URL: "+ globals.URL_2CH_NOW +"/subject.txt");
			httpGet.setHeader("Accept-Encoding", "gzip, deflate");
			HttpResponse httpResponse = httpClient.execute(httpGet);

			String NowSubLine;
			// The body is read as Shift_JIS. It goes through globals.gzip_string only when the
			// first Content-Encoding header is exactly gzip.
			if (httpResponse.getHeaders("Content-Encoding").length > 0 &&
					"gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())) {
				NowSubLine = globals.gzip_string(httpResponse,"SJIS");
			} else {
				NowSubLine = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
			}
			// A list without any '.dat<>' entry counts as a failed fetch and returns the error
			// message at the end of this branch.
			if (NowSubLine.indexOf(".dat<>") != -1) {
				String LogSubLine = globals.F_READ(globals.P_LOG_2CH_SUB);
				// With no logged list and the all-threads debug option off, the current list is
				// only stored as the baseline, and no thread is searched.
				if ((LogSubLine == null || LogSubLine.length() == 0) && !globals.PCheckBox_Debug_ALLThread) {
					globals.F_WRITE(globals.P_LOG_2CH_SUB, NowSubLine);
					Ret_Data.append( "【Message】\n初回起動時は、データを初期化します。\n");
					Ret_Data.append( "時間を置いて再度、検索してください。");
					return Ret_Data.toString();
				} else {
					// The all-threads debug option empties the log, so SubjectComp reports every
					// thread as new with old count 0.
					if (globals.PCheckBox_Debug_ALLThread) LogSubLine = "";
					String NewData = SubjectComp(NowSubLine, LogSubLine);
					if (LogSubLine != null && !NewData.equals("")) {
						if (Debug) System.out.println("globals.CONNECT_NUM:" + globals.CONNECT_NUM);
						String[] SubListNew = globals.SplitOrg(NewData, "\n");
						for (int i = 0; i < SubListNew.length; i++) {
							// Stops after CONNECT_NUM threads have actually been fetched, or on cancel;
							// skipped or failed threads do not count.
							if (globals.CONNECT_NUM < SeachConnect || isCancelled()) break;
							if (Debug) System.out.println("globals.CONNECT_NUM + SeachConnect:" + globals.CONNECT_NUM + " - " + SeachConnect);
							// Example: with CONNECT_NUM 10 and 25 changed threads, progress
							// follows the fetch count: 10, 20 and so on. With 5 changed threads it
							// follows the position: 0, 20, 40.
							if(SubListNew.length > globals.CONNECT_NUM){
								publishProgress((int) (((double)SeachConnect / (double) (globals.CONNECT_NUM)) * 100));
							}else {
								publishProgress((int) ((i / (double) (SubListNew.length)) * 100));
							}
							// Each entry has the form dat<>new count<>old count<>, as SubjectComp
							// builds it.
							String[] NewLine = globals.SplitOrgReg(SubListNew[i], "<>");

							if(NewLine.length < 3) continue;
							if(NewLine[2].length() != 0) {
								URL_TMP.setLength(0);
								// Debug mode reads each thread from post 1 instead of from the old
								// count.
								if(globals.PCheckBox_Debug_ALLThread) NewLine[2] = "1";
								URL_TMP.append(U_2CH_TH);
								// URL_TMP is the thread URL without a range; hit links later add a
								// post number to it.
								URL_TMP.append(globals.PattenOrg(NewLine[0], "^([0-9]+)"));
								URL_TMP.append("/");
								
								// Example: the entry 123.dat<>55<>40<> gives the base plus
								// 123/40-55n, a range from the old count to the new count.
								StringBuilder conectURL = new StringBuilder();
								conectURL.append(URL_TMP.toString());
								conectURL.append(NewLine[2]);
								conectURL.append("-");
								conectURL.append(NewLine[1]);
								conectURL.append("n");

								Ret_Data.append(i + 1 );
								Ret_Data.append( ": " );
								Ret_Data.append( conectURL.toString());
								Ret_Data.append( "\n" );
								String html = null;

								// A failed fetch is noted in the report and skipped without
								// counting as a connection, so a later thread can take its place
								// in the CONNECT_NUM budget.
								try {
									httpGet = new HttpGet(conectURL.toString());
									if (Debug)
										System.out.println("URL-2ch-dat: " + conectURL.toString());
									httpGet.setHeader("Accept-Encoding", "gzip, deflate");
									httpResponse = httpClient.execute(httpGet);

									if (httpResponse.getHeaders("Content-Encoding").length > 0 &&
											"gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())) {
										html = globals.gzip_string(httpResponse,"SJIS");
									} else {
										html = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
									}
								}catch (IOException e) {
									Ret_Data.append("　ERROR:スレッドURLへの接続に失敗しました\n");
									continue;
								}
								// A page without the thread container is reported and skipped, and
								// it is not counted either.
								if (html.indexOf("<div class=\"thread\">") == -1) {
									Ret_Data.append( "※スレッドが存在しないか、削除されている為キャンセルします※\n" );
								} else {
									// Each match is one post: its number first, then the message
									// markup.
									List<String> ResList = globals.PattenOrgALL(html, "<div class=\"number\">(.*?)</div></div>");

									if (Debug) System.out.println("★スレッド書き込み数★:" + ResList.size());
									// only threads that were actually fetched count as a connection, and
									// each moves to the front, so the first SeachConnect - 1 entries are
									// the fetched ones
									SeachConnect++;
									String fetched = SubListNew[i];
									// Example: if entries 0 and 1 failed and entry 2 is the first
									// one fetched, SeachConnect becomes 2 and entries 0 and 2
									// swap.
									SubListNew[i] = SubListNew[SeachConnect - 2];
									SubListNew[SeachConnect - 2] = fetched;
									if (ResList == null) {
										Ret_Data.append("※スレッドが存在しないか、削除されている為キャンセルします※\n");
									} else {
										for (int ii = 0; ii < ResList.size(); ii++) {
											// Every post examined is counted, whether it is a hit
											// or not.
											SeachCount++;
											String msg = null;
											if (ResList.get(ii) != null && ResList.get(ii).length() != 0) {
												msg = globals.PattenOrg(ResList.get(ii), "<div class=\"message\">(.*?)$");

												if (globals.PCheckBox_TagDel) {
													// Tags whose name starts with b or B are kept, so
													// <br> survives until the next line turns it into a
													// newline.
													msg = globals.OrgSubstitutionRegALL(msg, "<[^bB].+?>", "");
													msg = globals.OrgSubstitution(msg, "<br>", "\n");
													msg = globals.OrgSubstitution(msg, "&gt;", ">");
												}
												// A hit reports the post number and a link to that
												// single post, URL_TMP plus the number. The text
												// itself is added only with PCheckBox_LogPrint.
												if (globals.MainKeySeach(msg)) {
													String num = globals.PattenOrg(ResList.get(ii), "^([0-9]+)");
													if (Debug)
														System.out.println("→検索Hit\n 本文(" + num + ")：" + msg);
													Ret_Data.append("■書込み番号:");
													Ret_Data.append(num);
													Ret_Data.append("\n");
													Ret_Data.append(URL_TMP.toString());
													Ret_Data.append(num);
													Ret_Data.append("\n");
													if (globals.PCheckBox_LogPrint) {
														Ret_Data.append(msg);
														Ret_Data.append("\n");
													}
												}
											} else {
												Ret_Data.append( "書き込み取得失敗");
											}
										}
									}
								}
							}
						}
						// A cancelled search keeps the old log, so its threads are searched next time.
						if (isCancelled()) return null;
						// Unless every entry was fetched, the first SeachConnect - 1 entries, the
						// fetched ones, are searched. Only their counts are merged into the old log,
						// so the rest still show as changed next time.
						if (globals.PCheckBox_Resume && SubListNew.length != (SeachConnect - 1)) {
							if (globals.PCheckBox_Resume) {
								Ret_Data.append( "\n---  未検索スレッド(次回検索分)   ---\n" );
								// Lists the dat names of the entries that were not fetched,
								// numbered by their position after the swaps.
								for(int i = (SeachConnect -1); i < SubListNew.length;i++){
									String[] NewLine = globals.SplitOrg(SubListNew[i], "<>");
									Ret_Data.append( i + 1 );
									Ret_Data.append( ":" );
									Ret_Data.append( NewLine[0]);
									Ret_Data.append( "\n" );
								}
								// Copies the fetched entries, which the swaps placed at the front.
								String[] input = new String[SeachConnect - 1];
								for (int i = 0; i < (SeachConnect - 1); i++) {
									input[i] = SubListNew[i];
								}

								LogSubLine = ResumCeack(LogSubLine, input);
								// Nothing is written when globals.WriteOFF or the all-threads
								// debug option is on, so the previous baseline stays.
								if (!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread) globals.F_WRITE(globals.P_LOG_2CH_SUB, LogSubLine);
							}
						}else{
							// Without resume, or when every entry was fetched, the whole current
							// list becomes the baseline. Threads left unfetched beyond CONNECT_NUM
							// are then not reported again unless their counts change.
							if (!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread) globals.F_WRITE(globals.P_LOG_2CH_SUB, NowSubLine);
						}		
						Ret_Data.append( "\n ---  検索時間：" );
						// ConvTime formats the elapsed seconds.
						Ret_Data.append( globals.ConvTime((int) (System.currentTimeMillis()/1000) - TIME0));
						Ret_Data.append( " ／ 接続回数：" );
						Ret_Data.append( SeachConnect - 1 );
						Ret_Data.append( " ／ 検索回数：" );
						Ret_Data.append( SeachCount - 1 );
						Ret_Data.append( " ---");
						
						return Ret_Data.toString();
					} else {
						return "【Message】\n掲示板の更新がありませんでした。\n時間を置いて再度、検索してください。";
					}
				}
			} else {
				return "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";
			}
		} catch (IOException e) {
			// Any IOException, including one from the subject list request, ends here. The report
			// gets the counts reached so far and the stack trace, and the log file is not written.
			Ret_Data.append( "\n ---  検索時間：" );
			Ret_Data.append( globals.ConvTime((int) (System.currentTimeMillis()/1000) - TIME0));
			Ret_Data.append( " ／ 接続回数：" );
			Ret_Data.append( SeachConnect -1);
			Ret_Data.append( " ／ 検索回数：" );
			Ret_Data.append( SeachCount - 1);
			Ret_Data.append( " ---");
			e.printStackTrace();
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            Ret_Data.append("\n\n ---[ERROR");
            Ret_Data.append("が発生しました]---\n");
            Ret_Data.append(stringWriter.toString());
			return Ret_Data.toString();
		}

	}
	/**
	 * AsyncTask skips this method after cancel, so the finish time and the callback happen only
	 * for searches that return normally.
	 */
	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		// The finish time is stored in seconds under globals.BBS_TIME_2CH and committed before the
		// callback runs.
		globals.editor.putInt(globals.BBS_TIME_2CH, (int) (System.currentTimeMillis()/1000));
		globals.editor.commit();

		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()){
			m_ProgressDialog.dismiss();
		}
		callbacktask.CallBack(result);
        callbacktask = null;
	}
	/**
	 * cancel(true) interrupts the background thread, and the search loop stops and returns null at
	 * its next isCancelled check.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancelled();
		cancel(true);

		Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました", Toast.LENGTH_LONG).show();

		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()){
			m_ProgressDialog.dismiss();
		}


	}
    public  String ResumCeack(String LogSubLine, String[] list) {

        Map<String, String> MapLogSub = new HashMap<String, String>();
        StringBuilder Ret_Data = new StringBuilder();
        for(int i = 0; i < list.length;i++){
            String[] NewLine = globals.SplitOrg(list[i], "<>");
            // The key is the dat name, and the value is the new count.
            MapLogSub.put(NewLine[0],NewLine[1]);
        }

        String[] LogSub =  globals.SplitOrg(LogSubLine, "\n");


        for(int i = 0; i < LogSub.length;i++){
            if(LogSub[i].indexOf(".dat")!=-1){
                //0：dat番号、　１：コメント数
                String dat = globals.PattenOrg(LogSub[i], "^([0-9]+\\.dat)");
                if(MapLogSub.get(dat) != null){
                    // 末尾の(コメント数)を置き換える
                    String ptn = "(" + dat + ".*?\\()[0-9]+(\\))$";
                    String conv = "$1" + MapLogSub.get(dat) + "$2";
                    LogSub[i] = globals.OrgSubstitutionReg(LogSub[i],ptn,conv);
                    Ret_Data.append(LogSub[i]).append("\n");
                    // Removed, so only fetched threads that are missing from the log are left for
                    // the appending loop.
                    MapLogSub.remove(dat);
                }else{
                    Ret_Data.append(LogSub[i]).append("\n");
                }
            }
        }

        // HashMap order, so appended lines come in no fixed order. SubjectComp later reads their
        // trailing (count) like any other line.
        for (String key : MapLogSub.keySet()) {
            Ret_Data.append( key ).append( "<>＜追加分＞(" ).append( MapLogSub.get(key) ).append( ")\n");
        }
        return Ret_Data.toString();
    }
    /**
     * Lists the threads whose post count differs from the log, one dat<>new count<>old count<>
     * line each. Unchanged threads are left out, and threads missing from the log get old count 0.
     * Example: a logged 123.dat<>A (40) and a current 123.dat<>A (55) give 123.dat<>55<>40<>, and
     * a new 456.dat<>B (3) gives 456.dat<>3<>0<>.
     */
    public String SubjectComp(String NowSubLine,String LogSubLine){
        String[] LogSub =  globals.SplitOrg(LogSubLine, "\n");
        String[] NowSub =  globals.SplitOrg(NowSubLine, "\n");
        String dat_tmp = "";
        String num_dif = "";
        String num_tmp = "";
        String NewData = "";

        Map<String, String> MapLogSub = new HashMap<String, String>();

        for(int i = 0; i < LogSub.length;i++){
            if(LogSub[i].indexOf(".dat")!=-1){
                //0：dat番号、　１：コメント数
                num_tmp = globals.PattenOrg(LogSub[i], "\\(([0-9]+)\\)$");
                dat_tmp = globals.PattenOrg(LogSub[i], "^([0-9]+\\.dat)");
                MapLogSub.put(dat_tmp,num_tmp);
            }
        }

        for(int i = 0; i < NowSub.length;i++){
            num_tmp = globals.PattenOrg(NowSub[i], "\\(([0-9]+)\\)$");
            dat_tmp = globals.PattenOrg(NowSub[i], "^([0-9]+\\.dat)");
            if(MapLogSub.get(dat_tmp) != null){
                if(!num_tmp.equals(MapLogSub.get(dat_tmp))){
                    num_dif = MapLogSub.get(dat_tmp);
                }else{
                    continue;
                }
            }else{
                num_dif = "0";
            }
            NewData = NewData + dat_tmp + "<>" + num_tmp + "<>" + num_dif + "<>\n";
        }
        return NewData;
    }


}
