/*
 * Fills the rows of a side-menu list of messages. Each MenuMsg is routed by its integer type to
 * one of two layouts: a four-avatar row for friend and visitor entries, or a single-avatar row
 * with title, preview text, time and unread badge for chat, system and comment entries. Rows reuse
 * inflated views through tagged holders. Tapping a row subtracts its badge from the shared
 * StationMenuFragment.NEWSCOUNT and mirrors the new count into static badge views of other
 * screens. It then asks the hosting StationMainActivity to switch from lastFragment to a newly
 * built fragment, which becomes the new lastFragment.
 */
package com.miribex.station.views.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.NoMissHttpUtils;
import com.miribex.station.bean.menu.AcquaintanceEntity;
import com.miribex.station.bean.menu.MenuMsg;
import com.miribex.station.bean.menu.MenuMsgExtra_Comment;
import com.miribex.station.bean.menu.MenuMsgExtra_FriendVisitor;
import com.miribex.station.bean.menu.MenuMsgExtra_SystemChat;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.encounter.EncounterFragment;
import com.miribex.station.views.message.ChatFragment;
import com.miribex.station.views.message.NoMissFragment;
import com.miribex.station.views.message.RecentCommentFragment;
import com.miribex.station.views.message.SystemFeedFragment;
import com.miribex.station.views.message.VisitorsUserFragment;
import com.miribex.station.views.mystation.allcity.AllCityFragment;
import com.miribex.station.views.mystation.fresh.FreshFragment;

import java.util.List;

public class MenuMsgItemAdapter extends BaseAdapter {

    /**
     * Each navigation path checks that this context is a StationMainActivity before casting it, so
     * under any other context rows still render but taps do not navigate.
     */
    private Context mContext = null;
    private LayoutInflater inflater;
    /**
     * The list passed in is used as given. getCount and getItem treat null as empty, and clicks
     * write badge resets straight into its items.
     */
    private List<MenuMsg> msgList = null;
    private static final String tag = "MenuMsgItemAdapter";

    /**
     * The image loader singleton; setAcquaintancePhoto fetches the same instance again through
     * getInstance.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Circular display with default_myinfo as stub, empty-URI and failure image. Used for chat and
     * system avatars and for the comment type icon.
     */
    protected DisplayImageOptions options = null;
    /**
     * Corners rounded by 10 pixels, with default_avatar_icon as placeholder. Used for the
     * acquaintance slots, including blanking unused ones.
     */
    protected DisplayImageOptions optionsRound = null;

    /**
     * Loaded once from resources and passed on every bind to Utils.addFaceInChatStringForLeftMenu
     * together with the preview width.
     */
    private String[] chatFaceIndexArray = null;
    /**
     * Both diffs are dp amounts subtracted from the row's measured width to get the width handed
     * to the face-text builder. The constructor picks one by screen density.
     */
    private static final int MESSAGE_VIEW_WIDTH_DIFF_BIG = 160;
    private static final int MESSAGE_VIEW_WIDTH_DIFF_SMALL = 130;
    private int message_view_width_diff = MESSAGE_VIEW_WIDTH_DIFF_BIG;

    /**
     * Each newXFragment field holds only the fragment built by the latest click of its kind and is
     * replaced on every click. lastFragment, declared below, is the one passed as the "from"
     * fragment on the next switch.
     */
    private RecentCommentFragment
            newCommentFragment = null;

    // 切换页面帮助类
    private BaseFragment lastFragment = null;
    private SystemFeedFragment
            newSystemFeedFragment = null;
    private ChatFragment newChatFragment = null;
    private VisitorsUserFragment newVisitorsFragment = null;
    private NoMissFragment newNoMissFragment = null;

    private long SWITCH_DELAY = 300;

    /**
     * Read and reset to -1 by the handler below when it receives its message.
     */
    private int targetUserId = -1;
    /**
     * Source of the token and own user id put into the chat fragment's arguments.
     */
    private AccountPreference preference;

