/*
 * Runs a background keyword search of a message board: it scrapes the paged thread list, compares
 * each thread's response count with the copy saved in a log file, and fetches only threads whose
 * count changed or that are new. For each such thread it reads response pages, walking each page's
 * posts from last to first within a per-thread budget, and reports the posts that pass the keyword
 * test in Globals. A horizontal progress dialog is shown before the work starts, is fed through
 * publishProgress, and can cancel the task. When the task finishes without cancellation, the log
 * is updated unless writing is switched off, the search time is stored, and the text is handed to
 * a CallBackTask set through setOnCallBack.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Progress values are percentages from 0 to 100, and the result is the report, error or message
 * text passed to the callback.
 */
public class AsyncTaskBAKUSAI extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener{

    /**
     * Per-thread cap on responses examined; SubjectComp also uses it to set the starting count of
     * a thread missing from the log, so a new thread at 523 responses starts from 423.
     */
    private int MAX_RES_GET = 100;  // ログが無い（初回起動）時の取得レス数（最大）
    /**
     * Number of subject-list pages GetSubList requests, p=1 through p=15.
     */
    private int MAX_SUB_PAGE = 15;       // サブジェクトページング数（15ページ目以降はループを中断する）
    /**
     * Upper bound on response pages fetched per thread, p=1 through p=20, even when the count
     * budget is not yet spent.
     */
    private int MAX_RES_PAGE = 20;        // レスページング数（20ページ目以降はループを中断する）
    private HttpGet httpGet;
    private HttpPost httpPost;
    private HttpResponse httpResponse;
    /**
     * One client serves every request of the task, both the subject-list POSTs and the thread-page
     * GETs.
     */
    private HttpClient httpClient = new DefaultHttpClient();
    public ProgressDialog m_ProgressDialog;     // プログレスバー
    private CallBackTask callbacktask;          // コールバック
    private Activity mainActivity;              // コンテキスト（メインアクティビティ）
    Globals globals;

    public void setOnCallBack(CallBackTask _cbj)
    {
        // Must be set before the task finishes, because onPostExecute calls the callback without a
        // null check.
        callbacktask = _cbj;
    }

    public AsyncTaskBAKUSAI(Activity activity) {
        this.mainActivity = activity;
        // The cast throws ClassCastException unless the application object is a Globals.
        globals = (Globals) activity.getApplication();
    }

    /*===================================================================================
        コールバック
     ===================================================================================*/

    public static class CallBackTask
    {
        /**
         * Called on the UI thread from onPostExecute with the report, error or message text;
         * callers subclass and override it.
         */
        public void CallBack(String result){}
        public void CallProgress(Integer progress){}
    }

    /*===================================================================================
        //実行前処理（プログレスバーを出力）
    ===================================================================================*/

    @Override
    protected void onPreExecute() {

        // プログレスバーの作成
        m_ProgressDialog = new ProgressDialog(mainActivity);
        m_ProgressDialog.setTitle("Please wait");
        m_ProgressDialog.setMessage("読み込み中..."); // 表示するメッセージ
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // バーの形式を指定
        m_ProgressDialog.setMax(100); // 最大値を指定
        m_ProgressDialog.setProgress(0);// 現在値を指定
        m_ProgressDialog.setCancelable(true);// キャンセルできるように
        // The Back key and the Cancel button both end up in onCancel, since Dialog.cancel() fires
        // the cancel listener.
        m_ProgressDialog.setOnCancelListener(this);
        m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        m_ProgressDialog.show();

    }

    /*===================================================================================
        //実行処理
    ===================================================================================*/
    @Override
    protected void onProgressUpdate(Integer... values) {

        // Runs on the UI thread; values[0] is a percentage that matches setMax(100).
        super.onProgressUpdate(values);
        // プログレスバーの進捗
        m_ProgressDialog.setProgress(values[0]);
    }

