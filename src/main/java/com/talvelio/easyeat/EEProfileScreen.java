/*
 * Builds the profile form inside a parent view group from up to three inflated pages. The body
 * page covers birth date, gender, body type, weight and height. The lifestyle page covers activity
 * level, purpose and allergies. A closing page is added only for a new user. Each control is
 * seeded from the profile's saved values, and its listener writes changes straight back into
 * mUserProfile. The body-type and purpose radio groups are kept in mRadioGroups so the closing
 * button can save, check every group for a selection, and then either move on to the food menu or
 * show the collected errors.
 */
package com.talvelio.easyeat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvelio.easyeat.datatypes.EEAllergy;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.datatypes.EEUserProfile;
import com.talvelio.easyeat.support.EELocalizationManager;
import com.talvelio.easyeat.support.EEScreenAdapter;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.guikit.PCArrayAdapter;
import com.talvelio.lib.guikit.PCCheckBox;
import com.talvelio.lib.guikit.PCSpinner;
import com.talvelio.lib.guikit.PCTextView;

import java.util.ArrayList;
import java.util.Calendar;

public class EEProfileScreen {

	private final EEMainActivity mActivity;
	private final ViewGroup mParentView;
	private final LayoutInflater mInflater;
	/**
	 * Base height in pixels; setItemHeight scales it by each page's layout weight.
	 */
	private final int mItemHeight;
	/**
	 * One entry per radio group actually built (body type, purpose); validateProfile requires a
	 * checked box in each.
	 */
	private ArrayList<ArrayList<PCCheckBox>> mRadioGroups = new ArrayList<ArrayList<PCCheckBox>>();
	private EEScreenAdapter mPageAdapter = null;
	private EEUserProfile mUserProfile = null;

	/**
	 * The pages are built and attached during construction, so the parent and inflater must be
	 * ready when this runs.
	 */
	public EEProfileScreen(EEMainActivity activity, EEUserProfile userProfile, ViewGroup parentView, LayoutInflater inflater, int heightPerItem) {
		mActivity = activity;
		mPageAdapter = new EEScreenAdapter(activity);
		mUserProfile = userProfile;
		mParentView = parentView;
		mInflater = inflater;
		mItemHeight = heightPerItem;
		initProfileScreen();
	}

