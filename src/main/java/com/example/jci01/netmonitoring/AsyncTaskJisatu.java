/*
 * Runs a keyword search over a bulletin board on a background thread, behind a cancellable
 * progress dialog. doInBackground downloads the board's thread list and compares it with the list
 * saved by the previous run, using SubjectComp, to find new or grown threads. It then downloads
 * each such thread's dat file, up to globals.CONNECT_NUM fetches, and reports the posts that
 * globals.MainKeySeach accepts. The saved list is then replaced by the current one, or, with
 * resume on and the fetch limit reached, merged by ResumCeack so unfetched threads stay pending.
 * onPostExecute records the finish time and hands the report text to the CallBackTask set through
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
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 *
 * 非同期通信
 *
 */
public class AsyncTaskJisatu extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {

    /**
     * Used as the dialog's owner and, in onCancel, as the source of the Toast context.
     */
    private Activity mainActivity;
    /**
     * onPostExecute calls this without a null check, so setOnCallBack must be called before the
     * task completes.
     */
    private CallBackTask callbacktask;
    public ProgressDialog m_ProgressDialog;
    // アプリケーション内で利用するクラス
    Globals globals;

    /**
     * The activity's Application must be a Globals instance, or the cast below throws
     * ClassCastException.
     */
    public AsyncTaskJisatu(Activity activity)
    {
        mainActivity=activity;
        // アプリケーション共通の Globals を取得
        globals = (Globals)activity.getApplication();
    }

    //コールバックを設定する
    public void setOnCallBack(CallBackTask _cbj) {
        // Replaces any earlier callback; onPostExecute clears it after one use.
        callbacktask = _cbj;
    }

