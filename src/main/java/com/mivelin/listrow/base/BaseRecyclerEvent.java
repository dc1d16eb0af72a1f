/*
 * Callback through which a row reports a button click, with extra data in a Bundle.
 */
package com.mivelin.listrow.base;

import android.os.Bundle;
import android.view.View;

public interface BaseRecyclerEvent {
    void onRowBtnClick(View view, BaseRecyclerRow row, Bundle bundle);
}
