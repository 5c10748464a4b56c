package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for every outside site the app contacts, none of which can be reached here: the eight
 * boards, the three search sites, the Internet Hotline Center, the Safe Browsing diagnostic page and
 * the master password server (a licence server stand-in: it always refuses). It listens on
 * 127.0.0.1 and picks the site by the Host header; stubs/hosts maps the sites' names to this machine.
 * Every page is built at each request from the data folder:
 *   SITE/ID       a board thread (SITE: jisatu, jisatuganbou, 2ch, schoolbbs, ame, bakusai, hosuto,
 *                 kaosu): first line the title, then one post a line
 *   twitter.txt, facebook.txt, youtube.txt   one post a line: id TAB name TAB text
 *   flagged.txt   sites that the Safe Browsing stand-in reports, one a line
 *   down.txt      host names, one a line, that answer 503 Service Unavailable
 *   reports.txt   written here: one accepted report a line (number TAB time TAB url TAB mail TAB message TAB name)
 * Start by hand (as root for port 80): java stubs/stub/StubServer.java DATA_FOLDER [PORT]
 */
public class StubServer
{
	static final int LIST_PAGE = 20;	// threads on a board's list page
	static final int PAGE = 10;			// posts on a search page, and on a BAKUSAI or HOSUTO thread page

	final File data;

	StubServer(File data)
	{
		this.data = data;
	}

	public static HttpServer start(File data, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new StubServer(data)::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}

	/** One page: status, charset and text. */
	static class Reply
	{
		int status = 200;
		String charset;
		StringBuilder text = new StringBuilder();

		Reply(String charset)
		{
			this.charset = charset;
		}
	}

	/** A board thread: its id, title and posts (post k is posts.get(k - 1)). */
	static class Thread
	{
		String id, title;
		List<String> posts;
	}

