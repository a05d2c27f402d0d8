/**
 * Deserializer for resource files.
 */
public final class ObjectStreamReader {

    /**
     * Supplies the stream and the offsets that rootIndex selects from.
     */
    public FileIndex table;
    /**
     * load moves from 1 through 2 or 3, then 4, to 6; with state 0 it reads nothing, and once in
     * state 2 it stops there.
     */
    public byte state = 0;

    /**
     * Top-level objects in stream order, read back through getObject.
     */
    public int objectCount;
    public Object[] objects;

    /**
     * Every object created by readObject takes the next slot here, so back-references within this
     * stream can find it; load drops the array when it finishes.
     */
    public int sharedCount;
    public Object[] sharedObjects;

    /**
     * Index into table.offsets where this reader's data starts.
     */
    public short rootIndex;

    /**
     * Next top-level slot to fill; it persists in the field, so the loop in load continues from
     * where it stopped.
     */
    public int objectIndex;
    /**
     * Cursor for getObject(-1); load resets it to 0 once loading is complete.
     */
    public int nextObject;

    /**
     * Set at the start of load and cleared at its end, so readObject and readCompactShort work
     * only while load runs.
     */
    public ResourceStream input;

    /**
     * Readers whose top-level objects take the lowest reference numbers, ahead of this reader's
     * shared pool.
     */
    public int childCount;
    public ObjectStreamReader[] children;

    /**
     * Next shared slot; it is reset in the header step, so numbering starts at 0 for each load.
     */
    public int objectCounter;

    public final void load() {
        FileIndex table = this.table;
        // The index must be loaded before its stream and offsets are read.
        table.ensureLoaded();
        ResourceStream stream = table.stream;
        // Only the first step seeks; in later states the stream is used where it stands.
        if (state == 1) {
            stream.seek(table.offsets[rootIndex]);
        }
        input = stream;

        if (state == 1) {
            // A nonzero first byte sends the reader to state 2, where load reads nothing more.
            if (input.readByte() != 0) {
                state = 2;
            } else {
                state = 3;
            }
        }

        int count = 0;
        if (state == 3) {
            // A count of compact shorts that are read and discarded before the counts that are
            // kept.
            int skip = input.readInt();
            for (int i = 0; i < skip; i++) {
                readCompactShort();
            }
            // Header order: top-level object count, then shared pool size.
            count = input.readInt();
            objectCount = count;
            objects = new Object[count];
            sharedCount = input.readInt();
            sharedObjects = new Object[sharedCount];
            objectIndex = 0;
            objectCounter = 0;
            state = 4;
        }

        if (state == 4) {
            // Each top-level object is read with its own type tag.
            while (objectIndex < count) {
                objects[objectIndex] = readObject((byte) 0, true, true);
                objectIndex++;
            }
            // Back-references resolve only during load, since the pool is released here.
            sharedObjects = null;
            nextObject = 0;
            state = 6;
        }

        // Cleared so that readers cannot touch the stream outside load.
        input = null;
    }