    /**
     * Builds the two image option sets, loads the face index array and fixes the width diff once,
     * so a later density change is not picked up by this adapter.
     */
    public MenuMsgItemAdapter(Context context, List<MenuMsg> list) {
        mContext = context;
        preference = new AccountPreference(mContext);
        inflater = LayoutInflater.from(mContext);
        this.msgList = list;
        chatFaceIndexArray = mContext.getResources().getStringArray(
                R.array.face_index_array);

        // IN_SAMPLE_INT decodes at an integer subsample and RGB_565 stores two bytes per pixel,
        // which keeps list thumbnails small in memory.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_myinfo)
                .showImageForEmptyUri(R.drawable.default_myinfo)
                .showImageOnFail(R.drawable.default_myinfo)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new CircularBitmapDisplayer()).build();

        optionsRound = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_avatar_icon)
                .showImageForEmptyUri(R.drawable.default_avatar_icon)
                .showImageOnFail(R.drawable.default_avatar_icon)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(10)).build();

        // Density is read twice, once for this log line and once for the test below.
        Log.i("chatString",
                "context.getResources().getDisplayMetrics().density:" + context
                        .getResources().getDisplayMetrics().density);
        // Example: density 2.0 gives 130 dp and 1.5 gives 160 dp. In pixels that is 260 px on the
        // first screen and 240 px on the second.
        if (context.getResources().getDisplayMetrics().density >= 2.0f) {
            message_view_width_diff = MESSAGE_VIEW_WIDTH_DIFF_SMALL;
        }
        else {
            message_view_width_diff = MESSAGE_VIEW_WIDTH_DIFF_BIG;
        }
    }

    @Override
    public int getCount() {
        // A null list reports no rows, so the ListView never calls getView for it.
        return (msgList == null) ? 0 : msgList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions on a non-null list throw from List.get.
        return (msgList == null) ? null : msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow rows rather than messages when the list
        // changes.
        return position;
    }

    /**
     * Caches the six views of station_menu_item_layout2 so rebinding skips findViewById.
     */
    private final class ViewHolder2 {

        public ImageView avatar;
        public ImageView type;
        public TextView title;
        public TextView message;
        public TextView time;
        public TextView badge;
    }

    /**
     * Binds a chat, system or comment message into a layout2 row. It sets the avatar, type icon,
     * title and preview by type, then the time and badge, and installs a row click listener that
     * clears the badge and opens the matching fragment.
     */
    private View getViewByType2(View convertView, final MenuMsg msgItem,
            ViewGroup parent) {
        ViewHolder2 holder = null;
        // A recycled four-avatar row carries a ViewHolder1 tag and fails this test, so a fresh
        // layout2 view is inflated instead of being cast wrongly.
        if ((convertView != null) && (convertView.getTag() instanceof ViewHolder2)) {
            holder = (ViewHolder2) convertView.getTag();
        }
        else {
            holder = new ViewHolder2();

            // Passing parent with false takes layout params from the list without attaching the
            // view. The ListView attaches it itself.
            convertView = inflater.inflate(R.layout.station_menu_item_layout2,
                    parent, false);

            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.iv_imAvatar);

            holder.type = (ImageView) convertView
                    .findViewById(R.id.iv_imTypeIcon);

            holder.title = (TextView) convertView
                    .findViewById(R.id.tv_im_title);

            holder.message = (TextView) convertView
                    .findViewById(R.id.tv_im_message);

            holder.time = (TextView) convertView
                    .findViewById(R.id.tv_im_times);

            holder.badge = (TextView) convertView
                    .findViewById(R.id.tv_im_badge);

            // The holder rides on the view's tag, so the next bind of this view reaches it through
            // getTag.
            convertView.setTag(holder);
        }
        // Only a chat row's avatar takes a tap; a recycled chat row drops its partner's listener.
        holder.avatar.setOnClickListener(null);
        holder.avatar.setClickable(false);
        // Only the CHAT, SYSTEM and COMMENT cases write the avatar, type, title and message. The
        // time, badge and click listener are set after the switch for every item.
        switch (msgItem.getInt_type()) {
            case MenuMsg.CHAT:
                // Chat is the only case here whose avatar gets a listener, set just below,
                // replacing the one cleared above.
                imageLoader.displayImage(msgItem.getImage(), holder.avatar,
                        options);
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the partner's profile over whatever fragment is current.
                        // StationMainActivity.sm.showContent() runs first, then showNewContent
                        // gets the current fragment and a StationMyInfo for the target id.
                        if (mContext instanceof StationMainActivity) {
                            StationMainActivity.sm.showContent();
                            BaseFragment fragment = ((StationMainActivity) mContext)
                                    .getCurrentFragment();
                            ((StationMainActivity) mContext)
                                    .showNewContent(fragment, new StationMyInfo(
                                            msgItem.getTarget_id(), fragment, true));
                            // Avatar taps here and in setAcquaintancePhoto log the same UmengUtils
                            // event id.
                            UmengUtils.onEvent(mContext,
                                    UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
                        }
                    }

                });
                holder.type.setImageResource(R.drawable.menu_chat);
                // When an extra exists it must be a MenuMsgExtra_SystemChat; any other class makes
                // this cast throw a ClassCastException.
                if (msgItem.getExtra() != null) {
                    MenuMsgExtra_SystemChat exMsg = (MenuMsgExtra_SystemChat) msgItem
                            .getExtra();
                    holder.title.setText(exMsg.getPush_title());
                    holder.message
                            .setText(Html.fromHtml("<br>", null, null));
                    String msg = exMsg.getPush_content();
                    // The face text is built for an available width of the row's measured width
                    // minus the density diff. Example: at density 2 with a 720 px row, 720 - 260 =
                    // 460 px, with faces 36 px (18 dp) and text size 28 px (14 sp).
                    String spanned =
                            Utils.addFaceInChatStringForLeftMenu
                                    (
                                            msg,
                                            chatFaceIndexArray,
                                            Utils.getViewMeasuredWidth
                                                    (
                                                            convertView)
                                                    - Utils.dip2px
                                                    (mContext,
                                                            message_view_width_diff),
                                            Utils.dip2px(mContext, 18),
                                            Utils.sp2px(mContext, 14));
                    // Html.fromHtml turns the built markup into styled text. Its image getter
                    // supplies face drawables 18 dp square; the tag handler is null.
                    holder.message.setText(
                            Html.fromHtml(
                                    spanned,
                                    Utils.getImageGetter(mContext, Utils.dip2px(mContext, 18), Utils.dip2px(mContext, 18)),
                                    null));
                }
                else {
                    // Without an extra, the message's own content and title fill the row through
                    // the same face conversion.
                    String spanned =
                            Utils.addFaceInChatStringForLeftMenu
                                    (
                                            msgItem.getContent(),
                                            chatFaceIndexArray,
                                            Utils.getViewMeasuredWidth
                                                    (
                                                            convertView)
                                                    - Utils.dip2px
                                                    (mContext,
                                                            message_view_width_diff),
                                            Utils.dip2px(mContext, 18),
                                            Utils.sp2px(mContext, 14));
                    holder.title.setText(msgItem.getTitle());
                    holder.message.setText(
                            Html.fromHtml(
                                    spanned,
                                    Utils.getImageGetter(mContext, Utils.dip2px(mContext, 18), Utils.dip2px(mContext, 18)),
                                    null));
                }
                break;
            // System rows show plain text with no face conversion, and their avatar stays
            // unclickable from the reset above.
            case MenuMsg.SYSTEM:
                imageLoader.displayImage(msgItem.getImage(), holder.avatar,
                        options);
                // The broadcast icon marks system rows in the type slot, just as the chat icon
                // marks chat rows.
                holder.type.setImageResource(R.drawable.menu_broadcast);
                if (msgItem.getExtra() != null) {
                    MenuMsgExtra_SystemChat exMsg = (MenuMsgExtra_SystemChat) msgItem
                            .getExtra();
                    holder.title.setText(exMsg.getPush_title());
                    holder.message.setText(exMsg.getPush_content());
                }
                else {
                    holder.title.setText(msgItem.getTitle());
                    holder.message.setText(msgItem.getContent());
                }
                break;
            // Comment rows show a fixed comment drawable as the avatar and put the sender's image
            // into the type icon instead.
            case MenuMsg.COMMENT:
                holder.avatar.setImageDrawable(mContext.getResources()
                .getDrawable(R.drawable.menu_comment));
                if (msgItem.getExtra() != null) {
                    MenuMsgExtra_Comment exMsg = (MenuMsgExtra_Comment) msgItem
                            .getExtra();
                    // A comment-on-comment extra gets the same face conversion and width as chat
                    // text.
                    if (exMsg.getTypeInt() == MenuMsgExtra_Comment.TYPE_COMMENT_COMMENT_INT) {
                        holder.title.setText(exMsg.getPush_title());
                        String spanned =
                                Utils.addFaceInChatStringForLeftMenu
                                        (
                                                exMsg.getPush_content(),
                                                chatFaceIndexArray,
                                                Utils.getViewMeasuredWidth
                                                        (
                                                                convertView)
                                                        - Utils.dip2px
                                                        (mContext,
                                                                message_view_width_diff),
                                                Utils.dip2px(mContext, 18),
                                                Utils.sp2px(mContext, 14));
                        holder.message.setText(
                                Html.fromHtml(
                                        spanned,
                                        Utils.getImageGetter(mContext, Utils.dip2px(mContext, 18), Utils.dip2px(mContext, 18)),
                                        null));
                    }
                    else if (exMsg.getTypeInt() == MenuMsgExtra_Comment.TYPE_COMMENT_ATTITUDE_INT) {
                        // An attitude extra shows a face image followed by the localized text for
                        // that face.
                        holder.title.setText(exMsg.getPush_title());

                        String actStr = Utils.getCommentStringRes(mContext, exMsg.getFace());

                        // Index 0 holds a single placeholder character for the ImageSpan to draw
                        // over. Without a face resource no span is set and the text is shown as
                        // built.
                        SpannableString spanWithNoImage = new SpannableString("a" + actStr);

                        int resId = Utils.getCommentFaceRes(exMsg.getFace());

                        // getCommentFaceRes signals "no drawable" with -1.
                        if (resId != (-1)) {
                            Drawable faceDrawable = mContext.getResources()
                                    .getDrawable(resId);

                            // An ImageSpan draws its drawable at its bounds, so these bounds set
                            // the face size. 16 dp is 32 px at density 2.
                            faceDrawable.setBounds(0, 0, Utils.dip2px(mContext, 16), Utils.dip2px(mContext, 16));

                            ImageSpan span = new ImageSpan(faceDrawable, ImageSpan.ALIGN_BASELINE);

                            // The span covers only the placeholder at index 0, from 0 inclusive to
                            // 1 exclusive, and EXCLUSIVE_EXCLUSIVE keeps it from spreading to text
                            // inserted at its edges.
                            spanWithNoImage
                                    .setSpan(span, 0, 0 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        holder.message.setText(spanWithNoImage);


                    }
                    // This runs for every comment extra whatever its type int, putting the extra's
                    // image into the type slot.
                    imageLoader.displayImage(exMsg.getImage(), holder.type,
                            options);
                }
                else {
                    // Without an extra, the item's own image, title and content are used, with
                    // face conversion.
                    imageLoader.displayImage(msgItem.getImage(),
                            holder.type, options);
                    holder.title.setText(msgItem.getTitle());

                    String spanned =
                            Utils.addFaceInChatStringForLeftMenu
                                    (
                                            msgItem.getContent(),
                                            chatFaceIndexArray,
                                            Utils.getViewMeasuredWidth
                                                    (
                                                            convertView)
                                                    - Utils.dip2px
                                                    (mContext,
                                                            message_view_width_diff),
                                            Utils.dip2px(mContext, 18),
                                            Utils.sp2px(mContext, 14));

                    holder.message.setText(
                            Html.fromHtml(
                                    spanned,
                                    Utils.getImageGetter(mContext, Utils.dip2px(mContext, 18), Utils.dip2px(mContext, 18)),
                                    null));
                }
                break;
        }

        // The timestamp arrives preformatted as a string and is shown as is.
        holder.time.setText(msgItem.getTimestamp_str());
        // INVISIBLE keeps the badge's space in this layout, unlike GONE in the four-avatar row.
        if (msgItem.getBadge() > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(String.valueOf(msgItem.getBadge()));
        }
        else {
            holder.badge.setVisibility(View.INVISIBLE);
        }
        // Copied into a final local so the anonymous listener can hide this row's badge.
        final ViewHolder2 finalHolder = holder;
        // The listener is replaced on every bind, so a recycled view always acts on the message it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //刷新数字
                if (msgItem.getBadge() > 0) {
                    // Example: NEWSCOUNT 7 and a badge of 3 leave 4. The badge is then zeroed so a
                    // second tap subtracts nothing.
                    StationMenuFragment.NEWSCOUNT -= msgItem.getBadge();
                    msgItem.setBadge(0);
                    updateNewsBadges();
                }
                // Unlike the badge reset above, the switches below only run when the context is a
                // StationMainActivity.
                switch (msgItem.getInt_type()) {
                    case MenuMsg.CHAT:
                        // A new ChatFragment is built on every tap; its arguments carry the token,
                        // own id, partner name and partner id.
                        newChatFragment = new ChatFragment();

                        Bundle args = new Bundle();
                        args.putString("token", preference.getToken());
                        args.putInt("host_user_id", preference.getUserID());
                        args.putString("user_name", msgItem.getTitle());
                        args.putInt("user_id", msgItem.getTarget_id());
                        newChatFragment.setArguments(args);
                        if (mContext instanceof StationMainActivity) {
                            ((StationMainActivity) mContext)
                                    .switchMenuContent(
                                            lastFragment, newChatFragment
                                    );
                            // Recording the fragment just shown makes it the one switched away
                            // from on the next row tap.
                            lastFragment = newChatFragment;

                        }

                        break;
                    case MenuMsg.SYSTEM:
                        // The system feed fragment gets only the item's image, under the key
                        // FEED_AVATAR.
                        newSystemFeedFragment = new SystemFeedFragment();
                        Bundle chatArgs = new Bundle();
                        chatArgs.putString(
                                "FEED_AVATAR", msgItem.getImage());
                        newSystemFeedFragment.setArguments(chatArgs);
                        if (mContext instanceof StationMainActivity) {
                            ((StationMainActivity) mContext)
                                    .switchMenuContent(lastFragment, newSystemFeedFragment);
                            lastFragment = newSystemFeedFragment;
                        }
                        break;

                    case MenuMsg.COMMENT:

                        // The comment fragment is built without arguments.
                        newCommentFragment =new RecentCommentFragment();
                        if (mContext instanceof StationMainActivity) {
                            ((StationMainActivity) mContext)
                                    .switchMenuContent(lastFragment,newCommentFragment);
                            lastFragment = newCommentFragment;
                        }
                        break;
                }
                // Hidden directly for immediate feedback. Since the item's badge is now 0, later
                // binds keep it hidden too.
                finalHolder.badge.setVisibility(View.INVISIBLE);
            }

        });
        return convertView;
    }

    /**
     * Caches the four avatar and star pairs plus the label and badge of station_menu_item_layout1.
     */
    private final class ViewHolder1 {

        public ImageView avatar1;
        public ImageView star1;
        public ImageView avatar2;
        public ImageView star2;
        public ImageView avatar3;
        public ImageView star3;
        public ImageView avatar4;
        public ImageView star4;
        public TextView content;
        public TextView badge;
    }

    /**
     * Binds a friend or visitor message into a four-avatar row, filling up to four slots from the
     * extra's acquaintance list. It sets the badge and label, and installs the click listener for
     * the followers or visitors screen.
     */
    private View getViewByType1(View convertView, final MenuMsg msgItem,
            ViewGroup parent) {

        ViewHolder1 holder = null;
        // A recycled layout2 row fails this test and is replaced by a freshly inflated layout1
        // view.
        if ((convertView != null) && (convertView.getTag() instanceof ViewHolder1)) {
            holder = (ViewHolder1) convertView.getTag();
        }
        else {
            holder = new ViewHolder1();

            convertView = inflater.inflate(R.layout.station_menu_item_layout1,
                    parent, false);
            holder.avatar1 = (ImageView) convertView
                    .findViewById(R.id.acquaintance_img1);
            holder.star1 = (ImageView) convertView.findViewById(R.id.acquaintance_star1);
            holder.avatar2 = (ImageView) convertView
                    .findViewById(R.id.acquaintance_img2);
            holder.star2 = (ImageView) convertView.findViewById(R.id.acquaintance_star2);
            holder.avatar3 = (ImageView) convertView
                    .findViewById(R.id.acquaintance_img3);
            holder.star3 = (ImageView) convertView.findViewById(R.id.acquaintance_star3);
            holder.avatar4 = (ImageView) convertView
                    .findViewById(R.id.acquaintance_img4);
            holder.star4 = (ImageView) convertView.findViewById(R.id.acquaintance_star4);
            holder.content = (TextView) convertView.findViewById(R.id.acquaintance_text);
            holder.badge = (TextView) convertView.findViewById(R.id.acquaintance_badge);
            convertView.setTag(holder);
        }

        if (msgItem.getExtra() != null) {
            // The extra must be a MenuMsgExtra_FriendVisitor, or this cast throws a
            // ClassCastException.
            MenuMsgExtra_FriendVisitor extra = (MenuMsgExtra_FriendVisitor) msgItem
                    .getExtra();
            List<AcquaintanceEntity> extraList = extra.getExtraList();
            // Only the first four entries are shown. Example: a list of 2 fills slots 1 and 2, and
            // the loop below blanks slots 3 and 4.
            if (extraList.size() > 0) {
                setAcquaintancePhoto(holder.avatar1, holder.star1, extraList.get(0));
            }
            if (extraList.size() > 1) {
                setAcquaintancePhoto(holder.avatar2,holder.star2, extraList.get(1));
            }
            if (extraList.size() > 2) {
                setAcquaintancePhoto(holder.avatar3, holder.star3,extraList.get(2));
            }
            if (extraList.size() > 3) {
                setAcquaintancePhoto(holder.avatar4, holder.star4, extraList.get(3));
            }
            // Slots beyond the list are emptied, as a recycled row still holds its former users.
            ImageView[] avatars = { holder.avatar1, holder.avatar2, holder.avatar3, holder.avatar4 };
            // Index-aligned with avatars, so slot i's star hides together with its avatar.
            ImageView[] stars = { holder.star1, holder.star2, holder.star3, holder.star4 };
            // Starts at the list size, so with four or more entries the body never runs.
            for (int i = extraList.size(); i < avatars.length; i++) {
                // A null URI makes the loader show optionsRound's empty-URI image,
                // default_avatar_icon, in place of the old photo.
                imageLoader.displayImage(null, avatars[i], optionsRound);
                avatars[i].setOnClickListener(null);
                stars[i].setVisibility(View.GONE);
            }
        }
        if (msgItem.getBadge() > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(String.valueOf(msgItem.getBadge()));
        }
        else {
            // GONE here frees the badge's space, unlike INVISIBLE in the single-avatar row.
            holder.badge.setVisibility(View.GONE);
        }
        final ViewHolder1 finalHolder = holder;
        // Types other than FRIEND and VISITOR get no label or listener here, but getView routes
        // only those two to this method.
        switch (msgItem.getInt_type()) {
            case MenuMsg.FRIEND:
                holder.content.setText(mContext.getResources().getString(R.string.followers));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Here the badge is cleared only under a StationMainActivity, whereas the
                        // single-avatar rows clear it before the context check.
                        if (mContext instanceof StationMainActivity) {
                            if (msgItem.getBadge() > 0) {
                                StationMenuFragment.NEWSCOUNT -= msgItem.getBadge();
                                msgItem.setBadge(0);
                                updateNewsBadges();
                            }
                            // The NoMissFragment is told to list followers through the FOLLOW_TYPE
                            // argument.
                            newNoMissFragment = new NoMissFragment();
                            Bundle args = new Bundle();
                            args.putString(NoMissHttpUtils.FOLLOW_TYPE,
                                    NoMissHttpUtils.FOLLOWERS);
                            newNoMissFragment.setArguments(args);
                            ((StationMainActivity) mContext)
                                    .switchMenuContent(
                                            lastFragment,
                                            newNoMissFragment
                                    );
                            lastFragment = newNoMissFragment;
                            // The same badge hiding as in the single-avatar row, done directly on
                            // the cached view.
                            finalHolder.badge.setVisibility(View.GONE);
                        }
                    }
                });
                break;
            case MenuMsg.VISITOR:

                // The visitors row opens a VisitorsUserFragment built without arguments.
                holder.content.setText(mContext.getResources().getString(R.string.seenme));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mContext instanceof StationMainActivity) {
                            if (msgItem.getBadge() > 0) {
                                StationMenuFragment.NEWSCOUNT -= msgItem.getBadge();
                                msgItem.setBadge(0);
                                updateNewsBadges();
                            }
                            newVisitorsFragment = new VisitorsUserFragment();
                            ((StationMainActivity) mContext)
                                    .switchMenuContent(
                                            lastFragment,
                                            newVisitorsFragment
                                    );
                            lastFragment = newVisitorsFragment;
                            finalHolder.badge.setVisibility(View.GONE);
                        }
                    }
                });
                break;
        }

        return convertView;
    }

    /**
     * Loads one acquaintance's thumbnail into a slot, sets or hides its star icon, and makes the
     * avatar open that user's profile.
     */
    private void setAcquaintancePhoto(ImageView avatar, ImageView star, final AcquaintanceEntity extra) {
        ImageLoader.getInstance().displayImage(extra.getThumb(), avatar,
                optionsRound);
        if (extra.isIs_star()) {
            // Only the exact string "male" picks the male star; any other value, including other
            // letter case, picks the female star.
            if (extra.getSex().equals("male")) {
                star.setBackgroundResource(R.drawable.star_male_icon);
            }
            else {
                star.setBackgroundResource(R.drawable.star_female_icon);
            }
            star.setVisibility(View.VISIBLE);
        }
        else {
            star.setVisibility(View.GONE);
        }
        // Setting a new listener replaces the one from the slot's previous user, so a recycled
        // slot opens the right profile.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof StationMainActivity) {
                    StationMainActivity.sm.showContent();
                    BaseFragment fragment = ((StationMainActivity) mContext)
                            .getCurrentFragment();
                    ((StationMainActivity) mContext)
                            .showNewContent(fragment, new StationMyInfo(
                                    extra.getId(), fragment, true));
                    UmengUtils.onEvent(mContext,
                            UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
                }
            }
        });
    }

    /**
     * Dispatches by message type to the layout builder for that type and returns whatever view it
     * produces.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logcat.i(tag, "create view : " + position);
        // A position at or past the count returns convertView unchanged, which may be null.
        if (position < getCount()) {
            final MenuMsg msgItem = msgList.get(position);

            // FRIEND and VISITOR share the four-avatar layout; CHAT, SYSTEM and COMMENT share the
            // single-avatar layout.
            switch (msgItem.getInt_type()) {
                case MenuMsg.FRIEND:
                    convertView = getViewByType1(convertView, msgItem, parent);
                    break;
                case MenuMsg.VISITOR:
                    convertView = getViewByType1(convertView, msgItem, parent);

                    break;
                case MenuMsg.CHAT:
                    convertView = getViewByType2(convertView, msgItem, parent);

                    break;
                case MenuMsg.SYSTEM:
                    convertView = getViewByType2(convertView, msgItem, parent);

                    break;
                case MenuMsg.COMMENT:
                    convertView = getViewByType2(convertView, msgItem, parent);

                    break;
                // An unknown type is only logged, so the passed convertView, possibly null or
                // holding another item's content, is returned as is.
                default:
                    Logcat.i(tag, "怎么会出现在这里！！！！");
                    break;
            }
        }

        // This only logs; the null still goes back to the ListView.
        if (convertView == null) {
            Logcat.i(tag, "convertView is null!!!" + position);
        }
        return convertView;
    }

    /**
     * Mirrors NEWSCOUNT into the static badge views of other screens. A positive count is written
     * as text and shown, while zero or less hides them.
     */
    private void updateNewsBadges() {
        if (StationMenuFragment.NEWSCOUNT > 0) {
            // The Fresh and AllCity badges are updated only when the Fresh badge exists and is
            // already visible; the encounter badge is handled on its own.
            if (FreshFragment.newsBadge != null &&
                    FreshFragment.newsBadge.getVisibility() == View.VISIBLE) {
                // Example: NEWSCOUNT 4 writes "4" into each badge it updates.
                FreshFragment.newsBadge
                        .setText("" + StationMenuFragment.NEWSCOUNT);
                FreshFragment.newsBadge.setVisibility(View.VISIBLE);
                AllCityFragment.newsBadge
                        .setText("" + StationMenuFragment.NEWSCOUNT);
                AllCityFragment.newsBadge.setVisibility(View.VISIBLE);
            }
            if (EncounterFragment.news_badge_en != null) {
                EncounterFragment.news_badge_en.setText("" +
                        StationMenuFragment.NEWSCOUNT);
                EncounterFragment.news_badge_en.setVisibility(View.VISIBLE);
            }
        }
        else {
            // At zero or below the badges are hidden with GONE whatever their state was.
            if (FreshFragment.newsBadge != null) {
                FreshFragment.newsBadge.setVisibility(View.GONE);
                AllCityFragment.newsBadge.setVisibility(View.GONE);
            }
            if (EncounterFragment.news_badge_en != null) {
                EncounterFragment.news_badge_en.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the fragment most recently switched to by a row tap, or null before any tap.
     */
    public BaseFragment getLastFragment() {
        return lastFragment;
    }

    /**
     * 切换至StationMyInfo界面
     */
    private void switchToMyInfo(int userId) {
        // Unlike the avatar listeners, this path uses switchContent and the two-argument
        // StationMyInfo constructor.
        if (mContext instanceof StationMainActivity) {
            StationMainActivity stationActivity =
                    (StationMainActivity) mContext;
            BaseFragment fragment = stationActivity.getCurrentFragment();
            StationMyInfo stationMyInfo = new StationMyInfo(userId, fragment);
            stationActivity.switchContent(fragment, stationMyInfo);
            UmengUtils.onEvent(mContext,
                    UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
        }
    }

    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that builds the
     * adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Switches to the profile of targetUserId, then resets the id to -1. Messages with
                // any other what value are ignored.
                case 0x3c4:
                    switchToMyInfo(targetUserId);
                    targetUserId = -1;
                    break;
            }
        }

    };
}
