/*
 * Plain holder for a store product: id, name, description, price text, price amount, currency code
 * and a subscription flag.
 */
package mendel.vasilii.contactwidget.data;

public class InAppProduct {
    protected String mProductId;

    protected String mStoreName;

    protected String mStoreDescription;

    /**
     * Price text is stored apart from mPriceAmountMicros, and nothing here keeps the two in step.
     */
    protected String mPrice;

    protected boolean mIsSubscription;

    protected int mPriceAmountMicros;

    protected String mCurrencyisocode;

    /**
     * All fields stay at defaults (null strings, 0, false), so a new product reports type "inapp".
     */
    public InAppProduct(){
    }

    public boolean isSubscription(){
        return mIsSubscription;
    }

    /**
     * Only the flag decides the result: after setSubscription(true) it returns "subs", otherwise
     * "inapp".
     */
    public String getType(){
        return mIsSubscription ? "subs" : "inapp";
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String mProductId) {
        this.mProductId = mProductId;
    }

    public String getStoreName() {
        return mStoreName;
    }

    public void setStoreName(String mStoreName) {
        this.mStoreName = mStoreName;
    }

    public String getStoreDescription() {
        return mStoreDescription;
    }

    public void setStoreDescription(String mStoreDescription) {
        this.mStoreDescription = mStoreDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String mPrice) {
        this.mPrice = mPrice;
    }

    public void setSubscription(boolean mIsSubscription) {
        this.mIsSubscription = mIsSubscription;
    }

    public int getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public void setPriceAmountMicros(int mPriceAmountMicros) {
        this.mPriceAmountMicros = mPriceAmountMicros;
    }

    public String getCurrencyisocode() {
        return mCurrencyisocode;
    }

    public void setCurrencyisocode(String mCurrencyisocode) {
        this.mCurrencyisocode = mCurrencyisocode;
    }

}
