/*
 * Mutable holder for six String values about a user and a team. It has one getter and one setter
 * per field and does no validation or conversion. The empty constructor sets nothing, so every
 * field reads null until its setter is called.
 */
package com.welnoza.qrhunter.item;

public class ItemPlayersList { //변수 주의해야함.

	//생성자는 써봤자 필요없을듯.
	public ItemPlayersList(){
		
	}

	String mUserUniqueCode;
	String mUserTeamCode;
	String mUserName;
	String mUserTeamNumber;
	
	String mTeamStatus;
	
	/**
	 * Stored as a String like the other fields, so any numeric use needs parsing by the caller.
	 */
	String mTeamHaveMoney;

	public String getTeamHaveMoney() {
		return mTeamHaveMoney;
	}
	public void setTeamHaveMoney(String mTeamHaveMoney) {
		this.mTeamHaveMoney = mTeamHaveMoney;
	}
	public String getTeamStatus() {
		return mTeamStatus;
	}
	public void setTeamStatus(String mTeamStatus) {
		this.mTeamStatus = mTeamStatus;
	}
	public String getUserUniqueCode() {
		return mUserUniqueCode;
	}
	public void setUserUniqueCode(String mUserUniqueCode) {
		this.mUserUniqueCode = mUserUniqueCode;
	}
	public String getUserTeamCode() {
		return mUserTeamCode;
	}
	public void setUserTeamCode(String mUserTeamCode) {
		this.mUserTeamCode = mUserTeamCode;
	}
	public String getUserName() {
		return mUserName;
	}
	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}
	public String getUserTeamNumber() {
		return mUserTeamNumber;
	}
	public void setUserTeamNumber(String mUserTeamNumber) {
		this.mUserTeamNumber = mUserTeamNumber;
	}

	
}
