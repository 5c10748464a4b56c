/*
 * Runs a paged keyword search over HTTP on a background thread, pulls posts out of each result
 * page, filters them and returns a text report that is shown in the activity's input field.
 * onPreExecute shows a cancelable progress dialog. doInBackground first loads the search page to
 * read a crumb and a timestamp, then requests up to globals.FB_NUM follow-up pages whose offset
 * comes from the server's next_b value. onPostExecute writes the report, scrolls to the bottom and
 * hands the result to the registered CallBackTask. A newline-separated log file of post links,
 * read at the start and rewritten at the end, keeps posts already seen out of later runs.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The task is its own dialog cancel listener, so cancelling the progress dialog cancels the
 * search.
 */
public class AsyncTaskFacebook extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {
    public ProgressDialog m_ProgressDialog ; // プログレスダイアログ
    private Activity mainActivity;
    Globals globals ;
    private HttpGet httpGet ;
    private HttpResponse httpResponse ;
    private CallBackTask callbacktask;
    private int MAX_RES_GET = 100  ;
    /**
     * One client serves every request of a run, so cookies it stores from the first page go with
     * the paging requests.
     */
    private DefaultHttpClient httpClient = new DefaultHttpClient() ;

    //----------------------------------------------------------------------------
    //コンストラクタ
    //----------------------------------------------------------------------------
    public AsyncTaskFacebook(Activity activity) {
        mainActivity = activity ;
        // Settings, word lists and file helpers all come from this object, so the activity's
        // application must be a Globals or the cast throws.
        globals = (Globals)activity.getApplication();
    }

    //---------------------------------------------------------------------------
    // コールバック登録用関数
    //---------------------------------------------------------------------------
    public void setOnCallBack(CallBackTask _cbj) {
        // Must be called before the task runs: onPostExecute calls CallBack on this field without
        // a null check, then clears it.
        callbacktask = _cbj;
    }

