/*
 * Feeds hand-made byte streams to ObjectStreamReader. The first test traces the compact short
 * encoding, and the second traces how references resolve against children's objects and the shared
 * pool.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The resource loader's stream rules: compact shorts, the object pool, back references into
 * children resources and the pool.
 */
public class LoaderTest {

    /**
     * Each int is cut to its low byte. length, blockSize and blockLimit all equal the array
     * length, so the whole buffer reads as one block.
     */
    private static ObjectStreamReader reader(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        ResourceStream in = new ResourceStream(new ByteString(GameBoard.stringToBytes("none")));
        in.stream = new ByteArrayInputStream(b);
        in.length = in.blockSize = in.blockLimit = b.length;
        ObjectStreamReader r = new ObjectStreamReader();
        r.input = in;
        return r;
    }

    @Test
    public void compactShortsTakeOneTwoOrThreeBytes() {
        // Each byte carries seven bits above a low continuation bit. For 200 the bytes are 145,
        // which continues with 72, then 2, which ends with 1×128, giving 200. For 20000 the parts
        // are 32, 28×128 and 1×16384.
        ObjectStreamReader r = reader(63 << 1, (200 & 0x7F) << 1 | 1, (200 >> 7) << 1,
                (20000 & 0x7F) << 1 | 1, ((20000 >> 7) & 0x7F) << 1 | 1, (20000 >> 14) << 1, 0xFE);
        assertEquals(63, r.readCompactShort());
        assertEquals(200, r.readCompactShort());
        assertEquals(20000, r.readCompactShort());
        // The single byte 0xFE, seven one-bits, reads back as -1.
        assertEquals(-1, r.readCompactShort());
    }

    @Test
    public void referencesReachChildrenFirstThenThePool() {
        // inline ByteString "ab", a reference to child object 0, to pool slot 0, and a null
        ObjectStreamReader r = reader(0, 35, 3 << 1, 'a', 'b', 0, 2 << 1, 3 << 1, 1 << 1);
        ObjectStreamReader child = new ObjectStreamReader();
        Object shared = new Object();
        child.objectCount = 1;
        child.objects = new Object[] {shared};
        r.childCount = 1;
        r.children = new ObjectStreamReader[] {child};
        // One pool slot gives the inline ByteString a place to land. The third read returns that
        // same instance.
        r.sharedCount = 1;
        r.sharedObjects = new Object[1];
        ByteString text = (ByteString) r.readObject((byte) 0, true, false);
        assertEquals(2, GameBoard.cstrLength(text.data));
        // In this stream, reference 2 names the child's object 0, 3 names pool slot 0, and 1 means
        // null.
        assertSame(shared, r.readObject((byte) 0, true, false));
        assertSame(text, r.readObject((byte) 0, true, false));
        assertNull(r.readObject((byte) 0, true, false));
    }
}
