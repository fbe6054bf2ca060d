package com.google.vr.widgets.common;

public final class R {

  public static final class layout {

    /** The main layout for the view. */
    public static final int ui_view_embed = 0x7f030047;
  }

  public static final class id {

    /** The inner view of the widget. */
    public static final int vrwidget_inner_view = 0x7f0d0009;

    public static final int control_layout = 0x7f0d00d0;
    /** The back button. */
    public static final int fullscreen_back_button = 0x7f0d00ce;
    /** The fullscreen toggle button. */
    public static final int fullscreen_button = 0x7f0d00d2;
    /** The info button. */
    public static final int info_button = 0x7f0d00cf;
    /** The VR mode toggle button. */
    public static final int vr_mode_button = 0x7f0d00d1;
  }

  public static final class drawable {
    public static final int quantum_ic_cardboard_white_24 = 0x7f0200f8;
    public static final int quantum_ic_close_white_24 = 0x7f0200f9;
    public static final int quantum_ic_fullscreen_white_24 = 0x7f0200fa;
    public static final int quantum_ic_info_white_24 = 0x7f0200fb;
  }

  public static final class style {

    /** Style of the control buttons. */
    public static final int ControlButton = 0x7f0900d3;
  }

  public static final class dimen {

    /** The padding for each of the control buttons. */
    public static final int button_padding = 0x7f080055;
  }
}
