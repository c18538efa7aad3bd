/*
 * Wraps the one writable SQLite database with the app's read and write operations: insert, update,
 * read and delete for each widget table, the group widget with its items, per-type icon choices
 * and purchase records. Each widget row is found by the key column named by the schema's UUID
 * constant. The key is put into the WHERE text as a number, so uuid 42 gives widgets=42. The add
 * methods insert without checking for an existing key, so a caller picks add or update by whether
 * the row already exists.
 */
package mendel.vasilii.contactwidget.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mendel.vasilii.contactwidget.data.ContactWidget1Data;
import mendel.vasilii.contactwidget.data.ContactWidgetBasic;
import mendel.vasilii.contactwidget.data.ContactWidgetData;
import mendel.vasilii.contactwidget.data.ContactWidgetData2x2;
import mendel.vasilii.contactwidget.data.GroupItemData;
import mendel.vasilii.contactwidget.data.GroupWidgetData;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.GroupItemTable;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.PurchasesTable;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.TypeIconsTable;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsGroupTable;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable1x1;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable2x2;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable4x1;

/**
 * Класс ContactWidgetDatabase - является центральным для всех методов для работы с базой данных
 */
public class ContactWidgetDatabase {
    /**
     * Context from the first getInstance call; only the constructor uses it, to build the open
     * helper.
     */
    protected Context mContext;
    /**
     * Opened once in the constructor and shared by every method; nothing in this class closes it.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Kept in a static field, so every later getInstance call returns the same object and the same
     * open database.
     */
    protected static ContactWidgetDatabase sInstance;

    /**
     * Возвращает единственный экземпляр объекта ContactWidgetDatabase
     */
    public static ContactWidgetDatabase getInstance(Context context){
        // Only the first call builds the instance, so a context passed on a later call is ignored.
        if (sInstance == null) sInstance = new ContactWidgetDatabase(context);
        return sInstance;
    }

    /**
     * Защищённый конструктор
     */
    protected ContactWidgetDatabase(Context context){
        mContext = context;
        // открытие базы данных
        mDatabase = new ContactWidgetDbHelper(mContext).getWritableDatabase();
    }

    /**
     * Метод добавляет запись в таблицу "notes" с параметрами widget4x1
     */
    public void addContactWidget4x1(long uuid, ContactWidgetData widget){
        // Builds one row holding the key and all nine other notes columns. Each call inserts a new
        // row, even when a row with this key already exists.
        ContentValues values = new ContentValues();

        values.put(WidgetsTable4x1.Cols.UUID, uuid);
        values.put(WidgetsTable4x1.Cols.CONTACT_ID, widget.getContactId());
        values.put(WidgetsTable4x1.Cols.MESSENGER, widget.getMessenger());
        values.put(WidgetsTable4x1.Cols.COLOR, widget.getColor());
        values.put(WidgetsTable4x1.Cols.FCOLOR, widget.getFColor());
        values.put(WidgetsTable4x1.Cols.PHONE, widget.getPhone());
        values.put(WidgetsTable4x1.Cols.IMAGE, widget.getImage());
        values.put(WidgetsTable4x1.Cols.CONTACT_NAME, widget.getName());
        values.put(WidgetsTable4x1.Cols.MARGIN_W, widget.getMarginW());
        values.put(WidgetsTable4x1.Cols.MARGIN_H, widget.getMarginH());

        mDatabase.insert(WidgetsTable4x1.NAME, null, values);
    }

