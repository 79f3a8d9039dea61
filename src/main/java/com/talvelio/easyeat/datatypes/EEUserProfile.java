/*
 * Holds a user profile in two layers: instance fields with the saved values, and static fields
 * with the values being edited. Because the edit fields are static, every instance shares one edit
 * state. The saved fields travel through a Parcel in a fixed order. init() copies the saved values
 * into the edit fields, and the setters change them. getChangedJSON() then emits only the keys
 * whose edited value differs from the saved one. updateData() copies the edits back into the saved
 * fields. Allergy checks are toggled directly on the saved EEAllergy list, and mChanged flags that
 * list for resending.
 */
package com.talvelio.easyeat.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EEUserProfile implements Parcelable {
	private static final String GENDER_MALE = "MAN";
	private static final String GENDER_FEMALE = "WOMAN";
	
	/**
	 * Evaluates to "1900-01-01", the same yyyy-MM-dd shape that getBirthDate() builds and the
	 * getSavedBirth* parsers read.
	 */
	public static final String DEFAULT_BIRTHDATE = String.format("%d-01-01", 1900);
		
	/**
	 * Static, so calling init() on any profile overwrites these for all instances, and
	 * getChangedJSON() on any profile compares against them.
	 */
	private static int mBirthDay = 1;
	private static int mBirthMonth = 1;
	private static int mBirthYear = 1900;
	private static boolean mIsMaleGender = true;
	private static float mBodyWeight = 0;
	private static float mBodyHeight = 0;
	private static int mBodyStyle = 1;
	private static int mLifestyle = 0;
	private static int mPurpose = 0;
	private static ArrayList<String> mAllergies = new ArrayList<String>();
	 
	/**
	 * Set only by changeAllergy() and cleared by getChangedJSON() once a result has been built.
	 */
	private boolean mChanged = false;
	
	/**
	 * These names are also the JSON keys in getChangedJSON(); a null BirthDate makes the
	 * saved-date getters fall back to 1900-01-01.
	 */
	private String BirthDate = null;
	private String Sex = "";
	private float Weight = 0;
	private float Height = 0;
	private float WaistSize = 0;
	private int FatPercentage = 0;
	private int TrainingTime = 0;
	private int GoalID = 0;
	private ArrayList<EEAllergy> AllergyList = new ArrayList<EEAllergy>();
	
	public EEUserProfile() {}
	
	public static final Parcelable.Creator<EEUserProfile> CREATOR = new Parcelable.Creator<EEUserProfile>() {
        public EEUserProfile createFromParcel(Parcel in) {
            return new EEUserProfile(in);
        }

        public EEUserProfile[] newArray(int size) {
            return new EEUserProfile[size];
        }
    };
    
    /**
     * Must read in exactly the order writeToParcel writes, starting with mParcelData; reordering
     * either side shifts every later field into the wrong slot.
     */
    private EEUserProfile(Parcel in) {
           mParcelData = in.readInt();
           BirthDate = in.readString();
           Sex = in.readString();
           Weight = in.readFloat();
           Height = in.readFloat();
           WaistSize = in.readFloat();
           FatPercentage = in.readInt();
           TrainingTime = in.readInt();
           GoalID = in.readInt();
           in.readList(AllergyList, EEAllergy.class.getClassLoader());
    }

	@Override
	public int describeContents() {
		return 0;
	}

	private int mParcelData;
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mParcelData);
		dest.writeString(BirthDate);
		dest.writeString(Sex);
		dest.writeFloat(Weight);
		dest.writeFloat(Height);
		dest.writeFloat(WaistSize);
		dest.writeInt(FatPercentage);
		dest.writeInt(TrainingTime);
		dest.writeInt(GoalID);
		dest.writeList(AllergyList);
	}

	public boolean isChanged() {
		return mChanged;
	}
	
	public String getSavedBirthDate() {
		return BirthDate;
	}
	
	public int getSavedBirthYear() {
		// Reads fixed positions of a yyyy-MM-dd string: "1985-07-09" gives 1985 here, and 7 and 9
		// from the month and day getters; a string shorter than ten characters throws.
		return BirthDate == null ? 1900 : Integer.parseInt(BirthDate.substring(0, 4));
	}
	
	public int getSavedBirthMonth() {
		return BirthDate == null ? 1 : Integer.parseInt(BirthDate.substring(5, 7));
	}
	
	public int getSavedBirthDay() {
		return BirthDate == null ? 1 : Integer.parseInt(BirthDate.substring(8, 10));
	}
	
	public String getSavedGender() {
		return Sex;
	}
	
	public int getSavedGenderId() {
		// Only "MAN", in any case, maps to 0; an empty or any other Sex maps to 1, matching
		// setGender(), where only 0 means male.
		return getSavedGender().equalsIgnoreCase(GENDER_MALE) ? 0 : 1;
	}
	
	public float getSavedWeight() {
		return Weight;
	}
	
	public float getSavedHeight() {
		return Height;
	}
	
	public float getSavedWaist() {
		return WaistSize;
	}
	
	public int getSavedBodyStyle() {
		return FatPercentage;
	}
	
	public int getSavedLifestyle() {
		return TrainingTime;
	}
	
	public int getSavedPurpose() {
		return GoalID;
	}
	
	public ArrayList<EEAllergy> getSavedAllergies() {
		return AllergyList;
	}
	
	public EEAllergy getSavedAllergy(int position) {
		return AllergyList.get(position);
	}
	
	public void setBirthDay(int dayOfMonth) {
		mBirthDay = dayOfMonth;
	}
	
	public int getBirthDay() {
		return mBirthDay;
	}	
	
	public void setBirthMonth(int month) {
		mBirthMonth = month;
	}
	
	public int getBirthMonth() {
		return mBirthMonth;
	}
		
	public void setBirthYear(int year) {
		mBirthYear = year;
	}
	
	public int getBirthYear() {
		return mBirthYear;
	}
	
	public void setBirthDate(int year, int month, int dayOfMonth) {
		setBirthYear(year);
		setBirthMonth(month);
		setBirthDay(dayOfMonth);
	}
	
	public String getBirthDate() {
		final String strYear = String.valueOf(getBirthYear());
		// Zero-pads month and day so that (1985, 7, 9) becomes "1985-07-09", the saved format, and
		// an unchanged date compares equal in getChangedJSON().
		final String strMonth = getBirthMonth() < 10 ? "0" + String.valueOf(getBirthMonth()) : String.valueOf(getBirthMonth());
		final String strDay = getBirthDay() < 10 ? "0" + String.valueOf(getBirthDay()) : String.valueOf(getBirthDay());
		
		return strYear + "-" + strMonth + "-" + strDay;
	}
	
	public void setGender(int gender) {
		mIsMaleGender = gender == 0;
	}
	
	public String getGender() {
		return mIsMaleGender ? GENDER_MALE : GENDER_FEMALE;
	}
	
	public boolean isMaleGender() {
		return mIsMaleGender;
	}
	
	public void setWeight(float weight) {
		mBodyWeight = weight;
	}
	
	public float getWeight() {
		return mBodyWeight;
	}

	public void setHeight(float height) {
		mBodyHeight = height;
	}
	
	public float getHeight() {
		return mBodyHeight;
	}	
	
	public float setWaist(float waist) {
		return getSavedWaist();
	}
	
	public float getWaist() {
		return getSavedWaist();
	}

	public void setBodyStyle(int bodyId) {
		mBodyStyle = bodyId;
	}
	
	public int getBodyStyle() {
		return mBodyStyle;
	}
	
	public void setLifestyle(int styleId) {
		mLifestyle = styleId;
	}
	
	public int getLifestyle() {
		return mLifestyle;
	}
	
	public void setPurpose(int purposeId) {
		mPurpose = purposeId;
	}
	
	public int getPurpose() {
		return mPurpose;
	}

	@Deprecated
	public int setAllergy(String allergyId) {
		int res = 0;
		
		if (mAllergies.contains(allergyId)) {
			mAllergies.remove(allergyId);
			res = 1;
		} else {
			mAllergies.add(allergyId);
			res = 0;
		}
		
		return res;
	}

	public void changeAllergy(String allergyId, Boolean checked) {
		// Matches the first allergy with that id; an unknown id changes nothing and leaves
		// mChanged as it was.
		for (EEAllergy allergy : AllergyList)
			if (allergy.getId().equals(allergyId)) {
				mChanged = true;
				allergy.setChecked(checked);
				break;	
			}
	}
	
	private void updateAllergies() {
		// Rebuilt from the checked flags in AllergyList order, so the list that is sent holds
		// every checked id, not only the toggled ones.
		mAllergies.clear();
		
		for (EEAllergy allergy : AllergyList)
			if (allergy.isChecked())
				mAllergies.add(allergy.getId());
	}
	
	/**
	 * Call after the saved fields are filled, for example from a Parcel, and before editing. The
	 * scalar diff is then empty, apart from a null saved BirthDate, which becomes 1900-01-01 here.
	 */
	public EEUserProfile init() {
		setBirthDate(getSavedBirthYear(), getSavedBirthMonth(), getSavedBirthDay());
		setGender(getSavedGenderId());
		setWeight(getSavedWeight());
		setHeight(getSavedHeight());
		setWaist(getSavedWaist());
		setBodyStyle(getSavedBodyStyle());
		setLifestyle(getSavedLifestyle());
		setPurpose(getSavedPurpose());

		return this;
	}
	
	/**
	 * Saved fields are left untouched here, so the same keys reappear on every call until
	 * updateData() copies the edits across.
	 */
	public JSONObject getChangedJSON() {
		JSONObject jo = new JSONObject();
		
		try {
			String currValue = getBirthDate();
			// With a null saved date, the edit value "1900-01-01" never equals null, so BirthDate
			// is always emitted.
			if (!currValue.equals(getSavedBirthDate()))
				jo.accumulate("BirthDate", currValue);
			
			currValue = getGender();
			if (!getSavedGender().equals(currValue))
				jo.accumulate("Sex", currValue);
			
			float fCurrValue = getWeight();
			// Compares floats exactly: any difference at all, even a rounding one, emits the key.
			if (getSavedWeight() != fCurrValue)
				jo.accumulate("Weight", fCurrValue);
			
			fCurrValue = getHeight();
			if (getSavedHeight() != fCurrValue)
				jo.accumulate("Height", fCurrValue);
			
			fCurrValue = getWaist();
			if (getSavedWaist() != fCurrValue)
				jo.accumulate("WaistSize", fCurrValue);
			
			int iCurrValue = getBodyStyle();
			if (getSavedBodyStyle() != iCurrValue)
				jo.accumulate("FatPercentage", iCurrValue);
			
			iCurrValue = getLifestyle();
			if (getSavedLifestyle() != iCurrValue)
				jo.accumulate("TrainingTime", iCurrValue);
			
			iCurrValue = getPurpose();
			if (getSavedPurpose() != iCurrValue)
				jo.accumulate("GoalID", iCurrValue);
			
			if (mChanged) {
				updateAllergies();
				jo.accumulate("AllergyList", new JSONArray(mAllergies));
			}
			
			// Reached only without an exception; on JSONException the result is null and a pending
			// allergy change keeps mChanged set.
			mChanged = false;
			
		} catch (JSONException e) {
			e.printStackTrace();
			jo = null;
		}		
		
		return jo;
	}
	
	public void updateData() {
		BirthDate = getBirthDate();
		Sex = getGender();
		Weight = getWeight();
		Height = getHeight();
		WaistSize = getWaist();
		FatPercentage = getBodyStyle();
		TrainingTime = getLifestyle();
		GoalID = getPurpose();
	}
	
	public boolean isNewUser() {
		// Both values are 0 in a freshly constructed profile, so a profile whose saved data never
		// set them counts as new.
		return getSavedPurpose() == 0 && getSavedBodyStyle() == 0;
	}
}
