package mendel.vasilii.contactwidget.data;

/**
 * One contact of a group widget: the contact fields plus its action and its cell position.
 */
public class GroupItemData extends ContactWidgetBasic {

	protected String mAction;
	protected int mPosition;

	public String getAction() {
		return mAction;
	}

	public void setAction(String mAction) {
		this.mAction = mAction;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}

}
