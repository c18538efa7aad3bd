/*
 * Turns the current row of a query over one of the three single-contact widget tables into the
 * matching data object, with one method per table, reading each column by name through the schema
 * constants. The wrapped cursor must already sit on a row. ContactWidgetDatabase moves it and
 * closes it; these methods only read. Each method must match the table the cursor was opened on: a
 * column absent from that table gives index -1, and the typed read then throws.
 */
package mendel.vasilii.contactwidget.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import mendel.vasilii.contactwidget.data.ContactWidget1Data;
import mendel.vasilii.contactwidget.data.ContactWidgetData;
import mendel.vasilii.contactwidget.data.ContactWidgetData2x2;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable1x1;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable2x2;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable4x1;

/**
 * Класс ContactWidgetCursorWrapper является оберткой для объекта Cursor (который содержит записи для таблицы ContactWidgetDbHelper).
 * Если что-либо пойдет не так при загрузке из запроса к базе данных, программа аварийно остановится.
 * Удобство наличия класса-обертки состоит в том, что класс позволяет добавить произвольные методы,
 * которые читают из курсора все столбцы и все данные, необходимые для создания объекта ContactWidgetData
 */
public class ContactWidgetCursorWrapper extends CursorWrapper {

    /**
     * Closing this wrapper closes the wrapped cursor, because CursorWrapper forwards close, so
     * callers close only the wrapper.
     */
    public ContactWidgetCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads a widget1 row: the key is read as a long, text columns as strings and style columns as
     * ints. In rows migrated from before version 8, the image and contact name columns were added
     * without a fill, so getString returns null for them.
     */
    public ContactWidget1Data getDataWidget1x1() {
        ContactWidget1Data data = new ContactWidget1Data();
        data.setUuid(getLong(getColumnIndex(WidgetsTable1x1.Cols.UUID)));
        data.setContactId(getString(getColumnIndex(WidgetsTable1x1.Cols.CONTACT_ID)));
        data.setAction(getString(getColumnIndex(WidgetsTable1x1.Cols.ACTION)));
        data.setColor(getInt(getColumnIndex(WidgetsTable1x1.Cols.COLOR)));
        data.setShape(getInt(getColumnIndex(WidgetsTable1x1.Cols.SHAPE)));
        data.setShadow(getInt(getColumnIndex(WidgetsTable1x1.Cols.SHADOW)));
        data.setPhone(getString(getColumnIndex(WidgetsTable1x1.Cols.PHONE)));
        data.setImage(getString(getColumnIndex(WidgetsTable1x1.Cols.IMAGE)));
        data.setName(getString(getColumnIndex(WidgetsTable1x1.Cols.CONTACT_NAME)));
        return data;
    }

    /**
     * Reads a notes row. Unlike the other two readers it also fills the foreground color and both
     * margins; for migrated rows, the version 2 and version 9 upgrade steps wrote those values.
     */
    public ContactWidgetData getDataWidget4x1() {
        ContactWidgetData data = new ContactWidgetData();
        data.setUuid(getLong(getColumnIndex(WidgetsTable4x1.Cols.UUID)));
        data.setContactId(getString(getColumnIndex(WidgetsTable4x1.Cols.CONTACT_ID)));
        data.setMessenger(getString(getColumnIndex(WidgetsTable4x1.Cols.MESSENGER)));
        data.setColor(getInt(getColumnIndex(WidgetsTable4x1.Cols.COLOR)));
        data.setFColor(getInt(getColumnIndex(WidgetsTable4x1.Cols.FCOLOR)));
        data.setPhone(getString(getColumnIndex(WidgetsTable4x1.Cols.PHONE)));
        data.setImage(getString(getColumnIndex(WidgetsTable4x1.Cols.IMAGE)));
        data.setName(getString(getColumnIndex(WidgetsTable4x1.Cols.CONTACT_NAME)));
        data.setMarginW(getInt(getColumnIndex(WidgetsTable4x1.Cols.MARGIN_W)));
        data.setMarginH(getInt(getColumnIndex(WidgetsTable4x1.Cols.MARGIN_H)));
        return data;
    }

    /**
     * Reads a widget_two_x_two row with its three action strings. This table has no shape, shadow,
     * messenger or margin columns, so those fields of the object are not set.
     */
    public ContactWidgetData2x2 getDataWidget2x2() {
        ContactWidgetData2x2 data = new ContactWidgetData2x2();
        data.setUuid(getLong(getColumnIndex(WidgetsTable2x2.Cols.UUID)));
        data.setContactId(getString(getColumnIndex(WidgetsTable2x2.Cols.CONTACT_ID)));
        data.setPhone(getString(getColumnIndex(WidgetsTable2x2.Cols.PHONE)));
        data.setAction1(getString(getColumnIndex(WidgetsTable2x2.Cols.ACTION1)));
        data.setAction2(getString(getColumnIndex(WidgetsTable2x2.Cols.ACTION2)));
        data.setAction3(getString(getColumnIndex(WidgetsTable2x2.Cols.ACTION3)));
        data.setColor(getInt(getColumnIndex(WidgetsTable2x2.Cols.COLOR)));
        data.setImage(getString(getColumnIndex(WidgetsTable2x2.Cols.IMAGE)));
        data.setName(getString(getColumnIndex(WidgetsTable2x2.Cols.CONTACT_NAME)));
        return data;
    }
}