    /**
     * Метод обновляет существующую запись в таблице "notes" с параметрами widget4x1
     */
    public void updateContactWidget4x1(long uuid, ContactWidgetData widget){
        String uuidString = "" + uuid;
        // Every notes row holding this key is rewritten. A key with no row changes nothing and
        // adds nothing.
        String whereClause = WidgetsTable4x1.Cols.UUID + "=" + uuidString;

        // The key column is left out of the values, so an update never moves a row to another key.
        ContentValues values = new ContentValues();
        values.put(WidgetsTable4x1.Cols.CONTACT_ID, widget.getContactId());
        values.put(WidgetsTable4x1.Cols.MESSENGER, widget.getMessenger());
        values.put(WidgetsTable4x1.Cols.COLOR, widget.getColor());
        values.put(WidgetsTable4x1.Cols.FCOLOR, widget.getFColor());
        values.put(WidgetsTable4x1.Cols.PHONE, widget.getPhone());
        values.put(WidgetsTable4x1.Cols.IMAGE, widget.getImage());
        values.put(WidgetsTable4x1.Cols.CONTACT_NAME, widget.getName());
        values.put(WidgetsTable4x1.Cols.MARGIN_W, widget.getMarginW());
        values.put(WidgetsTable4x1.Cols.MARGIN_H, widget.getMarginH());

        mDatabase.update(WidgetsTable4x1.NAME, values, whereClause, null);
    }

    /**
     * Метод добавляет запись в таблицу "widget1" с параметрами widget1x1
     */
    public void addContactWidget1x1(long uuid, ContactWidget1Data widget){
        ContentValues values = new ContentValues();

        values.put(WidgetsTable1x1.Cols.UUID, uuid);
        values.put(WidgetsTable1x1.Cols.CONTACT_ID, widget.getContactId());
        values.put(WidgetsTable1x1.Cols.ACTION, widget.getAction());
        values.put(WidgetsTable1x1.Cols.COLOR, widget.getColor());
        values.put(WidgetsTable1x1.Cols.SHAPE, widget.getShape());
        values.put(WidgetsTable1x1.Cols.SHADOW, widget.getShadow());
        values.put(WidgetsTable1x1.Cols.PHONE, widget.getPhone());
        values.put(WidgetsTable1x1.Cols.IMAGE, widget.getImage());
        values.put(WidgetsTable1x1.Cols.CONTACT_NAME, widget.getName());

        mDatabase.insert(WidgetsTable1x1.NAME, null, values);
    }

    /**
     * Метод обновляет существующую запись в таблице "widget1" с параметрами widget1x1
     */
    public void updateContactWidget1x1(long uuid, ContactWidget1Data widget){
        String uuidString = "" + uuid;
        // Unlike the notes and 2x2 updates, this one also writes the key column, but with the same
        // value the WHERE matched, so the row keeps its key.
        String whereClause = WidgetsTable1x1.Cols.UUID + "=" + uuidString;

        ContentValues values = new ContentValues();
        values.put(WidgetsTable1x1.Cols.UUID, uuid);
        values.put(WidgetsTable1x1.Cols.CONTACT_ID, widget.getContactId());
        values.put(WidgetsTable1x1.Cols.ACTION, widget.getAction());
        values.put(WidgetsTable1x1.Cols.COLOR, widget.getColor());
        values.put(WidgetsTable1x1.Cols.SHAPE, widget.getShape());
        values.put(WidgetsTable1x1.Cols.SHADOW, widget.getShadow());
        values.put(WidgetsTable1x1.Cols.PHONE, widget.getPhone());
        values.put(WidgetsTable1x1.Cols.IMAGE, widget.getImage());
        values.put(WidgetsTable1x1.Cols.CONTACT_NAME, widget.getName());

        mDatabase.update(WidgetsTable1x1.NAME, values, whereClause, null);
    }