    /**
     * Deserialize one object from the stream.
     *
     * @param typeTag   the type tag to use if readTag is false
     * @param readTag   whether to read the type tag from the stream
     * @param topLevel  true for the top-level objects that load reads; not used by this method
     */
    public final Object readObject(byte typeTag, boolean readTag, boolean topLevel) {
        short code;
        // 0 introduces a new object, 1 stands for null, and any larger value n refers to an
        // existing object numbered n - 2.
        short ref = readCompactShort();
        Object ret;
        if (ref == 0) {
            int slot; // object number of stream
            byte type = typeTag;
            if (readTag) {
                type = input.readByte();
            }
            // The slot is taken before nested reads, so an object gets a lower number than
            // anything it contains; it is written only after construction, so a reference to it
            // from inside its own data finds null.
            slot = objectCounter++;
            // Unknown tags produce null but still use up a slot.
            switch (type) {
                case 1: {
                    boolean bool;
                    int value = input.readByte();
                    if (value != 0) {
                        bool = true;
                    } else {
                        bool = false;
                    }
                    ret = new Boolean(bool);
                    break;
                }
                case 2: {
                    ret = new Byte(input.readByte());
                    break;
                }
                case 3: {
                    int value = readCompactShort();
                    ret = new Short((short) value);
                    break;
                }
                case 5: {
                    ret = new Integer(input.readInt());
                    break;
                }
                case 20: {
                    GameBoard.readHeader(this, (short[]) (ret = new short[3]));
                    break;
                }
                case 33: {
                    // The byte count is derived from a compact count n as n * 3 + 4, e.g. n = 2
                    // reads 10 bytes.
                    int size = readCompactShort() * 3 + 4;
                    byte bytes[] = new byte[size];
                    input.readBytes(bytes, 0, size);
                    ret = bytes;
                    break;
                }
                case 35: {
                    ret = new ByteString();
                    ByteString str = (ByteString) ret;
                    int len = readCompactShort();
                    str.data = null;
                    byte bytes[] = new byte[len];
                    input.readBytes(bytes, 0, len);
                    str.data = bytes;
                    break;
                }
                case 36: {
                    ret = new ResourceEntry();
                    ResourceEntry entry = (ResourceEntry) ret;
                    // readTag is true in both reads, so the stream's tag decides the type and the
                    // passed tag goes unused.
                    entry.handler = (InputHandler) readObject((byte) 0x70, true, false);
                    entry.image = (Image2) readObject((byte) 0x25, true, false);
                    // For a font, the image's data is replaced by the font's glyph table: eight
                    // shorts per glyph, with the character code in the low byte of the eighth
                    // short.
                    if (entry.handler instanceof FontMetrics) {
                        FontMetrics metrics = (FontMetrics) entry.handler;
                        entry.image.data = metrics.glyphTable;
                        short[] data = entry.image.data;
                        int glyphCount = entry.image.data.length >> 3;
                        metrics = (FontMetrics) entry.handler;
                        // charMap[1] is the code count, so zero means the lookup has not been
                        // built yet; codes with no glyph keep -1.
                        if (metrics.charMap[1] == 0) {
                            code = (short) (data[7] & 0xFF);
                            int lastCode = (short) (data[((glyphCount - 1) << 3) + 7] & 0xFF);
                            int firstCode = code;
                            short[] lookup = metrics.charMap;
                            while (code <= lastCode) {
                                lookup[2 + (code - firstCode)] = -1;
                                code++;
                            }
                            for (int i = 0; i < glyphCount; i++) {
                                int glyphCode = (short) (data[((i << 3) + 7)] & 0xFF);
                                lookup[2 + (glyphCode - firstCode)] = (short) i;
                            }
                            // The lookup layout is first code, count, then one glyph index per
                            // code; codes 65, 66 and 68 give {65, 4, 0, 1, -1, 2}. charMap must
                            // hold at least 2 + count entries.
                            lookup[0] = (short) firstCode;
                            lookup[1] = (short) ((lastCode - firstCode) + 1);
                        }
                    }
                    break;
                }
                case 37: {
                    ret = new Image2();
                    Image2 img = (Image2) ret;
                    // The tag is not read, so this always takes the type 52 path: a compact count
                    // followed by eight compact shorts per entry.
                    img.data = (short[]) readObject((byte) 0x34, false, false);
                    img.resource = (Resource) readObject((byte) 0x15, true, false);
                    break;
                }
                case 43: {
                    ret = new StateLoader();
                    ((StateLoader) ret).load(this);
                    break;
                }
                case 51: {
                    ret = new FontMetrics();
                    FontMetrics metrics = (FontMetrics) ret;
                    // charMap is only sized here; its contents are filled in when a type 36 entry
                    // pairs these metrics with an image.
                    metrics.glyphTable = (short[]) readObject((byte) 0x34, false, false);
                    int len = input.readInt();
                    metrics.charMap = new short[len];
                    byte[] lineMetrics = new byte[3];
                    input.readBytes(lineMetrics, 0, 3);
                    metrics.lineMetrics = lineMetrics;
                    break;
                }
                case 52: {
                    int len = readCompactShort();
                    // The count is in entries of eight shorts, e.g. 3 reads 24 compact shorts.
                    ret = readShortArray(len << 3);
                    break;
                }
                case 53: {
                    ret = new SpriteObject();
                    SpriteObject spr = (SpriteObject) ret;
                    spr.load(this);
                    break;
                }
                case 68: {
                    ret = new Widget2();
                    Widget2 w = (Widget2) ret;
                    w.load(this);
                    break;
                }
                case 71: {
                    ret = new WrappedText();
                    WrappedText t = (WrappedText) ret;
                    t.load(this);
                    break;
                }
                case 76: {
                    ret = new ColorRect();
                    ColorRect r = (ColorRect) ret;
                    r.load(this);
                    break;
                }
                case 83: {
                    ret = new MediaInfo();
                    MediaInfo mi = (MediaInfo) ret;
                    String contentType;
                    // The stream stores a numeric format code, which is mapped to a MIME type; any
                    // code not listed becomes "Undefined".
                    switch (input.readInt()) {
                        case 1: {
                            contentType = "audio/midi";
                            break;
                        }
                        case 8: {
                            contentType = "audio/mpeg";
                            break;
                        }
                        case 10: {
                            contentType = "audio/amr";
                            break;
                        }
                        case 0: {
                            contentType = "audio/x-wav";
                            break;
                        }
                        case 3: {
                            contentType = "audio/vnd.qcelp";
                            break;
                        }
                        case 4: {
                            contentType = "audio/aac";
                            break;
                        }
                        case 5: {
                            contentType = "audio/x-tone-seq";
                            break;
                        }
                        case 6: {
                            contentType = "application/x-smaf";
                            break;
                        }
                        case 7: {
                            contentType = "text/x-imelody";
                            break;
                        }
                        default: {
                            contentType = "Undefined";
                        }
                    }
                    mi.track = new MediaTrack();
                    mi.track.contentType = contentType;
                    // An int length is followed by that many raw bytes of track data.
                    mi.track.data = new byte[input.readInt()];
                    input.readBytes(mi.track.data, 0, mi.track.data.length);
                    break;
                }
                case 85: {
                    ret = new Layer();
                    Layer l = (Layer) ret;
                    l.readState(this);
                    break;
                }
                case 88: {
                    ret = new CurveSprite();
                    CurveSprite cs = (CurveSprite) ret;
                    cs.load(this);
                    break;
                }
                case 89: {
                    int length = readCompactShort();
                    // Unlike type 52, the count here is the plain number of shorts.
                    ret = readShortArray(length);
                    break;
                }
                case 90: {
                    ret = new AnimatedSprite();
                    AnimatedSprite as = (AnimatedSprite) ret;
                    as.load(this);
                    break;
                }
                case 91: {
                    ret = new ImageResource();
                    ImageResource ir = (ImageResource) ret;
                    ir.load(this);
                    break;
                }
                case 96: {
                    ret = new SelectionList();
                    SelectionList sl = (SelectionList) ret;
                    sl.load(this);
                    break;
                }
                case 97: {
                    ret = new ToggleWidget();
                    ToggleWidget tw = (ToggleWidget) ret;
                    tw.load(this);
                    break;
                }
                case 98: {
                    ret = new ScrollList();
                    ScrollList sl = (ScrollList) ret;
                    sl.load(this);
                    break;
                }
                case 99: {
                    ret = new ChatInputBox();
                    ChatInputBox cib = (ChatInputBox) ret;
                    cib.load(this);
                    break;
                }
                default: {
                    ret = null;
                    break;
                }
            }
            // Stored after construction so that later references in this stream can find it.
            sharedObjects[slot] = ret;
        } else if (ref == 1) {
            ret = null;
        } else {
            // References first index the objects of the children, in order, then the shared pool.
            short idx = (short) (ref - 2);
            // E.g. children with 3 and 5 objects and ref 10: idx 8 skips 3, then 5, and resolves
            // to shared slot 0; null children are skipped without using up any numbers.
            int count = childCount;
            for (int i = 0; i < count; i++) {
                ObjectStreamReader child = children[i];
                if (child != null) {
                    if (idx < child.objectCount) {
                        return child.objects[idx];
                    }
                    idx -= child.objectCount;
                }
            }
            // A number beyond the pool yields null.
            if (idx < sharedCount) {
                ret = sharedObjects[idx];
            } else {
                ret = null;
            }
        }
        return ret;
    }

