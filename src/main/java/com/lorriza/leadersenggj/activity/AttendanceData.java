/*
 * Plain holder for one attendance record: its ID, a date string, a numeric type and a memo, all
 * set by the constructor.
 */
package com.lorriza.leadersenggj.activity;

class AttendanceData {
    public int attendanceID;
    public String memo;
    public String date;
    public int type;

    public AttendanceData(int attendanceID, String date, int type, String memo ) {
        this.attendanceID = attendanceID;
        this.date = date;
        this.type = type;
        this.memo = memo;
    }
}
