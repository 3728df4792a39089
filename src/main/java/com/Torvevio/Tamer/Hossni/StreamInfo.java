/*
 * Holds four texts and an entry list for its owner. All of them start empty rather than null, and
 * the byte constructor is the only way to create one from outside this class.
 */
package com.Torvevio.Tamer.Hossni;

import java.util.ArrayList;
import java.util.List;

final class StreamInfo
{
	String primaryText;
	String secondaryText;
	String tertiaryText;
	String quaternaryText;
	List entries;
	final StreamInfoSource owner;

	private StreamInfo(StreamInfoSource o) {
		owner = o;
		primaryText = "";
		secondaryText = "";
		tertiaryText = "";
		quaternaryText = "";
		entries = new ArrayList();
	}

	StreamInfo(StreamInfoSource o, byte unused) {
		this(o);
	}
}
