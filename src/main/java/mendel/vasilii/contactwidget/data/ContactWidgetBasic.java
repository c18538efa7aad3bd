/*
 * Abstract base holding the contact fields shared by the contact widget data classes: a uuid,
 * contact id, name, phone, custom image URI string, loaded photo and a color. The color starts as
 * gray from Color.rgb(100,100,100), which subclasses set again.
 */
package mendel.vasilii.contactwidget.data;

import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class ContactWidgetBasic {
	/**
	 * Default string values used by subclasses: STANDARD_MESSENGER for ContactWidgetData's
	 * messenger and CALL for ContactWidget1Data's action.
	 */
	public static final String  STANDARD_MESSENGER = "standard messenger";
	public static final String CALL = "call";

	/**
	 * Stays 0 until setUuid is called.
	 */
	protected long mUuid;
	protected String mContactId;
	protected String mName;
	protected String mPhone;
	/**
	 * Filled on the worker thread by ImageDownloader.loadImage and may be null.
	 */
	protected Bitmap mPhoto;
	/**
	 * ImageDownloader reads this with Uri.parse as the first photo source, and null skips that
	 * source.
	 */
	protected String mImage;
	protected Integer mColor;

	public ContactWidgetBasic() {
		mColor = Color.rgb(100,100,100);
	}

	public String getContactId() {
		return mContactId;
	}

	public void setContactId(String mContactId) {
		this.mContactId = mContactId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	public Bitmap getPhoto() {
		return mPhoto;
	}

	public void setPhoto(Bitmap mPhoto) {
		this.mPhoto = mPhoto;
	}

	public Integer getColor() {
		return mColor;
	}

	public void setColor(Integer mColor) {
		this.mColor = mColor;
	}


	public String getImage() {
		return mImage;
	}

	public void setImage(String mImage) {
		this.mImage = mImage;
	}

	public long getUuid() {
		return mUuid;
	}

	public void setUuid(long mUuid) {
		this.mUuid = mUuid;
	}

}
