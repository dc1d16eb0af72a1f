package com.mivelin.redsobase.widget.list;

import android.os.Bundle;
import android.view.View;

/**
 * Row taps arrive through onListRowClick; rows call onRowBtnClick to report a button tap, with
 * extra data in the bundle.
 */
public interface ListEvent {
    void onListRowClick(View view, int position, ListRow row);

    void onRowBtnClick(View view, ListRow row, Bundle bundle);
}
