package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * 起動画面：メニューから掲示板を選んで検索し、結果を edtInput に表示する
 */
public class MainActivity extends Activity
{
	Globals globals = null ;

	//メニューID（0～10 は ClaBBS の番号）
	static final int MENU_SETTING = 11 ;
	static final int MENU_REPORT = 12 ;

	//フォントサイズ（fontsize の番号順）
	static final int[] FONT_SIZE = { 14, 18, 22, 26 } ;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		globals = ((Globals)this.getApplication()) ;

		//マスターパスワードチェック
		final AsyncTaskPassCheack task = new AsyncTaskPassCheack(this) ;
		task.setOnCallBack(new AsyncTaskPassCheack.CallBackTask()
		{
			@Override
			public void CallBack(String result)
			{
				globals.MEMBER_PASS = result ;
				if( result.equals("") )
				{
					task.MainDialog( "マスターパスワードを確認できませんでした。\n会員の制限を解除せずに起動します。", null ) ;
				}
			}
		});
		task.execute() ;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		//設定画面での変更を反映
		globals.SettingLoad() ;
		EditText EText = (EditText)findViewById(R.id.edtInput) ;
		EText.setTextSize( FONT_SIZE[Integer.parseInt( globals.sharedPreferences.getString("fontsize", "0") )] ) ;

		//再読込（リンクの表示を設定に合わせる）
		if( globals.review )
		{
			globals.review = false ;
			ShowResult( EText.getText().toString() ) ;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		String[] names = getResources().getStringArray(R.array.ClaBBS) ;
		for( int i = 0 ; i < names.length ; i++ )
		{
			menu.add( Menu.NONE, i, i, names[i] ) ;
		}
		menu.add( Menu.NONE, MENU_SETTING, MENU_SETTING, "設定" ) ;
		menu.add( Menu.NONE, MENU_REPORT, MENU_REPORT, "通報" ) ;
		return true ;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId() ;
		if( id == MENU_SETTING )
		{
			startActivity( new Intent( this, Setting.class ) ) ;
		}
		else if( id == MENU_REPORT )
		{
			ReportDialog() ;
		}
		else
		{
			Seach( id ) ;
		}
		return true ;
	}

