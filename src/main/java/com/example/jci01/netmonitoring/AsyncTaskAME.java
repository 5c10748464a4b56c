/*
 * Searches a bulletin board in the background for new posts that match the user's keywords, while
 * a cancellable progress dialog is shown. doInBackground first fetches the current thread list
 * with GetSubList. SubjectComp compares it with the list saved on the previous run to pick out
 * threads whose post count changed. Each changed thread's new posts are then fetched and tested
 * with the shared Globals keyword search. Afterwards the task saves either the full current list
 * or, when resuming, a log merged by ResumCeack, and onPostExecute stores the search time and
 * hands the report text to the registered CallBackTask.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AsyncTaskAME extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {
    private Activity mainActivity;
    Globals globals;
    public ProgressDialog m_ProgressDialog;
    private CallBackTask callbacktask = null;

    /**
     * Caps how many posts are fetched per thread in one run: a thread that went from 200 to 500
     * posts is only read from post 400.
     */
    private int MAX_RES_GET = 100;
    /**
     * Number of thread-list pages GetSubList requests; pages start at entries 1, 21, 41, 61 and
     * 81.
     */
    private int MAX_SUB_PAGE = 5;
    /**
     * One client is reused for every request of the run; httpPost and httpResponse are overwritten
     * by each request in both GetSubList and doInBackground.
     */
    private HttpClient httpClient;
    private HttpPost httpPost;
    private HttpGet httpGet;
    private HttpResponse httpResponse;
    /**
     * Globals is taken from the activity's Application, so the application class must be Globals
     * or the cast fails.
     */
    public AsyncTaskAME(Activity activity) {
        httpClient = new DefaultHttpClient();
        mainActivity = activity;
        globals = (Globals) activity.getApplication();
    }
    /**
     * Must be set before the task finishes, because onPostExecute calls it without a null check.
     */
    public void setOnCallBack(CallBackTask _cbj) {
        callbacktask = _cbj;
    }
    /**
     * Callers subclass this and override the methods they need; the defaults do nothing.
     */
    public static class CallBackTask {
        public void CallBack(String result) {}
        public void CallProgress(Integer progress) {}
    }
    /**
     * Shows a 0 to 100 horizontal progress dialog; backing out and pressing Cancel both reach
     * onCancel through the cancel listener.
     */
    @Override
    protected void onPreExecute() {
        // プログレスダイアログを表示
        m_ProgressDialog = new ProgressDialog(mainActivity);
        m_ProgressDialog.setTitle("Please wait");
        m_ProgressDialog.setMessage("読み込み中...");
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_ProgressDialog.setMax(100);
        m_ProgressDialog.setProgress(0);
        m_ProgressDialog.setCancelable(true);
        m_ProgressDialog.setOnCancelListener(this);
        m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
                });
        m_ProgressDialog.show();
    }
    /**
     * values[0] is a percentage already computed in doInBackground.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        m_ProgressDialog.setProgress(values[0]);
    }
    /**
     * Returns the report text, an error or notice message, or null when a request throws
     * IOException or the search was cancelled.
     */
    @Override
    protected String doInBackground(String... url) {
        StringBuilder ret_data = new StringBuilder();

        // Start time in whole seconds, used for the elapsed time in the closing summary.
        int time0 = (int) (System.currentTimeMillis() / 1000);  //時間保存
        List<String> LogLine;
        String[] NewLine;
        // SeachLine stays one past the number of threads fetched and SeachTEXT one past the number
        // of posts checked; both are reduced by one when reported.
        int SeachLine = 1;
        int SeachTEXT = 1;
        String LogSubLine,SubListNew;
        String NowSubLine = GetSubList(globals.URL_AME_NOW);
        // A null list means a page request threw; a list without any "<>" means no thread was
        // found on any page.
        if (NowSubLine == null) {
            return "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";
        } else if (!(NowSubLine.indexOf("<>") >= 0)) {
            return "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";
        }
        LogSubLine = globals.F_READ(globals.P_LOG_AME_SUB);
        // On the first run with no saved log, the current list becomes the baseline and nothing is
        // searched, unless the all-threads debug option is on.
        if (((LogSubLine == null) || (LogSubLine.length() == 0)) && !globals.PCheckBox_Debug_ALLThread) {
            globals.F_WRITE(globals.P_LOG_AME_SUB, NowSubLine); //ログが無い場合は現在のリストを保存
            return "【Message】\n初回起動時は、データを初期化します。\n時間を置いて再度、検索してください。";//初回はここで終了
        }
        // With an empty log SubjectComp treats every thread as new, so all of them are searched
        // from up to MAX_RES_GET posts back.
        if (globals.PCheckBox_Debug_ALLThread) LogSubLine = "";

        // Each line of SubListNew is "id<>current count<>first post to read<>".
        SubListNew = SubjectComp(NowSubLine, LogSubLine); //前回のログと比較し、更新のあったスレを抽出
        if ((LogSubLine == null) || (SubListNew == null) || SubListNew.isEmpty()) {
            return "【Message】\n掲示板の更新がありませんでした。\n時間を置いて再度、検索してください。";
        }

        String NowSub[] = globals.SplitOrg(SubListNew, "\n");

        // Stops after CONNECT_NUM threads, so with 30 changed threads and CONNECT_NUM 10 only the
        // first 10 are fetched.
        for (int i = 0; ((i < NowSub.length) && (globals.CONNECT_NUM >= SeachLine) && !isCancelled()); i++) {
            // When the limit cuts the list, progress follows the limit (10%, 20% and so on for a
            // limit of 10); otherwise it follows the list position (0, 25, 50, 75 for four
            // threads).
            if (NowSub.length > globals.CONNECT_NUM)
                publishProgress( (int) ((double)SeachLine / globals.CONNECT_NUM * 100) );
            else
                publishProgress( (int) ((double)i / NowSub.length * 100) );

            SeachLine++;
            NewLine = globals.SplitOrgReg(NowSub[i], "<>");
            // Lines with fewer than three fields are skipped but still count toward SeachLine.
            if (NewLine.length >= 3) {  //サブジェクトの最後の文字=<> は無視する。
                ret_data.append(i + 1).append(": ").append(globals.URL_AME_NOW).append(NewLine[0]).append(" (").append(NewLine[2]).append("->").append(NewLine[1]).append(")\n");
                int num_now = Integer.parseInt(NewLine[1]);
                int num_old = Integer.parseInt(NewLine[2]);
                // Example: 500 now and 200 last time gives a start of 400.
                if (num_now - num_old > MAX_RES_GET) num_old = num_now - MAX_RES_GET;   //1回のスレ最大取得数以上の場合内部ページ取得数を規制する。

                String NewLogDat = null;
                // Sends the thread id and start number as a form POST with the other form fields
                // empty; the reply is decoded as Shift_JIS, unzipped first when the server reports
                // gzip.
                try {
                    httpPost = new HttpPost("http://ame.x0.com/amezo.cgi");
                    httpPost.setHeader("User-Agent", "Mozilla/5.0");
                    httpPost.setHeader("Accept-Encoding", "gzip, deflate");
                    httpPost.addHeader("Referer","http://ame.x0.com/main/index2.html");
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
                    urlParameters.add(new BasicNameValuePair("res", NewLine[0]));   //スレ番号
                    urlParameters.add(new BasicNameValuePair("from", String.valueOf(num_old)));
                    urlParameters.add(new BasicNameValuePair("name", ""));
                    urlParameters.add(new BasicNameValuePair("mail", ""));
                    urlParameters.add(new BasicNameValuePair("sub", "\u301c"));
                    urlParameters.add(new BasicNameValuePair("comm", ""));
                    httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
                    httpResponse = httpClient.execute(httpPost);
                    if ((httpResponse.getHeaders("Content-Encoding").length > 0) && ("gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())))
                        NewLogDat = globals.gzip_string(httpResponse, "SJIS");
                    else
                        NewLogDat = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
                } catch (IOException e) {
                    return null;
                }
                // A reply without any post block is noted in the report and only that thread is
                // skipped.
                if (!(NewLogDat.indexOf("<dl><dt>") >= 0)) {
                    ret_data.append("書込み取得ERROR：").append(NewLine[0]).append("\n");
                    continue;
                }
                LogLine = Arrays.asList(globals.SplitOrg(NewLogDat, "\n"));
                for (int ii = 0; ii < LogLine.size(); ii++) {
                    // Each post is expected on one line, starting with its number and holding its
                    // text between dd and the closing dl.
                    if ((LogLine.get(ii).indexOf("<title>") >= 0) || (LogLine.get(ii).indexOf("<form") >= 0)) continue;
                    String ResNum = globals.PattenOrg(LogLine.get(ii), "<dl><dt>([0-9]+)");
                    if (ResNum.equals("")) continue;
                    String ResMsg = globals.PattenOrg(LogLine.get(ii), "<dd>(.*?)</dl>");
                    if (ResMsg.equals("")) continue;

                    // Turns line breaks into newlines and removes every remaining tag before
                    // matching.
                    if (globals.PCheckBox_TagDel) {
                        ResMsg = globals.OrgSubstitution(ResMsg, "<br>", "\n");
                        ResMsg = globals.OrgSubstitutionRegALL(ResMsg, "<.+?>", "");
                    }

                    SeachTEXT++;
                    if (globals.MainKeySeach(ResMsg)) {
                        ret_data.append("■書込み番号:").append(ResNum).append("\n").append(globals.URL_AME_NOW).append(NewLine[0]).append(".html\n");
                        if (globals.PCheckBox_LogPrint)
                            ret_data.append(ResMsg).append("\n");
                    }
                }
            }
        }

        // A cancelled search keeps the old log, so its threads are searched next time.
        if (isCancelled()) return null;
        // Resume applies only when some threads were left unfetched, for example 10 of 30.
        if (globals.PCheckBox_Resume && (NowSub.length != SeachLine-1)) { //「続きから検索」で未検索のスレが残った場合
            if (globals.PCheckBox_Resume) {
                ret_data.append("\n---  未検索スレッド(次回検索分)   ---\n");
                // Lists the unfetched threads from index SeachLine-1 on, numbered from one like
                // the fetched ones.
                for (int i = SeachLine - 1; i < NowSub.length; i++) {
                    NewLine = globals.SplitOrg(NowSub[i], "<>");    //(スレID,レス)
                    ret_data.append(i + 1).append(":").append(NewLine[0]).append("\n");
                }
                // Only the fetched threads' counts go into the log, so the unfetched ones still
                // differ from the log and are picked up by the next run.
                String[] input = new String[SeachLine-1];
                for (int i = 0; i < SeachLine-1; i++) input[i] = NowSub[i];
                LogSubLine = ResumCeack(LogSubLine, input);
            }
            if (!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread)
                globals.F_WRITE(globals.P_LOG_AME_SUB, LogSubLine);
        } else {
            // Saving the full current list marks every thread as read, including any beyond
            // CONNECT_NUM when resume is off.
            if (!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread)
                globals.F_WRITE(globals.P_LOG_AME_SUB, NowSubLine);
        }

        // Summary line with elapsed time, number of thread fetches and number of posts checked.
        ret_data.append("\n ---  検索時間：").append(globals.ConvTime((int) (System.currentTimeMillis() / 1000) - time0)).append(" ／ 接続回数：").append(SeachLine - 1).append(" ／ 検索回数：").append(SeachTEXT - 1).append(" ---");


        return ret_data.toString();
    }
    //--サブジェクトリストの取得--
    public String GetSubList(String url) {
        // Requests five list pages by POSTing next=1, 21, 41, 61 and 81, and builds one
        // "id<>count<>" line per thread found; returns null if any request throws.
        List<String> ResList;
        String Thread_NUM;
        String num;
        StringBuilder ret_data = new StringBuilder();

        for (int i = 1; i <= MAX_SUB_PAGE * 20; i += 20) {
            String strLog = null;
            try {
                httpPost = new HttpPost("http://ame.x0.com/amezo.cgi");
                httpPost.setHeader("Accept-Encoding", "gzip, deflate");
                httpPost.addHeader("Referer",url);
                List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
                urlParameters.add(new BasicNameValuePair("next", String.valueOf(i)));
                httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
                httpResponse = httpClient.execute(httpPost);
                if ((httpResponse.getHeaders("Content-Encoding").length > 0) && ("gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())))
                    strLog = globals.gzip_string(httpResponse, "SJIS");
                else
                    strLog = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
            } catch (IOException e) {
                return null;
            }
            // Pages without post blocks are skipped rather than failing the whole list.
            if (!(strLog.indexOf("<dl><dt>") >= 0)) {
                continue;
            }

            ResList = globals.PattenOrgALL_DOTALL(strLog, "(<dl><dt>.*?)<input type=te");   //スレ毎のブロックを全件取得する。
            if (ResList == null)    continue;
            for (int ii = 0; ii < ResList.size(); ii++) {
                // The thread id comes from the first value="digits" in the block and the count
                // from PattenOrgEND on the post numbers; a block without an id is dropped.
                Thread_NUM = globals.PattenOrg(ResList.get(ii), "value=\"([0-9]+)");
                if (Thread_NUM.equals("")) continue;
                num = globals.PattenOrgEND(ResList.get(ii), "<dl><dt>([0-9]+)");
                if (num.equals("")) {
                    //レス番が取れない場合は RES=1 とする
                    num = "1";
                }
                ret_data.append(Thread_NUM).append("<>").append(num).append("<>").append("\n");
            }
        }
        return ret_data.toString();
    }
    /**
     * AsyncTask calls onCancelled instead of this after cancel, so a cancelled search neither
     * stores the time nor calls back.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Stores the finish time in seconds under BBS_TIME_AME; commit writes it synchronously.
        globals.editor.putInt(globals.BBS_TIME_AME, ((int) (System.currentTimeMillis() / 1000))); //BBS時間保存
        globals.editor.commit();
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
        callbacktask.CallBack(result);
        // Cleared after delivery so the caller's object is not held; the result passed may be null
        // after a network error.
        callbacktask = null;
    }
    /**
     * Runs when the dialog is cancelled; cancel(true) also interrupts the background thread, and
     * doInBackground checks isCancelled between threads.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancelled();
        cancel(true);
        Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました", Toast.LENGTH_LONG).show();
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }
    /**
     * Example: log "100<>50<>" with fetched line "100<>60<>50<>" becomes "100<>60<>"; fetched
     * threads missing from the log are appended afterwards in HashMap order, and lines of
     * unfetched threads are kept unchanged.
     */
    public String ResumCeack(String LogSubLine, String[] list) {
        //--検索済みスレのレス数をログに反映し、ログに無いスレは末尾に追加する--
        Map<String,String> MapLogSub = new HashMap<String, String>();
        StringBuilder ret_data = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            String NewLine[] = globals.SplitOrg(list[i], "<>");
            MapLogSub.put(NewLine[0], NewLine[1]);
        }
        String[] LogSub = globals.SplitOrg(LogSubLine, "\n");
        for (int i = 0; i < LogSub.length; i++) {
            // Lines without "<>" are dropped from the returned log.
            if (!(LogSub[i].indexOf("<>") != -1)) continue;
            String dat = globals.PattenOrg(LogSub[i], "^([0-9]+)");
            if (MapLogSub.get(dat) != null) {
                LogSub[i] = globals.OrgSubstitutionReg(LogSub[i], "<>[0-9]+<>", "<>" + MapLogSub.get(dat) + "<>");
                ret_data.append(LogSub[i]).append("\n");
                MapLogSub.remove(dat);
            } else {
                ret_data.append(LogSub[i]).append("\n");
            }
        }
        for (String key : MapLogSub.keySet()) {
            ret_data.append(key).append("<>").append(MapLogSub.get(key)).append("<>\n");
        }
        return ret_data.toString();
    }
    /**
     * Returns one "id<>now<>from<>" line per thread that is new or whose count differs from the
     * log, leaving unchanged threads out. A new thread with 250 posts starts at 150, and one with
     * 30 posts starts at 1.
     */
    public String SubjectComp(String NowSubLine, String LogSubLine) {
        String LogSub[] = globals.SplitOrg(LogSubLine, "\n");
        String NowSub[] = globals.SplitOrg(NowSubLine, "\n");
        String num, num_log;
        String dat;
        StringBuilder ret_data = new StringBuilder();

        Map<String,String> MapLogSub = new HashMap<String, String>();
        for (int i = 0; i < LogSub.length; i++) {
            if (LogSub[i].indexOf("<>") != -1) {
                // The count is the number just before the trailing "<>", and the id is everything
                // before the first "<".
                num = globals.PattenOrg(LogSub[i], ">([0-9]+)<>$");
                dat = globals.PattenOrg(LogSub[i], "^([^<]+)");
                MapLogSub.put(dat, num);
            }
        }
        for (int i = 0; i < NowSub.length; i++) {
            num = globals.PattenOrg(NowSub[i], ">([0-9]+)<>$");
            dat = globals.PattenOrg(NowSub[i], "^([^<]+)");
            if (MapLogSub.get(dat) != null) {
                // Any difference counts, so a thread whose count dropped is also searched,
                // starting from the logged count.
                if (!num.equals(MapLogSub.get(dat))) {
                    //対象を変更
                    ret_data.append(dat).append("<>").append(num).append("<>").append(MapLogSub.get(dat)).append("<>\n");
                }
                continue;
            }
            //対象を新規追加
            int num_log2 = Integer.parseInt(num) - MAX_RES_GET;
            if ( num_log2 < 1 ) num_log2 = 1;
            num_log = String.valueOf(num_log2);
            ret_data.append(dat).append("<>").append(num).append("<>").append(num_log).append("<>\n");
        }
        return ret_data.toString();
    }

}
