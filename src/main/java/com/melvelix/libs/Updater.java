/*
 * Checks a remote server for a newer build of the running app and then fetches or opens it. The
 * constructor reads the package version and device identifiers. start checks connectivity, and
 * checkUpdate posts a JSON description of app and device through Volley. The found dialog's OK
 * button calls doUpdate, which either downloads an APK in an AsyncTask and launches the package
 * installer or opens the URL with ACTION_VIEW. Optional UpdateListener hooks return bit flags:
 * ABORD ends the flow and QUIET suppresses the next dialog. silence hides the progress, failure
 * and not-found dialogs but not the found one.
 */
package com.melvelix.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import melvelix.com.mechcard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONObject;

public class Updater {
	private Context context;
	private UpdateListener listener;
	private boolean silence;
	private Locale locale;
	private int versionCode;
	private String versionName;
	/**
	 * Static and read at each check, so changing it redirects every later check from any instance.
	 */
	public static String UPDATE_SERVERURL = "https://update.vendor.example/sasapi/update";
	private RequestQueue requestQueue;
	private String packageName, udid, imei, imsi;
	
	public Updater(Context context, UpdateListener listener, boolean silence, Locale locale)  {
		super();
		
		this.context = context;
		this.listener = listener;
		this.silence = silence;
		
		if (requestQueue==null) {
			requestQueue = Volley.newRequestQueue(context, 0);
		}
		
		// Only the language part is sent with the check; null means the device default.
		this.locale = locale==null ? Locale.getDefault() : locale;
		init();
	}


	public Updater(Context context, UpdateListener listener, boolean silence, String locale_lang)  {
		this(context, listener, silence, locale_lang==null ? null : new Locale(locale_lang));
	}
	
	private void  init() {
		try {
			// A lookup failure is swallowed, leaving versionCode 0 and versionName and packageName
			// null.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
			packageName = info.packageName;
		}
		catch (Exception e) {}
		
		TelephonyManager tMgr =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = tMgr.getSubscriberId();
		imei = tMgr.getDeviceId();
		// Gives "<imei>-<serial>", with the literal "null" for the serial before Gingerbread; a
		// null IMEI also prints as "null".
		udid = String.format("%s-%s", imei, Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? "null" : Build.SERIAL);
		// Short results fall back to ANDROID_ID, but only when it is longer than 10 characters;
		// IMEI "" and serial "abc" give "-abc", 4 characters, so ANDROID_ID is used.
		if (udid.length()<10) {
			String aid = Settings.Secure.getString(context.getContentResolver(),
	        		Settings.Secure.ANDROID_ID);
			if (aid!=null && aid.length()>10) udid = aid;
		}
		// Only the hash is sent as udid; the IMEI and IMSI are sent as separate fields.
		udid = Utils.MD5Hash(udid, null);
	}

	public void start() {
    	ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = conn.getActiveNetworkInfo();
    	// Without an active network no request is made and the listener is not called; only a
    	// non-silent updater shows the failure dialog.
    	if (netInfo!=null && netInfo.isAvailable()) {
    		checkUpdate();
    	}
    	else if (!silence) {
			new AlertDialog.Builder(context)
			.setTitle(context.getApplicationInfo().labelRes)
			.setIcon(context.getApplicationInfo().icon)
			.setMessage(context.getString(R.string.updater_checkfailed))
			.setPositiveButton(android.R.string.ok, null)
			.show();
    	}
	}