	void handle(HttpExchange ex) throws IOException
	{
		Reply r;
		try
		{
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			URI uri = ex.getRequestURI();
			// forms are sent in the charset of the site's pages
			Charset charset = host.equals("www.internethotline.jp") ? Charset.forName("EUC-JP") : StandardCharsets.UTF_8;
			Map<String, String> p = params(uri.getRawQuery(), charset);
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset));
			r = site(host, uri.getPath(), p);
		}
		catch (RuntimeException e)
		{
			r = new Reply("UTF-8");
			r.status = 500;
			r.text.append(e);
		}
		byte[] body = r.text.toString().getBytes(r.charset);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip"))
		{
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped))
			{
				gz.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=" + r.charset);
		if (r.status == 401)
		{
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"master\"");
		}
		ex.sendResponseHeaders(r.status, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	Reply site(String host, String path, Map<String, String> p) throws IOException
	{
		File down = new File(data, "down.txt");
		if (down.exists() && Files.readAllLines(down.toPath()).contains(host))
		{
			Reply r = new Reply("UTF-8");
			r.status = 503;
			r.text.append("Service Unavailable");
			return r;
		}
		switch (host)
		{
			case "bbs.jisatu.net": return datBoard("jisatu", "SJIS", path, "/dat/([0-9]+)\\.dat$", "%s.dat<>%s (%d)<>\n", "<><>2026/01/01<>%2$s<>%3$s\n");
			case "jbbs.shitaraba.net":
				return datBoard("jisatuganbou", "EUC-JP", path, "/rawmode\\.cgi/.*/([0-9]+)$", "%s.cgi,%s(%d)\n", "%d<>名無しさん<><>2026/01/01<>%s<>%s<>\n");
			case "toro.2ch.sc": return nichan(path);
			case "gakkobbs.jp": return schoolBBS(path);
			case "ame.x0.com": return ame(p);
			case "bakusai.com": return bakusai(path);
			case "bbs.hosuto.jp": return hosuto(path);
			case "kaosu.bbs.jp": return kaosu(p);
			case "mobile.twitter.com": return twitter(p);
			case "realtime.search.yahoo.co.jp": return facebook(path, p);
			case "www.youtube.com": return youtube(p);
			case "www.internethotline.jp": return hotline(p);
			case "www.google.com": return safeBrowsing(p);
			case "pass.netmonitoring.jp":
				Reply r = new Reply("UTF-8");
				r.status = 401;
				r.text.append("Unauthorized");
				return r;
			default: return notFound("UTF-8");
		}
	}

	// ---- boards ----

	// 自殺掲示板 (SJIS) and 自殺願望掲示板 (EUC-JP): subject.txt, one line a thread from (id, title, post count),
	// and a dat a thread, one line a post from (post number, post, the title on the first line)
	Reply datBoard(String site, String charset, String path, String dat, String subjectLine, String datLine) throws IOException
	{
		Reply r = new Reply(charset);
		Matcher m;
		Thread t;
		if (path.endsWith("/subject.txt"))
		{
			subject(r, site, subjectLine);
		}
		else if ((m = match(dat, path)) != null && (t = thread(site, m.group(1))) != null)
		{
			for (int k = 1; k <= t.posts.size(); k++)
			{
				r.text.append(String.format(datLine, k, t.posts.get(k - 1), k == 1 ? t.title : ""));
			}
		}
		else
		{
			return notFound(charset);
		}
		return r;
	}

	void subject(Reply r, String site, String line) throws IOException
	{
		for (Thread t : threads(site))
		{
			r.text.append(String.format(line, t.id, t.title, t.posts.size()));
		}
	}

	// 2ちゃんねる, SJIS: BOARD/subject.txt lines "ID.dat<>TITLE (N)", /test/read.cgi/BOARD/ID/FROM-TOn
	Reply nichan(String path) throws IOException
	{
		Reply r = new Reply("SJIS");
		Matcher m;
		if (path.endsWith("/subject.txt"))
		{
			subject(r, "2ch", "%s.dat<>%s (%d)\n");
			return r;
		}
		if ((m = match("^/test/read\\.cgi/[^/]+/([0-9]+)/([0-9]+)-([0-9]+)n?$", path)) == null)
		{
			return notFound("SJIS");
		}
		Thread t = thread("2ch", m.group(1));
		r.text.append("<html><body>");
		if (t != null)
		{
			r.text.append("<h1>").append(t.title).append("</h1><div class=\"thread\">\n");
			for (int k = Math.max(1, Integer.parseInt(m.group(2))); k <= Math.min(t.posts.size(), Integer.parseInt(m.group(3))); k++)
			{
				r.text.append("<div class=\"post\"><div class=\"number\">").append(k).append("</div><div class=\"name\">名無しさん</div><div class=\"message\">")
					.append(t.posts.get(k - 1)).append("</div></div>\n");
			}
			r.text.append("</div>");
		}
		r.text.append("</body></html>");
		return r;
	}

	// 学校BBS, SJIS: BOARD/pageI.html lists threads, /bbs/BOARD/ID/pageN.html shows posts 9 a page
	Reply schoolBBS(String path) throws IOException
	{
		Reply r = new Reply("SJIS");
		Matcher m;
		if ((m = match("^/bbs/[^/]+/([0-9]+)/page([0-9]+)\\.html$", path)) != null)
		{
			Thread t = thread("schoolbbs", m.group(1));
			if (t == null)
			{
				return notFound("SJIS");
			}
			int page = Integer.parseInt(m.group(2));
			r.text.append("<html><body><h1>").append(t.title).append("</h1>\n");
			for (int k = (page - 1) * 9 + 1; k <= Math.min(page * 9, t.posts.size()); k++)
			{
				r.text.append("<div style=\"margin:8px;\"><b>").append(k).append(".</b> 名無しさん<p style=\"font-size:14px;\">")
					.append(t.posts.get(k - 1)).append("</p></div>\n");
			}
		}
		else if ((m = match("^/([^/]+)/page([0-9]+)\\.html$", path)) != null)
		{
			r.text.append("<html><body>\n");
			for (Thread t : page(threads("schoolbbs"), Integer.parseInt(m.group(2)), LIST_PAGE))
			{
				r.text.append("<h3><a href=\"/bbs/").append(m.group(1)).append("/").append(t.id).append("/\">").append(t.title)
					.append("</a>(").append(t.posts.size()).append(")</h3>\n");
			}
		}
		else
		{
			return notFound("SJIS");
		}
		r.text.append("</body></html>");
		return r;
	}

	// あめぞう, SJIS: POST /amezo.cgi with next=I lists 20 threads from the I-th, with res=ID&from=K shows posts K..
	Reply ame(Map<String, String> p) throws IOException
	{
		Reply r = new Reply("SJIS");
		r.text.append("<html><title>あめぞう</title>\n");
		if (p.containsKey("next"))
		{
			for (Thread t : page(threads("ame"), (Integer.parseInt(p.get("next")) - 1) / LIST_PAGE + 1, LIST_PAGE))
			{
				r.text.append("<b>").append(t.title).append("</b>\n");
				ameLine(r, 1, t);
				if (t.posts.size() > 1)
				{
					ameLine(r, t.posts.size(), t);
				}
				r.text.append("<form method=post action=\"./amezo.cgi\"><input type=hidden name=\"res\" value=\"").append(t.id)
					.append("\"><input type=text name=\"comm\"></form>\n");
			}
		}
		else if (p.containsKey("res") && thread("ame", p.get("res")) != null)
		{
			Thread t = thread("ame", p.get("res"));
			for (int k = Math.max(1, Integer.parseInt(p.get("from"))); k <= t.posts.size(); k++)
			{
				ameLine(r, k, t);
			}
		}
		r.text.append("</html>");
		return r;
	}

	static void ameLine(Reply r, int k, Thread t)
	{
		r.text.append("<dl><dt>").append(k).append(" 名無し<dd>").append(t.posts.get(k - 1)).append("</dl>\n");
	}

	// 爆サイ, SJIS: POST /thr_tl/X/p=I lists threads, /thr_res/X/tid=ID/p=N/ shows page N counted from the newest post
	Reply bakusai(String path) throws IOException
	{
		Reply r = new Reply("SJIS");
		Matcher m;
		r.text.append("<html><body>\n");
		if ((m = match("^/thr_tl/(.*)p=([0-9]+)$", path)) != null)
		{
			int n = 1;
			for (Thread t : page(threads("bakusai"), Integer.parseInt(m.group(2)), LIST_PAGE))
			{
				r.text.append("<span class=\"thrNumber\">").append(n++).append("</span><a href=\"/thr_res/").append(m.group(1)).append("tid=")
					.append(t.id).append("/tp=1/\">").append(t.title).append("</a>&nbsp;(").append(t.posts.size()).append(")<br />\n");
			}
		}
		else if ((m = match("^/thr_res/.*tid=([0-9]+)/p=([0-9]+)/$", path)) != null && thread("bakusai", m.group(1)) != null)
		{
			Thread t = thread("bakusai", m.group(1));
			int last = t.posts.size() - (Integer.parseInt(m.group(2)) - 1) * PAGE;
			for (int k = Math.max(1, last - PAGE + 1); k <= last; k++)
			{
				r.text.append("<div class=\"article\" id=\"res").append(k).append("\"><dl><dt><a href=\"#res").append(k).append("\">#").append(k)
					.append("</a> 匿名さん</dt><dd><div class=\"resbody\" id=\"body").append(k).append("\">").append(t.posts.get(k - 1))
					.append("</div></dd></div>\n");
			}
		}
		else
		{
			return notFound("SJIS");
		}
		r.text.append("</body></html>");
		return r;
	}

	// ホストクラブ, SJIS: POST /list/I lists threads, /thread/ID/N shows page N, newest post first
	Reply hosuto(String path) throws IOException
	{
		Reply r = new Reply("SJIS");
		Matcher m;
		r.text.append("<html><body><ul>\n");
		if ((m = match("^/list/([0-9]+)$", path)) != null)
		{
			for (Thread t : page(threads("hosuto"), Integer.parseInt(m.group(1)), LIST_PAGE))
			{
				r.text.append("        <li><a href=\"/thread/").append(t.id).append("/1\">").append(t.title)
					.append("<p><i class=\"icon\"></i>").append(t.posts.size()).append("</p></a></li>\n");
			}
		}
		else if ((m = match("^/thread/([0-9]+)/([0-9]+)$", path)) != null && thread("hosuto", m.group(1)) != null)
		{
			Thread t = thread("hosuto", m.group(1));
			int first = t.posts.size() - (Integer.parseInt(m.group(2)) - 1) * PAGE;
			for (int k = first; k > Math.max(0, first - PAGE); k--)
			{
				r.text.append("<article><p class=\"counter\"><a href=\"#").append(k).append("\" title=\"").append(k).append("\">").append(k)
					.append("</a></p><div class=\"res\">").append(t.posts.get(k - 1)).append("</div><time>2026/01/01</time></article>\n");
			}
		}
		else
		{
			return notFound("SJIS");
		}
		r.text.append("</ul></body></html>");
		return r;
	}

	// ｶｵｽﾌｧｲﾙ, SJIS: /mibbs.cgi?mo=n&fo=BOARD lists threads, mo=p&tn=ID&rn=R shows post 1 and the latest R posts
	Reply kaosu(Map<String, String> p) throws IOException
	{
		Reply r = new Reply("SJIS");
		r.text.append("<html><body><form action=\"./mibbs.cgi\">\n");
		if ("n".equals(p.get("mo")))
		{
			int n = 1;
			for (Thread t : threads("kaosu"))
			{
				r.text.append("<font title= ").append(n++).append(" ><a href=\"./mibbs.cgi?mo=p&fo=").append(p.get("fo")).append("&tn=").append(t.id)
					.append("&rn=\">").append(t.title).append(String.format("(%03d)", t.posts.size())).append("</a></font><br>\n");
			}
		}
		else if ("p".equals(p.get("mo")) && thread("kaosu", p.get("tn")) != null)
		{
			Thread t = thread("kaosu", p.get("tn"));
			for (int k = 1; k <= t.posts.size(); k = Math.max(k + 1, t.posts.size() - Integer.parseInt(p.get("rn")) + 1))
			{
				r.text.append("<dl><dt>").append(k).append(" 名前：名無し<dd>").append(t.posts.get(k - 1)).append("<p></dl>\n");
			}
		}
		else
		{
			return notFound("SJIS");
		}
		r.text.append("</form></body></html>");
		return r;
	}

	// ---- search sites (UTF-8): each returns the posts holding a term of the query, newest first ----

	// Twitter: /search?q=QUERY&p=N, with a 次へ link while more results remain
	Reply twitter(Map<String, String> p) throws IOException
	{
		Reply r = new Reply("UTF-8");
		String q = p.get("q");
		int page = Integer.parseInt(p.getOrDefault("p", "1"));
		List<String[]> hits = search("twitter.txt", q);
		r.text.append("<html><body>\n");
		for (String[] post : page(hits, page, PAGE))
		{
			r.text.append("<div class=\"twitter_status\"><img src=\"http://mobile.twitter.com/icon/").append(post[0]).append(".png\">")
				.append(post[2]).append("<div class=\"info\">").append(post[1]).append(" <a href=\"/status?tweet_id=").append(post[0])
				.append("\">詳細</a></div></div>\n");
		}
		if (hits.size() > page * PAGE)
		{
			r.text.append("<a href=\"/search?q=").append(URLEncoder.encode(q, StandardCharsets.UTF_8)).append("&amp;p=").append(page + 1)
				.append("\" class=\"pagecontrol\">次へ</a>\n");
		}
		r.text.append("</body></html>");
		return r;
	}

	// Facebook through realtime search: /search?p=QUERY gives the crumb, /paginationjs?p=QUERY&b=B the
	// results from the B-th as escaped html, and next_b, which goes down once B is past the end
	Reply facebook(String path, Map<String, String> p) throws IOException
	{
		Reply r = new Reply("UTF-8");
		if (path.equals("/search"))
		{
			long now = System.currentTimeMillis() / 1000;
			r.text.append("<html><script>var conf = {\"pg_crumb\":\"").append(Long.toHexString(now * 31)).append("\",\"its\":").append(now)
				.append("};</script></html>");
			return r;
		}
		if (!path.equals("/paginationjs"))
		{
			return notFound("UTF-8");
		}
		List<String[]> hits = search("facebook.txt", p.get("p"));
		int b = Integer.parseInt(p.get("b"));
		StringBuilder html = new StringBuilder();
		for (String[] post : hits.subList(Math.min(b - 1, hits.size()), Math.min(b - 1 + PAGE, hits.size())))
		{
			html.append("<div class=\"cnt cf\" data-time=\"").append(1700000000).append("\"><h2>").append(post[2])
				.append("</h2><a class=\"nam\" href=\"/user\">").append(post[1]).append("</a> <a title=\"Facebook\" href=\"https://www.facebook.com/permalink.php?id=100001%26story_fbid=")
				.append(post[0]).append("\">Facebook</a></div><!-- /cnt -->");
		}
		r.text.append("{\"next_b\":").append(b > hits.size() ? 0 : b + PAGE).append(",\"html\":\"").append(escape(html.toString())).append("\"}");
		return r;
	}

	// YouTube: /results?page=N&search_query=QUERY
	Reply youtube(Map<String, String> p) throws IOException
	{
		Reply r = new Reply("UTF-8");
		r.text.append("<html><body><ol>\n");
		for (String[] post : page(search("youtube.txt", p.get("search_query")), Integer.parseInt(p.get("page")), PAGE))
		{
			r.text.append("<li><div class=\"yt-lockup\"><h3 class=\"yt-lockup-title \"><a href=\"/watch?v=").append(post[0]).append("\" title=\"")
				.append(post[2]).append("\">").append(post[2]).append("</a></h3><div class=\"yt-lockup-byline \"><a href=\"/user/")
				.append(post[1]).append("\">").append(post[1]).append("</a></div><div class=\"yt-lockup-meta \">10 回視聴</div></li>\n");
		}
		r.text.append("</ol></body></html>");
		return r;
	}

	// ---- report, link check ----

	// Internet Hotline Center, EUC-JP: an accepted report gets the next number and the time
	Reply hotline(Map<String, String> p) throws IOException
	{
		Reply r = new Reply("EUC-JP");
		r.text.append("<html><body>\n");
		if (p.getOrDefault("website_url", "").isEmpty() || p.getOrDefault("contact_emailaddress", "").isEmpty())
		{
			r.text.append("<font color=\"red\">URLとメールアドレスを入力してください</font>\n<form method=\"post\"><input name=\"website_url\">"
				+ "<input name=\"contact_emailaddress\"></form>\n");
		}
		else
		{
			File reports = new File(data, "reports.txt");
			int count = reports.exists() ? Files.readAllLines(reports.toPath()).size() : 0;
			Date now = new Date();
			String number = new SimpleDateFormat("yyyy").format(now) + String.format("-%06d", count + 1);
			String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(now);
			Files.write(reports.toPath(), (String.join("\t", number, time, p.get("website_url"), p.get("contact_emailaddress"), p.get("website_desc"), p.get("contact_name")) + "\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			r.text.append("<table><tr><td><font size=\"2\">参照番号</font></td><td><font size=\"4\" color=\"red\"><b>").append(number)
				.append("</b></font></td></tr>\n<tr><td><font size=\"2\">通報時刻</font></td><td><font size=\"4\">").append(time)
				.append("</font></td></tr></table>\n");
		}
		r.text.append("</body></html>");
		return r;
	}

	// Safe Browsing diagnostic: a site in flagged.txt (by URL or host) is reported
	Reply safeBrowsing(Map<String, String> p) throws IOException
	{
		Reply r = new Reply("UTF-8");
		String site = p.getOrDefault("site", "");
		String host = site.replaceFirst("^[a-z]+://", "").replaceFirst("[/:?#].*$", "");
		File flagged = new File(data, "flagged.txt");
		List<String> list = flagged.exists() ? Files.readAllLines(flagged.toPath()) : Collections.<String>emptyList();
		r.text.append("<html><body><h2>").append(site).append(" のセーフ ブラウジング診断ページ</h2>\n");
		if (list.contains(site) || list.contains(host))
		{
			r.text.append("このサイトの一部は、疑わしい動作をしていると認識されています。");
		}
		else
		{
			r.text.append("現在のところ、このサイトは疑わしくないと認識されています。");
		}
		r.text.append("</body></html>");
		return r;
	}

	// ---- data ----

	List<Thread> threads(String site) throws IOException
	{
		List<Thread> list = new ArrayList<>();
		String[] names = new File(data, site).list();
		if (names != null)
		{
			Arrays.sort(names);
			for (String name : names)
			{
				list.add(thread(site, name));
			}
		}
		return list;
	}

	Thread thread(String site, String id) throws IOException
	{
		File f = new File(new File(data, site), String.valueOf(id));
		if (!f.isFile())
		{
			return null;
		}
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		Thread t = new Thread();
		t.id = id;
		t.title = lines.get(0);
		t.posts = lines.subList(1, lines.size());
		return t;
	}

	// posts holding any term of the query (terms joined by " OR "), newest first
	List<String[]> search(String file, String query) throws IOException
	{
		List<String[]> hits = new ArrayList<>();
		File f = new File(data, file);
		if (!f.exists())
		{
			return hits;
		}
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
		{
			String[] post = line.split("\t", 3);
			for (String term : query.split(" OR "))
			{
				if (post.length == 3 && !term.isEmpty() && post[2].contains(term))
				{
					hits.add(0, post);
					break;
				}
			}
		}
		return hits;
	}

	static <T> List<T> page(List<T> list, int page, int size)
	{
		int from = Math.min((page - 1) * size, list.size());
		return list.subList(from, Math.min(from + size, list.size()));
	}

	static Reply notFound(String charset)
	{
		Reply r = new Reply(charset);
		r.status = 404;
		r.text.append("404 Not Found");
		return r;
	}

	static Matcher match(String regex, String s)
	{
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m : null;
	}

	static Map<String, String> params(String s, Charset charset)
	{
		Map<String, String> map = new HashMap<>();
		if (s != null && !s.isEmpty())
		{
			for (String pair : s.split("&"))
			{
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
			}
		}
		return map;
	}

	// JSON string body: quotes and slashes escaped, non-ASCII as \\uxxxx, line breaks as \\n
	static String escape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (c == '"' || c == '/')
			{
				sb.append('\\').append(c);
			}
			else if (c == '\n')
			{
				sb.append("\\n");
			}
			else if (c > 0x7e)
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
