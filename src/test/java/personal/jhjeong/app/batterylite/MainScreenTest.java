package personal.jhjeong.app.batterylite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void launcherStartsTheMainScreenWithTheBatteryLevel() throws Exception {
		Context app = Phone.start(57, 0, 250);
		Intent launch = Phone.launcherIntent(app);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals("57", ((TextView) activity.findViewById(R.id.Left)).getText().toString());
	}
}