    @Override
    protected String doInBackground(String... url){

        // Collects one header line per searched thread, the matched posts, connection failure
        // notes and a closing statistics line.
        StringBuilder ret_data = new StringBuilder();
        // Start time in whole seconds; the elapsed seconds go to ConvTime at the end.
        int time0 = (int) (System.currentTimeMillis()/1000);
        // The counters start at 1 and are reported minus one: SeachCount counts bodies that
        // reached the keyword test, SeachConnect counts thread entries taken from the new list,
        // SeachConnect2 counts response pages read without an IOException.
        int SeachCount = 1;
        int SeachConnect = 1;
        int SeachConnect2 = 1;

        /* 掲示板サブジェクト一覧を取得する */
        String NowSubLine = GetSubList(globals.URL_BAKUSAI_NOW);


        /* サブジェクト一覧取得失敗 */
        if(NowSubLine == null) {
            // GetSubList returns null as soon as any page request throws IOException.
            return  "【ERROR】\n"
                    + "サブジェクトリストの取得に失敗しました\n"
                    + "URLの設定及び、接続状態を確認してください。\n"
                    + "\n";
        }
        /* サブジェクト一覧取得失敗 */
        if(NowSubLine.indexOf("<>") == -1) {
            // No separator means no thread entry was parsed from any page, for example when every
            // page lacked the thread-number span.
            return  "【ERROR】\n"
                    + "サブジェクトリストの取得に失敗しました\n"
                    + "URLの設定及び、接続状態を確認してください。\n"
                    + "\n";
        }

        /* （初回起動時）ログファイル無し or 空のファイル場合 */
        String LogSubLine = globals.F_READ(globals.P_LOG_BAKUSAI_SUB);

        // On a first run the current list is saved as the baseline and nothing is searched, so
        // only later changes are reported; with the all-thread debug option the log is instead
        // treated as empty, so SubjectComp reports every thread as new.
        if((LogSubLine == null || LogSubLine.length() == 0) && !globals.PCheckBox_Debug_ALLThread){
            globals.F_WRITE(globals.P_LOG_BAKUSAI_SUB,NowSubLine);
            return  "【Message】\n"
                    + "初回起動時は、データを初期化します。\n"
                    + "時間を置いて再度、検索してください。";
        }

        /* 比較対象（全スレ 検索）*/
        if(globals.PCheckBox_Debug_ALLThread) LogSubLine = "";


        /* チェック：更新されたスレ or 新規スレ */
        String NewData = SubjectComp(NowSubLine ,LogSubLine);
        // 更新されたスレと、新規スレのみをピックアップ

        /* NEWデータ取得失敗 */
        if(LogSubLine == null || NewData == null || NewData.equals("")) {
            // An empty result from SubjectComp means every thread's current count equals its
            // logged count.
            return  "【Message】\n"
                    + "掲示板の更新がありませんでした。\n"
                    + "時間を置いて再度、検索してください。";
        }

        /* スレ更新数から、レス数とレスページ数を求め、取得開始 */

        String[] SubListNew = globals.SplitOrg(NewData,"\n");
        System.out.println("SubListNew.length" + SubListNew.length);
        // Each entry is url<>current count<>logged count<>; a thread logged at 480 and now at 523
        // gets a budget of 43 responses.
        for(int i = 0; i < SubListNew.length ; i++) {
            //コネクションチェック
            if(globals.CONNECT_NUM < SeachConnect || isCancelled()) break;

            // With more changed threads than CONNECT_NUM, progress is measured against CONNECT_NUM
            // (33, 66, 100 for a limit of 3); otherwise against the list length, taken before the
            // thread is processed (0, 33, 66 for three threads).
            if(SubListNew.length > globals.CONNECT_NUM) {
                publishProgress((int) (((double) SeachConnect / (double) globals.CONNECT_NUM) * 100));
            }else{
                publishProgress((int) (((double) i / (double) SubListNew.length) * 100));
            }
            // Incremented for every entry that passes the limit check, including entries skipped
            // below, so SeachConnect - 1 is the number of entries consumed and the check above
            // stops the loop once it exceeds CONNECT_NUM.
            SeachConnect++;


            // Field 0 is the thread URL, field 1 the current count, field 2 the logged count.
            String[] NewLine = globals.SplitOrgReg(SubListNew[i],"<>");
            if (globals.Debug && NewLine.length >= 3) System.out.println("■■■■■" + NewLine[0] + " : " + NewLine[1] + " : " + NewLine[2]);

            //配列サイズ不正回避
            if (NewLine.length < 3) continue;
            if (globals.Debug) System.out.println("配列サイズ問題回避");

            // スレURL+既読番号+未読番号
            ret_data.append(i+1);
            ret_data.append(": ");
            ret_data.append(NewLine[0]);
            ret_data.append(" (");
            ret_data.append(NewLine[2]);
            ret_data.append("->");
            ret_data.append(NewLine[1]);
            ret_data.append(")\n");

            /* レス取得（検索）数の算出 */
            int num_now =  Integer.parseInt(NewLine[1]);
            int num_old =  Integer.parseInt(NewLine[2]);
            // When the current count is below the logged one the difference is negative, so the
            // thread is skipped after its header line is written.
            int count =  num_now - num_old;

            // レス取得（検索）数を制限する
            if(count > MAX_RES_GET || globals.PCheckBox_Debug_ALLThread) count = MAX_RES_GET;
            if(count < 1) continue;


            /* レス結果からメッセージ構築（レスページループ）*/
            for(int ii = 1; ii <=  MAX_RES_PAGE; ii++) {

                // count is decremented once per response examined below, so the page loop stops
                // once the budget is spent.
                if(count < 1) break;

                // The page URL is the thread URL followed by p=N/, so p=1/, then p=2/ and so on.
                StringBuilder url_set = new StringBuilder();
                url_set.append(NewLine[0]);
                url_set.append("p=");
                url_set.append(ii);
                url_set.append("/");
                if (globals.Debug) System.out.println("★URL★" + url_set);

                String html;
                try {
                    httpGet = new HttpGet(url_set.toString());
                    httpGet.setHeader("Accept-Encoding", "gzip, deflate");

                    httpResponse = httpClient.execute(httpGet);
                    // A gzip Content-Encoding goes through globals.gzip_string, and any other or
                    // missing encoding is read directly; both decode the body as Shift_JIS.
                    if (httpResponse.getHeaders("Content-Encoding").length > 0) {
                        if ("gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())) {
                            html = globals.gzip_string(httpResponse, "SJIS");
                        } else {
                            html = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
                        }
                    } else {
                        html = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
                    }

                } catch (IOException e) {
                    // A failed page adds a note and moves on to the next page of the same thread,
                    // leaving the count budget untouched.
                    ret_data.append("※接続に失敗しました\n");
                    continue;
                }

                SeachConnect2++;


                // Each match is the inner content of one article div, up to its closing dd tag.
                List<String> ResList = globals.PattenOrgALL_DOTALL(html,"<div class=\"article\"[^>]+>(.*?</dd>)</div>");



                if(globals.Debug) System.out.println("★ResSize：" + ResList.size());

                /* レス結果からメッセージ構築 */
                if (ResList == null || ResList.size() == 0) {
                    if (globals.Debug) System.out.println("レス取得失敗：");
                    continue;
                }

                // Posts are walked from the last match on the page back to the first.
                for(int iii = ResList.size() -1; iii >= 0 ;iii--){

                    if(count < 1) break;
                    // The budget is spent before any check, so posts that lack a number or a body
                    // still count toward the limit.
                    count--;
                    //レス番号
                    String ResNum = globals.PattenOrg(ResList.get(iii), ">#([0-9]+)</a>");
                    // The post number is the digits inside a '#N' link; an empty string means none
                    // was found, and the post is dropped.
                    if(ResNum.equals(""))continue;
                    if(globals.Debug) System.out.println("レス番号：" + ResNum);

                    //本文
                    String ResMsg = globals.PattenOrgALL_DOTALL_ONE(ResList.get(iii), "<div class=\"resbody\"[^>]+>(.*?)</div>");
                    if(globals.Debug) System.out.println("本文：" + ResMsg);

                    if(ResMsg.equals("")) {
                        if(globals.Debug) System.out.println("本文取得失敗：");
                        continue;
                    }


                    // With tag removal on, every <...> span is stripped non-greedily, and a body
                    // that was only markup is then dropped.
                    if(globals.PCheckBox_TagDel) {
                        if (globals.Debug) System.out.println("タグ除去：");

                        // タグ除去
                        ResMsg = globals.OrgSubstitutionRegALL(ResMsg, "<.+?>", "");
                        if(ResMsg.equals("")) continue;
                    }

                    SeachCount++;

                    /* キーワード検索 */
                    if(globals.MainKeySeach(ResMsg)) {
                        // A match records the post number and the page URL, plus the body when the
                        // log-print option is on.
                        ret_data.append("■書込み番号:");
                        ret_data.append(ResNum);
                        ret_data.append("\n");

                        ret_data.append(url_set.toString());
                        ret_data.append("\n");
                        if(globals.PCheckBox_LogPrint) {
                            ret_data.append(ResMsg);
                            ret_data.append("\n");
                        }

                    }

                }
            }

        }

        /* ログ出力 */
        // A cancelled search keeps the old log, so its threads are searched next time.
        if (isCancelled()) return null;
        // The list length differs from SeachConnect - 1 only when the loop stopped at the
        // connection limit; with 5 changed threads and CONNECT_NUM 3, SeachConnect ends at 4, so
        // entries 4 and 5 are left for the next run.
        if(globals.PCheckBox_Resume && SubListNew.length != (SeachConnect-1)) {
            if(globals.PCheckBox_Resume) {
                ret_data.append("\n---  未検索スレッド(次回検索分)   ---\n");
                // Lists the unsearched entries, numbered from where the search stopped.
                for (int i = SeachConnect - 1; i < SubListNew.length; i++) {
                    String[] NewLine = globals.SplitOrg(SubListNew[i], "<>");
                    ret_data.append(i+1);
                    ret_data.append(":");
                    ret_data.append(NewLine[0]);
                    ret_data.append("\n");
                }
                //（次回用）未検索分を検索結果から切り出し
                String input[] = new String[SeachConnect - 1];

                for (int i = 0; i < SeachConnect - 1; i++) {
                    input[i] = SubListNew[i];
                }
                LogSubLine = ResumCeack(LogSubLine, input);
                // Nothing is written when WriteOFF or the all-thread debug option is set.
                if (!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread)
                    globals.F_WRITE(globals.P_LOG_BAKUSAI_SUB, LogSubLine);
            }

        } else {
            // Every changed thread was searched, so the fresh subject list replaces the log as the
            // new baseline.
            if(!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread) globals.F_WRITE(globals.P_LOG_BAKUSAI_SUB,NowSubLine);
        }

        // Statistics: elapsed time, threads taken, pages read and bodies tested.
        ret_data.append("\n ---  検索時間：");
        ret_data.append(globals.ConvTime((int) (System.currentTimeMillis()/1000) - time0));
        ret_data.append(" ／ 接続回数：");
        ret_data.append((SeachConnect-1));
        ret_data.append(" ／ スレ接続：");
        ret_data.append((SeachConnect2-1));
        ret_data.append(" ／ 検索回数：");
        ret_data.append((SeachCount-1));
        ret_data.append(" ---");

        return ret_data.toString();
    }

