/*
 * A Volley request that sends either form fields or a multipart body built with Apache HttpMime,
 * and parses each response body as a JSONObject. Text fields live in an insertion-ordered map. The
 * first file or forceMultiPart call creates the builder and copies those fields into it, and later
 * fields go into both. The built entity is cached, cleared whenever a part is added, and read by
 * both getBody and getBodyContentType; without a builder, Volley's own form encoding of getParams
 * is sent.
 */
package com.melvelix.libs;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * 兼容 Volley, 支持 multi-part HTTP POST
 *
 * 使用方法:
 * GET: <code>
 *   MultiPartRequest req = new MultiPartRequest(url,listener,errorListener);
 * </code>
 * POST: <code>
 *   Map params = new HashMap(); //不包括附件
 *   params.put("key","value");
 *   MultiPartRequest req = new MultiPartRequest(url, listner, errorListener, params);
 *   ... //增加附件
 *   req.addFile(key, binary_data, filename);
 * </code>
 * ... then add to queue 
 * <code>
 *   RequestQueue queue = Volley.newRequestQueue(context);
 *   queue.add(req);
 * </code>
 */
public class MultiPartRequest<T> extends Request<T> {
	/**
	 * Static, so enabling it affects every request in the process; LOG_FILE is a path under
	 * external storage, and null skips file logging.
	 */
	public static boolean LOG_ENABLED = false;
	public static String LOG_FILE = null;
	
	private Response.Listener<T> listener;
	private Map<String, String> params;
	private MultipartEntityBuilder builder;
	private HttpEntity entity;
	
    public MultiPartRequest(
    		String url, 
    		Response.Listener<T> listener, 
            Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        this.listener = listener;
        this.params = new LinkedHashMap<String, String>();
        if (LOG_ENABLED) Log("GET %s ...", url);
    }

	public MultiPartRequest(
			String url, 
			Response.Listener<T> listener, 
			Response.ErrorListener errorListener,
			Map<String,String> params) {
		super(Request.Method.POST, url, errorListener);
		this.listener = listener;
		this.params = params;
		// A null map becomes an empty one so addParam and initBuilder can put and iterate without
		// checks.
		if (this.params==null) this.params = new LinkedHashMap<String, String>();
	}

