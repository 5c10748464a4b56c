package com.example.jci01.netmonitoring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules and error paths that searches rest on, several sources a test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.HookGlobals.class)
public class SearchRulesTest extends AppTest
{
	static final String[] BOARDS = { "jisatu", "jisatuganbou", "2ch", "schoolbbs", "ame", "bakusai", "hosuto", "kaosu" };

	@Test
	public void aThreadDeletedWhileABoardIsSearchedIsPassedOver() throws Exception
	{
		for (String site : BOARDS)
		{
			append(site + "/1001", "スレッド", "こんにちは");
			append(site + "/1002", "スレッド", "こんにちは");
		}
		MainActivity main = startMain().get();
		Globals globals = (Globals) main.getApplication();
		for (int index = 0; index < BOARDS.length; index++)
		{
			search(main, index);
			append(BOARDS[index] + "/1001", "本当に死にたい");
			append(BOARDS[index] + "/1002", "本当に死にたい");
		}

		for (int index = 0; index < BOARDS.length; index++)
		{
			File deleted = new File(DATA, BOARDS[index] + "/1001");
			waitPassed(globals);
			HookGlobals.onLogRead = deleted::delete;
			String result = search(main, index);
			assertTrue(result, result.contains("本当に死にたい") && result.contains("検索時間："));

			// thread 1002 was searched, and 1001 is gone
			waitPassed(globals);
			String next = search(main, index);
			assertTrue(BOARDS[index] + ": " + next, next.contains("掲示板の更新がありませんでした"));
		}
	}

	@Test
	public void aThreadWithOneNewPostHasOnlyThatPostSearched() throws Exception
	{
		int[] boards = { 3, 5, 6 };
		for (int index : boards)
		{
			append(BOARDS[index] + "/1001", "スレッド", "こんにちは", "もう死にたい");
		}
		MainActivity main = startMain().get();
		for (int index : boards)
		{
			search(main, index);
			append(BOARDS[index] + "/1001", "本当に死にたい");
		}
		waitPassed((Globals) main.getApplication());

		for (int index : boards)
		{
			String result = search(main, index);
			assertTrue(result, result.contains("本当に死にたい") && !result.contains("もう死にたい"));
		}
	}

	@Test
	public void aSearchSiteThatFailsEndsTheSearch() throws Exception
	{
		append("down.txt", "realtime.search.yahoo.co.jp");
		MainActivity main = startMain().get();
		Globals globals = (Globals) main.getApplication();

		String facebook = search(main, 9);
		assertTrue(facebook, facebook.contains("※処理を中断"));

		// nothing listens on port 1; the search runs on a thread of its own, which must end
		globals.U_YOUTUBE_S = "http://www.youtube.com:1/results?page=1&search_query=";
		Thread[] worker = new Thread[1];
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			worker[0] = new Thread(task);
			worker[0].setDaemon(true);
			worker[0].start();
		});
		shadowOf(main).clickMenuItem(10);
		worker[0].join(20000);
		assertFalse("the search still runs", worker[0].isAlive());
		idle();
		String youtube = resultText(main);
		assertTrue(youtube, youtube.contains("※接続失敗 (page:" + globals.YT_NUM + ")"));
	}
}
