package nl.jalnedex.core.viewmodels;

import com.solvorio.trackable.TrackableBoolean;
import com.solvorio.trackable.TrackableField;
import com.solvorio.trackable.TrackableInt;

/**
 * The editable values of the save screen. Each property is bindable by its name: EditTime,
 * EditDistanceInMeters, Stars, FacebookToggle, TwitterToggle and Comments.
 */
public class ActivitySaveDataViewModel {
	private final TrackableField<String> mEditTime = new TrackableField<>();
	private final TrackableInt mEditDistanceInMeters = new TrackableInt();
	private final TrackableField<Float> mStars = new TrackableField<>(0f);
	private final TrackableBoolean mFacebookToggle = new TrackableBoolean();
	private final TrackableBoolean mTwitterToggle = new TrackableBoolean();
	private final TrackableField<String> mComments = new TrackableField<>();
	/**
	 * No screen in this app picks gear, so this stays null and no gear is sent.
	 */
	private Integer mGear;

	public String getEditTime() {
		return mEditTime.get();
	}

	public void setEditTime(String value) {
		mEditTime.set(value);
	}

	public int getEditDistanceInMeters() {
		return mEditDistanceInMeters.get();
	}

	public void setEditDistanceInMeters(int value) {
		mEditDistanceInMeters.set(value);
	}

	public float getStars() {
		return mStars.get();
	}

	public void setStars(float value) {
		mStars.set(value);
	}

	public boolean getFacebookToggle() {
		return mFacebookToggle.get();
	}

	public void setFacebookToggle(boolean value) {
		mFacebookToggle.set(value);
	}

	public boolean getTwitterToggle() {
		return mTwitterToggle.get();
	}

	public void setTwitterToggle(boolean value) {
		mTwitterToggle.set(value);
	}

	public String getComments() {
		return mComments.get();
	}

	public void setComments(String value) {
		mComments.set(value);
	}

	public Integer getGear() {
		return mGear;
	}
}
