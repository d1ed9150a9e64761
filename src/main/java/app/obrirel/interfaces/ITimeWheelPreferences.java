/*
 * Callback told when a dialog is shown or hidden, each time with a boolean flag.
 */
package app.obrirel.interfaces;

public interface ITimeWheelPreferences {

    void onShow(boolean b);

    void onHide(boolean b);
}
