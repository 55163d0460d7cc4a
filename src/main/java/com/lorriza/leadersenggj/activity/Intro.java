/*
 * Runs the startup splash: it takes in content shared to the app, works out the stored login level
 * and access key, logs in against the server on a worker thread, and then opens MainTab or
 * MainListTab once at least two seconds have passed. The login level comes from SharedPreferences,
 * or from the line-based file pref.sto when the preferences hold none; each login method writes
 * both stores back. Because the login code runs off the main thread, every dialog, spinner change
 * and navigation is posted as a numbered message to mMainHandler. Several student accounts can be
 * stored at once (level 5). Their keys, ids and division ids are joined with "_" and their names
 * with "_And_Ro_", and these parallel lists must keep the same order.
 */
package com.lorriza.leadersenggj.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorriza.leadersenggj.AndromedaApplication;
import com.lorriza.leadersenggj.DBHandler;
import com.lorriza.leadersenggj.FCMMessagingService;
import com.lorriza.leadersenggj.Helper;
import com.lorriza.leadersenggj.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Intro extends Activity {
	/**
	 * filterAlphaNum compiles this as a regular expression on every call and rejects a typed chunk
	 * only when the whole chunk matches it.
	 */
	static public String b_str = "({[!@#$%^&*' ~`';:_=+-]})";
	/**
	 * Created in onCreate before any login thread starts, so every background path can post UI
	 * work through it.
	 */
	private Handler mMainHandler = null;
	private int myInstituteID = -1;
	private int myStudentID = -1;
	private String myStudentName = "";
	private String myInstituteStartDate = "201312";
	/**
	 * Filled from the student record by bLoginStudent and passed on to MainListTab.
	 */
	private int myDivisionID = -1;
	private String myDivisionName = "";
	/**
	 * Set only by bLoginManager; it is sent to MainTab and used for the division lookup and the
	 * negative push registration id.
	 */
	int myManagerID = -1;
	private int myInstituteLimit = 10;
	/**
	 * Login level: 0 means no stored login, 1 is set by bLoginAdmin, 2 by bLoginStudent, 3 by
	 * bLoginManager, and 5 means several student accounts are stored and one must be picked.
	 */
	private int iLevel = 0;
	private Thread mThread = null;
	/**
	 * Access key that initialization passes to the login methods; while at level 5 it holds all
	 * stored keys joined by "_" until one is picked.
	 */
	private String keyRecorded = "";
	private String nameRecorded = "";
	private boolean bTabBulletin = false;
	private boolean toAll = false;
	private boolean bQna = false;
	AndromedaApplication myApp = null;
	/**
	 * startTime is set when initialization begins and endTime when a navigation runnable fires;
	 * their difference enforces the minimum splash time.
	 */
	private long startTime, endTime;
	/**
	 * Blocks repeated taps on the OK button from starting a second login thread while one is still
	 * running.
	 */
	private boolean bLogining = false;
	/**
	 * Set by onBackPressed so that a navigation runnable already queued finishes the activity
	 * instead of opening the next screen.
	 */
	public boolean bBack = false;
	public String t_message = "";
	public String divisionInfo = "";
	/**
	 * Written only by the server lookup path of push case 1.
	 */
	int fromPushDivisionID = -1;
	String fromPushDivisionName = "";
	NodeList institutes = null;
	/**
	 * True when one student was picked from the stored accounts (through the chooser or a push).
	 * bStudentLoginCommon then merges into the stored lists instead of overwriting them, and
	 * bLoginStudent removes a key the server no longer knows.
	 */
	boolean noRefreshPreferences = false;
	/**
	 * True once an update dialog has been queued; the login methods then skip automatic navigation
	 * and leave that choice to the dialog.
	 */
	boolean bVersionPopup = false;
	/**
	 * Set by readListData and handed to MainTab through myApp.t_student_data_xml instead of an
	 * intent extra.
	 */
	private String xmlData;
	String xml;

	/**
	 * Resolves a content Uri to a file path through the MediaStore DATA column and returns "" when
	 * the provider has no such column. managedQuery ties the cursor's lifetime to this activity.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		startManagingCursor(cursor);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		try {
			return cursor.getString(column_index);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * The order of steps matters here. Share data is captured first, then duplicate tasks are
	 * checked, then the stored login is restored, then the push extras pick an account, and the
	 * handler is built before any login thread can post to it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		((NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		this.myApp = (AndromedaApplication) this.getApplication();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		// Cleared first so that a share captured by an earlier launch is not carried into this
		// one.
		myApp.fromShare = false;
		// For a single item, a content stream becomes a file path in myApp.shareUri, while plain
		// text is stored as it is. Any other Uri scheme only shows a toast and leaves fromShare
		// false.
		if (Intent.ACTION_SEND.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
				String scheme = uri.getScheme();
				if (scheme.equals("content")) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// All columns are queried and DATA is then looked up. A provider without that
					// column throws IllegalArgumentException, which cancels the share.
					Cursor cursor = getContentResolver().query(uri,
							null, null, null, null);
					cursor.moveToFirst();
					try {
						int columnIndex = cursor
								.getColumnIndexOrThrow(filePathColumn[0]);
						myApp.shareUri = cursor.getString(columnIndex);
						myApp.fromShare = true;
					} catch (IllegalArgumentException e) {
						myApp.shareUri = "";
						myApp.fromShare = false;
					}
					cursor.close();
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.onlysavedimages),
							Toast.LENGTH_SHORT).show();
				}
			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				myApp.shareUri = extras.getString(Intent.EXTRA_TEXT);
				myApp.fromShare = true;
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				ArrayList<Parcelable> list = intent
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				// Batches of more than 20 items are refused. Otherwise the paths are joined with
				// "_And_Ro_"; for example, a.jpg and b.jpg give "a.jpg_And_Ro_b.jpg".
				if (list.size() > 20) {
					Toast.makeText(this,
							getResources().getString(R.string.overfour),
							Toast.LENGTH_SHORT).show();
				} else {
					myApp.shareUri = "";
					for (Parcelable p : list) {
						Uri uri = (Uri) p;
						String uriConverted = getPath(uri);
						// The first path is assigned directly; later paths are appended behind the
						// separator.
						if (myApp.shareUri.length() > 1)
							myApp.shareUri += "_And_Ro_" + uriConverted;
						else
							myApp.shareUri = uriConverted;
					}
					myApp.fromShare = true;
				}
			}
		}

		ActivityManager mActivityManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> mTasks = mActivityManager
				.getRunningTasks(Integer.MAX_VALUE);

		// j only counts tasks outside this package, so a task of this package is skipped while j
		// is still 0. It counts as a second copy only if a foreign task was listed before it. For
		// the list [this app, launcher] nothing happens. For [other app, this app] the activity
		// finishes, unless content is being shared.
		int j = 0;
		for (ActivityManager.RunningTaskInfo runningTaskInfo : mTasks) {
			if (runningTaskInfo.baseActivity.getClassName().startsWith(this.getPackageName())) {
				if(j == 0) {
					continue;
				}
				if(!myApp.fromShare) {
					finish();
					return;
				}
			}
			j++;
		}

		SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);

		this.iLevel = appData.getInt("iLevel", 0);
		String keyRecovered = "";
		String nameRecovered = "";
		String idsRecovered = "";
		String dividsRecovered = "";
		String instRecovered = "";
		// The file is read only when the preferences hold no level. Its lines are, in order:
		// level, key, name, student ids, division ids, institute ids. Missing lines become "", and
		// a missing file leaves the level at 0, which leads to key entry.
		if(this.iLevel == 0) {
			try {
				FileInputStream fis = openFileInput("pref.sto");
				DataInputStream in = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				String sLevel = br.readLine();
				keyRecovered = br.readLine();
				nameRecovered = br.readLine();
				idsRecovered = br.readLine();
				dividsRecovered = br.readLine();
				instRecovered = br.readLine();
				br.close();

				if (sLevel != null)
					this.iLevel = Integer.parseInt(sLevel);
				if (keyRecovered == null)
					keyRecovered = "";
				if (nameRecovered == null)
					nameRecovered = "";
				if (idsRecovered == null)
					idsRecovered = "";
				if (dividsRecovered == null)
					dividsRecovered = "";
				if (instRecovered == null)
					instRecovered = "";
			} catch (IOException e) {
			}
		}

		myApp.iLevel = iLevel;

		bTabBulletin = intent.getBooleanExtra("bTabBulletin", false);
		toAll = intent.getBooleanExtra("ToALL", false);
		bQna = intent.getBooleanExtra("bQna", false);
		boolean bFromPush = false;
		// A push launch with several stored accounts picks the account from the extras. The ct
		// extra chooses which stored id list is compared with aid, and the matching index selects
		// the key at the same position. Example: ids "12_34", keys "k1_k2" and aid "34" give
		// keyRecorded "k2".
		if (this.iLevel == 5) {
			bFromPush = intent.getBooleanExtra("bFromPush", false);
			if(bFromPush) {
				String keyStored = appData.getString("myAccessKey", "");
				if(keyStored.equals("")) keyStored = keyRecovered;
				String[] ct_item;
				String[] aid_item;
				String[] mypushkeys;
				boolean bFoundKey = false;
				// Expects the ct extra to be present and numeric whenever bFromPush is set.
				int ct_item_int = Integer.parseInt(intent.getStringExtra("ct"));
				String aid = intent.getStringExtra("aid");
				switch(ct_item_int) {
					// Matches aid against the stored student ids; the preference value is used
					// first, then the file value.
					case 0:
						instRecovered = appData.getString("myStudentID", "");
						if(instRecovered.equals("")) instRecovered = idsRecovered;
						ct_item = instRecovered.split("_");
						mypushkeys = keyStored.split("_");
						bFoundKey = false;
						for(int i = 0; i < ct_item.length; i++) {
							if(ct_item[i].equals(aid)) {
								bFoundKey = true;
								keyRecorded = mypushkeys[i];
								break;
							}
						}
						break;
					case 1:
						// This branch matches aid against the stored division ids. The other
						// branch looks up each stored key on the server and compares the fourth
						// attribute of each returned record with aid as a number.
						if(!"http://api.backend.example".contains("dbserver9")) {
							instRecovered = appData.getString("myDivisionID", "");
							if (instRecovered.equals(""))
								instRecovered = dividsRecovered;
							ct_item = instRecovered.split("_");
							mypushkeys = keyStored.split("_");
							bFoundKey = false;
							for (int i = 0; i < ct_item.length; i++) {
								if (ct_item[i].equals(aid)) {
									bFoundKey = true;
									keyRecorded = mypushkeys[i];
									break;
								}
							}
						}
						else {
							instRecovered = appData.getString("myStudentID", "");
							if(instRecovered.equals("")) instRecovered = idsRecovered;
							ct_item = instRecovered.split("_");
							mypushkeys = keyStored.split("_");
							bFoundKey = false;
							for(int i = 0; i < ct_item.length; i++) {
								int div_id = Integer.parseInt(aid);
								// The Q variant is tried first, and the plain lookup is used only
								// when it returns "".
								String foundKey = DBHandler.SelectStudentInfoByKeyQ("http://api.backend.example", mypushkeys[i], 5);
								if(foundKey == "")
									foundKey = DBHandler.SelectStudentInfoByKey("http://api.backend.example", mypushkeys[i], 5);
								if (foundKey != "") {
									institutes = Helper.getXMLNodeList(foundKey);

									if (institutes != null && institutes.getLength() != 0) {
										for(int select_i = 0; select_i < institutes.getLength(); select_i++) {
											if(Integer.parseInt(institutes.item(select_i).getAttributes().item(3).getNodeValue()) == div_id) {
												keyRecorded = mypushkeys[i];
												fromPushDivisionID = div_id;
												fromPushDivisionName = institutes.item(select_i).getAttributes().item(3).getNodeValue();
												bFoundKey = true;
												break;
											}
										}
										if(bFoundKey)
											break;
									}
								}
							}
						}
						break;
					// Matches aid against the institute ids. The preference value replaces the
					// file value only when it is non-empty.
					case 2:
						String instStored = appData.getString("myInstituteID", "");
						if(!instStored.equals("")) instRecovered = instStored;
						ct_item = instRecovered.split("_");
						mypushkeys = keyStored.split("_");
						bFoundKey = false;
						for(int i = 0; i < ct_item.length; i++) {
							if(ct_item[i].equals(aid)) {
								bFoundKey = true;
								keyRecorded = mypushkeys[i];
								break;
							}
						}
						break;
					// Here aid can list several ids joined by "_". The first stored student id
					// that equals any of them selects the key.
					case 3:
						instRecovered = appData.getString("myStudentID", "");
						if(instRecovered.equals("")) instRecovered = idsRecovered;
						ct_item = instRecovered.split("_");
						aid_item = aid.split("_");
						mypushkeys = keyStored.split("_");
						bFoundKey = false;
						for(int i = 0; i < ct_item.length; i++) {
							for(int k = 0; k < aid_item.length; k++) {
								if (ct_item[i].equals(aid_item[k])) {
									bFoundKey = true;
									keyRecorded = mypushkeys[i];
									break;
								}
							}
							if(bFoundKey)
								break;
						}
						break;
					default:
						break;
				}
				// a push launch only counts when a matching account was found
				bFromPush = bFoundKey;
			}
		}

		// The "_And_Ro_"-joined names feed the account chooser shown further down.
		if(this.iLevel == 5) {
			nameRecorded = appData.getString("myStudentName", "");
			if(nameRecorded.equals("")) nameRecorded = nameRecovered;
		}
		// A push that matched an account skips the chooser and logs in directly as that student.
		// The flag keeps the multi-account lists when the data is saved again.
		if(this.iLevel == 5 && bFromPush) {
			setContentView(R.layout.intro);
			this.iLevel = 2;
			noRefreshPreferences = true;
		} else if (this.iLevel == 1 || this.iLevel == 2 || this.iLevel == 3 || this.iLevel == 5) {
			setContentView(R.layout.intro);
			myApp.bNameSort = appData.getBoolean("bNameSort", true);
			keyRecorded = appData.getString("myAccessKey", "");
			if(keyRecorded.equals("")) keyRecorded = keyRecovered;
		} else {
			// With no usable stored login, the key entry screen is shown and the login waits for
			// the OK button.
			showKeyEntry();
		}

		// Runs on the main thread. Worker code sends message codes: 0 and 1 report failures, 2
		// means a wrong key, 3 and 4 toggle the spinner, 5 and 6 navigate, 7 and 17 offer updates,
		// 9 means a removed account, and 200, 1000 and 1100 are the remaining actions.
		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					break;
				// Network failure: the activity finishes when the user confirms.
				case 0:
					new AlertDialog.Builder(Intro.this)
							.setTitle("Warning")
							.setMessage(
									getResources().getString(
											R.string.networkfail))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}

									}).show();
					break;
				case 1:
					new AlertDialog.Builder(Intro.this)
							.setTitle("Warning")
							.setMessage(
									getResources().getString(
											R.string.serverunavailable))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}

									}).show();
					break;
				// Wrong key. The entry layout is inflated again, so the OK listener must be bound
				// again, and bLogining is reset so the next tap can start a login.
				case 2:
					new AlertDialog.Builder(Intro.this)
							.setTitle(
									getResources().getString(R.string.wrong))
							.setMessage(
									getResources().getString(
											R.string.wrongkeytryagain))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									null).show();
					bLogining = false;
					setContentView(R.layout.intro_sn);
					((Button) findViewById(R.id.btn_ok))
							.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View v) {
									((ProgressBar) findViewById(R.id.loading))
											.setVisibility(View.VISIBLE);
									if (bLogining) {
										return;
									}
									bLogining = true;
									startThread();
								}
							});
					break;
				// Shows the loading spinner.
				case 3:
					((ProgressBar) findViewById(R.id.loading))
							.setVisibility(View.VISIBLE);
					break;
				// Hides the loading spinner.
				case 4:
					((ProgressBar) findViewById(R.id.loading))
							.setVisibility(View.GONE);
					break;
				// Codes 5 and 6 schedule the admin or manager screen and the student screen, 100
				// ms later.
				case 5:
					mMainHandler.postDelayed(delayedDisappear, 100);
					break;
				case 6:
					mMainHandler.postDelayed(delayedDisappearStudent, 100);
					break;
				// Required update: confirming opens the store page and finishes. The dialog offers
				// no way to continue into the app.
				case 7:
					new AlertDialog.Builder(Intro.this)
							.setTitle(
									getResources()
											.getString(R.string.info))
							.setMessage(
									getResources().getString(
											R.string.forceupdate))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ getPackageName()));
											startActivity(intent);
											finish();
										}

									}).show();
					break;
				// Shows t_message as a short toast.
				case 8:
					Toast.makeText(Intro.this, t_message, Toast.LENGTH_SHORT)
							.show();
					break;
				// Sent after bLoginStudent removes an account the server no longer knows;
				// confirming finishes the activity.
				case 9:
					new AlertDialog.Builder(Intro.this)
							.setTitle("Warning")
							.setMessage(
									getResources().getString(
											R.string.alreadyremoved))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}

									}).show();
					break;
				// Optional update. Cancel continues only when bVersionPopup is set, because the
				// login methods did not schedule navigation in that case. Levels 2 and 5 go to the
				// student screen, and any other level above 0 goes to the institute screen.
				case 17:
					new AlertDialog.Builder(Intro.this)
							.setTitle(
									getResources().getString(R.string.info))
							.setMessage(
									getResources().getString(
											R.string.askupdate))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ getPackageName()));
											startActivity(intent);
											dialog.dismiss();
											finish();
										}

									})
							.setNegativeButton(
									getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											if (bVersionPopup == false)
												return;
											if (iLevel == 2 || iLevel == 5)
												mMainHandler
														.postDelayed(
																delayedDisappearStudent,
																100);
											else {
												if (iLevel > 0)
													mMainHandler
															.postDelayed(
																	delayedDisappear,
																	100);
											}
										}
									}).show();
					break;
				// Sent by doInitLogin before the stored login is wiped.
				case 200:
					FCMMessagingService.Unregister();
					break;
				// Codes 1000 and 1100 come from a negative Customization value in an admin record
				// or in a student or manager record; both finish the activity on confirm.
				case 1000:
					new AlertDialog.Builder(Intro.this)
							.setTitle("Warning")
							.setMessage(
									getResources().getString(
											R.string.contactadmin))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}

									}).show();
					break;
				case 1100:
					new AlertDialog.Builder(Intro.this)
							.setTitle("Warning")
							.setMessage(
									getResources().getString(
											R.string.contactinstitute))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}

									}).show();
					break;
				}
			}
		};

		// The chooser shows the stored names. The index the user picks selects the key at the same
		// position in the "_" list, which is why the name list and the key list must stay aligned.
		// Its only button finishes the activity.
		if (this.iLevel == 5) {
			final String[] nameAdv = nameRecorded.split("_And_Ro_");
			AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this);

			builder.setPositiveButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}

					});

			builder.setIcon(R.drawable.icon);
			builder.setTitle(getResources().getString(R.string.choosekid));

			builder.setSingleChoiceItems(nameAdv, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							String[] accessKeysRecovered = keyRecorded
									.split("_");
							keyRecorded = accessKeysRecovered[item];
							// Picking an account narrows the login to a single student, and
							// noRefreshPreferences keeps the stored multi-account lists intact.
							iLevel = 2;
							myApp.iLevel = iLevel;
							noRefreshPreferences = true;
							startThread();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} else if (this.iLevel > 0) {
			startThread();
		}
	}

	/**
	 * Reads an MMS part from the content provider line by line and joins the lines without
	 * separators. It returns whatever was read, or "" when opening or reading fails.
	 */
	private String getMmsText(String id) {
		Uri partURI = Uri.parse("content://mms/part/" + id);
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {
			is = getContentResolver().openInputStream(partURI);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String temp = reader.readLine();
				while (temp != null) {
					sb.append(temp);
					temp = reader.readLine();
				}
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The layout change has to run on the UI thread, so the new thread only posts it back there.
	 * The input is cleared, and OK shows the spinner and then ignores taps while a login is
	 * running.
	 */
	public void showKeyEntry() {
		new Thread(new Runnable() {
			public void run() {
				Intro.this.runOnUiThread(new Runnable() {
					public void run() {
						setContentView(R.layout.intro_sn);

						((EditText) findViewById(R.id.keyinput)).setText("");
						((Button) findViewById(R.id.btn_ok))
								.setOnClickListener(new Button.OnClickListener() {
									public void onClick(View v) {
										((ProgressBar) findViewById(R.id.loading))
												.setVisibility(View.VISIBLE);
										if (bLogining) {
											return;
										}
										bLogining = true;
										startThread();
									}
								});
					}
				});
			}
		}).start();
	}

	/**
	 * An empty return drops the typed chunk, and null keeps it unchanged.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile(b_str);
			if (ps.matcher(source).matches()) {
				return "";
			}
			return null;
		}
	};

	/**
	 * Returns -1 when both lookups give "", -3 when the XML cannot be parsed, and 0 when no record
	 * matches, so the caller tries the next role or resets. It returns -2 when Customization is
	 * negative, with the dialog already queued, and 1 on success or when the required-update
	 * dialog was shown.
	 */
	public int bLoginAdmin(String accessKey) {
		xml = DBHandler.SelectInstituteInfoByKeyQ("http://api.backend.example", accessKey, 5);
		if(xml == "")
			xml = DBHandler.SelectInstituteInfoByKey("http://api.backend.example", accessKey, 5);
		if (xml == "") {
			return -1;
		}
		institutes = Helper.getXMLNodeList(xml);

		if (institutes == null) {
			return -3;
		}

		if (institutes.getLength() == 0) {
			return 0;
		}

		// Reads the attributes by position: 0 institute id, 1 name, 2 limit, 3 version, 4 start
		// date, 5 force version, 6 Customization.
		NamedNodeMap institute = institutes.item(0).getAttributes();
		this.myInstituteID = Integer
				.parseInt(institute.item(0).getNodeValue());
		myApp.myInstituteName = institute.item(1).getNodeValue();
		this.myInstituteLimit = Integer
				.parseInt(institute.item(2).getNodeValue());
		int androidVersion = Integer.parseInt(institute.item(3).getNodeValue());
		int androidForceVersion = Integer.parseInt(institute.item(5)
				.getNodeValue());
		myApp.Customization = Integer.parseInt(institute.item(6).getNodeValue());
		if(myApp.Customization < 0) {
			mMainHandler.sendEmptyMessage(1000);
			return -2;
		}
		this.myInstituteStartDate = institute.item(4).getNodeValue();
		bVersionPopup = false;
		this.iLevel = 1;
		// If the installed versionCode is 40, a record version of 41 shows the required-update
		// dialog and returns before anything is saved. A version of 39 with a force version of 41
		// shows the optional dialog, and the login still goes on.
		try {
			int version = getPackageManager().getPackageInfo(
					this.getApplicationInfo().packageName, 0).versionCode;
			if (androidVersion > version) {
				mMainHandler.sendEmptyMessage(7);
				bVersionPopup = true;
				return 1;
			}
			if (androidForceVersion > version) {
				mMainHandler.sendEmptyMessage(17);
				bVersionPopup = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Saves the level and key to the preferences and writes the same two lines to pref.sto. On
		// the next start the preferences win, and the file is read only when they hold no level.
		SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);
		SharedPreferences.Editor appDataEdit = appData.edit();
		appDataEdit.putInt("iLevel", this.iLevel);
		appDataEdit.putString("myAccessKey", accessKey);

		appDataEdit.putBoolean("bNameSort", this.myApp.bNameSort);

		myApp.iLevel = iLevel;
		myApp.myInstituteAccessKey = accessKey;

		appDataEdit.commit();

		String foutStr = this.iLevel + "\n" + accessKey;
		try {
			File mFile = new File(this.getFilesDir().getAbsolutePath(), "pref.sto");
			if(!mFile.exists())
				mFile.createNewFile();
			FileOutputStream fos = openFileOutput("pref.sto", Context.MODE_PRIVATE);
			fos.write(foutStr.getBytes());
			fos.close();
		} catch (IOException e) {
		}

		// The listener runs on the main thread, so the server call is made on a new thread. If the
		// stored token exists and differs from the new one, the server swaps the two. If there is
		// no stored token, a new push entry is inserted, with negative ids marking an
		// institute-level registration.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				final String regId = instanceIdResult.getToken();
				if(!"".equals(regId)) {
					SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);
					final String prevID = appData.getString("myRegistrationID", "");
					SharedPreferences.Editor appDataEdit = appData.edit();
					appDataEdit.putString("myRegistrationID", regId);
					appDataEdit.commit();


					new Thread(new Runnable() {
						@Override
						public void run() {
							String sendRegId = regId;
							try {
								sendRegId = URLEncoder.encode(regId, "UTF-8");
							} catch(UnsupportedEncodingException e) {

							}
							String sendPrevId = prevID;
							try {
								sendPrevId = URLEncoder.encode(prevID, "UTF-8");
							} catch(UnsupportedEncodingException e) {

							}
							if(!"".equals(prevID)) {
								if(!prevID.equals(regId)) {
									DBHandler.SwitchPushKeys("http://api.backend.example", sendPrevId, sendRegId);
								}
							} else {
								DBHandler.InsertPushItem("http://api.backend.example", sendRegId, -1,
										-1, -myInstituteID);
							}
						}
					}).start();
				}
			}
		});

		// If the list data is empty, the server-failure dialog is queued and -1 is returned.
		boolean response = readListData();
		if (!response) {
			serverFailAndFinish();
			return -1;
		}
		// When an update dialog is showing, navigation is left to that dialog.
		if(bVersionPopup == false)
			mMainHandler.postDelayed(delayedDisappear, 100);

		return 1;
	}

	/**
	 * Runs on the thread from startThread. Stored levels 1 to 3 call their own login method. Typed
	 * keys at level 0 are tried as admin, then manager, then student, and the next role is tried
	 * only when the previous one returns 0. A positive result or -2 means the result is already
	 * handled, other negatives show the network dialog, and a final 0 means the key is wrong.
	 */
	public Runnable initialization = new Runnable() {
		public void run() {
			ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if(!(cmgr.getActiveNetworkInfo() != null && cmgr.getActiveNetworkInfo().isConnected())) {
				networkFailAndFinish();
				return;
			}

			int callResult;
			// Measured from here, so the two-second minimum includes the time the login takes.
			startTime = System.currentTimeMillis();
			switch(iLevel) {
				case 1:
					callResult = bLoginAdmin(keyRecorded);
					if(callResult > 0) return;
					else if(callResult == -2) return;
					else if(callResult < 0) {
						networkFailAndFinish();
					} else {
						doInitLogin();
					}
					break;
				case 2:
					callResult = bLoginStudent(keyRecorded);
					if(callResult > 0) return;
					else if(callResult == -2) return;
					else if(callResult < 0) {
						networkFailAndFinish();
					} else {
						doInitLogin();
					}
					break;
				case 3:
					callResult = bLoginManager(keyRecorded);
					if(callResult > 0) return;
					else if(callResult == -2) return;
					else if(callResult < 0) {
						networkFailAndFinish();
					} else {
						doInitLogin();
					}
					break;
				default:
					String accessKey = ((EditText) findViewById(R.id.keyinput)).getText().toString();
					callResult = bLoginAdmin(accessKey);
					if(callResult > 0) return;
					else if(callResult == -2) return;
					else if(callResult < 0) {
						networkFailAndFinish();
					} else {
						callResult = bLoginManager(accessKey);
						if(callResult > 0) return;
						else if(callResult == -2) return;
						else if(callResult < 0) {
							networkFailAndFinish();
						} else {
							callResult = bLoginStudent(accessKey);
							if(callResult > 0) return;
							else if(callResult == -2) return;
							else if(callResult < 0) {
								networkFailAndFinish();
							} else {
								doInitLogin();
							}
						}
					}
					break;
			}
		}
	};

	/**
	 * Shared by every successful student login. It checks the app version, stores the account,
	 * registers the push token, and schedules the student screen unless an update dialog is
	 * showing.
	 */
	public void bStudentLoginCommon(String accessKey, int androidVersion, int androidForceVersion) {
		bVersionPopup = false;
		this.iLevel = 2;
		keyRecorded = accessKey;

		try {
			int version = getPackageManager().getPackageInfo(
					this.getApplicationInfo().packageName, 0).versionCode;
			if (androidVersion > version) {
				mMainHandler.sendEmptyMessage(7);
				bVersionPopup = true;
				return;
			}
			if (androidForceVersion > version) {
				mMainHandler.sendEmptyMessage(17);
				bVersionPopup = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);
		SharedPreferences.Editor appDataEdit = appData.edit();

		myApp.iLevel = iLevel;
		myApp.fromShare = false;

		// A normal login overwrites the stored data with this one account, in the preferences and
		// in the six-line pref.sto.
		if (!noRefreshPreferences) {
			appDataEdit.putInt("iLevel", this.iLevel);
			appDataEdit.putString("myAccessKey", accessKey);
			appDataEdit.putString("myStudentName", myStudentName);
			appDataEdit.putString("myStudentID", "" + myStudentID);
			appDataEdit.putString("myDivisionID", "" + myDivisionID);
			appDataEdit.putString("myInstituteID", "" + myInstituteID);
			appDataEdit.commit();

			String foutStr = this.iLevel + "\n" + accessKey + "\n" + myStudentName
					+ "\n" + myStudentID + "\n" + myDivisionID + "\n" + myInstituteID;
			try {
				File mFile = new File(this.getFilesDir().getAbsolutePath(), "pref.sto");
				if(!mFile.exists())
					mFile.createNewFile();
				FileOutputStream fos = openFileOutput("pref.sto", Context.MODE_PRIVATE);
				fos.write(foutStr.getBytes());
				fos.close();
			} catch (IOException e) {
			}
		} else {
			// For a picked account, the stored lists are rebuilt instead of replaced. Level 5 is
			// kept on disk even though this.iLevel is 2 in memory, so the chooser appears again on
			// the next start.
			String idsRecovered = "";
			String keyRecovered = "";
			String nameRecovered = "";
			String dividsRecovered = "";
			String instRecovered = "";
			try {
				FileInputStream fis = openFileInput("pref.sto");
				DataInputStream in = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				br.readLine();
				keyRecovered = br.readLine();
				nameRecovered = br.readLine();
				idsRecovered = br.readLine();
				dividsRecovered = br.readLine();
				instRecovered = br.readLine();
				br.close();

				if (keyRecovered == null)
					keyRecovered = "";
				if (nameRecovered == null)
					nameRecovered = "";
				if (idsRecovered == null)
					idsRecovered = "";
				if (dividsRecovered == null)
					dividsRecovered = "";
				if (instRecovered == null)
					instRecovered = "";
			} catch (IOException e) {
			}

			String keyStored = appData.getString("myAccessKey", "");
			String nameStored = appData.getString("myStudentName", "");
			String idsStored = appData.getString("myStudentID", "");
			String dividsStored = appData.getString("myDivisionID", "");
			String instStored = appData.getString("myInstituteID", "");

			if(!keyStored.equals(""))
				keyRecovered = keyStored;
			if(!nameStored.equals(""))
				nameRecovered = nameStored;
			if(!idsStored.equals(""))
				idsRecovered = idsStored;
			if(!dividsStored.equals(""))
				dividsRecovered = dividsStored;
			// Unlike the other lists, the institute ids fall back to the file value only when the
			// preference value is empty.
			if(instStored.equals(""))
				instStored = instRecovered;

			String[] idsRecoveredAdv = idsRecovered.split("_");
			String[] nameRecoveredAdv = nameRecovered.split("_And_Ro_");
			String[] dividRecoveredAdv = dividsRecovered.split("_");

			String storedNames = "";
			String storedDIs = "";

			// The entry whose id equals myStudentID gets the fresh name and division. Example: ids
			// "12_34", names "A_And_Ro_B", divisions "7_8", and student 34 now named "Bee" in
			// division 9 give "A_And_Ro_Bee" and "7_9".
			for(int i = 0; i < idsRecoveredAdv.length; i++) {
				int checkID = Integer.parseInt(idsRecoveredAdv[i]);
				if(checkID == myStudentID) {
					storedNames += "_And_Ro_" + myStudentName;
					storedDIs += "_" + myDivisionID;
				} else {
					storedNames += "_And_Ro_" + nameRecoveredAdv[i];
					storedDIs += "_" + dividRecoveredAdv[i];
				}
			}


			// Each entry was added with a leading separator, so the first one is removed here.
			storedNames = storedNames.substring("_And_Ro_".length());
			storedDIs = storedDIs.substring(1);

			appDataEdit.putInt("iLevel", 5);
			appDataEdit.putString("myAccessKey", keyRecovered);
			appDataEdit.putString("myStudentName", storedNames);
			appDataEdit.putString("myStudentID", idsRecovered);
			appDataEdit.putString("myDivisionID", storedDIs);
			appDataEdit.putString("myInstituteID", instStored);
			appDataEdit.commit();

			String foutStr = "5\n" + keyRecovered + "\n" + storedNames
					+ "\n" + idsRecovered + "\n" + storedDIs + "\n" + instStored;
			myApp.fromShare = false;
			try {
				File mFile = new File(this.getFilesDir().getAbsolutePath(), "pref.sto");
				if(!mFile.exists())
					mFile.createNewFile();
				FileOutputStream fos = openFileOutput("pref.sto", Context.MODE_PRIVATE);
				fos.write(foutStr.getBytes());
				fos.close();
			} catch (IOException e) {
			}
		}

		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				final String regId = instanceIdResult.getToken();
				if(!"".equals(regId)) {
					SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);
					final String prevID = appData.getString("myRegistrationID", "");
					SharedPreferences.Editor appDataEdit = appData.edit();
					appDataEdit.putString("myRegistrationID", regId);
					appDataEdit.commit();

					new Thread(new Runnable() {
						@Override
						public void run() {
							String sendRegId = regId;
							try {
								sendRegId = URLEncoder.encode(regId, "UTF-8");
							} catch(UnsupportedEncodingException e) {

							}
							String sendPrevId = prevID;
							try {
								sendPrevId = URLEncoder.encode(prevID, "UTF-8");
							} catch(UnsupportedEncodingException e) {

							}

							if(!"".equals(prevID)) {
								if(!prevID.equals(regId)) {
									DBHandler.SwitchPushKeys("http://api.backend.example", sendPrevId, sendRegId);
								}
							} else {
								// Student registrations use the positive student, division and
								// institute ids.
								DBHandler.InsertPushItem("http://api.backend.example", sendRegId, myStudentID,
										myDivisionID, myInstituteID);
							}
						}
					}).start();
				}
			}
		});

		if(bVersionPopup == false)
			mMainHandler.postDelayed(delayedDisappearStudent, 100);
	}

	/**
	 * Attributes are read by position: 0 student id, 1 name, 2 division id, 3 division name, 4
	 * institute id, 5 institute name, 6 version, 7 force version, 8 Customization. The return
	 * codes follow bLoginAdmin.
	 */
	public int bLoginStudent(String accessKey) {
		xml = DBHandler.SelectStudentInfoByKeyQ("http://api.backend.example", accessKey, 5);
		if(xml == "")
			xml = DBHandler.SelectStudentInfoByKey("http://api.backend.example", accessKey, 5);

		if (xml == "") {
			return -1;
		}

		institutes = Helper.getXMLNodeList(xml);

		if (institutes == null) {
			return -3;
		}

		// An empty result for a picked account means the key is no longer valid on the server. It
		// is removed from all five parallel lists, and message 9 is shown. The method returns 1,
		// so initialization stops without resetting the other accounts.
		if (institutes.getLength() == 0) {
			if(noRefreshPreferences) {
				SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);
				SharedPreferences.Editor appDataEdit = appData.edit();

				String keyRecovered = "";
				String nameRecovered = "";
				String idsRecovered = "";
				String dividsRecovered = "";
				String instRecovered = "";
				try {
					FileInputStream fis = openFileInput("pref.sto");
					DataInputStream in = new DataInputStream(fis);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));

					br.readLine();
					keyRecovered = br.readLine();
					nameRecovered = br.readLine();
					idsRecovered = br.readLine();
					dividsRecovered = br.readLine();
					instRecovered = br.readLine();
					br.close();

					if (keyRecovered == null)
						keyRecovered = "";
					if (nameRecovered == null)
						nameRecovered = "";
					if (idsRecovered == null)
						idsRecovered = "";
					if (dividsRecovered == null)
						dividsRecovered = "";
					if (instRecovered == null)
						instRecovered = "";
				} catch (IOException e) {
				}

				String keyStored = appData.getString("myAccessKey", "");
				String nameStored = appData.getString("myStudentName", "");
				String idsStored = appData.getString("myStudentID", "");
				String dividsStored = appData.getString("myDivisionID", "");
				String instStored = appData.getString("myInstituteID", "");

				if(!keyStored.equals(""))
					keyRecovered = keyStored;
				if(!nameStored.equals(""))
					nameRecovered = nameStored;
				if(!idsStored.equals(""))
					idsRecovered = idsStored;
				if(!dividsStored.equals(""))
					dividsRecovered = dividsStored;
				if(instStored.equals(""))
					instStored = instRecovered;

				String[] keyRecoveredAdv = keyRecovered.split("_");
				String[] idsRecoveredAdv = idsRecovered.split("_");
				String[] nameRecoveredAdv = nameRecovered.split("_And_Ro_");
				String[] dividRecoveredAdv = dividsRecovered.split("_");
				String[] instituteRecoveredAdv = instStored.split("_");

				String storedAKs = "";
				String storedIDs = "";
				String storedDIs = "";
				String storedNames = "";
				String storedINs = "";

				int nums = 0;
				// Example: keys "k1_k2_k3" with accessKey k2 keep "k1_k3". Two accounts remain, so
				// level 5 is stored; with one left, level 2 is stored.
				for(int i = 0; i < idsRecoveredAdv.length; i++) {
					// drop the account whose key is no longer valid
					if(keyRecoveredAdv[i].compareTo(accessKey) == 0)
						continue;
					storedAKs += "_" + keyRecoveredAdv[i];
					storedIDs += "_" + idsRecoveredAdv[i];
					storedNames += "_And_Ro_" + nameRecoveredAdv[i];
					storedDIs += "_" + dividRecoveredAdv[i];
					storedINs += "_" + instituteRecoveredAdv[i];
					nums++;
				}

				storedAKs = storedAKs.substring(1);
				storedIDs = storedIDs.substring(1);
				storedNames = storedNames.substring("_And_Ro_".length());
				storedDIs = storedDIs.substring(1);
				storedINs = storedINs.substring(1);

				if(nums == 1)
					appDataEdit.putInt("iLevel", 2);
				else
					appDataEdit.putInt("iLevel", 5);
				appDataEdit.putString("myAccessKey", storedAKs);
				appDataEdit.putString("myStudentName", storedNames);
				appDataEdit.putString("myStudentID", storedIDs);
				appDataEdit.putString("myDivisionID", storedDIs);
				appDataEdit.putString("myInstituteID", storedINs);
				appDataEdit.commit();

				String foutStr;
				if(nums == 1)
					foutStr = 2 + "\n" + storedAKs + "\n" + storedNames
							+ "\n" + storedIDs + "\n" + storedDIs + "\n" + storedINs;
				else
					foutStr = 5 + "\n" + storedAKs + "\n" + storedNames
							+ "\n" + storedIDs + "\n" + storedDIs + "\n" + storedINs;
				myApp.fromShare = false;
				try {
					File mFile = new File(this.getFilesDir().getAbsolutePath(), "pref.sto");
					if (!mFile.exists())
						mFile.createNewFile();
					FileOutputStream fos = openFileOutput("pref.sto", Context.MODE_PRIVATE);
					fos.write(foutStr.getBytes());
					fos.close();
				} catch (IOException e) {
				}
				mMainHandler.sendEmptyMessage(9);
				return 1;
			} else  {
				// For a typed or single stored key, 0 lets initialization try the next role or
				// reset the login.
				return 0;
			}
		}


		NamedNodeMap student = institutes.item(0).getAttributes();

		this.myStudentID = Integer.parseInt(student.item(0).getNodeValue());
		this.myStudentName = student.item(1).getNodeValue();
		this.myDivisionID = Integer.parseInt(student.item(2).getNodeValue());
		this.myDivisionName = student.item(3).getNodeValue();
		this.myInstituteID = Integer.parseInt(student.item(4).getNodeValue());
		myApp.myInstituteName = student.item(5).getNodeValue();
		int androidVersion = Integer.parseInt(student.item(6).getNodeValue());
		int androidForceVersion = Integer.parseInt(student.item(7)
				.getNodeValue());
		myApp.Customization = Integer.parseInt(student.item(8).getNodeValue());
		// A negative Customization queues the contact-institute dialog and returns -2, so
		// initialization shows no second dialog.
		if(myApp.Customization < 0) {
			mMainHandler.sendEmptyMessage(1100);
			return -2;
		}

		bStudentLoginCommon(accessKey, androidVersion, androidForceVersion);

		return 1;
	}

	/**
	 * Works like bLoginAdmin but uses the manager lookup. Attribute 6 is the manager id, 7 is
	 * Customization and 8 is the manager name, and the level becomes 3.
	 */
	public int bLoginManager(String accessKey) {
		xml = DBHandler.SelectInstituteInfoByManagerKeyQ("http://api.backend.example", accessKey, 5);
		if(xml == "")
			xml = DBHandler.SelectInstituteInfoByManagerKey("http://api.backend.example", accessKey, 5);

		if (xml == "") {
			return -1;
		}

		institutes = Helper.getXMLNodeList(xml);

		if (institutes == null) {
			return -3;
		}

		if (institutes.getLength() == 0) {
			return 0;
		}

		NamedNodeMap institute = institutes.item(0).getAttributes();
		this.myInstituteID = Integer
				.parseInt(institute.item(0).getNodeValue());
		myApp.myInstituteName = institute.item(1).getNodeValue();
		this.myInstituteLimit = Integer
				.parseInt(institute.item(2).getNodeValue());
		int androidVersion = Integer.parseInt(institute.item(3).getNodeValue());
		int androidForceVersion = Integer.parseInt(institute.item(5)
				.getNodeValue());
		this.myManagerID = Integer.parseInt(institute.item(6).getNodeValue());
		myApp.Customization = Integer.parseInt(institute.item(7).getNodeValue());
		if(myApp.Customization < 0) {
			mMainHandler.sendEmptyMessage(1100);
			return -2;
		}
		this.myInstituteStartDate = institute.item(4).getNodeValue();
		bVersionPopup = false;
		myApp.ManagerName = institute.item(8).getNodeValue();
		this.iLevel = 3;

		try {
			int version = getPackageManager().getPackageInfo(
					this.getApplicationInfo().packageName, 0).versionCode;
			if (androidVersion > version) {
				mMainHandler.sendEmptyMessage(7);
				bVersionPopup = true;
				return 1;
			}
			if (androidForceVersion > version) {
				mMainHandler.sendEmptyMessage(17);
				bVersionPopup = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);
		SharedPreferences.Editor appDataEdit = appData.edit();
		appDataEdit.putInt("iLevel", this.iLevel);
		appDataEdit.putString("myAccessKey", accessKey);

		appDataEdit.putBoolean("bNameSort", this.myApp.bNameSort);

		myApp.iLevel = iLevel;
		myApp.myInstituteAccessKey = accessKey;

		appDataEdit.commit();

		String foutStr = this.iLevel + "\n" + accessKey;
		try {
			File mFile = new File(this.getFilesDir().getAbsolutePath(), "pref.sto");
			if(!mFile.exists())
				mFile.createNewFile();
			FileOutputStream fos = openFileOutput("pref.sto", Context.MODE_PRIVATE);
			fos.write(foutStr.getBytes());
			fos.close();
		} catch (IOException e) {
		}

		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				final String regId = instanceIdResult.getToken();
				if(!"".equals(regId)) {
					SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);
					final String prevID = appData.getString("myRegistrationID", "");
					SharedPreferences.Editor appDataEdit = appData.edit();
					appDataEdit.putString("myRegistrationID", regId);
					appDataEdit.commit();

					new Thread(new Runnable() {
						@Override
						public void run() {
							String sendRegId = regId;
							try {
								sendRegId = URLEncoder.encode(regId, "UTF-8");
							} catch(UnsupportedEncodingException e) {

							}
							String sendPrevId = prevID;
							try {
								sendPrevId = URLEncoder.encode(prevID, "UTF-8");
							} catch(UnsupportedEncodingException e) {

							}
							if(!"".equals(prevID)) {
								if(!prevID.equals(regId)) {
									DBHandler.SwitchPushKeys("http://api.backend.example", sendPrevId, sendRegId);
								}
							} else {
								// Manager registrations send the negative manager and institute
								// ids.
								DBHandler.InsertPushItem("http://api.backend.example", sendRegId, -1,
										-myManagerID, -myInstituteID);
							}
						}
					}).start();
				}
			}
		});

		boolean response = readListData();
		if (!response) {
			serverFailAndFinish();
			return -1;
		}
		if(bVersionPopup == false)
			mMainHandler.postDelayed(delayedDisappear, 100);

		return 1;
	}

	/**
	 * Clears the whole stored login. The push token is unregistered first, then all preferences
	 * are erased and pref.sto is deleted. Handler messages run in the order they were sent, so the
	 * spinner hides before the wrong-key dialog and the entry screen appear.
	 */
	public void doInitLogin() {
		mMainHandler.sendEmptyMessage(200);
		this.iLevel = 0;
		SharedPreferences appData = getSharedPreferences("YESULJUNDANG728", Context.MODE_PRIVATE);
		SharedPreferences.Editor appDataEdit = appData.edit();

		appDataEdit.clear();

		appDataEdit.commit();

		File mFile = new File(this.getFilesDir().getAbsolutePath(), "pref.sto");
		if (mFile.exists())
			mFile.delete();

		mMainHandler.sendEmptyMessage(4);
		mMainHandler.sendEmptyMessage(2);
	}

	/**
	 * Each call starts a new thread running initialization; bLogining and the OK handlers keep
	 * taps from starting two at once.
	 */
	public void startThread() {
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();
	}

	public void networkFailAndFinish() {
		mMainHandler.sendEmptyMessage(0);
	}

	public void serverFailAndFinish() {
		mMainHandler.sendEmptyMessage(1);
	}

	/**
	 * Loads the institute data with the stored key and level. Division info is loaded only at
	 * level 1 (by institute) or level 3 (by manager). Success depends only on the institute data
	 * being non-empty.
	 */
	public boolean readListData() {
		this.xmlData = DBHandler.SelectInstitutesInfoData("http://api.backend.example", this.myInstituteID,
				this.myApp.bNameSort, this.myApp.myInstituteAccessKey, this.myApp.iLevel);

		if (this.myApp.iLevel == 1)
			this.divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://api.backend.example", this.myInstituteID,
					this.myApp.iLevel);
		else if (this.myApp.iLevel == 3)
			this.divisionInfo = DBHandler.SelectDivisionInfoByManager("http://api.backend.example", this.myManagerID,
					this.myApp.iLevel);

		return xmlData != "";
	}

	public Runnable delayedDisappear = new Runnable() {
		public void run() {
			// A back press between scheduling and running ends the activity instead of navigating.
			if (bBack) {
				finish();
				return;
			}
			endTime = System.currentTimeMillis();
			Intent intent = new Intent(Intro.this, MainTab.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			myApp.t_student_data_xml = xmlData;
			intent.putExtra("InstituteID", Intro.this.myInstituteID);
			intent.putExtra("InstituteLimit", Intro.this.myInstituteLimit);
			intent.putExtra("InstituteStartDate",
					Intro.this.myInstituteStartDate);
			intent.putExtra("divisionInfo", divisionInfo);
			intent.putExtra("ManagerID", myManagerID);

			// The splash stays up at least 2000 ms. Example: a login that took 700 ms runs this again
			// 1300 ms later, which opens the next screen.
			if (endTime - startTime >= 2000) {
				startActivity(intent);
				finish();
			} else {
				mMainHandler.postDelayed(this, 2000 - (endTime - startTime));
			}
		}
	};

	/**
	 * Same minimum splash timing as delayedDisappear, but opens the student screen with the
	 * selected account's fields.
	 */
	public Runnable delayedDisappearStudent = new Runnable() {
		public void run() {
			if (bBack) {
				finish();
				return;
			}
			endTime = System.currentTimeMillis();
			// Stops this package's AlarmReceiveService, if it is running, before the student
			// screen opens.
			ActivityManager tActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> list = tActivityManager
					.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo info : list) {
				if (info.service.getClassName().equals(
						getPackageName() + ".service.AlarmReceiveService")) {
					Intent intent = new Intent();
					intent.setComponent(info.service);
					stopService(intent);
					break;
				}
			}

			Intent intent = new Intent(Intro.this, MainListTab.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("StudentName", myStudentName);
			intent.putExtra("StudentKey", keyRecorded);
			intent.putExtra("StudentID", myStudentID);
			intent.putExtra("DivisionID", myDivisionID);
			intent.putExtra("DivisionName", myDivisionName);
			intent.putExtra("InstituteID", myInstituteID);
			// The flags from the launching intent are forwarded only when set, so MainListTab sees
			// them as absent otherwise.
			if (bTabBulletin)
				intent.putExtra("bTabBulletin", true);
			if (toAll)
				intent.putExtra("ToALL", true);
			if (bQna)
				intent.putExtra("bQna", true);

			if (endTime - startTime >= 2000) {
				startActivity(intent);
				finish();
			} else {
				mMainHandler.postDelayed(this, 2000 - (endTime - startTime));
			}
		}
	};



	/**
	 * Removes both pending navigation runnables and sets bBack, so a runnable that is already
	 * posting itself again finishes instead of opening a screen.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		bBack = true;
		if (mMainHandler != null) {
			mMainHandler.removeCallbacks(delayedDisappear);
			mMainHandler.removeCallbacks(delayedDisappearStudent);
		}
	}
}
