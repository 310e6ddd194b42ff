/*
 * Replacement of the app's two real back ends, written for tests and local runs: the client API
 * (http://wap.learning.example/client, port 80) and the circle API
 * (http://group.learning.example:8089/circle, port 8089), both on 127.0.0.1, with in-memory state
 * loaded from stubs/seed.json. The app reaches it through -Djdk.net.hosts.file=stubs/hosts.
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StubServer {
    static final String CLIENT_BASE = "http://wap.learning.example/client";
    static final String CIRCLE_BASE = "http://group.learning.example:8089/circle";
    /** 同一JVM里别的类加载器（如Robolectric的沙箱）启动的实例，在这里登记它的stop */
    private static final String RUNNING_KEY = "stubserver.running";
    /** 所有状态都在这把锁下读写 */
    private static final Object LOCK = new Object();
    private static final int[] PALETTE = {0x4A90D9, 0x50B87A, 0xE8A33D, 0xD9534F, 0x8E6CC2, 0x3AAFA9, 0xC2607F};
    private static final Map<String, byte[]> PNG_CACHE = new ConcurrentHashMap<>();

    private static Store store;
    private static HttpServer client, circle;
    private static ExecutorService pool;
    private static Runnable stopper;

    private StubServer() {
    }

    /** 启动两个监听（已启动时什么也不做），并载入种子数据 */
    public static synchronized void start() {
        if (client != null) {
            return;
        }
        Object other = System.getProperties().get(RUNNING_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        reset();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        try {
            client = listen(80, "/client", true);
            circle = listen(8089, "/circle", false);
        } catch (IOException e) {
            stop();
            throw new UncheckedIOException("stub server cannot listen on 127.0.0.1:80/8089", e);
        }
        stopper = StubServer::stop;
        System.getProperties().put(RUNNING_KEY, stopper);
        System.out.println("[stub server] client API " + CLIENT_BASE + " and circle API " + CIRCLE_BASE + " on 127.0.0.1");
    }

    public static synchronized void stop() {
        for (HttpServer server : new HttpServer[] {client, circle}) {
            if (server != null) {
                server.stop(0);
            }
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        client = circle = null;
        pool = null;
        System.getProperties().remove(RUNNING_KEY, stopper);
    }

    /** 丢弃全部状态（用户、会话、订单、帖子、消息……）并重新载入种子数据；计费回到未支付 */
    public static void reset() {
        synchronized (LOCK) {
            store = Store.load(seedFile());
        }
    }

    /** 最后一次“发送”到该号码的验证码；没有时为null */
    public static String verifyCode(String msisdn) {
        synchronized (LOCK) {
            return store().lastSent.get(msisdn);
        }
    }

    /** 计费替身：为true时purchase扣费成功，否则答未支付 */
    public static void setBillingPaid(boolean paid) {
        synchronized (LOCK) {
            store().billingPaid = paid;
        }
    }

    /** 让已发出的所有tokenId失效，下一个带它的请求得到verify-fail */
    public static void expireTokens() {
        synchronized (LOCK) {
            store().sessions.clear();
            store().tIds.clear();
        }
    }

    /** 服务器上的当前客户端版本（"x_V1.0_y"形式）与是否强制升级（"0"/"1"） */
    public static void setClientVersion(String updateVersion, String mustUpdate) {
        synchronized (LOCK) {
            store().clientVersion.put("updateVersion", updateVersion);
            store().clientVersion.put("mustUpdate", mustUpdate);
        }
    }

    /** 启动广告的图片与链接；两者都为null时没有广告，getStartUpScreen答非成功 */
    public static void setStartUpAd(String picUrl, String linkUrl) {
        synchronized (LOCK) {
            store().advert = picUrl == null && linkUrl == null ? null : new HashMap<>();
            if (store().advert != null) {
                store().advert.put("picUrl", picUrl);
                store().advert.put("linkUrl", linkUrl);
            }
        }
    }

    /** 把直播课的时间移到相对现在的startMinutes..endMinutes（分钟） */
    public static void setLiveWindow(String contentId, int startMinutes, int endMinutes) {
        synchronized (LOCK) {
            Store.Lesson lesson = store().lesson(contentId);
            lesson.castStart = System.currentTimeMillis() + startMinutes * 60000L;
            lesson.castEnd = System.currentTimeMillis() + endMinutes * 60000L;
        }
    }

    /** 之后对path（如"interface/searchContent"）的请求都原样答body（状态200），模拟出错或不成形的回答；body为null时恢复 */
    public static void setAnswer(String path, String body) {
        synchronized (LOCK) {
            store().answers.put(path, body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        Thread.currentThread().join();
    }

    private static Store store() {
        if (store == null) {
            store = Store.load(seedFile());
        }
        return store;
    }

    /** 种子文件，相对项目目录（测试与exec:java的当前目录） */
    private static Path seedFile() {
        return Paths.get("stubs", "seed.json");
    }

    private static HttpServer listen(int port, String prefix, boolean clientApi) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(prefix, ex -> serve(ex, prefix, clientApi));
        server.setExecutor(pool);
        server.start();
        return server;
    }

    private static void serve(HttpExchange ex, String prefix, boolean clientApi) throws IOException {
        Api.Resp resp;
        try {
            byte[] raw = read(ex.getRequestBody());
            // client//interface/changePwd这样的重复斜杠按一个算
            String path = ex.getRequestURI().getRawPath().substring(prefix.length()).replaceAll("/+", "/");
            path = path.startsWith("/") ? path.substring(1) : path;
            synchronized (LOCK) {
                Api.Req req = new Api.Req(ex, path, raw, store());
                String answer = store().answers.get(path);
                resp = answer != null ? Api.Resp.html(answer) : clientApi ? ClientApi.handle(req) : CircleApi.handle(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = new Api.Resp(500, "text/plain; charset=utf-8", ("stub server error: " + e).getBytes("UTF-8"));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** 服务器时间：用Instant而不用System.currentTimeMillis，后者在Robolectric载入的类里可能被替换 */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    /** 纯色占位PNG，颜色由key决定 */
    static byte[] png(int width, int height, String key) {
        return PNG_CACHE.computeIfAbsent(width + "x" + height + ":" + key, k -> {
            System.setProperty("java.awt.headless", "true");
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(PALETTE[Math.floorMod(key.hashCode(), PALETTE.length)]));
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    static Api.Resp picture(byte[] png) {
        return new Api.Resp(200, "image/png", png);
    }
}
