/*
 * Adds an action, a shadow and a shape to the contact fields inherited from ContactWidgetBasic.
 */
package mendel.vasilii.contactwidget.data;

import android.graphics.Color;

public class ContactWidget1Data extends ContactWidgetBasic {

	/**
	 * These are shape codes, and the constructor's 0 equals SQUARE.
	 */
	public static final int SQUARE = 0;
	public static final int CIRCLE = 1;
	public static final int ROUNDED = 2;

	protected String mAction;
	protected Integer mShadow;
	protected Integer mShape;

	/**
	 * Action defaults to CALL and shape to 0. mShadow is left null, so getShadow returns null
	 * until setShadow is called.
	 */
	public ContactWidget1Data() {
		super();
		mColor = Color.rgb(100,100,100);
		mAction = CALL;
		mShape = 0;
	}


	public String getAction() {
		return mAction;
	}

	public void setAction(String mAction) {
		this.mAction = mAction;
	}

	public Integer getShape() {
		return mShape;
	}

	public void setShape(Integer mShape) {
		this.mShape = mShape;
	}

	public Integer getShadow() {
		return mShadow;
	}

	public void setShadow(Integer mShadow) {
		this.mShadow = mShadow;
	}

}