    public final short readCompactShort() {
        // Each byte's low bit says whether another byte follows; the first byte gives bits 0 to 6
        // of the result.
        int first = input.readByte();
        // E.g. a single byte 8 gives 4; bytes 5 then 2 give 2, then (2 << 6) | 2 = 130.
        short result = (short) (first >> 1);
        boolean hasMore = (first & 1) != 0;
        if (hasMore) {
            int second = input.readByte();
            // Shifting by 6 moves the second byte's bits 1 to 7 up to bits 7 to 13, so its
            // continuation bit is dropped.
            int shifted = second << 6;
            result = (short) ((shifted & 0xFFFFFF80) | (result & 0xFF & 0x7F));
            boolean hasThird = (second & 1) != 0;
            if (hasThird) {
                int third = input.readByte();
                // The third byte's bits from 1 upward land at bit 14 and above, and the cast keeps
                // only 16 bits.
                int shiftedThird = third << 13;
                result = (short) ((shiftedThird & 0xFFFFC000) | (result & 0x3FFF));
            }
        }
        return result;
    }

    /**
     * Reads length values one at a time; each value may take one to three bytes.
     */
    public final short[] readShortArray(int length) {
        short[] data = new short[length];
        for (int i = 0; i < length; i++) {
            data[i] = readCompactShort();
        }
        return data;
    }

    public final boolean isComplete() {
        // State 6 is set only at the end of the object loop in load.
        if (state == 6) {
            return true;
        }
        return false;
    }

    /**
     * Return the loaded top-level object with the given number.
     * If the requested number is -1, return the next object in sequence.
     *
     * @param objectNumber the number of the object in the stream
     */
    public final Object getObject(int objectNumber) {
        // Passing -1 walks the top-level objects in order using nextObject.
        if (objectNumber == -1) {
            objectNumber = nextObject;
            nextObject++;
        }
        return objects[objectNumber];
    }
}
