/*
 * Sends signed HTTP requests to one configurable base URL, parses each JSON reply and hands the
 * outcome to a subclass through onSuccess or onFailure. Every instance shares one static client,
 * built once when the class loads, with 10 second timeouts and an https scheme that trusts only a
 * bundled certificate. Cookies are kept in the Android CookieManager under the base URL, so all
 * requests share one session. setClientKey must be called before a request runs, because
 * getRequest builds its HMAC key from that static value. In run, the request is built and signed,
 * executed and status-checked. The reply's cookie is stored, and its "code" field picks the
 * callback, while local failures map to fixed negative codes.
 */
package com.ixberel.api;

import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

//----------------------------------------------------------
//Base Class for implementing different http communication classes
//----------------------------------------------------------
abstract class HttpRequest implements Runnable{
    //*****************************
    //** 定义
    //*****************************
    public enum RESULT_TYPE {
        JSONObject,
        JSONArray,
        INT,
        BOOL,
        DOUBLE,
        STRING;
    }
    
    //*****************************
    //** 呼叫类型
    //*****************************
    private static HttpClient _httpclient = createHttpClient();
	/**
	 * Prefix for every request path and the key under which cookies are read and stored, so
	 * changing it also changes which cookies get sent.
	 */
	private static String kBaseURL = "https://api.ixberel.com";
	
    //*****************************
    //** 成员
    //*****************************
	private static String _clientKey = null;
    /**
     * Path appended to kBaseURL, which also starts the text that the HMAC signs.
     */
    private String _url;
    private boolean _post;
    private JSONObject _jsonParams;
    /**
     * Maps multipart part names to file paths; a non-empty map turns a POST into a multipart
     * upload.
     */
    private JSONObject _fileDic;
    /**
     * When false, getRequest wipes every stored cookie before sending.
     */
    private boolean _useCookie;

    //*****************************
    //** 建构函式
    //*****************************
    public HttpRequest(String url, boolean post, JSONObject jsonParams, JSONObject fileDic, boolean useCookie) {
        this._url = url;
        this._post = post;
        this._jsonParams = jsonParams;
        this._fileDic = fileDic;
        this._useCookie = useCookie;
    }

    /**
     * Leaves _fileDic null, so a POST from this constructor always goes out as a plain JSON body.
     */
    public HttpRequest(String url, boolean post, JSONObject jsonParams, boolean useCookie) {
        this._url = url;
        this._post = post;
        this._jsonParams = jsonParams;
        this._useCookie = useCookie;
    }
    
    /**
     * Same as above, with cookies always on.
     */
    public HttpRequest(String url, boolean post, JSONObject jsonParams) {
        this._url = url;
        this._post = post;
        this._jsonParams = jsonParams;
        this._useCookie = true;
    }
    
    //*****************************
    //** 设定请求的网址(测试用)
    //*****************************
    public static void setTestMode(String baseUrl){
        // Only the base URL changes; the shared client and its pinned https scheme stay as they
        // are, and cookies saved under the old URL are no longer read.
        kBaseURL = baseUrl;
    }
    
    //*****************************
    //** 设定ClientKey
    //*****************************
    public static void setClientKey(String clientKey){
    	// Static, so one key signs the requests of every instance on every thread.
    	_clientKey = clientKey;
    }

    //*****************************
    //** 重设 COOKIE
    //* COOKIE是以分号和空白连结
    //*****************************
    public static String getSessionCookie() {
        
        // CookieManager returns the stored cookies for kBaseURL joined by semicolon and space, or
        // null when none are stored.
        return CookieManager.getInstance().getCookie(kBaseURL);
    }
    
    public static void setSessionCookie(String sessionString) {        
        // Stores the raw Set-Cookie text under kBaseURL, and sync flushes it so later reads in
        // getRequest see it.
        CookieManager.getInstance().setCookie(kBaseURL, sessionString);
         CookieSyncManager.getInstance().sync();
    }
    
    public static void clearCookie() {
    	
        // The check guards the case where createHttpClient returned null; the client's own cookie
        // store is kept apart from CookieManager, so both are cleared.
        if (_httpclient != null)
            ((DefaultHttpClient)_httpclient).getCookieStore().clear();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    	
    }
    
    public static String getRequestBaseUrl() {
        return kBaseURL;
    }
    
