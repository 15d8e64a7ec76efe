package com.lanvidor.radarlite;

/**
 * These are drawable resource ids. They must match the packaged resource table.
 */
public final class R$drawable {
	public static final int b = 2130771968;
	public static final int banner = 2130771969;
	public static final int h = 2130771970;
	public static final int ntf = 2130771971;
	public static final int t = 2130771972;
	public static final int t0 = 2130771973;
	public static final int t1 = 2130771974;
	public static final int t2 = 2130771975;
	public static final int t2l = 2130771976;
	public static final int t4 = 2130771977;
	public static final int t8 = 2130771978;
	public static final int tb = 2130771979;
	public static final int tk = 2130771980;
	public static final int tx = 2130771981;
}
