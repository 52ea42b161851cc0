/*
 * Sends HTTP and HTTPS requests through Apache HttpClient instances that are built lazily and
 * shared by every transporter, then reports a numeric result code and body to a listener. The
 * public calls lead to host loops (doPost, doHttpsPost, doGet), which try each host in turn. For
 * each host, a *Sync method first tries a direct connection and, on a connect failure or timeout,
 * tries once more through the current APN proxy. The *4Result methods perform one exchange and map
 * every outcome, thrown errors included, to a code stored in a Result. Download and the URL-only
 * upload read a whole body through the client that getHttpClient picks.
 */
package com.zalrelor.uac.android.common.http;

import android.os.Build;

import com.zalrelor.uac.android.common.http.APNManager.APNEntry;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HTTPTransporter {

	private static final String TAG = "HTTPTransporter";
	/**
	 * Built on first use by getDefaultHttpClient and shared by all transporters; it is read and
	 * written only inside synchronized static getters, so the class lock guards it.
	 */
	private static HttpClient defaultHttpClient = null;
	private static HttpClient defaultHttpsClient = null;
	/**
	 * Keyed by APN name alone; entries are added here and never removed, so each APN name gets one
	 * client for the life of the process.
	 */
	private static Map<String, HttpClient> proxyHttpClients = new HashMap<String, HttpClient>();
	private static Map<String, HttpClient> proxyHttpsClients = new HashMap<String, HttpClient>();

	/**
	 * getAPN is called again at every proxy decision, so a change of APN between requests is seen
	 * by the next request.
	 */
	private APNManager apnm = null;

	private boolean logEnabled = true;

	/**
	 * Holds the outcome of one exchange. rcode starts at 1, which is what the listener receives
	 * when the host array is empty. 0 means success, 2 a thrown error, 3003 an empty 2xx body,
	 * 3004 to 3010 transport failures, and 3000 or 3100 plus the HTTP status an error status.
	 */
	private class Result {

		private int rcode = 1;
		private byte[] resb = null;

		public Result() {
		}

		public int getRcode() {
			return rcode;
		}

		public void setRcode(int rcode) {
			this.rcode = rcode;
		}

		public byte[] getResb() {
			return resb;
		}

		public void setResb(byte[] resb) {
			this.resb = resb;
		}
	}

	/**
	 * Depends on ContextUtils.getContext() already returning a context, because the APN manager is
	 * fetched here and not lazily.
	 */
	private HTTPTransporter() {
		apnm = APNManager.getAPNManager(ContextUtils.getContext());
	}

	public static HTTPTransporter createTransporter() {
		return new HTTPTransporter();
	}

	/**
	 * Synchronized on the class, so two threads that race on the first request still create only
	 * one client.
	 */
	private static synchronized HttpClient getDefaultHttpClient() {
		if (null == defaultHttpClient) {
			LogUtil.i(TAG, "create default instance of http client");
			defaultHttpClient = createHttpClient(null);
		}
		return defaultHttpClient;
	}

	private static synchronized HttpClient getDefaultHttpsClient() {
		if (null == defaultHttpsClient) {
			LogUtil.i(TAG, "create default instance of https client");
			defaultHttpsClient = createHttpsClient(null);
		}
		return defaultHttpsClient;
	}

	/**
	 * On a cache hit the proxy and port of the given entry are ignored: a later entry with the
	 * same APN name but a different proxy reuses the client built for the first one.
	 */
	private static synchronized HttpClient getProxyHttpClient(APNEntry apn) {
		String key = apn.getApn();
		if (proxyHttpClients.containsKey(key)) {
			return proxyHttpClients.get(key);
		}
		String proxy = apn.getProxy();
		int port = apn.getPort();
		HttpHost host = new HttpHost(proxy, port);
		LogUtil.i(TAG, "[apn:" + key + "][proxy:" + proxy + "][port:" + port + "] create proxy instance of http client");
		HttpClient httpClient = createHttpClient(host);
		proxyHttpClients.put(key, httpClient);
		return httpClient;
	}

	/**
	 * Same cache rule as getProxyHttpClient, but kept in a separate map so an HTTP client and an
	 * HTTPS client for one APN never replace each other.
	 */
	private static synchronized HttpClient getProxyHttpsClient(APNEntry apn) {
		String key = apn.getApn();
		if (proxyHttpsClients.containsKey(key)) {
			return proxyHttpsClients.get(key);
		}
		String proxy = apn.getProxy();
		int port = apn.getPort();
		HttpHost host = new HttpHost(proxy, port);
		LogUtil.i(TAG, "[apn:" + key + "][proxy:" + proxy + "][port:" + port + "] create proxy instance of http clients");
		HttpClient httpClient = createHttpsClient(host);
		proxyHttpsClients.put(key, httpClient);
		return httpClient;
	}

	/**
	 * Builds a pooled client with the library's default socket factories for both schemes; a
	 * non-null proxy is set as the route's default proxy, and null means connect directly.
	 */
	@SuppressWarnings("deprecation")
	private static HttpClient createHttpClient(HttpHost proxy) {
		// 1. scheme registry
		SchemeRegistry schemeReg = new SchemeRegistry();
		schemeReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// 2. parameters
		HttpParams params = new BasicHttpParams();
		// general setting
		String ua = "UAC/1.0.0 (Android " + Build.VERSION.RELEASE + "; Linux)";
		HttpProtocolParams.setUserAgent(params, ua); // user-agent
		// connection manager
		ConnManagerParams.setTimeout(params, 5000); // connection timeout
		// With 5 per route and 20 in total, a sixth concurrent request to one host queues for a
		// slot for up to the 5000 ms above.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(5)); // max connections per host
		ConnManagerParams.setMaxTotalConnections(params, 20); // max total connections of all hosts
		// connection
		HttpConnectionParams.setConnectionTimeout(params, 10000); // socket connection timeout
		HttpConnectionParams.setSoTimeout(params, 20000); // socket timeout(for read action)

		// 3. create http client
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeReg);
		HttpClient httpClient = new DefaultHttpClient(ccm, params);

		if (null != proxy) {
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		return httpClient;
	}

	/**
	 * Matches createHttpClient except for the https scheme, which uses the factory from
	 * createCoolYunSSLSocketFactory and falls back to the library default when that returns null.
	 */
	private static HttpClient createHttpsClient(HttpHost proxy) {
		// 1. scheme registry
		SchemeRegistry schemeReg = new SchemeRegistry();
		schemeReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = createCoolYunSSLSocketFactory();
		if (null == sslSocketFactory) {
			schemeReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		} else {
			schemeReg.register(new Scheme("https", sslSocketFactory, 443));
		}

		// 2. parameters
		HttpParams params = new BasicHttpParams();
		// general setting
		String ua = "UAC/1.0.0 (Android " + Build.VERSION.RELEASE + "; Linux)";
		HttpProtocolParams.setUserAgent(params, ua); // user-agent
		// connection manager
		ConnManagerParams.setTimeout(params, 5000); // connection timeout
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(5)); // max connections per host
		ConnManagerParams.setMaxTotalConnections(params, 20); // max total connections of all hosts
		// connection
		HttpConnectionParams.setConnectionTimeout(params, 10000); // socket connection timeout
		HttpConnectionParams.setSoTimeout(params, 20000); // socket timeout(for read action)

		// 3. create http client
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeReg);
		HttpClient httpClient = new DefaultHttpClient(ccm, params);

		if (null != proxy) {
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		return httpClient;
	}

	/**
	 * Loading the store with null arguments creates it empty, only to satisfy the superclass
	 * constructor. Every failure, down to Errors, is logged and turns into a null return, so
	 * createHttpsClient can fall back to the default factory.
	 */
	private static SSLSocketFactory createCoolYunSSLSocketFactory() {
		KeyStore trustStore = null;
		SSLSocketFactory ssf = null;
		try {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			ssf = new CoolYunSSLSocketFactory(trustStore);
			// Browser-compatible verification is the verifier the overridden layered createSocket
			// calls after the handshake.
			ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (KeyStoreException e) {
			LogUtil.e(TAG, "create Acme SSLSocket Factory(KeyStoreException)" + e);
		} catch (CertificateException e) {
			LogUtil.e(TAG, "create Acme SSLSocket Factory(CertificateException)" + e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e(TAG, "create Acme SSLSocket Factory(NoSuchAlgorithmException)" + e);
		} catch (IOException e) {
			LogUtil.e(TAG, "create Acme SSLSocket Factory(IOException)" + e);
		} catch (UnrecoverableKeyException e) {
			LogUtil.e(TAG, "create Acme SSLSocket Factory(UnrecoverableKeyException)" + e);
		} catch (KeyManagementException e) {
			LogUtil.e(TAG, "create Acme SSLSocket Factory(KeyManagementException)" + e);
		} catch (Exception e) {
			LogUtil.e(TAG, "create Acme SSLSocket Factory(Exception)" + e);
		} catch (Throwable e) {
			LogUtil.e(TAG, "create Acme SSLSocket Factory(Throwable)" + e);
		}
		return ssf;
	}

	public void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	/**
	 * Plain HTTP; the call blocks, always returns true, and reports the real outcome only through
	 * the listener.
	 */
	public boolean post(String[] hosts, String url, Map<String, String> headers, byte[] reqb, OnRequestListener listener) {
		return doPost(hosts, url, headers, reqb, listener);
	}

	/**
	 * Same contract as post, but each host is contacted over HTTPS on port 443.
	 */
	public boolean httpspost(String[] hosts, String url, Map<String, String> headers, byte[] reqb, OnRequestListener listener) {
		return doHttpsPost(hosts, url, headers, reqb, listener);
	}

	public boolean get(String[] hosts, String url, Map<String, String> headers, OnRequestListener listener) {
		return doGet(hosts, url, headers, listener);
	}

	/**
	 * Takes one URL with no host list and no direct-then-proxy retry; the APN at call time decides
	 * the route.
	 */
	public boolean download(String url, OnDownloadListener listener, OnTransListener transListener) {
		return doDownload(url, listener, transListener);
	}

	/**
	 * Note the argument order (body before headers) differs from post, though the request that is
	 * sent is the same.
	 */
	public boolean upload(String[] hosts, String url, byte[] reqb, Map<String, String> headers, OnRequestListener listener) {
		return doPost(hosts, url, headers, reqb, listener);
	}

	/**
	 * The headers argument is not passed on; only the URL and the two listeners reach doUpload.
	 */
	public boolean uplaod(String url, Map<String, String> headers, OnUploadListener listener, OnTransListener transListener) {
		return doUpload(url, listener, transListener);
	}

	/**
	 * Example with hosts {a, b}: a ends with 3007, so the loop moves on; b ends with 0, so the
	 * method returns, and finally hands b's result to the listener. If every host ends with 3007
	 * or 3008, the listener gets the last host's code. A null array throws inside the try and is
	 * reported as 2.
	 */
	private boolean doHttpsPost(String[] hosts, String url, Map<String, String> headers, byte[] reqb, OnRequestListener listener) {
		Result result = new Result();
		try {
			for (String host : hosts) {
				// A fresh Result for each host keeps an earlier host's body from being reported
				// next to a later host's code.
				result = new Result();
				/** do post */
				doHttpsPostSync(host, url, headers, reqb, result);
				// Only an unknown host or a connection reset moves on to the next host; any other
				// code, including an HTTP error status, ends the loop.
				if (3007 != result.getRcode() && 3008 != result.getRcode()) { // UnknownHostException(3007), ECONNRESET(3008)
					return true;
				}
			}
		} catch (Throwable t) {
			logE("[url:" + url + "][hosts:" + hosts + "] do post sync failed(Throwable)", t);
			result.setRcode(2);
		} finally {
			// finally also runs on the early return inside the loop, so the listener is called
			// once on every path through the method.
			if (null != listener) {
				listener.onRequest(result.getRcode(), result.getResb());
			}
		}
		return true;
	}

	/**
	 * Same host loop and listener rules as doHttpsPost, but each attempt goes through doPostSync
	 * over plain HTTP.
	 */
	private boolean doPost(String[] hosts, String url, Map<String, String> headers, byte[] reqb, OnRequestListener listener) {
		Result result = new Result();
		try {
			for (String host : hosts) {
				result = new Result();
				/** do post */
				doPostSync(host, url, headers, reqb, result);
				if (3007 != result.getRcode() && 3008 != result.getRcode()) { // UnknownHostException(3007), ECONNRESET(3008)
					return true;
				}
			}
		} catch (Throwable t) {
			logE("[url:" + url + "][hosts:" + hosts + "] do post sync failed(Throwable)", t);
			result.setRcode(2);
		} finally {
			if (null != listener) {
				listener.onRequest(result.getRcode(), result.getResb());
			}
		}
		return true;
	}

	/**
	 * Same host loop as doPost, but it sends GET, so error statuses come back offset by 3000
	 * instead of 3100.
	 */
	private boolean doGet(String[] hosts, String url, Map<String, String> headers, OnRequestListener listener) {
		Result result = new Result();
		try {
			for (String host : hosts) {
				result = new Result();
				/** do get */
				doGetSync(host, url, headers, result);
				if (3007 != result.getRcode() && 3008 != result.getRcode()) { // UnknownHostException(3007), ECONNRESET(3008)
					return true;
				}
			}
		} catch (Throwable t) {
			logE("[url:" + url + "][hosts:" + hosts + "] do get sync failed(Throwable)", t);
			result.setRcode(2);
		} finally {
			if (null != listener) {
				listener.onRequest(result.getRcode(), result.getResb());
			}
		}
		return true;
	}

	/**
	 * The proxy attempt writes into the same Result and replaces the direct attempt's code. If the
	 * proxy attempt then ends with 3007 or 3008, the caller's loop goes on to the next host.
	 * Without an APN, the 3009 or 3010 from the direct attempt stands.
	 */
	private void doPostSync(String host, String url, Map<String, String> headers, byte[] reqb, Result result) {
		/** direct */
		doPost4Result(null, host, url, headers, reqb, result);
		if (3009 == result.getRcode() || 3010 == result.getRcode()) { // ConnectException(3009), SocketTimeoutException(3010)
			/** proxy */
			APNEntry apn = apnm.getAPN();
			if (null != apn) {
				doPost4Result(apn, host, url, headers, reqb, result);
			}
		}
	}

	/**
	 * Same direct-then-proxy rule as doPostSync, applied to the HTTPS exchange.
	 */
	private void doHttpsPostSync(String host, String url, Map<String, String> headers, byte[] reqb, Result result) {
		/** direct */
		doHttpsPost4Result(null, host, url, headers, reqb, result);
		if (3009 == result.getRcode() || 3010 == result.getRcode()) { // ConnectException(3009), SocketTimeoutException(3010)
			/** proxy */
			APNEntry apn = apnm.getAPN();
			if (null != apn) {
				doHttpsPost4Result(apn, host, url, headers, reqb, result);
			}
		}
	}

	/**
	 * Same direct-then-proxy rule as doPostSync, applied to GET.
	 */
	private void doGetSync(String host, String url, Map<String, String> headers, Result result) {
		/** direct */
		doGet4Result(null, host, url, headers, result);
		if (3009 == result.getRcode() || 3010 == result.getRcode()) { // ConnectException(3009), SocketTimeoutException(3010)
			/** proxy */
			APNEntry apn = apnm.getAPN();
			if (null != apn) {
				doGet4Result(apn, host, url, headers, result);
			}
		}
	}

	/**
	 * A non-null apn selects the cached proxy client and also turns on gzip decoding of the reply.
	 * Every outcome ends up as a code written into result by the finally block.
	 */
	private void doHttpsPost4Result(APNEntry apn, String hostname, String url, Map<String, String> headers, byte[] reqb,
			Result result) {
		HttpPost httpPost = null;
		HttpHost host = null;
		HttpResponse response = null;
		long respMillis = 0L;
		long recvMillis = 0L;
		long start = 0L;
		int rcode = 1;
		byte[] resb = null;
		StatusLine statusLine = null;
		boolean flag4CustomProxy = false;

		HttpClient httpsClient = null;
		if (null != apn) { // proxy
			flag4CustomProxy = true;
			httpsClient = getProxyHttpsClient(apn);
		} else { // direct
			flag4CustomProxy = false;
			httpsClient = getDefaultHttpsClient();
		}
		try {
			// The target is fixed at port 443 over https, and url supplies the request path sent
			// to that host.
			host = new HttpHost(hostname, 443, "https");
			httpPost = new HttpPost(url);
			httpPost.setHeaders(map2Header(headers));
			if (null != reqb) {
				ByteArrayEntity entity = new ByteArrayEntity(reqb);
				httpPost.setEntity(entity);
			}

			// respMillis covers the call up to the response headers; start is reset afterwards so
			// that recvMillis covers only the body read. A failure before this line leaves start
			// at 0, so the logged millis is the raw clock value.
			start = System.currentTimeMillis();
			response = httpsClient.execute(host, httpPost);
			respMillis = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			/** check response */
			statusLine = response.getStatusLine();
			rcode = statusLine.getStatusCode();
			// Only 2xx counts as success; any 1xx, 3xx, 4xx or 5xx status that reaches here takes
			// the error branch.
			if (rcode < 300 && rcode >= 200) { // success
				HttpEntity res = response.getEntity();
				if (res != null) {
					// Gzip is decoded only on the proxy route; direct replies are returned as
					// received. decompress returns null when decoding fails, so resb can be null
					// while rcode is 0.
					if (flag4CustomProxy && isCompressed(res)) {
						D("[host:" + hostname + "][url:" + url + "] decompress response compressed by proxy server");
						resb = decompress(EntityUtils.toByteArray(res));
					} else {
						resb = EntityUtils.toByteArray(res);
					}
					recvMillis = System.currentTimeMillis() - start;
					rcode = 0;
					I("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis
							+ "][rcode:" + rcode + "] do post ok(" + statusLine + ")");
				} else { // empty response
					rcode = 3003;
					logE("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis
							+ "][rcode:" + rcode + "] do post error(empty reponse)\n" + statusLine + '\n' + responseHeader(response));
				}
			} else { // failed error code(3100)
				// Example: a 404 reply gives 3100 + 404 = 3504. Because GET uses 3000, GET 404 and
				// POST 304 both come out as 3404.
				rcode = 3100 + rcode;
				logE("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:"
						+ rcode + "] do post error(error code)\n" + statusLine + '\n' + responseHeader(response));
				EntityUtils.consume(response.getEntity()); // 读完错误响应体，释放连接
			}
		} catch (ConnectException e) {
			long cost = System.currentTimeMillis() - start;
			// 3009, like 3010, makes doHttpsPostSync retry through the APN proxy.
			rcode = 3009;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(ConnectException)", e);
		} catch (SocketTimeoutException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3010;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(SocketTimeoutException)", e);
		} catch (UnknownHostException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3007;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(UnknownHostException)", e);
		} catch (ClientProtocolException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3004;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(ClientProtocolException)", e);
		} catch (IOException e) {
			long cost = System.currentTimeMillis() - start;
			// A reset is recognised only by the "ECONNRESET" text in the message. 3008 sends the
			// host loop on to the next host, while 3005 ends it.
			if (TextUtils.contains(e.getMessage(), "ECONNRESET")) {
				rcode = 3008;
			} else {
				rcode = 3005;
			}
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(IOException)", e);
		} catch (Exception e) {
			long cost = System.currentTimeMillis() - start;
			// 2 covers runtime failures such as a null headers map rejected in map2Header.
			rcode = 2;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(Exception)", e);
		} catch (Throwable e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 2;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(Throwable)", e);
		} finally {
			// Writing both fields here makes every exit overwrite what a previous attempt left in
			// the same Result.
			result.setRcode(rcode);
			result.setResb(resb);
		}
	}

	/**
	 * Same flow and codes as doHttpsPost4Result, but the target host is built from the name alone
	 * for plain HTTP.
	 */
	private void doPost4Result(APNEntry apn, String hostname, String url, Map<String, String> headers, byte[] reqb, Result result) {
		HttpPost httpPost = null;
		HttpHost host = null;
		HttpResponse response = null;
		long respMillis = 0L;
		long recvMillis = 0L;
		long start = 0L;
		int rcode = 1;
		byte[] resb = null;
		StatusLine statusLine = null;
		boolean flag4CustomProxy = false;

		HttpClient httpClient = null;
		if (null != apn) { // proxy
			flag4CustomProxy = true;
			httpClient = getProxyHttpClient(apn);
		} else { // direct
			flag4CustomProxy = false;
			httpClient = getDefaultHttpClient();
		}
		try {
			// With no port given, the registered http scheme's default port 80 is used.
			host = new HttpHost(hostname);
			httpPost = new HttpPost(url);
			httpPost.setHeaders(map2Header(headers));
			if (null != reqb) {
				ByteArrayEntity entity = new ByteArrayEntity(reqb);
				httpPost.setEntity(entity);
			}

			start = System.currentTimeMillis();
			response = httpClient.execute(host, httpPost);
			respMillis = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			/** check response */
			statusLine = response.getStatusLine();
			rcode = statusLine.getStatusCode();
			if (rcode < 300 && rcode >= 200) { // success
				HttpEntity res = response.getEntity();
				if (res != null) {
					if (flag4CustomProxy && isCompressed(res)) {
						D("[host:" + hostname + "][url:" + url + "] decompress response compressed by proxy server");
						resb = decompress(EntityUtils.toByteArray(res));
					} else {
						resb = EntityUtils.toByteArray(res);
					}
					recvMillis = System.currentTimeMillis() - start;
					rcode = 0;
					I("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis
							+ "][rcode:" + rcode + "] do post ok(" + statusLine + ")");
				} else { // empty response
					rcode = 3003;
					logE("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis
							+ "][rcode:" + rcode + "] do post error(empty reponse)\n" + statusLine + '\n' + responseHeader(response));
				}
			} else { // failed error code(3100)
				rcode = 3100 + rcode;
				logE("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:"
						+ rcode + "] do post error(error code)\n" + statusLine + '\n' + responseHeader(response));
				EntityUtils.consume(response.getEntity()); // 读完错误响应体，释放连接
			}
		} catch (ConnectException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3009;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(ConnectException)", e);
		} catch (SocketTimeoutException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3010;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(SocketTimeoutException)", e);
		} catch (UnknownHostException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3007;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(UnknownHostException)", e);
		} catch (ClientProtocolException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3004;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(ClientProtocolException)", e);
		} catch (IOException e) {
			long cost = System.currentTimeMillis() - start;
			if (TextUtils.contains(e.getMessage(), "ECONNRESET")) {
				rcode = 3008;
			} else {
				rcode = 3005;
			}
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(IOException)", e);
		} catch (Exception e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 2;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(Exception)", e);
		} catch (Throwable e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 2;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do post failed(Throwable)", e);
		} finally {
			result.setRcode(rcode);
			result.setResb(resb);
		}
	}

	/**
	 * rcode starts at 3000 rather than 1, but every path through the method assigns it before the
	 * finally block stores it.
	 */
	private void doGet4Result(APNEntry apn, String hostname, String url, Map<String, String> headers, Result result) {
		HttpGet httpGet = null;
		HttpHost host = null;
		HttpResponse response = null;
		long respMillis = 0L;
		long recvMillis = 0L;
		long start = 0L;
		int rcode = 3000;
		byte[] resb = null;
		StatusLine statusLine = null;
		boolean flag4CustomProxy = false;

		HttpClient httpClient = null;
		if (null != apn) { // proxy
			flag4CustomProxy = true;
			httpClient = getProxyHttpClient(apn);
		} else { // direct
			flag4CustomProxy = false;
			httpClient = getDefaultHttpClient();
		}
		try {
			host = new HttpHost(hostname);
			httpGet = new HttpGet(url);
			httpGet.setHeaders(map2Header(headers));

			start = System.currentTimeMillis();
			response = httpClient.execute(host, httpGet);
			respMillis = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			/** check response */
			statusLine = response.getStatusLine();
			rcode = statusLine.getStatusCode();
			if (rcode < 300 && rcode >= 200) { // success
				HttpEntity res = response.getEntity();
				if (res != null) {
					if (flag4CustomProxy && isCompressed(res)) {
						D("[host:" + hostname + "][url:" + url + "] decompress response compressed by proxy server");
						resb = decompress(EntityUtils.toByteArray(res));
					} else {
						resb = EntityUtils.toByteArray(res);
					}
					recvMillis = System.currentTimeMillis() - start;
					rcode = 0;
					I("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis
							+ "][rcode:" + rcode + "] do get ok(" + statusLine + ")");
				} else { // empty response
					rcode = 3003;
					logE("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis
							+ "][rcode:" + rcode + "] do get error(empty reponse)\n" + statusLine + '\n' + responseHeader(response));
				}
			} else { // failed error code(3000)
				// Example: a 404 reply gives 3000 + 404 = 3404.
				rcode = 3000 + rcode;
				logE("[host:" + hostname + "][url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:"
						+ rcode + "] do get error(error code)\n" + statusLine + '\n' + responseHeader(response));
				EntityUtils.consume(response.getEntity()); // 读完错误响应体，释放连接
			}
		} catch (ConnectException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3009;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do get failed(ConnectException)", e);
		} catch (SocketTimeoutException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3010;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do get failed(SocketTimeoutException)", e);
		} catch (UnknownHostException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3007;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do get failed(UnknownHostException)", e);
		} catch (ClientProtocolException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3004;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do get failed(ClientProtocolException)", e);
		} catch (IOException e) {
			long cost = System.currentTimeMillis() - start;
			if (TextUtils.contains(e.getMessage(), "ECONNRESET")) {
				rcode = 3008;
			} else {
				rcode = 3005;
			}
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do get failed(IOException)", e);
		} catch (Exception e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 2;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do get failed(Exception)", e);
		} catch (Throwable e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 2;
			logE("[host:" + hostname + "][url:" + url + "][millis:" + cost + "] do get failed(Throwable)", e);
		} finally {
			result.setRcode(rcode);
			result.setResb(resb);
		}
	}

	/**
	 * Buffers the whole body in memory and hands the listener the rcode together with everything
	 * read so far, so a failure partway through still delivers a partial body.
	 */
	private boolean doDownload(String url, OnDownloadListener listener, OnTransListener transListener) {
		HttpGet httpGet = null;
		HttpResponse response = null;
		long respMillis = 0L;
		long recvMillis = 0L;
		long start = 0L;
		int rcode = 3000;
		StatusLine statusLine = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int num = 0;
		long total = 0L;
		long transferred = 0L;
		try {
			httpGet = new HttpGet(url);

			start = System.currentTimeMillis();
			// The target host comes from url itself, so it has to be an absolute URL; there is no
			// fallback from proxy to direct.
			response = getHttpClient().execute(httpGet);
			respMillis = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			/** check response */
			statusLine = response.getStatusLine();
			rcode = statusLine.getStatusCode();
			if (rcode < 300 && rcode >= 200) { // success
				HttpEntity res = response.getEntity();
				if (res != null) {
					// getContentLength is negative when the length is unknown, so transListener
					// can receive a negative total.
					total = res.getContentLength();
					InputStream is = res.getContent();
					try {
						// Example: a 10000-byte body read in full 4096-byte chunks reports 4096,
						// 8192 and then 10000 as transferred.
						while (-1 != (num = is.read(buffer))) {
							baos.write(buffer, 0, num);
							transferred += num;
							if (null != transListener) {
								transListener.onTransfer(transferred, total);
							}
						}
					} finally {
						is.close(); // 读失败时也关闭响应流，释放连接
					}
					recvMillis = System.currentTimeMillis() - start;
					rcode = 0;
					I("[url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:" + rcode
							+ "] do download ok(" + statusLine + ")");
				} else { // empty response
					rcode = 3003;
					logE("[url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:" + rcode
							+ "] do download error(empty reponse)\n" + statusLine + '\n' + responseHeader(response));
				}
			} else { // failed error code(3000)
				rcode = 3000 + rcode;
				logE("[url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:" + rcode
						+ "] do download error(error code)\n" + statusLine + '\n' + responseHeader(response));
				EntityUtils.consume(response.getEntity()); // 读完错误响应体，释放连接
			}
		} catch (UnknownHostException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3007;
			logE("[url:" + url + "][millis:" + cost + "] do download failed(UnknownHostException)", e);
			return true;
		} catch (ClientProtocolException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3004;
			logE("[url:" + url + "][millis:" + cost + "] do download failed(ClientProtocolException)", e);
			return true;
		} catch (IOException e) {
			long cost = System.currentTimeMillis() - start;
			if (TextUtils.contains(e.getMessage(), "ECONNRESET")) {
				rcode = 3008;
			} else {
				rcode = 3005;
			}
			logE("[url:" + url + "][millis:" + cost + "] do download failed(IOException)", e);
			return true;
		} catch (Exception e) {
			long cost = System.currentTimeMillis() - start;
			logE("[url:" + url + "][millis:" + cost + "] do download failed(Exception)", e);
			return true;
		} catch (Throwable e) {
			long cost = System.currentTimeMillis() - start;
			logE("[url:" + url + "][millis:" + cost + "] do download failed(Throwable)", e);
			return true;
		} finally {
			if (null != listener) {
				// toByteArray returns an empty array, not null, when nothing was read.
				listener.onDownload(rcode, baos.toByteArray());
			}
		}

		return true;
	}

	/**
	 * Runs the same GET-and-read flow as doDownload and reports progress the same way; the bytes
	 * collected in baos are not passed on, since the listener receives only rcode.
	 */
	private boolean doUpload(String url, OnUploadListener listener, OnTransListener transListener) {
		HttpGet httpGet = null;
		HttpResponse response = null;
		long respMillis = 0L;
		long recvMillis = 0L;
		long start = 0L;
		int rcode = 3000;
		StatusLine statusLine = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int num = 0;
		long total = 0L;
		long transferred = 0L;
		try {
			httpGet = new HttpGet(url);

			start = System.currentTimeMillis();
			response = getHttpClient().execute(httpGet);
			respMillis = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			/** check response */
			statusLine = response.getStatusLine();
			rcode = statusLine.getStatusCode();
			if (rcode < 300 && rcode >= 200) { // success
				HttpEntity res = response.getEntity();
				if (res != null) {
					total = res.getContentLength();
					InputStream is = res.getContent();
					try {
						while (-1 != (num = is.read(buffer))) {
							baos.write(buffer, 0, num);
							transferred += num;
							if (null != transListener) {
								transListener.onTransfer(transferred, total);
							}
						}
					} finally {
						is.close(); // 读失败时也关闭响应流，释放连接
					}
					recvMillis = System.currentTimeMillis() - start;
					rcode = 0;
					I("[url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:" + rcode
							+ "] do upload ok(" + statusLine + ")");
				} else { // empty response
					rcode = 3003;
					logE("[url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:" + rcode
							+ "] do upload error(empty reponse)\n" + statusLine + '\n' + responseHeader(response));
				}
			} else { // failed error code(3000)
				rcode = 3000 + rcode;
				logE("[url:" + url + "][respMillis:" + respMillis + "][recvMillis:" + recvMillis + "][rcode:" + rcode
						+ "] do upload error(error code)\n" + statusLine + '\n' + responseHeader(response));
				EntityUtils.consume(response.getEntity()); // 读完错误响应体，释放连接
			}
		} catch (UnknownHostException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3007;
			logE("[url:" + url + "][millis:" + cost + "] do upload failed(UnknownHostException)", e);
			return true;
		} catch (ClientProtocolException e) {
			long cost = System.currentTimeMillis() - start;
			rcode = 3004;
			logE("[url:" + url + "][millis:" + cost + "] do upload failed(ClientProtocolException)", e);
			return true;
		} catch (IOException e) {
			long cost = System.currentTimeMillis() - start;
			if (TextUtils.contains(e.getMessage(), "ECONNRESET")) {
				rcode = 3008;
			} else {
				rcode = 3005;
			}
			logE("[url:" + url + "][millis:" + cost + "] do upload failed(IOException)", e);
			return true;
		} catch (Exception e) {
			long cost = System.currentTimeMillis() - start;
			logE("[url:" + url + "][millis:" + cost + "] do upload failed(Exception)", e);
			return true;
		} catch (Throwable e) {
			long cost = System.currentTimeMillis() - start;
			logE("[url:" + url + "][millis:" + cost + "] do upload failed(Throwable)", e);
			return true;
		} finally {
			if (null != listener) {
				listener.onUpload(rcode);
			}
		}
		return true;
	}

	/**
	 * Joins all headers with newlines and no trailing newline, for error logs. Two headers "A: 1"
	 * and "B: 2" give "A: 1\nB: 2", and no headers give "".
	 */
	public String responseHeader(HttpResponse response) {
		StringBuffer sb = new StringBuffer();
		boolean flag = true;
		Header[] respHeaders = response.getAllHeaders();
		for (Header respHeader : respHeaders) {
			if (flag) {
				flag = false;
			} else {
				sb.append('\n');
			}
			sb.append(respHeader);
		}
		return sb.toString();
	}

	/**
	 * Matches "gzip" anywhere in the Content-Encoding value, ignoring case, so "x-gzip" counts
	 * too; a missing or empty header means not compressed.
	 */
	private boolean isCompressed(HttpEntity respEntity) {
		Header respHeader = respEntity.getContentEncoding();
		if (null != respHeader) {
			String encoding = respHeader.getValue();
			if (!TextUtils.isEmpty(encoding) && encoding.toLowerCase(Locale.getDefault()).contains("gzip")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any exception during decoding is logged and swallowed, so callers receive null instead of an
	 * exception.
	 */
	private byte[] decompress(byte[] zip) {
		byte[] ungzip = null;
		try {
			ungzip = ZipUtils.ungz(zip);
		} catch (Exception e) {
			logE("ungzip failed(Exception)", e);
		}
		return ungzip;
	}

	/**
	 * Prefers the proxy client whenever an APN is present, unlike the request paths, which go
	 * direct first.
	 */
	private HttpClient getHttpClient() {
		APNEntry apn = apnm.getAPN();
		if (null != apn) {
			return getProxyHttpClient(apn);
		}
		return getDefaultHttpClient();
	}

	/**
	 * Header order follows the map's iteration order. A null map throws at size() and is caught by
	 * the callers' Exception branch as rcode 2.
	 */
	private Header[] map2Header(Map<String, String> headerMap) {
		int num = 0;
		Header[] headers = new Header[headerMap.size()];
		Set<Entry<String, String>> entrySet = headerMap.entrySet();
		for (Entry<String, String> entry : entrySet) {
			headers[num++] = new BasicHeader(entry.getKey(), entry.getValue());
		}
		return headers;
	}

	public void D(String msg) {
		if (logEnabled) {
			LogUtil.d(TAG, msg);
		}
	}

	public void I(String msg) {
		if (logEnabled) {
			LogUtil.i(TAG, msg);
		}
	}

	public void logE(String msg) {
		if (logEnabled) {
			LogUtil.e(TAG, msg);
		}
	}

	public void logE(String msg, Throwable t) {
		if (logEnabled) {
			LogUtil.e(TAG, msg, t);
		}
	}

	/**
	 * Called synchronously on the caller's thread, once for each post, httpspost, get or upload
	 * call.
	 */
	public interface OnRequestListener {
		void onRequest(int rcode, byte[] resb);
	}

	public interface OnDownloadListener {
		void onDownload(int rcode, byte[] data);
	}

	public interface OnUploadListener {
		void onUpload(int rcode);
	}

	/**
	 * transferred is cumulative across reads; total is the entity's declared length.
	 */
	public interface OnTransListener {
		void onTransfer(long transferred, long total);
	}

	/**
	 * Wraps sockets from its own TLS context instead of the superclass's, and verifies the host
	 * name on layered sockets.
	 */
	private static class CoolYunSSLSocketFactory extends SSLSocketFactory {
		/**
		 * The field initialiser runs after super(truststore) returns, so sslContext exists before
		 * the constructor body calls init.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public CoolYunSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			// use the platform's default trust managers
			sslContext.init(null, null, null);
		}

		/**
		 * Layers TLS over an already connected socket, such as one opened to a proxy. verify
		 * throws an IOException when the certificate does not match host, so a mismatched socket
		 * is never returned.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
					autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		/**
		 * Returns an unconnected socket; no host name check happens on this path.
		 */
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
