/*
 * Shows a title-less dialog with a text body and two buttons, whose labels and click handlers are
 * set after construction.
 */
package com.mivelin.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivelin.R;

public class CommonDialog extends Dialog {

  private final TextView contentView;
  private final TextView leftBtn;
  private final TextView rightBtn;
  private Context mContext;

  public CommonDialog(Context context) {
    super(context);
    mContext = context;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_common);

    leftBtn = (TextView) findViewById(R.id.left_btn);
    rightBtn = (TextView) findViewById(R.id.right_btn);
    contentView =  (TextView)findViewById(R.id.content);

    // By default only the right button does anything, closing the dialog; setRightButton replaces
    // this listener, so a new handler must dismiss the dialog itself if needed.
    rightBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
  }



  public void setContent(int resId) {
    contentView.setText(resId);
  }

  public void setLeftButton(int textId, View.OnClickListener listener) {
    // The left button has no listener until this is called.
    leftBtn.setOnClickListener(listener);
    leftBtn.setText(textId);
  }

  public void setRightButton(int textId, View.OnClickListener listener) {
    rightBtn.setOnClickListener(listener);
    rightBtn.setText(textId);
  }

}
