/*
 * Turns text into a SpannableString in which substrings matching a caller-supplied regex are drawn
 * as images. Each matched text is looked up by reflection as a field name of R.drawable, and that
 * field's integer value is used as the drawable resource. getExpressionString compiles the pattern
 * case-insensitively and drives the recursive dealExpression, which stops at the first lookup
 * failure. txtToFace walks all matches in one loop and skips any that fail. In the txtToFace width
 * and height variants, 0 means the bitmap's own size.
 */
package com.selvono.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.selvono.utils.LogUtil;
import com.selvono.xsimple.ijomoo.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {
	
	public static void dealExpression(Context context,
			SpannableString spannableString, Pattern patten, int start)
			throws Exception {
		// Each call starts a new matcher from the beginning of the text and skips matches before
		// start. After placing one span it recurses with start set to the span's end and then
		// breaks, so each call places at most one span. Example: with matches at offsets 1 to 4
		// and 5 to 8, the first call spans 1 to 4 and recurses with start 4, which skips the first
		// match and spans 5 to 8.
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {
				continue;
			}
			// The matched text itself must be a field name of R.drawable. If it is not,
			// getDeclaredField throws and the exception passes up through every level of
			// recursion; spans already set are kept.
			Field field = R.drawable.class.getDeclaredField(key);
			int resId = Integer.parseInt(field.get(null).toString());
			// A zero resource id places no span, and the loop moves on to the next match.
			if (resId != 0) {
				Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), resId);
				Drawable drawable=null;
				try{
					// The drawable's bounds are the bitmap's own pixel size. If creating it fails,
					// the error is only logged.
					drawable = new BitmapDrawable(bitmap);
					drawable.setBounds(0, 0, bitmap.getWidth(),bitmap.getHeight());
				}catch (Exception e) {
					LogUtil.exception(e);
				}
		        ImageSpan imageSpan =  new ImageSpan(drawable);  
				
				int end = matcher.start() + key.length();
				// SPAN_INCLUSIVE_EXCLUSIVE means text inserted at the start of the span joins it,
				// while text inserted at its end does not.
				spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				if (end < spannableString.length()) {
					// 如果整个字符串还未验证完，则继续。。
					dealExpression(context, spannableString, patten, end);
				}
				break;
			}
		}
	}

	public static SpannableString getExpressionString(Context context,
			String str, String zhengze) {
		// Null input becomes an empty string, so the result is never null.
		if (null == str) {
			str = "";
		}
		SpannableString spannableString = new SpannableString(str);
		// 正则表达式比较flexible
		Pattern sinaPatten = Pattern.compile(zhengze,
				Pattern.CASE_INSENSITIVE);
		try {
			// Lookup failures are caught and logged here, and the string is returned with the
			// spans set before the failure.
			dealExpression(context, spannableString, sinaPatten, 0);
		} catch (Exception e) {
			LogUtil.w("dealExpression", "exeption", e);
		}

		return spannableString;
	}
	
	/**
	 * Width and height of 0 select the bitmap's original size in the five-argument form.
	 */
	public static SpannableString txtToFace(Context context,String messageContent, String faceStr) {
		return txtToFace(context, messageContent, faceStr, 0,0);
	}
	public static SpannableString txtToFace(Context context,SpannableString messageContent, String faceStr) {
		return txtToFace(context, messageContent, faceStr, 0,0);
	}

	/**
	 * 文字转表情的公用方法
	 * @param context
	 * @param messageContent
	 * @param faceStr	表情的正则表达式
	 * @param width	表情宽，传0表示原始宽度
	 * @param height	表情高，传0表示原始高
	 * @return
	 */
	public static SpannableString txtToFace(Context context,String messageContent, String faceStr, int width,int height) {
		// Unlike dealExpression, this loop visits each match once, in order. A failed lookup is
		// logged and skipped without stopping the remaining matches. Here the pattern is compiled
		// case-sensitively.
		if (null == messageContent) {
			messageContent = "";
		}
		Pattern p = Pattern.compile(faceStr);
		Matcher m = p.matcher(messageContent);
		SpannableString spannableString = new SpannableString(messageContent);
		while (m.find()) {

			try {
				Field field = R.drawable.class.getDeclaredField(m.group());
				int resId = Integer.parseInt(field.get(null).toString());
				Drawable d = context.getResources().getDrawable(resId);
				// These bounds and the baseline alignment are kept only when both sizes are
				// non-zero; for example, 40 by 40 draws each image in a 40-pixel square.
				d.setBounds(0, 0, width, height);
				ImageSpan span  = new ImageSpan(d,ImageSpan.ALIGN_BASELINE);

				//如果是原始大小
				if (width==0 || height==0) {
					Bitmap  bitmap = BitmapFactory.decodeResource(context.getResources(),resId);
					span  = new ImageSpan(context,bitmap);
				}
				int end = m.start() + m.group().length();
				spannableString.setSpan(span, m.start(), end,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}

		return spannableString;
	}
	
	/**
	 * 文字转表情的公用方法
	 * @param context
	 * @param messageContent
	 * @param faceStr	表情的正则表达式
	 * @param width	表情宽，传0表示原始宽度
	 * @param height	表情高，传0表示原始高
	 * @return
	 */
	public static SpannableString txtToFace(Context context,SpannableString messageContent, String faceStr, int width,int height) {
		Pattern p = Pattern.compile(faceStr);
		Matcher m = p.matcher(messageContent);
		// This overload sets spans directly on the caller's object and returns that same instance,
		// so any spans it already had stay in place.
		SpannableString spannableString = messageContent;
		while (m.find()) {

			try {
				Field field = R.drawable.class.getDeclaredField(m.group());
				int resId = Integer.parseInt(field.get(null).toString());
				Drawable d = context.getResources().getDrawable(resId);
				d.setBounds(0, 0, width, height);
				ImageSpan span  = new ImageSpan(d,ImageSpan.ALIGN_BASELINE);

				//如果是原始大小
				if (width==0 || height==0) {
					Bitmap  bitmap = BitmapFactory.decodeResource(context.getResources(),resId);
					span  = new ImageSpan(context,bitmap);
				}
				int end = m.start() + m.group().length();
				spannableString.setSpan(span, m.start(), end,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}

		return spannableString;
	}
	
	
	/*
	 * 按指定宽高显示表情
	 */
	public static void dealExpression(Context context,
			SpannableString spannableString, Pattern patten, int start,
			int width,int height) throws Exception {
		// Same recursion as the four-argument form, but the drawable's bounds are the given width
		// and height, so 0 gives an empty size here rather than the original one.
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {
				continue;
			}
			Field field = R.drawable.class.getDeclaredField(key);
			int resId = Integer.parseInt(field.get(null).toString());
			if (resId != 0) {
				Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), resId);
				Drawable drawable=null;
				try{
					drawable = new BitmapDrawable(bitmap);
					drawable.setBounds(0, 0, width,height);
				}catch (Exception e) {
					LogUtil.exception(e);
				}
				// Failures while placing the span or in deeper recursion are logged here and the
				// loop still breaks. A missing drawable field still propagates to the caller.
				try {
					ImageSpan imageSpan =  new ImageSpan(drawable);  
					
					int end = matcher.start() + key.length();
					spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					if (end < spannableString.length()) {
						// 如果整个字符串还未验证完，则继续。。
						dealExpression(context, spannableString, patten, end,width,height);
					}
				} catch (Exception exception) {
					LogUtil.exception(exception);
				}
				break;
			}
		}
	}

	public static SpannableString getExpressionString(Context context,
			String str, String zhengze,int width,int height) {
		if (null == str) {
			str = "";
		}
		SpannableString spannableString = new SpannableString(str);
		// 正则表达式比较flexible
		Pattern sinaPatten = Pattern.compile(zhengze,
				Pattern.CASE_INSENSITIVE);
		// Works like the other getExpressionString, but every image gets the requested bounds.
		try {
			dealExpression(context, spannableString, sinaPatten, 0,width,height);
		} catch (Exception e) {
			LogUtil.w("dealExpression", "exeption", e);
		}

		return spannableString;
	}
}