	/**
	 * The weight is treated as a percentage, e.g. mItemHeight 1200 and weight 45 give 540. The
	 * cast only works when inflating against mParentView yields LinearLayout params, and the
	 * params are changed in place before addView so the height takes effect when the page is
	 * attached.
	 */
	private void setItemHeight(View itemView) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
		params.height = Math.round(mItemHeight * params.weight / 100);
	}

	private void initProfileScreen() {
		LinearLayout contentView = initProfileBody();
		setItemHeight(contentView);
		mParentView.addView(contentView);
		contentView = initProfileLife();
		setItemHeight(contentView);
		mParentView.addView(contentView);
		// Searches mParentView, so it must come after the body page holding spinner_weight has
		// been added.
		EEScreenAdapter.adaptSpinnerItems((Spinner) mParentView.findViewById(R.id.spinner_weight));
		// Reads the activity's static profile, not mUserProfile, to decide whether the closing
		// page is needed.
		if (EEMainActivity.getUserProfile().isNewUser()) {
			contentView = initProfileEnd();
			setItemHeight(contentView);
			mParentView.addView(contentView);
		}
	}

	/**
	 * Shared by all instances; index p holds MIN_USER_WEIGHT + p, which the weight listener relies
	 * on to turn a position back into a value.
	 */
	private static final ArrayList<String> weightValues = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			for (int i = RuntimeFlags.MIN_USER_WEIGHT; i <= RuntimeFlags.MAX_USER_WEIGHT; i++){
				add(String.valueOf(i));
			}
		}
	};

	/**
	 * Same layout as weightValues: index p holds MIN_USER_HEIGHT + p.
	 */
	private static final ArrayList<String> heightValues = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			for (int i = RuntimeFlags.MIN_USER_HEIGHT; i <= RuntimeFlags.MAX_USER_HEIGHT; i++){
				add(String.valueOf(i));
			}
		}
	};

	private LinearLayout initProfileBody() {
		LinearLayout contentView = (LinearLayout) mInflater.inflate(R.layout.profile_body_page, mParentView, false);
		// One Calendar is captured by every listener below and used as a scratch calculator;
		// getLocaleMonthNames and getDayNumbersOfYearMonth overwrite its fields.
		final Calendar calendar = Calendar.getInstance();
		final Spinner spinner_birthYear = (Spinner) contentView.findViewById(R.id.spinner_birthYear);
		final Spinner spinner_birthMonth = (Spinner) contentView.findViewById(R.id.spinner_birthMonth);
		final Spinner spinner_birthDay = (Spinner) contentView.findViewById(R.id.spinner_birthDay);
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(mActivity, R.layout.profile_spinner, getYearsNumbers(calendar.get(Calendar.YEAR)));
		yearAdapter.setDropDownViewResource(R.layout.profile_spinner_item);
		spinner_birthYear.setAdapter(yearAdapter);
		// Years start at 1900, so position is year minus 1900, e.g. 1985 selects position 85.
		spinner_birthYear.setSelection(mUserProfile.getSavedBirthYear() - 1900);
		ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(mActivity, R.layout.profile_spinner, getLocaleMonthNames(mActivity, calendar));
		monthAdapter.setDropDownViewResource(R.layout.profile_spinner_item);
		spinner_birthMonth.setAdapter(monthAdapter);
		// Saved months are 1-based while list positions are 0-based.
		spinner_birthMonth.setSelection(mUserProfile.getSavedBirthMonth() - 1);
		// Day counts depend on the year and month selections made just above, so those must be set
		// first.
		ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(mActivity, R.layout.profile_spinner, getActualDayNumbers(calendar, spinner_birthYear, spinner_birthMonth));
		dayAdapter.setDropDownViewResource(R.layout.profile_spinner_item);
		spinner_birthDay.setAdapter(dayAdapter);
		spinner_birthDay.setSelection(mUserProfile.getSavedBirthDay() - 1);
		spinner_birthDay.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mUserProfile.setBirthDay(position+1);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The day list is rebuilt before the month is stored, e.g. moving from a 31-day month to
		// February trims the list to 28 or 29 entries.
		spinner_birthMonth.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateDayNumbers(mActivity, calendar, spinner_birthYear, spinner_birthMonth, spinner_birthDay);
				mUserProfile.setBirthMonth(position+1);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// A year change matters for February, which has 29 days in leap years.
		spinner_birthYear.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateDayNumbers(mActivity, calendar, spinner_birthYear, spinner_birthMonth, spinner_birthDay);
				mUserProfile.setBirthYear(position+1900);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final Button btnMale = (Button) contentView.findViewById(R.id.button_male);
		final Button btnFemale = (Button) contentView.findViewById(R.id.button_female);
		// When the saved gender is not male, the two button styles are swapped so the female
		// button shows the selected style.
		if (mUserProfile.isMaleGender() == false){
			btnMale.setBackgroundResource(R.drawable.gray_to_green_style);
			btnFemale.setBackgroundResource(R.drawable.green_style);
		}
		btnMale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Styles only swap when moving away from the other gender, so tapping the
				// already-selected button leaves backgrounds unchanged; 0 is stored for this
				// button and 1 for the other.
				if (mUserProfile.isMaleGender() == false){
					btnFemale.setBackgroundResource(R.drawable.gray_to_green_style);
					view.setBackgroundResource(R.drawable.green_style);
				}
				mUserProfile.setGender(0);
			}
		});
		btnFemale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mUserProfile.isMaleGender() == true){
					btnMale.setBackgroundResource(R.drawable.gray_to_green_style);
					view.setBackgroundResource(R.drawable.green_style);
				}
				mUserProfile.setGender(1);
			}
		});
		final TextView bodyTypeTitle = (TextView) contentView.findViewById(R.id.textView_bodytype);
		final TextView bodyTypeDesc = (TextView) contentView.findViewById(R.id.textView_bodydesc);
		ViewGroup llBodyType = (ViewGroup) contentView.findViewById(R.id.ll_bodytype);
		// If the layout has no body-type container, no group is built or registered, so validation
		// does not ask for one.
		if(llBodyType != null) {
			ArrayList<PCCheckBox> bodyGroup = PCCheckBox.createRadioGroup(llBodyType, false);
			int bodyStyle = mUserProfile.getSavedBodyStyle();
			// Saved styles are 1-based with 0 meaning none chosen; 1, 2 and 3 select the
			// ectomorph, mesomorph and endomorph texts.
			if(bodyStyle > 0) {
				bodyGroup.get(bodyStyle - 1).setChecked(true);
				switch(bodyStyle) {
					case 1:
						bodyTypeTitle.setText(EELocalizationManager.get("profile_body_ectomorph"));
						bodyTypeDesc.setText(EELocalizationManager.get("profile_body_ecto_desc"));
						break;
					case 2:
						bodyTypeTitle.setText(EELocalizationManager.get("profile_body_mesomorph"));
						bodyTypeDesc.setText(EELocalizationManager.get("profile_body_meso_desc"));
						break;
					case 3:
						bodyTypeTitle.setText(EELocalizationManager.get("profile_body_endomorph"));
						bodyTypeDesc.setText(EELocalizationManager.get("profile_body_endo_desc"));
						break;
				}
			}
			for(int i=0; i<bodyGroup.size(); i++) {
				final int index = i;
				// The box's own radio listener is captured and run first inside the replacement
				// listener, so setting a new listener keeps the radio behaviour.
				final View.OnClickListener ocListener = bodyGroup.get(i).mRadioCheckListener;
				bodyGroup.get(i).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ocListener.onClick(view);
						// The 0-based index is stored 1-based, matching the saved value read
						// above.
						mUserProfile.setBodyStyle(index + 1);
						switch(index) {
							case 0:
								bodyTypeTitle.setText(EELocalizationManager.get("profile_body_ectomorph"));
								bodyTypeDesc.setText(EELocalizationManager.get("profile_body_ecto_desc"));
								break;
							case 1:
								bodyTypeTitle.setText(EELocalizationManager.get("profile_body_mesomorph"));
								bodyTypeDesc.setText(EELocalizationManager.get("profile_body_meso_desc"));
								break;
							case 2:
								bodyTypeTitle.setText(EELocalizationManager.get("profile_body_endomorph"));
								bodyTypeDesc.setText(EELocalizationManager.get("profile_body_endo_desc"));
								break;
						}
					}
				});
			}
			mRadioGroups.add(bodyGroup);
		}
		final Spinner spinner_weight = (Spinner) contentView.findViewById(R.id.spinner_weight);
		ArrayAdapter<String> weightAdapter = new ArrayAdapter<String>(mActivity, R.layout.profile_spinner, weightValues);
		weightAdapter.setDropDownViewResource(R.layout.profile_spinner_item);
		spinner_weight.setAdapter(weightAdapter);
		// The saved weight is rounded and offset by the minimum; e.g. with a minimum of 30, a
		// saved 72.6 rounds to 73 and selects position 43.
		spinner_weight.setSelection(Math.round(mUserProfile.getSavedWeight()) - RuntimeFlags.MIN_USER_WEIGHT);
		spinner_weight.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mUserProfile.setWeight(RuntimeFlags.MIN_USER_WEIGHT + position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final Spinner spinner_height = (Spinner) contentView.findViewById(R.id.spinner_height);
		ArrayAdapter<String> heightAdapter = new ArrayAdapter<String>(mActivity, R.layout.profile_spinner, heightValues);
		heightAdapter.setDropDownViewResource(R.layout.profile_spinner_item);
		spinner_height.setAdapter(heightAdapter);
		spinner_height.setSelection(Math.round(mUserProfile.getSavedHeight()) - RuntimeFlags.MIN_USER_HEIGHT);
		spinner_height.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mUserProfile.setHeight(RuntimeFlags.MIN_USER_HEIGHT + position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mPageAdapter.adapt(contentView, EEContentType.PROFILE_BODY);
		return contentView;
	}

	/**
	 * getDrawable(int, Theme) exists from API 21 on; the branch below picks it or the
	 * single-argument overload by platform version.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private LinearLayout initProfileLife() {
		LinearLayout contentView = (LinearLayout) mInflater.inflate(R.layout.profile_life_page, mParentView, false);
		PCSpinner life_spinner = (PCSpinner) contentView.findViewById(R.id.spinner_lifeActive);
		PCArrayAdapter<String> adapter = new PCArrayAdapter<String>(mActivity, R.layout.profile_lifestyle_spinner, mActivity.getLocalizedLifeStyles());
		adapter.setDropDownViewResource(R.layout.profile_lifestyle_item);
		life_spinner.setAdapter(adapter);
		life_spinner.setScrollbarFadable(false);
		if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.LOLLIPOP_MR1)){
			life_spinner.setScrollBarVerticalTrack(mActivity.getResources().getDrawable(R.drawable.scrollbar_track_vertical, null));
			life_spinner.setScrollBarVerticalThumb(mActivity.getResources().getDrawable(R.drawable.scrollbar_thumb_vertical_2, null));
		} else {
			life_spinner.setScrollBarVerticalTrack(mActivity.getResources().getDrawable(R.drawable.scrollbar_track_vertical));
			life_spinner.setScrollBarVerticalThumb(mActivity.getResources().getDrawable(R.drawable.scrollbar_thumb_vertical_2));
		}
		life_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Lifestyle is stored 1-based, and the saved value is turned back into a position
				// below.
				mUserProfile.setLifestyle(position + 1);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		life_spinner.setSelection(mUserProfile.getSavedLifestyle() - 1);
		ViewGroup llPurpose = (ViewGroup) contentView.findViewById(R.id.ll_vPurpose);
		if (llPurpose != null) {
			ArrayList<PCCheckBox> purposeGroup = PCCheckBox.createRadioGroup(llPurpose, false);
			int purpose = mUserProfile.getSavedPurpose();
			if(purpose > 0) {
				// Writes the saved purpose back as the current one, so it is kept even if the user
				// never taps a box.
				mUserProfile.setPurpose(purpose);
				purposeGroup.get(purpose - 1).setChecked(true);
			}
			for(int i=0; i<purposeGroup.size(); i++) {
				final View.OnClickListener ocListener = purposeGroup.get(i).mRadioCheckListener;
				purposeGroup.get(i).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ocListener.onClick(view);
						// The stored value comes from the clicked box's radio position rather than
						// a loop index.
						mUserProfile.setPurpose(((PCCheckBox)view).getRadioPos());
					}
				});
			}
			mRadioGroups.add(purposeGroup);
		}
		LinearLayout llAllergies = (LinearLayout) contentView.findViewById(R.id.ll_allergies);
		showAllergies(mInflater, llAllergies);
		mPageAdapter.adapt(contentView, EEContentType.PROFILE_LIFE);
		return contentView;
	}

	/**
	 * Builds one string of localized messages and returns it empty when nothing is missing. The
	 * contains checks keep each message from appearing twice, e.g. when both radio groups are
	 * unchecked the shared body-or-purpose message is added once.
	 */
	private String validateProfile() {
		String errors = "";
		EEUserProfile profile = EEMainActivity.getUserProfile();
		// A birth date still equal to the profile's default counts as not entered.
		if (profile.getBirthDate().equals(EEUserProfile.DEFAULT_BIRTHDATE)) {
			if (errors.contains(EELocalizationManager.get("profile_unknown_birthdate")) == false) {
				errors += EELocalizationManager.get("profile_unknown_birthdate");
			}
		}
		// A weight or height of exactly zero counts as not entered.
		if (profile.getWeight() == 0.0f) {
			if (errors.contains(EELocalizationManager.get("profile_unknown_weight")) == false) {
				errors += EELocalizationManager.get("profile_unknown_weight");
			}
		}
		if (profile.getHeight() == 0.0f) {
			if (errors.contains(EELocalizationManager.get("profile_unknown_height")) == false) {
				errors += EELocalizationManager.get("profile_unknown_height");
			}
		}
		for(ArrayList<PCCheckBox> cbGroup : mRadioGroups) {
			boolean checked = false;
			for(PCCheckBox cbParam : cbGroup) {
				if (cbParam.isChecked()) {
					checked = true;
					break;
				}
			}
			if (!checked) {
				if (errors.contains(EELocalizationManager.get("profile_unknown_body_or_purpose")) == false) {
					errors += EELocalizationManager.get("profile_unknown_body_or_purpose");
				}
			}
		}
		return errors;
	}

	private LinearLayout initProfileEnd() {
		LinearLayout contentView = (LinearLayout) mInflater.inflate(R.layout.profile_end_page, mParentView, false);
		Button button_farewell = (Button) contentView.findViewById(R.id.button_farewell);
		button_farewell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving runs before validation, which reads the activity's profile.
				mActivity.saveProfileData();
				String errors = validateProfile();
				if (errors.isEmpty()) {
					mActivity.setInterfaceScreen(EEContentType.FOOD_MENU, false);
				} else {
					// The error text is trimmed before it is passed to showError.
					mActivity.showError(mActivity.findViewById(android.R.id.content),
							EELocalizationManager.get("notification_title_error"),
							errors.trim(),
							null,
							false
					);
				}
			}
		});
		mPageAdapter.adapt(contentView, EEContentType.PROFILE_END);
		return contentView;
	}

	/**
	 * Inclusive on both ends, e.g. maxYear 1905 gives six entries from "1900" to "1905".
	 */
	private ArrayList<String> getYearsNumbers(int maxYear) {
		ArrayList<String> yearNumbers = new ArrayList<String>();
		for (int i = 1900; i <= maxYear; i ++) {
			yearNumbers.add(Integer.toString(i));
		}
		return yearNumbers;
	}

	/**
	 * Each pass pins the calendar to the first day of month i in a fixed year and reads its short
	 * name in the resource configuration's locale; the date is fixed so no day carries over from
	 * the current date.
	 */
	private ArrayList<String> getLocaleMonthNames(Context context, Calendar calendar){
		ArrayList<String> monthNames = new ArrayList<String>();
		for(int i = 0; i < 12; i++){
			calendar.set(2000, i, 1);
			monthNames.add(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, context.getResources().getConfiguration().locale));
		}
		return monthNames;
	}

	/**
	 * getActualMaximum plus one is the loop's exclusive bound, e.g. February 2000 gives 29 and the
	 * list "1" to "29". Month is 0-based, as Calendar expects.
	 */
	private ArrayList<String> getDayNumbersOfYearMonth(Calendar calendar, int year, int month) {
		ArrayList<String> dayNumbers = new ArrayList<String>();
		calendar.set(year, month, 1);
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + 1;
		for (int i = 1; i < maxDays; i ++) {
			dayNumbers.add(Integer.toString(i));
		}
		return dayNumbers;
	}

	private int getSelectedYear(Spinner yearSpinner) {
		// The selected item is a year string from getYearsNumbers, so it parses straight to the
		// year.
		return Integer.parseInt(yearSpinner.getSelectedItem().toString());
	}

	private int getSelectedMonth(Spinner monthSpinner) {
		// ArrayAdapter uses the position as the item id, so this is the 0-based month index that
		// Calendar.set expects.
		return (int)monthSpinner.getSelectedItemId();
	}

	private ArrayList<String> getActualDayNumbers(Calendar calendar, Spinner yearSpinner, Spinner monthSpinner) {
		int year = getSelectedYear(yearSpinner);
		int month = getSelectedMonth(monthSpinner);
		return getDayNumbersOfYearMonth(calendar, year, month);
	}

	/**
	 * A fresh adapter resets the day selection, so the previous position is restored only if it
	 * still fits, e.g. position 30 (day 31) is dropped when the new month has 30 days.
	 */
	private void updateDayNumbers(Context context, Calendar calendar, Spinner spinnerYear, Spinner spinnerMonth, Spinner spinnerDay) {
		int prevPos = spinnerDay.getSelectedItemPosition();
		ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(context, R.layout.profile_spinner, getActualDayNumbers(calendar, spinnerYear, spinnerMonth));
		dayAdapter.setDropDownViewResource(R.layout.profile_spinner_item);
		spinnerDay.setAdapter(dayAdapter);
		if (spinnerDay.getCount() > prevPos) {
			spinnerDay.setSelection(prevPos);
		}
	}

	private void showAllergies(LayoutInflater inflater, LinearLayout parent) {
		ArrayList<EEAllergy> allergies = mUserProfile.getSavedAllergies();
		// One params object is reused for every row; zero height with weight 10 lets the rows
		// share the parent's space equally.
		LinearLayout.LayoutParams allergyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 10);
		for (final EEAllergy allergy : allergies) {
			ViewGroup allergyView = (ViewGroup) inflater.inflate(R.layout.profile_allergy, parent, false);
			final PCCheckBox cbAllergy = (PCCheckBox) allergyView.findViewById(R.id.checkBox_allergyExistance);
			// The allergy id is stored on the box so the click handler can report which allergy
			// changed.
			cbAllergy.setUID(allergy.getId());
			cbAllergy.setChecked(allergy.isChecked());
			final View.OnClickListener ocListener = cbAllergy.mCheckListener;
			// The box's own check listener runs first, so isChecked already holds the new state
			// when it is passed to changeAllergy.
			cbAllergy.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ocListener.onClick(v);
					mUserProfile.changeAllergy(((PCCheckBox)v).getUID(), cbAllergy.isChecked());
				}
			});
			PCTextView tvAllergy = (PCTextView) allergyView.findViewById(R.id.textView_allergyName);
			tvAllergy.setText(allergy.getName());
			mPageAdapter.adapt(allergyView, EEContentType.PROFILE_ALLERGY);
			parent.addView(allergyView, allergyParams);
		}
	}
}
