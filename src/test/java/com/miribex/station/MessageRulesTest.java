/*
 * Checks how chat replies are parsed into ChatDetail and merged, and how RecentCommentItem maps
 * comment type names, with no screen or server involved. ChatDetail keeps parallel lists (id,
 * createTime, image, userInfo, content) that must stay equal in length and in the same order. Each
 * test builds JSON replies with envelope and message, passes them through ChatHttpUtils, then
 * inspects those lists. The merge steps depend on call order: the history page is parsed first,
 * older and newer pages are merged onto it, and each expected list includes everything done before
 * it.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import com.miribex.station.base.http.message.ChatHttpUtils;
import com.miribex.station.bean.message.ChatDetail;
import com.miribex.station.bean.message.RecentCommentItem;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.message.ChatFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** The rules the message jobs rest on: chat parsing and merging, recent comment types. */
@RunWith(StationTestRunner.class)
public class MessageRulesTest {

    @Test
    public void chatRepliesAreParsedOldestFirstAndMergedWithoutRepeats() throws Exception {
        // a history page comes newest first; the lists hold it oldest first, aligned
        ChatDetail history = new ChatDetail();
        // The page lists message 4 before 3. Reversing it gives id [3, 4] and createTime [103,
        // 104], so index 1 of every list belongs to message 4.
        String page = envelope(new JSONArray().put(message(4, 104, true)).put(message(3, 103, false)));
        // A null fragment is passed, so this checks only the returned flag and the lists, with
        // nothing shown.
        assertTrue(ChatHttpUtils.parseChatDetail(null, history, page));
        assertEquals(Arrays.asList("3", "4"), history.id);
        assertEquals(Arrays.asList("103", "104"), history.createTime);
        // Message 3 is text, yet it still gets an empty map in image, which keeps image aligned
        // with id.
        assertTrue(history.image.get(0).isEmpty());
        assertEquals("http://m/4.jpg", history.image.get(1).get("large"));
        // Index 1 is message 4, whose user message() builds with id 7.
        assertEquals(7, history.userInfo.get(1).getId());

        // a refused request has no data: the parse fails and keeps the server's message
        ChatDetail refused = new ChatDetail();
        // The data here is null, so no entry is added and false is returned even though the
        // envelope itself parsed.
        assertFalse(ChatHttpUtils.parseChatDetail(null, refused,
                "{\"status\":3,\"data\":null,\"error_message\":\"登录已过期\"}"));
        assertEquals("登录已过期", refused.getErrorMessage());
        assertTrue(refused.id.isEmpty());

        // older messages go before the loaded ones, newer after them, none twice
        ChatDetail older = new ChatDetail();
        // This page overlaps the history on message 3; only 1 and 2 are new.
        ChatHttpUtils.parseChatDetail(null, older,
                envelope(new JSONArray().put(message(3, 103, false)).put(message(2, 102, false))
                        .put(message(1, 101, false))));
        // The head merge must drop the repeated 3, giving 1,2,3,4 rather than 1,2,3,3,4.
        Utils.addChatDeatailAtHead(history, older);
        assertEquals(Arrays.asList("1", "2", "3", "4"), history.id);
        ChatDetail newer = new ChatDetail();
        // Message 4 is already held, so only 5 should be appended at the tail.
        ChatHttpUtils.parseChatDetail(null, newer,
                envelope(new JSONArray().put(message(5, 105, false)).put(message(4, 104, true))));
        Utils.addChatDeatailAtTail(history, newer);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), history.id);
        assertEquals(Arrays.asList("101", "102", "103", "104", "105"), history.createTime);
        // image and userInfo must also be 5 long: a duplicate is dropped from every parallel list,
        // not just from id.
        assertEquals(5, history.image.size());
        assertEquals(5, history.userInfo.size());

        // a sent message is appended once; a refusal records its status and message only
        ChatHttpUtils.parseAddNewChat(null, history,
                new JSONObject().put("status", 0).put("data", message(6, 106, false)).toString());
        // The same message 6 is sent again and must not be appended a second time.
        ChatHttpUtils.parseAddNewChat(null, history,
                new JSONObject().put("status", 0).put("data", message(6, 106, false)).toString());
        assertEquals(0, history.getStatus());
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), history.id);
        // A refusal overwrites status and error message on the shared ChatDetail but adds nothing,
        // leaving six entries.
        ChatHttpUtils.parseAddNewChat(null, history,
                "{\"status\":1,\"data\":null,\"error_message\":\"消息不能超过140个字\"}");
        assertEquals(1, history.getStatus());
        assertEquals("消息不能超过140个字", history.getErrorMessage());
        assertEquals(6, history.id.size());
    }

    @Test
    public void aMessageThatFailsPartWayLeavesTheListsAligned() throws Exception {
        // a history entry without its user: the whole entry before it stays, the broken one goes
        ChatDetail history = new ChatDetail();
        // Removing the user makes message 4's entry fail to parse. Because the page is reversed, 3
        // is parsed first and kept, and nothing of 4 reaches id or image.
        JSONObject noUser = message(4, 104, true);
        noUser.remove("user");
        assertFalse(ChatHttpUtils.parseChatDetail(null, history,
                envelope(new JSONArray().put(noUser).put(message(3, 103, false)))));
        assertEquals(Arrays.asList("3"), history.id);
        assertEquals(1, history.image.size());

        // a sent message whose user lacks its age is not half added to the shown lists
        ChatFragment chat = new ChatFragment() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        JSONObject sent = message(5, 105, false);
        // Without age the user object is incomplete. The asserts check that no part of message 5
        // was added, so id and content still hold only message 3 ("m3").
        sent.getJSONObject("user").remove("age");
        ChatHttpUtils.parseAddNewChat(chat, history, new JSONObject().put("status", 0).put("data", sent).toString());
        assertEquals(Arrays.asList("3"), history.id);
        assertEquals(Arrays.asList("m3"), history.content);
    }

    @Test
    public void recentCommentTypes() throws Exception {
        JSONObject user = new JSONObject().put("id", 9).put("screen_name", "bob").put("sex", "male")
                .put("is_star", false).put("avatar", new JSONObject().put("small", "http://m/a.jpg"));
        // Both items share this post; getPost_id reads its id 5.
        JSONObject post = new JSONObject().put("id", 5).put("type", 1);

        RecentCommentItem comment = new RecentCommentItem();
        comment.createBeanFromJSON(new JSONObject().put("comment_type", "comment")
                .put("comment", new JSONObject().put("id", 11).put("content", "好看"))
                .put("post", post).put("comment_user", user).put("timestamp_str", "刚刚").put("icon_url", "")
                .toString());
        assertEquals(RecentCommentItem.TYPE_COMMENT, comment.getComment_type());
        assertEquals("好看", comment.getContent());
        // A text comment carries no attitude, so the face type keeps -1.
        assertEquals(-1, comment.getFace_type());
        assertEquals(11, comment.getComment_id());
        assertEquals(5, comment.getPost_id());

        RecentCommentItem attitude = new RecentCommentItem();
        attitude.createBeanFromJSON(new JSONObject().put("comment_type", "attitude")
                .put("comment", new JSONObject().put("id", 12).put("attitude", 3))
                .put("post", post).put("comment_user", user).put("timestamp_str", "刚刚").put("icon_url", "")
                .toString());
        assertEquals(RecentCommentItem.TYPE_ATTITUDE, attitude.getComment_type());
        assertEquals(3, attitude.getFace_type());
        // An attitude carries no text, so the content stays null.
        assertNull(attitude.getContent());
        assertEquals(9, attitude.getComment_user_id());

        // the type names are matched exactly; anything else is refused
        RecentCommentItem other = new RecentCommentItem();
        // Matching is case-sensitive: "Comment" with a capital C does not count as the comment
        // type.
        other.setComment_type("Comment");
        assertEquals(RecentCommentItem.TYPE_UNKNOWN, other.getComment_type());
        other.setComment_type(null);
        assertEquals(RecentCommentItem.TYPE_UNKNOWN, other.getComment_type());
        try {
            // An unknown type makes the parse throw JSONException, and the catch checks that the
            // type was left at TYPE_UNKNOWN.
            other.createBeanFromJSON(new JSONObject().put("comment_type", "reply").toString());
            fail("an unknown comment type is refused");
        } catch (JSONException expected) {
            assertEquals(RecentCommentItem.TYPE_UNKNOWN, other.getComment_type());
        }
    }

    private static String envelope(JSONArray data) throws JSONException {
        // This is the status-0 envelope shape that parseChatDetail accepts. The error message is
        // empty here, while the refusals above carry a real one.
        return new JSONObject().put("status", 0).put("data", data).put("error_message", "").toString();
    }

    /** A message as /chat/detail gives it, from user 7, with an image when asked. */
    private static JSONObject message(int id, long time, boolean image) throws JSONException {
        // Every message is from user 7. A text message has content "m" + id (id 3 gives "m3",
        // which the alignment test checks); an image message has empty content plus an image
        // object.
        JSONObject m = new JSONObject().put("id", id).put("user_id", 7).put("content_type", image ? "image" : "text")
                .put("content", image ? "" : "m" + id).put("create_time", time).put("create_time_str", "刚刚");
        if (image) {
            m.put("image", new JSONObject().put("small", "http://m/" + id + "s.jpg").put("small_width", 120)
                    .put("small_height", 90).put("large", "http://m/" + id + ".jpg"));
        }
        // This nested user is what the alignment test breaks, by removing age from it or the whole
        // user from the message.
        return m.put("user", new JSONObject().put("id", 7).put("username", "u7").put("screen_name", "bob")
                .put("sex", "male").put("birthday", "1992-03-04").put("lat", 0).put("lng", 0)
                .put("register_time", 1).put("register_time_str", "").put("last_action_time", 1)
                .put("signature", "").put("enabled", "1").put("age", 30)
                .put("avatar", new JSONObject().put("small", "").put("huge", "")));
    }
}
