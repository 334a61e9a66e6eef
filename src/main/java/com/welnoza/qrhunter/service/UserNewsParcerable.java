/*
 * Holds one news row as twenty string fields and carries it across an Android Parcel.
 * writeToParcel writes the fields in a fixed order. CREATOR rebuilds an instance through the
 * Parcel constructor, which reads the fields back in that same order through readFromParcel. The
 * getters and setters are plain field access. An instance can be built empty, from all twenty
 * values, or from a parcel.
 */
package com.welnoza.qrhunter.service;

import android.os.Parcel;
import android.os.Parcelable;

public class UserNewsParcerable implements Parcelable {
    /**
     * Every field is kept as text, including the money amounts, counts and the time, so nothing
     * here parses or checks a value; any conversion happens in the caller. The fields are
     * package-private, so code in this package can read or assign them without going through the
     * accessors.
     */
    String rowLastID;
    String rowNewsCode;
    String rowCatchTeam;
    String rowCatchTeamName;
    String rowCatchedTeam;
    String rowCatchedTeamName;
    String rowStolenMoney;
    String rowTresureFinder;
    String rowTresureValue;
    String rowEventTresure;
    String rowRemainTresureNum;
    String rowRemainTresureValue;
    String rowCurFirstTeamCode;
    String rowCurFirstTeamMoney;
    String rowCurFirstTeamName;
    String rowCurLastTeamCode;
    String rowCurLastTeamMoney;
    String rowCurLastTeamName;
    String rowCurTime;
    String rowAdminComment;

    /**
     * Leaves every field null; a null that reaches writeToParcel is written as a null string and
     * read back as null.
     */
    public UserNewsParcerable(){
        super();
    }

    /**
     * CREATOR calls this to rebuild an instance by reading the twenty strings in the order
     * writeToParcel wrote them.
     */
    public UserNewsParcerable(Parcel src){
        readFromParcel(src);
    }

    /**
     * Takes all twenty values in field order, which is also the parcel order. Every parameter is a
     * String, so the compiler cannot catch two swapped arguments; check the positions when calling
     * it.
     */
    public UserNewsParcerable( String rowLastID, String rowNewsCode, String rowCatchTeam, String rowCatchTeamName,
                               String rowCatchedTeam, String rowCatchedTeamName, String rowStolenMoney, String rowTresureFinder,
                               String rowTresureValue, String rowEventTresure, String rowRemainTresureNum, String rowRemainTresureValue,
                               String rowCurFirstTeamCode, String rowCurFirstTeamMoney, String rowCurFirstTeamName, String rowCurLastTeamCode,
                               String rowCurLastTeamMoney, String rowCurLastTeamName, String _rowCurTime, String rowAdminComment
                               ) {
        super();
        this.rowLastID = rowLastID;
        this.rowNewsCode = rowNewsCode;
        this.rowCatchTeam = rowCatchTeam;
        this.rowCatchTeamName = rowCatchTeamName;
        this.rowCatchedTeam = rowCatchedTeam;
        this.rowCatchedTeamName = rowCatchedTeamName;
        this.rowStolenMoney = rowStolenMoney;
        this.rowTresureFinder = rowTresureFinder;
        this.rowTresureValue = rowTresureValue;
        this.rowEventTresure = rowEventTresure;
        this.rowRemainTresureNum = rowRemainTresureNum;
        this.rowRemainTresureValue = rowRemainTresureValue;
        this.rowCurFirstTeamCode = rowCurFirstTeamCode;
        this.rowCurFirstTeamMoney = rowCurFirstTeamMoney;
        this.rowCurFirstTeamName = rowCurFirstTeamName;
        this.rowCurLastTeamCode = rowCurLastTeamCode;
        this.rowCurLastTeamMoney = rowCurLastTeamMoney;
        this.rowCurLastTeamName = rowCurLastTeamName;
        this.rowCurTime = _rowCurTime;
        this.rowAdminComment = rowAdminComment;
    }

    /**
     * These accessors read and write the matching row-prefixed field directly, with no conversion
     * or validation.
     */
    public String getLastID(){ return rowLastID; }
    public void setLastID(String rowLastID){ this.rowLastID = rowLastID; }

    public String getNewsCode(){ return rowNewsCode; }
    public void setNewsCode(String rowNewsCode){ this.rowNewsCode = rowNewsCode; }

    public String getCatchTeam(){ return rowCatchTeam; }
    public void setCatchTeam(String rowCatchTeam){ this.rowCatchTeam = rowCatchTeam; }

    public String getCatchTeamName(){ return rowCatchTeamName; }
    public void setCatchTeamName(String rowCatchTeamName){ this.rowCatchTeamName = rowCatchTeamName; }

    public String getCatchedTeam(){ return rowCatchedTeam; }
    public void setCatchedTeam(String rowCatchedTeam){ this.rowCatchedTeam = rowCatchedTeam; }

    public String getCatchedTeamName(){ return rowCatchedTeamName; }
    public void setCatchedTeamName(String rowCatchedTeamName){ this.rowCatchedTeamName = rowCatchedTeamName; }

    public String getStolenMoney(){ return rowStolenMoney; }
    public void setStolenMoney(String rowStolenMoney){ this.rowStolenMoney = rowStolenMoney; }