    /**
     * Метод устанавливает параметры для виджета widgetGroup
     */
    public void setGroupWidget(long uuid, GroupWidgetData groupWidgetData){
        // Saves the group widget and replaces its item list. The header row is updated if one
        // exists for the key and inserted otherwise; then every item is written as a new row.
        ContentValues values = new ContentValues();
        values.put(WidgetsGroupTable.Cols.UUID, uuid);
        values.put(WidgetsGroupTable.Cols.COLOR, groupWidgetData.getColor());
        values.put(WidgetsGroupTable.Cols.SHAPE, groupWidgetData.getShape());

        boolean afterLast;
        // An empty projection array makes the query select every column. Only whether a row exists
        // is used here.
        Cursor cursor = mDatabase.query(WidgetsGroupTable.NAME, new String[]{ }, WidgetsGroupTable.Cols.UUID + "=" + uuid, null, null, null, null);
        try {
            cursor.moveToFirst();
            // On an empty result, moveToFirst leaves the cursor after the last row. So isAfterLast
            // being false means a header row already exists for this key.
            afterLast = cursor.isAfterLast();
        } finally {
            cursor.close();
        }
        if(!afterLast) {
            Log.d("MyTag", "update groupWidgetData id" + uuid);
            // The old items for this key are deleted before the loop inserts the new ones, so
            // saving twice does not double the items.
            mDatabase.update(WidgetsGroupTable.NAME, values, WidgetsGroupTable.Cols.UUID + "=" + uuid, null);
            //clean all items for the widget
            mDatabase.delete(GroupItemTable.NAME, GroupItemTable.Cols.UUID+ "=" + uuid, null );
        } else {
            Log.d("MyTag", "insert groupWidgetData id" + uuid);
            mDatabase.insert(WidgetsGroupTable.NAME, null, values);
        }

        //insert items
        List<GroupItemData> items = groupWidgetData.getItems();
        Log.d("MyTag", "on setGroupWidget items size = " + items.size());
        // Each item becomes its own group_item row, tied to the widget only by holding the same
        // key. Its position is stored so that readers can order items. An empty list inserts
        // nothing.
        for(GroupItemData item : items){
            values = new ContentValues();
            values.put(GroupItemTable.Cols.UUID, uuid);
            values.put(GroupItemTable.Cols.CONTACT_ID, item.getContactId());
            values.put(GroupItemTable.Cols.ACTION, item.getAction());
            values.put(GroupItemTable.Cols.PHONE, item.getPhone());
            values.put(GroupItemTable.Cols.POSITION, item.getPosition());

            mDatabase.insert(GroupItemTable.NAME, null, values);
            Log.d("MyTag", "item insert res = ");
        }
    }

