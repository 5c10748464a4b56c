/*
 * Makes a tapped link ask for confirmation before opening it, and only an OK tap opens it. When
 * checking is on, the URL is first passed to an asynchronous check, and the dialog shows whether
 * the check returned a result. When checking is off, the dialog appears at once.
 */
package com.example.jci01.netmonitoring;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

/**
 * URLチェック用のURLSpan
 */

public class URLCeacker extends URLSpan {

    /**
     * Decides which onClick path runs. It is unboxed when tested, so it must not be null.
     */
    Boolean URL_Cheack_local;
    public URLCeacker(Parcel src,Boolean URL_Cheack) {
        super(src);
        URL_Cheack_local=URL_Cheack;
    }
    public URLCeacker(String url,Boolean URL_Cheack) {
        super(url);
        URL_Cheack_local=URL_Cheack;
    }

    @Override
    public void onClick(final View widget) {
        // The check path shows nothing until the callback fires, so the dialog waits for the
        // background check to finish.
        if (URL_Cheack_local) {
            AsyncTaskURLCeacker task = new AsyncTaskURLCeacker(null);
            task.setOnCallBack(new AsyncTaskURLCeacker.CallBackTask() {
                @Override
                public void CallBack(String Result) {
                    // チェック結果が空の場合は不正の疑い有りとして扱う
                    String msg;
                    if (!Result.equals("")){
                        msg = "URLを開きます。宜しいですか？\n\n"+getURL()+"\n\nURLチェック結果:\n    【不正の疑い無し】";
                    }else{
                        msg = "URLを開きます。宜しいですか？\n\n"+getURL()+"\n\nURLチェック結果:\n    【不正の疑い有り※閲覧注意】";
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(widget.getContext());
                    alertDialog.setTitle("確認");
                    alertDialog.setMessage(msg);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClickSuper(widget);
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", null);
                    alertDialog.show();

                }
                @Override
                public void CallProgress(Integer progress) {

                }

            });
            // Starts the check with this span's URL. Everything after it happens in the callback
            // above.
            task.execute(getURL());

        }else{

            // Without checking, the prompt only repeats the URL.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(widget.getContext());
            alertDialog.setTitle("確認");
            alertDialog.setMessage(getURL()+"\n\nURLを開きます。宜しいですか？");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClickSuper(widget);
                }
            });
            alertDialog.setNegativeButton("Cancel", null);
            alertDialog.show();

        }
    }
    /**
     * Inside the anonymous listener, a plain super.onClick would not reach URLSpan. This helper
     * hands the tap to URLSpan's default opening.
     */
    private void onClickSuper(View widget){
        super.onClick(widget);
    }
}