	private void checkUpdate() {

		// The hook result is tested bit by bit, so any value with the ABORD bit set cancels the
		// check before any dialog or request.
		if (listener==null || (listener.onPreCheckUpdate(this, versionName, versionCode, silence) & UpdateListener.ABORD)==0) {

			// Indeterminate and not cancelable by the user, so it stays up until a callback below
			// dismisses it.
			final ProgressDialog dlg =  !silence ? ProgressDialog.show(context,
				null, context.getString(R.string.updater_checkmsg), true, false) : null;
			
			JSONObject json = new JSONObject();
			try {
				json.put("pkg", packageName);
				json.put("os", "ANDROID");
				json.put("ts", System.currentTimeMillis());
				json.put("udid", udid);
				json.put("osvn", Build.VERSION.RELEASE);
				json.put("osvc", Build.VERSION.SDK_INT);
				json.put("manufacturer", Build.MANUFACTURER);
				json.put("model", Build.MODEL);
				json.put("vc", versionCode);
				json.put("vn", versionName);
				json.put("imei", imei);
				json.put("imsi", imsi);
				json.put("locale", locale.getLanguage());
			}
			catch (Exception e) {}

			JsonObjectRequest req = new JsonObjectRequest(com.android.volley.Request.Method.POST, 
				UPDATE_SERVERURL, json, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(final JSONObject json) {

					// If the activity is finishing, the response is dropped without touching the
					// dialog or the listener.
					if (!((Activity)context).isFinishing()) {

						if (dlg!=null) dlg.dismiss();

						// A missing or false success flag counts as no update; the listener then
						// sees null strings and version code -1.
						if (json==null || !json.optBoolean("success")) {
							// Not found
							
							int r = 0;
							if (listener!=null) {

								r = listener.onPostCheckUpdate(Updater.this, null, -1, null, null, silence);
								if ((r & UpdateListener.ABORD)!=0) return;
							}
							
							if (!silence && (r & UpdateListener.QUIET)==0)
								new AlertDialog.Builder(context)
									.setTitle(context.getApplicationInfo().labelRes)
									.setIcon(context.getApplicationInfo().icon)
									.setMessage(json==null ? context.getString(R.string.updater_checkfailed) 
											: context.getString(R.string.updater_notfoundmsg, versionName))
									.setPositiveButton(android.R.string.ok, null)
									.show();
						}
						else {
							// Found

							final String vn = json.optString("verName"),
									message = json.optString("message"),
									url = json.optString("url");
							final int vc = json.optInt("verCode");

							int r = 0;
							if (listener!=null) {
								r=listener.onPostCheckUpdate(Updater.this, vn, vc, message, url, silence);
								if ((r & UpdateListener.ABORD)!=0) return;
							}
							// This dialog ignores silence: only QUIET or ABORD hides it, and it
							// cannot be dismissed without choosing a button. A non-empty message
							// is shown on its own line after the version.
							if ((r & UpdateListener.QUIET)==0)
							new AlertDialog.Builder(context)
								.setCancelable(false)
								.setTitle(context.getApplicationInfo().labelRes)
								.setIcon(context.getApplicationInfo().icon)
								.setMessage(context.getString(R.string.updater_foundmsg, vn,(message.length()==0 ? "" : "\n" + message)))
								.setNegativeButton(android.R.string.cancel, 
									new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										if (listener!=null) listener.onCancelUpdate(Updater.this);
									}
								})
								.setPositiveButton(android.R.string.ok, 
									new DialogInterface.OnClickListener() {
	
										@Override
										public void onClick(
												DialogInterface dialog,	int which) {
											doUpdate(url);
										}
								})
								.show();
						}
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Errors only close the progress dialog; the listener hears nothing and no
					// message is shown.
					if (dlg!=null && !((Activity)context).isFinishing()) dlg.dismiss();
				}
			});

