/*
 * Lazily builds one shared HttpClient under the class lock on the first getHttpClient call, with
 * HTTP/1.1, UTF-8 content charset and a pooling connection manager. Every later call returns that
 * same instance.
 */
package com.garderex.PenPen.utils;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 全应用共用一个线程安全的 HttpClient（连接池），各线程都可以用
 */
public class CustomerHttpClient {

	private static HttpClient customerHttpClient;

	public static synchronized HttpClient getHttpClient() {
		if (customerHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// 短信接口只用 https（校验证书和主机名）
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only the https scheme on port 443 is registered, so requests through this client
			// must use https.
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			customerHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager(schemeRegistry), params);
		}
		return customerHttpClient;
	}
}
