/*
 * Static helpers for making HTTP calls and for working with URL strings. Two stacks are used:
 * java.net URLConnection for requestTest, requestTestAsByteArray, post(String,String) and
 * isHttpUrlAccessible, and Apache HttpClient for the other requests. Every HttpClient method
 * builds a fresh client on each call, with its connect and socket timeouts taken from a
 * millisecond argument. Callers pick a variant by the shape of the result they want: a
 * RequestResult with status and cookie, a String body, raw or gunzipped bytes, or a
 * status-and-body pair from rest_submit. Status handling differs by method, so check each one
 * before swapping callers between them. The shared Random drives both the occasional audio upload
 * in requestTest and getStrOfLen.
 */
package com.melnero.utility.http;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.melnero.utility.translate.BlobHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

/**
 * Holds only static state and methods. The only mutable shared state is the public Random, which
 * every caller of requestTest and getStrOfLen advances.
 */
public class HttpUtility
{
	/**
	 * Key under which rest_submit_core stores the response body in its DBObject; rest_submit2
	 * copies it into the returned map under the same key.
	 */
	private static final String BODY = "body";
	/**
	 * Key under which rest_submit_core stores the integer status code; rest_submit and
	 * rest_submit2 both read the result by this name.
	 */
	private static final String HTTP_STATUS = "httpStatus";
    static final Log log = LogFactory.getLog(HttpUtility.class);
    /**
     * Shared generator for the 5% audio decision and for the random characters of fake audio, so
     * their sequences interleave across threads and calls.
     */
    public static Random rand = new Random(); 

    /**
     * Sentinel returned by request(String,int) for a 204 reply, so callers can tell "no content"
     * from an empty 200 body (which returns "").
     */
    public final static String NO_CONTENT = "NO_CONTENT";
	public static final String AUDIO_STREAM = "audio";
	/**
	 * Sent as Content-Type on the audio POST in requestTest, whose body is a single form field
	 * "audio=<escaped data>".
	 */
	public static final String AUDIO_CONTENT_TYPE = "application/x-www-form-urlencoded";
	
	/**
	 * Immutable result of requestTest. The private constructor means only HttpUtility creates
	 * instances. The cookie is only the name=value part of Set-Cookie, or null.
	 */
	public static class RequestResult {
		private final int code;
		private final String content;
		private final String cookie;
		private RequestResult(int httpCode, String content, String cookie) {
			this.code = httpCode;
			this.content = content;
			this.cookie = cookie;
		}
		public String getContent() {
			return content;
		}
		public String getCookie() {
			return cookie;
		}
		public int getCode() {
			return code;
		}
	}
	/**
	 * Used as both connect and read timeout (15 seconds) by the overloads that take no timeout
	 * argument.
	 */
	public final static int DEFAULT_SOCKET_TIMEOUT = 15000;

