/*
 * Lets the user pick a device contact and returns it to the caller as the activity result. A
 * ContactTask queries the contacts provider on a background thread and posts each contact through
 * publishProgress. As a result, mContacts grows only on the UI thread, the same thread
 * ContactAdapter reads it on. search and clear cancel the running task, empty the list and start a
 * new task, either for the search text or for all named contacts; mIsSearch records which mode is
 * shown. Tapping a row sets RESULT_OK with the contact's id, name and a phone flag, then finishes.
 */
package mendel.vasilii.contactwidget.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mendel.vasilii.contactwidget.GetContactData;
import mendel.vasilii.contactwidget.R;

public class SelectContactActivity extends AppCompatActivity {

    /**
     * Extra keys of the result intent; HAS_PHONE carries the string "1" or "0", not a boolean.
     */
    public final static String CONTACT_ID = "contact_id";
    public final static String CONTACT_NAME = "name";
    public final static String HAS_PHONE = "has_phone";

    protected EditText mSearchText;
    protected ContactTask mContactTask;
    protected List<ContactClass> mContacts;
    /**
     * True while a filtered list is shown; it decides whether the search icon clears or searches,
     * and what onStart reloads.
     */
    protected boolean mIsSearch=false;
    protected RecyclerView mRecyclerView;
    protected ContactAdapter mAdapter;
    protected ImageView mSearchView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contact_layout);
        // Leaving without a tap, for example with Back, reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        // This must run before the views below are set up, because it creates mContacts, which the
        // adapter reads, and starts the first load. The task's callbacks use mAdapter, which is
        // set later in this method; that is fine because they run on the UI thread after onCreate
        // returns.
        setContactData();

        mSearchText=findViewById(R.id.search_text);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action triggers a search, and returning true consumes
                // the event.
                if (actionId==EditorInfo.IME_ACTION_SEARCH){
                    Log.d("MyTag","search text "+mSearchText.getText().toString());
                    search();
                    return true;
                }
                return false;
            }
        });
        mSearchView =findViewById(R.id.search_view);
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One icon toggles between modes: it shows ic_close while searching and clears
                // when tapped, and shows ic_search otherwise and searches when tapped.
                if (mIsSearch){
                    clear();
                } else {
                    search();
                }
            }
        });
        mRecyclerView=findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.VERTICAL,false));
        mAdapter=new ContactAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling with interrupt stops the load while the screen is hidden; onStart restarts
        // it.
        if (mContactTask!=null && mContactTask.getStatus()== AsyncTask.Status.RUNNING)
            mContactTask.cancel(true);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // A load that onStop cancelled starts again, for the same search.
        if (mContactTask.isCancelled()){
            // mContactTask was created in onCreate, so it exists by the first onStart, and the
            // reload follows the mode held in mIsSearch.
            if (mIsSearch) search();
            else clear();
        }
    }
    /**
     * Cancels only a task in the RUNNING state; once a task is cancelled, onProgressUpdate drops
     * the updates it still has queued.
     */
    protected void currentTaskStop(){
        if (mContactTask!=null && mContactTask.getStatus()== AsyncTask.Status.RUNNING)
            mContactTask.cancel(true);
    }
    protected void search(){
        currentTaskStop();
        mIsSearch=true;
        // Old rows are removed before the new task starts, so results from two different queries
        // never mix.
        mContacts.clear();
        mAdapter.notifyDataSetChanged();
        String query=mSearchText.getText().toString();

        mContactTask=new ContactTask();
        // Example: the text "ann" loads every contact whose lowercased name contains "ann", such
        // as "Joanna".
        mContactTask.execute(query);
        mSearchView.setImageResource(R.drawable.ic_close);
    }
    protected void clear(){
        currentTaskStop();
        mIsSearch=false;
        mContacts.clear();
        mAdapter.notifyDataSetChanged();
        mSearchText.setText("");

        mContactTask=new ContactTask();
        // The cast makes the varargs array hold one null element. An uncast null would pass a null
        // array instead, and strings[0] would then fail in doInBackground.
        mContactTask.execute((String) null);
        mSearchView.setImageResource(R.drawable.ic_search);
    }
    protected void setContactData(){
        mContacts=new ArrayList<>();
        mContactTask=new ContactTask();
        mContactTask.execute((String) null);

    }
    /**
     * Row model. mPhone starts as "" so that a contact with no number found compares equal to ""
     * in the click handler instead of being null. mMessengers is filled in bind.
     */
    protected class ContactClass{
        protected String mName;
        protected String mId;
        protected String mPhone="";
        protected List<String> mMessengers;

        public ContactClass() {
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getPhone() {
            return mPhone;
        }

        public void setPhone(String phone) {
            mPhone = phone;
        }

        public List<String> getMessengers() {
            return mMessengers;
        }

        public void setMessengers(List<String> messengers) {
            mMessengers = messengers;
        }
    }
    private class ContactHolder extends RecyclerView.ViewHolder{
        protected TextView mContactName;
        protected TextView mContactPhone;
        protected ImageView mImgWhatsapp;
        protected ImageView mImgTelegram;
        protected ImageView mImgViber;
        protected ContactClass contact;

        public ContactHolder(View itemView) {
            super(itemView);
            mContactName=itemView.findViewById(R.id.contact_name);
            mContactPhone=itemView.findViewById(R.id.contact_phone);

            mImgWhatsapp=itemView.findViewById(R.id.contact_img_whatsapp);
            mImgTelegram=itemView.findViewById(R.id.contact_img_telegram);
            mImgViber=itemView.findViewById(R.id.contact_img_viber);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent();
                    // contact is the one last bound to this holder, so a recycled view reports the
                    // row it currently shows.
                    intent.putExtra(CONTACT_ID,contact.getId());
                    intent.putExtra(CONTACT_NAME,contact.getName());
                    // An empty phone covers two cases: contacts the provider marks as having no
                    // phone, and contacts whose phone query found no row.
                    if (contact.getPhone().equals(""))
                        intent.putExtra(HAS_PHONE,"0");
                    else
                        intent.putExtra(HAS_PHONE,"1");
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });
        }
        /**
         * Loads the contact's messenger accounts through GetContactData on every bind, on the UI
         * thread, then shows an icon for each recognized account.
         */
        public void bind(ContactClass contact){
            this.contact=contact;
            this.contact.setMessengers(GetContactData.getAccounts(SelectContactActivity.this,this.contact.getId()));
            mContactName.setText(this.contact.getName());
            mContactPhone.setText(this.contact.getPhone());
            // All icons are reset first because holders are reused; without this, a row would keep
            // icons from the contact it showed before.
            mImgTelegram.setVisibility(View.INVISIBLE);
            mImgWhatsapp.setVisibility(View.INVISIBLE);
            mImgViber.setVisibility(View.INVISIBLE);
            for (String thisMessageApp:this.contact.getMessengers()){
                // Accounts are matched by substring. The else-if chain lets each account string
                // light at most one icon, though several accounts can still light several icons.
                if (thisMessageApp.contains("telegram"))
                    mImgTelegram.setVisibility(View.VISIBLE);
                else if (thisMessageApp.contains("whatsapp"))
                    mImgWhatsapp.setVisibility(View.VISIBLE);
                else if (thisMessageApp.contains("viber"))
                    mImgViber.setVisibility(View.VISIBLE);
            }
        }
    }
    private class ContactAdapter extends RecyclerView.Adapter<ContactHolder>{

        @NonNull
        @Override
        public ContactHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater=LayoutInflater.from(SelectContactActivity.this);
            View view=layoutInflater.inflate(R.layout.select_contact_item,viewGroup,false);
            return new ContactHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactHolder contactHolder, int i) {
           ContactClass contact=mContacts.get(i);
           contactHolder.bind(contact);
        }

        @Override
        public int getItemCount() {
            return mContacts.size();
        }
    }
    private class ContactTask extends AsyncTask<String,ContactClass,Void>{


        @Override
        protected Void doInBackground(String... strings) {
            // Example: an empty string "" becomes null, so an empty search loads the full list,
            // the same as clear.
            String query=strings[0];
            if (query!=null && query.equals(""))
                query=null;
            loadContacts(query);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This is not called for a cancelled task, but by then each contact has already been
            // announced in onProgressUpdate.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(ContactClass... values) {
            // Contacts join the list here, on the UI thread that the adapter reads it on; one
            // posted by a task cancelled since then is dropped.
            if (isCancelled()) return;
            mContacts.add(values[0]);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Runs on the background thread and walks the contacts sorted by display name. Each
         * contact is posted with publishProgress rather than added directly, because mContacts
         * belongs to the UI thread.
         */
        protected void loadContacts(String query){
                Uri contactUri= ContactsContract.Contacts.CONTENT_URI;
                String selection=null;
                String[] selectionArgs=null;
                // Without a query, only contacts with a non-empty display name are listed. With a
                // query, the filter compares lowercased names against a lowercased pattern, so
                // matching ignores case.
                if (query!=null && query.length()>0){
                    // the search text is passed as an argument, not spliced into the SQL
                    selection="lower(display_name) like ?";
                    selectionArgs=new String[]{"%" + query.toLowerCase() + "%"};
                }
                else
                    selection="display_name!=''";

                Cursor cursor = getContentResolver().query(contactUri,null,
                        selection,
                        selectionArgs, ContactsContract.Contacts.DISPLAY_NAME);
                try {
                    while (cursor.moveToNext()){
                        ContactClass contact=new ContactClass();
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        contact.setId(id);
                        contact.setName(displayName);

                        // For contacts that have a phone, a second query fetches their phone rows;
                        // the id in that query comes from the provider cursor, not from typed
                        // text.
                        if (cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")) {
                            String selectPhone = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id;
                            Cursor phones = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, selectPhone, null, null);
                            // Only the first phone row is kept, so a contact with several numbers
                            // shows just one.
                            if (phones.moveToFirst()) {
                                String phone = phones.getString(phones.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                contact.setPhone(phone);
                            }
                            phones.close();
                        }
                        // Checked once per contact so that a cancelled load stops early; the
                        // finally block still closes the cursor on this return.
                        if (isCancelled()){
                            return;
                        }
                        publishProgress(contact);
                    }
                } finally {
                    cursor.close();
                }
            }
    }
}
