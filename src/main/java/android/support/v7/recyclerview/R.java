package android.support.v7.recyclerview;

public final class R {
	public static final class styleable {
		/**
		 * Index constants give each attribute's position in the RecyclerView array below, so each
		 * must match the order of its entries.
		 */
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_layoutManager = 1;
		public static final int RecyclerView_reverseLayout = 3;
		public static final int RecyclerView_spanCount = 2;
		public static final int RecyclerView_stackFromEnd = 4;
		public static final int[] RecyclerView = new int[]{
			16842948, 2130772295, 2130772296, 2130772297, 2130772298
		};
	}
}
