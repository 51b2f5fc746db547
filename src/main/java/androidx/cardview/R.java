package androidx.cardview;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int cardBackgroundColor = 2130968710, cardCornerRadius = 2130968711,
                cardElevation = 2130968712, cardMaxElevation = 2130968714,
                cardPreventCornerOverlap = 2130968715, cardUseCompatPadding = 2130968716,
                cardViewStyle = 2130968717, contentPadding = 2130968804,
                contentPaddingBottom = 2130968805, contentPaddingLeft = 2130968806,
                contentPaddingRight = 2130968807, contentPaddingTop = 2130968808;

        private attr() {
        }
    }

    public static final class color {

        public static final int cardview_dark_background = 2131099719,
                cardview_light_background = 2131099720,
                cardview_shadow_end_color = 2131099721,
                cardview_shadow_start_color = 2131099722;

        private color() {
        }
    }

    public static final class dimen {

        public static final int cardview_compat_inset_shadow = 2131165269,
                cardview_default_elevation = 2131165270,
                cardview_default_radius = 2131165271;

        private dimen() {
        }
    }

    public static final class style {

        public static final int Base_CardView = 2131886109, CardView = 2131886331,
                CardView_Dark = 2131886332, CardView_Light = 2131886333;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] CardView = {16843071, 16843072, 2130968710, 2130968711,
                2130968712, 2130968714, 2130968715, 2130968716, 2130968804, 2130968805,
                2130968806, 2130968807, 2130968808};
        public static final int CardView_android_minHeight = 1, CardView_android_minWidth = 0,
                CardView_cardBackgroundColor = 2, CardView_cardCornerRadius = 3,
                CardView_cardElevation = 4, CardView_cardMaxElevation = 5,
                CardView_cardPreventCornerOverlap = 6, CardView_cardUseCompatPadding = 7,
                CardView_contentPadding = 8, CardView_contentPaddingBottom = 9,
                CardView_contentPaddingLeft = 10, CardView_contentPaddingRight = 11,
                CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
