/*
 * Runs a YouTube keyword search in the background while a cancellable progress dialog is shown.
 * doInBackground joins the search keys into one query and fetches up to YT_NUM result pages. From
 * each result block it takes the title, channel name and video ID, skips IDs already in the saved
 * log, and reports the videos whose title has a sub-key and no NG word. New IDs go in front of the
 * old log, which is trimmed to YT_LOG + 1000 entries and written back. onPostExecute stores the
 * finish time, closes the dialog and passes the report to the callback, which must be set through
 * setOnCallBack before the task finishes.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

//=====================================================================
//YT
//=====================================================================
public class AsyncTaskYouTube extends AsyncTask<String, Integer, String>
    implements DialogInterface.OnCancelListener {
 /**
  * Hosts the dialog and toast, and supplies the Globals application object.
  */
 private Activity mainActivity;

 /**
  * Receives the final report; onPostExecute calls it with no null check and then clears it.
  */
 private CallBackTask callbacktask;
 /**
  * One client is reused for every page request of this task.
  */
 private HttpClient httpClient = new DefaultHttpClient();
 private HttpGet httpGet;
 private HttpResponse httpResponse;

 /**
  * Shared state: settings, search keys, file helpers and the preference editor.
  */
 Globals globals;
 public ProgressDialog m_ProgressDialog;

 /**
  * Default callback with empty bodies; callers subclass it and override CallBack to get the
  * report.
  */
 public static class CallBackTask {
  public void CallBack(String result) {
  }
  public void CallProgress(Integer progress) {
  }
 }

 public AsyncTaskYouTube(Activity _ma) {
  mainActivity = _ma;
  // The cast requires the app's Application object to be a Globals, or it throws
  // ClassCastException.
  globals = (Globals)_ma.getApplication();
 }

 public void setOnCallBack(CallBackTask _cbj) {
  callbacktask = _cbj;
 }


 //ダイアログ生成**************************
 protected void onPreExecute() {
  // Runs on the UI thread before doInBackground; the 0 to 100 bar matches the percentages sent by
  // publishProgress.
  m_ProgressDialog = new ProgressDialog(mainActivity);
  m_ProgressDialog.setTitle("Please wait");
  m_ProgressDialog.setMessage("読み込み中...");
  m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

  m_ProgressDialog.setMax(100);
  m_ProgressDialog.setProgress(0);
  m_ProgressDialog.setCancelable(true);
  // The back key and the Cancel button both end in onCancel through this listener.
  m_ProgressDialog.setOnCancelListener(this);
  m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
      new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog,
                           int which) { //押されたらキャンセル
        dialog.cancel();
       }
      });
  m_ProgressDialog.show();
 }

 //進度更新**************************************
 protected void onProgressUpdate(Integer... values) {
  super.onProgressUpdate(values);
  // Only the first value is used, because doInBackground publishes one value per page.
  m_ProgressDialog.setProgress(values[0]);
 }


 //キャンセルされた場合*************************************
 public void onCancel(DialogInterface dialog) {
  super.onCancelled();
  // Sets isCancelled, so the page loop stops at its next check; AsyncTask then skips
  // onPostExecute, which is why the dialog is closed here.
  cancel(true);
  Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました",
      Toast.LENGTH_LONG).show();
  if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
   m_ProgressDialog.dismiss();
 }

 //onPostExecute*****************************************************
 protected void onPostExecute(String result) {
  super.onPostExecute(result);
  // Stores the finish time in Unix seconds under BBS_TIME_YOUTUBE; commit writes it synchronously.
  globals.editor.putInt(globals.BBS_TIME_YOUTUBE,(int)(System.currentTimeMillis() / 1000));
  globals.editor.commit();
  //ダイアログ削除
  if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
   m_ProgressDialog.dismiss();
  //コールバック（）
  callbacktask.CallBack(result);
  // Drops the reference to the caller's callback once it has been used.
  callbacktask = null;
 }

 //doInBackground***********************************************************
 protected String doInBackground(String... url) {
  List<String> ResList, YT_List, LogDATA, AllDATA;
  String NAME, MSG, ID, IMG, encodeStr, key;
  String html;
  StringBuilder ret_data = new StringBuilder();
  //処理開始時間
  int time0 = (int)(System.currentTimeMillis() / 1000);
  //YouTube-SEARCH
  int SeachCount = 1, SeachCountHit = 1, SeachConnect = 1;
  Boolean f;

  //前回のログ読み込み
  String LogSubLine = globals.F_READ(globals.P_LOG_YOUTUBE_SUB);
  if (globals.Debug) System.out.println("★LOG:" + LogSubLine);
  LogDATA = null;
  int i, ii, k, nn, n;
  // A capacity of (YT_LOG + 1000) * 4 / 3 holds the full log size under the default 0.75 load
  // factor without rehashing; for example, YT_LOG 500 gives 2000.
  Map<String, Boolean> MapLog = new HashMap<>((globals.YT_LOG + 1000) * 4 / 3 );
  if (globals.Debug) System.out.println("前回のログをListに格納");
  if (LogSubLine != null){
   if (globals.Debug) System.out.println("LogSubLineがNullで無い場合の処理");
   // Each line of the saved log is a video ID seen before; the list is kept to append after the
   // new IDs, and the map gives fast lookups.
   LogDATA = new ArrayList<>(Arrays.asList(globals.SplitOrg(LogSubLine, "\n")));
   if (globals.Debug) System.out.println("★LogSub：" + LogDATA.size());
   for (i = 0, n = LogDATA.size(); i < n; i++){
    if (LogDATA.get(i).indexOf("") != -1){
     MapLog.put(LogDATA.get(i), true);
    }
   }//for
  }//if
  if (globals.PCheckBox_Debug_ALLThread){
   if (globals.Debug) System.out.println("デバック用の処理：LogDATA.clear(０)" + LogDATA );
   // Old IDs are shown again, and they are not carried into the saved log.
   if (LogDATA != null) LogDATA.clear();
   MapLog.clear();
   if (globals.Debug) System.out.println("デバック用の処理：LogDATA.clear(１)" + LogDATA );
  }
  //検索URL作成
  key = StringUtils.join(globals.SeachKeyList, " OR ");
  try {
   // For example, keys a and b become "a OR b", which is URL-encoded and appended to U_YOUTUBE_S.
   encodeStr = globals.U_YOUTUBE_S + URLEncoder.encode(key, "UTF-8");
  } catch (IOException e) {
   ret_data.append("※URL作成ERROR\n");
   return ret_data.toString();
  }
  if (globals.Debug) System.out.println("■URL" + encodeStr);

  YT_List = new ArrayList<>();
  while(true){
   // SeachConnect is the number of the next page and counts the passes, so at most YT_NUM passes
   // run; with YT_NUM 4, pass 1 shows 25 and pass 4 shows 100.
   if (globals.YT_NUM < SeachConnect || isCancelled()) break;
   publishProgress((int) ((SeachConnect / (double)globals.YT_NUM) * 100));
   //********************************************************************
   try {
    httpGet = new HttpGet(encodeStr);
    httpGet.setHeader("Accept-Encoding", "gzip, deflate");
    httpGet.setHeader("User-Agent", globals.User_Agent);
    httpGet.setHeader("Referer", globals.U_YOUTUBE_T);
    httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    HttpResponse httpResponse = httpClient.execute(httpGet);
    // The body goes through gzip_string only when the first Content-Encoding header is gzip;
    // otherwise it is read as plain UTF-8.
    if (httpResponse.getHeaders("Content-Encoding").length > 0 && "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())){
     html = globals.gzip_string(httpResponse, "UTF-8");
    } else {
     html = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    }
    if (globals.Debug) System.out.println("\n");
    if (globals.Debug) System.out.println("★URL★ " + encodeStr);
    if (globals.Debug) System.out.println("HTML取得");
   } catch (IOException e) {
    if (globals.Debug) System.out.println("※接続失敗 (page:");
    ret_data.append("※接続失敗 (page:").append(SeachConnect).append(")\n");
    // A failed request uses up one of the YT_NUM passes, and the next pass asks for the same page.
    SeachConnect++;
    continue;
   }
   SeachConnect++;
   //次のURL-Check
   encodeStr = globals.OrgSubstitutionReg(encodeStr,"page=[0-9]+","page="+SeachConnect);
   if (globals.Debug) System.out.println("Next-URL: " + encodeStr);
   //HTMLデータチェック
   if (html.indexOf("<h3 class=\"yt-lockup-title \">") == -1) {
    // A later page without results ends the search and keeps the earlier pages.
    if (SeachConnect > 2) break;
    if (globals.Debug) System.out.println("[HTML] データ取得ERROR");
    // When the first page has no result heading, this error text is the whole report and no log is
    // written.
    return "[HTML] データ取得ERROR";
   }
   //全データを行で分割
   ResList = globals.PattenOrgALL_DOTALL(html, "<h3 class=\"yt-lockup-title \"><a href=\"(.*?)</div></li>");
   if (globals.Debug && !ResList.isEmpty()) System.out.println("★LineData: " + ResList.get(0));
   if (globals.Debug) System.out.println("★SIZE: " + ResList.size());
   if (ResList == null) {
    if (globals.Debug) System.out.println("[ResList] データ取得ERROR");
    return "[ResList] データ取得ERROR";
   }
   //*********************************************************************
   //１データ毎に解析
   for (ii = 0, n = ResList.size(); ii < n; ii++) {
    if (globals.Debug) System.out.println("★ResList.get(" + ii + "):" + ResList.get(ii));
    //---------------------------------------------
    MSG = globals.PattenOrgALL_DOTALL_ONE(ResList.get(ii), "title=\"([^\"]+)");
    if (globals.Debug) System.out.println("★MSG："+MSG);
    // An empty value means the title attribute was not found, so the block is skipped.
    if (MSG.equals("")) {
     if (globals.Debug) System.out.println("本文取得ERROR：" + ResList.get(ii));
     continue;
    }
    //---------------------------------------------
    NAME = globals.PattenOrgALL_DOTALL_ONE(ResList.get(ii), ">([^<]+)</a></div><[a-zA-Z]+ class=\"yt-lockup-meta[ \"]");
    if (globals.Debug) System.out.println("★NAME："+NAME);
    // The channel name only acts as a presence check here.
    if (NAME.equals("")) continue;
    //---------------------------------------------
    ID = globals.PattenOrgALL_DOTALL_ONE(ResList.get(ii), "/watch\\?v=([^\"]+)");
    if (globals.Debug) System.out.println("★ID："+ID);
    if (ID.equals("")) continue;
    //---------------------------------------------
    if (MapLog.get(ID) != null) continue;
    YT_List.add(ID);
    //---------------------------------------------
    IMG = "";
    if (globals.YT_IMG) {
     StringBuilder buff = new StringBuilder();
     // The thumbnail URL is built from the video ID alone.
     buff.append("http://i.ytimg.com/vi/");
     buff.append(ID);
     buff.append("/mqdefault.jpg");
     IMG = buff.toString();
     if (globals.Debug) System.out.println("★IMG：" + IMG);
    }
    // SeachCount counts new videos; SeachCountHit counts only those that pass both title filters.
    SeachCount++;
    //*********************************************************************
    // コンテンツ検索
    //---------------------------------------------
    f = false;
    // The title must contain at least one sub-key; empty entries are skipped so they cannot match
    // every title.
    for (k = 0, nn = globals.SeachKeySubList.size(); k < nn; k++) {
     if (globals.SeachKeySubList.get(k).equals("")) continue;
     if (MSG.contains(globals.SeachKeySubList.get(k))) {
      f = true;
      break;
     }
    }
    if (!f) continue;
    //---------------------------------------------
    f = false;
    // A title that contains any non-empty NG word is dropped.
    for (k = 0, nn = globals.YT_NG_List.size(); k < nn; k++) {
     if (globals.YT_NG_List.get(k).equals("")) continue;
     if (MSG.contains(globals.YT_NG_List.get(k))) {
      f = true;
      break;
     }
    }
    if (f) continue;
    SeachCountHit++;
    //---------------------------------------------
    //リンクURL
    if (globals.YT_IMG) {
     ret_data.append("\n\n\n\n<img src='");
     ret_data.append(IMG);
     ret_data.append("'　style=\"width: 180px; height: 150px; float: left;\">\n ");
    } else {
     ret_data.append("■検索Hit:\n");
    }
    // Each hit starts with a thumbnail tag or a heading, then a link made of U_YT_STAT and the ID,
    // then the title if enabled.
    ret_data.append(globals.U_YT_STAT);
    ret_data.append(ID);
    ret_data.append("\n");
    //コンテンツ内タグカット
    if (globals.PCheckBox_TagDel) MSG = globals.OrgSubstitutionRegALL(MSG, "<.+?>", "");
    //本文
    if (globals.PCheckBox_LogPrint){
     ret_data.append(MSG);
     ret_data.append("\n\n");
    }
   }
  }
  // A cancelled search writes no log, so its videos are shown next time.
  if (isCancelled()) return null;
  //*********************************************************************
  //ログデーターを保存
  AllDATA = new ArrayList<>();
  // New IDs come first and the old log after them, so trimming from the end removes the oldest
  // entries.
  if (YT_List != null) AllDATA.addAll(YT_List);
  if (LogDATA != null) AllDATA.addAll(LogDATA);
  if (globals.Debug) System.out.println("★YT_List："+YT_List.size());
  if (globals.Debug) System.out.println("★AllDATA："+AllDATA.size());
  //全データ数が制限数を超える場合に消す
  for (i = AllDATA.size(); i > globals.YT_LOG + 1000; i--) {
   AllDATA.remove(i - 1);
  }
  globals.F_WRITE(globals.P_LOG_YOUTUBE_SUB, StringUtils.join(AllDATA, '\n')); //ファイルに書き込み
  // The counters started at 1, hence the minus 1; the connection count includes failed requests.
  ret_data.append("\n")
   .append(" ---")
   .append("  検索時間：").append(globals.ConvTime((int)(System.currentTimeMillis() / 1000) - time0))
   .append(" ／ 接続回数：").append(SeachConnect - 1)
   .append(" ／ 検索回数：").append(SeachCount - 1)
   .append("(").append(SeachCountHit - 1).append(")")
   .append(" ---\n")
   .append(" --- ログデータ: ").append(AllDATA.size()).append(" / ").append(globals.YT_LOG + 1000)
   .append(" ---\n");

  return ret_data.toString();
 } //End-doinBackground

}
