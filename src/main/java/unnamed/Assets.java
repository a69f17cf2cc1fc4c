/*
 * Holds fixed resource tables as public static arrays: image file names, tile image file names,
 * and a table of three-value entries. No loading happens here, so callers index these arrays
 * themselves. Because only the array references are final, any caller can still overwrite
 * individual elements.
 */
package unnamed;

public final class Assets {

	/**
	 * Names are kept exactly as stored, and a name's position in the array is its lookup index, so
	 * inserting or reordering entries shifts every later index.
	 */
	public static final String[] imageNames = new String[]{"jt.png", "xiz.png", "sn_w.png", "bq.png", "y_z.png", "guai.png", "zg.png", "xh.png", "mw.png", "xz_2.png", "xz.png", "yw.png", "xj.png", "sb.png", "lm.png", "c_k.png", "cyj.png", "tj.png", "lt.png", "sz.png", "j_2.png", "jiet.png", "shu_2.png", "shu_1.png", "c_z2.png", "cz_2.png", "zhangm.png", "y_z1.png", "j_t1.png", "t1.png", "daos.png", "chengd.png", "bif.png", "yaoh.png", "shib1.png", "yinh1.png", "jians.png", "shoum.png", "huom.png", "shuim.png", "cyj_z.png", "shuj.png", "hua.png", "zhuang.png", "ying.png", "ck_z.png", "long.png", "lang.png", "c_2.png", "c_1.png", "c_g.png", "c_f.png", "t6.png", "t5.png", "t3.png", "t4.png", "t7.png", "t8.png", "t2.png", "t0.png", "ln_p1.png", "g.png", "xw_p1.png", "lx_p1.png", "nf.png", "xf.png", "lf.png", "caidan1.png", "caidan2.png", "zhurentouxiang.png", "caidan5.png", "caid4.png", "caidan6.png", "datou.png", "waker.gif"};
	public static final String[] tileNames = new String[]{"t_g.png", "ye_1.png", "sn_2.png", "sn_1.png", "sd2.png", "sd.png", "leit.png", "cz2.png", "cz1.png", "c_w.png", "c_d.png"};

	/**
	 * Each inner array holds exactly three values, and every value lies in 0–10, which matches the
	 * index range of the eleven entries in tileNames.
	 */
	public static final int[][] mapTilesets = new int[][]{{8, 7, 7}, {1, 0, 1}, {3, 3, 2}, {5, 5, 4}, {1, 1, 1}, {1, 0, 0}, {10, 9, 9}, {3, 3, 2}, {3, 3, 2}, {5, 5, 4}, {3, 2, 0}, {1, 0, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {5, 5, 4}, {3, 2, 2}, {3, 2, 0}, {1, 0, 0}, {1, 1, 0}, {3, 3, 2}, {3, 3, 2}, {8, 7, 7}, {3, 2, 2}, {3, 2, 0}, {3, 3, 2}, {1, 1, 0}, {1, 1, 1}, {1, 1, 0}, {5, 5, 4}, {5, 5, 4}, {5, 5, 4}, {5, 5, 4}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {10, 9, 9}, {3, 2, 2}, {3, 3, 2}, {3, 3, 2}, {1, 0, 0}, {1, 0, 0}, {5, 5, 4}, {5, 5, 4}, {8, 7, 7}, {3, 2, 0}, {3, 3, 2}, {3, 3, 2}, {3, 2, 2}, {1, 1, 0}, {1, 1, 0}, {8, 7, 7}, {6, 0, 0}, {5, 5, 4}, {5, 5, 4}, {3, 3, 2}, {1, 1, 0}, {1, 1, 0}, {3, 2, 0}, {1, 1, 0}};
}
