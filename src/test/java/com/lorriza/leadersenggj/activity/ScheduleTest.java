/*
 * Tests AddScheduleActivity under Robolectric: the date and time pickers, students ticked in
 * MainTab reaching the Backend, a refused save, and a save after the activity is recreated. form
 * opens the screen for institute 1 with the given student IDs. The pick helpers press a picker
 * button, set the newest dialog and confirm it.
 */
package com.lorriza.leadersenggj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.leadersenggj.DBHandler;
import com.lorriza.leadersenggj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends BackendTest {
	/**
	 * %tF formats as year-month-day, such as 2099-01-05, which matches the date labels.
	 */
	static final String TODAY = String.format("%tF", new GregorianCalendar());

	ActivityController<AddScheduleActivity> form(String students) {
		Intent intent = new Intent(app, AddScheduleActivity.class).putExtra("InstituteID", 1)
				.putExtra("MultiStudentID", students);
		return Robolectric.buildActivity(AddScheduleActivity.class, intent).setup();
	}

	static String label(Activity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	static void pickDate(Activity form, int button, int year, int month, int day) {
		form.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are 0-based, so 0 is January and 11 is December.
		picker.updateDate(year, month, day);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pickTime(Activity form, int button, int hour, int minute) {
		form.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void formOpensOnTodayAndPickersMoveTheLabels() {
		AddScheduleActivity form = form("12").get();
		assertEquals(TODAY, label(form, R.id.Schedulestartday));
		assertEquals(TODAY, label(form, R.id.Scheduleendday));
		assertEquals("AM 09:00", label(form, R.id.Schedulestarttime));
		assertEquals("PM 05:00", label(form, R.id.Scheduleendtime));

		// A start after the end moves the end to it, an end before the start moves the start back,
		// and a later end leaves the start alone.
		pickDate(form, R.id.btnSchedulestartday, 2099, 0, 5);
		assertEquals("2099-01-05", label(form, R.id.Scheduleendday));
		pickDate(form, R.id.btnScheduleendday, 2098, 11, 31);
		assertEquals("2098-12-31", label(form, R.id.Schedulestartday));
		pickDate(form, R.id.btnScheduleendday, 2099, 1, 1);
		assertEquals("2098-12-31", label(form, R.id.Schedulestartday));

		// The labels use a 12-hour clock: 13:05 shows as PM 01:05, and 12:00 is expected as AM
		// 12:00.
		pickTime(form, R.id.btnSchedulstarttime, 13, 5);
		assertEquals("PM 01:05", label(form, R.id.Schedulestarttime));
		pickTime(form, R.id.btnScheduleendtime, 12, 0);
		assertEquals("AM 12:00", label(form, R.id.Scheduleendtime));
	}

	@Test
	public void studentsTickedInMainTabGetTheSchedule() throws Exception {
		app.t_student_data_xml = DBHandler.SelectInstitutesInfoData("http://api.backend.example", 1, true, "ADMIN-1", 1);
		MainTab tab = Robolectric.buildActivity(MainTab.class, new Intent().putExtra("InstituteID", 1)).setup().get();
		ListView list = tab.findViewById(R.id.students);
		// By name: Choi 56, Kim 12, Lee 34.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		tab.findViewById(R.id.btn_schedule).performClick();
		AddScheduleActivity form = Robolectric.buildActivity(AddScheduleActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();

		((TextView) form.findViewById(R.id.scheduletitle)).setText("Trip & picnic");
		((TextView) form.findViewById(R.id.scheduletext)).setText("Bring lunch\n100% fun");
		// The title and text hold &, %, spaces and a newline. They arrive whole only if they were
		// URL-encoded before DBHandler. Times go out in 24-hour form.
		pickTime(form, R.id.btnSchedulstarttime, 15, 30);
		pickTime(form, R.id.btnScheduleendtime, 22, 15);
		form.findViewById(R.id.btnSchedulsetting).performClick();
		// The test waits for the save's background work; success is expected to close the form
		// with the savesuccess toast.
		until(form::isFinishing);
		assertEquals(app.getString(R.string.savesuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(2, backend.schedules.size());
		assertEquals("student 34: Trip & picnic / Bring lunch\n100% fun / " + TODAY + " 15:30 to " + TODAY + " 22:15",
				backend.schedules.get(1));
	}

	@Test
	public void refusedSaveKeepsTheFormOpen() throws Exception {
		AddScheduleActivity form = form("").get();
		form.findViewById(R.id.btnSchedulsetting).performClick();
		until(() -> app.getString(R.string.savefail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals(0, backend.schedules.size());
	}

	@Test
	public void recreatedFormSavesForTheSameStudents() throws Exception {
		AddScheduleActivity form = form("12").recreate().get();
		form.findViewById(R.id.btnSchedulsetting).performClick();
		until(form::isFinishing);
		assertEquals("student 12:  /  / " + TODAY + " 09:00 to " + TODAY + " 17:00", backend.schedules.get(0));
	}
}
