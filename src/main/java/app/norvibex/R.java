package app.norvibex;

public final class R {
    public static final class string {
        public static final int action_settings=0x7f04001d;
        public static final int app_name=0x7f040020;
        public static final int hello_world=0x7f04007e;
    }
    public static final class menu {
        public static final int menu_main=0x7f0f0002;
    }
    public static final class layout {
        public static final int activity_main=0x7f03001f;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02007c;
        public static final int line_light=0x7f02009b;
        public static final int wheel_radio_background=0x7f0200af;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0b003c;
        public static final int activity_vertical_margin=0x7f0b003d;
    }
    public static final class styleable {
        /** Attributes that can be used with a Wheel.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Wheel_numRotations app:numRotations}</code></td><td></td></tr>
           <tr><td><code>{@link #Wheel_ticks app:ticks}</code></td><td></td></tr>
           </table>
           @see #Wheel_numRotations
           @see #Wheel_ticks
         */
        public static final int[] Wheel = {
            0x7f010141, 0x7f010142
        };
        /**
          <p>This symbol is the offset where the {@link app.norvibex.R.attr#numRotations}
          attribute's value can be found in the {@link #Wheel} array.
          @attr ref app.norvibex.R.attr#numRotations
        */
        public static final int Wheel_numRotations = 1;
        /**
          <p>This symbol is the offset where the {@link app.norvibex.R.attr#ticks}
          attribute's value can be found in the {@link #Wheel} array.
          @attr ref app.norvibex.R.attr#ticks
        */
        public static final int Wheel_ticks = 0;
        /** Attributes that can be used with a WheelRadio.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #WheelRadio_bigIndicatorColor app:bigIndicatorColor}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelRadio_bigTicks app:bigTicks}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelRadio_smallIndicatorColor app:smallIndicatorColor}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelRadio_smallTicks app:smallTicks}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelRadio_valueIndicatorColor app:valueIndicatorColor}</code></td><td></td></tr>
           </table>
           @see #WheelRadio_bigIndicatorColor
           @see #WheelRadio_bigTicks
           @see #WheelRadio_smallIndicatorColor
           @see #WheelRadio_smallTicks
           @see #WheelRadio_valueIndicatorColor
         */
        public static final int[] WheelRadio = {
            0x7f010143, 0x7f010144, 0x7f010145, 0x7f010146, 
            0x7f010147
        };
        /**
          <p>This symbol is the offset where the {@link app.norvibex.R.attr#bigIndicatorColor}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr ref app.norvibex.R.attr#bigIndicatorColor
        */
        public static final int WheelRadio_bigIndicatorColor = 3;
        /**
          <p>This symbol is the offset where the {@link app.norvibex.R.attr#bigTicks}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr ref app.norvibex.R.attr#bigTicks
        */
        public static final int WheelRadio_bigTicks = 1;
        /**
          <p>This symbol is the offset where the {@link app.norvibex.R.attr#smallIndicatorColor}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr ref app.norvibex.R.attr#smallIndicatorColor
        */
        public static final int WheelRadio_smallIndicatorColor = 4;
        /**
          <p>This symbol is the offset where the {@link app.norvibex.R.attr#smallTicks}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr ref app.norvibex.R.attr#smallTicks
        */
        public static final int WheelRadio_smallTicks = 0;
        /**
          <p>This symbol is the offset where the {@link app.norvibex.R.attr#valueIndicatorColor}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr ref app.norvibex.R.attr#valueIndicatorColor
        */
        public static final int WheelRadio_valueIndicatorColor = 2;
    };
    public static final class attr {
        public static final int bigIndicatorColor=0x7f010146;
        public static final int bigTicks=0x7f010144;

        public static final int numRotations=0x7f010142;
        public static final int smallIndicatorColor=0x7f010147;
        public static final int smallTicks=0x7f010143;
        public static final int ticks=0x7f010141;
        public static final int valueIndicatorColor=0x7f010145;
    }
}
