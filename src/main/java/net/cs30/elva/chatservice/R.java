package net.cs30.elva.chatservice;

public final class R {
    public static final class attr {
        public static final int camera_id = 2130772130;
        public static final int show_fps = 2130772129;
    }

    public static final class id {
        public static final int any = 2131558427;
        public static final int back = 2131558428;
        public static final int front = 2131558429;
    }

    public static final class styleable {
        public static final int[] CameraBridgeViewBase;
        public static final int CameraBridgeViewBase_camera_id = 1;
        public static final int CameraBridgeViewBase_show_fps = 0;

        static {
            CameraBridgeViewBase = new int[]{R.attr.show_fps, R.attr.camera_id};
        }
    }
}
