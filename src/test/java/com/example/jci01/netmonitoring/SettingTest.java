/*
 * Drives the Setting preference screen the way a user would: it taps preferences, fills edit
 * dialogs and picks list items. It then checks the Globals application object, the stored
 * preferences and the last dialog message. Each helper calls idle after its click, so dialogs and
 * change listeners have run before the next step. Some tests open Setting on its own; others open
 * it from the start screen's menu, so that pausing and resuming the start screen can show whether
 * the changed settings reach it.
 */
package com.example.jci01.netmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTest
{
	/**
	 * Builds Setting without an intent from the start screen, for tests that only look at
	 * preferences and Globals.
	 */
	static Setting openSetting()
	{
		return Robolectric.buildActivity(Setting.class).setup().get();
	}

	/** Opens Setting from the start screen's 設定 menu. */
	static Setting openSetting(MainActivity main)
	{
		// The menu click only records the intent to start Setting. That intent is then passed to
		// buildActivity, so Setting starts as it would from the menu.
		shadowOf(main).clickMenuItem(MainActivity.MENU_SETTING);
		return Robolectric.buildActivity(Setting.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static Preference tap(Setting setting, String key)
	{
		// findPreference returns null for an unknown key, so a mistyped key fails here with a
		// NullPointerException.
		Preference pref = setting.findPreference(key);
		pref.performClick(setting.getPreferenceScreen());
		idle();
		return pref;
	}

	static void enter(Setting setting, String key, String value)
	{
		// Fails with ClassCastException unless the key names an EditTextPreference. Pressing the
		// positive button is what commits the text and fires the preference's change handling.
		EditTextPreference pref = (EditTextPreference) tap(setting, key);
		pref.getEditText().setText(value);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void choose(Setting setting, String key, int index)
	{
		// index counts from 0 among the list dialog's items.
		DialogPreference pref = (DialogPreference) tap(setting, key);
		shadowOf((AlertDialog) pref.getDialog()).clickOnItem(index);
		idle();
	}

	@Test
	public void noMemberPasswordLiftsTheMemberLimits()
	{
		Setting setting = openSetting();
		Globals globals = (Globals) setting.getApplication();
		// An empty password and a wrong one must get the same refusal and leave the same limits in
		// place.
		for (String password : new String[] { "", "abcd" })
		{
			enter(setting, "PEditText_MenberPASS", password);

			assertEquals("パスワードが違います", lastDialogMessage());
			assertFalse(globals.MemberUser);
			assertFalse(setting.findPreference("PEditText_KeyMain").isEnabled());
			assertFalse(setting.findPreference("PCheckBox_Debug_ALLThread").isEnabled());
			// The summary shows the 10-minute wait before the next search.
			assertEquals("次の検索までに 10 分かかります\n\n", setting.findPreference("PEditText_MenberPASS").getSummary().toString());
		}
	}

	/** Enters the old local password and, when the new-password dialog opens, the new one twice. */
	static String changeLocalPassword(Setting setting, String old, String pass1, String pass2)
	{
		enter(setting, "PEditText_MenberPASS_Local", old);
		// When the old password is refused, no new-password form opens and the view is null. The
		// returned message is then the refusal.
		View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		if (form != null)
		{
			((EditText) ((ViewGroup) form).getChildAt(1)).setText(pass1);
			((EditText) ((ViewGroup) form).getChildAt(3)).setText(pass2);
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		return lastDialogMessage();
	}

	@Test
	public void theLocalPasswordChangesOnlyToTwoEqualEntriesOfFourCharacters()
	{
		Setting setting = openSetting();
		Globals globals = (Globals) setting.getApplication();

		// Order matters: the refusals come first while the default password still holds. The
		// accepted change then replaces it, so the default is refused afterwards and "abcd" is
		// needed as the old one.
		assertEquals("パスワードが違います", changeLocalPassword(setting, "1111", "abcd", "abcd"));
		assertEquals("パスワードが未入力です", changeLocalPassword(setting, Globals.DEFAULT_LOCAL_PASS, "", ""));
		assertEquals("パスワードが一致しません", changeLocalPassword(setting, Globals.DEFAULT_LOCAL_PASS, "abcd", "abce"));
		assertEquals("4文字以上で設定してください", changeLocalPassword(setting, Globals.DEFAULT_LOCAL_PASS, "abc", "abc"));
		assertEquals("パスワードを変更しました。", changeLocalPassword(setting, Globals.DEFAULT_LOCAL_PASS, "abcd", "abcd"));

		// The stored value is ReversibleCipher applied to the new password, not the plain text.
		assertEquals(globals.ReversibleCipher("abcd"), globals.sharedPreferences.getString("PEditText_MenberPASS_Local_set", ""));
		assertEquals("パスワードが違います", changeLocalPassword(setting, Globals.DEFAULT_LOCAL_PASS, "wxyz", "wxyz"));
		assertEquals("パスワードを変更しました。", changeLocalPassword(setting, "abcd", "wxyz", "wxyz"));
	}

	@Test
	public void theChosenFontSizeIsTheSummaryAndTheResultTextSize()
	{
		ActivityController<MainActivity> main = startMain();
		Setting setting = openSetting(main.get());
		assertEquals("小", setting.findPreference("fontsize").getSummary().toString());

		choose(setting, "fontsize", 2);
		// The pause and resume let the start screen pick up the new size; item 2 gives the 22f
		// text size asserted below.
		main.pause().resume();

		assertEquals("大", setting.findPreference("fontsize").getSummary().toString());
		assertEquals(22f, ((EditText) main.get().findViewById(R.id.edtInput)).getTextSize(), 0f);
	}

	@Test
	public void aDefaultKeywordSetReplacesTheKeywords()
	{
		Setting setting = openSetting();
		Globals globals = (Globals) setting.getApplication();
		String main = setting.getString(R.string.Default_SeachKeyYakubutu);
		String sub = setting.getString(R.string.Default_SeachKeySubYakubutu);

		choose(setting, "def_key_load", 1);
		// The load takes effect only after confirmation. SettingLoad then rebuilds both keyword
		// lists from the stored preferences.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		globals.SettingLoad();

		assertEquals(Arrays.asList(main.split("\n")), globals.SeachKeyList);
		assertEquals(Arrays.asList(sub.split("\n")), globals.SeachKeySubList);
		assertEquals(main, ((EditTextPreference) setting.findPreference("PEditText_KeyMain")).getText());
		// The loaded set matches the first phrase but not the second, which shows the old keywords
		// were replaced rather than added to.
		assertTrue(globals.MainKeySeach("大麻を買う") && !globals.MainKeySeach("死にたい"));
	}

	@Test
	public void resettingASourceEmptiesItsSearchLogOnlyOnOk()
	{
		Setting setting = openSetting();
		Globals globals = (Globals) setting.getApplication();
		globals.F_WRITE(globals.P_LOG_2CH_SUB, "1001.dat<>スレッド (2)\n");

		// Item 2 targets 2ch, as the confirmation message shows; Cancel must leave the log as it
		// was.
		choose(setting, "ClaBBS", 2);
		assertTrue(lastDialogMessage(), lastDialogMessage().contains("初期化対象：2ちゃんねる"));
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("1001.dat<>スレッド (2)\n", globals.F_READ(globals.P_LOG_2CH_SUB));

		choose(setting, "ClaBBS", 2);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", globals.F_READ(globals.P_LOG_2CH_SUB));
	}

	@Test
	public void theLinkCheckFollowsTheLinkConfirmSwitch()
	{
		Setting setting = openSetting();
		CheckBoxPreference check = (CheckBoxPreference) tap(setting, "PCheckBox_LinkCheack");
		assertTrue(check.isChecked());

		// Turning the link-confirm switch off disables and unchecks the link check. Turning it
		// back on enables the check again but does not re-check it.
		tap(setting, "PCheckBox_LinkOpenCheack");
		assertFalse(check.isEnabled() || check.isChecked());

		tap(setting, "PCheckBox_LinkOpenCheack");
		assertTrue(check.isEnabled());
	}

	@Test
	public void theStartScreenReloadsTheSettingsWhenItComesBack() throws Exception
	{
		// Starts from a start screen already showing search results with links, so the resume can
		// be seen to redraw them.
		ActivityController<MainActivity> controller = MainActivityTest.searchWithLinks();
		MainActivity main = controller.get();
		Globals globals = (Globals) main.getApplication();
		Setting setting = openSetting(main);

		enter(setting, "URL_2CH_NOW", "http://toro.2ch.sc/hobby");
		tap(setting, "PCheckBox_FLink");
		// review turns true at once on the tap, yet is false after the start screen resumes.
		assertTrue(globals.review);
		tap(setting, "PCheckBox_LinkOpenCheack");
		controller.pause().resume();

		assertFalse(globals.review);
		assertEquals("http://toro.2ch.sc/hobby", globals.URL_2CH_NOW);
		URLSpan[] links = MainActivityTest.links(main);
		// After the resume there are two links, and the first is a plain URLSpan rather than a
		// URLCeacker.
		assertTrue(links.length == 2 && !(links[0] instanceof URLCeacker));
	}
}
