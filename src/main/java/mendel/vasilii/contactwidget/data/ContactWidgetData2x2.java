/*
 * Adds three action strings to the shared contact fields.
 */
package mendel.vasilii.contactwidget.data;

import android.graphics.Color;

public class ContactWidgetData2x2 extends ContactWidgetBasic {

	protected String mAction1;
	protected String mAction2;
	protected String mAction3;

	/**
	 * Actions start as empty strings rather than null, so String methods can be called on them
	 * without a null check.
	 */
	public ContactWidgetData2x2() {
		super();
		mColor = Color.rgb(100,100,100);
		mAction1 = "";
		mAction2 = "";
		mAction3 = "";
	}



	public String getAction1() {
		return mAction1;
	}

	public void setAction1(String mAction1) {
		this.mAction1 = mAction1;
	}

	public String getAction2() {
		return mAction2;
	}

	public void setAction2(String mAction2) {
		this.mAction2 = mAction2;
	}

	public String getAction3() {
		return mAction3;
	}

	public void setAction3(String mAction3) {
		this.mAction3 = mAction3;
	}

}
