/*
 * Runs a keyword search over a message board in the background. It downloads the current thread
 * subject list and compares it with the copy saved in the log file to find threads whose post
 * counts changed. It then downloads each changed thread and collects posts whose body passes the
 * keyword check in Globals. onPreExecute shows a cancelable progress dialog, and doInBackground
 * does all network and file work, reporting percentages through publishProgress. onPostExecute
 * records the finish time, closes the dialog and hands the text report to the CallBackTask.
 * SubjectComp builds the "dat<>new<>old<>" lines that drive the search, and ResumCeack rewrites
 * the log when a run stops at the connection limit.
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

public class AsyncTaskJisatuganbou extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener
{
	//更新ブーの場合
	Globals globals;
	
    public ProgressDialog m_ProgressDialog;
    private Activity mainActivity;
    private CallBackTask callbacktask;
    
    /**
     * Receiver for results; callers subclass it and override the methods they need, since both
     * bodies here are empty.
     */
    public static class CallBackTask  {
        public void CallBack(String result) {
        }
        public void CallProgress(Integer progress) {
        }
    }

    
    public AsyncTaskJisatuganbou(Activity activity) {
             mainActivity = activity;
 	    	globals = (Globals) activity.getApplication();
         }

    /**
     * onPostExecute calls the callback without a null check, so this must be set before the task
     * finishes.
     */
    public void setOnCallBack(CallBackTask _cbj) {
         //コールバックをセットする
    	callbacktask = _cbj;
 }

    
     protected void onPreExecute() {
          m_ProgressDialog = new ProgressDialog(mainActivity);
          m_ProgressDialog.setTitle("Please wait");
          m_ProgressDialog.setMessage("読み込み中...");
          m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          m_ProgressDialog.setMax(100);
          m_ProgressDialog.setProgress(0);
          // The dialog can be cancelled by the back key or by the Cancel button; both paths reach
          // onCancel through the listener set next.
          m_ProgressDialog.setCancelable(true);
          m_ProgressDialog.setOnCancelListener(this);
          m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",  new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });
          m_ProgressDialog.show();
        }

    	protected void onProgressUpdate(Integer ...progress)  {
         super.onProgressUpdate(progress);
         m_ProgressDialog.setProgress(progress[0]);
    }
    	
    	
    	
     protected String doInBackground(String ...url) {
     	
   	    StringBuilder ret_data = new StringBuilder();
        StringBuilder URL_DAT = new StringBuilder();
        String [] ResList;
        int SeachCount = 1;
        int SeachConnect = 1;
        String DatLine = "";
        
        // Start time in whole seconds, used to report the elapsed search time at the end.
        int time0 = (int) (System.currentTimeMillis() / 1000);  //現在の時間

        try {
        	
	        HttpClient httpClient = new DefaultHttpClient();
	
	        // ----  スレッド更新状況の取得
	        HttpGet httpGet = new HttpGet(globals.U_JG_SUBJECT);
	        httpGet.setHeader("Accept-Encoding", "gzip, deflate"); // gzip圧縮送受信
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        String NowSubLine;
	        // Only the first Content-Encoding header is checked; gzip bodies are decoded by
	        // Globals, anything else is read as EUC-JP text.
	        if ((httpResponse.getHeaders("Content-Encoding").length > 0) && ("gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue()))) {
	        	NowSubLine = globals.gzip_string(httpResponse, "EUC-JP");
	        } else {
	        	NowSubLine = EntityUtils.toString(httpResponse.getEntity(), "EUC-JP");
	        }
        	// A subject list always names threads as "<number>.cgi", so a body without ".cgi" is
        	// treated as a failed fetch and shown in the message.
        	if (NowSubLine.indexOf(".cgi") == -1) {
        		return "【ERROR】\nサブジェクトリストの取得に失敗しました\n接続状態を確認してください。\n" + NowSubLine;
        	}
	        
	        //-- ログ保存内容取得
	        String LogSubLine = globals.F_READ(globals.P_LOG_JG_SUB);
	        // With no saved log, there is nothing to diff against, so the current list is saved
	        // and the search is skipped. Debug all-thread mode bypasses this.
	        if ((LogSubLine == null || LogSubLine.length() == 0) && !globals.PCheckBox_Debug_ALLThread){ //初回はスレッド確認しない
    			globals.F_WRITE(globals.P_LOG_JG_SUB, NowSubLine);
	        	return "【Message】\n初回起動時は、データを初期化します。\n時間を置いて再度、検索してください。";
	        }
	       
        	if (globals.PCheckBox_Debug_ALLThread){
        		// An empty log makes every current thread look new, with an old count of 0.
        		LogSubLine = "";
        	}

	        
	        String NewData = SubjectComp(NowSubLine, LogSubLine);

    		//-- 更新スレッドがあるかチェックする
    		if (LogSubLine != null && NewData != "") {

    			
	        String[] SubListNew = globals.SplitOrg(NewData, "\n");

	        int n = 0;
		    for (int i = 0 ; i < SubListNew.length; i++) {
		        // SeachConnect starts at 1 and grows after each thread fetch, so at most
		        // CONNECT_NUM threads are downloaded per run.
		        if ( globals.CONNECT_NUM < SeachConnect || isCancelled()) {
		        	break;
		        }
		        //ログ
		        if (SubListNew.length > globals.CONNECT_NUM) {
		        	// When the limit will be hit, progress follows connections used: with
		        	// CONNECT_NUM 10 and SeachConnect 3 it shows 30. Otherwise it follows the
		        	// position in the list: i 2 of 4 shows 50.
		        	n = (int) ((double) SeachConnect / globals.CONNECT_NUM * 100);
		        }else {
		  		    n = (int) ((double) i / SubListNew.length * 100);
		        }
		        //ログ
		        publishProgress(n);
		        String[] NewLine = globals.SplitOrgReg(SubListNew[i], "<>");
		
        		if (NewLine.length >= 3 ) {
        			// Each entry is [thread id, new count, old count], so the report line reads
        			// like "1: <thread URL>123/10-12", covering the old-to-new post range.
        			ret_data.append(String.valueOf(i+1) + ": "+ globals.U_JG_TH + globals.PattenOrg(NewLine[0], "^([0-9]+)") + "/" + NewLine[2] + "-" + NewLine[1] + "\n");
        			URL_DAT.setLength(0); URL_DAT.append(globals.U_JG_DAT);
        			URL_DAT.append(globals.PattenOrg(NewLine[0], "^([0-9]+)"));   //スレッド番号
		            httpGet = new HttpGet(URL_DAT.toString());
		            httpGet.setHeader("Accept-Encoding", "gzip, deflate"); // gzip圧縮送受信
		            httpResponse = httpClient.execute(httpGet);
		            if ((httpResponse.getHeaders("Content-Encoding").length > 0) && ("gzip".equals(httpResponse.getHeaders("Content-Encoding")[0].getValue()))) {
		            	DatLine = globals.gzip_string(httpResponse, "EUC-JP");
		            } else {
		            	DatLine = EntityUtils.toString(httpResponse.getEntity(), "EUC-JP");
		            }
	                ResList = globals.SplitOrg(DatLine, "\n");
	                // The connection counts even when the thread turns out to be missing below.
	                SeachConnect++;	   
	                if (ResList[0].indexOf("<>") == -1) {
                		ret_data.append("※スレッドが存在しないか、削除されている為キャンセルします※\n");
	        			continue;
	                }
        			if(globals.PCheckBox_Debug_ALLThread){
        				NewLine[2] = "1";
        			}

	                // Lines in the thread file are posts in order, starting from index 0. An old
	                // count of 10 starts at index 9, the tenth line. A new thread (old count 0)
	                // starts at -1, which is clamped to 0.
	                for (int ii = Integer.parseInt(NewLine[2]) -1 ; ii < ResList.length; ii++) {  // -1 しないと１レス目がない
	                    if (ii < 0)  {
	                    	ii = 0;
	                    }
	                    SeachCount++;
	                    // The post body is the fifth "<>" field and the post number is the first;
	                    // empty bodies are skipped.
	                    String[] DLine = globals.SplitOrgReg(ResList[ii], "<>");
	                    if (DLine[4] == null || DLine[4].length() == 0) {
	                    	continue;
	                    }
                        if (globals.MainKeySeach(DLine[4])) {
                    	    ret_data.append("■書込み番号:" + DLine[0] + "\n");
                    	    if (globals.PCheckBox_LogPrint) {
                        	    //タグ処理
                        	    if (globals.PCheckBox_TagDel) {
                        	    	// The pattern removes every tag whose name does not start with
                        	    	// b or B, so <br> survives for the newline conversion after
                        	    	// it.
                        	    	DLine[4] = globals.OrgSubstitutionRegALL(DLine[4], "<[^bB].+?>", "");
                            	}
                        	    DLine[4] = globals.OrgSubstitution(DLine[4], "<br>", "\n");
                        	    ret_data.append(DLine[4] + "\n");
                    	    }
                    	    ret_data.append("\n");
                         }
	                }
        		}
	        }
	    	
        	// A cancelled search keeps the old log, so its threads are searched next time.
        	if (isCancelled()) {
        		return null;
        	}
        	//スレッドチェックを終わらなかった場合
    		if( globals.PCheckBox_Resume && SubListNew.length != SeachConnect -1) {
    			if( globals.PCheckBox_Resume) {
    				ret_data.append("\n---  未検索スレッド(次回検索分)   ---\n");
    				for (int i = SeachConnect -1 ; i < SubListNew.length; i++) {
     			        String[] NewLine = globals.SplitOrg(SubListNew[i] , "<>");
    		            ret_data.append("[" + (i+1) + "] " + NewLine[0] + "\n");
    				}
    				// The first SeachConnect-1 entries are the ones fetched. For example, with 8
    				// new threads and a limit of 5, entries 0 to 4 get their counts updated, and
    				// entries 5 to 7 keep their old counts so they show up as changed next run.
    				String[] input = new String[SeachConnect -1];
    			    for (int i = 0 ; i < SeachConnect -1; i++) {input[i] = SubListNew[i];}
    			    LogSubLine = ResumCeack(LogSubLine, input );
    			    if ( !globals.WriteOFF)
        				if ( !globals.PCheckBox_Debug_ALLThread)
        					globals.F_WRITE(globals.P_LOG_JG_SUB, LogSubLine);
    			}
    		} else {
    			// Every changed thread was searched, so the whole current list becomes the new
    			// log. WriteOFF and debug mode leave the log untouched.
    			if ( !globals.WriteOFF)
        			if ( !globals.PCheckBox_Debug_ALLThread)
        				globals.F_WRITE(globals.P_LOG_JG_SUB, NowSubLine);
    		}
    		}else {
    			return "【Message】\n掲示板の更新がありませんでした。\n時間を置いて再度、検索してください。";
    		}
    		// SeachConnect and SeachCount both start at 1, hence the -1 when reporting connections
    		// and posts examined.
    		ret_data.append("\n ---  検索時間：" + globals.ConvTime((int) (System.currentTimeMillis() / 1000) - time0) +  " ／ 接続回数：" + (SeachConnect -1) + " ／ 検索回数：" + (SeachCount-1) + " ---"  );
    		
        } catch (IOException e) {
        	 e.printStackTrace();
             StringWriter stringWriter = new StringWriter();
             PrintWriter printWriter = new PrintWriter(stringWriter);
             e.printStackTrace(printWriter);
             // On a network or read error, the text gathered so far is returned with the stack
             // trace appended instead of being discarded.
             ret_data.append("\n\n ---[ERROR"+ "が発生しました]---\n");
             ret_data.append(stringWriter.toString());
        }
	    return ret_data.toString();
   }
    

    
     protected void onPostExecute(String result) {
          super.onPostExecute(result);
          // AsyncTask skips onPostExecute after cancel(true), so this timestamp is stored only for
          // runs that finished.
          globals.editor.putInt(globals.BBS_TIME_JG, (int) (System.currentTimeMillis() / 1000));
          globals.editor.commit();
          if (m_ProgressDialog != null){
              if (m_ProgressDialog.isShowing()) {
                   m_ProgressDialog.dismiss();
              }
          }
          callbacktask.CallBack(result);
          // 解放
          callbacktask = null;
      }

     
     public void onCancel(DialogInterface dialog) {
          super.onCancelled();
          // Requests cancellation; doInBackground sees it at the next isCancelled check and
          // returns null, leaving the log unchanged.
          this.cancel(true);
          Toast.makeText(mainActivity.getApplicationContext(), "キャンセルしました", Toast.LENGTH_LONG).show();
          if (m_ProgressDialog != null){
              if (m_ProgressDialog.isShowing()) {
                   m_ProgressDialog.dismiss();
              }
          }
      }

     
 	/**
 	 * Rebuilds the log text. Logged lines found in list get the "(n)" that ends the line set to the
 	 * new count. Lines not in list are kept as they are. List entries missing from the log are
 	 * appended with the ＜追加分＞ marker.
 	 */
 	public String ResumCeack(String LogSubLine, String[] list ) {

	      // Maps thread id to new post count, taken from the "dat<>new<>old<>" entries in list.
	      Map<String,String> MapLogSub = new HashMap<String,String>();
	      StringBuilder ret_data = new StringBuilder();
	      int i;

		  for (i = 0 ; i < list.length; i++) {
		      String[] NewLine = globals.SplitOrg(list[i] , "<>");
    		  MapLogSub.put(NewLine[0],NewLine[1]);
          }
          String [] LogSub = globals.SplitOrg(LogSubLine, "\n");

          for (i = 0 ; i < LogSub.length; i++) {
 	          // Log lines without ".cgi" are dropped from the rebuilt text rather than copied.
 	          if (LogSub[i].indexOf(".cgi") == -1) {
        		  continue;
        	  }
     	      String dat = globals.PattenOrg(LogSub[i], "^([0-9]+\\.cgi)");
     	      if (MapLogSub.get(dat) == null) {
     	    	  ret_data.append(LogSub[i] + "\n");  //mapに見つからない場合は2度目と判断し結果に出力
     	    	  continue;
     	      } 
     	      // The first group runs from the thread id through the last "(" and the second is the
     	      // closing ")". The replacement keeps both and swaps only the digits, so
     	      // "123.cgi,Title(45)" with a count of 50 becomes "123.cgi,Title(50)".
     	      String ptn = "(" + dat + "[^(]+\\()[0-9]+(\\))$";
     	      String conv = "$1" + MapLogSub.get(dat) + "$2";
     	      LogSub[i] = globals.OrgSubstitutionReg(LogSub[i], ptn, conv);
     	      ret_data.append( LogSub[i]  + "\n");
              // Removing matched ids leaves only the threads that were absent from the log for the
              // loop below; HashMap order makes their output order unspecified.
              MapLogSub.remove(dat);
         }

    	 //mapに見つからない次のスレッドの場合
 		 for (String key : MapLogSub.keySet()) {  
 			 ret_data.append(key + ",＜追加分＞(" + MapLogSub.get(key) + ")\n");  
 		 }  

		 return ret_data.toString();
	}

 	public String SubjectComp(String NowSubLine, String LogSubLine) {
	     
	      // Log and current list share the subject line form "<number>.cgi...(<count>)", read here
	      // by the two patterns.
	      String [] LogSub = globals.SplitOrg(LogSubLine, "\n");
          String [] NowSub = globals.SplitOrg(NowSubLine, "\n");
          String NewData = "";
          String dat;
          String num;
          
     	//ログを保存する
    	Map<String,String> MapLogSub = new HashMap<String,String>();
        
		
        int i;
        for (i = 0 ; i < LogSub.length; i++) {
          if (LogSub[i].indexOf(".cgi")  == -1) {
        	  continue;
        	}
  	      num = globals.PattenOrg(LogSub[i], "\\(([0-9]+)\\)$");;
     	  dat = globals.PattenOrg(LogSub[i], "^([0-9]+\\.cgi)");
    	  MapLogSub.put(dat,num); 
        }
	      
	     //ログ保存内容と最新を比較して、前回ログとの差分を作る
	     for (i = 0 ; i < NowSub.length; i++) {
	  	       num = globals.PattenOrg(NowSub[i], "\\(([0-9]+)\\)$");;
	     	   dat = globals.PattenOrg(NowSub[i], "^([0-9]+\\.cgi)");
	     	   // A known thread is reported only if its count changed: log "100.cgi,A(10)" and now
	     	   // "100.cgi,A(12)" give "100.cgi<>12<>10<>". Unchanged threads are omitted, and
	     	   // threads only in the log are ignored.
	     	   if (MapLogSub.get(dat) != null) {
	     		   if (!num.equals(MapLogSub.get(dat))) {
	     		       NewData += dat + "<>" +  num + "<>" + MapLogSub.get(dat) + "<>\n" ; 
	     		   }
	     	   } else {
	     		   // A thread not in the log gets old count 0, so its search starts from the first
	     		   // post.
	     		   NewData += dat + "<>" +  num + "<>" + "0" + "<>\n" ; 
	     	   }
	      }
	
		 return NewData;
	}

}
