package personal.jhjeong.app.batterylite;

/**
 * The main screen in an ordinary window, used when the "transparentWindow" setting is off;
 * BatteryActivity is the same screen as a see-through popup. The manifest gives each its theme.
 */
public class BatteryActivityS extends BatteryActivity {
}
