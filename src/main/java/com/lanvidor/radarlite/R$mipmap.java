package com.lanvidor.radarlite;

/**
 * These are mipmap resource ids; icon is used for the about dialog and the notification.
 */
public final class R$mipmap {
	public static final int about = 2130837504;
	public static final int cfg = 2130837505;
	public static final int icon = 2130837506;
}
