package ir.garlavia.persindatepicker;

public final class R {
    public static final class attr {
        public static final int displayMonthNames=2130837681;
        public static final int internalLayout=2130837734;
        public static final int internalMaxHeight=2130837735;
        public static final int internalMaxWidth=2130837736;
        public static final int internalMinHeight=2130837737;
        public static final int internalMinWidth=2130837738;
        public static final int maxYear=2130837786;
        public static final int minYear=2130837789;
        public static final int numberPickerStyle=2130837794;
        public static final int selectedDay=2130837846;
        public static final int selectedMonth=2130837847;
        public static final int selectedYear=2130837848;
        public static final int selectionDivider=2130837849;
        public static final int selectionDividerHeight=2130837850;
        public static final int selectionDividersDistance=2130837851;
        public static final int solidColor=2130837858;
        public static final int virtualButtonPressedDrawable=2130837946;
        public static final int yearRange=2130837958;
    }
    public static final class color {
        public static final int transparent=2130968746;
    }
    public static final class drawable {
        public static final int item_background_holo_dark=2131099850;
        public static final int item_background_holo_light=2131099851;
        public static final int list_focused_holo=2131099859;
        public static final int list_longpressed_holo=2131099860;
        public static final int list_pressed_holo_dark=2131099862;
        public static final int list_pressed_holo_light=2131099863;
        public static final int list_selector_background_transition_holo_dark=2131099865;
        public static final int list_selector_background_transition_holo_light=2131099866;
        public static final int list_selector_disabled_holo_dark=2131099867;
        public static final int list_selector_disabled_holo_light=2131099868;
        public static final int np_numberpicker_selection_divider=2131099904;
    }
    public static final class id {
        public static final int dayNumberPicker=2131165361;
        public static final int monthNumberPicker=2131165556;
        public static final int np__decrement=2131165580;
        public static final int np__increment=2131165581;
        public static final int np__numberpicker_input=2131165582;
        public static final int yearNumberPicker=2131165888;
    }
    public static final class layout {
        public static final int number_picker_with_selector_wheel=2131296341;
        public static final int sl_persian_date_picker=2131296373;
    }
    public static final class style {
        public static final int NPWidget=2131624113;
        public static final int NPWidget_Holo_Light_NumberPicker=2131624114;
        public static final int NPWidget_Holo_NumberPicker=2131624115;
        public static final int NPWidget_NumberPicker=2131624116;
    }
    public static final class styleable {
        public static final int[] NumberPicker={
            2130837734, 2130837735, 2130837736, 2130837737,
            2130837738, 2130837849, 2130837850, 2130837851,
            2130837858, 2130837946
        };
        public static final int NumberPicker_internalLayout=0;
        public static final int NumberPicker_internalMaxHeight=1;
        public static final int NumberPicker_internalMaxWidth=2;
        public static final int NumberPicker_internalMinHeight=3;
        public static final int NumberPicker_internalMinWidth=4;
        public static final int NumberPicker_selectionDivider=5;
        public static final int NumberPicker_selectionDividerHeight=6;
        public static final int NumberPicker_selectionDividersDistance=7;
        public static final int NumberPicker_solidColor=8;
        public static final int NumberPicker_virtualButtonPressedDrawable=9;
        public static final int[] PersianDatePicker={
            2130837681, 2130837786, 2130837789, 2130837846,
            2130837847, 2130837848, 2130837958
        };
        public static final int PersianDatePicker_displayMonthNames=0;
        public static final int PersianDatePicker_maxYear=1;
        public static final int PersianDatePicker_minYear=2;
        public static final int PersianDatePicker_selectedDay=3;
        public static final int PersianDatePicker_selectedMonth=4;
        public static final int PersianDatePicker_selectedYear=5;
        public static final int PersianDatePicker_yearRange=6;
    };
}
