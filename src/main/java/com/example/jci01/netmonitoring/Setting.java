/*
 * Settings screen that loads its preferences from a resource and registers itself as the change
 * listener for several of them, so every edit goes through onPreferenceChange. Each handler
 * compares the changed preference by identity and updates the shared Globals application object:
 * the review flag, the member and local user flags, the keyword lists and the stored passwords.
 * Some choices act as commands instead of stored values: they open confirmation dialogs whose OK
 * buttons clear a log file, load default keywords or save a new local password. The member
 * password gates editing of the keyword fields and the debug checkbox. onCreate must run first
 * because every handler reads globals.
 */
package com.example.jci01.netmonitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class Setting extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	/**
	 * Application-wide state shared with other screens; it stays null until onCreate casts the
	 * Application, so no handler may run before that.
	 */
	Globals globals = null ;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		globals = ((Globals)this.getApplication()) ;
		addPreferencesFromResource(R.layout.setting);

		//会員パスワード
		EditTextPreference EditPre = (EditTextPreference)findPreference("PEditText_MenberPASS") ;
		// Registering this activity as the listener sends every change to onPreferenceChange,
		// which picks the branch by comparing the preference object.
		EditPre.setOnPreferenceChangeListener(this) ;

		//ローカルパスワード
		EditTextPreference EditPreLocal = (EditTextPreference)findPreference("PEditText_MenberPASS_Local") ;
		EditPreLocal.setOnPreferenceChangeListener(this) ;
		// The typed local password is blanked on every open; the value that input is checked
		// against is kept under the separate key PEditText_MenberPASS_Local_set.
		EditPreLocal.setText("") ;

		//フォント
		ListPreference ListPre = (ListPreference)findPreference("fontsize");
		ListPre.setOnPreferenceChangeListener(this) ;

		//キーワードリセット用
		ListPreference ListPreKeyLoad = (ListPreference)findPreference("def_key_load");
		ListPreKeyLoad.setOnPreferenceChangeListener(this) ;

		//BBS選択用
		ListPreference ListPreClaBBS = (ListPreference)findPreference("ClaBBS");
		ListPreClaBBS.setOnPreferenceChangeListener(this) ;

		//リンクが開かれてるか確認して開いてない場合は引っかからない
		CheckBoxPreference PCheckBox_LinkOpenCheack = (CheckBoxPreference)findPreference("PCheckBox_LinkOpenCheack") ;
		PCheckBox_LinkOpenCheack.setOnPreferenceChangeListener(this) ;

		// When the link-open check is off, the dependent link check is forced off, disabled and
		// cleared in Globals; onPreferenceChange applies the same rule when the box is toggled.
		if( !PCheckBox_LinkOpenCheack.isChecked() )
		{

			CheckBoxPreference PCheckBox_LinkCheack = (CheckBoxPreference)findPreference("PCheckBox_LinkCheack") ;
			PCheckBox_LinkCheack.setEnabled( false );
			PCheckBox_LinkCheack.setChecked( false ) ;
			globals.PCheckBox_LinkCheack = false ;
		}


		EditTextPreference PEditText_KeyMain = (EditTextPreference)findPreference("PEditText_KeyMain") ;
		EditTextPreference PEditText_KeySub = (EditTextPreference)findPreference("PEditText_KeySub") ;

		// Non-members cannot edit the main or sub keywords; a correct member password re-enables
		// both fields in onPreferenceChange.
		if( globals.MemberUser == false )
		{
			PEditText_KeyMain.setEnabled(false);
			PEditText_KeySub.setEnabled(false);
		}

		//フォーラム情報をロードするか？
		CheckBoxPreference PCheckBox_FLink = (CheckBoxPreference)findPreference("PCheckBox_FLink") ;
		PCheckBox_FLink.setOnPreferenceChangeListener(this) ;

		//アップデート
		PassSammaryUPDate() ;

		// The argument is not used; the method only refreshes the font size summary from stored
		// preferences.
		setSummary("param") ;
	}

	@Override
	public boolean onPreferenceChange( Preference preference, Object newValue )
	{
		// Returning false rejects the change, so nothing is persisted for a null value.
		if( newValue == null )
		{
			return false;
		}

		//フォーラム情報をロードするか？
		CheckBoxPreference PCheckBox_FLink = (CheckBoxPreference)findPreference("PCheckBox_FLink") ;
		if( preference == PCheckBox_FLink )
		{
			//一度再読込をかける
			globals.review = true ;
		}

		//リンクの前確認
		CheckBoxPreference PCheckBox_LinkOpenCheack = (CheckBoxPreference)findPreference("PCheckBox_LinkOpenCheack") ;
		if( preference == PCheckBox_LinkOpenCheack )
		{
			//一度再読込をかける
			globals.review = true ;

			CheckBoxPreference PCheckBox_LinkCheack = (CheckBoxPreference)findPreference("PCheckBox_LinkCheack") ;
			// A CheckBoxPreference delivers its new state as a Boolean, so this cast holds only
			// for that branch.
			Boolean b = (Boolean) newValue ;
			if( b == true )
			{
				PCheckBox_LinkCheack.setEnabled( true );
			}
			else
			{
				PCheckBox_LinkCheack.setEnabled( false );
				PCheckBox_LinkCheack.setChecked( false ) ;
			}
		}

		//BBS選択
		ListPreference ListPreClaBBS = (ListPreference)findPreference("ClaBBS");
		if( preference == ListPreClaBBS )
		{
			// A ListPreference delivers the selected entry value as a string, which ObjectInt
			// parses; a non-numeric value throws NumberFormatException.
			int index = ObjectInt( newValue ) ;
			String FileName = globals.P_LOG_J_SUB ;
			String FileTitle = "自殺掲示板" ;
			// Maps the selected index to a log file path and a label for the dialog; for example,
			// value "2" picks globals.P_LOG_2CH_SUB with the label 2ちゃんねる.
			switch (index)
			{
				case 0:
					FileName = globals.P_LOG_J_SUB ;
					FileTitle = "自殺掲示板" ;
					break;
				case 1:
					FileName = globals.P_LOG_JG_SUB ;
					FileTitle = "自殺願望掲示板" ;
					break;
				case 2:
					FileName = globals.P_LOG_2CH_SUB ;
					FileTitle = "2ちゃんねる" ;
					break;
				case 3:
					  				FileName = globals.P_LOG_SchoolBBS_SUB ;
									FileTitle = "学校BBS" ;
					  				break;
				case 4:
					  				FileName = globals.P_LOG_AME_SUB ;
									FileTitle = "あめぞう" ;
					  				break;
				case 5:
					  				FileName = globals.P_LOG_BAKUSAI_SUB ;
									FileTitle = "爆サイ.com" ;
					  				break;
				case 6:
					  				FileName = globals.P_LOG_HOSUTO_SUB ;
									FileTitle = "ホストクラブ" ;
					  				break;
				case 7:
					  				FileName = globals.P_LOG_KAOSU_SUB ;
									FileTitle = "ｶｵｽﾌｧｲﾙ" ;
					  				break;
				case 8:
					  				FileName = globals.P_LOG_TWITTER_SUB ;
									FileTitle = "Twitter" ;
					  				break;
				case 9:
					  				FileName = globals.P_LOG_FACEBOOK_SUB ;
									FileTitle = "Facebook" ;
					  				break;
				case 10:
					                FileName = globals.P_LOG_YOUTUBE_SUB ;
									FileTitle = "Youtube" ;
									break;
				// An index outside 0 to 10 is accepted and stored, and no log is cleared.
				default:
					//対象外の値は初期化しない
					return true ;
			}

			String DialogStr = "検索ログを初期化します。\nよろしいですか？\n\n初期化対象："+FileTitle+"\n" ;
			LogDelDialog( DialogStr, "【確認】", FileName ) ;
			// Returning false keeps the BBS list from storing the choice, so it works as a
			// command; the log is cleared only if the user taps OK in LogDelDialog.
			return false ;
		}

		//キーワード選択(初期値関連）
		ListPreference def_key_load = (ListPreference)findPreference("def_key_load");
		String StrLOG ;
		if(preference == def_key_load )
		{
			int index = ObjectInt( newValue ) ;
			// Indexes 0 to 3 each offer a default main and sub keyword pair from string resources;
			// any other index opens no dialog.
			switch (index)
			{
				case 0:
					StrLOG = "[自殺]用デフォルトキーワードをロードします。\n宜しいですか？" ;
					CheackDialog( StrLOG, "確認", getResources().getString(R.string.Default_SeachKeyJisatu), getResources().getString(R.string.Default_SeachKeySubJisatu)) ;
					break;
				case 1:
					StrLOG = "[薬物]用デフォルトキーワードをロードします。\n宜しいですか？" ;
					CheackDialog( StrLOG, "確認", getResources().getString(R.string.Default_SeachKeyYakubutu), getResources().getString(R.string.Default_SeachKeySubYakubutu)) ;
					break;
				case 2:
					StrLOG = "[いじめ]用デフォルトキーワードをロードします。\n宜しいですか？\nJIC用のローカル設定が多い為、地域にあわせて編集してください\n" ;
					CheackDialog( StrLOG, "確認", getResources().getString(R.string.Default_SeachKeyIjime), getResources().getString(R.string.Default_SeachKeySubIjime) ) ;
					break;
				case 3:
					StrLOG = "[人権侵害]用デフォルトキーワードをロードします。\n宜しいですか？\nJIC用のローカル設定が多い為、地域にあわせて編集してください\n" ;
					CheackDialog( StrLOG, "確認", getResources().getString(R.string.Default_SeachKeyJinken), getResources().getString(R.string.Default_SeachKeySubJinken) ) ;
					break;
			}
			// The selection is stored at once, but the keywords change only when OK is tapped in
			// CheackDialog.
			return true ;
		}

		//フォント変更
		ListPreference fontsize = (ListPreference)findPreference("fontsize");
		if(preference == fontsize )
		{
		    CharSequence[] names = fontsize.getEntries();
		    // This assumes the entry values are 0, 1, 2 and so on in entry order, because the
		    // parsed value indexes the entries array; value "1" shows the second label.
		    fontsize.setSummary( names[ObjectInt( newValue )] );
			return true ;
		}

		//ローカルパスワード変更
		EditTextPreference EditPreLocal = (EditTextPreference)findPreference("PEditText_MenberPASS_Local") ;
		if(preference == EditPreLocal )
		{
			//とりあえず毎回消す
			globals.editor.putString( "PEditText_MenberPASS_Local", "" ) ;
			globals.editor.commit();
			EditPreLocal.setText("") ;

			String value = newValue.toString() ;
			String now_pass = globals.sharedPreferences.getString("PEditText_MenberPASS_Local_set", "");

			if( value == null || value.equals("") )
			{
				MainDialog( "パスワードが違います","ERROR" ) ;
				globals.LocalUser = false ;
				return false ;
			}
			else
			{
				// The check compares encoded forms: the input goes through ReversibleCipher before
				// it is matched against the stored _set value.
				value = globals.ReversibleCipher( value ) ;
			}

			if( !value.equals( now_pass ) )
			{
				MainDialog( "パスワードが違います","ERROR" ) ;
				globals.LocalUser = false ;
				return false ;
			}

			//２回入力させる
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			// The new-password form is built in code: two labelled password fields stacked
			// vertically, one for the entry and one for the confirmation.
			LinearLayout layout    = new LinearLayout ( this );
			layout.setOrientation ( LinearLayout.VERTICAL );

			TextView  Title1 = new TextView ( this );
			Title1.setText( "\n新しいパスワードを入力" );

			TextView  Title2 = new TextView ( this );
			Title2.setText( "新しいパスワードを入力(確認)" );

			final EditText text1 = new EditText ( this );
			text1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ;
			text1.setWidth(80);

			final EditText text2 = new EditText ( this );
			text2.setWidth(80);
			text2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ;

			layout.addView ( Title1 );
			layout.addView ( text1 );
			layout.addView ( Title2 );
			layout.addView ( text2 );


			dialog.setView ( layout );

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String pass1 = text1.getText().toString() ;
					String pass2 = text2.getText().toString() ;

					// Checks run in this order: empty, mismatch, then length. For example,
					// "abc"/"abc" fails the four-character minimum, while "abcd"/"abcd" is saved.
					if( pass1.equals("") || pass2.equals("") )
					{
						MainDialog( "パスワードが未入力です","ERROR" ) ;
					}
					else
					{
						if( !pass1.equals( pass2 ) )
						{
							MainDialog( "パスワードが一致しません","ERROR" ) ;
						}
						else
						{
							//4文字未満は不可
							if( pass1.length() < 4 )
							{
								MainDialog( "4文字以上で設定してください","ERROR" ) ;
							}
							else
							{
								//パスワード同じなので、パスワード出力
								if( pass1.equals( pass2 ) == true )
								{
									String DialogStr = "パスワードを変更しました。";
									MainDialog( DialogStr,"確認" ) ;
									// The new password is kept only in encoded form, both in
									// Globals and in preferences, matching how the old password
									// check compares values.
									globals.LOCAL_PASS = globals.ReversibleCipher( pass1 ) ;
									globals.editor.putString("PEditText_MenberPASS_Local_set", globals.LOCAL_PASS ) ;
									globals.editor.commit();
								}
							}
						}
					}
				}
			});

			dialog.setNegativeButton("Cancle", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
			}});

			dialog.show() ;

			// Returns false at once, before the user answers the asynchronous dialog, so the
			// preference itself keeps no text.
			return false ;

		}

		//パスワード変更
		EditTextPreference EditPre = (EditTextPreference)findPreference("PEditText_MenberPASS") ;
		if(preference == EditPre )
		{
			String value = newValue.toString() ;

			// Empty input clears MemberUser but still returns true, so the empty value is stored.
			if( value == null || value.equals("") )
			{
				MainDialog( "パスワードが違います","ERROR" ) ;
				globals.MemberUser = false ;
				return true;
			}
			else
			{
				// The encoded input is compared against globals.MEMBER_PASS; the result sets
				// MemberUser and the enabled state of the keyword fields.
				value = globals.ReversibleCipher( value ) ;
				if( !value.equals( globals.MEMBER_PASS ) )
				{
					MainDialog( "パスワードが違います","ERROR" ) ;
					globals.MemberUser = false ;
					EditTextPreference PEditText_KeyMain = (EditTextPreference)findPreference("PEditText_KeyMain") ;
					EditTextPreference PEditText_KeySub = (EditTextPreference)findPreference("PEditText_KeySub") ;
					PEditText_KeyMain.setEnabled(false);
					PEditText_KeySub.setEnabled(false);
				}
				else
				{
					String DialogStr = "パスワードが一致しました。\n\n制限を解除します。\n" ;
					MainDialog( DialogStr,"確認" ) ;
					globals.MemberUser = true ;
					EditTextPreference PEditText_KeyMain = (EditTextPreference)findPreference("PEditText_KeyMain") ;
					EditTextPreference PEditText_KeySub = (EditTextPreference)findPreference("PEditText_KeySub") ;
					PEditText_KeyMain.setEnabled(true);
					PEditText_KeySub.setEnabled(true);
				}
			}

			// The summary and the debug checkbox depend on MemberUser, so they are refreshed after
			// it changes.
			PassSammaryUPDate() ;

			// The entered text is stored whether or not it matched; only MemberUser records
			// whether the check passed.
			return true;
		}

		// Preferences without a branch here, such as PCheckBox_FLink after setting review, accept
		// their new value unchanged.
		return true;
	}

	//フォントサイズのサマリー表示
	public void setSummary( String param )
	{
	    // The stored index string defaults to "0" and indexes the entries array; a stored "1"
	    // shows the second font label.
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    String index = sharedPref.getString("fontsize", "0");
	    ListPreference fontsize = (ListPreference)findPreference("fontsize");
	    CharSequence[] names = fontsize.getEntries();
	    fontsize.setSummary( names[Integer.parseInt( index )] );
	}


	//Object を int に変換
	public int ObjectInt( Object val )
	{
		// Calls toString on the value, so null input throws NullPointerException and non-numeric
		// text throws NumberFormatException.
		return Integer.parseInt( val.toString() ) ;
	}

	/**
	 * These lifecycle overrides only delegate to the superclass and add no behavior.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Asks for confirmation before clearing a log; OK overwrites filepath with an empty string
	 * through F_WRITE and sets RESULT_OK, and Cancel does nothing.
	 */
	public void LogDelDialog ( String item, String title, final String filepath )
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(title);

		alertDialog.setMessage(item);

		alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				//ログ初期化
				globals.F_WRITE( filepath, "" ) ;

				setResult(Activity.RESULT_OK);

			}
		});

		alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * On OK, both keyword strings are written to preferences, the in-memory search lists are
	 * rebuilt and the visible preference texts are updated, so searches use the new set without
	 * reloading preferences.
	 */
	public void CheackDialog ( String item, String title, final String key_main, final String Key_sub  )
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(title);
		alertDialog.setMessage(item);

		//OK
		alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				//メインキーワード初期化
				globals.editor.putString("PEditText_KeyMain",key_main).commit();
				// The keyword list is rebuilt by splitting key_main on newlines with SplitOrg, and
				// it is wrapped in a new ArrayList so later code can change it.
				globals.SeachKeyList = new ArrayList<String>(Arrays.asList(globals.SplitOrg( key_main, "\n") ));
				EditTextPreference PEditText_KeyMain = (EditTextPreference)findPreference("PEditText_KeyMain") ;
				PEditText_KeyMain.setText(key_main) ;

				//サブキーワード初期化
				globals.editor.putString("PEditText_KeySub",Key_sub).commit();
				globals.SeachKeySubList = new ArrayList<String>(Arrays.asList(globals.SplitOrg( Key_sub, "\n") ));
				EditTextPreference PEditText_KeySub = (EditTextPreference)findPreference("PEditText_KeySub") ;
				PEditText_KeySub.setText(Key_sub) ;

				setResult(Activity.RESULT_OK) ;
			}
		}) ;

		//キャンセル
		alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		alertDialog.create();
		alertDialog.show();
	}

	//確認ダイアログ
	public void MainDialog ( String item, String title )
	{
		// A simple message box with a single OK button; a null title is replaced with a default,
		// and OK sets RESULT_OK.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		if( title == null )
		{
			title = "タイトル" ;
		}

		//タイトル
		alertDialog.setTitle(title);
		alertDialog.setMessage(item);

		//OK
		alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

				setResult(Activity.RESULT_OK);
			}
		});

		alertDialog.create();
		alertDialog.show();
	}


	/**
	 * Non-members see the wait before the next search, for example "次の検索までに 5 分かかります" when
	 * NEXT_CONNECT_TIME is 5; members see a notice that the limit is lifted.
	 */
	public void PassSammaryUPDate()
	{
		EditTextPreference EditPass = (EditTextPreference)findPreference("PEditText_MenberPASS") ;
		String Summary = "次の検索までに"+ " " + globals.NEXT_CONNECT_TIME +" 分かかります\n\n" ;

		if( globals.MemberUser )
		{
			Summary = "制限が解除されています" ;
		}

	    EditPass.setSummary( Summary );

	    CheckBoxPreference CheckPre = (CheckBoxPreference)findPreference("PCheckBox_Debug_ALLThread") ;

	    // The debug checkbox is disabled first and re-enabled only for members; for non-members it
	    // is also unchecked and its Globals copy is cleared.
	    CheckPre.setEnabled(false);
	    if( globals.MemberUser )
	    {
		    CheckPre.setEnabled(true);
	    }
	    else
	    {
	    	CheckPre.setChecked(false);
	    	globals.PCheckBox_Debug_ALLThread = false ;
	    }
	}

}
