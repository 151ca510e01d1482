package com.github.caltavik.simpledroidcolorpicker;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int gapWidth = 2130968973;
        public static final int handleStrokeColor = 2130968979;
        public static final int hue = 2130968997;
        public static final int ringWidth = 2130969368;
        public static final int saturation = 2130969372;
        public static final int value = 2130969594;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int default_handleSize = 2131165278;
        public static final int default_padding = 2131165279;
        public static final int default_touchSize = 2131165280;

        private dimen() {
        }
    }

    public static final class id {
        public static final int hue = 2131362301;
        public static final int sat = 2131362619;
        public static final int val = 2131362957;

        private id() {
        }
    }

    public static final class layout {
        public static final int hsv_color_picker = 2131558551;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131951650;

        private string() {
        }
    }

    public static final class style {
        public static final int HSVLinearColorPicker = 2132017386;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ColorPicker = {2130968979, 2130968997, 2130969372, 2130969594};
        public static final int ColorPicker_handleStrokeColor = 0;
        public static final int ColorPicker_hue = 1;
        public static final int ColorPicker_saturation = 2;
        public static final int ColorPicker_value = 3;
        public static final int[] RingColorPicker = {2130968973, 2130969368};
        public static final int RingColorPicker_gapWidth = 0;
        public static final int RingColorPicker_ringWidth = 1;

        private styleable() {
        }
    }
}
