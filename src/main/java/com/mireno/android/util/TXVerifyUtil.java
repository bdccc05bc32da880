/*
 * Form checks that toast when a check fails and return whether the input is acceptable.
 */
package com.mireno.android.util;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class TXVerifyUtil {

    /**
     * Eleven digits: 1, then 3 to 9, then nine more. For example, 13000000000 passes and
     * 12000000000 fails.
     */
    private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** True (and a toast naming the field) when the view's trimmed text is empty. */
    public static boolean isEmpty(TextView view, String label) {
        if (view == null || TextUtils.isEmpty(view.getText().toString().trim())) {
            TXToastUtil.getInstatnce().showMessage("请输入" + label);
            return true;
        }
        return false;
    }

    /** Checks the field holds an 11-digit mainland mobile number; toasts when it does not. */
    public static boolean checkCellphone(EditText edit) {
        // A null field fails and toasts the same way as a bad number.
        if (edit != null && checkCellphone(edit.getText().toString())) {
            return true;
        }
        TXToastUtil.getInstatnce().showMessage("请输入正确的手机号码");
        return false;
    }

    public static boolean checkCellphone(String phone) {
        // Surrounding spaces are trimmed before matching, and null is rejected.
        return phone != null && CELLPHONE.matcher(phone.trim()).matches();
    }
}
