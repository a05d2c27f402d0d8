/**
 * Text entry box. It edits its own zero-terminated text buffer and copies it into the owner
 * WrappedText for display. While active it moves the caret widget to the cursor position and
 * blinks it.
 */
public final class ChatInputBox extends Widget2 {

    /**
     * Changed only by an event -128 in onEvent, which sets it to whether the key equals 1. While
     * it is false, onChange neither blinks the caret nor takes a pending cursor step, and
     * moveCursor hides the caret instead of showing it.
     */
    public boolean active;
    /**
     * Time left before the caret's visibility flips, in the units onChange() receives. Every
     * cursor move resets it to 800.
     */
    public int blinkTimer;
    /**
     * Zero-terminated byte buffer that every edit works on in place, so its length is always read
     * with cstrLength rather than from the array size. load seeds it from the owner's text, and
     * commitText hands the owner a new ByteString built from it after each edit.
     */
    public ByteString text;
    // characters that may be typed into the box
    public ByteString allowedChars;
    /**
     * Amount the caret is pulled left when the line is full or the owner uses align 2. The value
     * -1 means load should take the caret's width instead.
     */
    public byte scrollOffset;
    /**
     * Compared with cstrLength of text: once the text holds this many bytes a typing key is
     * consumed but inserts nothing, while delete keys keep working. moveCursor also compares the
     * current line's length with it to decide whether to pull the caret left by scrollOffset. load
     * replaces the constructor's 255 with a compact short from the stream.
     */
    public short maxLength;
    /**
     * Picks the table used by keys 29 to 54: when set they give 65 to 90, the capitals A to Z,
     * otherwise 97 to 122, the small letters. Keys 55 to 80 give capitals either way, and
     * numericOnly overrides both tables.
     */
    public boolean upperCase;
    /**
     * When set, a typing key outside 7 to 16 is consumed with no effect, and keys 7 to 16 become
     * the digits by adding 41, so key 10 gives 51, which is '3'. Delete keys 6 and 23 are handled
     * before this check and still work.
     */
    public boolean numericOnly;
    /**
     * Byte index in text where the next character goes, and a delete removes the byte just before
     * it. Activation and deactivation both move it to the end of the text, and a freshly loaded
     * box keeps it at 0 until then. moveCursor adds any delta to it without clamping.
     */
    public int cursor;
    /**
     * Set from the key just before the character mapping, whose switches read this field instead
     * of the key parameter.
     */
    public int lastKey;
    /**
     * Displays the text and supplies the font, alignment, width and line layout that moveCursor
     * and commitText read. load reads it from the stream and dereferences it at once, so the
     * stream has to provide one, and load also makes this box its parent.
     */
    public WrappedText owner;
    /**
     * A positive value means one cursor step is pending. onChange() counts it down; a key press
     * applies the step at once and sets -1 so the step is not taken twice.
     */
    public int idleTicks;
    /**
     * Twenty entries; the constructor fills entries 7 to 19 and leaves entries 0 to 6 at zero.
     */
    public int[] lineOffsets;
    /**
     * Moved to the cursor position and blinked while active. load makes this box its parent.
     */
    public Widget3 caret;

