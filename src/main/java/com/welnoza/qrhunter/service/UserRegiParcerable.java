/*
 * Carries one registration entry, a team code, a team number and a name, all as strings, and lets
 * it travel in a Parcel. writeToParcel and readFromParcel use the same three-field order. CREATOR
 * rebuilds entries through the Parcel constructor.
 */
package com.welnoza.qrhunter.service;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRegiParcerable implements Parcelable {
    String rowUserTeamCode;
    String rowUserTeamNumber;
    String rowName;

    /**
     * Fields start null. The network service fills them with setters and uses "fail" for empty XML
     * values.
     */
    public UserRegiParcerable(){
        super();
    }

    public UserRegiParcerable(Parcel src){
        readFromParcel(src);
    }

    /**
     * Arguments follow the same order as the parcel.
     */
    public UserRegiParcerable( String rowUserTeamCode, String rowUserTeamNumber, String rowName) {
        super();
        this.rowUserTeamCode = rowUserTeamCode;
        this.rowUserTeamNumber = rowUserTeamNumber;
        this.rowName = rowName;
    }

    public String getUserTeamCode(){ return rowUserTeamCode; }
    public void setUserTeamCode(String rowUserTeamCode){ this.rowUserTeamCode = rowUserTeamCode; }

    public String getUserTeamNumber(){ return rowUserTeamNumber; }
    public void setUserTeamNumber(String rowUserTeamNumber){ this.rowUserTeamNumber = rowUserTeamNumber; }

    public String getName(){ return rowName; }
    public void setName(String rowName){ this.rowName = rowName; }

    public static final Creator CREATOR = new Creator() {
        @Override
        public UserRegiParcerable createFromParcel(Parcel source) {
            return new UserRegiParcerable(source);
        }

        @Override
        public UserRegiParcerable[] newArray(int size) {
            return new UserRegiParcerable[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel stores values without names, so this order must match readFromParcel exactly.
        dest.writeString(rowUserTeamCode);
        dest.writeString(rowUserTeamNumber);
        dest.writeString(rowName);
    }

    private  void readFromParcel(Parcel src){
        rowUserTeamCode = src.readString();
        rowUserTeamNumber = src.readString();
        rowName = src.readString();
    }
}
