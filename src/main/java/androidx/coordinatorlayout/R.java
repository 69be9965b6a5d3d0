package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130903344;

    public static int keylines = 2130903616;

    public static int layout_anchor = 2130903628;

    public static int layout_anchorGravity = 2130903629;

    public static int layout_behavior = 2130903630;

    public static int layout_dodgeInsetEdges = 2130903675;

    public static int layout_insetEdge = 2130903684;

    public static int layout_keyline = 2130903685;

    public static int statusBarBackground = 2130903985;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 2131230806;

    public static int end = 2131230877;

    public static int left = 2131230929;

    public static int none = 2131231005;

    public static int right = 2131231050;

    public static int start = 2131231102;

    public static int top = 2131231148;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131756137;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = {2130903616, 2130903985};

    public static int CoordinatorLayout_keylines;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout_Layout = {16842931, 2130903628, 2130903629, 2130903630, 2130903675,
        2130903684, 2130903685};

    public static int CoordinatorLayout_Layout_android_layout_gravity;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    private styleable() {}
  }
}
