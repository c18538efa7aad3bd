/*
 * Holds the table and column names that ContactWidgetDbHelper uses to build tables and that
 * ContactWidgetDatabase and the cursor wrapper use to read and write them. There is one nested
 * class per table, each with NAME and a Cols holder. Changing a constant changes the name only in
 * files built by onCreate afterward. Files that already exist keep the old name, so a rename also
 * needs an onUpgrade step.
 */
package mendel.vasilii.contactwidget.database;

/**
 * Данный класс отвечает за структуру данных
 * здесь же находятся константы для описания таблиц
 * и имеются вложенные классы, по одному для каждой используемой таблицы.
 */
public class ContactWidgetDbSchema {

    public static final class WidgetsTable4x1 {
        /**
         * The 4x1 widget table keeps the name notes.
         */
        public static final String NAME = "notes";

        public static final class Cols {
            /**
             * The key column of every widget table is named widgets; the group tables reuse this
             * name so that a group widget and its items share one key value.
             */
            public static final String UUID = "widgets";
            public static final String CONTACT_ID = "contact_id";
            public static final String MESSENGER = "messenger";
            /**
             * The same column name can appear in several tables, because each name belongs to its
             * own table.
             */
            public static final String COLOR = "color";
            public static final String FCOLOR = "fcolor";
            public static final String PHONE = "phone";
            public static final String IMAGE = "image";
            public static final String CONTACT_NAME = "contact_name";
            public static final String MARGIN_W = "margin_w";
            public static final String MARGIN_H = "margin_h";
        }
    }

    public static final class WidgetsTable1x1 {
        public static final String NAME = "widget1";

        public static final class Cols {
            public static final String UUID = "widgets";
            public static final String CONTACT_ID = "contact_id";
            public static final String ACTION = "action";
            public static final String COLOR = "color";
            public static final String SHAPE = "shape";
            public static final String SHADOW = "shadow";
            public static final String PHONE = "phone";
            public static final String IMAGE = "image";
            public static final String CONTACT_NAME = "contact_name";
        }
    }

    public static final class WidgetsTable2x2 {
        public static final String NAME = "widget_two_x_two";

        public static final class Cols {
            public static final String UUID = "widgets";
            public static final String CONTACT_ID = "contact_id";
            public static final String PHONE = "phone";
            public static final String ACTION1 = "action1";
            public static final String ACTION2 = "action2";
            public static final String ACTION3 = "action3";
            public static final String COLOR = "color";
            public static final String IMAGE = "image";
            public static final String CONTACT_NAME = "contact_name";
        }
    }

    public static final class WidgetsGroupTable {
        /**
         * The group widget header holds only the key, shape and color; its contacts live in
         * group_item.
         */
        public static final String NAME = "widget_group";

        public static final class Cols {
            public static final String UUID = "widgets";
            public static final String SHAPE = "shape";
            public static final String COLOR = "color";
        }
    }

    public static final class GroupItemTable {
        public static final String NAME = "group_item";

        public static final class Cols {
            public static final String UUID = "widgets";
            public static final String CONTACT_ID = "contact_id";
            /**
             * Stored as tap_action, unlike the action column of widget1.
             */
            public static final String ACTION = "tap_action";
            public static final String PHONE = "phone";
            public static final String POSITION = "position";
        }
    }

    public static final class TypeIconsTable {
        public static final String NAME = "type_icons";

        public static final class Cols {
            /**
             * type_icons has no _id, so type is the only lookup key; setTypeIcon keeps it to one
             * row per type.
             */
            public static final String TYPE = "type";
            public static final String ICONS = "icons";
        }
    }

    public static final class PurchasesTable {
        public static final String NAME = "purchases";

        public static final class Cols {
            /**
             * The purchase id is the lookup key for setPurchase and getPurchase, and the map that
             * getPurchase returns uses these three column names as its keys.
             */
            public static final String PURCHASE_ID = "purchase_id";
            public static final String TOKEN = "token";
            public static final String STATE = "state";
        }
    }

}
