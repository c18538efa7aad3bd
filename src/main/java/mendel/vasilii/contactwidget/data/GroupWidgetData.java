/*
 * Holds a color, a shape code and a list of items for a group widget. It does not extend
 * ContactWidgetBasic.
 */
package mendel.vasilii.contactwidget.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class GroupWidgetData {
	public static final int SQUARE = 0;
	public static final int CIRCLE = 1;
	public static final int ROUNDED = 2;

	protected Integer mColor;
	/**
	 * The constructor does not set this, so getShape returns null until setShape is called.
	 */
	protected Integer mShape;
	protected List<GroupItemData> mItems = new ArrayList<>();

	public GroupWidgetData() {
		mColor = Color.rgb(100, 100, 100);
	}


	public Integer getColor() {
		return mColor;
	}

	public void setColor(Integer color) {
		this.mColor = color;
	}

	public Integer getShape() {
		return mShape;
	}

	public void setShape(Integer shape) {
		this.mShape = shape;
	}

	/**
	 * Returns the live list, so caller changes alter this object. setItems stores the given list
	 * without copying it.
	 */
	public List<GroupItemData> getItems() {
		return mItems;
	}

	public void setItems(List<GroupItemData> items) {
		this.mItems = items;
	}

}