    private static Certificate createCertificate(String data) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
    	// Input is Base64 text. Utility decrypts the decoded bytes with DESede, and the plaintext
    	// bytes are parsed as one X.509 certificate, with any failure thrown to createHttpClient.
    	data = new String(Utility.decryptData(Base64.decode(data, Base64.DEFAULT), "DESede"));
        
    	InputStream crtInput = new ByteArrayInputStream(data.getBytes());
        
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificate(crtInput);
    }

    //*****************************
    //** 产生HttpClient物件
    //*****************************
    private static HttpClient createHttpClient() {
        //设定相关参数
        BasicHttpParams params = new BasicHttpParams();
        // Both values are milliseconds; a read that stalls past 10 s reaches run as
        // SocketTimeoutException and is reported as -808.
        HttpConnectionParams.setConnectionTimeout(params, 10000); // 連線timeout
        HttpConnectionParams.setSoTimeout(params, 10000); // Read timeout

        //设定http & https Scheme
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme( "http", PlainSocketFactory.getSocketFactory(), 80 ));

		//use factory default
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443 ));
        
        //use my factory
        try {
        	
            // Any failure here or in the factory makes createHttpClient return null, and each
            // later run then hits a NullPointerException in execute, which is reported as -999.
            Certificate[] certificate = {createCertificate("X6C23cpwGWrIcA1eDVcsx6/MxV+42FzLmfDHZoKh8acpIySQG7+d203eVbK77hT1103p3GdSMA9BkoDB1rJXJNdivztslK4g5V+puiGFIHp+TnHQi+QCjXxHwqd5Ekn+IW6zwXgS8ITb9s/fJlgEtIqgK+WbeqXfVyzMKH4gS1SjNzrVTQjWVjtHUGBZBtZM+LOAOgYKWj1SBiJTEP7GWnu9LZD8eH/4Duc20UzUilYqfIxhvw9vRUzBsncuBy0h/CBrHqVZqddOOM7seroKkzIvwyjnDYC6lmWcSEaxMICHwX5d9Kwm51TC+gOICw2HHRr0+dflBfHu3KTYiyJqHNGEReQsDRll+h+Pc9/TB/emH3nheMdxjlPIVXL1Qx8iKOOyDfuRp43ASBeeCmL6fVP7avXvnzGg1YuKB136cbq0C1f54cdjOJRVOs4ei4GUj8QMLK+yCin+aPEGkJ+VOu4dkceJf4CIRU0ft2VC7Cd802Et6VaKTSrH2fWnfZjxBRwyG9ppyuhkAw2lzhymrYD/K/Pkv9LTF9X6JAGA+HWXTjcdMVeRnF1rUzBn2taK5+t1SXER8DwLr5QX2PknF7LTwfqeChLe7fkT2JB144JAxV4fc1hZRd+O2N9332ypWp+UjFS0OJbUiuUtScLjL1zm7XL7h33q3L+TzMuNltJqbSVEpLGEuAPdMAlFsTZh33LB7/FHlm9sZT+DUre40hvOO7EKIGO88FUG3iFNgcW4Z4ppHI8GQd5+lr5ZtQU9p4RsVWV3+O1ufTPXkVDkbPq7D/XAulk/cwU55Ess+6uD1+ISrxZmJ9JhtwTkxM5xG4LFdC1cLagpjANFA45F947LorAbDeSCs4kQmtPQpiXdN+6za0I6vUO66rrpIzpZlqCSvISwQXpMF2T+Zdhs4SrPz2GZiddGPXf3XjO+V73cVJPLVU2yja046BfHAhzhnwQqRgGVmyRvyLEln8oU70tPm9M5k0EeZntQxLcTEgerLdrv3ebRcJuWa6bCoEZFXEcqoJs22GgDpcKSQPHEKWmFZ69iV13uSNZPqv0UNQXpREqPalT5GU2jvHRhXAPYLtiC1vgtf9JJgKTbtyKlV18MRxXpnbYueUxVtqMx3nVC52VNNYy7wE2jvHRhXAPYLtiC1vgtf9JpmfzcCk1YL6yPkO2lfBpPpd4T7PJkovx4DStxOqWa9cf6HXuoHjPUIW6zwXgS8ITb9s/fJlgEtIqgK+WbeqXf76R8xjgZuCHGzuxwGKAfY5Qk4bTMTqyZTjJYdJGdRuSZo1mr9GpLfHu9LZD8eH/4Duc20UzUilYqfIxhvw9vRVdf0FfDuJudm1c6XILGDohkN1BvzrA08tVy8QVSWgB/a+Vs6o/AKs51VtMhiwTZNQkmdw3y6mIJzwuFa6oL3KAyvBf8oi71EwJ2oKfs7/acyBQ7lQVtHc0unT/VADd+wng9hQJQR65TIrGbcgEfO9+MEqg4f0rPJoeD/KrZF4gsf5IMUsPWMneKX4Awt6EBQ2ixjnKu3tk4mmee8U46xUpN1a37hLa2naRDAcmpfsJTR4w9HntEMwcwSkfHYcYNZyDcENBw+6HSQmPQz7f5HyvO1z0BDI9B7OQIfZKphqJzWtgNbkkexXMV/rVPV7OjHT5lev3JSP/DFJ4wqCKof3KDJwADx8PSVCL3kwk9/O5ChrNZSe6HhtzstAyf8MqOTKe/XkgwF4S00jYRsOkYUSCRrqLLCB/s2klL7LsFKwvR1M8A4EGxqwW5xbHDo9sxl/yCOlTcL7A1m9hgsfUtobV2r7DU7Cm0ZyI2E80YNjWfGHYN5uMwsIaOlNpqWBRra28OPdXjVyNNvfAKdPa6mb7I2rOvE9QmCMR4uD9GcoVGEGQNKqpCnZ1W1MEJ582Aqzw4+PGljvEOC4HY9OZWc+5hy5H9ZXtr0A=="),};
            // SchemeRegistry keys schemes by name, so this registration replaces the default https
            // entry above and https connections use the bundled certificate for trust.
            schReg.register(new Scheme("https", new MySSLSocketFactory(certificate), 443)); 
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
		}
        
        //使用執行緒安全的連接管理員來建立HttpClient
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schReg);
        
        // The thread-safe manager pools connections so that runnables on many threads can share
        // this one static client.
        return new DefaultHttpClient(cm, params);
    }

    //*****************************
    //** 建立Http请求
    //*****************************
    private HttpUriRequest getRequest() throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        HttpUriRequest uriRequest;
        // Stays empty for a GET, so a GET is signed over its path alone.
        String jsonF = "";
        
        if(this._post) {
            HttpPost request = new HttpPost(kBaseURL + this._url);
            HttpEntity entity;
            
            // Add post json parameters
            if(this._jsonParams != null){
            	jsonF = this._jsonParams.toString();
            }else {
            	jsonF = "";
            }

            // A non-empty file map switches to multipart: one part per file, plus a "json" part
            // that carries the parameters.
            if (this._fileDic != null && this._fileDic.length() > 0) {
                entity = new MultipartEntity();

                //add files
                Iterator<String> iter = this._fileDic.keys();
                while(iter.hasNext()){
                    String fName = iter.next();
                    File file = new File(this._fileDic.optString(fName, ""));
                    // Every file is sent as image/jpeg, whatever its content.
                    ContentBody fileBody = new FileBody(file, "image/jpeg");
                    ((MultipartEntity) entity).addPart(fName, fileBody);
                }

                // This part uses the platform default charset, while the plain body below is
                // UTF-8.
                ContentBody stringBody = new StringBody(jsonF, "application/json", Charset.defaultCharset());
                ((MultipartEntity) entity).addPart("json", stringBody);
            }else{
                // A null parameter object sends an empty body, which is still signed as the empty
                // string.
                entity = new StringEntity(jsonF, "UTF-8");
                
                request.addHeader("content-type", "application/json");
            }

            request.setEntity(entity);
            uriRequest = request;
        }else {
        	uriRequest = new HttpGet(kBaseURL + this._url);
        }
        
        String hmacType = "HmacMD5";
        Mac hmac;
        SecretKeySpec key;

        key = new SecretKeySpec( Utility.stringToByteArray( _clientKey ), hmacType );
        hmac = Mac.getInstance(hmacType);
        hmac.init(key);
        
        // Covers the path and the exact JSON text sent. For example, path /user/login with body
        // {"a":1} signs "/user/login{"a":1}", and neither the base URL nor uploaded files are
        // covered.
        String code = this._url + jsonF;
        byte secureId[] = hmac.doFinal(  Utility.stringToByteArray(code) );
        
        StringBuffer hash = new StringBuffer();
        // Hex-encodes each byte in lowercase, padding values below 16 with a zero, so 0x0A becomes
        // "0a". The 16-byte MD5 MAC gives 32 characters.
        for (int j = 0; j < secureId.length; j++) {
          String hex = Integer.toHexString(0xFF & secureId[j]);
          if (hex.length() == 1){
            hash.append('0');
          }
          hash.append(hex);
        }
        
        uriRequest.setHeader("HMAC-MD5", hash.toString());
        
        // Clearing is global, so later cookie-using requests also start with no session.
        if(!this._useCookie) {
            clearCookie();
        }else {

        	// Sync first so that a cookie just stored by another request is visible to getCookie.
        	CookieSyncManager.getInstance().sync();
            CookieManager cookieManager = CookieManager.getInstance();
        	String cookieSet = cookieManager.getCookie(kBaseURL);
        	// No Cookie header before a session cookie is stored for kBaseURL.
        	if (cookieSet != null) {
        		cookieSet += "; HttpOnly; Path=/";
        		uriRequest.setHeader("Cookie", cookieSet);
        	}
        }
        
        return uriRequest;
    }
    
    //*****************************
    //** 将回传结果解析成JSONObject
    //*****************************
    private JSONObject getResponseAsJsonObject(HttpResponse response) throws IllegalStateException, IOException, JSONException {
		// Only the first Set-Cookie header with non-empty elements is kept. Its elements are
		// joined with no separator, stored in CookieManager and also passed to Pati when an
		// instance exists.
		Header[] headers = response.getHeaders("Set-Cookie");
		
		// save cookie
		
		for (Header header : headers) {
			String sessionString = "";
			HeaderElement[] helms = header.getElements();
			
			for (HeaderElement helm : helms) {
				sessionString += helm.toString();
			}
			
			if(sessionString.equals("")) {
				continue;
			}
			
			HttpRequest.setSessionCookie(sessionString);
			
			if(Pati.getInstance() != null){
				Pati.getInstance().saveSessionCookie(sessionString);
			}
			
			break;
			
		}
    	
    	// Uses the platform default charset and rejoins lines with newlines; a body that is not
    	// one JSON object throws JSONException, which run reports as -800.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    	String line;
    	StringBuilder builder = new StringBuilder();
    	while((line = reader.readLine()) != null){
            builder.append(line + "\n");
    	}
    	
    	return new JSONObject(builder.toString());
    }

       
    //*****************************
    //# HttPRequest 子类必须实现此方法
    //*****************************
    public abstract void onSuccess(JSONObject json);
    /**
     * code is negative: either a local code from run (-800 to -808, or -999) or the server's own
     * negative code. fullJson is the server's "result" object and is null for every local failure.
     */
    public abstract void onFailure(int code, String error, JSONObject fullJson);

    //*****************************
    //# 执行Runnable
    //*****************************
    public void run() {

        HttpResponse response = null;
        JSONObject jObj;
        int code;
        
        try {
        	
        	// getRequest runs inside the try, so signing and encoding errors reach the same catch
        	// list as network errors.
        	response = _httpclient.execute(getRequest());
        	
        	if(response == null)
        		throw new HttpRequestFailException("http response is null");
      
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, is reported as -804. The body
            // is only consumed, so that the pooled connection is released.
            if (statusCode != 200) {
                EntityUtils.consumeQuietly(response.getEntity());
                throw new HttpRequestFailException("http status code error : " + String.valueOf(statusCode));
            }
            
        	jObj = getResponseAsJsonObject(response);
        	// getInt throws JSONException when "code" is absent or cannot be read as an int,
        	// giving -800.
        	code = jObj.getInt("code");
        }catch (JSONException e){
            onFailure(-800, e.getMessage(), null);
            return;
            
        }catch (SocketTimeoutException e) {
         	// This catch must stay ahead of IOException, its superclass, or timeouts would be
         	// reported as -801.
         	onFailure(-808, "socket timeout", null);
         	return;
        	
        }
        catch (IOException e) {
        	
        	String message = e.getMessage();
        	
        	// Any IOException whose message contains "certificate" gives -807; any other,
        	// including one with a null message, gives -801.
        	if(message != null && message.contains("certificate"))
        		onFailure(-807, message, null);
        	else{
        		onFailure(-801, message, null);
        	}
        	return;
        	
        }catch (IllegalStateException e) {
        	
        	onFailure(-802, e.getMessage(), null);
        	return;
        	
        }catch (HttpRequestFailException e) {
        	
        	// Raised above for a null response or a status other than 200.
        	onFailure(-804, e.getMessage(), null);
        	return;
        	
        }catch (InvalidKeyException e) {
        	
        	onFailure(-805, e.getMessage(), null);
        	return;
        	
        }catch (NoSuchAlgorithmException e) {
        	
        	onFailure(-806, e.getMessage(), null);
        	return;
        	
        }catch (Exception e) {
        	
       		Utility.printStackTrace(e);
       		
        	// Catch-all code for anything not matched above.
        	onFailure(-999, e.getMessage(), null);
        	return;
        }
        
        // callbacks run outside the try so their own exceptions are not reported as request failures
        if(code < 0) {
        	// A negative server code is passed on unchanged with the "msg" text, which is empty
        	// when absent; zero and positive codes count as success.
        	onFailure(code, jObj.optString("msg"), jObj.optJSONObject("result"));
        }
        else {
        	// optJSONObject yields null when "result" is absent or not an object, so onSuccess can
        	// receive null.
        	onSuccess(jObj.optJSONObject("result"));
        }
    }
    
    
    // trusts only the bundled certificates
    private  static class MyTrustManager implements  X509TrustManager {

		/**
		 * Trust managers built from the bundled certificates alone, since the system store is
		 * never loaded.
		 */
		ArrayList<X509TrustManager> _trustManager = new ArrayList<X509TrustManager>();

		public MyTrustManager(Certificate... certs) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
			
			KeyStore ks = KeyStore.getInstance( KeyStore.getDefaultType() );
		    // Loading with null creates an empty key store, so only the entries added below are
		    // trusted.
		    ks.load( null, null );
		       
		    for (int i = 0; i < certs.length; i++) {
		        // Index-based aliases keep every certificate as its own entry, e.g. __gd_cert_0,
		        // __gd_cert_1.
		        ks.setCertificateEntry("__gd_cert_" + String.valueOf(i), certs[i] );
		    }
		       
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		    tmf.init(ks);

		    TrustManager tms[] = tmf.getTrustManagers();
		    
		    for (TrustManager tm : tms) {
		    	if(tm instanceof X509TrustManager) {
		    		_trustManager.add((X509TrustManager) tm);
		    	}
		    }
		}
		
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			
			// Client chains are checked by the first collected manager alone.
			_trustManager.get(0).checkClientTrusted(chain, authType);
		}
		
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		
			// A chain passes when any one manager accepts it. Each rejection is swallowed and the
			// next manager tried, and the fixed exception below follows only when every manager
			// rejects.
			for (X509TrustManager trustManager : _trustManager) {
				try{
					
					
					trustManager.checkServerTrusted(chain, authType);
					
					return;
				}
				catch(CertificateException e) {}
			}
			
			throw new CertificateException("TrustManager failed certificate.");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
			for (X509TrustManager trustManager : _trustManager) {
				// The accepted issuers are the union of every manager's issuers.
				list.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
			}
			return list.toArray(new X509Certificate[list.size()]);
		}
	}
    
    private static class MySSLSocketFactory extends SSLSocketFactory {

    	/**
    	 * The field initializer runs before the constructor body, so the context exists when init
    	 * is called; a missing TLS provider surfaces as the constructor's
    	 * NoSuchAlgorithmException.
    	 */
    	SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(Certificate... certs) throws NoSuchAlgorithmException, KeyManagementException, 
                                                   KeyStoreException, UnrecoverableKeyException, CertificateException, IOException {
            
            // The parent is built from null arguments, but sockets handed out by this factory come
            // from sslContext through the two overrides below.
            super(null, null, null, null, null, null);
                
            MyTrustManager trustManager = new MyTrustManager(certs);    
        	
        	// With no key managers, no client certificate is offered, and a null SecureRandom
        	// leaves the default source in place.
        	sslContext.init(null, new TrustManager[]{trustManager}, null);
        }   
        
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, 
                   UnknownHostException {
            // Layers TLS over an already connected socket to the given host and port.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
        
        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket that the connection manager connects afterwards.
            return sslContext.getSocketFactory().createSocket();
        }
    } 
}