	// never retry a failed request
	private static final HttpRequestRetryHandler NO_RETRY_HANDLER = new HttpRequestRetryHandler() {
		// Returning false for every exception and count makes the first I/O failure propagate out
		// of execute. The clients in requestAsByteArray, submit, post with a charset and
		// rest_submit_core install this handler; request(String,int) and post(String,Map) keep the
		// library default.
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			return false;
		}
	};

    /**
     * Delegates with the 15000 ms default, no cookie and no audio utterance.
     */
    public static RequestResult requestTest(final String urlString)
    {
        return requestTest(urlString, DEFAULT_SOCKET_TIMEOUT);
    }

    /**
     * Fetches the URL without an outgoing cookie or audio.
     * @param urlString
     * @param timeoutInMilli
     */
    public static RequestResult requestTest(final String urlString, final int timeoutInMilli)
    {
        return requestTest(urlString, timeoutInMilli, null, null);
    }

    /**
     * Fetches the URL with GET if it is on http://www.testserver.example/, otherwise with POST,
     * sending the given cookie. Dialog URLs occasionally get audio data posted along,
     * either the given utterance or random text.
     * @param urlString
     * @param timeoutInMilli
     * @param outgoingCookie cookie to send, or null
     * @param audioUtterance audio to send, or null for random data
     */
    public static RequestResult requestTest(final String urlString, final int timeoutInMilli, final String outgoingCookie, final byte[] audioUtterance)
    {
        // These are declared outside both loops, so the finally block can see the last connection.
        // httpConn keeps its last value across attempts.
        InputStream stream = null;
        URLConnection conn = null;
        HttpURLConnection httpConn = null;
        HttpsURLConnection httpsConn = null;
        int code;
        String incomingCookie;
        // On connection failures, wait 10 seconds before trying again

        connectLoop:
        for (int i = 0; i < 5; i++) {
        	try {
            	// The reset gives the result code 400 when no attempt yields an HttpURLConnection.
            	// For example, with a non-HTTP URL every attempt hits the continue below, and the
            	// stream is still read with code 400.
            	code = 400;
            	incomingCookie = null;
            	int MAX_ATTEMPTS = 10;
                // Each attempt opens a brand-new connection. A non-2xx status does not stop the
                // loop, so up to ten requests, and ten random audio draws, can go out before the
                // last connection's stream is read.
                for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
	            	conn = new URL(urlString).openConnection();
	            	conn.setConnectTimeout(timeoutInMilli);
	            	conn.setReadTimeout(timeoutInMilli);
	            	
	                if(conn instanceof HttpURLConnection) {
	                	httpConn = (HttpURLConnection)conn;
	                	if(urlString.startsWith("http://www.testserver.example/")) {
	                		httpConn.setRequestMethod("GET");
	                	} else {
	                		httpConn.setRequestMethod("POST");
		                    if (outgoingCookie != null)
		                    {
		                        httpConn.setRequestProperty("Cookie", outgoingCookie);
		                    }
		                    // rand.nextFloat() is evaluated first, so the generator advances on
		                    // every POST even when the URL does not match. The regex must match
		                    // the whole URL: "dialog" followed later by "a0u" or "universal", e.g.
		                    // ".../dialog/universal/x".
		                    if((rand.nextFloat() < 0.05f) && (urlString.matches(".*dialog.*(a0u|universal).*"))) {
			               		String audioData = "audio=";
			               		byte[] dataBytes = null;
			               		if(audioUtterance == null) {
			               			// Yields 2500 to 27499 characters. They are all alphanumeric
			               			// from getStrOfLen, so escaping leaves them unchanged and the
			               			// byte length equals the string length.
			               			int audioLen = 2500 + rand.nextInt(25000);
			               			String data = getStrOfLen(audioLen);
			                        if (log.isDebugEnabled()) {
			                        	log.debug("sending fake audio of length " + audioLen + " (" + data.length() + ")");
			                        }
			               			audioData += HttpUtility.escapeUrlParam(data);
			               		} else {
			            			if (log.isInfoEnabled()) {
			            				log.info("sending real audio");
			            			}
			               			// one character a byte, so each byte is escaped as it is
			               			audioData += URLEncoder.encode(new String(audioUtterance, "ISO-8859-1"), "ISO-8859-1");
			               		}
			               		// After escaping, the text is plain ASCII, so the Content-Length
			               		// below matches the bytes written.
			               		dataBytes = audioData.getBytes();
								httpConn.setRequestProperty("Content-Type", AUDIO_CONTENT_TYPE);
					            httpConn.setRequestProperty("Content-Length",""+dataBytes.length);
					            httpConn.setDoOutput(true);

								OutputStream os;
								try {
									// Getting the output stream opens the connection. A
									// ConnectException here restarts the whole outer pass after
									// the sleep, with the finally block disconnecting httpConn
									// first.
									os = httpConn.getOutputStream();
								} catch(ConnectException e) {
									conn = null;
				                    log.error("EXCEPTION\t" + e);
				                    try {
				                        Thread.sleep(10000);
									} catch (InterruptedException e1) {
										log.error(e1);
									}
				                    continue connectLoop;
								}
				                os.write(dataBytes);
				                os.flush();
				           }
	                	}
		            }
	                if(conn instanceof HttpsURLConnection) {
	                    httpsConn = (HttpsURLConnection)conn;
	                    // Assigns the JVM-wide default hostname verifier to this connection before
	                    // it is opened.
	                    httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	                }
	
	                try {
                        // When the audio branch already opened the connection, URLConnection
                        // ignores this call. A BindException (local port unavailable) restarts the
                        // outer pass like a ConnectException.
                        conn.connect();
	                } catch(BindException e) {
	                	conn = null;
	                    log.error("EXCEPTION\t" + e);
	                    try {
	                        Thread.sleep(10000);
						} catch (InterruptedException e1) {
							log.error(e1);
						}
	                    continue connectLoop;
	                }
	                if(httpConn == null) {
	                    // Moves to the next attempt. Status and cookie are read only from HTTP
	                    // connections.
	                    continue;
	                }
	                
	                // HttpURLConnection returns -1 when the reply is not valid HTTP, which is the
	                // case the first log message below singles out for attempts before the last.
	                code = httpConn.getResponseCode();
	                incomingCookie = httpConn.getHeaderField("Set-Cookie");
	                if(incomingCookie != null) {
	                    // keep only the name=value part of the cookie
	                	int index = incomingCookie.indexOf(";");
	                    if(index >= 0) {
	                    	incomingCookie = incomingCookie.substring(0, index);
	                    }
	                }
	                
	                if (code == 200 || code == 204) {
	                    break;
	                } else {
	                    if ((attempt < MAX_ATTEMPTS) && (code < 0)) {
	                        log.error("ERROR IN CONNECTION ATTEMPT #" + attempt + "  Error code is " + code);
	                    } else {
	                        log.error("URL=" + urlString + " Error code is " + code);
	                    }
	                }
                }
	        
	            // Reads from the last connection opened. For an error status, HttpURLConnection
	            // throws here; the IOException handler logs it and returns null, so callers never
	            // get a RequestResult for codes of 400 or more.
	            stream = conn.getInputStream();
	            if (stream == null) {
	                return new RequestResult(code, null, incomingCookie);
	            } else {
	                StringBuffer sb = new StringBuffer();
	                // Decoded as UTF-8 whatever charset the server declares. Each line gets a
	                // trailing "\n", so "a\r\nb" becomes "a\nb\n".
	                BufferedReader br = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
	                String line = br.readLine();
	                while(line != null) {
	                    sb.append(line).append("\n");
	                    line = br.readLine();
	                }
	                return new RequestResult(code, sb.toString(), incomingCookie);
	            }
			} catch (MalformedURLException e) {
				// A malformed URL yields null without logging and without retrying.
				return null;
			} catch (IOException e) {
				// The cookie value is masked as "<set>" so it does not reach the log.
				log.error("IOException " + e + " for url: " + urlString + " (timeout=" + timeoutInMilli + "msec, outgoingCookie=" + (outgoingCookie != null ? "<set>" : null) + ")", e);
				return null;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Runs on every exit of the try, including continue connectLoop, so each restarted
				// pass begins without the old connection.
				if(httpConn != null) {
					httpConn.disconnect();
				}
			}
		}
        // Reached only when all five passes end in a connect or bind failure, after about 50
        // seconds of sleeps.
        return null;
    }

    /**
     * Delegates with the 15000 ms default timeout.
     */
    public static byte[] requestTestAsByteArray(final String urlString) throws HttpException
    {
        return requestTestAsByteArray(urlString, DEFAULT_SOCKET_TIMEOUT);
    }

	/**
	 * Download from url into a byte array.
	 *
	 * @param urlString
	 * @throws HttpException
	 */
	public static byte[] requestTestAsByteArray(final String urlString, final int timeoutInMilli) throws HttpException {
		InputStream stream = null;
		try {
			// This uses a single attempt with no retry, cookie or request method set, so HTTP URLs
			// go out with URLConnection's default GET.
			URLConnection conn = new URL(urlString).openConnection();
			conn.setConnectTimeout(timeoutInMilli);
			conn.setReadTimeout(timeoutInMilli);
			HttpURLConnection httpConn = null;
			if (conn instanceof HttpURLConnection) {
				httpConn = (HttpURLConnection) conn;
			}
			conn.connect();
			if (httpConn != null) {
				int code = httpConn.getResponseCode();
				// Any status but 200, including 204, raises HttpException. Non-HTTP connections
				// skip the status check and are read directly.
				if (code != 200) {
					throw new HttpException("Error code is " + code);
				}
			}
			stream = conn.getInputStream();
			if (stream != null) {
				// The whole body is read into memory through BlobHelper.readBytes. The stream is
				// closed in finally.
				return BlobHelper.readBytes(stream);
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			// Read or connect failures are swallowed, so null means a malformed URL, a missing
			// stream or an I/O error alike.
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Delegates with the 15000 ms default timeout.
	 */
	public static String request(final String urlString) throws HttpException, IOException {
		return request(urlString, DEFAULT_SOCKET_TIMEOUT);
	}
    @SuppressWarnings("deprecation")
	public static String request(final String urlString, final int timeoutInMilli) throws HttpException, IOException
    {
        // QUESTION: could we reuse clients for same set of params?
        CloseableHttpResponse response = null;
        try {
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutInMilli).setSocketTimeout(timeoutInMilli).build();
            CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
            // The POST carries no entity; everything the server needs must be in the URL's query
            // string.
            HttpPost post = new HttpPost(urlString);
            response = client.execute(post);
            int code = response.getStatusLine().getStatusCode();
            // A 204 reply yields the NO_CONTENT sentinel rather than an empty string, and every
            // other non-200 status throws.
            if (code == 204) {
                return NO_CONTENT;
            }
            else if (code != 200) {
                throw new HttpException("Error code " + code + " encountered.");
            }
            StringBuffer sb = new StringBuffer();
            if (response.getEntity() != null && response.getEntity().getContent() != null) {
                InputStream stream = response.getEntity().getContent();
                // The body is decoded as UTF-8 and each line is followed by "\n", unlike
                // getResponseBody, which joins with the system separator and adds no trailing one.
                BufferedReader br = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
                String line = br.readLine();
                while (line != null) {
                    sb.append(line).append("\n");
                    line = br.readLine();
                }
                br.close();
            }
            return sb.toString();
        }
        finally {
        	if (response != null) {
        		response.close();
        	}
        }
    }

    /**
     * POSTs the map as a UTF-8 form body and returns the raw reply bytes. 204 and 404 yield null,
     * and other non-200 codes throw HttpException.
     */
    public static byte[] requestAsByteArray(String aUrl, Map<String, String> aParams, String aCharsetEncoding, int aMaxWaitMs)
    throws HttpException, IOException {
    	// QUESTION: could we reuse clients for same set of params?
        CloseableHttpResponse response = null;
        try {
            RequestConfig.Builder builder = RequestConfig.custom();
            // A zero or negative wait leaves the library's default timeouts in place.
            if (aMaxWaitMs > 0) {
                builder = builder.setConnectTimeout(aMaxWaitMs).setSocketTimeout(aMaxWaitMs);
            }
            RequestConfig rc = builder.build();
            CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(rc).setRetryHandler(NO_RETRY_HANDLER).build();
            HttpPost post = new HttpPost(aUrl);
            if (aParams != null && !aParams.isEmpty()) {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>(aParams.size());
                // Each map entry becomes one form field. The order follows the map's iteration
                // order.
                for (String key : aParams.keySet()) {
                    formparams.add(new BasicNameValuePair(key, aParams.get(key)));
                }
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
                post.setEntity(entity);
            }
            ContentType ct = null;
            // The charset argument affects only the Content-Type header text. The entity above is
            // always encoded as UTF-8, and a blank charset falls back to UTF-8 in the header as
            // well.
            if (StringUtils.isBlank(aCharsetEncoding)) {
                ct = ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), "UTF-8");
            }
            else {
                ct = ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), aCharsetEncoding);
            }
            post.setHeader("Content-Type", ct.toString());
            response = client.execute(post);
            int code = response.getStatusLine().getStatusCode();
            if (code == 204 || code == 404) {
                return null;
            }
            else if (code != 200) {
                throw new HttpException("Error code " + code + " encountered.");
            }
            byte[] data = null;
            if (response != null && response.getEntity() != null && response.getEntity().getContent() != null) {
            	data = BlobHelper.readBytes(response.getEntity().getContent());
            }
            return data;
        }
        finally {
        	if (response != null) {
        		response.close();
        	}
        }
	}

	/**
	 * Fetches the URL with GET into a byte array.
	 *
	 * @param aUrl
	 * @param aCharsetEncoding
	 * @param aMaxWaitMs
	 *            - max time to wait for request and connection
	 * @return null if status code 204 or 404 is resulted
	 * @throws HttpException
	 * @throws IOException
	 */
	public static byte[] requestAsByteArray(String aUrl, String aCharsetEncoding, int aMaxWaitMs) throws HttpException, IOException {
        // Logged before any work, so a request that later fails still appears in the log.
        if (log.isInfoEnabled()) log.info("---> " + aUrl);
		CloseableHttpResponse response = null;
        try {
            RequestConfig.Builder builder = RequestConfig.custom();
            if (aMaxWaitMs > 0) {
                builder = builder.setConnectTimeout(aMaxWaitMs).setSocketTimeout(aMaxWaitMs);
            }
            RequestConfig rc = builder.build();

            ContentType ct = null;
            if (StringUtils.isBlank(aCharsetEncoding)) {
                ct = ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), "UTF-8");
            }
            else {
                ct = ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), aCharsetEncoding);
            }
            HttpGet getRequest = new HttpGet(aUrl);
            // A GET has no body, so this header only labels the request with the chosen charset.
            getRequest.setHeader("Content-Type", ct.toString());
            CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(rc).setRetryHandler(NO_RETRY_HANDLER).build();
            response = client.execute(getRequest);
            int code = response.getStatusLine().getStatusCode();
            byte[] data = null;
            // 204 and 404 both return the still-null data, so callers cannot tell them apart.
            if (code == 204 || code == 404) {
                return data;
            }
            else if (code != 200) {
                throw new HttpException("Error code " + code + " encountered.");
            }
            if (response != null && response.getEntity() != null && response.getEntity().getContent() != null) {
                data = BlobHelper.readBytes(response.getEntity().getContent());
            }
            return data;
        }
        finally {
        	if (response != null) {
        		response.close();
        	}
        }
    }

	/**
	 * Returns a byte array of an unzipped file from the given URL if it was
	 * compressed, or the original byte array if it was not unzipped. This
	 * method checks the gzip magic bytes to determine compression.
	 *
	 * @param aUrl
	 */
	public static byte[] requestAsUnzippedByteArray(final String aUrl, final String aCharSetEnc, int aMaxWaitMs) {
		byte[] grammarBytes;
		try {
			grammarBytes = requestAsByteArray(aUrl, aCharSetEnc, aMaxWaitMs);
			// 0x8B does not fit in a signed byte, so the cast is needed for the comparison. For
			// example, a body starting 1F 8B is unzipped, while a one-byte body or any other start
			// is returned unchanged.
			if ((grammarBytes != null) && (grammarBytes.length > 1) && ((grammarBytes[0] == 0x1F) && ((byte) 0x8B == grammarBytes[1]))) {
				// GZIP magic number check
				return BlobHelper.unzipBytes(grammarBytes);
			}
		} catch (HttpException e) {
			// The checked exceptions are wrapped, so callers of this method and of
			// requestAsUnzippedString see unchecked failures, and null for 204 or 404.
			throw new RuntimeException("HTTP request failed. ", e);
		} catch (IOException e) {
			throw new RuntimeException("HTTP request failed. ", e);
		}

		return grammarBytes;
	}

	public static String requestAsUnzippedString(final String aUrl, final String aCharSetEnc, int aMaxWaitMs) {
		String content = null;
		byte[] bytes = requestAsUnzippedByteArray(aUrl, aCharSetEnc, aMaxWaitMs);
		if (bytes != null) {
			// Decoded with the platform default charset, not aCharSetEnc, which is used only for
			// the request's Content-Type header.
			content = new String(bytes);
		}
		return content;
	}

	public static String normalizeURL(String url) {
		URL u;
		try {
			u = new URL(url);
			return u.toURI().normalize().toString();
		} catch (MalformedURLException e) {
			return url;
		} catch (URISyntaxException e) {
			return url;
		}
	}
	
	public static String escapeUrlParam(String param) {		
		try {
			// Form encoding: spaces become "+", and "=" and "&" become %3D and %26, which the GET
			// branches of submit rely on. UTF-8 is always supported, so the fallback is never
			// taken in practice.
			return URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return param;
		}
	}

	public static String decodeUrlParam(String param) {	
		try {
			return URLDecoder.decode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return param;
		}
	}

	public static String cleanUrl(String url) {
		if (url.endsWith("/")) {
			return url.substring(0, url.length()-1);
		} else {
			return url;
		}
	}
	
	public static String extractBaseUrl(String url) {
		try {
			URL u = new URL(url);			
			if (u.getPort() > 0) {
				return u.getProtocol() + "://" + u.getHost() + ":" + u.getPort();
			} else {
				return u.getProtocol() + "://" + u.getHost();				
			}
		} catch (MalformedURLException e) {
			return url;
		}				
	}

	public static String extractPath(String url) {
		try {
			URL u = new URL(url);
			// Returns "" when the URL has no path. On a parse failure the input is echoed back, so
			// callers cannot tell the two kinds of result apart.
			return u.getPath();
		} catch (MalformedURLException e) {
			return url;
		}				
	}

	public static String extractContext(String url) {
		try {
			URL u = new URL(url);
			String path = u.getPath();
			// The first path segment: "/runtime/something" splits into "", "runtime", "something"
			// and yields "runtime". A path of "/" or "" yields "".
			return path.length() > 1 ? path.split("/")[1] : "";
		} catch (MalformedURLException e) {
			return url;
		}				
	}

	public static String extractQuery(String url) {
		try {
			URL u = new URL(url);			
			// Null when the URL has no query part. A malformed input is returned whole.
			return u.getQuery();
		} catch (MalformedURLException e) {
			return url;
		}				
	}
	
	public static String extractHost(String url) {
		try {
			URL u = new URL(url);
			// The host plus ":port" only when a port is written in the URL, e.g. "h:8080" or "h".
			return u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
		} catch (MalformedURLException e) {
			return url;
		}				
	}
	
	public static boolean isValidUrl(String url) {
		// Null, empty and whitespace-only strings are rejected before parsing. Otherwise validity
		// means only that java.net.URL accepts the syntax and protocol.
		if ((url == null) || (url.trim().length() == 0)) {
			return false;
		} else {			
			try {
				new URL(url);
				return true;
			} catch (MalformedURLException e) {
				return false;
			}				
		}
	}
	
	public static String removeParams(String url) {
		if (!isValidUrl(url)) {
			return url;
		} else {
			// Cuts at the first "?". Invalid URLs and URLs without a query come back unchanged.
			int i = url.indexOf("?");
			if (i > 0) {
				return url.substring(0, i);
			} else {
				return url;
			}
		}
	}

	public static String post(String urlstr, String parameters) throws IOException {
		URL url = new URL(urlstr);
		HttpURLConnection hpcon = null;
		BufferedReader in = null;
		try {
			hpcon = (HttpURLConnection) url.openConnection();
			hpcon.setRequestMethod("POST");
			// The parameters must already be form-encoded, because they are written as-is.
			// DataOutputStream.writeBytes keeps only the low 8 bits of each character.
			hpcon.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes().length));
			hpcon.setRequestProperty("Content-Language", "en-US");
			hpcon.setRequestProperty("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
			hpcon.setUseCaches(false);
			hpcon.setDoInput(true);
			hpcon.setDoOutput(true);
			DataOutputStream printout = new DataOutputStream(hpcon.getOutputStream());
			printout.writeBytes (parameters);
			printout.flush ();
			printout.close();
			in = new BufferedReader(new InputStreamReader(hpcon.getInputStream(),"UTF-8"));
			String input;
			StringBuffer response = new StringBuffer();
			while ((input = in.readLine()) != null) {
				response.append(input + "\n");
			}
			return response.toString();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			if (in != null) {
				in.close();	
			}
			if (hpcon != null) {
				hpcon.disconnect();	
			}
			
		}
	}
	
	public static String getStrOfLen(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char ch = '0';
			// Each character first picks one of three groups with equal odds, so a given digit
			// appears with probability 1/30 and a given letter with 1/78. A zero or negative len
			// returns "".
			int t = rand.nextInt(3);
			if(t == 0) ch = (char)('a' + rand.nextInt(26));
			if(t == 1) ch = (char)('A' + rand.nextInt(26));
			if(t == 2) ch = (char)('0' + rand.nextInt(10));
			sb.append(ch);
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		// All four calls print "runtime", since the query and any trailing or further segments are
		// ignored.
		System.out.println(HttpUtility.extractContext("http://a.b.c/runtime?wh=what"));
		System.out.println(HttpUtility.extractContext("http://a.b.c/runtime"));
		System.out.println(HttpUtility.extractContext("http://a.b.c/runtime/"));
		System.out.println(HttpUtility.extractContext("http://a.b.c/runtime/something?wh=what"));		
	}
	
	public static boolean isHttpUrlAccessible(String aUrlStr) throws IOException {
		boolean result = false;
		HttpURLConnection conn = null;
		
		try {
			// An invalid string returns false without opening a connection.
			if (!isValidUrl(aUrlStr)) {
				return result;
			}
			URL url = new URL(aUrlStr);
			conn = (HttpURLConnection) url.openConnection();
			// getResponseCode sends the default GET and follows redirects. Only a final 200 counts
			// as accessible, and I/O failures propagate to the caller.
			int statusCode = conn.getResponseCode();
			if (statusCode == 200) {
				result = true;
			}
		}
		finally {
			if (conn != null) {
				conn.disconnect();
				
				conn = null;
			}
		}
		return result;
	}

	public static String submit(String urlString, String payload, String method, int timeoutInMilli, UsernamePasswordCredentials credentials)
            throws HttpException, IOException {
		// Defaults the payload's content type to text/plain.
		return submit(urlString, payload, ContentType.TEXT_PLAIN.getMimeType(), method, timeoutInMilli, credentials);
	}
	
	public static String submit(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials credentials)
            throws HttpException, IOException {
		// Sends no extra headers.
		return submit(urlString, payload, contentType, method, timeoutInMilli, credentials, null);
	}

	public static String submit(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials credentials, Map<String, String> headerMap)
    throws HttpException, IOException {
		// QUESTION: could we reuse clients for same set of params?
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;

        try {
    	    // A zero or negative timeout skips the request config, so the library defaults apply.
    	    HttpClientBuilder builder = HttpClients.custom().setRetryHandler(NO_RETRY_HANDLER);
    	    if (timeoutInMilli > 0) {
                RequestConfig rc = RequestConfig.custom().setConnectTimeout(timeoutInMilli).setSocketTimeout(timeoutInMilli).build();
    	        builder = builder.setDefaultRequestConfig(rc);
    	    }

        	if (credentials == null) {
        		client = builder.build();
        	}
        	else {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // AuthScope gets port -1 when the URL names none, which matches any port on that
                // host.
                credsProvider.setCredentials(getAuthScope(urlString), credentials);
                client = builder.setDefaultCredentialsProvider(credsProvider).build();
                if (log.isInfoEnabled()) {
            		log.info("using authentication");
                }
        	}
            
        	HttpRequestBase request = null;
        	if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
	        	request = ("POST".equalsIgnoreCase(method))? new HttpPost(urlString) : new HttpPut(urlString);
	            // ContentType.parse takes the full header value, so a charset parameter such as
	            // "application/json; charset=UTF-8" controls how the payload string is encoded.
	            StringEntity sre = new StringEntity(payload, ContentType.parse(contentType));
	            ((HttpEntityEnclosingRequestBase)request).setEntity(sre);
	            // Extra headers are added after the request object exists, for each method branch.
	            addRequestHeaders(request, headerMap);
        	}
        	else if ("GET".equalsIgnoreCase(method)) {
        		// append parameters to the url
        		if (StringUtils.isNotBlank(payload)) {
        			if (!urlString.endsWith("?")) {
        				urlString += "?";
        			}

        	    	// escape the keys and values, not the separators between them
        	    	urlString += escapeUrlParam(payload).replace("%3D", "=").replace("%26", "&");
                }
        		request = new HttpGet(urlString);
	            addRequestHeaders(request, headerMap);
        	}
        	else {
        		// Matching is case-insensitive, and any other verb, such as "delete", throws
        		// before a request is sent.
        		throw new RuntimeException("expecting either GET or POST or PUT, found " + method);
        	}
            
            if (log.isInfoEnabled()) {
        		log.info("submitting request for " + urlString);
            }

        	response = client.execute(request);
            int code = response.getStatusLine().getStatusCode();
            if (log.isInfoEnabled()) {
        		log.info("response code: " + code);
            }

	        // 204 gives null and any other non-200 throws. A 200 with no entity also gives null.
	        if (code == 204) {
	            return null;
	        }
	        
	        if (code != 200) {
	            throw new HttpException("Error code " + code + " encountered.");
	        }
	        String responseBody = null; 
	        if (response.getEntity() != null && response.getEntity().getContent() != null) {
	        	responseBody = getResponseBody(response.getEntity().getContent());
	        }
	        return responseBody;
        }
        finally {
        	if (response != null) {
        		response.close();
        	}
        }
	}

	private static String getResponseBody(InputStream aInputStream) throws IOException {
		if (aInputStream == null) {
			return null;
		}
		// IOUtils.readLines splits on any line terminator, and the join adds none at the end, e.g.
		// "a\r\nb\n" becomes "a" + separator + "b".
		List<String> lines = IOUtils.readLines(aInputStream, "UTF-8");
		return String.join(System.lineSeparator(), lines);
	}

    private static AuthScope getAuthScope(String urlString) throws MalformedURLException {
    	URL u = new URL(urlString);
    	// A malformed URL throws here before any request is made.
    	return new AuthScope(u.getHost(), u.getPort());
    }

    private static void addRequestHeaders(HttpRequestBase method, Map<String, String> headerMap) {
    	if (method == null || headerMap == null || headerMap.isEmpty()) {
    		return;
    	}
    	for (String header : headerMap.keySet()) {
    		// addHeader appends, so a name that is already present, such as a Content-Type, gets a
    		// second value instead of being replaced.
    		method.addHeader(header, headerMap.get(header));
    	}
    }

    // No retry handler; connect and socket timeouts are set when aMaxWaitMs is positive
    public static String post(String aUrl, Map<String, String> aParams, String aCharsetEncoding, int aMaxWaitMs)
    		throws HttpException, IOException {
    	CloseableHttpClient client = null;
    	CloseableHttpResponse response = null;

    	try {
    		RequestConfig.Builder builder = RequestConfig.custom();
    		if (aMaxWaitMs > 0) {
    			builder = builder.setConnectTimeout(aMaxWaitMs).setSocketTimeout(aMaxWaitMs);
    		}
    		RequestConfig requestConfig = builder.build();


    		client = HttpClients.custom().setRetryHandler(NO_RETRY_HANDLER).setDefaultRequestConfig(requestConfig).build();
    		HttpPost post = new HttpPost(aUrl);
    		// The same charset names both the header and the form encoding of the entity.
    		ContentType ct = ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), aCharsetEncoding);
    		post.setHeader("Content-Type", ct.toString());
    		if (aParams != null && !aParams.isEmpty()) {
    			List<NameValuePair> params = new ArrayList<NameValuePair>(aParams.size());
    			for (String key : aParams.keySet()) {
    				params.add(new BasicNameValuePair(key, aParams.get(key)));
    			}
    			post.setEntity(new UrlEncodedFormEntity(params, aCharsetEncoding));
    		}

    		response = client.execute(post);
    		int code = response.getStatusLine().getStatusCode();
    		// 204 and 404 return null before the body is read.
    		if (code == 204 || code == 404) {
    			return null;
    		}
    		String responseBody = null;
    		if (response.getEntity() != null && response.getEntity().getContent() != null) {
                responseBody = getResponseBody(response.getEntity().getContent());
            }
    		// The body is read before this check, so the HttpException message is the server's
    		// error body, which may be null.
    		if (code != 200) {
    			throw new HttpException(responseBody);
    		}
    		return responseBody;
    	}
    	finally {
    		if (response != null) {
    			response.close();
    		}
    	}
    }

	/**
	 * Returns the JSON text of a two-field object holding the status and body for any status code,
	 * with no exception for non-200. The response is closed in finally.
	 */
	public static String rest_submit(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials credentials, Map<String,String> headerMap)
		    throws IOException {
		DBObject dbo = new BasicDBObject(2);
		CloseableHttpResponse response = null;
		HttpRequestBase request = null;
		try {
			// The request argument is passed by value, so the local variable here stays null; only
			// dbo carries results back.
			response = rest_submit_core(urlString, payload, contentType, method, timeoutInMilli, credentials, headerMap, dbo, request);
			return dbo.toString();
		} finally {
			if (response != null) {
				response.close();
			}
		}
    }

	public static Map<String, Object> rest_submit2(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials credentials, Map<String,String> headerMap)
		    throws IOException {
		DBObject dbo = new BasicDBObject(2);
		CloseableHttpResponse response = null;
		HttpRequestBase request = null;
		try {
			response = rest_submit_core(urlString, payload, contentType, method, timeoutInMilli, credentials, headerMap, dbo, request);
			// rest_submit_core always puts both keys, so after a successful call the map holds
			// both, with the body possibly null.
			Map<String, Object> result = new HashMap<String, Object>(2);
			if (dbo.containsField(HTTP_STATUS)) {
				result.put(HTTP_STATUS, dbo.get(HTTP_STATUS));
			}
			if (dbo.containsField(BODY)) {
				result.put(BODY, dbo.get(BODY));
			}
			return result;
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	private static CloseableHttpResponse rest_submit_core(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials credentials,
			Map<String, String> headerMap, DBObject dbo, HttpRequestBase request)
			throws MalformedURLException, IOException, ClientProtocolException {
		CloseableHttpResponse response;
		// Unlike submit, the timeout is applied unconditionally. HttpClient treats 0 as no timeout
		// and a negative value as the system default.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutInMilli).setSocketTimeout(timeoutInMilli).build();
		HttpClientBuilder builder = HttpClients.custom().setRetryHandler(NO_RETRY_HANDLER).setDefaultRequestConfig(requestConfig);
		CloseableHttpClient client = null;

		if (credentials == null) {
            client = builder.build();
        } else {
            CredentialsProvider cp = new BasicCredentialsProvider();
            cp.setCredentials(getAuthScope(urlString), credentials);
            client = builder.setDefaultCredentialsProvider(cp).build();
            if (log.isInfoEnabled()) {
                log.info("using authentication");
            }
        }

		if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
			request = ("POST".equalsIgnoreCase(method))? new HttpPost(urlString) : new HttpPut(urlString);
		    StringEntity sre = new StringEntity(payload, ContentType.parse(contentType));
		    ((HttpEntityEnclosingRequestBase)request).setEntity(sre);
		    addRequestHeaders(request, headerMap);
		}
		else if ("GET".equalsIgnoreCase(method)) {
			// append parameters to the url
			if (StringUtils.isNotBlank(payload)) {
				if (!urlString.endsWith("?")) {
					urlString += "?";
				}
		    	// escape the keys and values, not the separators between them
		    	urlString += escapeUrlParam(payload).replace("%3D", "=").replace("%26", "&");
		    }
		    request = new HttpGet(urlString);
		    addRequestHeaders(request, headerMap);
		}
		else {
			throw new RuntimeException("expecting either GET or POST or PUT, found " + method);
		}

		if (log.isInfoEnabled()) {
		    log.info("submitting request for " + urlString);
		}

		// The body is read fully before returning, so the caller can close the response right away
		// without losing data.
		response = client.execute(request);
		int code = response.getStatusLine().getStatusCode();
		if (log.isInfoEnabled()) {
		    log.info("response code: " + code);
		}
		String responseBody = null;
		if (response.getEntity() != null && response.getEntity().getContent() != null) {
		    responseBody = getResponseBody(response.getEntity().getContent());
		}
		// The status is stored as an Integer before the body. Callers rely on these two keys only.
		dbo.put(HTTP_STATUS, code);
		dbo.put(BODY, responseBody);
		return response;
	}

	// Uses a default client
    public static byte[] post(String aUrl, Map<String, String> aParams) throws HttpException, IOException {
    	CloseableHttpResponse response = null;

    	try {
    		// The default client keeps the library's retry handler and timeouts, unlike the other
    		// HttpClient methods here.
    		CloseableHttpClient client = HttpClients.createDefault();
    		HttpPost post = new HttpPost(aUrl);
    		if (aParams != null && !aParams.isEmpty()) {
    			List<NameValuePair> params = new ArrayList<NameValuePair>(aParams.size());
    			for (String key : aParams.keySet()) {
    				params.add(new BasicNameValuePair(key, aParams.get(key)));
    			}
    			// No charset is given, so HttpClient encodes the form as ISO-8859-1.
    			post.setEntity(new UrlEncodedFormEntity(params));
    		}

    		response = client.execute(post);
    		int code = response.getStatusLine().getStatusCode();
    		byte[] data = null;
    		if (response != null && response.getEntity() != null && response.getEntity().getContent() != null) {
    			data = BlobHelper.readBytes(response.getEntity().getContent());
    		}
    		// Every non-200 status, including 204 and 404, logs the body decoded with the platform
    		// charset and then throws.
    		if (code != 200) {
    			if (data != null) {
    				log.error(new String(data));
    			}
    			throw new HttpException("Error code " + code + " encountered.");
    		}
    		return data;
    	}
    	finally {
    		if (response != null) {
    			response.close();
    		}
    	}
	}
}
