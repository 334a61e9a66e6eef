/*
 * Holds one status row of four strings (team number, user number, event status, finish flag) and
 * lets a list of them travel in an Intent extra through Parcelable. Fields are written and read in
 * one fixed order, and CREATOR rebuilds rows from a Parcel using that order.
 */
package com.welnoza.qrhunter.service;

import android.os.Parcel;
import android.os.Parcelable;

public class RegiStatusParcerable implements Parcelable {
    String rowTeamNum;
    String rowUserNum;
    String rowEventStatus;
    String rowIsFinish;

    public RegiStatusParcerable(){}

    /**
     * Used by CREATOR; fields are filled in the same order writeToParcel wrote them.
     */
    public RegiStatusParcerable(Parcel src){
        readFromParcel(src);
    }

    public RegiStatusParcerable(String teamNum, String userNum, String eventStatus, String isFinish){
        rowTeamNum = teamNum;
        rowUserNum = userNum;
        rowEventStatus = eventStatus;
        rowIsFinish = isFinish;
    }

    public String getTeamNum(){ return rowTeamNum; }
    public void setTeamNum(String teamNum){ rowTeamNum = teamNum; }
    public String getUserNum(){ return rowUserNum; }
    public void setUserNum(String userNum){ rowUserNum = userNum; }
    public String getEventStatus(){ return rowEventStatus; }
    public void setEventStatus(String eventStatus){ rowEventStatus = eventStatus; }
    public String getIsFinish(){ return  rowIsFinish; }
    public void setIsFinish(String isFinish){ rowIsFinish = isFinish; }


    @Override
    public int describeContents() {
        // 0 means the contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings are read back by position, so this order must match readFromParcel
        // exactly; reordering only one side swaps field values.
        dest.writeString(rowTeamNum);
        dest.writeString(rowUserNum);
        dest.writeString(rowEventStatus);
        dest.writeString(rowIsFinish);
    }

    private void readFromParcel(Parcel src){
        rowTeamNum = src.readString();
        rowUserNum = src.readString();
        rowEventStatus = src.readString();
        rowIsFinish = src.readString();
    }

    /**
     * Android finds this static field by the name CREATOR when unparceling, such as when a
     * receiver reads the broadcast list; newArray sizes arrays for typed reads.
     */
    public static final Parcelable.Creator CREATOR = new Creator(){
        @Override
        public RegiStatusParcerable createFromParcel(Parcel source) {
            return new RegiStatusParcerable(source);
        }

        @Override
        public RegiStatusParcerable[] newArray(int size) {
            return new RegiStatusParcerable[size];
        }
    };
}
