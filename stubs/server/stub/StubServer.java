/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on the JDK's own
 * com.sun.net.httpserver. It keeps its tables in memory, seeds them at start from seed.txt beside
 * it and serves the files under files/ and those uploaded to it. Every call of the app is answered
 * from those tables: it stores, filters, counts and pages.
 *
 * Start: java stubs/server/stub/StubServer.java [port]   (default 18080, base url http://127.0.0.1:18080/fish)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class StubServer {

	static final String CONTEXT = "/fish";
	static final int PAGE_SIZE = 5;

	final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final File dir;
	int nextId = 1000;

	StubServer(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "seed.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				row.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
			table(parts[0]).add(row);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port, new File("stubs/server"));
		System.out.println("stub server on http://127.0.0.1:" + port + CONTEXT);
	}

	/** Starts the server unless one already listens on the port. */
	public static synchronized void start(int port, File dir) throws IOException {
		StubServer stub = new StubServer(dir);
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException alreadyRunning) {
			return;
		}
		server.createContext(CONTEXT, exchange -> {
			try {
				stub.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		server.start();
	}

	List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	Map<String, String> find(String table, String id) {
		for (Map<String, String> row : table(table)) {
			if (row.get("id").equals(id)) {
				return row;
			}
		}
		return null;
	}

	List<Map<String, String>> select(String table, Predicate<Map<String, String>> filter) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : table(table)) {
			if (filter.test(row)) {
				rows.add(row);
			}
		}
		return rows;
	}

	Map<String, String> insert(String table, Object... keyValues) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("id", String.valueOf(nextId++));
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		}
		row.put("createDate", now("yyyy-MM-dd HH:mm:ss"));
		table(table).add(row);
		return row;
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	static boolean absent(String value) {
		return value == null || value.isBlank() || "null".equals(value) || "-1".equals(value);
	}

	static void increment(Map<String, String> row, String key) {
		row.put(key, String.valueOf(Integer.parseInt(row.get(key)) + 1));
	}

	// ------------------------------------------------------------------ transport

	synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("GET".equals(exchange.getRequestMethod())) {
			byte[] file = files.get(path);
			File onDisk = new File(dir, "files" + path);
			if (file == null && !path.contains("..") && onDisk.isFile()) {
				file = Files.readAllBytes(onDisk.toPath());
			}
			if (file == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			return;
		}
		String reply;
		if (path.equals("/UploadServlet") || path.equals("/VipServlet")) {
			reply = upload(path.equals("/UploadServlet") ? "/upload/head/" : "/upload/vip/",
					exchange.getRequestHeaders().getFirst("Content-Type"), body);
		} else {
			Map<String, String> p = new HashMap<>();
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					p.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String action = path.replaceFirst("^/", "").replaceFirst("\\.action$", "");
			reply = call(action, p);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
	}

	/** Stores a multipart upload under a new unique name and answers its path. */
	String upload(String folder, String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		if (start < 4 || end < 0) {
			return error("上传失败");
		}
		String header = text.substring(text.indexOf(boundary), start).toLowerCase();
		String name = header.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
		String path = folder + (nextId++) + "_" + name;
		files.put(path, java.util.Arrays.copyOfRange(body, start, end));
		return json(map("status", "Success", "msg", path));
	}

	// ------------------------------------------------------------------ json

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(json(o));
			}
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(value == null ? "" : value).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	static String success(Object msg) {
		return json(map("status", "Success", "msg", msg));
	}

	static String error(String text) {
		return json(map("status", "Error", "error", text));
	}

	/** Page pageNow+1 of the rows, with pageNow / pageCount as the client compares them. */
	static Map<String, Object> page(String key, List<?> rows, String pageNow, Object... more) {
		int done = absent(pageNow) ? 0 : Integer.parseInt(pageNow);
		int count = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		int from = Math.min(done * PAGE_SIZE, rows.size());
		Map<String, Object> page = map(more);
		page.put("pageNow", String.valueOf(Math.min(done + 1, count)));
		page.put("pageCount", String.valueOf(count));
		page.put(key, new ArrayList<>(rows.subList(from, Math.min(from + PAGE_SIZE, rows.size()))));
		return page;
	}

	static <T> List<T> newestFirst(List<T> rows) {
		Collections.reverse(rows);
		return rows;
	}

	static Map<String, String> pick(Map<String, String> row, String... keys) {
		Map<String, String> out = new LinkedHashMap<>();
		for (String key : keys) {
			out.put(key, row.getOrDefault(key, ""));
		}
		return out;
	}

	// ------------------------------------------------------------------ actions

	String call(String action, Map<String, String> p) {
		switch (action) {
		case "WapNews_findNewsByCategory": return findNewsByCategory(p.get("newsCategory.id"), p.get("pageNow"));
		case "WapNews_findNewsDetail": return newsDetail(p.get("news.id"));
		case "WapNews_updateByNewsAssist": return assist("news", p.get("news.id"));
		case "WapEvent_updateByNewsAssist": return assist("event", p.get("event.id"));
		case "WapNews_findCommentByNews": return comments("news", p.get("news.id"), p.get("pageNow"));
		case "WapEvent_findCommentByEvent": return comments("event", p.get("event.id"), p.get("pageNow"));
		case "WapNews_saveByComment": return saveComment("news", p.get("comment.news.id"), p.get("comment.user.id"), p.get("comment.content"));
		case "WapEvent_saveByComment": return saveComment("event", p.get("comment.event.id"), p.get("comment.user.id"), p.get("comment.content"));
		case "WapNews_findCommectByUser": return commentsByUser(p.get("user.id"), p.get("pageNow"));
		case "WapCollect_saveByCollect": return saveCollect(p.get("collect.user.id"), p.get("collect.type"), p.get("collect.newsId"));
		case "WapCollect_isExistCollect": return collected(p.get("collect.user.id"), p.get("collect.type"), p.get("collect.newsId")) != null
				? json(map("status", "Success")) : error("未收藏");
		case "WapCollect_findCollect": return findCollect(p.get("user.id"), p.get("collect.type"), p.get("pageNow"));
		case "WapEvent_findEvent": return findEvent(p.get("event.divisionF.id"), p.get("event.division.id"), p.get("pageNow"));
		case "WapEvent_findEventDetail": return eventDetail(p.get("event.id"));
		case "WapEvent_isJoin": return joined(p.get("user.id"), p.get("event.id")) ? json(map("status", "Success")) : error("未参加");
		case "WapEvent_saveByJoin": return saveJoin(p.get("user.id"), p.get("event.id"));
		case "WapEvent_findJoinByEvent": return joinUsers(p.get("event.id"), p.get("pageNow"));
		case "WapEvent_save": return saveEvent(p);
		case "WapEvent_findEventByUser": return success(json(page("eventArray", eventItems(select("event",
				e -> e.get("userId").equals(p.get("event.user.id")))), p.get("pageNow"))));
		case "WapNews_loginByUser": return login(p.get("user.username"), p.get("user.password"));
		case "WapNews_registerByUser": return register(p);
		case "WapNews_updateByUser": return updateUser(p);
		case "WapNews_saveByUserVip": return saveVip(p.get("vip.user.id"), p.get("vip.picPath"));
		case "WapNews_findUserById": return findUser(p.get("user.id"));
		case "WapNews_siftUser": return siftUser(p);
		case "WapWeather_getParentList": return divisions("0");
		case "WapWeather_getChildrenList": return divisions(p.get("weather.id"));
		case "WapWeather_findWeatherByDivision": return weather(p.get("weather.id"));
		case "WapSearch_findNews": return searchNews(p.get("key"), p.get("newsCategoryId"), p.get("pageNow"));
		case "WapSearch_findEvent": return success(json(page("eventArray", eventItems(select("event", e -> "1".equals(e.get("approved"))
				&& contains(e, p.get("key"), "title", "content"))), p.get("pageNow"))));
		case "WapPoster_findPosterById": return poster(p.get("poster.id"));
		case "WapPoster_findPosterPathById": {
			Map<String, String> poster = find("poster", p.get("poster.id"));
			return poster == null ? error("推广位不存在") : success(pick(poster, "posterPath"));
		}
		case "WapVersion_findVersionById": {
			Map<String, String> version = find("version", p.get("version.id"));
			return version == null ? error("版本不存在") : json(pick(version, "url", "version"));
		}
		case "WapFeedback_save": {
			if (absent(p.get("feedback.content"))) {
				return error("反馈内容不能为空");
			}
			insert("feedback", "content", p.get("feedback.content"));
			return json(map("status", "Success"));
		}
		case "CompanyBusiness_findCompanyByKeyword": return companies(p.get("companyUser.keyword"), p.get("companyUser.name"), p.get("pageNow"));
		default: return error("未知请求: " + action);
		}
	}

	// news

	/** A section id lists its sub-categories and all their news; a sub-category its siblings and its own news. */
	String findNewsByCategory(String categoryId, String pageNow) {
		Map<String, String> category = find("category", categoryId);
		if (category == null) {
			return error("分类不存在");
		}
		String section = "0".equals(category.get("parentId")) ? categoryId : category.get("parentId");
		List<Map<String, String>> children = select("category", c -> c.get("parentId").equals(section));
		List<Object> childArray = new ArrayList<>();
		for (Map<String, String> child : children) {
			childArray.add(pick(child, "id", "name"));
		}
		List<Map<String, String>> news = newestFirst(select("news", n -> n.get("categoryId").equals(categoryId)
				|| (categoryId.equals(section) && section.equals(find("category", n.get("categoryId")).get("parentId")))));
		List<Object> top = new ArrayList<>();
		if (absent(pageNow) || "0".equals(pageNow)) {
			for (Map<String, String> n : select("news", n -> "1".equals(n.get("top"))
					&& section.equals(find("category", n.get("categoryId")).get("parentId")))) {
				top.add(newsItem(n));
			}
		}
		List<Object> items = new ArrayList<>();
		for (Map<String, String> n : news) {
			items.add(newsItem(n));
		}
		return success(json(page("newsArray", items, pageNow, "childCategoryArray", childArray, "topNewsArray", top)));
	}

	Map<String, String> newsItem(Map<String, String> n) {
		Map<String, String> item = pick(n, "id", "title", "summary", "collectCount", "assistCount", "commentCount", "newsImagePath");
		item.put("content", item.remove("summary"));
		return count(item, "news", n.get("id"));
	}

	/** Fills the counts kept as records: collects, comments and joins of the target. */
	Map<String, String> count(Map<String, String> item, String kind, String id) {
		String type = "event".equals(kind) ? "4" : null;
		item.put("collectCount", String.valueOf(select("collect", c -> c.get("newsId").equals(id)
				&& ("4".equals(c.get("type")) == (type != null))).size()));
		item.put("commentCount", String.valueOf(select("comment", c -> c.get("kind").equals(kind) && c.get("targetId").equals(id)).size()));
		if (type != null) {
			item.put("joinCount", String.valueOf(select("join", j -> j.get("eventId").equals(id)).size()));
		}
		return item;
	}

	String newsDetail(String id) {
		Map<String, String> n = find("news", id);
		if (n == null) {
			return error("资讯不存在");
		}
		return success(json(count(pick(n, "id", "title", "content", "source", "createDate", "collectCount", "assistCount", "commentCount"), "news", id)));
	}

	String assist(String table, String id) {
		Map<String, String> row = find(table, id);
		if (row == null) {
			return error("关注失败");
		}
		increment(row, "assistCount");
		return json(map("status", "Success"));
	}

	String searchNews(String key, String sectionId, String pageNow) {
		List<Object> items = new ArrayList<>();
		for (Map<String, String> n : newestFirst(select("news", n -> sectionId != null
				&& sectionId.equals(find("category", n.get("categoryId")).get("parentId")) && contains(n, key, "title", "summary")))) {
			items.add(newsItem(n));
		}
		return success(json(page("newsArray", items, pageNow)));
	}

	static boolean contains(Map<String, String> row, String key, String... fields) {
		for (String field : fields) {
			if (key == null || row.get(field).contains(key)) {
				return true;
			}
		}
		return false;
	}

	// comments

	String comments(String kind, String targetId, String pageNow) {
		List<Object> items = new ArrayList<>();
		for (Map<String, String> c : newestFirst(select("comment", c -> c.get("kind").equals(kind) && c.get("targetId").equals(targetId)))) {
			items.add(commentItem(c));
		}
		return success(json(page("commentArray", items, pageNow)));
	}

	Map<String, String> commentItem(Map<String, String> c) {
		Map<String, String> user = find("user", c.get("userId"));
		Map<String, String> item = pick(c, "id", "content", "createDate", "userId");
		item.put("userName", user.get("name"));
		item.put("userHeadPath", user.get("userHeadPath"));
		return item;
	}

	String saveComment(String kind, String targetId, String userId, String content) {
		if (find(kind, targetId) == null || find("user", userId) == null) {
			return error("评论失败");
		}
		if (absent(content)) {
			return error("评论内容不能为空");
		}
		insert("comment", "kind", kind, "targetId", targetId, "userId", userId, "content", content);
		return json(map("status", "Success"));
	}

	String commentsByUser(String userId, String pageNow) {
		List<Object> items = new ArrayList<>();
		for (Map<String, String> c : newestFirst(select("comment", c -> c.get("kind").equals("news") && c.get("userId").equals(userId)))) {
			Map<String, String> news = find("news", c.get("targetId"));
			Map<String, String> item = commentItem(c);
			item.put("newsId", news.get("id"));
			item.put("newsTitle", news.get("title"));
			item.put("newsCategoryId", news.get("categoryId"));
			items.add(item);
		}
		return success(json(page("commentArray", items, pageNow)));
	}

	// collects

	Map<String, String> collected(String userId, String type, String newsId) {
		for (Map<String, String> c : table("collect")) {
			if (c.get("userId").equals(userId) && c.get("type").equals(type) && c.get("newsId").equals(newsId)) {
				return c;
			}
		}
		return null;
	}

	String saveCollect(String userId, String type, String newsId) {
		if (find("user", userId) == null || absent(type) || find("4".equals(type) ? "event" : "news", newsId) == null) {
			return error("收藏失败");
		}
		if (collected(userId, type, newsId) != null) {
			return error("您已收藏过");
		}
		insert("collect", "userId", userId, "type", type, "newsId", newsId);
		return json(map("status", "Success"));
	}

	String findCollect(String userId, String type, String pageNow) {
		List<Object> items = new ArrayList<>();
		for (Map<String, String> c : newestFirst(select("collect", c -> c.get("userId").equals(userId) && c.get("type").equals(type)))) {
			Map<String, String> item = pick(c, "id", "createDate", "newsId");
			if ("4".equals(type)) {
				Map<String, String> e = eventItem(find("event", c.get("newsId")));
				item.putAll(pick(e, "title", "startDate", "state", "joinCount", "assistCount", "stick", "elite", "joinUserArray"));
				item.put("content", find("event", c.get("newsId")).get("content"));
				item.put("newsImagePath", e.get("eventImagePath"));
			} else {
				Map<String, String> n = find("news", c.get("newsId"));
				item.putAll(pick(n, "title", "newsImagePath", "assistCount", "startDate", "state", "joinCount", "stick", "elite"));
				item.put("content", n.get("summary"));
				item.put("joinUserArray", "[]");
			}
			items.add(item);
		}
		return success(json(page("coolectArray", items, pageNow, "type", type)));
	}

	// events

	/** State from today against the dates; an event still under review says so. */
	static String state(Map<String, String> e) {
		String today = now("yyyy-MM-dd");
		if (!"1".equals(e.get("approved"))) {
			return "审核中";
		}
		return today.compareTo(e.get("startDate")) < 0 ? "报名中" : today.compareTo(e.get("endDate")) > 0 ? "已结束" : "进行中";
	}

	Map<String, String> eventItem(Map<String, String> e) {
		Map<String, String> item = count(pick(e, "id", "title", "collectCount", "assistCount", "commentCount", "joinCount",
				"eventImagePath", "stick", "elite", "state", "startDate"), "event", e.get("id"));
		item.put("state", state(e));
		List<Object> preview = new ArrayList<>();
		for (Map<String, String> j : newestFirst(select("join", j -> j.get("eventId").equals(e.get("id"))))) {
			if (preview.size() < 5) {
				preview.add(map("id", j.get("id"), "userId", j.get("userId"), "userHeadPath", find("user", j.get("userId")).get("userHeadPath")));
			}
		}
		item.put("joinUserArray", json(preview));
		return item;
	}

	List<Object> eventItems(List<Map<String, String>> events) {
		List<Object> items = new ArrayList<>();
		for (Map<String, String> e : newestFirst(events)) {
			items.add(eventItem(e));
		}
		return items;
	}

	String findEvent(String provinceId, String cityId, String pageNow) {
		List<Map<String, String>> events = select("event", e -> "1".equals(e.get("approved"))
				&& (absent(provinceId) || provinceId.equals(find("division", e.get("divisionId")).get("parentId")))
				&& (absent(cityId) || cityId.equals(e.get("divisionId"))));
		List<Object> top = new ArrayList<>();
		if (absent(pageNow) || "0".equals(pageNow)) {
			top = eventItems(select("event", e -> "1".equals(e.get("stick")) && "1".equals(e.get("approved"))));
		}
		return success(json(page("eventArray", eventItems(events), pageNow, "topEventArray", top)));
	}

	String eventDetail(String id) {
		Map<String, String> e = find("event", id);
		if (e == null) {
			return error("活动不存在");
		}
		Map<String, String> item = eventItem(e);
		item.put("name", find("user", e.get("userId")).get("name"));
		item.put("content", e.get("content"));
		item.put("endDate", e.get("endDate"));
		return success(json(item));
	}

	boolean joined(String userId, String eventId) {
		return !select("join", j -> j.get("userId").equals(userId) && j.get("eventId").equals(eventId)).isEmpty();
	}

	String saveJoin(String userId, String eventId) {
		Map<String, String> e = find("event", eventId);
		if (e == null || find("user", userId) == null) {
			return error("参与失败");
		}
		if (joined(userId, eventId)) {
			return error("您已参加过该活动");
		}
		if ("已结束".equals(state(e))) {
			return error("活动已结束");
		}
		insert("join", "eventId", eventId, "userId", userId);
		return json(map("status", "Success"));
	}

	String joinUsers(String eventId, String pageNow) {
		List<Object> items = new ArrayList<>();
		for (Map<String, String> j : select("join", j -> j.get("eventId").equals(eventId))) {
			items.add(pick(find("user", j.get("userId")), "id", "name", "sex", "fishAge", "city", "userHeadPath"));
		}
		return success(json(page("joinArray", items, pageNow)));
	}

	String saveEvent(Map<String, String> p) {
		Map<String, String> user = find("user", p.get("event.user.id"));
		if (user == null || !"2".equals(user.get("vipStatus"))) {
			return error("Hi钓会员才能发布活动");
		}
		if (absent(p.get("event.title")) || absent(p.get("event.content")) || find("division", p.get("event.division.id")) == null
				|| absent(p.get("event.startDate")) || absent(p.get("event.endDate"))
				|| p.get("event.startDate").compareTo(p.get("event.endDate")) > 0) {
			return error("活动信息不完整");
		}
		insert("event", "userId", user.get("id"), "divisionId", p.get("event.division.id"), "title", p.get("event.title"),
				"content", p.get("event.content"), "startDate", p.get("event.startDate"), "endDate", p.get("event.endDate"),
				"stick", "0", "elite", "0", "eventImagePath", "", "approved", "0", "collectCount", "0", "assistCount", "0",
				"commentCount", "0", "joinCount", "0");
		return json(map("status", "Success"));
	}

	// users

	static final String[] USER_KEYS = { "id", "username", "password", "name", "userHeadPath", "sex", "mood", "number", "fishAge",
			"age", "city", "job", "about", "sina", "weixin", "vipStatus", "vipPath", "createDate" };

	String login(String username, String password) {
		for (Map<String, String> user : table("user")) {
			if (user.get("username").equals(username)) {
				return user.get("password").equals(password) ? success(pick(user, USER_KEYS)) : error("密码错误");
			}
		}
		return error("用户名不存在");
	}

	String register(Map<String, String> p) {
		if (absent(p.get("user.username")) || absent(p.get("user.password"))) {
			return error("用户名和密码不能为空");
		}
		if (!select("user", u -> u.get("username").equals(p.get("user.username"))).isEmpty()) {
			return error("用户名已存在");
		}
		Map<String, String> user = insert("user", "username", p.get("user.username"), "password", p.get("user.password"),
				"name", p.get("user.name"), "userHeadPath", "", "sex", p.get("user.sex"), "mood", "", "fishAge", "", "age", "",
				"city", "", "job", "", "about", "", "sina", "", "weixin", "", "vipStatus", "0", "vipPath", "", "divisionId", "");
		user.put("number", String.valueOf(100000 + Integer.parseInt(user.get("id"))));
		return success(pick(user, USER_KEYS));
	}

	/** Changes only the fields sent; an empty division keeps the city. */
	String updateUser(Map<String, String> p) {
		Map<String, String> user = find("user", p.get("user.id"));
		if (user == null) {
			return error("用户不存在");
		}
		for (String key : USER_KEYS) {
			if (p.containsKey("user." + key) && !key.equals("id") && !key.equals("username") && !key.equals("password")) {
				user.put(key, p.get("user." + key));
			}
		}
		Map<String, String> division = find("division", p.get("user.division.id"));
		if (division != null) {
			user.put("divisionId", division.get("id"));
			user.put("city", find("division", division.get("parentId")).get("name") + "-" + division.get("name"));
		}
		return success(pick(user, USER_KEYS));
	}

	String saveVip(String userId, String picPath) {
		Map<String, String> user = find("user", userId);
		if (user == null || absent(picPath)) {
			return error("申请会员失败");
		}
		if ("2".equals(user.get("vipStatus"))) {
			return error("您已是会员");
		}
		user.put("vipStatus", "1");
		user.put("vipPath", picPath);
		return json(map("status", "Success"));
	}

	String findUser(String id) {
		Map<String, String> user = find("user", id);
		if (user == null) {
			return error("用户不存在");
		}
		Map<String, String> shown = pick(user, USER_KEYS);
		shown.remove("password");
		return success(json(shown));
	}

	/** Fishing mates by sex, age band, fishing-age band and place. */
	String siftUser(Map<String, String> p) {
		String sex = p.get("user.sex");
		String ageBand = p.get("user.age");
		String fishAgeBand = p.get("user.fishAge");
		String provinceId = p.get("user.divisionF.id");
		String cityId = p.get("user.division.id");
		List<Object> items = new ArrayList<>();
		for (Map<String, String> u : newestFirst(select("user", u -> (absent(sex) || sex.equals(u.get("sex")))
				&& (absent(ageBand) || band(u.get("age"), ageBand, 0, 20, 30, 40, 50, 1000))
				&& (absent(fishAgeBand) || band(u.get("fishAge"), fishAgeBand, 0, 2, 3, 4, 5, 6, 1000))
				&& (absent(cityId) || cityId.equals(u.get("divisionId")))
				&& (absent(provinceId) || (find("division", u.get("divisionId")) != null
						&& provinceId.equals(find("division", u.get("divisionId")).get("parentId"))))))) {
			items.add(pick(u, "id", "name", "sex", "fishAge", "age", "city", "userHeadPath"));
		}
		return success(json(page("userArray", items, p.get("pageNow"))));
	}

	/** Band n (from 1) holds the values in [bounds[n-1], bounds[n]). */
	static boolean band(String value, String band, int... bounds) {
		try {
			int v = Integer.parseInt(value.trim());
			int n = Integer.parseInt(band);
			return v >= bounds[n - 1] && v < bounds[n];
		} catch (RuntimeException e) {
			return false;
		}
	}

	// places, weather, posters, directory

	String divisions(String parentId) {
		List<Object> items = new ArrayList<>();
		for (Map<String, String> d : select("division", d -> d.get("parentId").equals(parentId))) {
			items.add(pick(d, "id", "name", "level"));
		}
		return success(items);
	}

	String weather(String divisionId) {
		for (Map<String, String> w : table("weather")) {
			if (w.get("id").equals(divisionId)) {
				Map<String, String> shown = new LinkedHashMap<>(w);
				shown.put("name", find("division", divisionId).get("name"));
				return success(json(shown));
			}
		}
		return error("暂无天气");
	}

	String poster(String id) {
		Map<String, String> poster = find("poster", id);
		return poster == null ? error("推广位不存在") : success(json(pick(poster, "id", "title", "content")));
	}

	String companies(String keyword, String name, String pageNow) {
		List<Object> rows = new ArrayList<>();
		for (Map<String, String> c : select("company", c -> c.get("keyword").contains(keyword == null ? "" : keyword)
				&& contains(c, name, "name"))) {
			rows.add(pick(c, "id", "name", "keyword", "url", "about", "address"));
		}
		Map<String, Object> page = page("rows", rows, pageNow);
		List<Object> array = new ArrayList<>();
		for (Object row : (List<?>) page.get("rows")) {
			@SuppressWarnings("unchecked")
			Map<String, String> company = (Map<String, String>) row;
			company.put("pageNow", (String) page.get("pageNow"));
			company.put("pageCount", (String) page.get("pageCount"));
			array.add(company);
		}
		return success(json(array));
	}
}
