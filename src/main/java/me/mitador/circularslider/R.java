package me.mitador.circularslider;

public final class R {

    public static final class attr {
        public static final int angle = 2130837551;
        public static final int border_color = 2130837575;
        public static final int border_thickness = 2130837576;
        public static final int start_angle = 2130837867;
        public static final int thumb_color = 2130837921;
        public static final int thumb_image = 2130837922;
        public static final int thumb_size = 2130837923;
    }

    public static final class id {
        public static final int circular = 2131165300;
    }

    public static final class layout {
        public static final int demo_slider = 2131296294;
    }

    public static final class string {
        public static final int app_name = 2131558441;
    }

    public static final class styleable {
        public static final int[] CircularSlider = {2130837551, 2130837575, 2130837576, 2130837867, 2130837921,
                2130837922, 2130837923};
        public static final int CircularSlider_angle = 0;
        public static final int CircularSlider_border_color = 1;
        public static final int CircularSlider_border_thickness = 2;
        public static final int CircularSlider_start_angle = 3;
        public static final int CircularSlider_thumb_color = 4;
        public static final int CircularSlider_thumb_image = 5;
        public static final int CircularSlider_thumb_size = 6;
    }
}
