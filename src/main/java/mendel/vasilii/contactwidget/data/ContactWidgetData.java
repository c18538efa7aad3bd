/*
 * Adds a messenger choice, a second color code and width and height margins to the shared contact
 * fields.
 */
package mendel.vasilii.contactwidget.data;

import android.graphics.Color;

public class ContactWidgetData extends ContactWidgetBasic {


	/**
	 * Codes for mFColor, which defaults to WHITE (5). By contrast, mColor holds a packed color
	 * value built by Color.rgb.
	 */
	public static final int GRAY = 0;
	public static final int BLUE = 1;
	public static final int RED = 2;
	public static final int YELLOW = 3;
	public static final int GREEN = 4;
	public static final int WHITE = 5;
	public static final int BLACK = 6;
	public static final int NOTHING = 7;
	public static final int BROWN = 8;
	public static final int PINK = 9;

	/**
	 * Defaults to STANDARD_MESSENGER, which TypeIconsData's messenger lookups map to the plain SMS
	 * icon.
	 */
	protected String mMessenger;
	protected Integer mFColor;
	/**
	 * Field initializers give 0 and 4; they run after super() and before the constructor body.
	 */
	protected Integer mMarginW = 0;
	protected Integer mMarginH = 4;

	public ContactWidgetData() {
		super();
		mColor = Color.rgb(100,100,100);
		mFColor = WHITE;
		mMessenger = STANDARD_MESSENGER;
	}

	public String getMessenger() {
		return mMessenger;
	}

	public void setMessenger(String mMessenger) {
		this.mMessenger = mMessenger;
	}

	public Integer getFColor() {
		return mFColor;
	}

	public void setFColor(Integer mFColor) {
		this.mFColor = mFColor;
	}

	public Integer getMarginW() {
		return mMarginW;
	}

	public void setMarginW(Integer mMarginW) {
		this.mMarginW = mMarginW;
	}

	public Integer getMarginH() {
		return mMarginH;
	}

	public void setMarginH(Integer mMarginH) {
		this.mMarginH = mMarginH;
	}
}
