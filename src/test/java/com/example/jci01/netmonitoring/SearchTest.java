/*
 * Runs each of the 11 sources through two searches from the start screen. Each run seeds posts,
 * searches once, appends two new posts, waits, then searches again and checks that only the new
 * post with a keyword is reported. Boards (index below 8) seed a thread under site/1001; the other
 * sources seed tab-separated lines of id, user and text. A second test cancels a search through
 * the read-log hook and checks that the next search still finds the new post.
 */
package com.example.jci01.netmonitoring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each of the 11 sources, searched twice from the start screen's menu against the stand-in site. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = AppTest.HookGlobals.class)
public class SearchTest extends AppTest
{
	/**
	 * The name "{0} {1}" labels each case by index and site. Each row holds the menu index, the
	 * data name, and the link prefix the result text must contain.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0} {1}")
	public static List<Object[]> sources()
	{
		return Arrays.asList(new Object[][] {
			{ 0, "jisatu", "http://bbs.jisatu.net/test/read.cgi/jisatu/1001/2-4" },
			{ 1, "jisatuganbou", "http://jbbs.shitaraba.net/bbs/read.cgi/study/10001/1001/2-4" },
			{ 2, "2ch", "http://toro.2ch.sc/test/read.cgi/mental/1001/3" },
			{ 3, "schoolbbs", "http://gakkobbs.jp/bbs/tokyo/1001/page1.html" },
			{ 4, "ame", "http://ame.x0.com/main/1001.html" },
			{ 5, "bakusai", "http://bakusai.com/thr_res/acode=3/ctgid=104/bid=430/tid=1001/p=1/" },
			{ 6, "hosuto", "http://bbs.hosuto.jp/thread/1001/1" },
			{ 7, "kaosu", "http://kaosu.bbs.jp/mibbs.cgi?mo=p&fo=kaosu&tn=1001&rn=2" },
			{ 8, "twitter.txt", "http://mobile.twitter.com/status?tweet_id=" },
			{ 9, "facebook.txt", "https://www.facebook.com/permalink.php?id=100001&story_fbid=" },
			{ 10, "youtube.txt", "http://www.youtube.com/watch?v=" },
		});
	}

	final int index;
	final String site;
	final String link;

	public SearchTest(int index, String site, String link)
	{
		this.index = index;
		this.site = site;
		this.link = link;
	}

	/** A board thread, or two pages of posts holding a main key, the second not full; only 105 holds a sub key too. */
	void firstPosts() throws IOException
	{
		// Indexes 0 to 7 are boards and take a titled thread file; 8 to 10 take flat post lines.
		if (index < 8)
		{
			append(site + "/1001", "スレッド", "こんにちは", "よろしく");
		}
		else
		{
			// Fifteen posts, ids 101 to 115; only 105 differs in text.
			for (int id = 101; id <= 115; id++)
			{
				append(site, id + "\tuser" + id + "\t" + (id == 105 ? "もう死にたい" : "自殺のニュース"));
			}
		}
	}

	/** Two new posts: only the first holds a (sub) key. */
	void newPosts() throws IOException
	{
		if (index < 8)
		{
			append(site + "/1001", "本当に死にたい", "今日は晴れ");
		}
		else
		{
			append(site, "131\tuser131\t本当に死にたい", "132\tuser132\t自殺の話題");
		}
	}

	@Test
	public void secondSearchShowsOnlyTheNewPostThatHoldsAKeyword() throws Exception
	{
		boolean board = index < 8;
		firstPosts();
		MainActivity main = startMain().get();
		Globals globals = (Globals) main.getApplication();

		String first = search(main, index);
		if (board)
		{
			// On the first search a board reports a first-run notice instead of posts, so only the
			// posts added later can be hits.
			assertTrue(first, first.contains("初回起動時"));
		}
		else
		{
			// For a flat source the first search already lists post 105 as link plus id.
			assertTrue(first, first.contains("■検索Hit:\n" + link + "105\n"));
		}

		newPosts();
		waitPassed(globals);

		String second = search(main, index);
		assertTrue(second, second.contains("本当に死にたい"));
		assertFalse(second, second.contains("今日は晴れ") || second.contains("自殺の話題"));
		if (board)
		{
			// The seeded thread has a title and two posts, so the new posts are numbers 3 and 4.
			// Only 3 holds a keyword, so post 4 must not be listed.
			assertTrue(second, second.contains("■書込み番号:3\n") && second.contains(link));
			assertFalse(second, second.contains("■書込み番号:4"));
		}
		else
		{
			assertTrue(second, second.contains("■検索Hit:\n" + link + "131\n"));
			// Post 105 was reported by the first search and must not come back, and 132 must not
			// be a hit.
			assertFalse(second, second.contains(link + "105\n") || second.contains(link + "132\n"));
		}
		assertTrue(second, second.contains("検索時間：") && second.contains("接続回数：") && second.contains("検索回数："));
	}

	@Test
	public void aCancelledSearchLeavesItsNewPostsToTheNextOne() throws Exception
	{
		firstPosts();
		MainActivity main = startMain().get();
		Globals globals = (Globals) main.getApplication();
		search(main, index);
		newPosts();
		waitPassed(globals);

		// From here on, reading the log cancels the search, so this search stops early; the next
		// one must still report the new post.
		HookGlobals.onLogRead = AppTest::cancelSearch;
		search(main, index);
		String next = search(main, index);

		assertTrue(next, next.contains("本当に死にたい"));
	}
}
