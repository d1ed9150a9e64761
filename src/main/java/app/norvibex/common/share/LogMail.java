package app.norvibex.common.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.norvibex.common.utils.UserInfo;

/**
 * Hands a report to the user's mail app through ACTION_SEND, showing the sending text, or the
 * no-mail text when no app can send it.
 */
public class LogMail {

	public LogMail(Context context, String to, String text, String sending, String noMail, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		intent.putExtra(Intent.EXTRA_SUBJECT, UserInfo.appNameVersion());
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
		}
		try {
			context.startActivity(intent);
			Toast.makeText(context, sending, Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, noMail, Toast.LENGTH_LONG).show();
		}
	}
}