    // バックグランド処理前に実行される
    @Override
    protected void onPreExecute() {
        // プログレスダイアログのセットアップ
        // 通信メッセージ表示
        m_ProgressDialog = new ProgressDialog(mainActivity);
        m_ProgressDialog.setTitle("Please wait");
        m_ProgressDialog.setMessage("読み込み中...");
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_ProgressDialog.setMax(100); // 最大値
        m_ProgressDialog.setProgress(0); // 経過表示
        // Back-button and Cancel-button cancellation both reach onCancel through the listener set
        // next.
        m_ProgressDialog.setCancelable(true);
        m_ProgressDialog.setOnCancelListener(this); //キャンセルイベントの設定

        //キャンセル用のボタンを設定
        m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel() rather than dismiss() so the OnCancelListener runs and stops the task.
                dialog.cancel();
            }
        });

        //ダイアログの表示
        m_ProgressDialog.show();


    }


    //doInBackground()内で処理している進捗を表示するメソッド
    protected void onProgressUpdate(Integer... progress) {
        // Values come from publishProgress in doInBackground and are percentages from 0 to 100,
        // matching setMax(100).
        super.onProgressUpdate(progress);
        //プログレスダイアログの表示を更新
        m_ProgressDialog.setProgress(progress[0]);
    }

    // バックグランドで実行される
    @Override
    protected String doInBackground(String... url) {

        // The report text built here is also returned after an IOException, so a partial result
        // comes back with the stack trace appended.
        StringBuilder ret_data = new StringBuilder();
        // Whole seconds since the epoch, cut to int; only the difference from the finish time is
        // used, as the elapsed search time.
        int time0 = (int) (System.currentTimeMillis() / 1000);
        // Both counters start at 1, so the summary line subtracts 1. SeachConnect minus 1 is the
        // number of dat files downloaded, and SeachCount minus 1 is the number of posts examined.
        int SeachCount = 1;
        int SeachConnect = 1;
        String ResList[] = null;

        try {
            HttpClient httpClient = new DefaultHttpClient();

            HttpGet httpGet = new HttpGet(globals.U_J_SUBJECT);

            // gzip転送を要求する
            httpGet.setHeader("Accept-Encoding", "gzip, deflate");

            HttpResponse httpResponse = httpClient.execute(httpGet);

            // gzipで返ってきた場合は解凍する
            String NowSubLine;
            // Only the first Content-Encoding header is checked, and only the exact value "gzip"
            // goes through globals.gzip_string; every other response is read directly as
            // Shift_JIS.
            if (httpResponse.getHeaders("Content-Encoding").length>0 && "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())) {
                NowSubLine = globals.gzip_string(httpResponse,"SJIS");
            } else {
                NowSubLine = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
            }


            MojiChecker checker = new MojiChecker();

            // A thread list always contains ".dat" names, so a body without one is treated as a
            // failed download and returned inside the error message.
            if(0 <= NowSubLine.indexOf(".dat")){

                String LogSubLine = globals.F_READ(globals.P_LOG_J_SUB );

                // With no saved list there is nothing to compare against, so the current list is
                // stored as the baseline and no search is done.
                if((LogSubLine == null || LogSubLine.length() == 0) && !globals.PCheckBox_Debug_ALLThread){

                    globals.F_WRITE(globals.P_LOG_J_SUB,NowSubLine);
                    return "【Message】\n初回起動時は、データを初期化します。\n時間を置いて再度、検索してください。";

                }else{

                    // デバッグモード時の処理
                    if(globals.PCheckBox_Debug_ALLThread){
                        // Debug mode empties the log so every thread counts as new, and the thread
                        // loop below forces the scan to start at post 1. In debug mode the log file
                        // is never rewritten.
                        LogSubLine = "";
                    }

                    // Each returned line has the form "dat<>current count<>previous count<>"; a
                    // thread missing from the log gets a previous count of 0.
                    String NewData = SubjectComp(NowSubLine, LogSubLine);

                    if(LogSubLine != null && NewData != ""){

                        String[] SubListNew = globals.SplitOrg(NewData,"\n");

                        for (int Up = 0; Up < SubListNew.length ; Up++) {

                            // 接続回数の上限に達したら終了
                            if(globals.CONNECT_NUM < SeachConnect || isCancelled()){
                                break;
                            }

                            // プログレスバーを表示する
                            if(SubListNew.length > globals.CONNECT_NUM){
                                // When the list exceeds the limit, progress follows the fetch
                                // count; with CONNECT_NUM 10 and SeachConnect 3 the bar shows 30.
                                publishProgress((int) ((double) SeachConnect / globals.CONNECT_NUM * 100));
                            }else{
                                publishProgress((int) ((double) Up / SubListNew.length * 100));
                            }

                            String[] NewLine = globals.SplitOrgReg(SubListNew[Up], "<>");

                            // Lines with fewer than three fields trigger no download and do not
                            // advance SeachConnect.
                            if(3 <= NewLine.length){

                                // Writes the display number, the thread URL built from the leading
                                // digits of the dat name, and the previous and current post
                                // counts.
                                ret_data.append((Up+1) + ": " + globals.U_J_TH + globals.PattenOrg(NewLine[0], "^([0-9]+)") + "/" + NewLine[2] + "-" + NewLine[1] + "\n");

                                // gzip転送を要求する
                                HttpGet httpGet2 = new HttpGet(globals.U_J_DAT + NewLine[0]);
                                httpGet2.setHeader("Accept-Encoding", "gzip, deflate");

                                HttpResponse httpResponse2 = httpClient.execute(httpGet2);

                                // gzipで返ってきた場合は解凍する
                                String DatLine;
                                if (httpResponse2.getHeaders("Content-Encoding").length>0 && "gzip".equals(httpResponse2.getHeaders("Content-Encoding")[0].getValue())) {
                                    DatLine = globals.gzip_string(httpResponse2,"SJIS");
                                } else {
                                    DatLine= EntityUtils.toString(httpResponse2.getEntity(), "SJIS");
                                }
                                ResList = globals.SplitOrg(DatLine,"\n");

                                SeachConnect++;

                                // A first line without the "<>" separator is taken to mean the
                                // thread is gone, and its posts are skipped.
                                if(0 > ResList[0].indexOf("<>")){

                                    // スレッドが存在しない場合
                                    ret_data.append("※スレッドが存在しないか、削除されている為キャンセルします※\n");

                               }else{

                                    if(globals.PCheckBox_Debug_ALLThread) {
                                        NewLine[2] = "1";
                                    }

                                    // Scanning starts at zero-based index previous count minus 1,
                                    // the last post seen before. A new thread has a previous count
                                    // of 0, which gives -1, and that is raised to 0 on the first
                                    // pass.
                                    for (int i = Integer.parseInt(NewLine[2]) - 1 ; i < ResList.length ; i++) {
                                        if(0 > i){
                                            i = 0;
                                        }
                                        SeachCount++;
                                        String[] DLine = globals.SplitOrgReg(ResList[i],"<>");

                                        // Posts with an empty body field are counted in SeachCount
                                        // but never tested.
                                        if((DLine[3] == null || DLine[3].length() == 0)){}

                                        else if(globals.MainKeySeach(DLine[3])){

                                            ret_data.append("■書込み番号:" + (i+1) + "\n");

                                            if(globals.PCheckBox_LogPrint){

                                                if(globals.PCheckBox_TagDel){
                                                    // Strips every tag whose name does not start with b
                                                    // or B, keeping <br> so the next line can turn it
                                                    // into a newline.
                                                    DLine[3] = globals.OrgSubstitutionRegALL(DLine[3], "<[^bB].+?>", "");}

                                                DLine[3] = globals.OrgSubstitution(DLine[3], "<br>", "\n");
                                                    ret_data.append(DLine[3] + "\n");
                                            }

                                            ret_data.append("\n");
                                        }
                                    }
                                 }
                            }
                        }

                        // A cancelled search keeps the old log, so its threads are searched next
                        // time.
                        if(isCancelled()){
                            return null;
                        }

                        // 途中で接続上限に達した場合、未検索分を次回に残す為の処理
                        if(globals.PCheckBox_Resume && SubListNew.length != SeachConnect-1){

                            if(globals.PCheckBox_Resume){

                                ret_data.append("\n---  未検索スレッド(次回検索分)   ---\n");

                                // SubListNew is processed in order, so lines from index
                                // SeachConnect minus 1 onward are the ones still pending.
                                for (int i = SeachConnect - 1; i < SubListNew.length; i++){
                                    String [] NewLine = globals.SplitOrg(SubListNew[i], "<>");
                                    ret_data.append("[" + (i+1) +"] " + NewLine[0] + "\n");
                                }

                                String [] input = new String[SeachConnect-1];

                                for (int i = 0; i < SeachConnect-1; i++){
                                    input[i]=SubListNew[i];
                                }

                                // The merged log records new counts only for fetched threads, so
                                // the rest still differ from the board next run and are searched
                                // again.
                                LogSubLine = ResumCeack(LogSubLine, input);
                                    if(!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread) {globals.F_WRITE(globals.P_LOG_J_SUB, LogSubLine);}
                            }

                        }else{
                            // Saving the full current list marks every thread as searched up to
                            // its current count.
                            if(!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread) {globals.F_WRITE(globals.P_LOG_J_SUB,NowSubLine);}
                        }

                        ret_data.append("\n ---  検索時間：" + globals.ConvTime((int) (System.currentTimeMillis() / 1000) - time0) + " ／ 接続回数：" + (SeachConnect-1)+ " ／ 検索回数：" + (SeachCount-1)+ " ---");
                    }else{
                        return "【Message】\n掲示板の更新がありませんでした。\n時間を置いて再度、検索してください。";
                    }
                }
            }else{
               return "[ERROR]" + " \n  サブジェクトリストの取得失敗 \n 接続確認 \n\n " + NowSubLine;
            }

        } catch (IOException e) {
            e.printStackTrace();

            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);

            ret_data.append("\n\n ---[ERROR" + "が発生しました]---\n" + errors.toString());
            return ret_data.toString();

        }

        return ret_data.toString();
    }


    // バックグランド処理後に実行される
    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);

        // Stored as whole seconds since the epoch. A cancelled task gets onCancelled instead of
        // this method, so no time is saved for it.
        globals.editor.putInt(globals.BBS_TIME_J, (int)(System.currentTimeMillis() / 1000L));
        globals.editor.commit();

        //プログレスダイアログを消す
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }

        // コールバック
        callbacktask.CallBack(result);
        // Dropping the reference means a second completion would throw instead of calling back
        // again.
        callbacktask = null;
    }

    //ダイアログキャンセル
    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) sets isCancelled for the loop in doInBackground and interrupts the worker
        // thread.
        super.onCancelled();
        cancel(true);
        Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました", Toast.LENGTH_LONG).show();

        //プログレスダイアログを消す
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }

    /**
     * Merges the thread list saved by the last run with the current counts of the fetched threads
     * passed in list, each line in SubjectComp's "dat<>count<>old<>" form. For example, the log
     * line "123.dat<>Title (5)<>" plus the entry "123.dat<>9<>5<>" becomes "123.dat<>Title (9)<>".
     * Log lines without ".dat" are dropped.
     */
    public String ResumCeack(String LogSubLine, String [] list){
        Map<String,String> MapLogSub = new HashMap<String,String>();
        String NewLine[] =  null;
        StringBuilder ret_data = new StringBuilder();

        // 通信成功したサブジェクトデータ
        for (int i = 0; i < list.length; i++){
            NewLine = globals.SplitOrg(list[i],"<>");
            // Keys are dat names and values are the current post counts; a duplicate dat keeps its
            // last value.
            MapLogSub.put(NewLine[0],NewLine[1]);
        }

        // アイテム毎の処理
        String LogSub[] = globals.SplitOrg(LogSubLine,"\n");
        for (int i = 0; i < LogSub.length; i++){

            if(0 <= LogSub[i].indexOf(".dat")){

                String dat = globals.PattenOrg(LogSub[i], "^([0-9]+\\.dat)");

                // Removing the entry once it is used means a later line with the same dat keeps
                // its old count.
                if(MapLogSub.get(dat) != null){

                    // (999)<>にマッチ
                    String ptn = "(" + dat + "[^(]+\\()[0-9]+(\\)<>)";

                    // $1と$2の間の書込み数を置換
                    String conv = "$1" + MapLogSub.get(dat) + "$2";

                    LogSub[i] = globals.OrgSubstitutionReg(LogSub[i],ptn,conv);
                    ret_data.append(LogSub[i] + "\n");

                    // 一度変更するとマップ削除
                    MapLogSub.remove(dat);
                }else{
                    ret_data.append(LogSub[i] + "\n");
                }
            }
        }

        // MapSubにしか無い物を追記 (元リストには無いが、現在リストにある物は新規登録or上記で削除されない物)
        for(String key:MapLogSub.keySet()){
            // These are fetched threads with no line in the old log. They get a placeholder title,
            // and the count in parentheses still fits the pattern SubjectComp reads.
            ret_data.append(key + "<>＜追加分＞(" + MapLogSub.get(key) + ")<>" + "\n");
        }

        return ret_data.toString();
    }


    // 戻り値 新しいデータ通常リスト形式、ない場合は空文字
    public String SubjectComp(String NowSubLine, String LogSubLine){
        // Counts are compared as strings, so any change, even a smaller count, marks the thread as
        // changed.
        String LogSub[] = globals.SplitOrg(LogSubLine,"\n");
        String NowSub[] = globals.SplitOrg(NowSubLine,"\n");

        String NewData = "";

        Map<String,String> MapLogSub = new HashMap<String,String>();

        // 前回取得リストから情報取得 key:スレッド番号 val:書込み数
        for (int i = 0; i < LogSub.length; i++){

            if(0 <= LogSub[i].indexOf(".dat")){
                String num = globals.PattenOrg(LogSub[i],"\\(([0-9]+)\\)<");
                String dat = globals.PattenOrg(LogSub[i],"^([0-9]+\\.dat)");
                MapLogSub.put(dat,num);
            }
        }

        // 今回データ取得開始
        for (int i = 0; i < NowSub.length; i++){
            String num = globals.PattenOrg(NowSub[i],"\\(([0-9]+)\\)<");
            String dat = globals.PattenOrg(NowSub[i],"^([0-9]+\\.dat)");

            // Threads in the log but no longer on the board produce no line.
            if(MapLogSub.get(dat) != null){
                if(!num.equals(MapLogSub.get(dat))){
                    NewData += dat + "<>" + num + "<>" + MapLogSub.get(dat) + "<>" + "\n";
                }

            }else{
                NewData += dat + "<>" + num + "<>0<>" + "\n";
            }
        }

        return NewData;
    }

    //コールバックを定義するクラス
    public static class CallBackTask {

        //オーバーライドして使う
        public void CallBack(String result) {

        }

        public void CallProgress(Integer progress) {

        }
    }

}
