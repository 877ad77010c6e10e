/*
 * Intercepts the paste action of the text context menu and inserts the clipboard text itself,
 * while every other menu action goes to EditText. Pasted text that contains a match of the pattern
 * in onTextContextMenuItem is turned into a SpannableString by ExpressionUtil before it replaces
 * the selection. Any other text is inserted as it is.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.ClipboardManager;
import android.text.Selection;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.EditText;

import com.selvono.im.util.ExpressionUtil;
import com.selvono.utils.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextView extends EditText {

	private Context context;

	public EditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// Without focus the selection is treated as empty at offset 0, so a paste inserts at the
		// start of the text. A selection made backwards has its start after its end.
		int min = 0;
		int max = 0;
		if (isFocused()) {
			min = Math.min(getSelectionStart(), getSelectionEnd());
			max = Math.max(getSelectionStart(), getSelectionEnd());
		}
		ClipboardManager myClip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		boolean retValue = false;
		switch (id) {
		case android.R.id.paste: {
			// An empty or missing clipboard inserts nothing, but the paste is still reported as
			// handled.
			CharSequence clipText = myClip.getText();
			if ((clipText != null) && (clipText.length() > 0)) {
				// Matches k_n_d_f followed by 000 to 099 or by 100 to 107. For example, k_n_d_f012
				// and k_n_d_f105 match, but k_n_d_f108 does not.
				String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
				String messageContent = clipText.toString();
				Pattern p = Pattern.compile(zhengze);
				Matcher m = p.matcher(messageContent);
				if (m.find()) {
					try {
						SpannableString spannableString = ExpressionUtil.getExpressionString(context, messageContent, zhengze);
						Selection.setSelection(getText(), min);
						getText().replace(min, max, spannableString);
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				} else {
					Selection.setSelection(getText(), min);
					getText().replace(min, max, clipText);
				}
			}
			retValue = true;
		}
			break;
		default:
			retValue = super.onTextContextMenuItem(id);
		}
		return retValue;
	}

}
