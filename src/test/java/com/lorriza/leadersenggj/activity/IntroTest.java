/*
 * Drives the Intro login screen under Robolectric against the Backend server. It covers typed
 * keys, logins restored from SharedPreferences or pref.sto, the multi-account chooser, push
 * launches, sharing into the app, version checks, blocked accounts and failures. The helpers start
 * Intro, wait through until for the screens and dialogs that background work brings up, and read
 * back what Intro stored, started and registered as push tokens.
 */
package com.lorriza.leadersenggj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorriza.leadersenggj.Helper;
import com.lorriza.leadersenggj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class IntroTest extends BackendTest {
	/**
	 * The preferences and file where the tests expect Intro to keep the login; both are read back
	 * to check what was stored or cleared.
	 */
	SharedPreferences prefs = app.getSharedPreferences("YESULJUNDANG728", 0);
	File sto = new File(app.getFilesDir(), "pref.sto");

	Intro launch(Intent intent) {
		// setup runs create, start and resume, so Intro begins its launch work right here.
		return Robolectric.buildActivity(Intro.class, intent).setup().get();
	}

	Intro typeKey(String key) throws Exception {
		Intro intro = launch(new Intent());
		// The key input appears only after Intro's start-up work, so typing waits for it.
		until(() -> intro.findViewById(R.id.keyinput) != null);
		((EditText) intro.findViewById(R.id.keyinput)).setText(key);
		intro.findViewById(R.id.btn_ok).performClick();
		return intro;
	}

	Intent next(Intro intro, Class<?> screen) throws Exception {
		// peek leaves the intent in place so the wait can retry; get then consumes it.
		until(() -> shadowOf(intro).peekNextStartedActivity() != null);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	AlertDialog dialog(int message) throws Exception {
		// A one-slot array lets the lambda, which can capture only effectively final locals, hand
		// out the dialog it finds.
		AlertDialog[] found = new AlertDialog[1];
		until(() -> {
			// Shown dialogs stay listed after they close, so only a dialog that is still showing
			// and carries the resource's message counts.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing()
						&& app.getString(message).equals("" + shadowOf((AlertDialog) d).getMessage()))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void join(Intro intro) throws Exception {
		// Waits on Intro's private mThread through reflection, so the background login has ended
		// before the test goes on.
		Field thread = Intro.class.getDeclaredField("mThread");
		thread.setAccessible(true);
		((Thread) thread.get(intro)).join();
	}

	void storeAccounts(String keys, String names, String ids, String divisions, String institutes) {
		// Level 5 stores several accounts, matched by position. Keys, IDs, division IDs and
		// institute IDs are joined by "_" and names by "_And_Ro_". For example, keys STU-34_STU-12
		// with divisions 4_9 put account 0 in division 4.
		prefs.edit().putInt("iLevel", 5).putString("myAccessKey", keys).putString("myStudentName", names)
				.putString("myStudentID", ids).putString("myDivisionID", divisions)
				.putString("myInstituteID", institutes).commit();
	}

	/**
	 * The extras come from institute 1's row, and ManagerID -1 marks an admin. Both of the
	 * institute's divisions are passed on, and pref.sto holds level 1 and the key. The push entry
	 * reads -1 -1 -1 for student, division and institute.
	 */
	@Test
	public void adminKeyOpensMainTab() throws Exception {
		Intent next = next(typeKey("ADMIN-1"), MainTab.class);
		assertEquals(1, next.getIntExtra("InstituteID", 0));
		assertEquals(30, next.getIntExtra("InstituteLimit", 0));
		assertEquals("201903", next.getStringExtra("InstituteStartDate"));
		assertEquals(-1, next.getIntExtra("ManagerID", 0));
		assertTrue(next.getStringExtra("divisionInfo").contains("Blue"));
		assertTrue(next.getStringExtra("divisionInfo").contains("Green"));
		assertTrue(app.t_student_data_xml.contains("Kim"));
		assertEquals(1, prefs.getInt("iLevel", 0));
		assertEquals("1\nADMIN-1", Files.readString(sto.toPath()));
		until(() -> !backend.pushes.isEmpty());
		assertEquals("-1 -1 -1", backend.pushes.values().iterator().next());
	}

	/**
	 * Reaching MainTab with ManagerID 7 shows that the manager lookup ran before the student one.
	 * Only division 3 belongs to manager 7. The push entry carries -7 in its division slot.
	 */
	@Test
	public void managerKeyIsTriedBeforeStudentKey() throws Exception {
		// MGR-7 is also a student's key.
		Intent next = next(typeKey("MGR-7"), MainTab.class);
		assertEquals(7, next.getIntExtra("ManagerID", 0));
		assertTrue(next.getStringExtra("divisionInfo").contains("Blue"));
		assertFalse(next.getStringExtra("divisionInfo").contains("Green"));
		assertEquals("3\nMGR-7", Files.readString(sto.toPath()));
		until(() -> !backend.pushes.isEmpty());
		assertEquals("-1 -7 -1", backend.pushes.values().iterator().next());
	}

	/**
	 * pref.sto holds the level (2), then the key, name, ID, division ID and institute ID, one per
	 * line. The push entry is 12 3 1.
	 */
	@Test
	public void studentKeyOpensMainListTab() throws Exception {
		Intent next = next(typeKey("STU-12"), MainListTab.class);
		assertEquals("Kim", next.getStringExtra("StudentName"));
		assertEquals("STU-12", next.getStringExtra("StudentKey"));
		assertEquals(12, next.getIntExtra("StudentID", 0));
		assertEquals("Blue", next.getStringExtra("DivisionName"));
		assertEquals("2\nSTU-12\nKim\n12\n3\n1", Files.readString(sto.toPath()));
		assertEquals("12", prefs.getString("myStudentID", ""));
		until(() -> !backend.pushes.isEmpty());
		assertEquals("12 3 1", backend.pushes.values().iterator().next());
	}

	/**
	 * NOPE matches no row, so nothing may be stored, and the cleared input on the same screen must
	 * still accept a valid key.
	 */
	@Test
	public void unknownKeyGivesWrongKeyDialogAndFreshKeyScreen() throws Exception {
		Intro intro = typeKey("NOPE");
		dialog(R.string.wrongkeytryagain);
		assertTrue(prefs.getAll().isEmpty());
		assertFalse(sto.exists());
		EditText input = intro.findViewById(R.id.keyinput);
		assertEquals("", input.getText().toString());
		input.setText("STU-34");
		intro.findViewById(R.id.btn_ok).performClick();
		next(intro, MainListTab.class);
	}

	/**
	 * Level 3 with MGR-7 in preferences logs in without typing. With preferences cleared, pref.sto
	 * alone does the same, here as student 34.
	 */
	@Test
	public void relaunchLogsInWithStoredKey() throws Exception {
		prefs.edit().putInt("iLevel", 3).putString("myAccessKey", "MGR-7").commit();
		assertEquals(7, next(launch(new Intent()), MainTab.class).getIntExtra("ManagerID", 0));

		prefs.edit().clear().commit();
		Files.writeString(sto.toPath(), "2\nSTU-34\nLee\n34\n4\n1");
		assertEquals(34, next(launch(new Intent()), MainListTab.class).getIntExtra("StudentID", 0));
	}

	/**
	 * The token is read before launch so the last wait can see it replaced. A stored key that the
	 * server no longer knows must clear both stores, return to the key screen and delete the
	 * instance ID.
	 */
	@Test
	public void storedKeyNoLongerKnownClearsLogin() throws Exception {
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		prefs.edit().putInt("iLevel", 2).putString("myAccessKey", "GONE").commit();
		Files.writeString(sto.toPath(), "2\nGONE");
		Intro intro = launch(new Intent());
		dialog(R.string.wrongkeytryagain);
		assertTrue(prefs.getAll().isEmpty());
		assertFalse(sto.exists());
		assertTrue(intro.findViewById(R.id.keyinput) != null);
		until(() -> !token.equals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken()));
	}

	/**
	 * The second account holds a stale name, Old, and division 9. The positive button finishes
	 * Intro with no login. Picking item 1 logs in as student 12 and rewrites only that entry's
	 * name and division, to 3, keeping level 5.
	 */
	@Test
	public void chooserPickLogsInAndRefreshesThatEntry() throws Exception {
		storeAccounts("STU-34_STU-12", "Lee_And_Ro_Old", "34_12", "4_9", "1_1");
		Intro intro = launch(new Intent());
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		click(chooser, AlertDialog.BUTTON_POSITIVE);
		assertTrue(intro.isFinishing());

		intro = launch(new Intent());
		chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Old", shadowOf(chooser).getItems()[1]);
		shadowOf(chooser).clickOnItem(1);
		assertEquals("Kim", next(intro, MainListTab.class).getStringExtra("StudentName"));
		assertEquals("5\nSTU-34_STU-12\nLee_And_Ro_Kim\n34_12\n4_3\n1_1", Files.readString(sto.toPath()));
		assertEquals(5, prefs.getInt("iLevel", 0));
		assertEquals("4_3", prefs.getString("myDivisionID", ""));
	}

	/**
	 * Picking GONE1 drops it from every joined list and keeps level 5, since two accounts remain.
	 * Dropping GONE2 leaves one account, stored as a plain level 2 student. The second check
	 * presses no button, so the drop has already happened when the dialog shows.
	 */
	@Test
	public void pickedAccountThatIsGoneIsDropped() throws Exception {
		storeAccounts("GONE1_STU-12_GONE2", "A_And_Ro_Kim_And_Ro_B", "1_12_2", "1_3_2", "1_1_1");
		launch(new Intent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(dialog(R.string.alreadyremoved), AlertDialog.BUTTON_POSITIVE);
		assertEquals(5, prefs.getInt("iLevel", 0));
		assertEquals("STU-12_GONE2", prefs.getString("myAccessKey", ""));
		assertEquals("Kim_And_Ro_B", prefs.getString("myStudentName", ""));

		launch(new Intent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		dialog(R.string.alreadyremoved);
		assertEquals(2, prefs.getInt("iLevel", 0));
		assertEquals("2\nSTU-12\nKim\n12\n3\n1", Files.readString(sto.toPath()));
	}

	@Test
	public void pushLaunchLogsInAsTheAccountItNames() throws Exception {
		// ct, aid, the student it names; stored in pref.sto alone.
		String[][] pushes = { { "0", "12", "Kim" }, { "1", "4", "Lee" }, { "2", "1", "Lee" },
				{ "3", "99_12", "Kim" } };
		// Per the expected names, ct 0 matches a student ID and ct 1 a division ID. ct 2 matches
		// an institute ID that both accounts share, and the first account, student 34, is taken.
		// ct 3 matches a "_" list, where unknown 99 is passed over for 12.
		for (String[] push : pushes) {
			prefs.edit().clear().commit();
			Files.writeString(sto.toPath(), "5\nSTU-34_STU-12\nLee_And_Ro_Kim\n34_12\n4_3\n1_1");
			Intent intent = new Intent().putExtra("bFromPush", true).putExtra("ct", push[0]).putExtra("aid", push[1]);
			assertEquals(push[2], next(launch(intent), MainListTab.class).getStringExtra("StudentName"));
		}
		// An aid that matches no account shows the chooser with both accounts and starts no
		// screen.
		Intent unknown = new Intent().putExtra("bFromPush", true).putExtra("ct", "0").putExtra("aid", "77");
		Intro intro = launch(unknown);
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	/**
	 * Every query returns one row whose DATA column is /sdcard followed by the URI path, so path
	 * /5 resolves to /sdcard/5; the other methods do nothing.
	 */
	public static class Images extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { "/sdcard" + uri.getPath() });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void sharingIntoTheAppKeepsPathOrText() throws Exception {
		Robolectric.setupContentProvider(Images.class, "media.test");
		launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello"));
		assertTrue(app.fromShare);
		assertEquals("hello", app.shareUri);

		launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media.test/5")));
		assertEquals("/sdcard/5", app.shareUri);

		// A file URI is refused with the onlysavedimages toast, and fromShare is expected to be
		// false again.
		launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/5")));
		assertFalse(app.fromShare);
		assertEquals(app.getString(R.string.onlysavedimages), ShadowToast.getTextOfLatestToast());

		ArrayList<Uri> images = new ArrayList<>();
		for (int i = 1; i <= 21; i++)
			images.add(Uri.parse("content://media.test/" + i));
		// 21 images are refused with the overfour toast; the two images below are accepted, with
		// their paths joined by "_And_Ro_".
		launch(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
		assertFalse(app.fromShare);
		assertEquals(app.getString(R.string.overfour), ShadowToast.getTextOfLatestToast());

		ArrayList<Uri> two = new ArrayList<>(images.subList(0, 2));
		launch(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
		assertTrue(app.fromShare);
		assertEquals("/sdcard/1_And_Ro_/sdcard/2", app.shareUri);
	}

	/**
	 * Institute 3 forces an update: the positive button opens this package's store listing and
	 * finishes Intro with nothing stored. Institute 4 only asks. join ensures the login thread has
	 * ended before No is pressed, and the login then reaches MainTab.
	 */
	@Test
	public void newerVersionsAskForAnUpdate() throws Exception {
		Intro intro = typeKey("ADMIN-3");
		click(dialog(R.string.forceupdate), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(intro).getNextStartedActivity();
		assertEquals("market://details?id=com.lorriza.leadersenggj", store.getDataString());
		assertTrue(intro.isFinishing());
		assertTrue(prefs.getAll().isEmpty());

		Intro optional = typeKey("ADMIN-4");
		AlertDialog ask = dialog(R.string.askupdate);
		join(optional);
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, next(optional, MainTab.class).getIntExtra("InstituteID", 0));
	}

	/**
	 * Institute 2 and its student 90 are expected to be blocked: the admin gets the contact-admin
	 * dialog, whose button finishes Intro, and the student gets the contact-institute dialog;
	 * nothing is stored.
	 */
	@Test
	public void blockedAccountsShowTheirContactDialog() throws Exception {
		Intro admin = typeKey("ADMIN-2");
		click(dialog(R.string.contactadmin), AlertDialog.BUTTON_POSITIVE);
		assertTrue(admin.isFinishing());
		typeKey("STU-90");
		dialog(R.string.contactinstitute);
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void failuresShowTheirDialogs() throws Exception {
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		typeKey("ADMIN-1");
		dialog(R.string.networkfail);
		// Forgetting the shown dialogs keeps later waits from matching this one.
		ShadowDialog.reset();
		shadowOf(network).setActiveNetworkInfo(connected);

		// ADMIN-5 is also a manager's key of a school with students: the admin login comes first.
		typeKey("ADMIN-5");
		// Institute 5 has no students, so the list reply is empty, and the test expects this
		// dialog rather than a fallback to manager 8.
		dialog(R.string.serverunavailable);
		ShadowDialog.reset();

		// With the server stopped, even a plain launch is expected to show the network-fail
		// dialog.
		backend.stop();
		launch(new Intent());
		dialog(R.string.networkfail);

		// Truncated XML fails to parse and gives null, while an empty root gives an empty list.
		assertNull(Helper.getXMLNodeList("<institutes><institute"));
		assertEquals(0, Helper.getXMLNodeList("<institutes></institutes>").getLength());
	}

	/**
	 * The login thread still runs to its push registration after back is pressed, but no next
	 * screen may start.
	 */
	@Test
	public void backDuringSplashStopsTheNextScreen() throws Exception {
		prefs.edit().putInt("iLevel", 1).putString("myAccessKey", "ADMIN-1").commit();
		Intro intro = launch(new Intent());
		intro.onBackPressed();
		join(intro);
		until(() -> !backend.pushes.isEmpty());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}
}
