/*
 * Attaches a file under "head" to the request params for upload and returns them from create().
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 上传头像
 *
 */
public class UploadPicFactory extends BaseFactory {

    /**
     * 头像文件
     * @param head
     */
    public void setHeadFile(File head) {
        // RequestParams.put with a File throws FileNotFoundException when the file does not exist;
        // here it is only printed and the method returns normally.
        try {
            mRequestParams.put("head", head);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RequestParams create() {
        return mRequestParams;
    }
}
