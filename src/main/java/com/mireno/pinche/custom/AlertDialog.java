/*
 * Builds a dialog from a fixed layout with a title, a message and one or two buttons, where each
 * button dismisses the dialog and then reports to an optional DialogInterface callback. The mode
 * is read only once, while the content view is inflated in onCreate, so setMode must be called
 * before the dialog is first shown. The text and listener setters use views that exist only after
 * onCreate, so they must be called after it.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mireno.pinche.R;

/**
 * 自定义的AlertDialog样式
 */
public class AlertDialog extends Dialog{
    /**
     * Passed to setMode. Any value other than these two leaves button and divider visibility as
     * the layout defines them.
     */
    public static final int MODE_TWO_BUTTON = 0;
    public static final int MODE_ONE_BUTTON = 1;

    private Button mBtnOk;
    private Button mBtnNo;
    private TextView mTvTitle;
    private TextView mTvMessage;
    private int mCurrentMode = MODE_TWO_BUTTON;
    /**
     * Null until setAlertDialogListener is called. Until then, clicks only dismiss the dialog.
     */
    private DialogInterface mDialogInterface;
    private View mViewBtnDivider;

    public interface DialogInterface {
        public void OnOkClickListener();

        public void OnCancelClickListener();
    }

    public AlertDialog(Context context) {
        super(context);
    }

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setMode(int mode){
        mCurrentMode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert_customer);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvMessage = (TextView) findViewById(R.id.tv_message);

        mBtnOk = (Button) findViewById(R.id.btn_yes);
        mBtnNo = (Button) findViewById(R.id.btn_no);
        mViewBtnDivider = findViewById(R.id.view_divider);

        // Only the two-button mode sets the button backgrounds. The one-button mode hides the
        // negative button and its divider, and the positive button keeps its layout background.
        switch (mCurrentMode){
            case MODE_TWO_BUTTON:
                mBtnOk.setVisibility(View.VISIBLE);
                mBtnNo.setVisibility(View.VISIBLE);
                mViewBtnDivider.setVisibility(View.VISIBLE);

                mBtnOk.setBackgroundResource(R.drawable.dialog_btn_positive);
                mBtnNo.setBackgroundResource(R.drawable.dialog_btn_negative);
                break;
            case MODE_ONE_BUTTON:
                mBtnNo.setVisibility(View.GONE);
                mViewBtnDivider.setVisibility(View.GONE);
                break;
        }
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal happens before the callback and runs whether or not a callback is set.
                dismiss();
                if(mDialogInterface != null){
                    mDialogInterface.OnOkClickListener();
                }
            }
        });
        mBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(mDialogInterface != null){
                    mDialogInterface.OnCancelClickListener();
                }
            }
        });
    }

    /**
     * 设置提示内容
     * @param msg
     */
    public void setMessage(String msg){
        mTvMessage.setText(msg);
    }

    /**
     * 设置标题
     * @param title
     */
    public void setTitle(String title){
        mTvTitle.setText(title);
    }

    /**
     * 设置监听接口
     * @param btn_left_txt
     * @param btn_right_txt
     * @param dialogInterface
     */
    public void setAlertDialogListener(String btn_left_txt, String btn_right_txt,DialogInterface dialogInterface){
        // The left text labels the negative button and the right text labels the positive one,
        // whatever mode is active.
        mDialogInterface = dialogInterface;
        mBtnOk.setText(btn_right_txt);
        mBtnNo.setText(btn_left_txt);
    }
}
