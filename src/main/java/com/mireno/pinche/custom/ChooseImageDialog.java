/*
 * Builds and shows a full-width dialog at the bottom of the screen with camera, gallery and cancel
 * buttons. One shared click listener dismisses the dialog and then reports CAMERA or GALLERY to
 * the caller's callback. An outside touch or the back key cancels the dialog and reaches the
 * optional cancel listener. The shown dialog is returned so the caller can dismiss it later.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mireno.pinche.R;

/**
 * Bottom sheet to pick a photo source: button 0 is the camera, 1 the gallery.
 */
public class ChooseImageDialog {

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    public static final int CAMERA = 0;
    public static final int GALLERY = 1;

    public static Dialog showAlert(Context context, final OnAlertSelectId alertDo,
            DialogInterface.OnCancelListener cancelListener) {
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_choose_image);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs. The cancel button matches
                // neither id, so it only dismisses. A dismiss does not fire the cancel listener,
                // which runs only on back or an outside touch.
                dialog.dismiss();
                if (v.getId() == R.id.txtTakePhoto) {
                    alertDo.onClick(CAMERA);
                } else if (v.getId() == R.id.txtPickPhoto) {
                    alertDo.onClick(GALLERY);
                }
            }
        };
        dialog.findViewById(R.id.txtTakePhoto).setOnClickListener(click);
        dialog.findViewById(R.id.txtPickPhoto).setOnClickListener(click);
        dialog.findViewById(R.id.txtCancelChoose).setOnClickListener(click);
        dialog.setCanceledOnTouchOutside(true);
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // Full width and bottom gravity turn the dialog into a bottom sheet. The attributes
            // are applied before show.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);
        }
        dialog.show();
        return dialog;
    }
}
