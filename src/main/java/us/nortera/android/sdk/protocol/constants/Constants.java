/*
 * Enumerations shared by the SDK's public calls: the animation kinds, the die modes with their
 * wire byte, and the data sources that can be subscribed to.
 */
package us.nortera.android.sdk.protocol.constants;

public class Constants {

    private Constants() {
    }

    /** The animations that runStandardAnimation plays. */
    public enum LedAnimationType {
        ANIMATION_CLEAR, ANIMATION_ROLL_OK, ANIMATION_ROLL_FAILED
    }

    /** Modes of the die; index() is the byte that setMode writes. */
    public enum DieMode {
        DIE_MODE_NORMAL(0), DIE_MODE_NO_ROLL_ANIMATIONS(1);

        /**
         * The byte comes from this field, not from the ordinal, so reordering the constants does
         * not change what setMode writes.
         */
        private final int index;

        DieMode(int index) {
            this.index = index;
        }

        public int index() {
            return index;
        }
    }

    /** The data sources a die can be subscribed to. */
    public enum DataSource {
        DATA_SOURCE_ROLL, DATA_SOURCE_FACE, DATA_SOURCE_TOUCH, DATA_SOURCE_CAPACITIVE,
        DATA_SOURCE_ACCELEROMETER, DATA_SOURCE_MAGNETOMETER, DATA_SOURCE_ORIENTATION,
        DATA_SOURCE_TAP, DATA_SOURCE_TEMPERATURE, DATA_SOURCE_BATTERY, DATA_SOURCE_POWER_MODE,
        DATA_SOURCE_LED_STATE
    }
}