    /*===================================================================================
    　機能　：サブジェクトリスト取得
    　引数　：サブジェクト一覧のURL
    　戻り値：サブジェクトリスト（取得失敗時は null）
    　備考　：なし
     ===================================================================================*/

    public String GetSubList(String url) {

        // Builds one line per thread, url<>count<>, across all pages; the result is empty if no
        // page lists a thread.
        StringBuilder ret_data = new StringBuilder();

        for(int i = 1 ; i <= MAX_SUB_PAGE; i++){

            String html;
            try{
                // The page URL is the given url with p=N appended, with no trailing slash.
                StringBuilder url_page = new StringBuilder(url);
                url_page.append("p=");
                url_page.append(String.valueOf(i));

                httpPost = new HttpPost(url_page.toString());
                httpPost.setHeader("User-Agent", globals.User_Agent);
                // The Referer is the unpaged list URL.
                httpPost.addHeader("Referer", url);
                httpPost.setHeader("Accept-Encoding", "gzip, deflate");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getHeaders("Content-Encoding").length > 0) {
                    if ("gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())) {
                        html = globals.gzip_string(httpResponse, "SJIS");
                    } else {
                        html = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
                    }
                } else {
                    html = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
                }


            } catch (IOException e) {
                // A single failed page discards the whole list.
                return null;
            }

            // スレッド一覧が無いページは読み飛ばす
            if(html.indexOf("<span class=\"thrNumber\">") == -1 ) {
                continue;
            }

            // Each match is one thread entry, from the thread-number span up to the next line
            // break tag.
            List<String> ResList = globals.PattenOrgALL_DOTALL(html,"<span class=\"thrNumber\">(.*?)<br />");
            if(ResList == null) continue;

            // サブジェクト
            for(int ii = 0; ii < ResList.size(); ii++) {
                // URL
                String Thread_url = globals.PattenOrgEND(ResList.get(ii), "<a href=\"([^\"]+/)tp=[0-9]+/");

                // The link must contain a tp=N/ segment, and the captured path up to the slash
                // before it becomes the thread URL; entries without one are skipped.
                if (Thread_url.equals("")) continue;

                // スレッド番号
                String Thread_NUM = globals.PattenOrg(ResList.get(ii), "</a>&nbsp;\\(([0-9]+)");
                // A missing count defaults to 1.
                if (Thread_NUM.equals("")) Thread_NUM = "1";

                // Captured paths are relative, so the site's host prefix is added in front.
                ret_data.append("http://bakusai.com");
                ret_data.append(Thread_url);
                ret_data.append("<>");
                ret_data.append(Thread_NUM);
                ret_data.append("<>\n");

            }
        }
        return ret_data.toString();
    }

    /*===================================================================================
      //終了処理
    ===================================================================================*/

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread only when the task was not cancelled; a cancelled AsyncTask goes
        // to onCancelled instead, so neither the time nor the callback is touched in that case.
        super.onPostExecute(result);

        /* 検索時間の保存 */
        globals.editor.putInt(globals.BBS_TIME_BAKUSAI, (int) (System.currentTimeMillis()/1000));
        // Stores the finish time in epoch seconds under BBS_TIME_BAKUSAI.
        globals.editor.commit();

        // プログレスバーが表示されている場合は消す
        if(m_ProgressDialog != null) {
            if (m_ProgressDialog.isShowing()) m_ProgressDialog.dismiss();
        }

        // コールバック（呼び出し先のメソッドを呼び出す）
        callbacktask.CallBack(result);

        // Drops the reference after use, so the task no longer holds the caller's callback object.
        callbacktask = null;
    }

    /*===================================================================================
        キャンセル
     ===================================================================================*/
    @Override
    public void onCancel(DialogInterface dialog) {

        // Runs on the UI thread; cancel(true) interrupts the worker and makes isCancelled() true,
        // so doInBackground stops at its next check and returns null without writing the log.
        super.onCancelled();
        cancel(true);

        Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました",
                            Toast.LENGTH_LONG).show();

        if(m_ProgressDialog != null) {
            if (m_ProgressDialog.isShowing()) m_ProgressDialog.dismiss();
        }
    }

    /*===================================================================================
        ログファイル更新
           残り（引数 list）をログに追記する
           前回の残りデータが残っている場合は更新する
           リストが無い場合はそのまま返す
     ===================================================================================*/
    public  String ResumCeack(String LogSubLine ,String list[]) {

        //[サブジェクト<>未読数、サブジェクト<>未読数 … ]
        Map<String, String> MapLogSub = new HashMap<String, String>();

        StringBuilder ret_data = new StringBuilder();

        //リストの読み込み(未読スレ)
        for (int i = 0; i < list.length; i++) {

            //<>区切りに分割（前回登録分）
            String[] NewLine = globals.SplitOrg(list[i],"<>");
            // Keyed by thread URL and valued by the current count, so these threads are recorded
            // as read up to now; a duplicate URL keeps the later entry.
            MapLogSub.put(NewLine[0], NewLine[1]);
        }

        //ログ読み込み(新登録分＋更新）
        String LogSub[] = globals.SplitOrg(LogSubLine, "\n");

        // Log lines without a separator are dropped, and the others are kept in their original
        // order.
        for (int i = 0; i < LogSub.length ; i++) {

            if(LogSub[i].indexOf("<>") != -1) {
                //掲示板名抜き出し（既読なし）
                String dat = globals.PattenOrg(LogSub[i], "^([^<]+)");

                if(MapLogSub.get(dat) != null) {
                    //（旧登録分）未読をリストから更新
                    LogSub[i] = globals.OrgSubstitutionReg(LogSub[i], "<>[0-9]+<>", "<>" + MapLogSub.get(dat) + "<>");
                    // The count between separators is replaced by the searched count, so
                    // url<>480<> becomes url<>523<>, and the entry is removed so it is not
                    // appended a second time.
                    ret_data.append(LogSub[i]);
                    ret_data.append("\n");
                    MapLogSub.remove(dat);
                }else {
                    // Threads that were not searched keep their logged count.
                    ret_data.append(LogSub[i]);
                    ret_data.append("\n");
                }
            }
        }
        // 新しく登録したデータを記録
        Iterator<String> it = MapLogSub.keySet().iterator();
        // Searched threads missing from the log are appended as url<>count<> in HashMap iteration
        // order, which is unspecified.
        while(it.hasNext()){
            String key = it.next();
            ret_data.append(key);
            ret_data.append("<>");

            ret_data.append(MapLogSub.get(key));
            ret_data.append("<>\n");
        }

        return ret_data.toString();
    }

    /*===================================================================================
        サブジェクト比較
    　引数：最新のサブジェクトリスト、ログのサブジェクトリスト
    　戻り値：不一致のサブジェクト
    ===================================================================================*/
    public  String SubjectComp(String NowSubLine ,String LogSubLine) {

        // ログファイル読み込み
        String LogSub[] = globals.SplitOrg(LogSubLine, "\n");

        // 最新スレッド読み込み
        String NowSub[] = globals.SplitOrg(NowSubLine, "\n");

        //[サブジェクト<>未読数、サブジェクト<>未読数 … ]
        Map<String, String> MapLogSub = new HashMap<String, String>();

        // Produces url<>current<>logged<> for every thread whose count differs from the log or
        // which the log lacks.
        StringBuilder ret_data = new StringBuilder();

        //読み込んだログファイル情報を登録
        for (int i = 0; i < LogSub.length ; i++) {

            if(LogSub[i].indexOf("<>") != -1) {
                //レス番号(既読あり)
                String num = globals.PattenOrg(LogSub[i], ">([0-9]+)<>$");
                //掲示板名抜き出し（既読なし）
                String dat = globals.PattenOrg(LogSub[i], "^([^<]+)");
                // The thread URL, meaning the text before the first '<', maps to the digits just
                // before the trailing separator; a duplicate URL keeps the later line.
                MapLogSub.put(dat, num);
            }
        }

        //比較
        for (int i = 0; i < NowSub.length ; i++) {

            //レス番号(既読あり)
            String num = globals.PattenOrg(NowSub[i], ">([0-9]+)<>$");
            //掲示板名抜き出し（既読なし）
            String dat = globals.PattenOrg(NowSub[i], "^([^<]+)");

            // ログ(MapLogSub) にスレッドが存在する
            if(MapLogSub.get(dat) != null) {
                // 取得したスレッド数と、ログのスレッドの数が違う場合
                if (!num.equals(MapLogSub.get(dat))) {
                    // For a changed thread the current count goes in field 1 and the logged count
                    // in field 2, for example url<>523<>480<>.
                    ret_data.append(dat);
                    ret_data.append("<>");
                    ret_data.append(num);
                    ret_data.append("<>");
                    ret_data.append(MapLogSub.get(dat));
                    ret_data.append("<>\n");
                }

            } else {
                //最新取得時のスレッド数をベースに（未登録）スレッド数を返す
                int num_log =  Integer.parseInt(num) - MAX_RES_GET;
                // A new thread starts MAX_RES_GET below its current count, with a floor of zero:
                // 523 gives 423, and 40 gives 0.
                if(num_log < 1) num_log = 0;
                ret_data.append(dat);
                ret_data.append("<>");
                ret_data.append(num);
                ret_data.append("<>");
                ret_data.append(num_log);
                ret_data.append("<>\n");
            }
        }

        return ret_data.toString();

    }


}
