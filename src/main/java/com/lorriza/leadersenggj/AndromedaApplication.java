/*
 * Holds fields shared by every screen of the process, read and written directly with no locking;
 * each starts empty, zero or false and lasts only as long as the process.
 */
package com.lorriza.leadersenggj;

import android.app.Application;

/**
 * Application object that carries login and share state between screens.
 */
public class AndromedaApplication extends Application {
	/**
	 * Set when the app was opened by sharing into it; shareUri then holds the paths or the text.
	 */
	public boolean fromShare = false;
	public String shareUri = "";
	public int iLevel = 0;
	public boolean bNameSort = true;
	public String myInstituteName = "";
	public int Customization = 0;
	public String ManagerName = "";
	public String myInstituteAccessKey = "";
	/**
	 * The institute's list XML, left here by the login for the admin and manager screen.
	 */
	public String t_student_data_xml = "";
}
