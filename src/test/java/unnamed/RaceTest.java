/*
 * Drives RacePhysics directly over levels loaded into a fresh Settings, without the game loop, and
 * also checks ground contact and fixed-point math. race builds the physics and installs it in the
 * static Canvas2.physics, ride sets the static Canvas2.keys and steps the physics, and letGo
 * restores both after each test so the running MIDlet gets back its own physics. Step results are
 * read as the test names call them: 1 or 2 for a finish, 3 or 5 for a crash and 4 for a restart.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

public class RaceTest {

    private RacePhysics race(byte[] level) throws Exception {
        Settings settings = new Settings();
        settings.loadLevel(level);
        RacePhysics physics = new RacePhysics(settings);
        physics.setLevel(0);
        physics.applyMode(1);
        Canvas2.physics = physics;
        return physics;
    }

    /** Steps as the game loop does, with the keys held, until the ride ends. */
    private int ride(RacePhysics physics, int keys) {
        Canvas2.keys = keys;
        // At most 2000 steps; a return of 0 means no step ended the ride.
        for (int i = 0; i < 2000; i++) {
            int result = physics.step();
            // The state is saved after every step, including the step that ends the ride, so a
            // later loadState gives back the state the ride ended in.
            physics.saveState();
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @After
    public void letGo() {
        Canvas2.keys = 0;
        Canvas2.physics = Micro.instance == null ? null : Micro.instance.physics;
    }

    @Test
    public void holdingTheDriveKeyOnFlatGroundReachesTheFinish() throws Exception {
        RacePhysics physics = race(Phone.level("flat.lvl"));
        int result = ride(physics, 1);
        assertTrue("finished: " + result, result == 1 || result == 2);
        // With the end state restored, progress is read where the ride finished; more than 60000
        // out of 65536 means the car is near the end.
        physics.loadState();
        assertTrue(physics.getProgress() > 60000);
    }

    @Test
    public void ridingIntoAWallEndsInACrash() throws Exception {
        int result = ride(race(Phone.level("the wall.lvl")), 1);
        assertTrue("crashed: " + result, result == 3 || result == 5);
    }

    @Test
    public void rollingBackPastTheLeftEndRestarts() throws Exception {
        // a slope down to the left, the start half way up it
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The level is written big-endian with DataOutputStream, in the layout Settings.loadLevel
        // reads.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(150);
        out.writeInt(95);
        out.writeInt(1000);
        out.writeInt(0);
        out.writeShort(3);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(-1);
        out.writeInt(200);
        out.writeInt(100);
        out.writeByte(-1);
        out.writeInt(1000);
        out.writeInt(100);
        // With no keys held the car only rolls, and 4 is the restart result.
        assertEquals(4, ride(race(bytes.toByteArray()), 0));
    }

    @Test
    public void progressRunsFromTheStartToTheFinish() throws Exception {
        Settings settings = new Settings();
        settings.loadLevel(Phone.level("flat.lvl"));
        assertEquals(0, settings.getProgress(settings.startX()));
        // 530 << 14 is expected to be about half way, which is 32768 within 100.
        assertEquals(32768, settings.getProgress(530 << 14), 100);
        assertEquals(65536, settings.getProgress(settings.maxX()));
    }

    @Test
    public void checkCarTellsClearTouchingAndTooDeep() throws Exception {
        Settings settings = new Settings();
        settings.loadLevel(Phone.level("flat.lvl"));
        settings.setCamera(0, 100 << 16, 0);
        BodyState wheel = new BodyState();
        wheel.posX = 50 << 16;
        int radius = RacePhysics.scaleTable[0];
        // With posY one radius plus 1000, the result is 2 (clear). Radius minus 300 gives 1
        // (touching), with hitX 0 and hitY 65536 within 10. Radius minus 3276 gives 0 (too deep).
        wheel.posY = radius + 1000;
        assertEquals(2, settings.checkCar(wheel, 0));
        wheel.posY = radius - 300;
        assertEquals(1, settings.checkCar(wheel, 0));
        assertEquals(0, settings.hitX, 10);
        assertEquals(65536, settings.hitY, 10);
        wheel.posY = radius - 3276;
        assertEquals(0, settings.checkCar(wheel, 0));
        wheel.posY = -1000;
        assertEquals("centre below the ground", 0, settings.checkCar(wheel, 2));
        wheel.posX = 200 << 16;
        wheel.posY = 1000;
        assertEquals("outside the camera's range", 2, settings.checkCar(wheel, 0));
    }

    @Test
    public void fixedMathFollowsTheRealFunctions() {
        for (int degrees = -350; degrees <= 350; degrees += 25) {
            double radians = Math.toRadians(degrees);
            // Angles are 16.16 fixed point, meaning radians times 65536, so 90 degrees is about
            // 1.5708 × 65536 ≈ 102943.
            int angle = (int) (radians * 65536);
            assertEquals(Math.sin(radians), FixedMath.sin(angle) / 65536.0, 0.001);
            assertEquals(Math.cos(radians), FixedMath.cos(angle) / 65536.0, 0.001);
            // Outside -180..180 the same direction has another angle, so only that range is
            // compared; scaling both parts by 3 leaves the direction unchanged.
            if (degrees > -180 && degrees < 180) {
                assertEquals(radians, FixedMath.angleOf(FixedMath.cos(angle) * 3, FixedMath.sin(angle) * 3) / 65536.0, 0.006);
            }
        }
        assertEquals(3 << 16, FixedMath.sqrt(9 << 16));
        // √2 × 65536 ≈ 92681.9, so 92682 is expected within 1.
        assertEquals(92682, FixedMath.sqrt(2 << 16), 1);
        assertEquals(6 << 16, FixedMath.multiply(2 << 16, 3 << 16));
        // -1.5 in 16.16 fixed point is -98304, which is -(3 << 15).
        assertEquals(-(3 << 15), FixedMath.divide(-3 << 16, 2 << 16));
    }
}
