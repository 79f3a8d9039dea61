/*
 * Holds one process-wide device and user profile in a static field. initDefaultProfile gathers the
 * process UID, device name, OS version and account name through PCUtils, then uses the argument
 * constructor to install the profile. Callers read it back through getInstance, and name, e-mail,
 * password and country are filled in later through setters. Until the argument constructor or
 * initDefaultProfile has run, getInstance returns null.
 */
package com.talvelio.lib;

import android.accounts.Account;
import android.content.Context;

public class PCDeviceProfile {
	
	private static PCDeviceProfile mInstance = null; 
	
	private int mAppId = 0;
	private String mAppName = null;
	private String mDevice = null;
	private String mUser = null;
	private String mDeviceUID = null;
	private String mDeviceOS = null;
	private String mFirstName = null;
	private String mLastName = null;
	private String mEMail = null;
	private String mPassword = null;
	private String mUserCountry = null;
	
	public PCDeviceProfile(){}
	
	/**
	 * The object under construction stays empty. initInstance installs a separate new object as
	 * the shared instance, so the profile must be read through getInstance, not through this
	 * reference.
	 */
	public PCDeviceProfile(int appId, String appName, String device, String  deviceUID, String deviceOS, String user){
		this.initInstance(appId, appName, device, deviceUID, deviceOS, user);
	}
	
	public static void initDefaultProfile(Context context){
		String userName = null;
		Account acc = PCUtils.getUserAccount(context.getApplicationContext(), null);
		if (acc!=null)
			userName = acc.name;
		String deviceModel = PCUtils.getDeviceDisplayName();
		String deviceOS = PCUtils.getOSVersion();
		// Only the constructor's side effect of replacing the shared instance is kept. The UID
		// input joins model, OS version and IMEI, and strToMD is called on it with "MD5".
		new PCDeviceProfile(android.os.Process.myUid(), "AndroidApp", deviceModel, PCUtils.strToMD(deviceModel + deviceOS + PCUtils.getIMEI(context), "MD5"), deviceOS, userName); 
	}
	
	/**
	 * Each call replaces the previous shared instance. Any name, e-mail, password or country set
	 * on the old one is dropped.
	 */
	private PCDeviceProfile initInstance(int appId, String appName, String device, String  deviceUID, String deviceOS, String user){
		mInstance = new PCDeviceProfile();
		PCDeviceProfile.getInstance().mAppId = appId;
		PCDeviceProfile.getInstance().mAppName = appName;
		PCDeviceProfile.getInstance().mDevice = device;
		PCDeviceProfile.getInstance().mDeviceUID = deviceUID;
		PCDeviceProfile.getInstance().mDeviceOS = deviceOS;
		PCDeviceProfile.getInstance().mUser = user;
		return PCDeviceProfile.getInstance();
	}
	
	public static PCDeviceProfile getInstance(){
		return mInstance;
	}	
	
	public int getAppId(){
		return mAppId;
	}
	
	public String getAppName(){
		return mAppName;
	}
	
	public String getDevice(){
		return mDevice;
	}
	
	public String getDeviceUID(){
		return mDeviceUID;
	}
	
	public String getDeviceOS(){
		return mDeviceOS;
	}
	
	public String getUser(){
		return mUser;
	}
	
	/**
	 * Always returns 0. The value carries no status.
	 */
	public int setFirstName(String firstName){
		mFirstName = firstName;
		return 0;
	}
	
	public String getFirstName(){
		return mFirstName;
	}
	
	public int setLastName(String lastName){
		mLastName = lastName;
		return 0;
	}
	
	public String getLastName(){
		return mLastName;
	}
	
	public int setEMail(String eMail){
		mEMail = eMail;
		return 0;
	}
	
	public String getEMail(){
		return mEMail;
	}
	
	public int setPassword(String password){
		mPassword = password;
		return 0;
	}
	
	public String getPassword(){
		return mPassword;
	}

	public void setUserCountry(String aUserCountry) {
		mUserCountry = aUserCountry;
	}
	
	public String getUserCountry() {
		return mUserCountry;
	}
}
