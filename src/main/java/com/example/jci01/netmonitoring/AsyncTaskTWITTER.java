/*
 * Runs a paged keyword search on a background thread and builds a text/HTML report of new matching
 * posts, with a cancellable horizontal progress dialog on the UI thread. onPreExecute shows the
 * dialog, and doInBackground reads the saved ID log and fetches pages until a page count is
 * reached. It extracts each status block, skips IDs already logged, filters them by retweet,
 * sub-keyword and blocked-word rules, and then writes the merged ID log back. onPostExecute stores
 * a finish timestamp, closes the dialog and hands the report to the CallBackTask, which must be
 * set with setOnCallBack before the task finishes.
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

public class AsyncTaskTWITTER extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {
    //非同期処理の型
    private CallBackTask callbacktask;      //コールバック
    private Activity mainActivity;
    /**
     * Created in onPreExecute, so it is null until the task is executed; onCancel and
     * onPostExecute check for null before dismissing it.
     */
    public ProgressDialog m_ProgressDialog;

        //通信用
    private HttpClient httpClient = new DefaultHttpClient(); /** クライアントオブジェクト */
    /**
     * Reused by each page request in the paging loop; only the latest page's response is kept.
     */
    private HttpResponse httpResponse; /** レスポンスオブジェクト */
    private HttpGet httpGet;



    Globals globals; //共通変数
    /**
     * The activity's Application must be a Globals instance, or the cast throws
     * ClassCastException; every setting, file helper and regex helper below is reached through it.
     */
    public AsyncTaskTWITTER (Activity myActivity) {
        mainActivity = myActivity;
        globals = (Globals) myActivity.getApplication();
    }

    // コールバックをセットする
    public void setOnCallBack(CallBackTask _cb) {
        callbacktask = _cb;
    }

    /**
     * doInBackground より前にUIスレッドで動作される
     */
    @Override
    protected void onPreExecute() {
        // ダイアログをインスタンス化

        m_ProgressDialog = new ProgressDialog(mainActivity);
        m_ProgressDialog.setTitle("Please wait");   //プログレスダイアログのタイトルを設定
        m_ProgressDialog.setMessage("読み込み中...");   //プログレスダイアログのメッセージを設定
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);              // スタイル設定
        m_ProgressDialog.setMax(100);
        m_ProgressDialog.setProgress(0);
        m_ProgressDialog.setCancelable(true);           // キャンセルができるか（trueでできる）
        // Both a back press and the Cancel button (through dialog.cancel()) end up in onCancel on
        // this object.
        m_ProgressDialog.setOnCancelListener(this);     // キャンセルメッセージを受け取る場合
        m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        m_ProgressDialog.show();
    }
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Values come from publishProgress in doInBackground and are already scaled to 0–100 to
        // match setMax(100).
        m_ProgressDialog.setProgress(progress[0]);
    }
    // プログレスダイアログがキャンセルされた際に呼び出される
    public void onCancel(DialogInterface dialog) {
        super.onCancelled();

        // cancel(true) interrupts the worker thread and makes isCancelled() true, which stops the
        // paging loop; AsyncTask then skips onPostExecute, so no timestamp is saved and no
        // callback runs.
        this.cancel(true);
        Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました", Toast.LENGTH_LONG).show();
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }

    /**
     * doInBackground が終了した後に呼び出されメインスレッドで実行される
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Stores the finish time in whole seconds since the epoch under the BBS_TIME_TWITTER key
        // and commits it at once.
        globals.editor.putInt(globals.BBS_TIME_TWITTER, (int)(System.currentTimeMillis()/1000l));
        globals.editor.commit();

        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
        // ここで非同期処理が終わった後に行う処理を記述すれば、コールバックが呼び出される。
        callbacktask.CallBack(result);
        callbacktask = null;
    }


    /**
     * doInBackground が呼び出す非同期処理内容
     */
    @Override
    protected String doInBackground(String... url) {
        

        int i,ii,k,n,nn;

        //取得データ格納用
        StringBuilder ret_data = new StringBuilder();
        // All three counters start at 1, and the summary subtracts 1, so they report the number of
        // connections, new IDs and filtered hits.
        int SeachCount = 1 ,SeachCountHit = 1,SeachConnect=1;//検索値カウンタ
        Boolean f;             //フラグ
        String html;
        String encodeStr,ID;
        String MSG,IMG;
        //時間取得
        int time0 = (int)(System.currentTimeMillis()/1000l);

        //過去ログ取得
        String LogSubLine = globals.F_READ(globals.P_LOG_TWITTER_SUB);
        if(globals.Debug)System.out.println("★LOG:"+ LogSubLine );

        List<String> LogDATA = null;
        // Sized so that the cap of TW_LOG+1000 IDs fits under HashMap's default 0.75 load factor
        // without rehashing; for example, TW_LOG 200 gives a capacity of 1600 for 1200 entries.
        Map<String, Boolean> mapLog = new HashMap<String, Boolean>((globals.TW_LOG+1000) * 4 / 3 );
        if (LogSubLine != null) {

            // The log file holds one ID per line, newest first, as written at the end of this
            // method.
            LogDATA = new ArrayList<String>(Arrays.asList(globals.SplitOrg(LogSubLine, "\n")));
            if(globals.Debug)System.out.println("★LogSub："+ LogDATA.size());

            n = LogDATA.size();
            for (i = 0; i <  n; i++){
                if ( LogDATA.get(i).indexOf("") != -1  ) {
                    mapLog.put(LogDATA.get(i), true);
                    if(globals.Debug)System.out.println( LogDATA.get(i) +" : "+mapLog.get(LogDATA.get(i) ));
                }

            }
        }
        //全部表示の処理
        if (globals.PCheckBox_Debug_ALLThread && LogDATA != null){
            // Known IDs are shown again, and only IDs found in this run are written back.
            LogDATA.clear();//ログをクリア
            mapLog.clear();
        }

        List<String> TW_List = new ArrayList<String>();

        //URLエンコード
        String keywords = StringUtils.join(globals.SeachKeyList, " OR ");
        try {
            // The search keywords are joined with " OR " into a single query and URL-encoded in
            // UTF-8 before being appended to the base search URL.
            encodeStr = globals.U_TWITTER_S + URLEncoder.encode(keywords, "UTF-8");
        } catch (IOException e) {
            ret_data.append("※URL作成ERROR\n");
            return ( ret_data.toString() );
        }

        if(globals.Debug)System.out.println("■URL: " + encodeStr);


        SeachConnect = 1;
        // Paging stops at a page without a 次へ link, and on cancel.
        while(globals.TW_NUM>=SeachConnect && !encodeStr.equals("") && !isCancelled()) {
            //update for ProgressDialog
            if(globals.TW_NUM>=SeachConnect ) {
                // Reports the share of the page budget in use; for example, page 2 of TW_NUM 5
                // gives (int)(2/5.0*100) = 40.
                publishProgress((int)((double)SeachConnect / (double)globals.TW_NUM*100) );
            }
            try{

                //GET
                httpGet = new HttpGet( encodeStr );
                httpGet.setHeader("Accept-Encoding", "gzip, deflate");
                httpGet.setHeader("User-Agent", globals.User_Agent);
                httpGet.setHeader("Referer",globals.U_TWITTER_T );
                httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httpResponse = httpClient.execute(httpGet);

                // Only the first Content-Encoding header is checked, and it must be exactly "gzip"
                // to take the decompressing path.
                if(httpResponse.getHeaders("Content-Encoding").length > 0 && "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())) {
                    html = globals.gzip_string(httpResponse,"UTF-8");
                } else {
                    html = EntityUtils.toString( httpResponse.getEntity(), "UTF-8" );
                }
                encodeStr = "";

                if(globals.Debug)System.out.println( "★HTML★" +  html );

                if( globals.Debug)System.out.println("HTML取得");

                // TW_NUM 指定 ###################################################################
                //次ページ URL
                encodeStr = globals.PattenOrgALL_DOTALL_ONE(html, "<a href=\"([^\"]+)\" class=\"pagecontrol\">次へ");
                // The link text comes from the HTML, so "&amp;" is reduced to "&" by removing
                // "amp;", and the relative path is prefixed with the base URL.
                if ( ! encodeStr.equals( ""  ) ) {
                    encodeStr = globals.OrgSubstitutionReg(encodeStr, "amp;", "");
                    encodeStr = globals.U_TWITTER_T + encodeStr;

                }
                if( globals.Debug)System.out.println( "★NEXT★:" + encodeStr  );

                // Counted before the status check, so after the first page SeachConnect is 2,
                // which lets the check below tell the first page from later ones.
                SeachConnect++;

                // A later page without statuses ends the search and keeps the earlier pages. On
                // the first page this return skips the log write below.
                if (html.indexOf("<div class=\"twitter_status\">") == -1) {
                    if (SeachConnect > 2) break;
                    return "<HTML> データ取得ERROR";
                }

                //全て抜き出し ############################################
                List<String> ResList = globals.PattenOrgALL_DOTALL(html, "<div class=\"twitter_status\">(.*?)</div></div>");

                //デバッグ
                if(globals.Debug)System.out.println( "★SIZE: "+ ResList.size() );

                if (ResList == null) {
                    return "<ResList> データ取得ERROR";
                }
                // Each block must yield a message, an image when TW_IMG is on, and an ID; a block
                // missing any of these is skipped without being logged.
                n = ResList.size();
                for (ii = 0; ii < n; ii++) {



                    if(globals.Debug)System.out.println("★: "+ ResList.get(ii) );

                    //MSG
                    MSG = globals.PattenOrgALL_DOTALL_ONE(ResList.get(ii), "<img src=\"[^>]+\">(.*?)<div");
                    if(globals.Debug)System.out.println("★MSG："+ MSG  );
                    if ( MSG.equals("")  ) continue;//空データ不許可で失格

                    //IMG
                    IMG = "";
                    if (globals.TW_IMG) {
                        IMG = globals.PattenOrg(ResList.get(ii), "<img src=\"([^\"]+)");
                        if( IMG.equals("") ) continue;
                        if(globals.Debug)System.out.println("★IMG： "+ IMG  );
                    }

                    //ID
                    ID = globals.PattenOrgALL_DOTALL_ONE(ResList.get(ii), "\\?tweet_id=([0-9]+)");
                    if(globals.Debug)System.out.println("★ID："+ ID  );
                    if ( ID.equals("")  ) continue;//空データ不許可で失格
                    //マップ使用
                    if (mapLog.get(ID) != null) continue;//過去ログあり
                    if( globals.Debug )System.out.println("過去ログなし\n");
                    // A new ID is queued for the log before the retweet, sub-key and blocked-word
                    // checks, so a post filtered out now is also treated as already seen on the
                    // next run.
                    if(TW_List != null) {
                        //記録追加
                        TW_List.add(ID );//ログ追加
                        SeachCount++;//カウンタ増加

                        //過去ログにないので検索結果に追加
                        //TW_IMG true(画像) false(ログ)
                        if (globals.TW_RT || !MSG.contains("RT  <a")) {
                            //リツイート処理の判定
                            if( globals.Debug)System.out.println( "リツイートチェック" );

                            //サブキーマッチング
                            f = false;
                            // A post passes only if it contains at least one non-empty sub-key;
                            // empty keys are skipped, so a list of only empty keys lets nothing
                            // through.
                            for (k = 0, nn = globals.SeachKeySubList.size(); k < nn; k++) {
                                if (globals.SeachKeySubList.get(k).equals("")) {
                                    if(globals.Debug)System.out.println("マッチング処理：キーの値が空白");
                                } else {
                                    if (MSG.contains(globals.SeachKeySubList.get(k))) {
                                        if( globals.Debug )System.out.println("サブキーマッチ★");
                                        f = true;
                                        break;
                                    }
                                }
                            }

                            //不許可ワード
                            if (f) {
                                if( globals.Debug) System.out.println("検索ワードマッチ");
                                f = false;
                                // Any non-empty blocked word found in the message sets f and
                                // rejects the post.
                                for (k = 0, nn = globals.TW_NG_List.size(); k < nn; k++) {
                                    if( globals.TW_NG_List.get(k).equals("")  ){
                                        continue;
                                        }
                                    if ( MSG.contains( globals.TW_NG_List.get(k)) ){
                                        f = true;
                                        break;
                                    }
                                }
                                if (!f) {
                                    SeachCountHit++;//カウンタ増加
                                    if (globals.TW_IMG) {
                                        if( globals.Debug) System.out.println("画像タグ：");
                                        // In image mode each hit starts with a fixed-size floated
                                        // image tag; otherwise it starts with a plain text marker
                                        // line.
                                        ret_data.append("\n\n\n\n<img src='" + IMG + "'　style=\"width: 500px; height: 370px; float: left;\">\n ");
                                    }else{
                                        ret_data.append("■検索Hit:\n");
                                    }
                                    ret_data.append(globals.U_TW_STAT + ID + "\n" );

                                    //TAG削除
                                    if (globals.PCheckBox_TagDel) {
                                        if( globals.Debug) System.out.println("タグ除去");
                                        // The non-greedy pattern removes each tag separately,
                                        // leaving the text between tags.
                                        MSG = globals.OrgSubstitutionRegALL(MSG,"<.+?>", "");

                                    }
                                    //本文表示
                                    if (globals.PCheckBox_LogPrint) {
                                        if( globals.Debug) System.out.println("本文表示");
                                        ret_data.append(MSG +"\n\n");
                                    }

                                }
                            }
                        }
                    }
                }
            }catch (IOException e) {
                // A failed page is recorded in the report and counted, so it uses up part of the
                // TW_NUM budget; encodeStr still holds the same URL, so the next pass requests
                // that page again.
                ret_data.append("※接続失敗 (page:"+ SeachConnect +")\n" );
                // 接続に失敗したページは飛ばす
                SeachConnect++;
                continue;
            }
        }
        // A cancelled search writes no log, so its tweets are shown next time.
        if (isCancelled()) return null;
        //ログをマージ
        if( globals.Debug) System.out.println("ログ結合");
        // New IDs go before the old log, so the newest stay at the head and the trim below drops
        // the oldest.
        List<String> AllDATA = new ArrayList<String>();
        if( TW_List != null ) AllDATA.addAll( TW_List );
        if( LogDATA != null) AllDATA.addAll( LogDATA );
        if( globals.Debug) System.out.println("★TW_List： "+ TW_List.size() );
        if( globals.Debug) System.out.println("★AllDATA： "+ AllDATA.size() );

            //行数処理
            for (i=AllDATA.size();i>globals.TW_LOG+1000;i--) {
                // Removes entries from the end until TW_LOG+1000 remain; for example, with TW_LOG
                // 200 and 1250 entries, the last 50 are dropped.
                AllDATA.remove(i-1);
            }
            if( globals.Debug) System.out.println("■AllDATA： "+ AllDATA.size() );
            if( globals.Debug) System.out.println("■MAX： "+ (globals.TW_LOG+1000)  );

            // Overwrites the log file; in show-all mode LogDATA was cleared, so only the IDs found
            // in this run are saved.
            globals.F_WRITE(globals.P_LOG_TWITTER_SUB, StringUtils.join(AllDATA, '\n'));









        //時間計算
       ret_data.append( "\n ---  検索時間：" +  globals.ConvTime( (int)(System.currentTimeMillis()/1000l) - time0) );
       // Elapsed time is measured in whole seconds from time0, and the connection count includes
       // failed pages.
       ret_data.append( " ／ 接続回数："+ (SeachConnect -1) );
       ret_data.append( " ／ 検索回数："+(SeachCount - 1) + "("+(SeachCountHit - 1) +")" +" ---\n" );
       ret_data.append(" --- ログデータ: " + AllDATA.size() + " / " + (globals.TW_LOG+1000)+ " ---\n" );
        return ret_data.toString();
    }


    /**
     * A caller subclasses this and overrides CallBack to receive the report string; the base
     * methods do nothing.
     */
    public static class CallBackTask {
        public void CallBack(String result){
        }
        public void CallProgress(Integer progress){
        }
    }
}
