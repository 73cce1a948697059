/*
 * Checks RoomLight's switching rules by setting its public time and sleep-hour fields and the
 * house luminance directly, then calling update(). The initializer sets sleep at 23, wake at 7,
 * time 20 and luminance 0.2, a dark, awake evening. It also records light.on at every onSwitch
 * event, so tests can check both the state and the order of switches.
 */
package yo.lib.town.house;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomLightTest {
    private final House house = new House();
    private final RoomLight light = new RoomLight(new Room(house));
    private final List<Boolean> switches = new ArrayList<>();

    {
        light.timeSleep = 23;
        light.timeWake = 7;
        light.time = 20;
        light.onSwitch.add(e -> switches.add(light.on));
        house.setLuminance(0.2f);
    }

    @Test
    public void onWhenDarkAwakeAndVisitedUntilSelected() {
        light.update();
        assertTrue(light.on);
        light.time = 1; // the sleep hours wrap midnight
        light.update();
        assertFalse(light.on);
        light.time = 20;
        house.setLuminance(0.6f);
        light.update();
        assertFalse(light.on);
        assertEquals(List.of(true, false), switches);

        // Selecting turns the light on at once, but only while the house is dark enough, as the
        // next update shows.
        light.setSelected(true);
        assertTrue(light.on);
        house.setLuminance(0.9f); // too light for the selection to count
        light.update();
        assertFalse(light.on);
    }

    @Test
    public void visitedStyleSwitchesTheLightLaterThroughTheScheduler() {
        // With this visited style, update leaves the light off and fires nothing; the switch
        // arrives only after the main looper has advanced 10000 ms.
        light.setVisitedStyle(0f, 10000);
        light.update();
        assertFalse(light.on);
        assertTrue(switches.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(switches.contains(true));
    }
}
