// Stand-in for the NativeX ad network's ad events.
package com.nativex.monetization.enums;

public enum AdEvent {
	VIDEO_COMPLETED,
	DISMISSED
}
