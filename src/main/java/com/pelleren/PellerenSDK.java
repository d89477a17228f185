/*
 * A singleton client that registers the app install with a server, captures uncaught crashes,
 * submits user feedback and checks for app updates. The constructors check the context, the
 * INTERNET permission and the key, then initsdk compares the stored version code and key with the
 * current ones. It either posts an init request in the background or reuses the stored key
 * straight away. The key held in pellerenSecretKey gates feedback, update checks and live crash
 * upload; a failed init clears it. Crash traces go straight to the server when a key is known;
 * otherwise they are appended to a private file that is uploaded on a later start. Update checks
 * fetch a config, may show an alert, and may download an apk with a progress dialog before
 * prompting its installation.
 */
package com.pelleren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelleren.interfaces.PellerenCallback;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenCrashReporter;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenId;
import com.pelleren.utils.PellerenNetworkUtils;

import static com.pelleren.utils.PellerenNetworkUtils.config;
import static com.pelleren.utils.PellerenNetworkUtils.submitLogs;
import static com.pelleren.utils.PellerenUtils.clearPreference;
import static com.pelleren.utils.PellerenUtils.getAppName;
import static com.pelleren.utils.PellerenUtils.getAppVersion;
import static com.pelleren.utils.PellerenUtils.getAppVersionCode;
import static com.pelleren.utils.PellerenUtils.getDeviceInfo;
import static com.pelleren.utils.PellerenUtils.getLogSnapshot;
import static com.pelleren.utils.PellerenUtils.getMemSnapShot;
import static com.pelleren.utils.PellerenUtils.haveInternet;
import static com.pelleren.utils.PellerenUtils.launchUrl;
import static com.pelleren.utils.PellerenUtils.permissionLookup;
import static com.pelleren.utils.PellerenUtils.readPreference;
import static com.pelleren.utils.PellerenUtils.writePreference;
import static com.pelleren.utils.PellerenUtils.writelog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network work runs in AsyncTask background threads, which read the instance fields (key,
 * meta_data, screen size, reporting mode) set on the calling thread.
 */
public class PellerenSDK {
	
	/**
	 * Pelleren Feedback categories 
	 *
	 */
	public enum PellerenFeedbackCategory {
	    /**
	     * fromInt maps spinner positions 0 to 3 onto these values in this order, and
	     * getOriginalCategory maps each value to the tag string sent to the server.
	     */
	    FEEDBACK, BUG, FEATURE_REQUEST, OTHER
	}
	
	/**
	 * Pelleren crash reporting mode
	 *
	 */
	public enum CrashReportingMode {
	    /**
	     * DEFAULT hands the crash on to the handler supplied by the crash reporter once the report
	     * has been attempted; SILENT logs the trace and kills the process instead.
	     */
	    DEFAULT, SILENT
	}
	
	/**
	 * Shown as a toast and passed to the listener when submitFeedback is called with an empty
	 * description.
	 */
	final static String INVALID_INPUT_DESC = "Please enter valid feedback";
	/**
	 * Used when a feedback submission with a non-empty description does not complete.
	 */
	final static String NETWORK_ERROR = "Error occured, please check network connection";
	/**
	 * Key for the network-state object inside the device state built by getDeviceState.
	 */
	final static String NETWORKINFO = "network_state";
	final static String DEVICEINFO = "device_info";
	final static String SDK_VERSION_CODE = "1.0";
	final static String SDK_VERSION = "PellerenAndroidSDK "+ SDK_VERSION_CODE;
	/**
	 * Preference key under which the last successfully configured key is stored; initsdk compares
	 * against it to decide whether a new init request is needed.
	 */
	final static String PELLEREN_APP_ID = "secret_key";
	/**
	 * Preference key for the app version code last configured; when it differs from the current
	 * one, a new init request is sent with new_install set to true.
	 */
	final static String PELLEREN_VERSION_CODE = "version_code";
	/**
	 * Stays null or empty until init succeeds or a stored key is reused, and is emptied again when
	 * init fails; every gated public API checks it.
	 */
	private String pellerenSecretKey;
	/**
	 * Optional extra identifier, sent as "devuuid" in init, crash and feedback payloads only when
	 * non-empty.
	 */
	private String meta_data ="";
	private boolean enableCrash = true;
	/**
	 * -1 means not yet measured; initWindow fills both values once, and openDefaultDialog treats a
	 * non-positive size as unknown.
	 */
	private int screenWidth = -1,screenHeight = -1;
	/**
	 * This is the default feedback category (if user opted for default ui for feedback)
	 */
	PellerenFeedbackCategory defaultfeedbackCategory = PellerenFeedbackCategory.FEEDBACK;
	
	/**
	 * Preference key for the persistent device id written by initDeviceId and read into every uuid
	 * field.
	 */
	private String PELLEREN_DEVICE_ID = "uuid";
	private CrashReportingMode defaultReportingMode = CrashReportingMode.DEFAULT;
	
	/**
	 * Shared by both getters, so the arguments of the first call decide how the instance is
	 * configured.
	 */
	private static PellerenSDK sInstance;
	private Context context;
	/**
	 * Checks run in this order: context, permission, key. A failed check only logs, and the
	 * instance still exists with no key, so gated APIs later refuse to run.
	 */
	PellerenSDK(Context context,String secret_key){
		if(context !=null){
			this.context = context;
			if(!permissionLookup(this.context, "android.permission.INTERNET")){
				writelog("please add android.permission.INTERNET in manifest file" + ", failed to get PellerenSDK instance");		
			}
			else if(TextUtils.isEmpty(secret_key)){
				writelog("invalid secret_key" + ", failed to get PellerenSDK instance");
			}
			else{
				writelog("initializing "+SDK_VERSION);
				initsdk(secret_key);
			}
		}
		else{
			writelog("invalid parameters" + ",  failed to get PellerenSDK instance");			
		}
	}

