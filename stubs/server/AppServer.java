/*
 * AppServer: a stand-in replacement of the app's server, for local runs and tests on loopback.
 * It is NOT the real server: it only does, in memory and for one run, the work that the app's pages do,
 * so the app can be started and tested without it.
 *
 * Run (JDK only, single-file source launch):  java stubs/server/AppServer.java PORT [DATA_DIR]
 *   PORT 0 takes any free port. It binds 127.0.0.1 and prints "AppServer listening on http://127.0.0.1:PORT".
 *   DATA_DIR defaults to the data/ folder beside this file (goods, articles, posts, violations, release,
 *   blacklist, placeholder images and the release's APK).
 * Every answer is computed from those files and from what was sent. Posts, likes, addresses, orders, users,
 * pay results and logins are kept in memory; uploaded files go to a temporary folder removed at exit.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class AppServer {

	/** Rows per page for the feed, the goods and the articles. Page counts from 0, as the app sends it. */
	static final int PAGE_SIZE = 5;
	/** Postage added to an order whose goods cost more than 0 and less than 100. */
	static final double POSTAGE = 8.0;
	static final double FREE_POSTAGE_FROM = 100.0;
	static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	static final String WX_PARTNER_ID = "STUB_PARTNER_ID";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	static final Object lock = new Object();
	static final SecureRandom random = new SecureRandom();

	static Path dataDir;
	static Path uploadDir;
	static int port;

	static List<Map<String, Object>> goods;
	static List<Map<String, Object>> articles;
	static List<Map<String, Object>> posts;
	static List<Map<String, Object>> violations;
	static Properties release = new Properties();
	static Set<String> blacklist = new LinkedHashSet<>();

	static long nextPublishID = 1;
	static long nextRowID = 1;
	static long orderSeq = 0;
	static long carOrderSeq = 0;
	static final Map<String, List<Map<String, Object>>> addresses = new HashMap<>();
	static final List<Map<String, Object>> orders = new ArrayList<>();
	static final Map<String, Map<String, Object>> usersByCode = new HashMap<>();
	static final Map<String, String> headImages = new HashMap<>();
	static final List<Map<String, Object>> payResults = new ArrayList<>();
	static final List<Map<String, Object>> prepays = new ArrayList<>();
	static final List<Map<String, Object>> logins = new ArrayList<>();
	static String wxKey;
	static KeyPair alipayKey;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		dataDir = findDataDir(args).toAbsolutePath().normalize();
		loadData();

		uploadDir = Files.createTempDirectory("appserver-uploads");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(uploadDir)));

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024, random);
		alipayKey = kpg.generateKeyPair();
		wxKey = hex(randomBytes(16));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", AppServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		port = server.getAddress().getPort();
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		out.println("AppServer listening on http://127.0.0.1:" + port);
		out.println("AppServer alipay public key (X.509, base64): "
				+ Base64.getEncoder().encodeToString(alipayKey.getPublic().getEncoded()));
		System.err.println("AppServer data " + dataDir + ", uploads " + uploadDir);
	}

	// ============================== data ==============================

	static Path findDataDir(String[] args) {
		if (args.length > 1) {
			return Paths.get(args[1]);
		}
		String prop = System.getProperty("appserver.data");
		if (prop != null && !prop.isEmpty()) {
			return Paths.get(prop);
		}
		// In a single-file source launch the source path is among the process arguments.
		Optional<String[]> procArgs = ProcessHandle.current().info().arguments();
		if (procArgs.isPresent()) {
			for (String a : procArgs.get()) {
				if (a.endsWith("AppServer.java")) {
					Path p = Paths.get(a).toAbsolutePath().getParent().resolve("data");
					if (Files.isDirectory(p)) {
						return p;
					}
				}
			}
		}
		for (String c : new String[] { "stubs/server/data", "server/data", "data" }) {
			if (Files.isRegularFile(Paths.get(c).resolve("goods.json"))) {
				return Paths.get(c);
			}
		}
		return Paths.get("stubs/server/data");
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> readList(String name) throws IOException {
		String text = new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
		return (List<Map<String, Object>>) new Json(text).parseAll();
	}

	static void loadData() throws IOException {
		goods = readList("goods.json");
		articles = readList("articles.json");
		posts = readList("posts.json");
		violations = readList("violations.json");
		try (InputStream in = Files.newInputStream(dataDir.resolve("release.properties"))) {
			release.load(in);
		}
		for (String line : Files.readAllLines(dataDir.resolve("blacklist.txt"), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				blacklist.add(line.trim());
			}
		}
		for (Map<String, Object> p : posts) {
			nextPublishID = Math.max(nextPublishID, asLong(p.get("PublishID"), 0) + 1);
		}
	}

	// ============================== dispatch ==============================

	static void handle(HttpExchange ex) throws IOException {
		// The target as sent: a path starting with "//" must not be taken for an authority.
		String path = rawTarget(ex);
		int q = path.indexOf('?');
		path = Request.decodePath(q < 0 ? path : path.substring(0, q)).replaceAll("/{2,}", "/");
		int status;
		try {
			Request rq = new Request(ex);
			status = route(path, rq, ex);
		} catch (Exception e) {
			e.printStackTrace();
			status = send(ex, 500, "text/plain; charset=utf-8", ("ERROR " + e).getBytes(StandardCharsets.UTF_8));
		}
		System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.close();
	}

	static String rawTarget(HttpExchange ex) {
		String raw = ex.getRequestURI().toString();
		int scheme = raw.indexOf("://");
		if (scheme > 0 && raw.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			int slash = raw.indexOf('/', scheme + 3);
			raw = slash < 0 ? "/" : raw.substring(slash);
		}
		int hash = raw.indexOf('#');
		return hash < 0 ? raw : raw.substring(0, hash);
	}

	static int route(String path, Request rq, HttpExchange ex) throws Exception {
		switch (path) {
		case "/good_tea/user_login.php":
			return json(ex, userLogin(rq));
		case "/good_tea/get_tea_show_index.php":
			return json(ex, teaShowIndex(rq));
		case "/good_tea/tea_show_say_good.php":
			return json(ex, teaShowSayGood(rq));
		case "/good_tea/tea_show_thumbnail.php":
			return thumbnail(rq, ex);
		case "/good_tea/check_blacklist.php":
			return json(ex, checkBlacklist(rq));
		case "/good_tea/publish_to_tea_circle.php":
			return json(ex, publish(rq));
		case "/good_tea/get_mall_product.php":
			return json(ex, mallProduct(rq));
		case "/good_tea/get_mall_product_detailed.php":
			return json(ex, mallProductDetailed(rq));
		case "/good_tea/get_address.php":
			return json(ex, getAddress(rq));
		case "/good_tea/put_address.php":
			return json(ex, putAddress(rq));
		case "/good_tea/submit_purchase_order.php":
			return json(ex, submitOrder(rq));
		case "/pay_alipay/server_sign.php":
			return serverSign(rq, ex);
		case "/good_tea/get_article_index.php":
			return json(ex, articleIndex(rq));
		case "/good_tea/article.php":
			return articlePage(rq, ex);
		case "/good_tea/mall_user_order.php":
			return html(ex, 200, userOrderPage(rq));
		case "/good_tea/update_user_info.php":
			return updateUserInfo(rq, ex);
		case "/good_tea/save_weixin_authorization.php":
			return json(ex, saveWeixinAuthorization(rq));
		case "/good_tea/submit_pay_result.php":
			return json(ex, submitPayResult(rq));
		case "/pay_weixin/get_prepay.php":
			return json(ex, weixinPrepay(rq));
		case "/good_tea/car_violation.php":
			return html(ex, 200, carViolationPage(rq));
		case "/good_tea/driver_license_score.php":
			return html(ex, 200, driverLicenseScorePage(rq));
		default:
			break;
		}
		if (path.startsWith("/APKs/")) {
			String name = path.substring("/APKs/".length());
			Path f = name.matches("[A-Za-z0-9._-]+") ? dataDir.resolve("APKs").resolve(name) : null;
			if (f != null && Files.isRegularFile(f)) {
				return send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f));
			}
			return notFound(ex);
		}
		for (String dir : new String[] { "tea_publish", "Head_Img", "goods_img", "tea_article" }) {
			if (path.startsWith("/" + dir + "/")) {
				Path f = staticFile(dir, path.substring(dir.length() + 2));
				if (f == null) {
					return notFound(ex);
				}
				return send(ex, 200, imageType(f.getFileName().toString()), Files.readAllBytes(f));
			}
		}
		return notFound(ex);
	}

	// ============================== login and release ==============================

	static Map<String, Object> userLogin(Request rq) {
		Map<String, Object> ans = new LinkedHashMap<>();
		if (!"Login".equals(rq.p("Option"))) {
			ans.put("Code", 0);
			ans.put("Msg", "未知操作");
			return ans;
		}
		Map<String, Object> rec = new LinkedHashMap<>();
		for (String k : new String[] { "DeviceID", "weixinid", "LoginFrom", "Channel", "PK_Name", "PK_Version", "PK_Code" }) {
			rec.put(k, rq.p(k));
		}
		rec.put("Time", now());
		int count;
		synchronized (lock) {
			logins.add(rec);
			count = 0;
			for (Map<String, Object> l : logins) {
				if (l.get("DeviceID").equals(rq.p("DeviceID"))) {
					count++;
				}
			}
		}
		Map<String, Object> ext = new LinkedHashMap<>();
		ext.put("ImgSrv", rq.server);
		ext.put("NewPK_Code", Long.parseLong(release.getProperty("NewPK_Code", "0").trim()));
		ext.put("NewPK_Version", release.getProperty("NewPK_Version", "").trim());
		ext.put("ApkFile", release.getProperty("ApkFile", "").trim());
		ans.put("Code", 1);
		ans.put("Msg", "登录成功");
		ans.put("LoginTimes", count);
		// ExtData is the JSON text of an object (a string value), which the app reads with getString + new JSONObject.
		ans.put("ExtData", Json.write(ext));
		return ans;
	}

	// ============================== feed ==============================

	static Map<String, Object> postOut(Map<String, Object> p) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("PublishID", asLong(p.get("PublishID"), 0));
		o.put("Anonymous", asLong(p.get("Anonymous"), 0));
		String head = headImages.get(str(p.get("UnionID")));
		o.put("HeadPortrait", head != null ? head : str(p.get("HeadPortrait")));
		for (String k : new String[] { "PublishType", "Phone", "NickName", "Mood", "SubPath", "PublishTime", "Media",
				"Media_Type", "Province", "City", "District", "Town" }) {
			o.put(k, str(p.get(k)));
		}
		o.put("Say_Good", asLong(p.get("Say_Good"), 0));
		o.put("Say_Bad", asLong(p.get("Say_Bad"), 0));
		return o;
	}

	static Map<String, Object> teaShowIndex(Request rq) {
		int page = Math.max(0, (int) asLong(rq.p("Page"), 0));
		long maxID = asLong(rq.p("MaxPublishID"), 0);
		List<Map<String, Object>> out = new ArrayList<>();
		synchronized (lock) {
			List<Map<String, Object>> sorted = new ArrayList<>();
			for (Map<String, Object> p : posts) {
				if (maxID <= 0 || asLong(p.get("PublishID"), 0) > maxID) {
					sorted.add(p);
				}
			}
			sorted.sort(Comparator.comparingLong((Map<String, Object> p) -> asLong(p.get("PublishID"), 0)).reversed());
			for (Map<String, Object> p : page(sorted, page)) {
				out.add(postOut(p));
			}
		}
		Map<String, Object> ans = new LinkedHashMap<>();
		ans.put("Code", 1);
		ans.put("ImgSrv", rq.server);
		ans.put("Page", page);
		ans.put("Publish", out);
		return ans;
	}

	static Map<String, Object> findPost(long id) {
		for (Map<String, Object> p : posts) {
			if (asLong(p.get("PublishID"), -1) == id) {
				return p;
			}
		}
		return null;
	}

	static Map<String, Object> teaShowSayGood(Request rq) {
		String action = rq.p("Action");
		String field = "good".equals(action) ? "Say_Good" : "bad".equals(action) ? "Say_Bad" : null;
		if (field == null) {
			return code(0, "未知操作：" + action);
		}
		synchronized (lock) {
			Map<String, Object> p = findPost(asLong(rq.p("PublishID"), -1));
			if (p == null) {
				return code(0, "没有这条发布：" + rq.p("PublishID"));
			}
			p.put(field, asLong(p.get(field), 0) + 1);
			Map<String, Object> ans = code(1, "OK");
			ans.put("PublishID", asLong(p.get("PublishID"), 0));
			ans.put("Say_Good", asLong(p.get("Say_Good"), 0));
			ans.put("Say_Bad", asLong(p.get("Say_Bad"), 0));
			return ans;
		}
	}

	static int thumbnail(Request rq, HttpExchange ex) throws IOException {
		String img = rq.p("img").replaceAll("/{2,}", "/");
		while (img.startsWith("/")) {
			img = img.substring(1);
		}
		if (img.endsWith(".thumbnail")) {
			img = img.substring(0, img.length() - ".thumbnail".length());
		}
		Path f = staticFile("tea_publish", img);
		BufferedImage src = f == null ? null : ImageIO.read(f.toFile());
		if (src == null) {
			return notFound(ex);
		}
		// One picture in the post shows larger than several.
		int max = asLong(rq.p("imgages"), 1) <= 1 ? 240 : 120;
		double scale = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpg", bos);
		return send(ex, 200, "image/jpeg", bos.toByteArray());
	}

	static boolean blacklisted(String... ids) {
		for (String id : ids) {
			if (id != null && !id.isEmpty() && blacklist.contains(id)) {
				return true;
			}
		}
		return false;
	}

	static Map<String, Object> checkBlacklist(Request rq) {
		if (blacklisted(rq.p("UnionID"), rq.p("DeviceID"))) {
			return code(0, "您已被列入黑名单，不能发布");
		}
		return code(1, "通过黑名单检测");
	}

	static Map<String, Object> publish(Request rq) throws IOException {
		if (!"Publish".equals(rq.p("Op"))) {
			return code(2, "未知操作");
		}
		String unionID = rq.p("UnionID");
		if (unionID.isEmpty()) {
			return code(2, "请先登录微信再发布");
		}
		if (blacklisted(unionID, rq.p("DeviceID"))) {
			return code(0, "您已被列入黑名单，不能发布");
		}
		long medias = asLong(rq.p("Medias"), -1);
		int files = 0;
		for (String name : rq.files.keySet()) {
			if (name.matches("img_\\d+")) {
				files++;
			}
		}
		if (medias < 0 || medias != files) {
			return code(2, "图片数量不符：Medias=" + rq.p("Medias") + "，收到 " + files + " 个文件");
		}
		List<byte[]> images = new ArrayList<>();
		List<String> exts = new ArrayList<>();
		for (int i = 0; i < medias; i++) {
			byte[] b = rq.files.get("img_" + i);
			String fmt = b == null ? null : imageFormat(b);
			if (fmt == null) {
				return code(2, "第 " + (i + 1) + " 张图片无法识别");
			}
			images.add(b);
			exts.add(fmt);
		}
		if (rq.p("Mood").trim().isEmpty() && medias == 0) {
			return code(2, "发布内容为空");
		}
		synchronized (lock) {
			long id = nextPublishID++;
			Path dir = uploadDir.resolve("tea_publish").resolve("up");
			Files.createDirectories(dir);
			List<String> names = new ArrayList<>();
			for (int i = 0; i < images.size(); i++) {
				String name = id + "_" + i + "." + exts.get(i);
				Files.write(dir.resolve(name), images.get(i));
				names.add(name);
			}
			Map<String, Object> p = new LinkedHashMap<>();
			p.put("PublishID", id);
			p.put("UnionID", unionID);
			p.put("Anonymous", 0L);
			p.put("HeadPortrait", "default.png");
			p.put("PublishType", "0");
			p.put("Phone", rq.p("Phone"));
			p.put("NickName", rq.p("Nick_Name").isEmpty() ? "车友" : rq.p("Nick_Name"));
			p.put("Mood", rq.p("Mood"));
			p.put("Sex", rq.p("Sex"));
			p.put("SubPath", "up");
			p.put("PublishTime", now());
			p.put("Media", String.join(",", names));
			p.put("Media_Type", names.isEmpty() ? "" : rq.p("Media_Type"));
			for (String k : new String[] { "Province", "City", "District", "Town" }) {
				p.put(k, rq.p(k));
			}
			p.put("Say_Good", 0L);
			p.put("Say_Bad", 0L);
			posts.add(p);
			Map<String, Object> ans = code(1, "发布成功");
			ans.put("PublishID", id);
			return ans;
		}
	}

	// ============================== mall ==============================

	static final String[] GOODS_FIELDS = { "ProductID", "Brand", "SellerID", "Seller", "Stock", "Sales", "Icon_File",
			"Banner", "Product", "Special_Tips", "Keyword", "GoodsType", "GoodsLevel", "Area", "SetOnTop", "OrgPrice",
			"DisPrice" };

	static Map<String, Object> mallProduct(Request rq) {
		int page = Math.max(0, (int) asLong(rq.p("Page"), 0));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> g : page(goods, page)) {
			Map<String, Object> o = new LinkedHashMap<>();
			for (String k : GOODS_FIELDS) {
				o.put(k, g.get(k));
			}
			out.add(o);
		}
		Map<String, Object> ans = new LinkedHashMap<>();
		ans.put("Code", 1);
		ans.put("ImgSrv_Goods", rq.server);
		ans.put("Page", page);
		ans.put("GoodsList", out);
		return ans;
	}

	static Map<String, Object> findGoods(long id) {
		for (Map<String, Object> g : goods) {
			if (asLong(g.get("ProductID"), -1) == id) {
				return g;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> mallProductDetailed(Request rq) {
		long productID = asLong(rq.p("ProductID"), -1);
		int offset = Math.max(0, (int) asLong(rq.p("Offset"), 0));
		Map<String, Object> g = findGoods(productID);
		List<Map<String, Object>> details = new ArrayList<>();
		List<Map<String, Object>> subs = new ArrayList<>();
		if (g != null) {
			List<Map<String, Object>> rows = new ArrayList<>((List<Map<String, Object>>) g.get("Details"));
			rows.sort(Comparator.comparingLong(r -> asLong(r.get("Sequence"), 0)));
			for (int i = offset; i < rows.size(); i++) {
				Map<String, Object> r = rows.get(i);
				Map<String, Object> o = new LinkedHashMap<>();
				o.put("ProductID", productID);
				o.put("Sequence", asLong(r.get("Sequence"), 0));
				o.put("Img_File", str(r.get("Img_File")));
				o.put("Sub_Path", str(r.get("Sub_Path")));
				o.put("Depiction", str(r.get("Depiction")));
				details.add(o);
			}
			for (Map<String, Object> s : (List<Map<String, Object>>) g.get("SubProducts")) {
				Map<String, Object> o = new LinkedHashMap<>();
				o.put("SubProductID", asLong(s.get("SubProductID"), 0));
				o.put("ProductID", productID);
				o.put("SubProductName", str(s.get("SubProductName")));
				o.put("Spec", str(s.get("Spec")));
				o.put("Weight", asLong(s.get("Weight"), 0));
				o.put("OrgPrice", s.get("OrgPrice"));
				o.put("DisPrice", s.get("DisPrice"));
				subs.add(o);
			}
		}
		Map<String, Object> ans = g != null ? code(1, "OK") : code(0, "没有这个商品：" + rq.p("ProductID"));
		ans.put("ImgSrv_Goods_Detail", rq.server + "/goods_img/");
		ans.put("GoodsDetailList", details);
		ans.put("SubProduct", subs);
		return ans;
	}

	static final String[] ADDRESS_FIELDS = { "Province", "City", "District", "Town", "Addr", "Contact_Name",
			"Contact_Phone", "OtherMsg" };

	static Map<String, Object> getAddress(Request rq) {
		List<Map<String, Object>> out = new ArrayList<>();
		synchronized (lock) {
			for (Map<String, Object> a : addresses.getOrDefault(rq.p("DeviceID"), new ArrayList<>())) {
				out.add(new LinkedHashMap<>(a));
			}
		}
		Map<String, Object> ans = code(1, "OK");
		ans.put("Address", out);
		return ans;
	}

	static Map<String, Object> putAddress(Request rq) {
		if (!"Save".equals(rq.p("Option"))) {
			return code(0, "未知操作");
		}
		if (rq.p("DeviceID").isEmpty()) {
			return code(0, "缺少设备号");
		}
		if (rq.p("Contact_Name").trim().isEmpty()) {
			return code(0, "收货人不能为空");
		}
		if (rq.p("Contact_Phone").trim().isEmpty()) {
			return code(0, "联系电话不能为空");
		}
		if (rq.p("Addr").trim().isEmpty()) {
			return code(0, "详细地址不能为空");
		}
		synchronized (lock) {
			long rowID = nextRowID++;
			Map<String, Object> a = new LinkedHashMap<>();
			a.put("RowID", rowID);
			for (String k : ADDRESS_FIELDS) {
				a.put(k, rq.p(k));
			}
			addresses.computeIfAbsent(rq.p("DeviceID"), k -> new ArrayList<>()).add(a);
			Map<String, Object> ans = code(1, "保存成功");
			ans.put("RowID", rowID);
			return ans;
		}
	}

	static Map<String, Object> orderRefusal(int code, String msg) {
		Map<String, Object> ans = new LinkedHashMap<>();
		ans.put("ReturnCode", code);
		ans.put("ReturnMsg", msg);
		ans.put("OrderID", "");
		return ans;
	}

	static Map<String, Object> submitOrder(Request rq) {
		if (!"Save".equals(rq.p("Option"))) {
			return orderRefusal(1, "未知操作");
		}
		if (rq.p("DeviceID").isEmpty()) {
			return orderRefusal(1, "缺少设备号");
		}
		if (rq.p("User_Name").trim().isEmpty() || rq.p("User_Phone").trim().isEmpty()) {
			return orderRefusal(3, "收货人或电话为空，请先设置收货地址");
		}
		// OrderMsg: JSON objects joined by "#"; a "#" inside a quoted value belongs to that value.
		List<Map<String, Object>> items = new ArrayList<>();
		double sum = 0;
		try {
			Json j = new Json(rq.p("OrderMsg"));
			j.ws();
			while (!j.end()) {
				Object v = j.value();
				if (!(v instanceof Map)) {
					throw new IllegalArgumentException("商品不是JSON对象");
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> it = (Map<String, Object>) v;
				for (String k : new String[] { "ProductID", "Product", "SubProductID", "SubProduct", "Price", "Quantity" }) {
					if (!it.containsKey(k)) {
						throw new IllegalArgumentException("商品缺少 " + k);
					}
				}
				double price = Double.parseDouble(str(it.get("Price")).trim());
				long quantity = Long.parseLong(str(it.get("Quantity")).trim().replaceAll("\\.0+$", ""));
				if (price < 0 || quantity <= 0) {
					throw new IllegalArgumentException("价格或数量不对");
				}
				sum += price * quantity;
				items.add(it);
				j.ws();
				if (!j.end()) {
					j.expect('#');
					j.ws();
				}
			}
		} catch (RuntimeException e) {
			return orderRefusal(1, "订单内容有误：" + e.getMessage());
		}
		if (items.isEmpty()) {
			return orderRefusal(1, "订单里没有商品");
		}
		double postage = sum > 0 && sum < FREE_POSTAGE_FROM ? POSTAGE : 0;
		double expected = sum + postage;
		double total;
		try {
			total = Double.parseDouble(rq.p("TotalPrice").replace("￥", "").trim());
		} catch (NumberFormatException e) {
			return orderRefusal(2, "总价有误：" + rq.p("TotalPrice"));
		}
		if (Math.abs(total - expected) > 0.01) {
			return orderRefusal(2, String.format("订单金额不符：商品 %.2f + 邮费 %.2f = %.2f，提交的是 %.2f", sum, postage,
					expected, total));
		}
		synchronized (lock) {
			String orderID = "MO" + LocalDateTime.now().format(STAMP) + String.format("%04d", ++orderSeq);
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("OrderID", orderID);
			o.put("DeviceID", rq.p("DeviceID"));
			o.put("Time", now());
			o.put("Items", items);
			o.put("Goods", round2(sum));
			o.put("Postage", postage);
			o.put("TotalPrice", round2(expected));
			for (String k : new String[] { "ReqExpType", "User_Name", "User_Phone", "ProbablyAddr", "DetailAddr",
					"Leave_Msg", "Province", "City", "District", "Town" }) {
				o.put(k, rq.p(k));
			}
			o.put("Status", "待付款");
			orders.add(o);
			Map<String, Object> ans = new LinkedHashMap<>();
			ans.put("ReturnCode", 0);
			ans.put("ReturnMsg", "下单成功");
			ans.put("OrderID", orderID);
			ans.put("TotalPrice", round2(expected));
			return ans;
		}
	}

	static String userOrderPage(Request rq) {
		String deviceID = rq.p("DeviceID");
		StringBuilder b = new StringBuilder();
		b.append(pageHead("我的订单"));
		b.append("<h1>我的订单</h1>\n");
		List<Map<String, Object>> mine = new ArrayList<>();
		synchronized (lock) {
			for (Map<String, Object> o : orders) {
				if (!deviceID.isEmpty() && deviceID.equals(o.get("DeviceID"))) {
					mine.add(o);
				}
			}
		}
		if (deviceID.isEmpty()) {
			b.append("<p>没有设备信息，无法查询订单</p>\n");
		} else if (mine.isEmpty()) {
			b.append("<p>暂无订单</p>\n");
		} else {
			b.append("<p>共 ").append(mine.size()).append(" 个订单</p>\n");
			for (int i = mine.size() - 1; i >= 0; i--) {
				Map<String, Object> o = mine.get(i);
				b.append("<div class=\"order\" id=\"").append(esc(str(o.get("OrderID")))).append("\">\n");
				b.append("<p>订单号：").append(esc(str(o.get("OrderID")))).append("　").append(esc(str(o.get("Time"))))
						.append("　").append(esc(str(o.get("Status")))).append("</p>\n<ul>\n");
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> items = (List<Map<String, Object>>) o.get("Items");
				for (Map<String, Object> it : items) {
					b.append("<li>").append(esc(str(it.get("Product")))).append(" ").append(esc(str(it.get("SubProduct"))))
							.append(" ￥").append(esc(str(it.get("Price")))).append(" × ")
							.append(esc(str(it.get("Quantity")))).append("</li>\n");
				}
				b.append("</ul>\n<p>邮费：￥").append(String.format("%.2f", (Double) o.get("Postage")))
						.append("　合计：￥").append(String.format("%.2f", (Double) o.get("TotalPrice"))).append("</p>\n");
				b.append("<p>收货人：").append(esc(str(o.get("User_Name")))).append(" ").append(esc(str(o.get("User_Phone"))))
						.append(" ").append(esc(str(o.get("ProbablyAddr")))).append(esc(str(o.get("DetailAddr"))))
						.append("</p>\n</div>\n");
			}
		}
		b.append("</body></html>\n");
		return b.toString();
	}

	// ============================== payments ==============================

	static int serverSign(Request rq, HttpExchange ex) throws Exception {
		String unsigned = rq.p("UnSign_Data");
		if (unsigned.isEmpty()) {
			return send(ex, 400, "text/plain; charset=utf-8", "ERROR UnSign_Data is empty".getBytes(StandardCharsets.UTF_8));
		}
		// The order text is signed with an RSA key pair made afresh at each start-up, whose public
		// half is printed on stdout, not with a merchant key registered with Alipay. Only a
		// checker holding that printed public key can verify the sign. The SHA1withRSA sign,
		// URL-encoded and appended as sign="…"&sign_type="RSA", keeps the shape of Alipay's
		// mobile-pay order string.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(alipayKey.getPrivate());
		s.update(unsigned.getBytes(StandardCharsets.UTF_8));
		String sign = URLEncoder.encode(Base64.getEncoder().encodeToString(s.sign()), "UTF-8");
		String body = unsigned + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
		return send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, Object> findOrder(String id) {
		for (Map<String, Object> o : orders) {
			if (o.get("OrderID").equals(id)) {
				return o;
			}
		}
		return null;
	}

	static Map<String, Object> submitPayResult(Request rq) {
		if (!"Save".equals(rq.p("Option"))) {
			return code(0, "未知操作");
		}
		if (rq.p("PayType").isEmpty()) {
			return code(0, "缺少支付方式");
		}
		Map<String, Object> rec = new LinkedHashMap<>();
		for (String k : new String[] { "PayType", "Result", "PayOrderID", "DeviceID", "PK_Name", "PK_Version" }) {
			rec.put(k, rq.p(k));
		}
		rec.put("Time", now());
		synchronized (lock) {
			payResults.add(rec);
			Map<String, Object> o = findOrder(rq.p("PayOrderID"));
			if (o != null) {
				o.put("PayResult", rq.p("PayType") + ":" + rq.p("Result"));
				boolean paid = ("AliPay".equals(rq.p("PayType")) && "9000".equals(rq.p("Result")))
						|| ("WeiXin".equals(rq.p("PayType")) && "0".equals(rq.p("Result")));
				if (paid) {
					o.put("Status", "已付款");
				}
			}
		}
		return code(1, "已记录");
	}

	static Map<String, Object> weixinPrepay(Request rq) throws Exception {
		long fee = asLong(rq.p("Total_Fee"), -1);
		if (fee <= 0) {
			return code(0, "金额有误：" + rq.p("Total_Fee"));
		}
		if (rq.p("Out_Trade_No").isEmpty()) {
			return code(0, "缺少订单号");
		}
		Map<String, Object> req = new LinkedHashMap<>();
		req.put("appid", WX_APP_ID);
		req.put("noncestr", hex(randomBytes(16)));
		req.put("package", "Sign=WXPay");
		req.put("partnerid", WX_PARTNER_ID);
		// The prepay id is made up here from the time and random bytes, whereas in WeChat Pay it
		// is issued by WeChat's own order service. The appid and partnerid are the fixed values
		// above, and the key appended below is random for each run, so the sign matches no key
		// that WeChat knows.
		req.put("prepayid", "wx" + LocalDateTime.now().format(STAMP) + hex(randomBytes(8)));
		req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		StringBuilder toSign = new StringBuilder();
		for (Map.Entry<String, Object> e : req.entrySet()) {
			toSign.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		toSign.append("key=").append(wxKey);
		String sign = hex(MessageDigest.getInstance("MD5").digest(toSign.toString().getBytes(StandardCharsets.UTF_8)))
				.toUpperCase();
		Map<String, Object> rec = new LinkedHashMap<>(req);
		for (String k : new String[] { "Body", "Total_Fee", "Attach", "Detail", "Out_Trade_No", "Notify_URL", "DeviceID" }) {
			rec.put(k, rq.p(k));
		}
		synchronized (lock) {
			prepays.add(rec);
		}
		Map<String, Object> ans = new LinkedHashMap<>();
		ans.put("Code", 1);
		ans.putAll(req);
		ans.put("sign", sign);
		return ans;
	}

	// ============================== articles ==============================

	static List<Map<String, Object>> articlesNewestFirst() {
		List<Map<String, Object>> sorted = new ArrayList<>(articles);
		sorted.sort(Comparator.comparingLong((Map<String, Object> a) -> asLong(a.get("ArticleID"), 0)).reversed());
		return sorted;
	}

	static Map<String, Object> articleIndex(Request rq) {
		int page = Math.max(0, (int) asLong(rq.p("Page"), 0));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> a : page(articlesNewestFirst(), page)) {
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("ArticleID", asLong(a.get("ArticleID"), 0));
			for (String k : new String[] { "ArticleType", "Title", "Icon_File", "WriteTime" }) {
				o.put(k, str(a.get(k)));
			}
			out.add(o);
		}
		Map<String, Object> ans = new LinkedHashMap<>();
		ans.put("Code", 1);
		ans.put("ImgSrv", rq.server);
		ans.put("Page", page);
		ans.put("ArticleList", out);
		return ans;
	}

	static int articlePage(Request rq, HttpExchange ex) throws Exception {
		String sn = rq.p("SN").trim();
		Map<String, Object> a = null;
		for (Map<String, Object> x : articles) {
			if (str(x.get("ArticleID")).equals(sn)) {
				a = x;
			}
		}
		if (a == null) {
			return html(ex, 404, pageHead("没有这篇文章") + "<h1>没有这篇文章</h1>\n<p>SN=" + esc(sn) + "</p>\n</body></html>\n");
		}
		String snmd = rq.p("SNMD");
		if (!snmd.isEmpty() && !snmd.equalsIgnoreCase(md5(sn))) {
			return html(ex, 403, pageHead("校验失败") + "<h1>校验失败</h1>\n</body></html>\n");
		}
		StringBuilder b = new StringBuilder();
		b.append(pageHead(str(a.get("Title"))));
		b.append("<h1>").append(esc(str(a.get("Title")))).append("</h1>\n");
		b.append("<p>").append(esc(str(a.get("ArticleType")))).append("　").append(esc(str(a.get("WriteTime"))))
				.append("</p>\n");
		b.append("<img src=\"").append(esc(rq.server + "/tea_article/" + str(a.get("Icon_File")))).append("\">\n");
		b.append("<p>").append(esc(str(a.get("Content")))).append("</p>\n</body></html>\n");
		return html(ex, 200, b.toString());
	}

	// ============================== users ==============================

	static int updateUserInfo(Request rq, HttpExchange ex) throws IOException {
		String user = !rq.p("UnionID").isEmpty() ? rq.p("UnionID") : rq.p("DeviceID");
		if (user.isEmpty()) {
			return send(ex, 400, "text/plain; charset=utf-8",
					"ERROR no user (UnionID or DeviceID) in the query\n".getBytes(StandardCharsets.UTF_8));
		}
		String fmt = imageFormat(rq.body);
		if (fmt == null) {
			return send(ex, 400, "text/plain; charset=utf-8", "ERROR the body is not an image\n".getBytes(StandardCharsets.UTF_8));
		}
		String name = user.replaceAll("[^A-Za-z0-9_-]", "_") + "." + fmt;
		synchronized (lock) {
			Path dir = uploadDir.resolve("Head_Img");
			Files.createDirectories(dir);
			Files.write(dir.resolve(name), rq.body);
			headImages.put(user, name);
		}
		return send(ex, 200, "text/plain; charset=utf-8", ("OK " + name + "\n").getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, Object> saveWeixinAuthorization(Request rq) throws Exception {
		if (!"Save".equals(rq.p("Option"))) {
			return code(0, "未知操作");
		}
		String authCode = rq.p("Code");
		if (authCode.isEmpty()) {
			return code(0, "缺少授权码");
		}
		Map<String, Object> u;
		synchronized (lock) {
			u = usersByCode.get(authCode);
			if (u == null) {
				u = new LinkedHashMap<>();
				u.put("UnionID", "wx-" + hex(MessageDigest.getInstance("SHA-1")
						.digest(authCode.getBytes(StandardCharsets.UTF_8))).substring(0, 16));
				u.put("NickName", "微信用户" + (usersByCode.size() + 1));
				u.put("Sex", "1");
				usersByCode.put(authCode, u);
			}
			u.put("DeviceID", rq.p("DeviceID"));
		}
		Map<String, Object> ans = code(1, "授权成功");
		ans.put("UnionID", u.get("UnionID"));
		ans.put("NickName", u.get("NickName"));
		ans.put("Sex", u.get("Sex"));
		return ans;
	}

	// ============================== car pages ==============================

	static String carViolationPage(Request rq) {
		StringBuilder b = new StringBuilder();
		b.append(pageHead("违章查询"));
		b.append("<h1>违章查询</h1>\n");
		List<Map<String, Object>> list = new ArrayList<>();
		double total = 0;
		synchronized (lock) {
			for (Map<String, Object> v : violations) {
				Map<String, Object> o = new LinkedHashMap<>(v);
				o.put("OrderID", "CV" + LocalDateTime.now().format(STAMP) + String.format("%04d", ++carOrderSeq));
				o.put("Points", asLong(v.get("Points"), 0));
				list.add(o);
				total += Double.parseDouble(str(v.get("Price")));
			}
		}
		b.append("<p>共 ").append(list.size()).append(" 条违章，代办费合计 ￥").append(String.format("%.2f", total))
				.append("</p>\n");
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> v = list.get(i);
			b.append("<div class=\"violation\" id=\"").append(esc(str(v.get("Data_ID")))).append("\">\n");
			b.append("<p>").append(esc(str(v.get("CarNumber")))).append("　").append(esc(str(v.get("sTime"))))
					.append("</p>\n<p>").append(esc(str(v.get("Location")))).append("：")
					.append(esc(str(v.get("Behavior")))).append("　记 ").append(v.get("Points")).append(" 分　￥")
					.append(esc(str(v.get("Price")))).append("</p>\n");
			b.append("<button onclick=\"aliPay(").append(i).append(")\">支付宝代办</button>\n");
			b.append("<button onclick=\"weiXinPay(").append(i).append(")\">微信代办</button>\n</div>\n");
		}
		b.append("<script>\nvar violations = ").append(Json.write(list).replace("</", "<\\/")).append(";\n");
		b.append("function aliPay(i) {\n  var v = violations[i];\n"
				+ "  window.android.AliPay_Car_Violation(v.Data_ID, v.UniqueCode, v.CarNumber, v.sTime, v.Location, v.Price);\n}\n");
		// WeChat charges in fen: the app passes this price on as WeChat's total fee.
		b.append("function weiXinPay(i) {\n  var v = violations[i];\n"
				+ "  window.android.WeiXinPay_Car_Violation(v.OrderID, v.Data_ID, v.UniqueCode, v.CarNumber, v.sTime, v.Location, String(Math.round(v.Price * 100)));\n}\n");
		b.append("</script>\n</body></html>\n");
		return b.toString();
	}

	static String driverLicenseScorePage(Request rq) {
		long points = 0;
		for (Map<String, Object> v : violations) {
			points += asLong(v.get("Points"), 0);
		}
		StringBuilder b = new StringBuilder();
		b.append(pageHead("驾照记分"));
		b.append("<h1>驾照记分</h1>\n");
		b.append("<p>本周期已记 ").append(points).append(" 分，剩余 ").append(Math.max(0, 12 - points)).append(" 分</p>\n<ul>\n");
		for (Map<String, Object> v : violations) {
			if (asLong(v.get("Points"), 0) > 0) {
				b.append("<li>").append(esc(str(v.get("sTime")))).append(" ").append(esc(str(v.get("Behavior"))))
						.append("：").append(asLong(v.get("Points"), 0)).append(" 分</li>\n");
			}
		}
		b.append("</ul>\n</body></html>\n");
		return b.toString();
	}

	// ============================== helpers ==============================

	static <T> List<T> page(List<T> all, int page) {
		long from = (long) page * PAGE_SIZE;
		if (from >= all.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + PAGE_SIZE)));
	}

	static Map<String, Object> code(int code, String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Code", code);
		m.put("Msg", msg);
		return m;
	}

	/** A stored upload or a starting file under one of the image folders; null when there is none. */
	static Path staticFile(String dir, String rel) {
		rel = rel.replaceAll("/{2,}", "/");
		while (rel.startsWith("/")) {
			rel = rel.substring(1);
		}
		if (rel.isEmpty()) {
			return null;
		}
		for (String seg : rel.split("/")) {
			if (seg.equals("..") || seg.equals(".")) {
				return null;
			}
		}
		for (Path base : new Path[] { uploadDir.resolve(dir), dataDir.resolve(dir) }) {
			Path f = base.resolve(rel).normalize();
			if (f.startsWith(base) && Files.isRegularFile(f)) {
				return f;
			}
		}
		return null;
	}

	static String imageType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) {
			return "image/png";
		}
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (n.endsWith(".gif")) {
			return "image/gif";
		}
		if (n.endsWith(".bmp")) {
			return "image/bmp";
		}
		return "application/octet-stream";
	}

	/** "jpg", "png", "gif" or "bmp" when the bytes are such an image that decodes, else null. */
	static String imageFormat(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
			Iterator<ImageReader> it = ImageIO.getImageReaders(in);
			if (!it.hasNext()) {
				return null;
			}
			ImageReader r = it.next();
			String f = r.getFormatName().toLowerCase();
			r.dispose();
			if (ImageIO.read(new ByteArrayInputStream(b)) == null) {
				return null;
			}
			return f.equals("jpeg") ? "jpg" : f;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	static int json(HttpExchange ex, Object o) throws IOException {
		return send(ex, 200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	static int html(HttpExchange ex, int status, String page) throws IOException {
		return send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static int notFound(HttpExchange ex) throws IOException {
		return send(ex, 404, "text/plain; charset=utf-8", "404 Not Found\n".getBytes(StandardCharsets.UTF_8));
	}

	static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		return status;
	}

	static String pageHead(String title) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
				+ "</title></head><body>\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	static long asLong(Object o, long def) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	static String md5(String s) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	static void deleteTree(Path root) {
		try (Stream<Path> walk = Files.walk(root)) {
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// 临时目录已不存在
		}
	}

	// ============================== request parsing ==============================

	/** Query and body fields of one request: form (UTF-8) or multipart; other bodies stay as bytes. */
	static class Request {
		final Map<String, String> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final byte[] body;
		final String server;

		Request(HttpExchange ex) throws IOException {
			String host = ex.getRequestHeaders().getFirst("Host");
			server = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host);
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			String target = rawTarget(ex);
			int q = target.indexOf('?');
			parseForm(q < 0 ? null : target.substring(q + 1));
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type;
			if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.ISO_8859_1));
			} else if (type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(type);
			}
		}

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		void parseForm(String s) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = decode(eq < 0 ? pair : pair.substring(0, eq));
				String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
				params.put(k, v);
			}
		}

		/**
		 * URL-decodes as UTF-8; a '%' not followed by two hex digits stays as it is. The text comes from bytes read
		 * as ISO-8859-1, so a char up to 0xFF is one raw byte (raw UTF-8 that a client did not escape).
		 */
		static String decode(String s) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '+') {
					out.write(' ');
				} else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else if (c <= 0xFF) {
					out.write(c);
				} else {
					byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
					out.write(b, 0, b.length);
				}
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}

		/** Percent-decodes a path as UTF-8 ('+' stays). */
		static String decodePath(String s) {
			return decode(s.replace("+", "%2B"));
		}

		static boolean isHex(char c) {
			return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
		}

		void parseMultipart(String type) {
			String boundary = null;
			for (String part : type.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("boundary=")) {
					boundary = part.substring("boundary=".length());
					if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
						boundary = boundary.substring(1, boundary.length() - 1);
					}
				}
			}
			if (boundary == null) {
				return;
			}
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			if (pos < 0) {
				return;
			}
			pos += delim.length;
			while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
				int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
				if (headStart < 2 || headEnd < 0) {
					return;
				}
				String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
				int dataStart = headEnd + 4;
				int dataEnd = indexOf(body, next, dataStart);
				if (dataEnd < 0) {
					return;
				}
				String name = null;
				String filename = null;
				for (String line : headers.split("\r\n")) {
					if (line.toLowerCase().startsWith("content-disposition:")) {
						name = headerParam(line, "name");
						filename = headerParam(line, "filename");
					}
				}
				byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
				if (name != null) {
					if (filename != null) {
						files.put(name, data);
					} else {
						params.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
				pos = dataEnd + next.length;
			}
		}

		static String headerParam(String line, String key) {
			for (String part : line.split(";")) {
				part = part.trim();
				if (part.startsWith(key + "=")) {
					String v = part.substring(key.length() + 1);
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
						v = v.substring(1, v.length() - 1);
					}
					return v;
				}
			}
			return null;
		}

		static int indexOf(byte[] hay, byte[] needle, int from) {
			outer: for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
				for (int j = 0; j < needle.length; j++) {
					if (hay[i + j] != needle[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	// ============================== JSON ==============================

	/** A small JSON reader (objects keep their order; integers become Long, other numbers Double) and writer. */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object parseAll() {
			ws();
			Object v = value();
			ws();
			if (!end()) {
				throw new IllegalArgumentException("JSON 多余内容，位置 " + i);
			}
			return v;
		}

		boolean end() {
			return i >= s.length();
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("JSON 需要 '" + c + "'，位置 " + i);
			}
			i++;
		}

		Object value() {
			ws();
			if (end()) {
				throw new IllegalArgumentException("JSON 意外结束");
			}
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				ws();
				if (i < s.length() && s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
					if (i < s.length() && s.charAt(i) == ',') {
						i++;
						continue;
					}
					expect('}');
					return m;
				}
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				ws();
				if (i < s.length() && s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					if (i < s.length() && s.charAt(i) == ',') {
						i++;
						continue;
					}
					expect(']');
					return l;
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String num = s.substring(start, i);
			if (num.isEmpty()) {
				throw new IllegalArgumentException("JSON 无法识别，位置 " + i);
			}
			if (num.matches("-?\\d+")) {
				return Long.parseLong(num);
			}
			return Double.parseDouble(num);
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				if (end()) {
					throw new IllegalArgumentException("JSON 字符串未结束");
				}
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				}
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(i++);
				switch (e) {
				case 'n':
					b.append('\n');
					break;
				case 't':
					b.append('\t');
					break;
				case 'r':
					b.append('\r');
					break;
				case 'b':
					b.append('\b');
					break;
				case 'f':
					b.append('\f');
					break;
				case 'u':
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default:
					b.append(e);
				}
			}
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(b, o);
			return b.toString();
		}

		@SuppressWarnings("unchecked")
		static void write(StringBuilder b, Object o) {
			if (o == null) {
				b.append("null");
			} else if (o instanceof String) {
				b.append('"');
				String s = (String) o;
				for (int k = 0; k < s.length(); k++) {
					char c = s.charAt(k);
					switch (c) {
					case '"':
						b.append("\\\"");
						break;
					case '\\':
						b.append("\\\\");
						break;
					case '\n':
						b.append("\\n");
						break;
					case '\r':
						b.append("\\r");
						break;
					case '\t':
						b.append("\\t");
						break;
					default:
						if (c < 0x20) {
							b.append(String.format("\\u%04x", (int) c));
						} else {
							b.append(c);
						}
					}
				}
				b.append('"');
			} else if (o instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(b, e.getKey());
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (o instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object x : (List<Object>) o) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(b, x);
				}
				b.append(']');
			} else if (o instanceof Double || o instanceof Float) {
				double d = ((Number) o).doubleValue();
				b.append(Double.isFinite(d) ? String.valueOf(d) : "null");
			} else {
				b.append(o);
			}
		}
	}
}