	public MultiPartRequest(
    		String url, 
    		Response.Listener<T> listener, 
            Response.ErrorListener errorListener,
            Object... nameValues) {
		super(Request.Method.POST, url, errorListener);
		this.listener = listener;
		
		this.params = new LinkedHashMap<String, String>();
		// The loop reads pairs at i and i+1, so an odd count is rejected up front instead of
		// indexing past the end; pairs with a null key or value are then dropped silently.
		if (nameValues.length%2!=0)
			throw new IllegalArgumentException("nameValues should be paired. key,value,key,value...");
		
		for (int i=0;i<nameValues.length;i+=2) {
			Object k = nameValues[i], v = nameValues[i+1];
			if (k==null || v==null) continue;
			
			// File becomes a file part, Bitmap a JPEG at quality 90 named upload.jpg, byte[] a
			// part named file.bin, anything else text via toString. Text seen before the first
			// file is copied in by addFile; later text reaches the builder through addParam.
			if (v instanceof File) addFile(k.toString(), (File)v);
			else if (v instanceof Bitmap) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				((Bitmap)v).compress(Bitmap.CompressFormat.JPEG, 90, baos);
				addFile(k.toString(), baos.toByteArray(), "upload.jpg");
			}
			else if (v instanceof byte[]) addFile(k.toString(), (byte[])v,null);
			else addParam(k.toString(), v.toString());
		}
	}

	/**
	 * Same pair walk as the varargs constructor, but it keeps only text values, skipping File and
	 * byte[] entries.
	 */
	private static Map<String, String> toParamMap(Object... nameValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i=0;i<nameValues.length;i+=2) {
			Object k = nameValues[i], v = nameValues[i+1];
			if (k==null || v==null) continue;
			if (v instanceof File || v instanceof byte[]) continue;
			params.put(k.toString(), v.toString());
		}
		return params;
	}
	
	/**
	 * With a=1 and b=2, "/p" becomes "/p?a=1&b=2" and "/p?x=0" becomes "/p?x=0&a=1&b=2"; keys and
	 * values are appended as given, with no URL encoding.
	 */
	private static String appendParamToUrl(String URL, Map<String, String> params) {
		if (params==null || params.size()<=0) return URL;
		StringBuilder sb = new StringBuilder();
		for (String k : params.keySet()) {
			sb.append('&').append(k).append('=').append(params.get(k));
		}
		
		if (URL.contains("?")) URL += sb.toString();
		else URL += "?" + sb.substring(1);
		
		return URL;
	}
	
	private void initBuilder() {
		 // The null check makes the copy run once, so fields already in the map are never added
		 // twice as text parts.
		 if (builder==null) {
			 builder = MultipartEntityBuilder.create();
			 ContentType cType = ContentType.create("text/plain", Consts.UTF_8);
			 for (String k : params.keySet()) {
				 builder.addTextBody(k, params.get(k), cType);
			 }
		 }
	 }
	
	private HttpEntity getEntity() {
		 // Built lazily and reused until a new part clears it, so getBodyContentType and getBody
		 // see the same multipart boundary.
		 if (entity==null && builder!=null) entity = builder.build();
		 return entity;
	}
	
    public MultiPartRequest<T> forceMultiPart() {
    	initBuilder();
    	return this;
    }

	public void addFile(String name, byte[] value, String filename) {
		if (getMethod()==Request.Method.GET) {
			Log.w("DIZ", "should not call addFile(n,b) for HTTP GET");
		}
		else {
			initBuilder();
			builder.addBinaryBody(name, value, ContentType.DEFAULT_BINARY, filename==null ? "file.bin" : filename);
			// Clearing the cache makes the next getEntity rebuild with this part included.
			entity = null;
		}
	}
	
	public void addFile(String name, File value) {
		if (getMethod()==Request.Method.GET) {
			Log.w("DIZ", "should not call addFile(n,v) for HTTP GET");
		}
		else  {
			initBuilder();
			builder.addBinaryBody(name, value);
			entity = null;
		}
	}

	public void addParam(String key, String value) {
		params.put(key, value);
		// Before a builder exists the map alone holds the field and initBuilder copies it later;
		// afterwards the field must be added here. A repeated key replaces the map entry but adds
		// a second text part.
		if (builder!=null) {
			if (getMethod()==Request.Method.GET) {
				Log.w("DIZ", "should not call addParam(k,v) for HTTP GET");
			}
			else  {
				 builder.addTextBody(key, params.get(key), ContentType.create("text/plain", Consts.UTF_8));
				 entity = null;
			}
		}
	}
	
    @Override
    protected Map<String,String> getParams() throws AuthFailureError {
        return params;
    }
    
	@Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> ret;
        try {
            String jsonString =
                new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            
            if (LOG_ENABLED) Log("Response : %s", jsonString);
            
            ret = (Response<T>) Response.success(
            		new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception je) {
            ret = Response.error(new ParseError(je));
        }
        return ret;
    }

	@Override
    protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
	
	@Override
	public String getBodyContentType() {
	    return getEntity()!=null ? entity.getContentType().getValue() : super.getBodyContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		if (LOG_ENABLED) Log("%s %s with params[%s] ...",
				getMethod()==Request.Method.GET ? "GET" : "POST",
				getUrl(),
				params.toString());
		
		if (getEntity()!=null) {
		     ByteArrayOutputStream bos = new ByteArrayOutputStream();
		     try {
		    	 getEntity().writeTo(bos);
		    	 return bos.toByteArray();
		     } catch (Exception e) {
		         VolleyLog.e(e,"Failed write multi-Part data.");
		         // getBody may only throw AuthFailureError, so a write failure is wrapped in one.
		         throw new AuthFailureError("Failed write multi-Part data.", e);
		     }
		}
		
		// Without a builder, Volley form-encodes the map returned by getParams.
		return super.getBody();
	}

	@SuppressWarnings("resource")
	private static void Log(String format, Object... args) {
		if (LOG_ENABLED) {
			Log.v("DIZ", String.format(format, args));
			
			if (LOG_FILE!=null) {

				StringBuilder sb = new StringBuilder();
				sb.append(Utils.Date2StringNow("yyyy-MM-dd hh:mm:ss"))
					.append(" ")
					.append(String.format(format, args))
					.append('\n');
				
				FileOutputStream fos = null;
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Log.w("MultiPartRequest.Log", "ExternalStorage NOT MOUNTED.");
				}
				else {
					try {
						File file = new File(new StringBuilder().append(Environment.getExternalStorageDirectory())
								.append(LOG_FILE.startsWith("/") ? "" : "/")
								.append(LOG_FILE).toString());
						file.getParentFile().mkdirs();
						fos = new FileOutputStream(file,true);
						fos.write(sb.toString().getBytes("UTF-8"));
					} catch (Exception e) {
						Log.w("MultiPartRequest.Log", "Failed saving log file.",e);
					}
					finally {
						if (fos!=null) try {fos.close();} catch (Exception e) {}
					}
				}
			}
		}

	}

}