	/**
	 * Same as the two-argument constructor, except meta_data must also be non-empty; it is stored
	 * before initsdk so the init request already carries it.
	 */
	PellerenSDK(Context context,String secret_key,String meta_data){
		if(context !=null){
			this.context = context;
			if(!permissionLookup(this.context, "android.permission.INTERNET")){
				writelog("please add android.permission.INTERNET in manifest file" + ", failed to get PellerenSDK instance");		
			}
			else if(TextUtils.isEmpty(secret_key)){
				writelog("invalid secret_key" + ",failed to get PellerenSDK instance");
			}
			else if(TextUtils.isEmpty(meta_data)){
				writelog("invalid developer data" + ",failed to get PellerenSDK instance");
			}
			else{
				this.meta_data = meta_data;
				writelog("initializing "+SDK_VERSION);
				initsdk(secret_key);
			}
		}
		else{
			writelog("invalid parameters" +", failed to get PellerenSDK instance");			
		}
	}
	
	/**
	 * @param context (preferably use application context to get singleton instance)
	 * @param secret_key (***REQUIRED***)
	 */
	public synchronized static PellerenSDK getPellerenSDKInstance(Context context, String secret_key){		
		// Once created, later calls return the same instance even with a different key, and even
		// if the first construction failed validation.
		if (sInstance == null) {
			sInstance = new PellerenSDK(context,secret_key);	
		}
		return sInstance;
	}
	
	/**
	 * Whichever getter runs first decides whether meta_data is set at construction; addMetaData
	 * can still set it afterwards.
	 */
	public synchronized static PellerenSDK getPellerenSDKInstance(Context context, String secret_key, String meta_data){
		if (sInstance == null) {
			sInstance = new PellerenSDK(context,secret_key,meta_data);	
		}
		return sInstance;
	}
	
	/**
	 * A new id is generated only when none is stored, and saved only when non-empty, so a failed
	 * generation leaves the preference blank and the next call tries again.
	 */
	private void initDeviceId() {
		String uuid = readPreference(context, PELLEREN_DEVICE_ID);
		if(TextUtils.isEmpty(uuid)){
			PellerenId pellerenId = new PellerenId(context);
			String generated_uuid = pellerenId.get();
			if(!TextUtils.isEmpty(generated_uuid)){
				writePreference(context, PELLEREN_DEVICE_ID, generated_uuid);
			}
		}				
	}

	/**
	 * No stored version, or a different one, means initConfig with new_install true; the same
	 * version with a different key clears the old key and re-inits; the same version and key skip
	 * the network and reuse the key. Example: stored "4" and current "5" lead to initConfig(true,
	 * true, "5", key).
	 */
	private void initsdk(String secret_key) {
		if(context !=null && !TextUtils.isEmpty(secret_key)){
			String versionCode = getAppVersionCode(this.context);
			if(!TextUtils.isEmpty(versionCode)){
				String prev_versionCode = readPreference(context, PELLEREN_VERSION_CODE);
				if(TextUtils.isEmpty(prev_versionCode) || !prev_versionCode.equalsIgnoreCase(versionCode)){
					//New Install or Update
					initConfig(true,true,versionCode,secret_key);
				}else{
					//Same version already installed
					String prev_secret_key = readPreference(context, PELLEREN_APP_ID);
					// The comparison ignores case, so keys that differ only in letter case count
					// as unchanged and no init request is sent.
					if(!prev_secret_key.equalsIgnoreCase(secret_key)){
						//retain new key
						clearPreference(context, PELLEREN_APP_ID);
						initConfig(true,true,versionCode,secret_key);
					}else{
						//nothing changed, reuse the stored key
						initConfig(false,false,versionCode,prev_secret_key);
					}
				}													
			}else{
				writelog("invalid versionCode, failed to confiure sdk.");
			}
		}else{
			writelog("invalid parameters, failed to confiure sdk");						
		}
	}
	