    /**
     * Limit of 255 characters and scrollOffset -1 until load supplies the stored values.
     */
    public ChatInputBox() {
        this.lineOffsets = new int[20];
        // Starts empty, so the text that load appends from the owner becomes the whole buffer.
        this.text = new ByteString();
        this.allowedChars = new ByteString();
        this.maxLength = 255;
        this.scrollOffset = -1;
        // The literal runs from space to tilde, every printable ASCII character, so both letter
        // cases are present even though onEvent looks letters up in lower case. The 24 single
        // bytes appended after it are, in the same order, the values that keys 111 to 134 produce,
        // so each of those keys passes the allowed-character check.
        this.allowedChars.appendString(new ByteString(GameBoard.stringToBytes(" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~")).concatenate(GameBoard.newSingleByteFile((byte)(-128)).data).concatenate(GameBoard.newSingleByteFile((byte)(-93)).data).concatenate(GameBoard.newSingleByteFile((byte)(-64)).data).concatenate(GameBoard.newSingleByteFile((byte)(-62)).data).concatenate(GameBoard.newSingleByteFile((byte)(-57)).data).concatenate(GameBoard.newSingleByteFile((byte)(-56)).data).concatenate(GameBoard.newSingleByteFile((byte)(-55)).data).concatenate(GameBoard.newSingleByteFile((byte)(-54)).data).concatenate(GameBoard.newSingleByteFile((byte)(-53)).data).concatenate(GameBoard.newSingleByteFile((byte)(-50)).data).concatenate(GameBoard.newSingleByteFile((byte)(-49)).data).concatenate(GameBoard.newSingleByteFile((byte)(-44)).data).concatenate(GameBoard.newSingleByteFile((byte)(-42)).data).concatenate(GameBoard.newSingleByteFile((byte)(-32)).data).concatenate(GameBoard.newSingleByteFile((byte)(-30)).data).concatenate(GameBoard.newSingleByteFile((byte)(-25)).data).concatenate(GameBoard.newSingleByteFile((byte)(-24)).data).concatenate(GameBoard.newSingleByteFile((byte)(-23)).data).concatenate(GameBoard.newSingleByteFile((byte)(-22)).data).concatenate(GameBoard.newSingleByteFile((byte)(-21)).data).concatenate(GameBoard.newSingleByteFile((byte)(-18)).data).concatenate(GameBoard.newSingleByteFile((byte)(-17)).data).concatenate(GameBoard.newSingleByteFile((byte)(-12)).data).concatenate(GameBoard.newSingleByteFile((byte)(-10)).data));
        // Entries 7 to 19 get fixed values rising from 0 to 38, with entries 17 and 18 both set to
        // 37.
        this.lineOffsets[7] = 0;
        this.lineOffsets[8] = 1;
        this.lineOffsets[9] = 3;
        this.lineOffsets[10] = 7;
        this.lineOffsets[11] = 11;
        this.lineOffsets[12] = 15;
        this.lineOffsets[13] = 19;
        this.lineOffsets[14] = 23;
        this.lineOffsets[15] = 28;
        this.lineOffsets[16] = 32;
        this.lineOffsets[17] = 37;
        this.lineOffsets[18] = 37;
        this.lineOffsets[19] = 38;
    }

