/*
 * Checks one site against the safe-browsing diagnostic page on a background thread and passes a
 * flag string to a CallBackTask. doInBackground requests the page in Japanese and looks for the
 * sentence saying the site is not currently considered suspicious. It returns "1" if that sentence
 * is present, "" if not, and null if the request fails. onPostExecute forwards that value to the
 * callback set with setOnCallBack.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncTaskURLCeacker extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {
    //非同期処理の型
    private CallBackTask callbacktask;      //コールバック
    public ProgressDialog m_ProgressDialog;
    public static class CallBackTask {
        public void CallBack(String result){
        }
        public void CallProgress(Integer progress){
        }
    }

    /**
     * The activity argument is not stored, and onPreExecute does nothing, so no dialog is shown by
     * this class.
     */
    public AsyncTaskURLCeacker(Activity myActivity) {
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

    }

    // プログレスダイアログがキャンセルされた際に呼び出される
    public void onCancel(DialogInterface dialog) {
        super.onCancelled();
        this.cancel(true);
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }

    /**
     * doInBackground が呼び出す非同期処理内容
     */
    @Override
    protected String doInBackground(String... url) {
        String html,output = null;
        HttpClient httpClient= new DefaultHttpClient(); /** クライアントオブジェクト */
        //通信用
        try {
            // Only url[0] is used, URL-encoded as the site query parameter; a Japanese
            // Accept-Language is needed because the result depends on matching Japanese page text.
            HttpGet hg = new HttpGet("http://www.google.com/safebrowsing/diagnostic?site=" + URLEncoder.encode(url[0], "UTF-8"  ) );
            hg.setHeader("Accept-Language", "ja");
            HttpResponse res = httpClient.execute(hg);
            html = EntityUtils.toString( res.getEntity(), "UTF-8" );
            if (html.indexOf("現在のところ、このサイトは疑わしくないと認識されています") == -1) {
                output = "";
            } else {
                output = "1";
            }


        }catch (IOException e) {

        }
        // Still null when the request throws IOException, so callers must handle null as well as
        // "1" and "".
        return output;

    }


    /**
     * doInBackground が終了した後に呼び出されメインスレッドで実行される
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // setOnCallBack must have been called before completion, since the callback is called
        // without a null check.
        callbacktask.CallBack(result);
        callbacktask = null;
    }
}
