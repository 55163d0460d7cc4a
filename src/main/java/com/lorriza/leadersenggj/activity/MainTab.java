/*
 * Parses the student list that the login left in the application object and shows the names in a
 * multi-choice list. On the schedule button, it passes the institute ID and the ticked students'
 * IDs to AddScheduleActivity. ids and names are filled in the same order, so one list position
 * indexes both arrays.
 */
package com.lorriza.leadersenggj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lorriza.leadersenggj.AndromedaApplication;
import com.lorriza.leadersenggj.Helper;
import com.lorriza.leadersenggj.R;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The admin and manager landing screen: the institute's students, of which the ticked ones get a
 * new schedule.
 */
public class MainTab extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);

		// Student attributes by position: 0 student ID, 1 name.
		NodeList students = Helper.getXMLNodeList(((AndromedaApplication) getApplication()).t_student_data_xml);
		// ids is final because the click listener below reads it long after onCreate returns.
		final String[] ids = new String[students.getLength()];
		String[] names = new String[students.getLength()];
		for (int i = 0; i < ids.length; i++) {
			NamedNodeMap student = students.item(i).getAttributes();
			ids[i] = student.item(0).getNodeValue();
			names[i] = student.item(1).getNodeValue();
		}
		final ListView list = (ListView) findViewById(R.id.students);
		// Multiple choice mode is what makes getCheckedItemPositions track the ticks read below.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

		((Button) findViewById(R.id.btn_schedule)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ticked student IDs are joined by "_".
				String multiStudentID = "";
				// A position that was never ticked reads false. For example, ticks at 0 and 2 over
				// IDs 56, 12 and 34 give 56_34, and no tick at all gives an empty string.
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < ids.length; i++) {
					if (checked.get(i))
						multiStudentID += (multiStudentID.length() > 0 ? "_" : "") + ids[i];
				}
				Intent intent = new Intent(MainTab.this, AddScheduleActivity.class);
				// -1 is forwarded when this screen was started without InstituteID.
				intent.putExtra("InstituteID", getIntent().getIntExtra("InstituteID", -1));
				intent.putExtra("MultiStudentID", multiStudentID);
				startActivity(intent);
			}
		});
	}
}
