package com.example.jci01.netmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest
{
	@Test
	public void startChecksTheMasterPasswordAndStaysANonMember()
	{
		MainActivity main = startMain().get();
		Globals globals = (Globals) main.getApplication();

		assertTrue(main.findViewById(R.id.ScrollView) != null && main.findViewById(R.id.edtInput) != null);
		assertTrue(lastDialogMessage(), lastDialogMessage().contains("マスターパスワードを確認できませんでした"));
		assertEquals("", globals.MEMBER_PASS);
		assertFalse(globals.MemberUser);
	}

	@Test
	public void aSecondSearchOfTheSameSourceTooSoonIsRefused() throws Exception
	{
		append("2ch/1001", "スレッド", "こんにちは");
		MainActivity main = startMain().get();
		String first = search(main, 2);
		new java.io.File(DATA, "2ch/1001").delete();

		String second = search(main, 2);

		assertEquals(first, second);
		assertTrue(lastDialogMessage(), lastDialogMessage().contains("分お待ちください"));
	}

	@Test
	public void threadsLeftByConnectNumAreSearchedNextTime() throws Exception
	{
		threadsLeftByConnectNum(2, "2ch", "21:%d.dat\n", "/%d/2\n", "http://toro.2ch.sc/test/read.cgi/mental/%d/1-2n\n");
	}

	@Test
	public void threadsLeftByConnectNumOnJisatuganbouAreSearchedNextTime() throws Exception
	{
		threadsLeftByConnectNum(1, "jisatuganbou", "[21] %d.cgi\n", "/%d/1-2\n", "http://jbbs.shitaraba.net/bbs/read.cgi/study/10001/%d/1-2\n");
	}

	/**
	 * 21 threads, each with a new post holding a keyword, then three searches: the first searches
	 * CONNECT_NUM (20) threads and lists thread 1021 as left, the next searches only 1021, the last
	 * finds nothing new. The formats take a thread id.
	 */
	static void threadsLeftByConnectNum(int index, String site, String left, String searched, String link) throws Exception
	{
		for (int id = 1001; id <= 1021; id++)
		{
			append(site + "/" + id, "スレッド", "こんにちは");
		}
		MainActivity main = startMain().get();
		Globals globals = (Globals) main.getApplication();
		search(main, index);
		for (int id = 1001; id <= 1021; id++)
		{
			append(site + "/" + id, "もう死にたい");
		}

		String[] results = new String[3];
		for (int i = 0; i < results.length; i++)
		{
			waitPassed(globals);
			results[i] = search(main, index);
		}

		assertTrue(results[0], results[0].contains("---  未検索スレッド(次回検索分)   ---\n" + String.format(left, 1021)));
		assertTrue(results[0], results[0].contains(String.format(searched, 1020)) && !results[0].contains(String.format(searched, 1021)));
		assertTrue(results[1], results[1].startsWith("1: " + String.format(link, 1021) + "■書込み番号:2\n"));
		assertFalse(results[1], results[1].contains("未検索スレッド"));
		assertTrue(results[2], results[2].contains("掲示板の更新がありませんでした"));
	}

	/** A Twitter search whose result holds the links of tweets 105 and 106. */
	static ActivityController<MainActivity> searchWithLinks() throws Exception
	{
		for (int id = 101; id <= 130; id++)
		{
			append("twitter.txt", id + "\tuser\t" + (id == 105 || id == 106 ? "死にたい" : "自殺"));
		}
		ActivityController<MainActivity> main = startMain();
		search(main.get(), 8);
		return main;
	}

	static URLSpan[] links(MainActivity main)
	{
		Spanned text = ((EditText) main.findViewById(R.id.edtInput)).getText();
		return text.getSpans(0, text.length(), URLSpan.class);
	}

	@Test
	public void aLinkAsksBeforeItOpens() throws Exception
	{
		MainActivity main = searchWithLinks().get();
		URLSpan link = links(main)[0];
		assertTrue(link instanceof URLCeacker);

		link.onClick(main.findViewById(R.id.edtInput));
		assertTrue(lastDialogMessage(), lastDialogMessage().startsWith(link.getURL()));
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());

		link.onClick(main.findViewById(R.id.edtInput));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link.getURL(), view.getDataString());
	}

	@Test
	public void theLinkCheckTellsAFlaggedSiteFromAnother() throws Exception
	{
		append("flagged.txt", "http://mobile.twitter.com/status?tweet_id=106");
		((Globals) RuntimeEnvironment.getApplication()).editor.putBoolean("PCheckBox_LinkCheack", true).commit();
		MainActivity main = searchWithLinks().get();

		assertEquals(2, links(main).length);
		for (URLSpan link : links(main))
		{
			link.onClick(main.findViewById(R.id.edtInput));
			idle();
			String message = lastDialogMessage();
			assertTrue(message, message.contains(link.getURL().endsWith("106") ? "【不正の疑い有り※閲覧注意】" : "【不正の疑い無し】"));
		}
	}

	/** Fills the report dialog of the start screen's 通報 menu and sends it. */
	static void report(MainActivity main, String url, String mail)
	{
		shadowOf(main).clickMenuItem(MainActivity.MENU_REPORT);
		ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		String[] values = { url, "自殺の書込み", "山田", mail, "JCI" };
		for (int i = 0, field = 0; i < form.getChildCount(); i++)
		{
			if (form.getChildAt(i) instanceof EditText)
			{
				((EditText) form.getChildAt(i)).setText(values[field++]);
			}
		}
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aReportShowsTheReferenceNumberAndTimeItWasGiven() throws Exception
	{
		MainActivity main = startMain().get();
		report(main, "http://toro.2ch.sc/test/read.cgi/mental/1001/3", "taro@example.com");

		List<String> reports = Files.readAllLines(new java.io.File(DATA, "reports.txt").toPath(), StandardCharsets.UTF_8);
		String[] accepted = reports.get(0).split("\t");
		assertEquals("http://toro.2ch.sc/test/read.cgi/mental/1001/3", accepted[2]);
		assertEquals("自殺の書込み 山田", accepted[4] + " " + accepted[5]);
		assertTrue(lastDialogMessage(), lastDialogMessage().contains("参照番号：" + accepted[0] + "\n 通報時刻：" + accepted[1]));
	}

	@Test
	public void aReportWithoutAUrlIsRefused() throws Exception
	{
		MainActivity main = startMain().get();
		report(main, "", "taro@example.com");

		assertFalse(new java.io.File(DATA, "reports.txt").exists());
		assertTrue(lastDialogMessage(), lastDialogMessage().startsWith("通報処理に失敗しました"));
	}
}