    public String getTresureFinder(){ return rowTresureFinder; }
    public void setTresureFinder(String rowTresureFinder){ this.rowTresureFinder = rowTresureFinder; }

    public String getTresureValue(){ return rowTresureValue; }
    public void setTresureValue(String rowTresureValue){ this.rowTresureValue = rowTresureValue; }

    public String getEventTresure(){ return rowEventTresure; }
    public void setEventTresure(String rowEventTresure){ this.rowEventTresure = rowEventTresure; }

    public String getRemainTresureNum(){ return rowRemainTresureNum; }
    public void setRemainTresureNum(String rowRemainTresureNum){ this.rowRemainTresureNum = rowRemainTresureNum; }

    public String getRemainTresureValue(){ return rowRemainTresureValue; }
    public void setRemainTresureValue(String rowRemainTresureValue){ this.rowRemainTresureValue = rowRemainTresureValue; }

    public String getCurFirstTeamCode(){ return rowCurFirstTeamCode; }
    public void setCurFirstTeamCode(String rowCurFirstTeamCode){ this.rowCurFirstTeamCode = rowCurFirstTeamCode; }

    public String getCurFirstTeamMoney(){ return rowCurFirstTeamMoney; }
    public void setCurFirstTeamMoney(String rowCurFirstTeamMoney){ this.rowCurFirstTeamMoney = rowCurFirstTeamMoney; }

    public String getCurFirstTeamName(){ return rowCurFirstTeamName; }
    public void setCurFirstTeamName(String rowCurFirstTeamName){ this.rowCurFirstTeamName = rowCurFirstTeamName; }

    public String getCurLastTeamCode(){ return rowCurLastTeamCode; }
    public void setCurLastTeamCode(String rowCurLastTeamCode){ this.rowCurLastTeamCode = rowCurLastTeamCode; }

    public String getCurLastTeamMoney(){ return rowCurLastTeamMoney; }
    public void setCurLastTeamMoney(String rowCurLastTeamMoney){ this.rowCurLastTeamMoney = rowCurLastTeamMoney; }

    public String getCurLastTeamName(){ return rowCurLastTeamName; }
    public void setCurLastTeamName(String rowCurLastTeamName){ this.rowCurLastTeamName = rowCurLastTeamName; }

    public String getCurTime(){ return rowCurTime; }
    public void setCurTime(String rowCurTime){ this.rowCurTime = rowCurTime; }

    public String getAdminComment(){ return rowAdminComment; }
    public void setAdminComment(String rowAdminComment){ this.rowAdminComment = rowAdminComment; }

    /**
     * Android unmarshals instances through a public static field that must have this exact name.
     * newArray supplies typed arrays for parcelled arrays and lists.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public UserNewsParcerable createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, so the read order lives only in readFromParcel.
            return new UserNewsParcerable(source);
        }

        @Override
        public UserNewsParcerable[] newArray(int size) {
            // Returns an array whose slots are all null; it is not filled here.
            return new UserNewsParcerable[size];
        }
    };

    /**
     * Zero means the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * Writes one string per field in declaration order. The parcel stores no names or tags, so
     * readFromParcel must read the same count in the same order. A new field must go in at the
     * same position in both methods, or every later value shifts. For example, dropping the
     * stolen-money read would load the treasure finder into rowStolenMoney and move each later
     * value up one field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rowLastID);
        dest.writeString(rowNewsCode);
        dest.writeString(rowCatchTeam);
        dest.writeString(rowCatchTeamName);
        dest.writeString(rowCatchedTeam);
        dest.writeString(rowCatchedTeamName);
        dest.writeString(rowStolenMoney);
        dest.writeString(rowTresureFinder);
        dest.writeString(rowTresureValue);
        dest.writeString(rowEventTresure);
        dest.writeString(rowRemainTresureNum);
        dest.writeString(rowRemainTresureValue);
        dest.writeString(rowCurFirstTeamCode);
        dest.writeString(rowCurFirstTeamMoney);
        dest.writeString(rowCurFirstTeamName);
        dest.writeString(rowCurLastTeamCode);
        dest.writeString(rowCurLastTeamMoney);
        dest.writeString(rowCurLastTeamName);
        dest.writeString(rowCurTime);
        dest.writeString(rowAdminComment);
    }

    /**
     * Mirror of writeToParcel: twenty reads in the same sequence, which fill the fields of an
     * instance built by the Parcel constructor.
     */
    private  void readFromParcel(Parcel src){
        rowLastID = src.readString();
        rowNewsCode = src.readString();
        rowCatchTeam = src.readString();
        rowCatchTeamName = src.readString();
        rowCatchedTeam = src.readString();
        rowCatchedTeamName = src.readString();
        rowStolenMoney = src.readString();
        rowTresureFinder = src.readString();
        rowTresureValue = src.readString();
        rowEventTresure = src.readString();
        rowRemainTresureNum = src.readString();
        rowRemainTresureValue = src.readString();
        rowCurFirstTeamCode = src.readString();
        rowCurFirstTeamMoney = src.readString();
        rowCurFirstTeamName = src.readString();
        rowCurLastTeamCode = src.readString();
        rowCurLastTeamMoney = src.readString();
        rowCurLastTeamName = src.readString();
        rowCurTime = src.readString();
        rowAdminComment = src.readString();
    }
}
