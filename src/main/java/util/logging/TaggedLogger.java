/*
 * Logs under one tag, prefixing each message with the construction values, bracketed and
 * comma-joined. Messages are formatted in Locale.US only when arguments are passed. Only debug is
 * filtered by the lowest priority found for the tag, and warn and error always log.
 */
package util.logging;

import android.util.Log;

import app.common.LogTag;

import java.util.Locale;

public class TaggedLogger {
	
	public TaggedLogger(String tag, String... valuesToLog) {
		// if valuesToLog.length == 0, there should be no space in the prefix
		final int len = valuesToLog.length;
		final String prefix;
		if (len == 0) {
			prefix = "";
		}
		else {
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append('[');
			for (int i=0; i<len; ++i) {				
				final String nextString = valuesToLog[i];				
				// A comma is added only once something follows '[', so ("a","b") gives "[a,b] ". A
				// leading empty value adds no comma, so ("","b") gives "[b] ".
				if (stringBuilder.length() > 1) {
					stringBuilder.append(",");
				}
				stringBuilder.append(nextString);
			}
			stringBuilder.append("] ");
			prefix = stringBuilder.toString();
		}
		this.prefix = prefix;
		this.tag = tag;

		this.logger = new LogTag(tag);

		// 태그에 설정된 최저 로깅 우선순위를 찾는다.
		int prio = Log.VERBOSE;
		// If no priority is loggable, prio ends at ASSERT + 1 and isLoggable rejects every level.
		while (!Log.isLoggable(tag, prio)) {
			++prio;
			if (prio > Log.ASSERT) {
				// 우선순위를 넘었다.
				break;
			}
		}
		this.prio = prio;
	}
	
	private final String tag;
	private final LogTag logger;
	private final String prefix;
	private final int prio;

	protected String formatMessage(String fmt, Object... args) {
		// With no arguments fmt is used as-is, so a '%' in it is not interpreted.
		return prefix.concat(

				(args != null && args.length > 0)
						? String.format(Locale.US, fmt, args)
						: fmt
		);
	}
	public void debug(String fmt, Object... args) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(this.tag, formatMessage(fmt, args));
		}
	}

	public boolean isLoggable(int priority) {
		return this.prio <= priority;
	}

	public void warn(String fmt, Object... args) {
		Log.w(this.tag, formatMessage(fmt, args));
	}

	public void error(String fmt, Object... args) {
		Log.e(this.tag, formatMessage(fmt, args));
	}
}
