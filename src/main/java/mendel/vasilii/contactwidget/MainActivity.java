/*
 * Shows the main layout and reads an integer id passed under the "_id" extra. The static getIntent
 * builds the matching launch intent for this activity.
 */
package mendel.vasilii.contactwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    protected static final String ID = "_id";

    public static Intent getIntent(Context context, Integer id) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent =  getIntent();
        if (intent == null) return;

        // A launch intent without the extra reads as 0.
        Integer id = intent.getIntExtra(ID, 0);

    }
}
