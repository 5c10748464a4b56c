/*
 * Searches a bulletin board in the background for new replies that match the user's keywords, and
 * returns a text report to a callback. GetSubList reads the first MAX_SUB_PAGE pages of the thread
 * index into lines of the form url<>replyCount<>. SubjectComp compares these lines with the saved
 * log and keeps only threads that are new or whose count changed. doInBackground then fetches each
 * such thread's newest pages and runs every reply numbered above the logged count through
 * globals.MainKeySeach. The log file is then rewritten, either with the whole current index or,
 * when the connection limit cut the run short and resume is on, with ResumCeack's merge, so
 * unsearched threads are found again next time.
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

//非同期処理
public class AsyncTaskSchoolBBS extends AsyncTask<String, Integer, String>
        implements DialogInterface.OnCancelListener {

    /**
     * Needed on the UI side for the progress dialog and toast; the background code reaches
     * settings and helpers only through globals.
     */
    private Activity mainActivity;
    /**
     * Shared application state: settings flags, file helpers, regex helpers and the preferences
     * editor.
     */
    Globals globals;
    /**
     * Created in onPreExecute, driven by onProgressUpdate and dismissed in onPostExecute or
     * onCancel.
     */
    public ProgressDialog m_ProgressDialog;


    boolean debug = true;
    //新規スレッドで遡るレス数
    private int MAX_RES_GET = 100;
    /**
     * Number of thread-index pages (page1.html up to page5.html) that GetSubList reads.
     */
    private int MAX_SUB_PAGE = 5;
    //１ページあたりの1スレッド見る時の枚数
    private int MAX_RES_PAGE = 10;

    /**
     * Request and response are kept in fields and reused by GetSubList and doInBackground, which
     * both run on the background thread.
     */
    private HttpGet httpGet;
    private HttpClient httpClient = new DefaultHttpClient();
    private HttpResponse httpResponse;
    /**
     * Receives the final report; onPostExecute calls it without a null check, so it must be set
     * before the task finishes.
     */
    private CallBackTask callbacktask;

    /**
     * The Activity's Application object must be a Globals, or this cast throws ClassCastException.
     */
    public AsyncTaskSchoolBBS(Activity _mainActivity) {
        mainActivity = _mainActivity;
        globals = (Globals) mainActivity.getApplication();
    }

    /**
     * Callers subclass this and override CallBack, which onPostExecute calls on the UI thread with
     * the report string.
     */
    static public class CallBackTask {
        public void CallBack(String result) {
        }

        public void CallProgress(Integer No) {
        }
    }


    public void setOnCallBack(CallBackTask _cbj) {
        callbacktask = _cbj;
    }

    /**
     * Runs on the UI thread before doInBackground; the dialog counts 0 to 100 percent, and the
     * back key and the Cancel button both end in onCancel.
     */
    @Override
    protected void onPreExecute() {
        // プログレスバー表示
        m_ProgressDialog = new ProgressDialog(mainActivity);                     // プログレス ダイアログ表示
        m_ProgressDialog.setTitle("Please wait");
        m_ProgressDialog.setMessage("読み込み中...");
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);     // プログレス スタイル
        m_ProgressDialog.setMax(100);                                           // 最大サイズ(最小は０)
        m_ProgressDialog.setProgress(0);                                        // 初期値
        m_ProgressDialog.setCancelable(true);                                    // キャンセル可
        m_ProgressDialog.setOnCancelListener(this);
        m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog fires the OnCancelListener, so the button goes
                        // through the same onCancel path as the back key.
                        dialog.cancel();
                    }
                }
        );
        m_ProgressDialog.show();                                            // プログレス ダイアログを表示
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the percentage computed in doInBackground, already within 0 to 100.
        m_ProgressDialog.setProgress(values[0]);
    }

    @Override
    protected String doInBackground(String... url) {

        // Start time in epoch seconds, used for the elapsed time in the closing summary line.
        int time0 = (int) (System.currentTimeMillis() / 1000);
        StringBuilder ret_data = new StringBuilder();
        StringBuilder url_set;
        int count = 0;
        int page_num = 0;
        int num_now = 0;
        String[] NewLine;
        String LogSubLine;
        String NowSubLine;
        // Starts at 1 and is reported as SeachCount - 1, so it counts the reply messages tested
        // against the keywords.
        int SeachCount = 1;     //キーワード検索回数
        // Starts at 1; SeachConnect - 1 is the number of threads entered, not the number of HTTP
        // requests, since one thread can fetch up to MAX_RES_PAGE pages.
        int SeachConnect = 1;   //アクセス回数
        //----------------------
        //全部のサブジェクトページのデータを取得する
        //----------------------
        NowSubLine = GetSubList(globals.URL_SchoolBBS_NOW);
        // null means at least one index page failed to download; a result without "/bbs/" means no
        // thread links were parsed.
        if (NowSubLine == null) {
            return "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";
        } else if (NowSubLine.indexOf("/bbs/") == -1) {
            return "【ERROR】\nサブジェクトリストの取得に失敗しました\nURLの設定及び、接続状態を確認してください。\n\n";
        }
        //過去ログ
        LogSubLine = globals.F_READ(globals.P_LOG_SchoolBBS_SUB);
        // On a first run there is no baseline to compare against, so the current index is saved as
        // the log and nothing is searched yet.
        if ((LogSubLine == null || LogSubLine.length() == 0) && !globals.PCheckBox_Debug_ALLThread) {
            globals.F_WRITE(globals.P_LOG_SchoolBBS_SUB, NowSubLine);
            return "【Message】\n初回起動時は、データを初期化します。\n時間を置いて再度、検索してください。";
        } else {
            //全スレッド検索時は過去ログを使わない
            if (globals.PCheckBox_Debug_ALLThread) {
                // An empty log makes SubjectComp treat every thread as new, so each is searched
                // back MAX_RES_GET replies.
                LogSubLine = "";
            }
            //最新データの生成
            String NewData = SubjectComp(NowSubLine, LogSubLine);
            // SubjectComp returns the untouched initial string when no thread is new or changed.
            if (LogSubLine == null ||NewData == ""){
                return "【Message】\n掲示板の更新がありませんでした。\n時間を置いて再度、検索してください。";
            }
            //---------------
            // 最新データ、ループ
            // サブ単位でのループ
            //---------------
            String[] SubListNew = globals.SplitOrg(NewData, "\n");
            for (int i = 0; i < SubListNew.length; i++) {
                // Stops after CONNECT_NUM threads: once CONNECT_NUM threads are processed,
                // SeachConnect is CONNECT_NUM + 1. Cancellation is only checked here, so a
                // thread's page fetches finish before the loop stops.
                if (globals.CONNECT_NUM < SeachConnect || isCancelled()) {
                    break;
                }
                // With more threads than the limit, progress follows the connection budget, for
                // example thread 5 of a limit of 20 shows 25%. Otherwise it follows the list
                // position, so 10 threads show 0% up to 90%.
                if ( SubListNew.length  > globals.CONNECT_NUM ) {
                    publishProgress((int) (((double) SeachConnect / globals.CONNECT_NUM) * 100));
                }else{
                    publishProgress((int) (((double) i / SubListNew.length) * 100));
                }
                SeachConnect++;

                // Each line is url<>currentCount<>loggedCount, so NewLine[1] is the current count
                // and NewLine[2] is the count to search after.
                NewLine = globals.SplitOrgReg(SubListNew[i], "<>");
                System.out.println(NewLine[1] + ":現在のレス数　■" + NewLine[2] + ":過去ログのレス数");
                //フィールドが揃っている場合
                if (NewLine.length >= 3) {
                    ret_data.append(i + 1).append(": ").append(NewLine[0]).append(" (").append(NewLine[2]).append("->").append(NewLine[1]).append(")\n");

                    //スレッド単位:　レス数をページ数に変換（1ページ9レス）
                    //最後のページからチェック
                    num_now = Integer.parseInt(NewLine[1]);
                    // Converts the reply count to the last page number at 9 replies per page. For
                    // example, 250 replies gives page 28, and the loop reads back to the page of
                    // the first reply after the logged count, at most to page 19 (MAX_RES_PAGE = 10).
                    page_num = (num_now / 9) + 1;
                    // Counts the pages fetched for this thread, failed ones included, against
                    // MAX_RES_PAGE.
                    count = 0;
                    //規定ページ数以内
                    for (int iii = page_num; iii > 0; iii--) {
                        if (MAX_RES_PAGE <= count || iii * 9 <= Integer.parseInt(NewLine[2])) {
                            break;
                        }
                        count++;
                        //ページ単位で取得
                        url_set = new StringBuilder();
                        // Thread pages are addressed as the thread URL plus page<n>.html.
                        url_set.append(NewLine[0]).append("page").append(iii).append(".html");
                        //ページの取得
                        String html = null;
                        try {
                            httpGet = new HttpGet(url_set.toString());
                            // Asks for compressed content; only the first Content-Encoding header
                            // decides whether the body is unpacked as gzip, and either way it is
                            // decoded as Shift_JIS.
                            httpGet.setHeader("Accept-Encoding", "gzip, deflate");
                            httpResponse = httpClient.execute(httpGet);

                            // gzipで圧縮されている場合
                            if (httpResponse.getHeaders("Content-Encoding").length > 0 &&
                                    "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())) {
                                // gzipで圧縮されているコンテンツを取得
                                html = globals.gzip_string(httpResponse, "SJIS");
                            } else {
                                // gzipで圧縮されていない場合は、そのまま文字列化
                                html = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
                            }
                        } catch (IOException e) {
                            // A failed page is noted in the report and the loop moves on to the
                            // next lower page; count has already grown, so failures use up the
                            // page budget.
                            ret_data.append("※接続に失敗しました\n");
                            continue;
                        }
                        //-----------------------
                        //　全レスリスト取得　全て取得.*?
                        //-----------------------
                        List<String> ResList = globals.PattenOrgALL_DOTALL(html, "8px;\">(.*?)</div>");
                        //レス単位でのループ
                        if (ResList != null) {
                            for (int iiii = 0; iiii < ResList.size(); iiii++) {
                                //------ レス番号の抜き出し
                                String ResNum = globals.PattenOrg(ResList.get(iiii), ">([0-9]+)\\.<");
                                //------ メッセージの抜き出し
                                // Only replies after the logged count are new.
                                if (!ResNum.equals("") && Integer.parseInt(ResNum) > Integer.parseInt(NewLine[2])) {
                                    // The message body is the content of the reply's styled
                                    // paragraph element.
                                    String ResMsg = globals.PattenOrgALL_DOTALL_ONE(ResList.get(iiii), "<p style[^>]+>(.*?)</p>");
                                    if (!ResMsg.equals("")) {
                                        //------ タグ削除
                                        if (globals.PCheckBox_TagDel) {
                                            // Strips HTML tags when the setting is on, so keywords
                                            // are matched against plain text.
                                            ResMsg = globals.OrgSubstitutionRegALL(ResMsg, "<.+?>", "");
                                        }
                                        //---- 一行分をキーワードに当てはめる
                                        SeachCount++;
                                        // A match adds the reply number and the page URL, plus the
                                        // message text when the log-print setting is on.
                                        if (globals.MainKeySeach(ResMsg)) {
                                            //対象行をデータとして追加
                                            ret_data.append("■書込み番号:").append(ResNum).append("\n");
                                            ret_data.append(url_set.toString()).append("\n");
                                            if (globals.PCheckBox_LogPrint) {
                                                ret_data.append(ResMsg).append("\n");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A cancelled search keeps the old log, so its threads are searched next time.
            if (isCancelled()) {
                // AsyncTask delivers a cancelled task's result to onCancelled instead of
                // onPostExecute.
                return null;
            }
            // True when resume is on and the connection limit stopped the loop early. For example,
            // 30 changed threads with a limit of 20 leaves SeachConnect at 21, and threads 21 to
            // 30 are listed.
            if (globals.PCheckBox_Resume &&
                    SubListNew.length != SeachConnect - 1) {
                if (globals.PCheckBox_Resume) {
                    ret_data.append("\n---  未検索スレッド(次回検索分)   ---\n");
                    for (int i = SeachConnect - 1; i < SubListNew.length; i++) {
                        NewLine = globals.SplitOrg(SubListNew[i], "<>");
                        ret_data.append(i + 1).append(":").append(NewLine[0]).append("\n");
                    }
                    // Copies the lines of the threads that were searched, so ResumCeack updates
                    // only their counts in the log.
                    String[] input = new String[SeachConnect - 1];
                    for (int i = 0; i < SeachConnect - 1; i++) {
                        input[i] = SubListNew[i];
                    }
                    //２つのデータの結合
                    NewData = ResumCeack(LogSubLine, input);
                    //2重保存を防ぐ
                    if (!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread) {
                        globals.F_WRITE(globals.P_LOG_SchoolBBS_SUB, NewData);
                    }
                }
            } else {
                // The whole current index becomes the new log; with resume off, threads skipped by
                // the connection limit lose their unread replies.
                if (!globals.WriteOFF && !globals.PCheckBox_Debug_ALLThread) {
                    globals.F_WRITE(globals.P_LOG_SchoolBBS_SUB, NowSubLine);
                }
            }
            //リターン
            ret_data.append("\n ---  検索時間：").append(globals.ConvTime((int) (System.currentTimeMillis() / 1000) - time0)).append(" ／ 接続回数：").append(SeachConnect - 1).append(" ／ 検索回数：").append(SeachCount - 1).append(" ---");
            return ret_data.toString();
        }
    }

    //--------------------
    // サブジェクト一覧ページを取得して、
    // スレッドURLとレス数の一覧を作成
    //--------------------
    public String GetSubList(String url) {

        // Builds one url<>count<> line per thread found on the index pages, prefixing each path
        // with a fixed host; any download failure returns null and drops the pages already read.
        String url_t, num;
        List<String> ResList;
        StringBuilder ret_data = new StringBuilder();

        //サブジェクト一覧取得ループ
        for (int i = 1; i <= MAX_SUB_PAGE; i++) {
            //------
            //ページの取得
            //------
            String html = null;
            try {
                httpGet = new HttpGet(url + "page" + String.valueOf(i) + ".html");
                httpGet.setHeader("Accept-Encoding", "gzip, deflate");
                httpResponse = httpClient.execute(httpGet);

                // gzipで圧縮されている場合
                if (httpResponse.getHeaders("Content-Encoding").length > 0 &&
                        "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())) {
                    // gzipで圧縮されているコンテンツを取得
                    html = globals.gzip_string(httpResponse, "SJIS");
                } else {
                    // gzipで圧縮されていない場合は、そのまま文字列化
                    html = EntityUtils.toString(httpResponse.getEntity(), "SJIS");
                }
            }   catch (IOException e) {
                return null;
            }

            // Each match holds the thread path up to the closing quote, followed by the link text
            // that ends in the reply count in parentheses.
            ResList = globals.PattenOrgALL(html, "<h3><a href=\"(/bbs/.*?)</h3>");
            if (ResList != null) {
                for (int ii = 0; ii < ResList.size(); ii++) {
                    url_t = globals.PattenOrg(ResList.get(ii), "^([^\"]+)");
                    if (!url_t.equals("")) {
                        num = globals.PattenOrg(ResList.get(ii), ">\\(([0-9]+)\\)$");
                        // A thread link without a parenthesised count is recorded with 1 reply.
                        if (num.equals("")) num = "1";
                        //URLと数値のデータを保存
                        ret_data.append("http://gakkobbs.jp").append(url_t).append("<>").append(num).append("<>\n");
                    }
                }
            }
        }
        return ret_data.toString();
    }


    /**
     * Runs on the UI thread only for tasks that were not cancelled.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // 保存(接続時間の保持)
        globals.editor.putInt(globals.BBS_TIME_SchoolBBS, (int) (System.currentTimeMillis() / 1000));
        globals.editor.commit();
        // プログレスバーを消す
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
        // データ送信処理
        callbacktask.CallBack(result);
        // Cleared so the callback is called once and not held after the task ends.
        callbacktask = null;
    }
    /**
     * Called when the dialog is cancelled by the back key or the Cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancelled();
        // Sets isCancelled for the background loop and interrupts its thread.
        cancel(true);
        Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました", Toast.LENGTH_LONG).show();
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }
    /**
     * 検索済みスレッドのレス数を過去ログに反映
     */
    public String ResumCeack(String LogSubLine, String[] list) {
        //キーデータ取得
        Map<String, String> MapLogSub = new HashMap<String, String>();
        // Output log text, built from the old log with searched threads' counts updated.
        StringBuilder ret_data = new StringBuilder();
        String[] NewLine;
        for (int i = 0; i < list.length; i++) {
            NewLine = globals.SplitOrg(list[i], "<>");
            // list lines are url<>currentCount<>loggedCount, so the map stores each searched
            // thread's current count.
            MapLogSub.put(NewLine[0], NewLine[1]);
        }
        String[] LogSub = globals.SplitOrg(LogSubLine, "\n");
        String dat;
        for (int i = 0; i < LogSub.length; i++) {
            // Only log lines holding a URL are kept; blank or malformed lines are dropped from the
            // rewritten log.
            if (LogSub[i].indexOf("http") != -1) {
                dat = globals.PattenOrg(LogSub[i], "^([^<]+)");
                if (MapLogSub.get(dat) != null) {
                    // Replaces the old count with the searched count, so this thread compares
                    // equal next time unless more replies arrive; unsearched threads keep their
                    // old count and show up as changed again.
                    LogSub[i] = globals.OrgSubstitutionReg(LogSub[i], "<>[0-9]+<>", "<>" + MapLogSub.get(dat) + "<>");
                    ret_data.append(LogSub[i]).append("\n");
                    MapLogSub.remove(dat);
                } else {
                    ret_data.append(LogSub[i]).append("\n");
                }
            }
        }
        // Searched threads missing from the old log are appended last, in HashMap order, which is
        // unspecified.
        for (String key : MapLogSub.keySet()) {
            ret_data.append(key).append("<>").append(MapLogSub.get(key)).append("<>\n");
        }
        return ret_data.toString();
    }

    /**
     * 記録データから最新のものに変換
     */
    public String SubjectComp(String NowSubLine, String LogSubLine) {
        //ログデータ
        String[] LogSub = globals.SplitOrg(LogSubLine, "\n");
        //最新リスト
        String[] NowSub = globals.SplitOrg(NowSubLine, "\n");
        // Stays the same empty literal when nothing is added; doInBackground relies on this to
        // detect "no update".
        String NewData = "";
        Map<String, String> MapLogSub = new HashMap<String, String>();
        String num;
        String dat;
        // 登録
        for (int i = 0; i < LogSub.length; i++) {
            // Maps thread URL to logged reply count, taken from the number before the trailing
            // "<>".
            if (LogSub[i].indexOf("/bbs/") != -1) {
                num = globals.PattenOrg(LogSub[i], ">([0-9]+)<>$");
                dat = globals.PattenOrg(LogSub[i], "^([^<]+)");
                MapLogSub.put(dat, num);
            }
        }
        //---- 2重処理の管理
        for (int i = 0; i < NowSub.length; i++) {
            num = globals.PattenOrg(NowSub[i], ">([0-9]+)<>$");
            dat = globals.PattenOrg(NowSub[i], "^([^<]+)");
            if (MapLogSub.get(dat) != null) {
                //存在する場合
                if (!num.equals(MapLogSub.get(dat))) {
                    // A changed count is output as url<>current<>logged<>, so only replies after
                    // the logged count are searched; a lower count is also treated as a change.
                    NewData += dat + "<>" + num + "<>" + MapLogSub.get(dat) + "<>\n";
                }
            } else {
                //ない場合
                //ログスタート
                int num_log = Integer.parseInt(num) - MAX_RES_GET;
                if (num_log < 1) num_log = 0;
                NewData += dat + "<>" + num + "<>" + num_log + "<>\n";
            }
        }
        return NewData;
    }
}
