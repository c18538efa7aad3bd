/*
 * Creates and migrates the app's SQLite file through SQLiteOpenHelper. onCreate builds all seven
 * tables in their current layout for a new file, and onUpgrade brings an older file up to version
 * 9 step by step. The helper calls onCreate when the file has no tables yet and onUpgrade when the
 * stored version is below VERSION. So a column change needs a new onUpgrade block, a matching
 * onCreate edit and a higher VERSION. Columns are declared without types, so SQLite keeps each
 * value in the type it was written with.
 */
package mendel.vasilii.contactwidget.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.GroupItemTable;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.PurchasesTable;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.TypeIconsTable;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsGroupTable;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable1x1;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable2x2;
import mendel.vasilii.contactwidget.database.ContactWidgetDbSchema.WidgetsTable4x1;

/**
 * Класс ContactWidgetDbHelper содержит методы, необходимые для создания базы данных и ее обновления
 */
public class ContactWidgetDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contact_widget.db";
    /**
     * Raising this number makes the helper run onUpgrade on existing files, passing the old number
     * as oldVersion.
     */
    private static final int VERSION = 9;

    public ContactWidgetDbHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The widget and group tables get an autoincrement _id, but every lookup uses the widgets
        // key column, which has no uniqueness constraint. The type_icons and purchases tables
        // below have no _id at all.
        db.execSQL("create table " + WidgetsTable4x1.NAME +
                "( _id integer primary key autoincrement, " +
                WidgetsTable4x1.Cols.UUID +
                ", " + WidgetsTable4x1.Cols.CONTACT_ID +
                ", " + WidgetsTable4x1.Cols.MESSENGER +
                ", " + WidgetsTable4x1.Cols.COLOR +
                ", " + WidgetsTable4x1.Cols.FCOLOR +
                ", " + WidgetsTable4x1.Cols.PHONE +
                ", " + WidgetsTable4x1.Cols.IMAGE +
                ", " + WidgetsTable4x1.Cols.CONTACT_NAME +
                ", " + WidgetsTable4x1.Cols.MARGIN_W +
                ", " + WidgetsTable4x1.Cols.MARGIN_H +")"
        );
        db.execSQL("create table " + WidgetsTable1x1.NAME +
                "( _id integer primary key autoincrement, " +
                WidgetsTable1x1.Cols.UUID +
                ", " + WidgetsTable1x1.Cols.CONTACT_ID +
                ", " + WidgetsTable1x1.Cols.ACTION +
                ", " + WidgetsTable1x1.Cols.COLOR +
                ", " + WidgetsTable1x1.Cols.SHAPE +
                ", " + WidgetsTable1x1.Cols.SHADOW +
                ", " + WidgetsTable1x1.Cols.PHONE +
                ", " + WidgetsTable1x1.Cols.IMAGE +
                ", " + WidgetsTable1x1.Cols.CONTACT_NAME +")"
        );
        db.execSQL("create table " + WidgetsTable2x2.NAME +
                "( _id integer primary key autoincrement, " +
                WidgetsTable2x2.Cols.UUID +
                ", " + WidgetsTable2x2.Cols.CONTACT_ID +
                ", " + WidgetsTable2x2.Cols.PHONE +
                ", " + WidgetsTable2x2.Cols.ACTION1 +
                ", " + WidgetsTable2x2.Cols.ACTION2 +
                ", " + WidgetsTable2x2.Cols.ACTION3 +
                ", " + WidgetsTable2x2.Cols.COLOR +
                ", " + WidgetsTable2x2.Cols.IMAGE +
                ", " + WidgetsTable2x2.Cols.CONTACT_NAME +")"
        );
        //ver.5
        db.execSQL("create table " + WidgetsGroupTable.NAME +
                "( _id integer primary key autoincrement, " +
                WidgetsGroupTable.Cols.UUID +
                ", " + WidgetsGroupTable.Cols.COLOR +
                ", " + WidgetsGroupTable.Cols.SHAPE +")"
        );
        // Group items point at their group widget only by sharing its key value; there is no
        // foreign key, so ContactWidgetDatabase deletes both sides itself.
        db.execSQL("create table " + GroupItemTable.NAME +
                "( _id integer primary key autoincrement, " +
                GroupItemTable.Cols.UUID +
                ", " + GroupItemTable.Cols.CONTACT_ID +
                ", " + GroupItemTable.Cols.ACTION +
                ", " + GroupItemTable.Cols.PHONE +
                ", " + GroupItemTable.Cols.POSITION +")"
        );
        //ver.6
        db.execSQL("create table " + TypeIconsTable.NAME +
                "(" + TypeIconsTable.Cols.TYPE +
                ", " + TypeIconsTable.Cols.ICONS +")"
        );
        //ver.7
        db.execSQL("create table " + PurchasesTable.NAME +
                "(" + PurchasesTable.Cols.PURCHASE_ID +
                ", " + PurchasesTable.Cols.TOKEN +
                ", " + PurchasesTable.Cols.STATE +")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are separate ifs, not else-ifs, so a version 1 file runs every block in
        // ascending order, and later blocks rely on earlier ones. For example, the version 5 block
        // adds phone to widget1, which the version 3 block created.
        if(oldVersion < 2){
            // ALTER TABLE ADD leaves existing rows NULL in the new column, so the update then sets
            // fcolor to 5 in every old notes row.
            db.execSQL("ALTER TABLE " + WidgetsTable4x1.NAME + " ADD " + WidgetsTable4x1.Cols.FCOLOR);
            ContentValues cv = new ContentValues();
            cv.put(WidgetsTable4x1.Cols.FCOLOR, 5);
            db.update(WidgetsTable4x1.NAME, cv, null, null);
        }
        if(oldVersion < 3){
            // Creates widget1 in its older layout; the version 5 and version 8 blocks add phone,
            // image and contact_name so that the result matches onCreate.
            db.execSQL("create table " + WidgetsTable1x1.NAME +
                    "( _id integer primary key autoincrement, " +
                    WidgetsTable1x1.Cols.UUID +
                    ", " + WidgetsTable1x1.Cols.CONTACT_ID +
                    ", " + WidgetsTable1x1.Cols.ACTION +
                    ", " + WidgetsTable1x1.Cols.COLOR +
                    ", " + WidgetsTable1x1.Cols.SHAPE +
                    ", " + WidgetsTable1x1.Cols.SHADOW +")"
            );
        }
        //ver.5
        if(oldVersion < 5){
            // Creates widget_two_x_two without image and contact_name, which the version 8 block
            // adds.
            db.execSQL("create table " + WidgetsTable2x2.NAME +
                    "( _id integer primary key autoincrement, " +
                    WidgetsTable2x2.Cols.UUID +
                    ", " + WidgetsTable2x2.Cols.CONTACT_ID +
                    ", " + WidgetsTable2x2.Cols.PHONE +
                    ", " + WidgetsTable2x2.Cols.ACTION1 +
                    ", " + WidgetsTable2x2.Cols.ACTION2 +
                    ", " + WidgetsTable2x2.Cols.ACTION3 +
                    ", " + WidgetsTable2x2.Cols.COLOR +")"
            );

            //change table4x1
            db.execSQL("ALTER TABLE " + WidgetsTable4x1.NAME + " ADD " + WidgetsTable4x1.Cols.PHONE);
            // Existing notes rows get an empty phone instead of NULL; the same is done for widget1
            // just below.
            ContentValues cv = new ContentValues();
            cv.put(WidgetsTable4x1.Cols.PHONE, "");
            db.update(WidgetsTable4x1.NAME, cv, null, null);

            //change table1x1
            db.execSQL("ALTER TABLE " + WidgetsTable1x1.NAME + " ADD " + WidgetsTable1x1.Cols.PHONE);
            cv = new ContentValues();
            cv.put(WidgetsTable1x1.Cols.PHONE, "");
            db.update(WidgetsTable1x1.NAME, cv, null, null);

            //group widget table
            db.execSQL("create table " + WidgetsGroupTable.NAME +
                    "( _id integer primary key autoincrement, " +
                    WidgetsGroupTable.Cols.UUID +
                    ", " + WidgetsGroupTable.Cols.COLOR +
                    ", " + WidgetsGroupTable.Cols.SHAPE +")"
            );
            // Both group tables are created together at version 5, in the same layout that
            // onCreate uses.
            db.execSQL("create table " + GroupItemTable.NAME +
                    "( _id integer primary key autoincrement, " +
                    GroupItemTable.Cols.UUID +
                    ", " + GroupItemTable.Cols.CONTACT_ID +
                    ", " + GroupItemTable.Cols.ACTION +
                    ", " + GroupItemTable.Cols.PHONE +
                    ", " + GroupItemTable.Cols.POSITION +")"
            );

        }
        //ver.6
        if(oldVersion < 6){
            // Icon choices per type were introduced at version 6, with no _id column.
            db.execSQL("create table " + TypeIconsTable.NAME +
                    "(" + TypeIconsTable.Cols.TYPE +
                    ", " + TypeIconsTable.Cols.ICONS +")"
            );
        }
        //ver.7
        if(oldVersion < 7){
            // Purchase records were introduced at version 7, with no _id column.
            db.execSQL("create table " + PurchasesTable.NAME +
                    "(" + PurchasesTable.Cols.PURCHASE_ID +
                    ", " + PurchasesTable.Cols.TOKEN +
                    ", " + PurchasesTable.Cols.STATE +")"
            );
        }
        //ver.8
        if(oldVersion < 8){
            // These six columns get no fill, so rows from before version 8 keep NULL image and
            // contact_name and read back as null strings.
            db.execSQL("ALTER TABLE " + WidgetsTable4x1.NAME + " ADD " + WidgetsTable4x1.Cols.IMAGE);
            db.execSQL("ALTER TABLE " + WidgetsTable4x1.NAME + " ADD " + WidgetsTable4x1.Cols.CONTACT_NAME);

            db.execSQL("ALTER TABLE " + WidgetsTable1x1.NAME + " ADD " + WidgetsTable1x1.Cols.IMAGE);
            db.execSQL("ALTER TABLE " + WidgetsTable1x1.NAME + " ADD " + WidgetsTable1x1.Cols.CONTACT_NAME);

            db.execSQL("ALTER TABLE " + WidgetsTable2x2.NAME + " ADD " + WidgetsTable2x2.Cols.IMAGE);
            db.execSQL("ALTER TABLE " + WidgetsTable2x2.NAME + " ADD " + WidgetsTable2x2.Cols.CONTACT_NAME);
        }
        //ver.9
        if(oldVersion < 9){
            // Both margin columns are added to notes before the update below sets them.
            db.execSQL("ALTER TABLE " + WidgetsTable4x1.NAME + " ADD " + WidgetsTable4x1.Cols.MARGIN_W);
            db.execSQL("ALTER TABLE " + WidgetsTable4x1.NAME + " ADD " + WidgetsTable4x1.Cols.MARGIN_H);

            // Every existing notes row gets margin_w 0 and margin_h 4. New rows take whatever the
            // caller passes to addContactWidget4x1.
            ContentValues cv = new ContentValues();
            cv.put(WidgetsTable4x1.Cols.MARGIN_W, 0);
            cv.put(WidgetsTable4x1.Cols.MARGIN_H, 4);
            db.update(WidgetsTable4x1.NAME, cv, null, null);
        }
    }
}