    //----------------------------------------------------------------------------
    //プログレスバーの準備
    //----------------------------------------------------------------------------
    @Override
    protected void onPreExecute() {
        // インジケータビューの用意をして、表示
        m_ProgressDialog = new ProgressDialog(mainActivity);
        m_ProgressDialog.setTitle("Please wait");
        m_ProgressDialog.setMessage("読み込み中...") ;
        m_ProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL ) ;
        // Max 100 matches the percentages that doInBackground publishes per page.
        m_ProgressDialog.setMax(100);
        m_ProgressDialog.setProgress(0);
        m_ProgressDialog.setCancelable(true);
        // The back key, a touch outside and the Cancel button all end in dialog.cancel(), which
        // comes back to onCancel below.
        m_ProgressDialog.setOnCancelListener(this) ;
        m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel() ;
            }
        }) ;
        m_ProgressDialog.show() ;
    }

    //---------------------------------------------------------------
    // プログレスバーの表示
    //---------------------------------------------------------------
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values) ;
        // values[0] is the percentage of FB_NUM pages reached.
        m_ProgressDialog.setProgress(values[0]) ;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancelled() ;
        // cancel(true) makes isCancelled() true, which the paging loop checks before each page,
        // and interrupts the worker thread; a cancelled AsyncTask gets no onPostExecute call.
        this.cancel(true) ;
        Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました", Toast.LENGTH_LONG).show();
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss() ;
        }
    }

    //---------------------------------------------------------------
    // プログレスの終了時（一覧画面に戻ったとき）
    //---------------------------------------------------------------
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // 取得日時の更新
        globals.editor.putInt(globals.BBS_TIME_TWITTER, (int)(System.currentTimeMillis()/1000L));
        globals.editor.commit();

        // 表示
        EditText EText = (EditText)mainActivity.findViewById(R.id.edtInput) ;
        // The report, or an early error message from doInBackground, replaces the field's text.
        EText.setText(result) ;

        //----------------------------------------------------------------------------
        //最下部にスクロールさせる
        //----------------------------------------------------------------------------
        final ScrollView scrollview = ((ScrollView)mainActivity.findViewById(R.id.ScrollView)) ;
        // Posted so the scroll runs after the view has laid out the new text, using its new
        // height.
        scrollview.post(new Runnable() {
            public void run() {
                scrollview.fullScroll(ScrollView.FOCUS_DOWN) ;
                EditText EText = (EditText) mainActivity.findViewById(R.id.edtInput) ;
                EText.requestFocus();
            }
        });

        if ( ( m_ProgressDialog != null ) && ( m_ProgressDialog.isShowing() ) ) {
            m_ProgressDialog.dismiss() ;
        }
        // The callback gets the same string that was shown; clearing the field afterwards drops
        // the reference to the caller's object.
        callbacktask.CallBack(result) ;
        callbacktask = null;
    }

    //----------------------------------------------------------------------------
    //HTTPGET ヘッダ
    //----------------------------------------------------------------------------
    public HttpGet Int_HttpGet(HttpGet httpGet , String Referer ) {
        // A fresh request is built on each call and the passed one is not read, so the caller must
        // keep the returned value.
        httpGet = new HttpGet();
        httpGet.setHeader("Accept-Encoding" , "gzip, deflate") ;
        httpGet.setHeader("Accept-Language" , "ja-JP") ;
        httpGet.setHeader("User-Agent" ,  globals.User_Agent) ;
        // Referer is sent only when a non-empty one is given.
        if( !Referer.equals("")) {
            httpGet.setHeader("Referer" ,  Referer );
        }
        httpGet.setHeader("Content-Type" ,  "application/x-www-form-urlencoded; charset=UTF-8" );
        httpGet.setHeader("Accept" ,  "application/json, text/javascript, */*; q=0.01" ) ;
        return(httpGet) ;
    }

    //----------------------------------------------------------------------------
    //取得データを解析する
    //----------------------------------------------------------------------------
    public String HTML_DATA(HttpResponse httpResponse) {
        String html = "" ;

        // 取得データを解析する
        try {
            // Only the first Content-Encoding header is checked; a gzip body is inflated by
            // globals.gzip_string, and anything else is read as UTF-8 text.
            if(
                    httpResponse.getHeaders("Content-Encoding").length > 0 &&
                            "gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue())
                    ) {
                html = globals.gzip_string(httpResponse,"UTF-8") ;
            } else {
                html = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
        } catch (ParseException e) {
            // On a read error the method returns whatever html holds, normally the empty string;
            // the paging loop then finds no next_b and stops.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return(html) ;
    }

    //----------------------------------------------------------------------------
    //Unicodeを元に戻す
    //----------------------------------------------------------------------------
    public String convertToOiginal(String unicode) {
        StringBuilder ret_data = new StringBuilder();
        String[] codeStrs = globals.SplitOrgReg(unicode, "\\\\u");
        for ( int i=0 ;i<codeStrs.length ;i++) {
            // Only lowercase hex digits match, so an escape written with uppercase digits stays as
            // plain text.
            if ( codeStrs[i].matches("^[0-9a-f][0-9a-f][0-9a-f][0-9a-f]$") ) {
                ret_data.append((char) Integer.parseInt(codeStrs[i], 16));
            } else {
                if ( codeStrs[i].matches("^[0-9a-f][0-9a-f][0-9a-f][0-9a-f].+") ) {
                    ret_data.append((char) Integer.parseInt(codeStrs[i].substring(0,4), 16));
                    ret_data.append(codeStrs[i].substring(4));
                } else {
                    ret_data.append(codeStrs[i]);
                }
            }
        }
        return (ret_data.toString()) ;
    }

    //---------------------------------------------------------------
    // 非同期でデータを受信
    //---------------------------------------------------------------
    @Override
    protected String doInBackground(String... url) {
        String ret_data = "" ;
        String link = "" ;
        String link_buff ;
        String name = "" ;
        String MSG = "" ;
        String encodeStr ;
        HttpResponse httpResponse ;

        // Start time in seconds, used for the elapsed time in the summary.
        int time0 = (int)(System.currentTimeMillis()/1000L);
        // These counters start at 1, and the summary prints each of them minus 1.
        int SeachCount = 1 ;
        int SeachCountHit = 1 ;
        int SeachConnect = 1 ;
        int n ;
        int nn ;
        boolean f ;
        // next_b is the offset sent as b= on each page; each response supplies the next one.
        String next_b = "1" ;

        String LogSubLine = globals.F_READ( globals.P_LOG_FACEBOOK_SUB ) ;
        List<String> LogDATA  = null ;
        // Sized so the capped log of FB_LOG+1000 links fits under HashMap's 0.75 load factor
        // without rehashing; with FB_LOG 500 the capacity is 2000.
        Map<String, Boolean> MapLog  = new HashMap<String, Boolean>( ( globals.FB_LOG + 1000 ) * 4 / 3) ;

        if( LogSubLine != null ) {
            // Each log line is one post link, with newer links first, as written at the end of
            // doInBackground.
            LogDATA = new ArrayList<String>( Arrays.asList(globals.SplitOrg( LogSubLine , "\n" ))) ;
            n = LogDATA.size() ;
            for( int i=0  ;i<n ; i++ ) {
                if( LogDATA.get(i).indexOf("") != -1 ) {
                    MapLog.put( LogDATA.get(i) , true ) ;
                }
            }
        }

        // 強制デバッグが有効の場合
        // Log Data はクリヤする
        if( globals.PCheckBox_Debug_ALLThread && LogDATA != null ) {
            // With the log cleared nothing counts as seen, and the log written at the end holds
            // only this run's links.
            LogDATA.clear() ;
            MapLog.clear() ;
        }

        // Example: keys a and b give the query a OR b, which URLEncoder turns into a+OR+b.
        String key = StringUtils.join( globals.SeachKeyList , " OR " ) ;

        List<String> FB_List  = new ArrayList<String>() ;

        try {
            // セッションID取得
            httpGet = Int_HttpGet( httpGet , "" ) ;

            StringBuilder url_top = new StringBuilder( globals.U_FACEBOOKR_S ) ;
            url_top.append( URLEncoder.encode( key,"UTF-8")) ;

            httpGet.setURI(new URI( url_top.toString()));
            // ２回初期アクセスする
            EntityUtils.consume( httpClient.execute(httpGet).getEntity() ) ;
            // Only this second response is parsed; consuming the first entity above releases the
            // connection so the client can send this request.
            httpResponse = httpClient.execute(httpGet) ;

            // はじめのgetコマンド（応答を取得するため）とHTML解析
            String html = HTML_DATA( httpResponse ) ;

            // 必要データ取得
            String pg_crumb = globals.PattenOrg( html  , "\"pg_crumb\":\"([^\"]+)" ) ;
            // pg_crumb and its come from the search page and go into every paging URL; its fills
            // both the its and the uts parameters.
            String its = globals.PattenOrg( html  , "its\":([0-9]+)" ) ;

            // ページング用URLの組み立て（pcnt の値は後で付加）
            StringBuilder url_top1 = new StringBuilder( "http://realtime.search.yahoo.co.jp/paginationjs?p=" ) ;
            url_top1.append( URLEncoder.encode( key,"UTF-8")) ;
            url_top1.append( "&.crumb=" ) ;
            url_top1.append( pg_crumb ) ;
            url_top1.append( "&pskin=pc&its=" ) ;
            url_top1.append( its ) ;
            url_top1.append( "&uts=" ) ;
            url_top1.append( its ) ;
            url_top1.append( "&idx=pa&sv=3&pcnt=" ) ;

            // encodeStr ends in pcnt=, so each loop pass appends the page number and the &b=
            // offset.
            encodeStr = url_top1.toString() ;

        } catch (IOException e) {
            // A failure before paging returns a message at once, so no log is written and the
            // message is shown as the result.
            return("※接続失敗:" + globals.U_FACEBOOKR_S);
        } catch (URISyntaxException e) {
            return( "※URL作成ERROR\n" ) ;
        }

        // Stops after FB_NUM pages, on cancel, or at the break below, so an FB_NUM below 1 fetches
        // no page. Example: with FB_NUM 4 the bar shows 25, 50, 75 and 100, each before its page
        // is requested.
        while( globals.FB_NUM >= SeachConnect && !isCancelled() ) {
            // proccessbar 更新
            publishProgress((int) (((double) SeachConnect / (double) globals.FB_NUM) * 100));

            StringBuilder URL_NEXT = new StringBuilder( encodeStr ) ;
            // Example: page 2 with next_b 21 appends 2&b=21.
            URL_NEXT.append( SeachConnect ) ;
            URL_NEXT.append( "&b=" ) ;
            URL_NEXT.append( next_b ) ;

            try {
                // サーバへアクセス
                httpGet.setURI(new URI( URL_NEXT.toString() ));
                httpResponse = httpClient.execute(httpGet) ;

                // 取得データを解析する
                String html = HTML_DATA( httpResponse ) ;

                // 次のカウンタ取得
                String next_b2 = globals.PattenOrg( html  , "next_b\":([0-9]+)" ) ;
                // Paging continues only while the server's next_b does not go backwards. A smaller
                // or missing value means the search limit or the last page was reached, or the page
                // could not be read, so the loop stops and the note is added to the output.
                if( !next_b2.equals("") && Integer.parseInt( next_b ) <= Integer.parseInt(next_b2)  ) {
                    next_b = next_b2 ;
                } else {
                    ret_data += "※処理を中断 （検索制限 / 終点まで検索 ）\n" ;
                    break ;
                }

                // データ抽出
                if( html.indexOf( "<div class=\\\"cnt cf\\\" data-time=\\\"" ) != -1 ) {
                    // The body carries HTML inside a JSON string, so quotes appear as
                    // backslash-quote, and both the test above and these patterns match that
                    // escaped form.
                    List<String> ResList = globals.PattenOrgALL_DOTALL( html   , "<div class=\\\\\"cnt cf\\\\\" data-time=\\\\\"(.*?)<!--" ) ;
                    if( ResList == null ) {
                        return "<ResList> データ取得ERROR" ;
                    }

                    n = ResList.size() ;
                    for( int ii=0 ; ii<n ; ii++ ) {
                        // 日付チェック（なければ抜ける）
                        String data_time = globals.PattenOrgALL_DOTALL_ONE( ResList.get( ii ) , "^([0-9]+)" ) ;
                        // A post block whose content does not start with the data-time digits is
                        // skipped.
                        if( data_time.equals(""))  {
                            continue ;
                        }

                        // MSG取得
                        MSG = globals.PattenOrgALL_DOTALL_ONE( ResList.get( ii ) , "<h2>(.*?)<\\\\/h2>" ) ;
                        MSG = convertToOiginal( MSG ) ;
                        // Escaped \n sequences become a <br> tag plus a real newline.
                        MSG = globals.OrgSubstitutionRegALL( MSG , "\\\\n" , "<br>\n" ) ;
                        if( MSG.equals("")) {
                            continue ;
                        }

                        String IMG = "" ;
                        if( globals.FB_IMG ) {
                            // 画像取得
                            IMG = globals.PattenOrg( ResList.get( ii )  , "<img src=\\\\\"([^\"]+)" ) ;
                            // Removing backslashes turns the escaped slashes in the URL back into
                            // plain ones; with images on, a post without an image is dropped.
                            IMG = globals.OrgSubstitutionRegALL( IMG , "\\\\" , "" ) ;
                            if( IMG.equals("")) {
                                continue ;
                            }
                        }

                        // link 取得
                        link_buff = "https://www.facebook.com/permalink.php?" ;
                        link = globals.PattenOrg( ResList.get( ii )  , "(id=[0-9]+%26story_fbid=[0-9]+)" ) ;
                        // The permalink is built from the id and story_fbid pair, with %26 decoded
                        // to &, and it serves as the key for the seen-log.
                        link = globals.OrgSubstitutionRegALL( link , "%26" , "&" ) ;
                        link_buff += link ;

                        // 名前抽出
                        name = globals.PattenOrg( ResList.get( ii )  , "class=\\\\\"nam\\\\\"[^>]+>([^<]+)" ) ;
                        name = convertToOiginal( name ) ;

                        // title 取得
                        String title = globals.PattenOrg( ResList.get( ii )  , "title=\\\\\"([^\"]+)\\\\" ) ;
                        title = convertToOiginal( title ) ;

                        // 重複チェック
                        if( MapLog.get( link ) != null ) {
                            // MapLog holds only links from earlier runs, so a post already logged
                            // is skipped here.
                            continue ;
                        }

                        // 配列にデータを格納
                        FB_List.add( link )  ;
                        // The link was added to FB_List before the keyword and NG filters run, so
                        // a post that fails them is not looked at again next run either.
                        SeachCount++ ;

                        // 検索パターンに合致するか
                        f = false ;
                        nn = globals.SeachKeySubList.size() ;
                        for( int i=0 ; i<nn ; i++ ) {
                            // A post passes when its text contains at least one non-empty search
                            // word; empty entries are ignored.
                            if( ( !globals.SeachKeySubList.get(i).equals("")) && ( MSG.contains( globals.SeachKeySubList.get(i)) == true ) ) {
                                f = true ;
                                break ;
                            }
                        }
                        if( f == false ) {
                            continue ;
                        }

                        // NGワードに合致しないか
                        f = false ;
                        nn = globals.FB_NG_List.size() ;
                        for( int i=0 ; i<nn ; i++ ) {
                            // Any non-empty NG word in the text drops the post.
                            if( ( !globals.FB_NG_List.get(i).equals("")) && ( MSG.contains( globals.FB_NG_List.get(i)) == true ) ) {
                                f = true ;
                                break ;
                            }
                        }
                        if( f == true ) {
                            continue ;
                        }

                        SeachCountHit++ ;

                        // With images on, each hit starts with an img tag for its picture;
                        // otherwise it starts with a plain hit marker.
                        if( globals.FB_IMG ) {
                            ret_data +=
                                    "\n\n\n\n<img src='" +
                                            IMG +
                                            "'　style=\"width: 500px; height: 370px; float: left;\">\n " ;
                        } else {
                            ret_data += "■検索Hit:\n" ;
                        }

                        ret_data += link_buff + "\n" ;

                        // Tags are stripped only from the printed text; the filters above saw the
                        // text with its tags.
                        if( globals.PCheckBox_TagDel ) {
                            MSG = globals.OrgSubstitutionRegALL( MSG  , "<.+?>" , "" ) ;
                        }
                        if( globals.PCheckBox_LogPrint ) {
                            ret_data += MSG + "\n\n" ;
                        }
                        ret_data += "【 " + name + " / " + title + " 】\n\n" ;
                    }
                }
            } catch (IOException e) {
                return "※接続失敗:" + URL_NEXT.toString() ;
            } catch (URISyntaxException e) {
                return "※URL作成ERROR:" + URL_NEXT.toString() ;
            }
            SeachConnect++ ;
        }
        // A cancelled search writes no log, so its posts are shown next time.
        if( isCancelled() ) {
            return null ;
        }
        {
            // ログデータ取得
            List<String> AllDATA = new ArrayList<>() ;
            // New links go before the old log, so trimming from the end drops the oldest entries.
            if( FB_List  != null ) {
                AllDATA.addAll( FB_List ) ;
            }
            if( LogDATA  != null ) {
                AllDATA.addAll( LogDATA ) ;
            }

            nn = AllDATA.size() ;
            // Example: FB_LOG 500 caps the log at 1500; 40 new plus 1490 old links make 1530, and
            // the last 30 are removed.
            for( int i=nn ;i > globals.FB_LOG + 1000 ; i-- ) {
                AllDATA.remove( i-1 ) ;
            }
            globals.F_WRITE( globals.P_LOG_FACEBOOK_SUB , StringUtils.join( AllDATA ,'\n' )) ;

            // SeachConnect-1 counts the pages fully processed, since a page that stopped the loop
            // at next_b is not counted. SeachCount-1 is the number of new links and
            // SeachCountHit-1 those that passed both filters.
            ret_data += "\n ---  検索時間：" + globals.ConvTime( (int)(System.currentTimeMillis() /1000L) - time0 ) + " ／ " +
                    "接続回数：" + (SeachConnect-1) + " ／ " +
                    "検索回数：" + (SeachCount-1) + "(" + (SeachCountHit-1) + ")" + " ---" + "\n" ;
            ret_data += " --- ログデータ: " + AllDATA.size() + " / " + ( globals.FB_LOG + 1000 ) + " ---\n" ;
        }

        return (ret_data);
    }

    //---------------------------------------------------------------
    // CallBack 関数用のクラス
    //---------------------------------------------------------------
    public static class CallBackTask {
        /**
         * Callers subclass this class and override CallBack, which onPostExecute calls with the
         * result string.
         */
        public void CallBack(String result) {
        }
        public void CallProgress(Integer progress) {
        }
    } ;
}
