/*
 * A fresh phone is started once and run to the language screen, and its lock and scene are kept
 * for every test. Each test runs wholly inside the lock, reading and writing private fields and
 * calling public methods of the scene and the objects it holds. call matches a public method by
 * name and argument count only.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of sound, volume and particles, run on the started game's own objects while the game
 * loop waits (GameBoard.lock).
 */
public class SoundRulesTest {

    static Phone phone;
    static Object lock;
    static Object scene;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        assertTrue("language screen", phone.waitFor("GameBoard.context.renderer.activeScreen.mode", 31, 10000));
        lock = phone.get("GameBoard.lock");
        scene = phone.get("GameBoard.context.renderer");
    }

    @Test
    public void aSoundIsNotStartedWhenSoundIsOff() throws Throwable {
        synchronized (lock) {
            Object channel = get(scene, "controller");
            set(scene, "musicOn", false);
            assertEquals(false, call(scene, "playSound", 2, true));
            assertEquals("nothing handed to the channel", null, get(channel, "source"));
            set(scene, "musicOn", true);
            assertEquals(true, call(scene, "playSound", 2, true));
            // With sound on, the channel's source is the very object at index 2 of soundTable.
            assertSame(((Object[]) get(scene, "soundTable"))[2], get(channel, "source"));
        }
    }

    @Test
    public void theVolumeKeysStepBy51AndClamp() throws Throwable {
        synchronized (lock) {
            Object audio = phone.get("GameBoard.context.audioManager");
            assertEquals((short) 255, get(audio, "level"));
            // Key 24 raises the level and key 25 lowers it, in steps of 51; at 255 a raise stays
            // clamped.
            call(scene, "handleKey", 24, false);
            assertEquals("clamped at 255", (short) 255, get(audio, "level"));
            call(scene, "handleKey", 25, false);
            assertEquals((short) 204, get(audio, "level"));
            // Five more steps down from 204 go to 153, 102, 51 and 0, and the fifth stays at 0.
            for (int i = 0; i < 5; i++) {
                call(scene, "handleKey", 25, false);
            }
            assertEquals("clamped at 0", (short) 0, get(audio, "level"));
            // The second argument, true, marks a release, which leaves the level alone.
            call(scene, "handleKey", 24, true);
            assertEquals("a release changes nothing", (short) 0, get(audio, "level"));
            call(scene, "handleKey", 24, false);
            assertEquals((short) 51, get(audio, "level"));
        }
    }

    @Test
    public void particlesMoveAndExpireAfterTheirLife() throws Throwable {
        synchronized (lock) {
            Object engine = get(scene, "particles");
            set(engine, "muted", false);
            call(engine, "resetVoices");
            call(engine, "resetEvents");
            // As playEffect does: 10 burst voices (group 1) at (160, 120), 231 ms delay, 750 ms life.
            call(engine, "spawnVoices", 1, 160, 120, 2, 10, 0, 72, 231);
            assertEquals(10, get(engine, "activeVoiceCount"));
            // Voice 0 is kept so that its position, and after expiry its type, can be checked.
            Object voice = ((Object[]) get(engine, "voices"))[0];
            short x = (Short) get(voice, "x"), y = (Short) get(voice, "y");
            int time = 0;
            // Ticks are 40 ms apart: the last check inside runs at 920 ms, and the loop leaves at
            // 960, before the life ends at 231 + 750 = 981 ms.
            while (time < 231 + 720) {
                assertEquals("alive at " + time + " ms", 10, get(engine, "activeVoiceCount"));
                time += 40;
                call(engine, "onChange", time, 40);
            }
            assertTrue("moved", x != (Short) get(voice, "x") || y != (Short) get(voice, "y"));
            // Three more ticks reach 1080 ms, past 981, by which time all ten voices must be gone.
            for (int i = 0; i < 3; i++) {
                time += 40;
                call(engine, "onChange", time, 40);
            }
            assertEquals("expired", 0, get(engine, "activeVoiceCount"));
            // A type of -1 marks the voice slot as free.
            assertEquals("slot freed", -1, get(voice, "type"));
        }
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static Field field(Object o, String name) throws Exception {
        // Walks up from the object's own class until a declared field with that name is found.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    static Object call(Object o, String name, Object... args) throws Throwable {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // A method handle: many Method.invoke calls would make the JDK define an accessor
                // class in the MIDlet's class loader, which refuses it.
                return MethodHandles.lookup().unreflect(m).bindTo(o).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
