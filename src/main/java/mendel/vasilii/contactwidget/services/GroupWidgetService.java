package mendel.vasilii.contactwidget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import mendel.vasilii.contactwidget.GroupListRemoteViewsFactory;

/**
 * Binds a group widget's list to a GroupListRemoteViewsFactory for the widget id in the intent.
 */
public class GroupWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GroupListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
