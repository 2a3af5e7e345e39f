/*
 * Wraps Android Toast so callers holding one Context can show short or long popups from string
 * resource ids, plain strings, or two pieces joined. Each call builds and shows a new toast at
 * once; the stored Context is the only shared state.
 */
package com.miribex.station.views;

import android.content.Context;
import android.widget.Toast;

import com.miribex.station.utils.Utils;

/**
 * toast封装
 */
public class MyToast {
    /**
     * Used both to create toasts and to resolve resource ids; set once in the constructor.
     */
    private Context mContext;
    /**
     * 构造函数
     * @param context
     */
    public  MyToast(Context context){
        mContext = context;
    }

    /**
     * Behaves the same as showMsgShort(int).
     */
    public void show(int id){
        Toast toast = Toast.makeText(mContext, id, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * 显示提示消息
     * @param msg
     */
    public void showMsg(String msg){
        // Skips the toast when Utils.isEmpty reports the message empty; the other String overloads
        // show it regardless.
        if (!Utils.isEmpty(msg)) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示消息
     * @param id
     */
    public void showMsgShort(int id){
        Toast toast = Toast.makeText(mContext, id, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * 显示消息
     * @param id
     */
    public void showMsgLong(int id){
        Toast toast = Toast.makeText(mContext, id, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * 显示消息
     * @param msg
     */
    public void showMsgShort(String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示长消息
     * @param msg
     */
    public void showMsgLong(String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 显示消息系列
     * @param id
     */
    public void showMsgLong(int id,int id2){
        String msg = mContext.getString(id);
        // The texts are joined with no separator, so "Save" and "Failed" become "SaveFailed".
        msg+=mContext.getString(id2);
        Toast.makeText(mContext, msg , Toast.LENGTH_LONG).show();
    }

    /**
     * 显示消息系列
     * @param id
     */
    public void showMsgShort(int id,int id2){
        String msg = mContext.getString(id);
        msg+=mContext.getString(id2);
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示消息串
     * @param id
     * @param msg2
     */
    public void showMsgLong(int id,String msg2){
        String msg = mContext.getString(id);
        // Java string concatenation appends a null msg2 as the text "null".
        msg+=msg2;
        Toast.makeText(mContext, msg , Toast.LENGTH_LONG).show();
    }
}
