/*
 * Static helpers with no state of their own apart from one preferences file. They cover request
 * signing over MD5Transfer, and chat text whose face codes become HTML img tags:
 * addFaceInChatString and its one-line menu form share findFaceAt and faceImage, and
 * getImageGetter resolves the tags they write. The rest converts units, loads and saves images,
 * handles keyboard and layout, merges pages of a ChatDetail and keeps the push bind flag.
 */
package com.miribex.station.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.StationApplication;
import com.miribex.station.bean.message.ChatDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Utils
{
	private static final String TAG = "Utils";

	/**
	 * The preferences file holds only KEY_HAS_BIND; renaming either makes a stored flag read as
	 * false.
	 */
	private static final String BIND_PREF_NAME = "baidu_push_preference";
	private static final String KEY_HAS_BIND = "has_bind";

	/** 帖子类型：0、1 图文，3、4、8 其它可显示的类型 **/
	private static final int[] VALID_POST_TYPES = { 0, 1, 3, 4, 8 };

	/** 表态的文字说明 **/
	private static final String COMMENT_ATTITUDE_TEXT = "reacted to your post";

	/**
	 * True for null, "" and the text "null" (how a JSON null often arrives).
	 */
	public static boolean isEmpty(String str)
	{
		// The literal "null" counts as empty, so a real value spelled null is treated as missing
		// too.
		return str == null || str.length() == 0 || "null".equals(str);
	}

	/**
	 * Current time in seconds, the unit of the token expiry and of the signed timestamp.
	 */
	public static long getTimestamp()
	{
		// Integer division truncates: 1999 ms gives 1, not 2.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Appends the signing fields to url, which already ends in "?". The signed text is the non-null
	 * params plus timestamp, sorted by key, joined as key=value with "&" (not URL-encoded), followed
	 * by the client key. For example params {token=t} at timestamp 100 sign
	 * "timestamp=100&token=t" + key, and the result is url + "timestamp=100&sign=" + md5.
	 */
	public static String getSign(String url, Map<String, String> params)
	{
		// Taken once, so the signed text and the URL carry the same timestamp.
		String ts = String.valueOf(getTimestamp());
		List<String[]> pairs = new ArrayList<String[]>();
		if (params != null)
		{
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				// Null values are left out of the signed text, so a key with a null value is
				// signed as if absent.
				if (entry.getValue() != null)
				{
					pairs.add(new String[] { entry.getKey(), entry.getValue() });
				}
			}
		}
		pairs.add(new String[] { "timestamp", ts });
		Collections.sort(pairs, new Comparator<String[]>()
		{
			@Override
			public int compare(String[] lhs, String[] rhs)
			{
				// String.compareTo orders by UTF-16 code units, so uppercase keys sort before
				// lowercase ones, e.g. "Zone" before "age".
				return lhs[0].compareTo(rhs[0]);
			}
		});
		StringBuilder joined = new StringBuilder();
		for (String[] pair : pairs)
		{
			if (joined.length() > 0)
			{
				joined.append('&');
			}
			joined.append(pair[0]).append('=').append(pair[1]);
		}
		String sign = MD5Transfer.MD5(joined.toString() + GlobalData.HTTP_CLIENT_KEY);
		// Only timestamp and sign are appended; the params themselves are not added to the URL
		// here.
		return url + "timestamp=" + ts + "&sign=" + sign;
	}

	/**
	 * Fills StationApplication's version name and code (from the package), the Android release and
	 * the device id. A device id the system refuses to give (Android 10 and later) stays null.
	 */
	public static void initSystemInfo()
	{
		StationApplication app = StationApplication.getInstance();
		try
		{
			// On failure the version fields keep their previous values and the rest still runs.
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			StationApplication.SOFTWARE_VERSION = info.versionName;
			StationApplication.SOFTWARE_CODE = info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logcat.e(TAG, "package not found: " + e.getMessage());
		}
		StationApplication.systemVersion = Build.VERSION.RELEASE;
		try
		{
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws SecurityException without the phone-state permission; the catch
			// leaves imei as it was and only logs.
			StationApplication.imei = tm.getDeviceId();
		}
		catch (SecurityException e)
		{
			Logcat.e(TAG, "device id not available: " + e.getMessage());
		}
	}

	public static int dip2px(Context context, float dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for positive input: density 1.5
		// and 3 dp give 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue)
	{
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Same rounding with scaledDensity, which also follows the user's font size setting.
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Image options showing defaultRes while loading, for an empty URI and on failure; isCircle
	 * crops the loaded picture to a circle (avatars).
	 */
	public static DisplayImageOptions setCircleStyle(boolean isCircle, int defaultRes)
	{
		// IN_SAMPLE_INT subsamples by a whole-number factor while decoding, and RGB_565 stores two
		// bytes per pixel with no alpha channel.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showStubImage(defaultRes)
				.showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565);
		if (isCircle)
		{
			builder.displayer(new CircularBitmapDisplayer());
		}
		return builder.build();
	}

	/**
	 * Resolves the img sources written by addFaceInChatString (drawable ids) to drawables of
	 * width x height pixels.
	 */
	public static Html.ImageGetter getImageGetter(final Context context, final int width, final int height)
	{
		return new Html.ImageGetter()
		{
			@Override
			public Drawable getDrawable(String source)
			{
				// source must be a decimal resource id as faceImage writes it; any other text
				// throws NumberFormatException.
				Drawable drawable = context.getResources().getDrawable(Integer.parseInt(source));
				drawable.setBounds(0, 0, width, height);
				return drawable;
			}
		};
	}

	/**
	 * Turns chat text into HTML for Html.fromHtml: every face code of faceIndexArray becomes an img
	 * of the face drawable at the same index of GlobalData.FACEIDS, the rest is HTML-escaped and
	 * line breaks become br. For example "a<b" followed by face_index_array[0] gives
	 * "a&lt;b" followed by an img tag whose src is the id of R.drawable.face_001.
	 */
	public static String addFaceInChatString(String content, String[] faceIndexArray)
	{
		StringBuilder html = new StringBuilder();
		int start = 0;
		int i = 0;
		// start marks where the pending plain text began; that text is escaped and written only
		// when a face is found or at the end.
		while (i < content.length())
		{
			int face = findFaceAt(content, i, faceIndexArray);
			if (face >= 0)
			{
				html.append(toHtmlText(content.substring(start, i)));
				html.append(faceImage(face));
				// Trace with codes {"a", "ab"} and content "xab": at i = 1 the longer code wins,
				// "x" is escaped and written, the face img follows, and i and start both jump to
				// 3.
				i += faceIndexArray[face].length();
				start = i;
			}
			else
			{
				i++;
			}
		}
		html.append(toHtmlText(content.substring(start)));
		return html.toString();
	}

	/**
	 * The one-line form of addFaceInChatString for the side menu: when the text with faces (each
	 * faceSize pixels wide, text measured at textSize pixels) is wider than maxWidth, it is cut and
	 * ends in "...". Line breaks become spaces. A width not known yet (0 or less) cuts nothing.
	 */
	public static String addFaceInChatStringForLeftMenu(String content, String[] faceIndexArray, int maxWidth,
			int faceSize, int textSize)
	{
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		List<String> parts = new ArrayList<String>();
		List<Float> widths = new ArrayList<Float>();
		float total = 0;
		int i = 0;
		while (i < content.length())
		{
			int face = findFaceAt(content, i, faceIndexArray);
			if (face >= 0)
			{
				parts.add(faceImage(face));
				widths.add((float) faceSize);
				total += faceSize;
				i += faceIndexArray[face].length();
			}
			else
			{
				// Steps by code point so a character outside the BMP, such as an emoji, is never
				// split between its two chars.
				int end = i + Character.charCount(content.codePointAt(i));
				String text = content.substring(i, end);
				// Each of "\r" and "\n" becomes one space, so "\r\n" becomes two.
				if ("\n".equals(text) || "\r".equals(text))
				{
					text = " ";
				}
				float width = paint.measureText(text);
				parts.add(TextUtils.htmlEncode(text));
				widths.add(width);
				total += width;
				i = end;
			}
		}
		StringBuilder html = new StringBuilder();
		// Nothing is cut when the total fits; otherwise room is kept for the ellipsis and parts
		// are taken while they fit.
		if (maxWidth <= 0 || total <= maxWidth)
		{
			for (String part : parts)
			{
				html.append(part);
			}
		}
		else
		{
			String ellipsis = "...";
			float available = maxWidth - paint.measureText(ellipsis);
			float used = 0;
			// Stops at the first part that does not fit, even if a later one would: maxWidth 100,
			// ellipsis 12 and widths 40, 40, 30 (total 110) give available 88, keep the first two
			// (80) and add "...".
			for (int k = 0; k < parts.size() && used + widths.get(k) <= available; k++)
			{
				html.append(parts.get(k));
				used += widths.get(k);
			}
			html.append(ellipsis);
		}
		return html.toString();
	}

	/**
	 * Index of the longest face code of faceIndexArray that starts at position, or -1.
	 */
	private static int findFaceAt(String content, int position, String[] faceIndexArray)
	{
		int found = -1;
		for (int k = 0; k < faceIndexArray.length; k++)
		{
			String code = faceIndexArray[k];
			// Empty codes are skipped, else one would match at every position and the caller would
			// advance by 0 forever. Among equal lengths the earlier index is kept, since the test
			// is strictly greater.
			if (code.length() > 0 && content.startsWith(code, position)
					&& (found < 0 || code.length() > faceIndexArray[found].length()))
			{
				found = k;
			}
		}
		return found;
	}

	private static String faceImage(int index)
	{
		return "<img src=\"" + GlobalData.FACEIDS[index] + "\"/>";
	}

	private static String toHtmlText(String text)
	{
		// "\r\n" is replaced before "\n", so a Windows line break yields one br rather than a
		// stray \r and a br; a lone "\r" is left as it is.
		return TextUtils.htmlEncode(text).replace("\r\n", "<br>").replace("\n", "<br>");
	}

	/**
	 * File path behind a picked image: the path of a file URI, else the MediaStore DATA column of
	 * the first row; null when the provider has no such row.
	 */
	public static String getUriActualPath(Context context, Uri uri)
	{
		if ("file".equals(uri.getScheme()))
		{
			return uri.getPath();
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		// A content URI is queried for the DATA column; getColumnIndexOrThrow throws if the
		// provider does not offer it, and the cursor is closed in every case.
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			if (cursor.moveToFirst())
			{
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			return null;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Decodes the image behind uri; null when it cannot be opened or decoded.
	 */
	public static Bitmap getImage(Context context, Uri uri)
	{
		InputStream in = null;
		try
		{
			in = context.getContentResolver().openInputStream(uri);
			// decodeStream returns null for data it cannot decode; only a URI that cannot be
			// opened reaches the catch.
			return BitmapFactory.decodeStream(in);
		}
		catch (FileNotFoundException e)
		{
			Logcat.e(TAG, "image not found: " + uri);
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * The upload stream of a picture: the bitmap as JPEG, or without a bitmap the local file at
	 * filePath; null when there is neither (for example filePath is an avatar URL).
	 */
	public static InputStream createBitmap(Bitmap bitmap, String filePath)
	{
		if (bitmap != null && !bitmap.isRecycled())
		{
			// A bitmap wins over filePath when both are given; it is encoded at JPEG quality 90.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return new ByteArrayInputStream(out.toByteArray());
		}
		if (!isEmpty(filePath) && new File(filePath).isFile())
		{
			try
			{
				// The caller owns the returned stream and must close it; a file stream keeps the
				// file open until then.
				return new FileInputStream(filePath);
			}
			catch (FileNotFoundException e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Writes bitmap as JPEG to dir/fileName, creating dir when needed.
	 */
	public static void savePicture(String dir, Bitmap bitmap, String fileName)
	{
		File folder = new File(dir);
		if (!folder.exists())
		{
			// The result of mkdirs is not checked; a failure shows up as the FileOutputStream
			// error below, which is only logged.
			folder.mkdirs();
		}
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(new File(folder, fileName));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		}
		catch (IOException e)
		{
			Logcat.e(TAG, "save picture failed: " + e.getMessage());
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as not
		// connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * show true focuses view and opens the soft keyboard for it, false closes the keyboard.
	 */
	public static void inputMethodToggle(Context context, View view, boolean show)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show)
		{
			// Focus comes first, since showSoftInput acts for the view that has input focus.
			view.requestFocus();
			imm.showSoftInput(view, 0);
		}
		else
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Closes the soft keyboard of the activity's focused view, if any.
	 */
	public static void hideIme(Activity activity)
	{
		View focus = activity.getCurrentFocus();
		if (focus != null)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * The view's width: its laid-out width, or before layout the width it measures to unconstrained.
	 */
	public static int getViewMeasuredWidth(View view)
	{
		if (view.getWidth() > 0)
		{
			return view.getWidth();
		}
		// UNSPECIFIED lets the view take the width its content wants, so before layout the result
		// can exceed what the parent will later allow.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredWidth();
	}

	/**
	 * Sets the list's height to the sum of its rows and dividers, so it shows every row inside a
	 * scrolling parent.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
		{
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Passing null as the convertView makes the adapter build a fresh row for measuring,
			// leaving the list's recycled rows alone.
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers lie only between rows: 3 rows of 50 px, divider 1 and no padding give 150 + 2 =
		// 152.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}

	/**
	 * Shows the tags as labels in layout, in rows that wrap at parentLength pixels. The labels use
	 * 14sp text; scale is the scaled density used to measure it.
	 */
	public static void initTag(LinearLayout layout, int parentLength, float scale, String[] tags, Context context)
	{
		layout.removeAllViews();
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = dip2px(context, 6);
		int margin = dip2px(context, 5);
		Paint paint = new Paint();
		// The measuring Paint must match what the TextView shows, 14sp times the scaled density,
		// or the wrap estimate drifts from what is drawn.
		paint.setTextSize(14 * scale);
		LinearLayout row = null;
		int rowWidth = 0;
		for (String tag : tags)
		{
			// Blank tags are skipped; a null entry in tags throws NullPointerException here.
			if (isEmpty(tag.trim()))
			{
				continue;
			}
			TextView tv = new TextView(context);
			tv.setText(tag);
			tv.setSingleLine(true);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setPadding(padding, padding / 2, padding, padding / 2);
			// Estimated width is the text plus left and right padding plus the right margin,
			// matching the padding and margins set on the view; the half margins above and below
			// do not count.
			int tagWidth = (int) paint.measureText(tag) + padding * 2 + margin;
			// A new row starts when the tag would overflow: with parentLength 300 and three tags
			// of 120, rows hold 240 and then 120. A tag wider than parentLength sits alone in its
			// row, and the next tag starts another.
			if (row == null || rowWidth + tagWidth > parentLength)
			{
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				rowWidth = 0;
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, margin / 2, margin, margin / 2);
			row.addView(tv, lp);
			rowWidth += tagWidth;
		}
	}

	/**
	 * Attitude 1 to 5 gives face1 to face5; anything else -1.
	 */
	public static int getCommentFaceRes(int attitude)
	{
		// -1 marks no face; generated resource ids are never -1, so callers can test for it.
		switch (attitude)
		{
		case 1:
			return R.drawable.face1;
		case 2:
			return R.drawable.face2;
		case 3:
			return R.drawable.face3;
		case 4:
			return R.drawable.face4;
		case 5:
			return R.drawable.face5;
		default:
			return -1;
		}
	}

	/**
	 * The words shown beside an attitude face; "" for a value that has no face.
	 */
	public static String getCommentStringRes(Context context, int attitude)
	{
		// Decides by the same test as getCommentFaceRes, so the words appear exactly when a face
		// does.
		return getCommentFaceRes(attitude) == -1 ? "" : COMMENT_ATTITUDE_TEXT;
	}

	/**
	 * Post types the lists can show: 0 and 1 (layout one), 3, 4 and 8.
	 */
	public static boolean isValidPostType(int type)
	{
		for (int valid : VALID_POST_TYPES)
		{
			if (valid == type)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows view growing from its top left corner to full size over GlobalData.DUARATION ms.
	 */
	public static void expand(View view)
	{
		view.setVisibility(View.VISIBLE);
		// Scale runs from 0 to 1 on both axes with the pivot at 0,0 of the view itself, its top
		// left corner; visibility is set first so the view is drawn during the animation.
		ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(GlobalData.DUARATION);
		view.startAnimation(animation);
	}

	/**
	 * Puts an older page (tempDetail, oldest first) before the loaded messages, keeping its order
	 * and skipping ids already loaded.
	 */
	public static void addChatDeatailAtHead(ChatDetail chatDetail, ChatDetail tempDetail)
	{
		int index = 0;
		for (int i = 0; i < tempDetail.id.size(); i++)
		{
			// contains is a linear search per id, so the merge costs loaded size times page size;
			// an id inserted earlier in this loop is seen too, so a duplicate within the page is
			// added once.
			if (!chatDetail.id.contains(tempDetail.id.get(i)))
			{
				insertChatEntry(chatDetail, index, tempDetail, i);
				// index advances only on insertion, keeping the page's order: loaded [3, 4] and
				// page [1, 2, 3] give [1, 2, 3, 4].
				index++;
			}
		}
	}

	/**
	 * Appends newer messages (tempDetail, oldest first) after the loaded ones, skipping ids already
	 * loaded (for example a message this user just sent).
	 */
	public static void addChatDeatailAtTail(ChatDetail chatDetail, ChatDetail tempDetail)
	{
		for (int i = 0; i < tempDetail.id.size(); i++)
		{
			if (!chatDetail.id.contains(tempDetail.id.get(i)))
			{
				// The id list's size is the append position: loaded [4, 5] and page [5, 6, 7] give
				// [4, 5, 6, 7].
				insertChatEntry(chatDetail, chatDetail.id.size(), tempDetail, i);
			}
		}
	}

	private static void insertChatEntry(ChatDetail to, int index, ChatDetail from, int i)
	{
		// All eight lists are parallel, the same index in each belonging to one message, so every
		// list gets the entry at the same index; dropping one line would shift the rest out of
		// step.
		to.id.add(index, from.id.get(i));
		to.userId.add(index, from.userId.get(i));
		to.contentType.add(index, from.contentType.get(i));
		to.createTime.add(index, from.createTime.get(i));
		to.createTimeStr.add(index, from.createTimeStr.get(i));
		to.content.add(index, from.content.get(i));
		to.image.add(index, from.image.get(i));
		to.userInfo.add(index, from.userInfo.get(i));
	}

	/**
	 * Whether Baidu push reported a successful bind (false until setBind(true)).
	 */
	public static boolean hasBind(Context context)
	{
		return bindPreference(context).getBoolean(KEY_HAS_BIND, false);
	}

	public static void setBind(Context context, boolean hasBind)
	{
		// commit() writes synchronously on the calling thread.
		bindPreference(context).edit().putBoolean(KEY_HAS_BIND, hasBind).commit();
	}

	private static SharedPreferences bindPreference(Context context)
	{
		return context.getSharedPreferences(BIND_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The application's meta-data value for key as text (e.g. UMENG_CHANNEL); null when absent.
	 */
	public static String getApplicationMetaData(Context context, String key)
	{
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData == null)
			{
				return null;
			}
			// Read as Object and converted with toString, since a numeric meta-data value is
			// stored as an Integer and would not come back from getString.
			Object value = info.metaData.get(key);
			return value == null ? null : value.toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logcat.e(TAG, "package not found: " + e.getMessage());
			return null;
		}
	}

	public static Uri getTempUri(String path)
	{
		// A file URI built straight from the path; the file need not exist yet.
		return Uri.fromFile(new File(path));
	}
}