			req.setShouldCache(false);
			requestQueue.add(req);
		}
	}

	private void doUpdate(String url) {
		if (listener==null || (listener.onPreDoUpdate(this) & UpdateListener.ABORD)==0) {
			// The 9-character "download:" prefix marks a direct APK download and is stripped
			// before use; any other URL is handed to whatever activity views it.
			if (url.startsWith("download:")) {
				url = url.substring(9);
				(new AsyncTask<String, Integer, File>() {
					
					private ProgressDialog dlg;
					// Set on the UI thread when the progress dialog is cancelled, and polled by
					// the copy loop in doInBackground.
					private boolean exit=false;

					@Override
					protected void onPreExecute() {
						dlg=new ProgressDialog(context);

						dlg.setTitle(context.getApplicationInfo().labelRes);
						dlg.setMessage(context.getString(R.string.updater_dlgtitle));

						dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dlg.setCanceledOnTouchOutside(false);
						dlg.setCancelable(true);
						dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								exit =true;
								
							}
						});
						dlg.show();
					}


					@Override
					protected void onProgressUpdate(Integer... values) {
						// publishProgress(null, len) only sets the maximum from the content
						// length; later single-value calls carry the byte count so far.
						if (values[0]!=null) dlg.setProgress(values[0]);
						if (values.length>1) dlg.setMax(values[1]);
					}

					@Override
					protected File doInBackground(String... params) {

						File outFile = null;
						InputStream is = null;
						OutputStream os = null;
						boolean done = false;

						// Mounted external storage gets Downloads/<package>.apk; otherwise a
						// private file of the same name is opened world-readable.
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), String.format("%s.apk", packageName));

							try {os = new FileOutputStream(outFile);} catch (Exception e) {Log.e("DIZ", "Updater: Failed opening file to write", e);}
						}
						else {

							try {
								String fn = String.format("%s.apk", packageName);
								outFile = context.getFileStreamPath(fn);
								os = context.openFileOutput(fn, Context.MODE_WORLD_READABLE);
							} catch (Exception e) {}
						}

						try {
							URL url = new URL(params[0]);
							URLConnection conn = url.openConnection();

							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);
							
							if (conn instanceof HttpURLConnection) {
								HttpURLConnection httpConn = (HttpURLConnection) conn;
								// Any status but 200, or any connection error, leaves is null, so
								// done stays false and the file is removed below.
								if (httpConn.getResponseCode()==HttpURLConnection.HTTP_OK) {
									is = conn.getInputStream();
									int len = conn.getContentLength();
									publishProgress(null, len);
								}
							}
						}
						catch (Exception e) {}

						if (is!=null) {
							byte[] b = new byte[4096]; 
							int readed, count = 0;
							
							// Ends on cancel, on a read of 0 or -1 (which sets done), or on an
							// exception, which leaves done false; with no output stream the first
							// write throws and counts as failure.
							while (!exit) try {
								if ((readed=is.read(b))>0) {
									os.write(b, 0, readed);
									publishProgress(count+=readed);
								}
								else {done = true; break;}
							}
							catch (Exception e) {break;}

							try {is.close();} catch (Exception e) {}
						}
						try {os.close();} catch (Exception e) {}

						// a cancelled, refused or broken download leaves no file to install
						if (exit || !done) {
							if (outFile!=null) outFile.delete();
							outFile = null;
						}

						return outFile;
					}

					@Override
					protected void onPostExecute(File result) {
						dlg.dismiss();

						int r = 0;
						if (listener!=null) {
							// The listener gets the cancel flag and the file, which is null
							// whenever the download did not finish.
							r = listener.onPostDoUpdate(Updater.this, exit, result);
						}
						
						// Either flag skips both the installer launch and the failure dialog.
						if ((r & UpdateListener.ABORD)==0 && (r & UpdateListener.QUIET)==0) {
							if (result!=null) {
								Intent it = new Intent(Intent.ACTION_VIEW);
								it.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
								it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(it);
							}
							else if (!exit) {
								new AlertDialog.Builder(context)
								.setTitle(context.getApplicationInfo().labelRes)
								.setIcon(context.getApplicationInfo().icon)
								.setMessage(context.getString(R.string.updater_failedmsg))
								.setPositiveButton(android.R.string.ok, null)
								.show();
							}
						}
					}

				}).execute(url); 
			}
			else {
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(it);
			}
		}
	}

	public static interface UpdateListener {
		/**
		 * Flags are bits and may be combined, so ABORD | QUIET gives 3; CONTINUE is 0 and keeps
		 * the default flow.
		 */
		static int CONTINUE = 0, ABORD = 0x01, QUIET = 0x02;
		
		/**
		 * 
		 * @return 0, continue default procedure; ABORD, 中止
		 */
		public int onPreCheckUpdate(Updater updater, String versionName, int versionCode, boolean silence);
		
		/**
		 * 
		 * @return 0, continue default procedure; ABORD, 中止; QUIET, 不显示提示框
		 */
		public int onPostCheckUpdate(Updater updater, String remoteVersionName, 
				int remoteVersionCode, String message, String url, boolean silence);
		

		/**
		 * 
		 * @return 0, continue default procedure,ABORD, 中止
		 */
		public int onPreDoUpdate(Updater updater);

		
		/**
		 * Called only from the cancel button of the update-found dialog.
		 */
		public void onCancelUpdate(Updater updater);
		
		/**
		 * 
		 * @return 0, continue default procedure,ABORD, 中止
		 */
		public int onPostDoUpdate(Updater updater, boolean cancelled, File apkFile);
	}

}
