/*
 * Collects the menu messages from one JSON array into a single list, merging them by message type,
 * and keeps a running badge total and message count. createMenuMsgFeedFromJson parses each element
 * into a MenuMsg and passes each one that parsed to addMsgItem. addMsgItem uses the pos fields to
 * find an already stored message of the same type. The pos fields are indexes into msgList, so
 * they stay valid only while msgList is changed through addMsgItem and clear.
 */
package com.miribex.station.bean.menu;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************************************************
 * 用于实现服务端订阅的Json中Feed的内部元数据，包含多个分类的{@link MenuMsg}
 * 
 ************************************************************/
public class MenuMsgFeed {

    /** 打印Log所用 */
    private static final String tag = MenuMsgFeed.class.getSimpleName();

    /*************************************************************
     * KEY
     *************************************************************/
    /** 操作结果的状态值 */
    private int status = -1;
    /** 操作结果的状态值为失败时，对应错误信息 */
    private String errorMessage = null;
    private String MD5 = null;

    /** 本Feed数据结构所表现出的总条目 */
    private volatile int badges = 0;

    /** 累计解析过的消息条数 */
    private int msgCount = 0;

    /*************************************************************
     * 配合消息类别(消息类型 {@link MenuMsg#getInt_type()})进行的变量
     *************************************************************/
    /** 数据集合 */
    private ArrayList<MenuMsg> msgList = new ArrayList<MenuMsg>();

    /** 各类型消息在msgList中的位置，-1表示尚未加入 */
    private volatile int posFriend = -1;
    private volatile int posVisitor = -1;
    private volatile int posChat = -1;
    private volatile int posSystem = -1;
    private volatile int posComment = -1;

    /*************************************************************
     * 构造函数
     *************************************************************/
    public MenuMsgFeed() {
        super();
    }

    /*************************************************************
     * GETTER AND SETTER
     *************************************************************/
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    /**
     * 当确保所有数据已保存，且前面的逻辑不再需要该对象时
     * 
     * 调用该方法进行逻辑清除，释放对象内存块
     */
    public void clear() {
        // Each message's extra is cleared before the list is emptied. The pos fields go back to -1
        // because the indexes they held no longer exist.
        status = -1;
        errorMessage = null;
        for (int i = 0; i < msgList.size(); i++) {
            msgList.get(i).clear();
        }
        msgList.clear();

        badges = 0;

        posFriend = -1;
        posVisitor = -1;
        posChat = -1;
        posSystem = -1;
        posComment = -1;
        msgCount = 0;
    }

    public String getMD5() {
        return MD5;
    }

    public void setMD5(String mD5) {
        MD5 = mD5;
    }

    public ArrayList<MenuMsg> getMsgList() {
        return msgList;
    }

    public void setMsgList(ArrayList<MenuMsg> msgList) {
        this.msgList = msgList;
    }

    /**
     * 从Json格式的String来构建整个内部类的方法
     * 
     * @param json
     *            Json数组，每个元素对应一条 {@link MenuMsg}，包含 id、user_id、timestamp、badge、
     *            title、content、type、target_id、timestamp_str、image，
     *            以及可选的 sex、is_star、single_str、extra
     * @return 成功或失败
     */
    public boolean createMenuMsgFeedFromJson(String json) throws JSONException {
        try {
            JSONArray jsonFeed = new JSONArray(json);
            for (int i = 0; i < jsonFeed.length(); i++) {
                JSONObject jsonObject = jsonFeed.getJSONObject(i);

                MenuMsg newMsg = new MenuMsg();
                if (newMsg.createMenuMsgFromJson(jsonObject.toString()))
                    addMsgItem(newMsg);
            }
            // Counts every array element, including those addMsgItem dropped or merged and those
            // for which createMenuMsgFromJson returned false. On a JSONException the count is not
            // updated, though messages added before the failing element stay in the list.
            msgCount += jsonFeed.length();
            return true;
        } catch (JSONException e) {
            Log.i(tag, "error:MenuMsgFeed.createMenuMsgFeedFromJson()");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 类似Feed等条目的合并工作
     * 
     * @param msg
     *            待合并的新条目
     */
    synchronized private void addMsgItem(MenuMsg msg) {
		// Example: Chat badge 2, Friend badge 3, Friend badge 5, Chat badge 1 gives msgList [Chat,
		// Friend, Chat], with posChat 0, posFriend 1 and badges 6. The stored Friend now carries
		// the second Friend's fields, including badge 5, while the total still counts 3.
		switch (msg.getInt_type()) {
		case MenuMsg.FRIEND:
			if (posFriend == -1) {
				posFriend = msgList.size();
				msgList.add(msg);
				badges += msg.getBadge();
			} else {
				/**
				 * 已有同类型消息时，用新消息覆盖原条目，
				 * 不增加msgList的条目，且不累加badges
				 */
				msgList.get(posFriend).copyMenuMsg(msg);
			}
			break;
		case MenuMsg.VISITOR:
			if (posVisitor == -1) {
				posVisitor = msgList.size();
				msgList.add(msg);
				badges += msg.getBadge();
			} else {
				/**
				 * 已有同类型消息时，用新消息覆盖原条目，
				 * 不增加msgList的条目，且不累加badges
				 */
				msgList.get(posVisitor).copyMenuMsg(msg);
			}
			break;
		case MenuMsg.CHAT:
			// Every Chat message is appended and its badge added; posChat only records where the
			// first one went.
			if (posChat == -1)
				posChat = msgList.size();
			msgList.add(msg);
			badges += msg.getBadge();
			break;
		case MenuMsg.SYSTEM:
			if (posSystem == -1) {
				posSystem = msgList.size();
				msgList.add(msg);
				badges += msg.getBadge();
			}
			/** 系统消息只保留第一条，之后的直接丢弃 **/
			break;
		case MenuMsg.COMMENT:
			if (posComment == -1) {
				posComment = msgList.size();
				msgList.add(msg);
				badges += msg.getBadge();
			}
			/** Comment消息只保留第一条，之后的直接丢弃 **/
			break;
		// Card and unknown types are not stored.
		default:
			break;
		}
    }

    public int getBadges() {
        return badges;
    }

    /**
     * Overwrites the running total; later addMsgItem calls add on top of the value set here.
     */
    public void setBadges(int badges) {
        this.badges = badges;
    }
}