	//検索（index は ClaBBS の番号）
	public void Seach( int index )
	{
		//各タスクが検索終了時間を保存するキー（Facebook は Twitter のキー）
		String[] TimeKey = { globals.BBS_TIME_J, globals.BBS_TIME_JG, globals.BBS_TIME_2CH, globals.BBS_TIME_SchoolBBS,
				globals.BBS_TIME_AME, globals.BBS_TIME_BAKUSAI, globals.BBS_TIME_HOSUTO, globals.BBS_TIME_KAOSU,
				globals.BBS_TIME_TWITTER, globals.BBS_TIME_TWITTER, globals.BBS_TIME_YOUTUBE } ;

		int wait = globals.sharedPreferences.getInt( TimeKey[index], 0 ) + globals.NEXT_CONNECT_TIME * 60 - (int)(System.currentTimeMillis() / 1000) ;
		if( !globals.MemberUser && wait > 0 )
		{
			MainDialog( "次の検索まで、あと " + ( wait + 59 ) / 60 + " 分お待ちください", "確認" ) ;
			return ;
		}

		switch( index )
		{
			case 0:
				AsyncTaskJisatu task0 = new AsyncTaskJisatu(this) ;
				task0.setOnCallBack(new AsyncTaskJisatu.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task0.execute() ;
				break;
			case 1:
				AsyncTaskJisatuganbou task1 = new AsyncTaskJisatuganbou(this) ;
				task1.setOnCallBack(new AsyncTaskJisatuganbou.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task1.execute() ;
				break;
			case 2:
				AsyncTask2ch task2 = new AsyncTask2ch(this) ;
				task2.setOnCallBack(new AsyncTask2ch.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task2.execute() ;
				break;
			case 3:
				AsyncTaskSchoolBBS task3 = new AsyncTaskSchoolBBS(this) ;
				task3.setOnCallBack(new AsyncTaskSchoolBBS.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task3.execute() ;
				break;
			case 4:
				AsyncTaskAME task4 = new AsyncTaskAME(this) ;
				task4.setOnCallBack(new AsyncTaskAME.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task4.execute() ;
				break;
			case 5:
				AsyncTaskBAKUSAI task5 = new AsyncTaskBAKUSAI(this) ;
				task5.setOnCallBack(new AsyncTaskBAKUSAI.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task5.execute() ;
				break;
			case 6:
				AsyncTaskHOSUTO task6 = new AsyncTaskHOSUTO(this) ;
				task6.setOnCallBack(new AsyncTaskHOSUTO.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task6.execute() ;
				break;
			case 7:
				AsyncTaskKAOSU task7 = new AsyncTaskKAOSU(this) ;
				task7.setOnCallBack(new AsyncTaskKAOSU.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task7.execute() ;
				break;
			case 8:
				AsyncTaskTWITTER task8 = new AsyncTaskTWITTER(this) ;
				task8.setOnCallBack(new AsyncTaskTWITTER.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task8.execute() ;
				break;
			case 9:
				AsyncTaskFacebook task9 = new AsyncTaskFacebook(this) ;
				task9.setOnCallBack(new AsyncTaskFacebook.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task9.execute() ;
				break;
			case 10:
				AsyncTaskYouTube task10 = new AsyncTaskYouTube(this) ;
				task10.setOnCallBack(new AsyncTaskYouTube.CallBackTask() { @Override public void CallBack(String result) { ShowResult(result) ; } });
				task10.execute() ;
				break;
		}
	}

	//検索結果の表示（URL はリンクにして最下部へスクロール）
	public void ShowResult( String result )
	{
		EditText EText = (EditText)findViewById(R.id.edtInput) ;
		EText.setText( result == null ? "" : result ) ;

		Linkify.addLinks( EText, Linkify.WEB_URLS ) ;
		if( globals.sharedPreferences.getBoolean("PCheckBox_LinkOpenCheack", true) )
		{
			//開く前に確認するリンクに置き換え
			Spannable text = EText.getText() ;
			for( URLSpan span : text.getSpans( 0, text.length(), URLSpan.class ) )
			{
				text.setSpan( new URLCeacker( span.getURL(), globals.PCheckBox_LinkCheack ), text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span) ) ;
				text.removeSpan( span ) ;
			}
		}

		final ScrollView scrollview = ((ScrollView)findViewById(R.id.ScrollView)) ;
		scrollview.post(new Runnable() {
			public void run() {
				scrollview.fullScroll(ScrollView.FOCUS_DOWN) ;
			}
		});
	}

	//通報ダイアログ
	public void ReportDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("通報");

		LinearLayout layout = new LinearLayout( this );
		layout.setOrientation( LinearLayout.VERTICAL );

		final EditText url = ReportField( layout, "URL" ) ;
		final EditText message = ReportField( layout, "通報内容" ) ;
		final EditText name = ReportField( layout, "名前" ) ;
		final EditText mail = ReportField( layout, "メールアドレス" ) ;
		final EditText belong = ReportField( layout, "所属" ) ;

		TextView Title = new TextView( this );
		Title.setText( "種類" );
		layout.addView( Title );
		final Spinner category = new Spinner( this );
		category.setAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.HL_Category) ) );
		layout.addView( category );

		dialog.setView( layout );

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				globals.HL_URL = url.getText().toString() ;
				globals.HL_Message = message.getText().toString() ;
				globals.HL_NAME = name.getText().toString() ;
				globals.HL_MAIL = mail.getText().toString() ;
				globals.HL_Belong = belong.getText().toString() ;
				globals.HL_Category = category.getSelectedItem().toString() ;
				globals.HL_S_NUM = "" ;
				globals.HL_S_TIME = "" ;

				AsyncTaskHotlineCenter task = new AsyncTaskHotlineCenter( MainActivity.this ) ;
				task.setOnCallBack( new AsyncTaskHotlineCenter.CallBackTask() ) ;
				task.execute() ;
			}
		});
		dialog.setNegativeButton("Cancel", null);
		dialog.show() ;
	}

	//通報ダイアログの入力欄（見出し付き）
	private EditText ReportField( LinearLayout layout, String title )
	{
		TextView Title = new TextView( this );
		Title.setText( title );
		layout.addView( Title );
		EditText text = new EditText( this );
		layout.addView( text );
		return text ;
	}

	//確認ダイアログ
	public void MainDialog( String item, String title )
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(item);
		alertDialog.setPositiveButton("OK", null);
		alertDialog.show();
	}
}