    /**
     * Метод получения обектa GroupWidgetData для заданного uuid
     */
    public GroupWidgetData getWidgetData(long uuid){
        // Returns a new GroupWidgetData. Color and shape come from the header row, and the items
        // come from every group_item row with the same key. With no header row the object keeps
        // its defaults and setItems is never called.
        Cursor cursor = mDatabase.query(WidgetsGroupTable.NAME, new String[]{ }, WidgetsGroupTable.Cols.UUID + "=" + uuid, null, null, null, null);
        GroupWidgetData groupWidgetData = new GroupWidgetData();
        try {
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                Log.d("MyTag", "find group widget");
                groupWidgetData.setColor(cursor.getInt(cursor.getColumnIndex(WidgetsGroupTable.Cols.COLOR)));
                groupWidgetData.setShape(cursor.getInt(cursor.getColumnIndex(WidgetsGroupTable.Cols.SHAPE)));

                // Items are read only when a header row exists. No ORDER BY is given, so the list
                // is not sorted by position; a caller that needs the order must use each item's
                // position.
                Cursor cursorItems = mDatabase.query(GroupItemTable.NAME, new String[]{ },
                        GroupItemTable.Cols.UUID + "=" + uuid, null, null, null, null);

                List<GroupItemData> listItems = new ArrayList<>();
                cursorItems.moveToFirst();
                while(!cursorItems.isAfterLast()){
                    GroupItemData item = new GroupItemData();
                    item.setContactId(cursorItems.getString(cursorItems.getColumnIndex(GroupItemTable.Cols.CONTACT_ID)));
                    item.setPhone(cursorItems.getString(cursorItems.getColumnIndex(GroupItemTable.Cols.PHONE)));
                    item.setAction(cursorItems.getString(cursorItems.getColumnIndex(GroupItemTable.Cols.ACTION)));
                    item.setPosition(cursorItems.getInt(cursorItems.getColumnIndex(GroupItemTable.Cols.POSITION)));
                    listItems.add(item);
                    cursorItems.moveToNext();
                }
                groupWidgetData.setItems(listItems);
                Log.d("MyTag", "setListItems size = " + listItems.size());

                cursorItems.close();
            }
        } catch (Throwable e) {
            // при ошибке возвращается объект с уже прочитанными данными
        } finally {
            cursor.close();
        }
        return groupWidgetData;
    }

    /**
     * Метод добавляет запись в таблицу "widget_two_x_two"
     */
    public void addContactWidget2x2(long uuid, ContactWidgetData2x2 widget2x2){
        // Follows the same pattern as the other add methods: one new widget_two_x_two row per
        // call, holding the key and the eight other columns.
        ContentValues values = new ContentValues();

        values.put(WidgetsTable2x2.Cols.UUID, uuid);
        values.put(WidgetsTable2x2.Cols.CONTACT_ID, widget2x2.getContactId());
        values.put(WidgetsTable2x2.Cols.PHONE, widget2x2.getPhone());
        values.put(WidgetsTable2x2.Cols.ACTION1, widget2x2.getAction1());
        values.put(WidgetsTable2x2.Cols.ACTION2, widget2x2.getAction2());
        values.put(WidgetsTable2x2.Cols.ACTION3, widget2x2.getAction3());
        values.put(WidgetsTable2x2.Cols.COLOR, widget2x2.getColor());
        values.put(WidgetsTable2x2.Cols.IMAGE, widget2x2.getImage());
        values.put(WidgetsTable2x2.Cols.CONTACT_NAME, widget2x2.getName());

        mDatabase.insert(WidgetsTable2x2.NAME, null, values);

        Log.d("MyTag", "save color = " + widget2x2.getColor());
    }

    /**
     * Метод обновляет существующую запись в таблице "widget_two_x_two"
     */
    public void updateContactWidget2x2(long uuid, ContactWidgetData2x2 widget2x2){
        String uuidString = "" + uuid;
        String whereClause = WidgetsTable2x2.Cols.UUID + "=" + uuidString;

        ContentValues values = new ContentValues();
        // All columns except the key are overwritten with the object's current values. A null
        // getter result stores NULL in that column.
        values.put(WidgetsTable2x2.Cols.CONTACT_ID, widget2x2.getContactId());
        values.put(WidgetsTable2x2.Cols.PHONE, widget2x2.getPhone());
        values.put(WidgetsTable2x2.Cols.ACTION1, widget2x2.getAction1());
        values.put(WidgetsTable2x2.Cols.ACTION2, widget2x2.getAction2());
        values.put(WidgetsTable2x2.Cols.ACTION3, widget2x2.getAction3());
        values.put(WidgetsTable2x2.Cols.COLOR, widget2x2.getColor());
        values.put(WidgetsTable2x2.Cols.IMAGE, widget2x2.getImage());
        values.put(WidgetsTable2x2.Cols.CONTACT_NAME, widget2x2.getName());

        mDatabase.update(WidgetsTable2x2.NAME, values, whereClause, null);
    }

    /**
     * Метод получения записи из таблицы notes для заданного uuid
     */
    public ContactWidgetData getContactWidget4x1(long uuid){
        // Starts from an empty ContactWidgetData, so a missing row returns that object instead of
        // null. Only the first row matching the key is read.
        ContactWidgetData data = new ContactWidgetData();
        ContactWidgetCursorWrapper cursor = query4x1(WidgetsTable4x1.Cols.UUID + "=" + uuid, null);
        try {
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                data = cursor.getDataWidget4x1();
            } else Log.d("MyTag", "no read contact");
        } catch (Throwable e) {
            // при ошибке возвращается пустой объект
        } finally {
            cursor.close();
        }
        return data;
    }

    /**
     * Метод читает все записи из таблицы notes
     */
    public List<ContactWidgetBasic> getListWidgets4x1(){
        // Reads every notes row, with no filter and no ordering, into a list typed by the shared
        // base class, so the lists of all three widget kinds have one type. An empty table gives
        // an empty list.
        List<ContactWidgetBasic> cL = new ArrayList<>();
        ContactWidgetCursorWrapper cursor = query4x1(null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            cL.add(cursor.getDataWidget4x1());
            cursor.moveToNext();
        }
        cursor.close();
        return cL;
    }

    /**
     * Метод удаляет запись из таблицы notes для заданного uuid
     */
    public void deleteContactWidget4x1(long uuid){
        // Removes every notes row holding this key; a key with no row deletes nothing.
        mDatabase.delete(WidgetsTable4x1.NAME, WidgetsTable4x1.Cols.UUID + "=" + uuid, null);
    }

    /**
     * Same as getContactWidget4x1 but for widget1, except that a missing row is not logged.
     */
    public ContactWidget1Data getContactWidget1x1(long uuid){
        ContactWidget1Data data = new ContactWidget1Data();
        ContactWidgetCursorWrapper cursor = query1x1(WidgetsTable1x1.Cols.UUID + "=" + uuid, null);
        try {
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                data = cursor.getDataWidget1x1();
            }
        } catch (Throwable e) {
            // при ошибке возвращается пустой объект
        } finally {
            cursor.close();
        }
        return data;
    }

    /**
     * Same as getListWidgets4x1 but for widget1: every row, unfiltered, as base-class entries.
     */
    public List<ContactWidgetBasic> getListWidgets1x1(){
        List<ContactWidgetBasic> cL = new ArrayList<>();
        ContactWidgetCursorWrapper cursor = query1x1(null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            cL.add(cursor.getDataWidget1x1());
            cursor.moveToNext();
        }
        cursor.close();
        return cL;
    }

    /**
     * Removes every widget1 row holding this key.
     */
    public void deleteContactWidget1x1(long uuid){
        mDatabase.delete(WidgetsTable1x1.NAME, WidgetsTable1x1.Cols.UUID + "=" + uuid, null);
    }

    /**
     * Методы, аналогичные по своему действию тем, что были выше, но для таблицы widget_two_x_two
     */
    public ContactWidgetData2x2 getContactWidget2x2(long uuid){
        ContactWidgetData2x2 data = new ContactWidgetData2x2();
        ContactWidgetCursorWrapper cursor = query2x2(WidgetsTable2x2.Cols.UUID + "=" + uuid, null);
        try {
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                data = cursor.getDataWidget2x2();
            }
        } catch (Throwable e) {
            // при ошибке возвращается пустой объект
        } finally {
            cursor.close();
        }
        return data;
    }
    /**
     * Reads every widget_two_x_two row into the base-class list; an empty table gives an empty
     * list.
     */
    public List<ContactWidgetBasic> getListWidgets2x2(){
        List<ContactWidgetBasic> cL = new ArrayList<>();
        ContactWidgetCursorWrapper cursor = query2x2(null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            cL.add(cursor.getDataWidget2x2());
            cursor.moveToNext();
        }
        cursor.close();
        return cL;
    }
    /**
     * Removes every widget_two_x_two row holding this key.
     */
    public void deleteContactWidget2x2(long uuid){
        mDatabase.delete(WidgetsTable2x2.NAME, WidgetsTable2x2.Cols.UUID + "=" + uuid, null);
    }

    /**
     * Deletes the header row and then all item rows with the same key. Nothing links the two
     * tables, so both deletes are needed to leave no items behind.
     */
    public void deleteGroupWidget(long uuid){
        mDatabase.delete(WidgetsGroupTable.NAME, WidgetsGroupTable.Cols.UUID + "=" + uuid, null);
        mDatabase.delete(GroupItemTable.NAME, GroupItemTable.Cols.UUID+ "=" + uuid, null );
    }

    /**
     * Метод для установки вида по умолчанию для телефонного контакта
     * @param type
     * @param icons
     */
    public void setTypeIcon(int type, int icons){
        // Keeps one type_icons row per type. A lookup decides between insert and update because
        // the table has no key to conflict on. Saving type 3 twice leaves one row holding the
        // latest icons value.
        Cursor cursor = mDatabase.query(TypeIconsTable.NAME, new String[]{ }, TypeIconsTable.Cols.TYPE + "=" + type, null, null, null, null);
        ContentValues values = new ContentValues();

        values.put(TypeIconsTable.Cols.TYPE, type);
        values.put(TypeIconsTable.Cols.ICONS, icons);

        cursor.moveToFirst();
        if(cursor.isAfterLast()) {
            mDatabase.insert(TypeIconsTable.NAME, null, values);
        } else {
            mDatabase.update(TypeIconsTable.NAME, values, TypeIconsTable.Cols.TYPE +"=" + type, null);
        }
        cursor.close();
    }

    /**
     * Returns the stored icons value for the type, or 2 when no row has been saved for it. The
     * finally block closes the cursor after either return.
     */
    public int getTypeIcon(int type){
        Cursor cursor = mDatabase.query(TypeIconsTable.NAME, new String[]{ }, TypeIconsTable.Cols.TYPE + "=" + type, null, null, null, null);
        try {
            cursor.moveToFirst();
            if(cursor.isAfterLast()){
                return 2;
            }else{
                return cursor.getInt(cursor.getColumnIndex(TypeIconsTable.Cols.ICONS));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Методы, необходимые для сохранения состояния покупки дополнительных опций
     * @param purchaseId - идентификатор продукта
     * @param token - счет покупки
     * @param state - состояние покупки
     */
    public void setPurchase(String purchaseId, String token, int state){
        // Works like setTypeIcon's insert-or-update, keyed by purchase id. Here the id is bound
        // through ? instead of being put into the SQL text, so the string is compared as a value.
        Cursor cursor = mDatabase.query(PurchasesTable.NAME, new String[]{ }, PurchasesTable.Cols.PURCHASE_ID + "=?", new String[]{ String.valueOf(purchaseId) }, null, null, null);
        ContentValues values = new ContentValues();

        values.put(PurchasesTable.Cols.PURCHASE_ID, purchaseId);
        values.put(PurchasesTable.Cols.TOKEN, token);
        values.put(PurchasesTable.Cols.STATE, state);

        cursor.moveToFirst();
        if(cursor.isAfterLast()) {
            mDatabase.insert(PurchasesTable.NAME, null, values);
        } else {
            mDatabase.update(PurchasesTable.NAME, values, PurchasesTable.Cols.PURCHASE_ID +"=?", new String[]{ String.valueOf(purchaseId) });
        }
    }

    public Map<String, String> getPurchase(String purchaseId){
        // Returns an empty map when no row matches. Otherwise the map is keyed by the column names
        // and the state is turned into text, so state 1 comes back as the string "1".
        Map<String, String> purchase = new HashMap<>();
        Cursor cursor = mDatabase.query(PurchasesTable.NAME, new String[]{ }, PurchasesTable.Cols.PURCHASE_ID + "=?", new String[]{ String.valueOf(purchaseId) }, null, null, null);
        cursor.moveToFirst();
        if(cursor.isAfterLast()){
            return purchase;
        } else {
            String token = cursor.getString(cursor.getColumnIndex(PurchasesTable.Cols.TOKEN));
            int state = cursor.getInt(cursor.getColumnIndex(PurchasesTable.Cols.STATE));
            purchase.put(PurchasesTable.Cols.PURCHASE_ID, purchaseId);
            purchase.put(PurchasesTable.Cols.TOKEN, token);
            purchase.put(PurchasesTable.Cols.STATE, String.valueOf(state));
            return purchase;
        }
    }

    /**
     * Получение курсора (cursor - сдвигаемое окно результата запроса)
     */
    private ContactWidgetCursorWrapper query1x1(String whereClause, String[] whereArgs){
        // метод query выполняет фактический запрос к базе данных, возвращая сдвигаемое окно с результатом запроса
        Cursor cursor = mDatabase.query(WidgetsTable1x1.NAME, null, whereClause, whereArgs, null, null, null);

        // Callers read typed objects through the wrapper and must close it, which also closes the
        // raw cursor.
        return new ContactWidgetCursorWrapper(cursor);
    }

    /**
     * A null whereClause matches every row, as getListWidgets4x1 uses. Null columns select all
     * columns, which the wrapper's by-name reads need.
     */
    private ContactWidgetCursorWrapper query4x1(String whereClause, String[] whereArgs){
        Cursor cursor = mDatabase.query(WidgetsTable4x1.NAME, null, whereClause, whereArgs, null, null, null);

        return new ContactWidgetCursorWrapper(cursor);
    }

    private ContactWidgetCursorWrapper query2x2(String whereClause, String[] whereArgs){
        Cursor cursor = mDatabase.query(WidgetsTable2x2.NAME, null, whereClause, whereArgs, null, null, null);

        return new ContactWidgetCursorWrapper(cursor);
    }

}