    /**
     * Handles activation through event -128 and key events -121 to -119, and passes every other
     * event, and any key outside the handled set, to the superclass. Only event -121 changes the
     * text; events -120 and -119 with a handled key reach the final return true untouched. A true
     * result means the event was consumed here.
     */
    @Override
    public final boolean onEvent(final Widget3 source, final int event, final int key) {
        // Returns true whether or not the state changed; only a real change resets idleTicks, puts
        // the cursor at the end, repositions the caret and adds or removes this box.
        if (event == -128) {
            final boolean nowActive = key == 1;
            if (nowActive != this.active) {
                this.active = nowActive;
                this.idleTicks = 0;
                // Both directions place the cursor after the last character, for example at 5 for
                // a five-byte text, whatever position it had before.
                this.cursor = GameBoard.cstrLength(this.text.data);
                // moveCursor(0) moves the caret to the new cursor position and sets its
                // visibility from the new active state.
                this.moveCursor(0);
                if (this.caret != null) {
                    this.blinkTimer = 800;
                    this.caret.setVisibility(nowActive);
                }
                if (this.active) {
                    // Activation makes this box the scene root and adds it to the scene's tick
                    // stream. Deactivation only removes it from that stream.
                    GameBoard.context.renderer.setRoot(this);
                    GameBoard.context.renderer.stream.add(this);
                }
                else {
                    this.removeFromScreen();
                }
            }
            return true;
        }
        if (event >= -121 && event <= -119) {
            // The handled keys are 6, 23, 27, 7 to 18 and 29 to 134. For example key 19 or key 28
            // is not handled and goes to the superclass, while key 134 is handled and key 135 is
            // not.
            final boolean handled = key == 27 || key == 23 || key == 6 || (key >= 7 && key <= 18) || (key > 28 && key < 135);
            int handledFlag;
            if (handled) {
                handledFlag = 1;
            }
            else {
                handledFlag = 0;
            }
            // Unhandled keys for events -121 to -119 get the superclass behaviour and its result.
            if (handledFlag == 0) {
                return super.onEvent(source, event, key);
            }
            // delete keys are only consumed while there is text to delete
            if (key != 6 && key != 23 || GameBoard.cstrLength(this.text.data) != 0) {
                // Events -120 and -119 skip this block and still return true, so with a handled
                // key they are consumed while text, cursor and idleTicks stay as they are.
                if (event == -121) {
                    // Byte to insert; for every key that reaches the mapping, one of its branches
                    // assigns it.
                    byte typed = 0;
                    switch (key) {
                        case 6:
                        case 23: {
                            // Taking a pending step first makes the delete act on the stepped
                            // position. For example, cursor 3 with a pending step moves to 4, the
                            // byte at index 3 is removed and the cursor returns to 3.
                            if (this.idleTicks > 0) {
                                this.idleTicks = -1;
                                this.moveCursor(1);
                            }
                            // Needs cursor above 0: shiftLeft(cursor - 1, 1) drops the byte before
                            // the cursor and pulls the rest left, so "abc" with cursor 2 becomes
                            // "ac" with cursor 1. The commit comes before the move because
                            // moveCursor measures the owner's text, which must already hold the
                            // shorter line. The dispatch then sends event -110 with value 0, where
                            // typing sends 1.
                            if (this.cursor > 0) {
                                this.text.shiftLeft(this.cursor - 1, 1);
                                this.commitText();
                                this.moveCursor(-1);
                                this.dispatchEvent(this, -110, 0);
                            }
                            break;
                        }
                        default: {
                            // Numeric boxes drop every key outside 7 to 16 here and return true,
                            // so the key is still consumed; a pending step is not taken in that
                            // case.
                            if (this.numericOnly && (key < 7 || key > 16)) {
                                return true;
                            }
                            // At maxLength the key is consumed but nothing is inserted and no
                            // pending step is taken. Example: with maxLength 10 and ten bytes of
                            // text, typing returns true with text, cursor and idleTicks unchanged.
                            if (GameBoard.cstrLength(this.text.data) < this.maxLength) {
                                if (this.idleTicks > 0) {
                                    this.idleTicks = -1;
                                    // The pending step is applied before inserting, so the new
                                    // byte goes in after the stepped position.
                                    this.moveCursor(1);
                                }
                                this.lastKey = key;
                                // map the key code to a character
                                charResolved: {
                                    // Numeric boxes use arithmetic only. Otherwise the
                                    // case-dependent letter table is tried first and leaves
                                    // charResolved on a match, and only keys it does not list
                                    // reach the shared table after it.
                                    if (this.numericOnly) {
                                        // Keys 7 to 16 map to 48 to 57, for example key 7 gives
                                        // 48, which is '0', and key 16 gives 57, which is '9'.
                                        typed = (byte)(48 + (this.lastKey - 7));
                                    }
                                    else {
                                        // Key 29 + n gives 65 + n here and 97 + n in the
                                        // lower-case table, so key 41 gives 77, 'M', or 109, 'm'.
                                        if (this.upperCase) {
                                            switch (this.lastKey) {
                                                case 29: {
                                                    typed = 65;
                                                    break charResolved;
                                                }
                                                case 30: {
                                                    typed = 66;
                                                    break charResolved;
                                                }
                                                case 31: {
                                                    typed = 67;
                                                    break charResolved;
                                                }
                                                case 32: {
                                                    typed = 68;
                                                    break charResolved;
                                                }
                                                case 33: {
                                                    typed = 69;
                                                    break charResolved;
                                                }
                                                case 34: {
                                                    typed = 70;
                                                    break charResolved;
                                                }
                                                case 35: {
                                                    typed = 71;
                                                    break charResolved;
                                                }
                                                case 36: {
                                                    typed = 72;
                                                    break charResolved;
                                                }
                                                case 37: {
                                                    typed = 73;
                                                    break charResolved;
                                                }
                                                case 38: {
                                                    typed = 74;
                                                    break charResolved;
                                                }
                                                case 39: {
                                                    typed = 75;
                                                    break charResolved;
                                                }
                                                case 40: {
                                                    typed = 76;
                                                    break charResolved;
                                                }
                                                case 41: {
                                                    typed = 77;
                                                    break charResolved;
                                                }
                                                case 42: {
                                                    typed = 78;
                                                    break charResolved;
                                                }
                                                case 43: {
                                                    typed = 79;
                                                    break charResolved;
                                                }
                                                case 44: {
                                                    typed = 80;
                                                    break charResolved;
                                                }
                                                case 45: {
                                                    typed = 81;
                                                    break charResolved;
                                                }
                                                case 46: {
                                                    typed = 82;
                                                    break charResolved;
                                                }
                                                case 47: {
                                                    typed = 83;
                                                    break charResolved;
                                                }
                                                case 48: {
                                                    typed = 84;
                                                    break charResolved;
                                                }
                                                case 49: {
                                                    typed = 85;
                                                    break charResolved;
                                                }
                                                case 50: {
                                                    typed = 86;
                                                    break charResolved;
                                                }
                                                case 51: {
                                                    typed = 87;
                                                    break charResolved;
                                                }
                                                case 52: {
                                                    typed = 88;
                                                    break charResolved;
                                                }
                                                case 53: {
                                                    typed = 89;
                                                    break charResolved;
                                                }
                                                case 54: {
                                                    typed = 90;
                                                    break charResolved;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                        }
                                        else {
                                            // Same key range as the capital table, shifted by 32
                                            // to the small letters.
                                            switch (this.lastKey) {
                                                case 29: {
                                                    typed = 97;
                                                    break charResolved;
                                                }
                                                case 30: {
                                                    typed = 98;
                                                    break charResolved;
                                                }
                                                case 31: {
                                                    typed = 99;
                                                    break charResolved;
                                                }
                                                case 32: {
                                                    typed = 100;
                                                    break charResolved;
                                                }
                                                case 33: {
                                                    typed = 101;
                                                    break charResolved;
                                                }
                                                case 34: {
                                                    typed = 102;
                                                    break charResolved;
                                                }
                                                case 35: {
                                                    typed = 103;
                                                    break charResolved;
                                                }
                                                case 36: {
                                                    typed = 104;
                                                    break charResolved;
                                                }
                                                case 37: {
                                                    typed = 105;
                                                    break charResolved;
                                                }
                                                case 38: {
                                                    typed = 106;
                                                    break charResolved;
                                                }
                                                case 39: {
                                                    typed = 107;
                                                    break charResolved;
                                                }
                                                case 40: {
                                                    typed = 108;
                                                    break charResolved;
                                                }
                                                case 41: {
                                                    typed = 109;
                                                    break charResolved;
                                                }
                                                case 42: {
                                                    typed = 110;
                                                    break charResolved;
                                                }
                                                case 43: {
                                                    typed = 111;
                                                    break charResolved;
                                                }
                                                case 44: {
                                                    typed = 112;
                                                    break charResolved;
                                                }
                                                case 45: {
                                                    typed = 113;
                                                    break charResolved;
                                                }
                                                case 46: {
                                                    typed = 114;
                                                    break charResolved;
                                                }
                                                case 47: {
                                                    typed = 115;
                                                    break charResolved;
                                                }
                                                case 48: {
                                                    typed = 116;
                                                    break charResolved;
                                                }
                                                case 49: {
                                                    typed = 117;
                                                    break charResolved;
                                                }
                                                case 50: {
                                                    typed = 118;
                                                    break charResolved;
                                                }
                                                case 51: {
                                                    typed = 119;
                                                    break charResolved;
                                                }
                                                case 52: {
                                                    typed = 120;
                                                    break charResolved;
                                                }
                                                case 53: {
                                                    typed = 121;
                                                    break charResolved;
                                                }
                                                case 54: {
                                                    typed = 122;
                                                    break charResolved;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                        }
                                        // Reached only when the letter table has no entry, so it
                                        // applies whatever upperCase says. Keys 7 to 16 give
                                        // digits 48 to 57, keys 17 and 18 give 42 and 35, keys 55
                                        // to 80 give capitals 65 to 90, keys 81 to 110 give space
                                        // and punctuation, and keys 111 to 134 give the extra
                                        // bytes appended to allowedChars.
                                        switch (this.lastKey) {
                                            default: {
                                                typed = 48;
                                                break;
                                            }
                                            case 7: {
                                                typed = 48;
                                                break;
                                            }
                                            case 8: {
                                                typed = 49;
                                                break;
                                            }
                                            case 9: {
                                                typed = 50;
                                                break;
                                            }
                                            case 10: {
                                                typed = 51;
                                                break;
                                            }
                                            case 11: {
                                                typed = 52;
                                                break;
                                            }
                                            case 12: {
                                                typed = 53;
                                                break;
                                            }
                                            case 13: {
                                                typed = 54;
                                                break;
                                            }
                                            case 14: {
                                                typed = 55;
                                                break;
                                            }
                                            case 15: {
                                                typed = 56;
                                                break;
                                            }
                                            case 16: {
                                                typed = 57;
                                                break;
                                            }
                                            case 17: {
                                                typed = 42;
                                                break;
                                            }
                                            case 18: {
                                                typed = 35;
                                                break;
                                            }
                                            case 95: {
                                                typed = 58;
                                                break;
                                            }
                                            case 96: {
                                                typed = 59;
                                                break;
                                            }
                                            case 97: {
                                                typed = 60;
                                                break;
                                            }
                                            case 98: {
                                                typed = 61;
                                                break;
                                            }
                                            case 99: {
                                                typed = 62;
                                                break;
                                            }
                                            case 100: {
                                                typed = 63;
                                                break;
                                            }
                                            case 101: {
                                                typed = 64;
                                                break;
                                            }
                                            case 102: {
                                                typed = 91;
                                                break;
                                            }
                                            case 103: {
                                                typed = 92;
                                                break;
                                            }
                                            case 104: {
                                                typed = 93;
                                                break;
                                            }
                                            case 105: {
                                                typed = 94;
                                                break;
                                            }
                                            case 106: {
                                                typed = 95;
                                                break;
                                            }
                                            case 107: {
                                                typed = 123;
                                                break;
                                            }
                                            case 108: {
                                                typed = 124;
                                                break;
                                            }
                                            case 109: {
                                                typed = 125;
                                                break;
                                            }
                                            case 110: {
                                                typed = 126;
                                                break;
                                            }
                                            case 55: {
                                                typed = 65;
                                                break;
                                            }
                                            case 56: {
                                                typed = 66;
                                                break;
                                            }
                                            case 57: {
                                                typed = 67;
                                                break;
                                            }
                                            case 58: {
                                                typed = 68;
                                                break;
                                            }
                                            case 59: {
                                                typed = 69;
                                                break;
                                            }
                                            case 60: {
                                                typed = 70;
                                                break;
                                            }
                                            case 61: {
                                                typed = 71;
                                                break;
                                            }
                                            case 62: {
                                                typed = 72;
                                                break;
                                            }
                                            case 63: {
                                                typed = 73;
                                                break;
                                            }
                                            case 64: {
                                                typed = 74;
                                                break;
                                            }
                                            case 65: {
                                                typed = 75;
                                                break;
                                            }
                                            case 66: {
                                                typed = 76;
                                                break;
                                            }
                                            case 67: {
                                                typed = 77;
                                                break;
                                            }
                                            case 68: {
                                                typed = 78;
                                                break;
                                            }
                                            case 69: {
                                                typed = 79;
                                                break;
                                            }
                                            case 70: {
                                                typed = 80;
                                                break;
                                            }
                                            case 71: {
                                                typed = 81;
                                                break;
                                            }
                                            case 72: {
                                                typed = 82;
                                                break;
                                            }
                                            case 73: {
                                                typed = 83;
                                                break;
                                            }
                                            case 74: {
                                                typed = 84;
                                                break;
                                            }
                                            case 75: {
                                                typed = 85;
                                                break;
                                            }
                                            case 76: {
                                                typed = 86;
                                                break;
                                            }
                                            case 77: {
                                                typed = 87;
                                                break;
                                            }
                                            case 78: {
                                                typed = 88;
                                                break;
                                            }
                                            case 79: {
                                                typed = 89;
                                                break;
                                            }
                                            case 80: {
                                                typed = 90;
                                                break;
                                            }
                                            case 81: {
                                                typed = 32;
                                                break;
                                            }
                                            case 82: {
                                                typed = 33;
                                                break;
                                            }
                                            case 83: {
                                                typed = 34;
                                                break;
                                            }
                                            case 84: {
                                                typed = 36;
                                                break;
                                            }
                                            case 85: {
                                                typed = 37;
                                                break;
                                            }
                                            case 86: {
                                                typed = 38;
                                                break;
                                            }
                                            case 87: {
                                                typed = 39;
                                                break;
                                            }
                                            case 88: {
                                                typed = 40;
                                                break;
                                            }
                                            case 89: {
                                                typed = 41;
                                                break;
                                            }
                                            case 90: {
                                                typed = 43;
                                                break;
                                            }
                                            case 91: {
                                                typed = 44;
                                                break;
                                            }
                                            case 92: {
                                                typed = 45;
                                                break;
                                            }
                                            case 93: {
                                                typed = 46;
                                                break;
                                            }
                                            case 94: {
                                                typed = 47;
                                                break;
                                            }
                                            case 111: {
                                                typed = -128;
                                                break;
                                            }
                                            case 112: {
                                                typed = -93;
                                                break;
                                            }
                                            case 113: {
                                                typed = -64;
                                                break;
                                            }
                                            case 114: {
                                                typed = -62;
                                                break;
                                            }
                                            case 115: {
                                                typed = -57;
                                                break;
                                            }
                                            case 116: {
                                                typed = -56;
                                                break;
                                            }
                                            case 117: {
                                                typed = -55;
                                                break;
                                            }
                                            case 118: {
                                                typed = -54;
                                                break;
                                            }
                                            case 119: {
                                                typed = -53;
                                                break;
                                            }
                                            case 120: {
                                                typed = -50;
                                                break;
                                            }
                                            case 121: {
                                                typed = -49;
                                                break;
                                            }
                                            case 122: {
                                                typed = -44;
                                                break;
                                            }
                                            case 123: {
                                                typed = -42;
                                                break;
                                            }
                                            case 124: {
                                                typed = -32;
                                                break;
                                            }
                                            case 125: {
                                                typed = -30;
                                                break;
                                            }
                                            case 126: {
                                                typed = -25;
                                                break;
                                            }
                                            case 127: {
                                                typed = -24;
                                                break;
                                            }
                                            case 128: {
                                                typed = -23;
                                                break;
                                            }
                                            case 129: {
                                                typed = -22;
                                                break;
                                            }
                                            case 130: {
                                                typed = -21;
                                                break;
                                            }
                                            case 131: {
                                                typed = -18;
                                                break;
                                            }
                                            case 132: {
                                                typed = -17;
                                                break;
                                            }
                                            case 133: {
                                                typed = -12;
                                                break;
                                            }
                                            case 134: {
                                                typed = -10;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // the allowed characters are looked up in lower case, the typed one is inserted as is
                                final int letterIndex = typed - 65;
                                byte lookup = typed;
                                // Only 65 to 90 are lowered, to 97 to 122: for example 81, 'Q',
                                // gives index 16 and lookup 113, 'q'. Digits and negative bytes
                                // give an index below 0, and small letters an index above 25, so
                                // they are looked up unchanged.
                                if (letterIndex >= 0) {
                                    if (letterIndex <= 25) {
                                        lookup = (byte)(97 + letterIndex);
                                    }
                                }
                                // A byte missing from allowedChars is dropped silently: nothing is
                                // inserted or committed, the cursor stays, no event -110 is sent
                                // and the key still counts as consumed. A pending step, if there
                                // was one, has already been taken by then.
                                if (this.allowedChars.indexOf(lookup, 0) != -1) {
                                    final ByteString text = this.text;
                                    final int cursor = this.cursor;
                                    final int length = GameBoard.cstrLength(text.data);
                                    // Bytes from the terminator down to the cursor move one place
                                    // right, then the new byte goes in at the cursor. Example:
                                    // "ab" with cursor 1 and typed 'x': index 3 takes the
                                    // terminator from index 2, index 2 takes 'b', index 1 gets
                                    // 'x', giving "axb". Capacity is requested first because the
                                    // terminator moves to index length + 1.
                                    if (cursor <= length) {
                                        text.ensureCapacity(length + 1);
                                        int pos = length + 1;
                                        while (true) {
                                            while (true) {
                                                if (pos <= cursor) {
                                                    text.data[cursor] = typed;
                                                    break;
                                                }
                                                text.data[pos] = text.data[pos - 1];
                                                --pos;
                                            }
                                            break;
                                        }
                                    }
                                    // Same order as for a delete: commit so the owner holds the
                                    // new text, move the cursor past the inserted byte, then
                                    // dispatch event -110 with value 1.
                                    this.commitText();
                                    this.moveCursor(1);
                                    this.dispatchEvent(this, -110, 1);
                                }
                            }
                            break;
                        }
                    }
                }
                return true;
            }
            // Reached only for delete keys 6 or 23 on an empty text, and only on the key events
            // -121 to -119. A pending step is still applied, and returning false leaves the key
            // unconsumed.
            if (this.idleTicks > 0) {
                this.idleTicks = -1;
                this.moveCursor(1);
            }
            return false;
        }
        // Events other than -128 and -121 to -119 go to the superclass unchanged.
        return super.onEvent(source, event, key);
    }

    /**
     * Only elapsed is used, and both blinkTimer and idleTicks fall by it, so they count in the
     * same units. Example: elapsed 300 on each call takes blinkTimer from 800 to 500, then 200,
     * then -100, when the caret flips and the timer goes back to a full 800, dropping the 100
     * overshoot. Nothing happens while the box is inactive.
     */
    @Override
    public final void onChange(final int now, final int elapsed) {
        if (this.active) {
            this.blinkTimer -= elapsed;
            if (this.caret != null && this.blinkTimer <= 0) {
                final boolean visible = !this.caret.visible;
                if (this.caret != null) {
                    this.blinkTimer = 800;
                    this.caret.setVisibility(visible);
                }
            }
            // A pending step fires once: after moveCursor(1) idleTicks stays at or below 0, so
            // later calls skip it. Example: idleTicks 500 with elapsed 300 drops to 200 and then
            // to -100, and only on that second call does the cursor move one place.
            if (this.idleTicks > 0) {
                this.idleTicks -= elapsed;
                if (this.idleTicks <= 0) {
                    this.moveCursor(1);
                }
            }
        }
    }

    /**
     * After the superclass fields it reads caret, owner, maxLength, upperCase, one ignored byte,
     * numericOnly and scrollOffset, in that order, and each read consumes stream bytes, so the
     * order must match the stored layout. The owner's text is appended to text, which is still
     * empty on a freshly constructed box, and the caret is reparented and positioned only after
     * owner and scrollOffset are set.
     */
    @Override
    public final void load(final ObjectStreamReader objectStreamReader) {
        super.load(objectStreamReader);
        this.caret = (Widget3) objectStreamReader.readObject((byte)67, true, false);
        this.owner = (WrappedText) objectStreamReader.readObject((byte)71, true, false);
        // The box's buffer now starts with the owner's current text, and the cursor stays at 0
        // until activation moves it to the end.
        this.text.appendString(this.owner.text);
        this.owner.setParent(this);
        // With the owner's wrapped set, trailing blanks are kept and moveCursor takes a line's end
        // from the next line's start minus one.
        this.owner.wrapped = true;
        // A compact short, then four single bytes, the second of which is read only to keep the
        // stream aligned.
        this.maxLength = objectStreamReader.readCompactShort();
        boolean upperCase = false;
        // Any non-zero byte means true; the same rule holds for numericOnly.
        if (objectStreamReader.input.readByte() != 0) {
            upperCase = true;
        }
        this.upperCase = upperCase;
        objectStreamReader.input.readByte();
        boolean numericOnly;
        if (objectStreamReader.input.readByte() != 0) {
            numericOnly = true;
        }
        else {
            numericOnly = false;
        }
        this.numericOnly = numericOnly;
        // Signed byte; a stored -1 is replaced below by the caret's width, while any other value
        // is kept. Without a caret the value, including -1, stays as read.
        this.scrollOffset = objectStreamReader.input.readByte();
        // Detaches and reattaches the same caret so that it ends up parented to this box.
        // moveCursor(0) then positions it, which needs owner to be set already.
        final Widget3 caret = this.caret;
        if (this.caret != null) {
            this.caret.setParent(null);
            this.caret = null;
        }
        this.caret = caret;
        if (this.caret != null) {
            this.caret.setParent(this);
            // Visibility follows active, which on a freshly constructed box is false, so a loaded
            // caret starts hidden until activation.
            this.caret.setVisibility(this.active);
            this.moveCursor(0);
            // A value of -1, from the stream or from the constructor default, means the caret's
            // width is used, cast to a byte.
            if (this.scrollOffset == -1) {
                // For example, a caret 4 wide gives scrollOffset 4, which moveCursor later
                // subtracts from the caret's x.
                this.scrollOffset = (byte)this.caret.width;
            }
        }
    }

    /**
     * Shifts the cursor by delta, where 0 only refreshes the position. Restarts the blink with the
     * caret shown if active. Moves the caret to the cursor's column and line. owner must not be
     * null.
     */
    public final void moveCursor(final int delta) {
        // No clamping; the location search below works with whatever value results.
        this.cursor += delta;
        final boolean active = this.active;
        // Visibility follows active, so moving the cursor of an inactive box hides its caret.
        if (this.caret != null) {
            // Every move restarts a full 800 period, so the caret does not flip right after
            // typing.
            this.blinkTimer = 800;
            this.caret.setVisibility(active);
        }
        // owner is dereferenced without a check, which is why the method needs it set.
        final WrappedText owner = this.owner;
        final int cursor = this.cursor;
        // column and line of the cursor
        short[] location;
        // Unwrapped text is a single line, so the column equals the cursor. For wrapped text, the
        // low 16 bits of each lineRanges entry hold the line's start. The search stops at the
        // first line that starts after the cursor and steps back to the line before it, so a
        // cursor past every start stays on the last line.
        if (!owner.ready) {
            location = GameBoard.newShortPair((short)cursor, (short)0);
        }
        else {
            int line = 0;
            while (line < owner.lineCount && cursor >= (owner.lineRanges[line] & 0xFFFF)) {
                ++line;
            }
            --line;
            location = GameBoard.newShortPair((short)(cursor - (owner.lineRanges[line] & 0xFFFF)), (short)line);
        }
        final short[] columnAndLine = GameBoard.copyShorts2(location);
        // Only the line index is kept here; the column is read from columnAndLine when the caret's
        // x is measured.
        final short lineIndex = columnAndLine[1];
        final ByteString text = owner.text;
        ByteString lineText;
        if (!owner.ready) {
            lineText = text;
        }
        else {
            // When wrapped is false, the high 16 bits of the entry hold the line's last
            // index instead.
            final int lineStart = owner.lineRanges[lineIndex] & 0xFFFF;
            int lineEnd;
            // Example: line starts 10 and 22 give a last index of 21, so the line's 12 bytes from
            // index 10 are taken.
            if (owner.wrapped) {
                lineEnd = (owner.lineRanges[lineIndex + 1] & 0xFFFF) - 1;
            }
            else {
                lineEnd = owner.lineRanges[lineIndex] >> 16;
            }
            lineText = new ByteString(text, lineStart, lineEnd - lineStart + 1);
        }
        // The line gets its own copy before measuring. lineWidth measures up to the copy's
        // terminator and caretX only the first column bytes, so caretX equals lineWidth when the
        // cursor is at the line's end; column 2 of "hello" measures "he".
        final ByteString lineCopy = new ByteString(lineText);
        final int lineWidth = this.owner.font.measure(lineCopy, 0, GameBoard.cstrLength(lineCopy.data), false);
        final int caretX = this.owner.font.measure(lineCopy, 0, columnAndLine[0], false);
        // lineX comes from the owner's align, its width and this line's width, and is added to the
        // caret's x below.
        final short lineX = GameBoard.computeOffset(this.owner.align, this.owner.width, (short)lineWidth);
        if (this.caret != null) {
            int x;
            // The caret is pulled left by scrollOffset in two cases: the line holds exactly
            // maxLength bytes and the caret is at or past its end, or the owner uses align 2.
            // Example: caretX 90 with scrollOffset 4 gives 86; with lineX 0 and owner width 80 the
            // caret is clamped to 80.
            if (GameBoard.cstrLength(lineCopy.data) == this.maxLength && caretX >= lineWidth) {
                x = caretX - this.scrollOffset;
            }
            else if (this.owner.align == 2) {
                x = caretX - this.scrollOffset;
            }
            else {
                x = caretX;
            }
            final Widget3 caret = this.caret;
            final int offsetX = x + lineX;
            final int maxX = this.owner.width;
            int clampedX;
            // Clamped to the owner's width so the caret never goes past its right edge.
            if (offsetX < maxX) {
                clampedX = offsetX;
            }
            else {
                clampedX = maxX;
            }
            caret.setPosition((short)clampedX, (short)(columnAndLine[1] * this.owner.font.lineHeight()));
            this.scrollToItem(this.caret, true);
        }
    }

    /**
     * Gives the owner a new array holding a copy of text, so later edits do not show until the
     * next commit. Unwrapped text widens the owner to fit. Wrapped text sizes this box to the
     * owner's width plus the caret's width.
     */
    public final void commitText() {
        final ByteString copy = new ByteString(this.text);
        this.owner.setText(copy);
        // With no caret the width is 0 and the whole box width is available.
        short caretWidth = 0;
        if (this.caret != null) {
            caretWidth = this.caret.width;
        }
        // Same owner.ready switch that moveCursor uses. layout(false) must run before the
        // comparison so that lineWidths[0] holds the new first line's width.
        if (!this.owner.ready) {
            this.owner.layout(false);
            // Width left after reserving room for the caret. For example, a box 100 wide with a
            // caret 4 wide leaves 96. A first line of 120 then sets the owner's width to 120,
            // while a line of 50 in an owner 110 wide sets it to 96.
            final short available = (short)(this.width - caretWidth);
            // When neither holds the owner keeps its width: a box 100 wide with a caret 4 wide
            // leaves 96, and a line of 50 in an owner 60 wide changes nothing. A first line of
            // exactly 96 passes the test and the width becomes 96.
            if (this.owner.lineWidths[0] >= available || this.owner.width > available) {
                final Widget3 owner = this.owner;
                final short firstLineWidth = this.owner.lineWidths[0];
                short newWidth;
                if (firstLineWidth > available) {
                    newWidth = firstLineWidth;
                }
                else {
                    newWidth = available;
                }
                owner.setSize(newWidth, this.owner.height);
                // scrollToItem is called with the owner after its resize.
                this.scrollToItem(this.owner, true);
            }
        }
        else {
            // Example: an owner 120 wide with a caret 4 wide makes this box 124 wide; the height
            // follows the owner's.
            this.setSize((short)(this.owner.width + caretWidth), this.owner.height);
        }
    }
}