	/*
	 * Reads the screen size once
	 */
	private void initWindow(){
		// Runs only while either dimension is still -1, so the display is measured once per
		// instance even though both the init and offline-crash paths call this method.
		if(screenWidth ==-1 || screenHeight ==-1){
			final DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);			
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}				
	}
	
	/**
	 * The common envelope for init, crash, feedback and config requests. It embeds
	 * pellerenSecretKey, which is still unset during init, so initConfig overwrites secret_key
	 * afterwards.
	 */
	private JSONObject getDevicePostData(String request_type) throws JSONException {
		JSONObject postData = new JSONObject();
		postData.put("pelleren_sdk", SDK_VERSION_CODE);
		postData.put("request_type", request_type);
		// Epoch milliseconds at the moment the request is built, not when it is sent.
		postData.put("date", System.currentTimeMillis());
		postData.put("secret_key", pellerenSecretKey);
		postData.put("app_version", getAppVersion(this.context));
		postData.put("app_version_code", getAppVersionCode(this.context));
		if(context !=null){
			postData.put("app_package", context.getPackageName());
		}
		return postData;
	}
	
	/**
	 * Small parameter object sent alongside each request body; initConfig replaces its key with
	 * the candidate key because the field is not yet assigned.
	 */
	private JSONObject getParameters() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("secret_key", pellerenSecretKey);
		params.put("pelleren_sdk", SDK_VERSION_CODE);
		return params;	
	}
	
	/**
	 * Uses the cached screen size, which is -1 if initWindow has not run yet, and adds network
	 * state only when haveInternet returns a non-null object.
	 */
	private JSONObject getDeviceState() throws JSONException {
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put(DEVICEINFO, getDeviceInfo(screenWidth, screenHeight));
		JSONObject _networkInfo = haveInternet(context);
		if (_networkInfo != null) {
			deviceInfo.put(NETWORKINFO, _networkInfo);
		}
		return deviceInfo;
	}
	
	/**
	 * Enables or disables crash reporting
	 * @param bool : false to disable crash reporting (default is true)
	 */
	public void enableCrashReporting(boolean bool){
		// Takes effect only if called before the background init or offline-crash task runs
		// enableCrashReporting(); this setter does not remove a handler that is already installed.
		enableCrash = bool;
	}
		
	/**
	 * Passes callback to the reporter so uncaught exceptions reach reportLogs below.
	 */
	private void enableCrashReporting() {
		if(enableCrash){
			writelog("configuring crash reporting");
			exceptionHandler = PellerenCrashReporter.getInstance();
			exceptionHandler.init(context, callback);
		}
	}
	
	/**
	 * Path used when the stored configuration is reused. It performs the same setup as the init
	 * task (crash handler, device id, screen size) without an init request, then uploads any
	 * stored trace.
	 */
	private synchronized void sendOfflineCrash() {
		if(context !=null){
			AsyncTask<String, Void, String> asynctask = new AsyncTask<String, Void, String>() {
				protected String doInBackground(String... params) {
					enableCrashReporting();
					initDeviceId();
					initWindow();
					return submitCrashes();
				}
			};
			asynctask.execute();
		}else{
			writelog("crashreport:"+NETWORK_ERROR);
		}
	}
	
	/**
	 * Reads the stored trace file and, if it is non-empty, sends the whole text as the body. The
	 * file is deleted only when submitLogs returns a non-null object, and on any error it stays
	 * for a later attempt. The returned "" only serves as the AsyncTask result.
	 */
	protected String submitCrashes() {	
		try {
			String snapshot = checkOfflineCrash(context);
			if(!TextUtils.isEmpty(snapshot)){
				JSONObject object = submitLogs(getParameters().toString(), snapshot);
				clearCrashReports(object);
				writelog("crashreport:offline crash report submitted successfully");
			}
		} catch (PellerenError e) {
			writelog("crashreport:"+e.getMessage());
		} catch (JSONException e) {
			writelog("crashreport:"+"JSONException");
		}
		return "";
	}

	/**
	 * Deleting the file means the next writeToOfflineCrash starts a fresh history instead of
	 * appending to traces already uploaded.
	 */
	private void clearCrashReports(JSONObject object) {
		if (object != null && context != null) {
			context.deleteFile(PELLEREN_CRASH_SNAP_SHOT);
		}		
	}
	
	/**
	 * With initRequired false, the stored key is accepted at once on the calling thread. With
	 * true, the init request is posted in the background, and the key is assigned only after the
	 * server call returns without a PellerenError.
	 */
	private synchronized void initConfig(final boolean initRequired,final boolean new_install,final String version_code,final String secret_key) {
		if(context !=null){
			if(initRequired){
				AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {					
					protected String doInBackground(String... args) {
						try {
							initDeviceId();
							initWindow();
							enableCrashReporting();
							JSONObject postData = getDevicePostData("init");
							// Overrides the null key placed by getDevicePostData, since
							// pellerenSecretKey is assigned only after this request succeeds.
							postData.put("secret_key", secret_key);
							postData.put("new_install", new_install);
							postData.put("app_version_code", version_code);
							JSONObject initObj = new JSONObject();
							initObj.put("device_state", getDeviceState());
							initObj.put("locale", Locale.getDefault());
							initObj.put("uuid", readPreference(context, PELLEREN_DEVICE_ID));
							if(!TextUtils.isEmpty(meta_data)){
								initObj.put("devuuid", meta_data);
							}									
							postData.put("init", initObj);
							JSONObject params = getParameters();
							params.put("secret_key", secret_key);
							JSONObject object = PellerenNetworkUtils.initConfig(params.toString(), postData.toString());
							// A null activity means a server message is only logged, not toasted.
							parseResult(null,object);
							// Assigned only after the server call returns, so feedback, update
							// checks and live crash upload stay disabled until this point.
							pellerenSecretKey = secret_key;
							// Persisting the key and version code makes the next launch with the
							// same values take the no-network branch in initsdk.
							writePreference(context, PELLEREN_APP_ID,pellerenSecretKey);
							writePreference(context, PELLEREN_VERSION_CODE, version_code);
							writelog("confiured "+SDK_VERSION+" successfully");							
							// Runs on this same background thread and uploads any trace saved
							// before the key existed.
							submitCrashes();
						} catch (PellerenError e) {
							// Clearing the key disables the gated APIs. The version code is not
							// written, so the next launch sends init again.
							pellerenSecretKey ="";
							writePreference(context, "init", false);
							writelog("failed to configure "+SDK_VERSION+" "+ e.getMessage());
						} catch (JSONException e) {
							pellerenSecretKey ="";
							writePreference(context, "init", false);
							writelog("failed to configure "+SDK_VERSION+" "+ e.getMessage());
						}
						return "";
					}
				};
				asyncTask.execute();	
			}else{
				// In this branch the key is usable as soon as the constructor returns, before any
				// background work has finished.
				pellerenSecretKey = secret_key;
				writelog("confiured "+SDK_VERSION+" successfully");
				sendOfflineCrash();
			}
		}		
	}
	
	
	/**
	 * The activity given to registerUpdateReceiver. unRegisterUpdateReceiver clears it, and the
	 * update task checks it before showing a dialog.
	 */
	Activity receiverActivity;
	/**
	 * The update alert currently shown, kept so unRegisterUpdateReceiver can dismiss it.
	 */
	AlertDialog dialog = null;
	/**
	 * Kept so a repeated registerUpdateReceiver or unRegisterUpdateReceiver can cancel a check
	 * that has not finished.
	 */
	AsyncTask<Void, Void, JSONObject> updateTask = null;
	/**
	 * Kept so a new startDownload cancels an unfinished earlier download.
	 */
	AsyncTask<Void, Integer, Boolean> downloadTask = null;
	// Pelleren Crash Reporter
	PellerenCrashReporter exceptionHandler;
	
	/**
	 * Forwards uncaught exceptions to reportLogs.
	 */
	PellerenCallback callback = new PellerenCallback() {

		// Invoked by the crash reporter from the uncaught-exception path, with the handler to
		// chain to afterwards.
		@Override
		public void submitLogs(final UncaughtExceptionHandler handler, final Thread thread, final Throwable throwable) {
			reportLogs(handler, thread, throwable);
		}
	};
	
	/**
	 * The report, and the later choice between chaining to the handler or killing the process,
	 * both run inside the background task rather than on the crashing thread.
	 */
	synchronized void reportLogs(final UncaughtExceptionHandler handler, final Thread thread, final Throwable throwable) {
		
		AsyncTask<Void, Void, Boolean> _asyncTask = new AsyncTask<Void, Void, Boolean>() {

			protected Boolean doInBackground(Void... params) {
				// These placeholders are reported when the throwable has no stack frames.
				String fileName = "unknown";
				String methodName = "unknown";
				String className = "unknown";
				int lineNumber = 0;
				if (throwable != null) {
					StackTraceElement[] stackArray = throwable.getStackTrace();
					if (stackArray != null && stackArray.length > 0) {
						// The first frame is where the exception was thrown; it supplies the file,
						// class, method and line fields of the report.
						StackTraceElement element = stackArray[0];
						if (element != null) {
							className = element.getClassName();
							fileName = element.getFileName();
							lineNumber = element.getLineNumber();
							methodName = element.getMethodName();
						}
					}
				}   
				final StringWriter writer = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(writer);
				throwable.printStackTrace(printWriter);
				String full_exception = writer.toString();
				printWriter.close();
				// saved offline if submitting fails
				String post_data = full_exception;
				try {
					writelog("crashreport:found new problem");
					// Without a key the trace is only saved; submitCrashes uploads it after a
					// later successful init or reuse.
					if(TextUtils.isEmpty(pellerenSecretKey)){
						writeToOfflineCrash(full_exception);						
					}else{
						JSONObject object = getParameters();
						post_data = getCrashReportJSON(full_exception, fileName, className, methodName,
								lineNumber);
						object = submitLogs(object.toString(),post_data);
						parseResult(null,object);
						writelog("crashreport:crash report submitted successfully");
					}
				} catch (PellerenError e) {
					writeToOfflineCrash(post_data);
					writelog("crashreport:"+e.getMessage());
				} catch (JSONException e) {
					writeToOfflineCrash(post_data);
					writelog("crashreport:"+e.getMessage());
				}
				// The chaining or killing happens whether the upload succeeded, failed or was
				// skipped.
				if (defaultReportingMode == CrashReportingMode.DEFAULT) {
					handler.uncaughtException(thread, throwable);
				} else {
					writelog("Error occured : " + full_exception);
					// Ends the process itself, then also calls System.exit with status 10.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				}
				return true;
			}
		};
		_asyncTask.execute();
	}

	/**
	 * File name inside the app's private files directory, shared by the writer, the reader and
	 * clearCrashReports.
	 */
	static final String PELLEREN_CRASH_SNAP_SHOT = "pelleren.trace";
	/**
	 * Merges a new trace into the file. If it equals the whole stored text (ignoring case),
	 * nothing is written. Otherwise old text, new trace and a line separator are joined and the
	 * file is rewritten in full. Example: the file holds trace A and B arrives, so the file
	 * becomes A, then B, then a separator.
	 */
	synchronized void writeToOfflineCrash(String full_exception) {
		if(context !=null && !TextUtils.isEmpty(full_exception)){	
			try {
				StringBuilder builder = new StringBuilder();
				String old_crash = checkOfflineCrash(context);
				writelog("crashreport:analysing new problem");
				// The comparison is against the whole file content, so a trace that matches only
				// one entry of a multi-trace file is still appended.
				if(!TextUtils.isEmpty(old_crash) && old_crash.equalsIgnoreCase(full_exception)){
					writelog("crashreport:analysed as old problem");
					return;
				}
				if(!TextUtils.isEmpty(old_crash) && !old_crash.equalsIgnoreCase(full_exception)){
					String end_token = System.getProperty("line.separator");
					builder.append(old_crash).append(full_exception).append(end_token);
					full_exception = builder.toString();
					writelog("crashreport:analysed as new problem");
				}				
				// MODE_PRIVATE truncates the file, which is why the old content was merged into
				// full_exception first.
				FileOutputStream fos = context.openFileOutput(PELLEREN_CRASH_SNAP_SHOT ,Context.MODE_PRIVATE); 
				fos.write(full_exception.getBytes());
				fos.close();
			} catch (IOException e) {
				writelog("crashreport:failed to save new problem");
			}
		}else{
			writelog("crashreport:failed to analyse new problem");
		}
	}
	
	
	/**
	 * Returns History of saved off line crashes if any
	 * @param context
	 * @return String
	 */
	public static String checkOfflineCrash(Context context) {
		// Each line is re-joined with the system line separator, so any non-empty result ends with
		// one; a missing file gives "".
		StringBuffer buffer = new StringBuffer();
		if(context !=null){ 
			try {
				String nextLine = System.getProperty("line.separator");
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(PELLEREN_CRASH_SNAP_SHOT)));
				String line;
				while ((line = reader.readLine()) != null) {
					buffer.append(line).append(nextLine);
				}
				reader.close();
			}catch (FileNotFoundException e){
				 // A missing file is the normal case when no crash has been stored.
				 writelog("crashreport:not found any crash");
			} 
			catch (IOException e) {
				//read error, keep what was read so far
			} 
		}
		return buffer.toString();
	}

	/**
	 * Wraps the trace and top-frame details in the "crash" request envelope, together with a
	 * logcat snapshot, a memory snapshot, the device state and the device id; the line number is
	 * sent as a string.
	 */
	private String getCrashReportJSON(String full_exception, String fileName, String className, String methodName,
			int lineNumber) throws JSONException, PellerenError {
		JSONObject object = getDevicePostData("crash");
		JSONObject crash_obj = new JSONObject();
		crash_obj.put("full_exception", full_exception);
		crash_obj.put("file", fileName);
		crash_obj.put("class", className);
		crash_obj.put("method", methodName);		
		crash_obj.put("logcat", getLogSnapshot(context,""));
		crash_obj.put("memdump", getMemSnapShot());
		crash_obj.put("lineno", Integer.toString(lineNumber));
		crash_obj.put("device_state", getDeviceState());
		crash_obj.put("uuid", readPreference(context, PELLEREN_DEVICE_ID));
		object.put("crash", crash_obj);
		if(!TextUtils.isEmpty(meta_data)){
			crash_obj.put("devuuid", meta_data);
		}
		return object.toString();
	}
		
	protected boolean validateEmail(String emailAddress) {
		Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}
	
	/**
	 * Views are found by tag in the built layout. If any of the four inputs is absent, the send
	 * button does nothing, and a missing button simply gets no listener.
	 */
	private void openDefaultDialog(final Activity activity, final PellerenListener actionListener){
		// Base context view
		LinearLayout mainlayout = new PellerenView(activity);
		
		final Dialog screenDialog = new Dialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar);
		
		final EditText feedback = (EditText) mainlayout.findViewWithTag("pelleren_feedback");			
		final EditText email = (EditText) mainlayout.findViewWithTag("pelleren_email");
		final Spinner category = (Spinner) mainlayout.findViewWithTag("pelleren_feedback_category");		
		final CheckBox addinfo = (CheckBox) mainlayout.findViewWithTag("pelleren_addinfo_checkbox");
		Button submit = (Button) mainlayout.findViewWithTag("pelleren_send");
		if(submit !=null){
			submit.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (feedback != null && email != null && addinfo != null && category != null) {
						String pelleren_description = feedback.getText().toString();
						String pelleren_email = email.getText().toString();
						if(!TextUtils.isEmpty(pelleren_email)){
							// Marking the email does not stop the handler by itself; the else-if
							// below skips submission whenever the email is non-empty and invalid.
							if(!validateEmail(pelleren_email)){
								email.setError("Please enter valid email.");
							}			
						}
						int cPosition = category.getSelectedItemPosition();
						// Stored in an instance field, so the last category chosen in the dialog
						// persists across openings.
						defaultfeedbackCategory = fromInt(cPosition);
						
						if(TextUtils.isEmpty(pelleren_description)){	
							feedback.setError("Please enter valid feedback.");
							reportErrorBack(actionListener, new PellerenError("Please enter valid feedback."));
						}
						else if(TextUtils.isEmpty(pelleren_email) || validateEmail(pelleren_email)){
							if(screenDialog !=null && screenDialog.isShowing()){
								screenDialog.dismiss();
							}
							writelog("feedback:submitting feedback");
							showToastMessage(activity,"Please wait, submitting feedback.");
							submitFeedback(activity, actionListener, pelleren_email, pelleren_description, defaultfeedbackCategory, addinfo.isChecked());
						}
											
					}
				}
			});
		}
		
		Button cancel = (Button) mainlayout.findViewWithTag("pelleren_cancel");
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					screenDialog.dismiss();
				}
			});
		}
		// The shorter screen side keeps the dialog narrow in landscape; for example 1920x1080
		// gives 1080. A size of -1 falls back to FILL_PARENT.
		int width = Math.min(screenWidth, screenHeight);
		if (width <= 0) {
			width = WindowManager.LayoutParams.FILL_PARENT;
		}
		// Window features must be requested before setContentView, which is why this comes before
		// the content is set.
		screenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		screenDialog.getWindow().setLayout(width, WindowManager.LayoutParams.FILL_PARENT);
		screenDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		screenDialog.setContentView(mainlayout);
		screenDialog.show();
	}
	
	/**
	 * Use this API to open Default dialog for feedback
	 * @param activity
	 * @param actionListener
	 */
	public void openFeedbackDialog(final Activity activity,final PellerenListener actionListener) {
	// This overload requires a listener; the single-argument overload passes null, leaving only
	// toasts.
	if (activity != null && !TextUtils.isEmpty(pellerenSecretKey) && actionListener != null) {
		openDefaultDialog(activity,actionListener);
	}
	else{
		writelog("feedback:failed to open feedback dialog , sdk not configured properly");					
	}		
	}

	/**
	 * Use this API to open default dialog for feedback
	 * @param activity
	 */
	public void openFeedbackDialog(final Activity activity) {
		if (activity != null && !TextUtils.isEmpty(pellerenSecretKey)) {
			openDefaultDialog(activity,null);
		}else{
			writelog("feedback:failed to open feedback dialog , sdk not configured properly");				
		}		
	}
	
	/**
	 * Use this API to submit feedback and user email by passing as arguments.
	 * @param listener
	 * @param email
	 * @param description
	 * @param feedback_category
	 * @param attachDeviceInfo
	 */
	public void submitFeedback(PellerenListener listener, final String email, final String description, final PellerenFeedbackCategory feedback_category,  final boolean attachDeviceInfo) {
		// A null activity means no toasts are shown; outcomes reach only the listener and the log.
		submitFeedback(null,listener, email, description, feedback_category, attachDeviceInfo);
	}
	
	/**
	 * Use this API to submit feedback and user email by passing as arguments.
	 * @param email
	 * @param description
	 * @param feedback_category
	 * @param attachDeviceInfo
	 */
	public void submitFeedback(final String email, final String description, final PellerenFeedbackCategory feedback_category, final boolean attachDeviceInfo) {
		// With neither activity nor listener, the outcome is visible only in the log.
		submitFeedback(null,null, email, description, feedback_category, attachDeviceInfo);		
	}
	
	/**
	 * Called from default dialog also
	 * @param activity (can be null in case of custom user interface)
	 * @param listener (can be null in case of default user interface)
	 * @param email
	 * @param description
	 * @param feedback_category
	 * @param attachDeviceInfo
	 */
	private void submitFeedback(final Activity activity, final PellerenListener actionListener, final String email, final String description, final PellerenFeedbackCategory feedback_category,  final boolean attachDeviceInfo) {		
		// Runs only with a context, but does not check pellerenSecretKey, so the request may carry
		// an empty key before init completes.
		if(context !=null){
			AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
				protected void onPreExecute() {
					super.onPreExecute();
				}
				protected Boolean doInBackground(Void... params) {
					boolean retVal = false;
					try {
						
						// An empty description skips the network entirely, and onPostExecute
						// reports INVALID_INPUT_DESC.
						if(!TextUtils.isEmpty(description)){	
							JSONObject postData = getParameters();
							JSONObject object = getDevicePostData("feedback");
							JSONObject feedback_obj = new JSONObject();
							feedback_obj.put("text", description);
							// A blank email is sent as the literal "unknown".
							if(TextUtils.isEmpty(email)){
								feedback_obj.put("email", "unknown");
							}else{
								feedback_obj.put("email", email);
							}
							feedback_obj.put("uuid", readPreference(context, PELLEREN_DEVICE_ID));
							feedback_obj.put("tag", getOriginalCategory(feedback_category));
							if (attachDeviceInfo){
								feedback_obj.put("device_state", getDeviceState());
							}
							if(!TextUtils.isEmpty(meta_data)){
								feedback_obj.put("devuuid", meta_data);
							}							
							object.put("feedback", feedback_obj);
							object = PellerenNetworkUtils.submitFeedback(postData.toString(), object.toString());
							parseResult(activity,object);
							retVal = true;
						}else{
							retVal = false;
						}
					} catch (JSONException e) {
						// After this error report, retVal stays false, so onPostExecute also
						// reports NETWORK_ERROR to the same listener.
						reportErrorBack(actionListener, new PellerenError("feedback-JSONException"));
					} catch (PellerenError e) {
						// A server or network error reaches the listener here, then again as
						// NETWORK_ERROR from onPostExecute.
						reportErrorBack(actionListener, e);
					}
					return retVal;
				}
				
				protected void onPostExecute(Boolean result) {
					if(result){
						writelog("Feedback submitted successfully");
						showToastMessage(activity,"Feedback submitted successfully");
						reportSuccessBack(actionListener);
					}else{						
						
						if(TextUtils.isEmpty(description)){
							showToastMessage(activity,INVALID_INPUT_DESC);	
							reportErrorBack(actionListener, new PellerenError(INVALID_INPUT_DESC));
						}else{
							showToastMessage(activity,NETWORK_ERROR);
							reportErrorBack(actionListener, new PellerenError(NETWORK_ERROR));
						}						
					}
					super.onPostExecute(result);
				}
				
			};
			asyncTask.execute();
		}else{
			writelog("feedback:SDK not configured properly");
		}
	}
	
	/**
	 * Expects a response with a "body" object containing "message". Missing parts are ignored, and
	 * a toast is shown only when an activity is given.
	 */
	protected void parseResult(final Activity activity, JSONObject object) {
		if(object==null || !object.has("body")){
			return;
		}
		try {
			JSONObject responseBody = object.getJSONObject("body");						
			if (responseBody != null && responseBody.has("message")) {
				final String message = responseBody.getString("message");
				showToastMessage(activity,message);
				writelog(message);
			}
		} catch (JSONException e) {
			//ignore here
		}
	}

	/**
	 * A null listener is ignored, so callers can pass null freely.
	 */
	protected void reportSuccessBack(final PellerenListener listener) {
		if(listener !=null){
			listener.onPellerenActionCompleted();
		}
	}

	/**
	 * Both listener and error must be non-null for the callback to run.
	 */
	protected void reportErrorBack(final PellerenListener actionListener, PellerenError pellerenError) {
		if(actionListener !=null && pellerenError!=null){
			actionListener.onPellerenError(pellerenError);
		}
	}

	/**
	 * Posts the toast through runOnUiThread, so background tasks can call it directly; a null
	 * activity or an empty message shows nothing.
	 */
	private void showToastMessage(final Activity activity, final String message) {
		if(activity !=null && !TextUtils.isEmpty(message)){
			activity.runOnUiThread(new Runnable() {				
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();	
				}
			});			
		}
	}
	
	/**
	 * Tag feedback and crash reports with user specific identifiers
	 * @param data (identifier)
	 */
	public void addMetaData(String data){
		// An empty value leaves any previous identifier in place.
		if(!TextUtils.isEmpty(data)){
			meta_data = data;	
		}else{
			writelog("Invalid identifier");	
		}		
	}
	
	/**
	 * By Default Crash reporting mode is {@link CrashReportingMode#DEFAULT}
	 * Use this API to set your preferred mode {@link CrashReportingMode#SILENT}
	 * @param mode
	 */
	public void setCrashReportingMode(CrashReportingMode mode){
		// A null mode is ignored and the current mode is kept.
		if(mode !=null){
			defaultReportingMode = mode;
		}
	}
	
	/**
	 * This API can be called in your activity onDestroy().
	 */
	public void unRegisterUpdateReceiver(){
		// Does nothing when no key is set. It dismisses the update alert and cancels the check,
		// but not a running download.
		if(!TextUtils.isEmpty(pellerenSecretKey)){
			writelog("unregistred update receiver");
			if(dialog !=null){
				dialog.dismiss();
				dialog = null;
			}
			if(updateTask !=null && updateTask.getStatus() != AsyncTask.Status.FINISHED){
				updateTask.cancel(true);
				updateTask = null;
			}
			if(receiverActivity !=null){
				receiverActivity = null;	
			}
		}
	}
	
	/**
	 * This API should be called only in your first activity of the application.
	 * 
	 * 
	 * @param activity
	 */
	public void registerUpdateReceiver(final Activity activity){
		// The activity is stored before the guard, so even a call that returns early replaces the
		// previous receiver.
		receiverActivity = activity;
		if(receiverActivity == null || TextUtils.isEmpty(pellerenSecretKey)){
			return;
		}
		// Cancels an unfinished check so only one update check runs at a time.
		if(updateTask !=null && updateTask.getStatus() != AsyncTask.Status.FINISHED){
			updateTask.cancel(true);
			updateTask = null;
		}
		updateTask = new AsyncTask<Void, Void, JSONObject>() {
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected void onCancelled() {				
				writelog("canceling updates");
			}
			
			@Override
			protected JSONObject doInBackground(Void... params) {				
				try {
					writelog("checking updates");
					JSONObject postData = getDevicePostData("config");
					// The config response goes to onPostExecute; a null on error is logged there
					// as no update available.
					return config(postData.toString());						
				} catch (PellerenError e) {
					writelog(e.getMessage());
				} catch (JSONException e) {
					writelog("JSONException");
				}
				return null;
			}

			protected void onPostExecute(JSONObject object) {
				try {
					// A missing "show_update" counts as false.
					if(receiverActivity !=null && object !=null && object.optBoolean("show_update", false)){
						JSONObject _msgObject = object.getJSONObject("update_msg");
						if(_msgObject !=null){
							writelog("New update available");
							final String _title = _msgObject.optString("message_title", "");
							final String _message = _msgObject.optString("message", "");
							final String market_url = _msgObject.optString("target_url", "");
							final boolean _isForceUpdate = _msgObject.optBoolean("force_market_open", false);
							final boolean update_from_server = _msgObject.optBoolean("update_from_server", false);
							final String button1_title = _msgObject.optString("button1_title", "Update");
							final String button2_title = _msgObject.optString("button2_title", "Dismiss");				
							// A non-forced update is shown only until the stored flag is set; a
							// forced update is shown on every check.
							if(readPreference(context, "is_update_shown", false) && !_isForceUpdate){
								return;
							}
							// Title, message and target URL must all be non-empty, or no dialog
							// appears.
							if(!TextUtils.isEmpty(_title) && !TextUtils.isEmpty(_message) && !TextUtils.isEmpty(market_url)){
								receiverActivity.runOnUiThread(new Runnable() {
									public void run() {
										// Built on the activity parameter; receiverActivity is
										// used only for the null check and for runOnUiThread.
										dialog = new AlertDialog.Builder(activity).create();
										dialog.setIcon(android.R.drawable.ic_dialog_alert);
										dialog.setTitle(_title);
										dialog.setMessage(_message);
										dialog.setButton(DialogInterface.BUTTON1, button1_title, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog1,int which) {
												// Either downloads the apk in-app or opens the URL;
												// a forced update then finishes the activity.
												if(update_from_server){
													startDownload(activity, _isForceUpdate, market_url);
												}
												else{
													launchUrl(activity, market_url);
													if(_isForceUpdate && activity !=null){
														activity.finish();	
													}
												}
											}
										});
										// A forced update gets no dismiss button and cannot be
										// cancelled, leaving the update button as the only way
										// out.
										if(!_isForceUpdate){
											dialog.setButton(DialogInterface.BUTTON2, button2_title, new DialogInterface.OnClickListener() {							
												public void onClick(DialogInterface dialog, int which) {
													if(_isForceUpdate && activity !=null){
														activity.finish();	
													}
												}
											});
										}
										dialog.setCancelable(!_isForceUpdate);
										dialog.show();
										// Written after the dialog is shown, so a non-forced
										// update is not offered again.
										writePreference(context, "is_update_shown", true);
									}
								});
							}
						}
					}else{
						writelog("no update available");
					}
				} catch (JSONException e) {	}
				super.onPostExecute(object);
			}
		};
		updateTask.execute();
	}

	/**
	 * Any position outside 0 to 3, such as -1 when nothing is selected, maps to OTHER.
	 */
	static PellerenFeedbackCategory fromInt(int x) {
	    switch (x) {
	    case 0:
	        return PellerenFeedbackCategory.FEEDBACK;
	    case 1:
	        return PellerenFeedbackCategory.BUG;
	    case 2:
	        return PellerenFeedbackCategory.FEATURE_REQUEST;
	    case 3:
	        return PellerenFeedbackCategory.OTHER;	    
	    }
	    return PellerenFeedbackCategory.OTHER;
	}
	
	/**
	 * A null category also returns "other".
	 */
	static String getOriginalCategory(PellerenFeedbackCategory category) {
	    if(PellerenFeedbackCategory.FEEDBACK == category){
	    	return "feedback";
	    }
	    else if(PellerenFeedbackCategory.BUG == category){
	    	return "bug";
	    }else if(PellerenFeedbackCategory.FEATURE_REQUEST == category){
	    	return "feature";
	    }else if(PellerenFeedbackCategory.OTHER == category){
	    	return "other";
	    }
	    return "other";
	}
	
	/**
	 * An unfinished earlier download is cancelled so only one runs at a time.
	 */
	private void startDownload(final Activity activity,final boolean _isForceUpdate,final String targetUrl) {
		if(downloadTask !=null && downloadTask.getStatus() != AsyncTask.Status.FINISHED){
			downloadTask.cancel(true);
			downloadTask = null;
		}
		downloadTask = new AsyncTask<Void, Integer, Boolean>() {

			private ProgressDialog mProgressDialog;
			// Prefixed with the app name; doInBackground appends the current millis and ".apk",
			// giving a name like App_<millis>.apk, or new_<millis>.apk when the name is empty.
			private String outFileName = getAppName(activity)+"_";
			boolean isSdPresent = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(activity);
				mProgressDialog.setMessage("Downloading new version...");
				mProgressDialog.setIndeterminate(false);
				// Not cancelable, so the user waits until the download ends or fails.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// External storage is used only with write permission and mounted media;
					// otherwise the file goes to the app's files directory.
					if(permissionLookup(context, "android.permission.WRITE_EXTERNAL_STORAGE")){
						//Check Sdcard storage
						String state = Environment.getExternalStorageState();
						if (Environment.MEDIA_MOUNTED.equals(state)) {
						    //we can read and/or write
							isSdPresent = true;
						}
					}
					URL url = new URL(targetUrl);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("GET");
					con.setDoOutput(false);
					// this will be useful so that you can show a tipical 0-100%
					// progress bar
					con.connect();
					// Used as the denominator for the percentage. Example: with 2,048,000 bytes in
					// total, 1,024,000 bytes read gives 50.
					int lengthOfFile = con.getContentLength();
					if(TextUtils.isEmpty(outFileName)){
						outFileName = "new_";
					}
					outFileName = outFileName+System.currentTimeMillis()+".apk";
					//write data and flush								
					FileOutputStream fileOutputStream;
					if(isSdPresent){
						File folder= new File(Environment.getExternalStorageDirectory()+"/Pelleren");
						if(!folder.exists()){
							folder.mkdir();
						}
						fileOutputStream = new FileOutputStream(folder+"/"+outFileName);
					}
					else{
						fileOutputStream = context.openFileOutput(outFileName, Context.MODE_WORLD_READABLE);	
					}
					
					InputStream is = con.getInputStream();

					byte[] buffer = new byte[1024];
					long total = 0;
					int len;
					int progress_prev =0;
					while ((len = is.read(buffer)) > 0) {
						total += len; // total = total + len
						// publishing the progress....
						int progress = (int)((total*100)/lengthOfFile);
						// Progress is published only when the whole percentage changes, not after
						// every 1 KB buffer.
						if(progress != progress_prev){
							publishProgress(progress);
							progress_prev = progress;
						}						
						fileOutputStream.write(buffer, 0, len);
					}					
					fileOutputStream.flush();
					fileOutputStream.close();
					is.close();
					writelog("Downloaded latest version: "+outFileName+" | Size: "+total);
				} catch (Exception e) {
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if(result){
					// InstallFile rebuilds the path from isSdPresent and outFileName, so it must
					// match where doInBackground wrote the file.
					if(!InstallFile(activity, isSdPresent, outFileName)){
						showToastMessage(activity, "Failed to download, launching browser");
						launchUrl(activity, targetUrl);
					}
				}
				else{
					showToastMessage(activity,"Failed to auto download latest version, Launching in browser");
					launchUrl(activity, targetUrl);	
				}	
				// A forced update finishes the activity whether the install prompt or the browser
				// fallback was used.
				if(_isForceUpdate && activity !=null){
					activity.finish();	
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {			
				if (mProgressDialog != null) {
					mProgressDialog.setProgress(values[0]);
				}
			}
		};
		downloadTask.execute();
	}

	/**
	 * Prompts installation of the downloaded apk
	 */
	private boolean InstallFile(Activity activity, boolean isSdPresent, String outFileName) {
		// Rebuilds the same path startDownload wrote to. It returns false if starting the install
		// intent throws, and the caller then opens the URL instead.
		try {
			File installFile;
			if(isSdPresent){
				installFile = new File(Environment.getExternalStorageDirectory()+"/Pelleren/"+outFileName);
			}else{
				installFile = new File(activity.getFilesDir(), outFileName);	
			}			
			Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(
					Uri.fromFile(installFile),
					"application/vnd.android.package-archive");
			activity.startActivity(promptInstall);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}		
}
