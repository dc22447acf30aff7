/*
 * Implements a single-line text entry widget for phone keypads and keyboards, drawn with the MIDP
 * Graphics API. keyPressed turns each key code into a delete, an insert of pendingChar, an
 * in-place replace for multi-tap cycling or an input mode change, then calls adjustView so the
 * drawn slice text[viewStart, selectionEnd) still fits the width. paint draws exactly that slice
 * with the caret at cursor. The static layoutMode is shared by every instance and switches between
 * keypad multi-tap and direct keyboard characters. Handled keys go back to keyListener, and
 * password fields mask their text and wake a blink thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds one editable StringBuffer plus three short indices into it. paint takes substrings with
 * these indices, so they must stay ordered as viewStart <= cursor <= selectionEnd <= text length,
 * or that frame's text is skipped by the exception handler in paint.
 */
public final class MultiTapTextField extends BaseWidget {

    /**
     * Digit key whose press opened the current multi-tap window; isRepeatKey compares the next
     * press against it, and the n97 keyboard path also writes it.
     */
    private short       lastKeyCode    = 0;
    /**
     * Index into currentKeyChars of the character being cycled; isRepeatKey bumps it and
     * multiTapChar wraps it back to 0 once it passes the end of the table.
     */
    private short       repeatCount    = 0;
    /**
     * Time of the last digit press. hideCursor and the navigation keys subtract 1000 ms from it,
     * which ends the multi-tap window in isRepeatKey and lets paint drop the highlight.
     */
    private long        lastKeyTime    = 0;
    /**
     * Time of the previous press of the same key in a password field, used only to decide whether
     * to restart the blink thread.
     */
    private long        lastTypeTime   = 0;
    /**
     * 1 types lower case, 2 upper case, 3 the key's digit or second character; '#' cycles through
     * them on the keypad layout.
     */
    private short       inputMode      = 1;
    /**
     * Static, so a change made by one field affects every field. Value 1 routes '#', '*' and digit
     * keys through multi-tap and shows the mode indicator; typed characters, line feed, backspace
     * and the model checks in init and refreshLayout set 2.
     */
    private static short layoutMode    = 1;
    /**
     * Character chosen for the current key, later inserted at the caret or written over the
     * character before it.
     */
    private char        pendingChar;
    /**
     * Shift cycle state on the n97 path: 1 idle, 2 on, 3 off again; reaching 2 from 1 also latches
     * shift.
     */
    private int         shiftStage     = 1;
    /**
     * Same three-stage cycle for the alt key.
     */
    private int         altStage       = 1;
    /**
     * inputMode to restore once a one-shot shift has been used for a character.
     */
    private short       savedInputMode = 1;
    /**
     * inputMode to restore when alt leaves mode 3.
     */
    private short       savedAltMode   = 1;
    private boolean     shiftOn        = false;
    private boolean     altOn          = false;
    private boolean     shiftKeyHeld   = false;
    private boolean     altKeyHeld     = false;
    /**
     * Set only when shift goes from stage 1 to 2; while set, the alt key is ignored.
     */
    private boolean     shiftLatched   = false;
    /**
     * Caps lock for the e63 path, turned on by pressing the modifier key -50 twice in a row.
     */
    private boolean     capsLock       = false;
    /**
     * Set when caps lock is turned off, so the modifier press that turned it off does not
     * upper-case the next letter.
     */
    private boolean     capsAfterLetter = false;
    /**
     * Last key code seen on the e63 path and for every recorded negative key, compared to detect a
     * repeated modifier press.
     */
    private int         lastCharCode;
    /**
     * Full field contents. setText and setTextAndWrap replace the buffer object itself, so a
     * reference to the old buffer goes stale.
     */
    private StringBuffer text          = new StringBuffer();
    /**
     * Caret index; characters before it are drawn left of the caret.
     */
    private short       cursor         = 0;
    /**
     * Index of the first character drawn.
     */
    private short       viewStart      = 0;
    /**
     * Exclusive end of the drawn slice; every insert and delete shifts it by one, and adjustView
     * moves it to keep the slice within the width.
     */
    private short       selectionEnd   = 0;
    /**
     * When false, a password field shows the character just before the caret in clear; navigation
     * and deletes set it true, each insert clears it.
     */
    private boolean     edited         = false;
    /**
     * Created and started by the first restartBlink call, then only notified.
     */
    private Thread      blinkThread;
    private boolean     flagA          = false;
    private boolean     flagB          = false;
    /**
     * Lower-cased platform property. String.valueOf turns a missing property into the string
     * "null", so the startsWith checks in multiTapChar never meet a null reference.
     */
    private static String platform     = String.valueOf(System.getProperty("microedition.platform")).toLowerCase();
    /**
     * Previous key code, compared in keyPressed to allow cycling on a full field and to time
     * password blink restarts.
     */
    private int         lastKey;
    /**
     * True while the multi-tap highlight should be drawn behind the last typed character; every
     * key press sets it and paint clears it one second after the last digit press.
     */
    private boolean     cursorVisible;
    /**
     * Table of the digit key last passed to multiTapChar or numericKeyChar; paint indexes it with
     * repeatCount to size the highlight.
     */
    private char[]      currentKeyChars;
    /**
     * Fill colors for the plain style: the first when focused, the second otherwise.
     */
    private int         activeColor;
    private int         inactiveColor;
    /**
     * Per-instance key tables, pointed by the constructor's layout argument at one of the three
     * static sets; the arrays are shared by all fields, so they must not be written to.
     */
    private char[]      zeroChars;
    private char[]      zeroPlusChars;
    private char[]      oneChars;
    private char[]      twoChars;
    private char[]      threeChars;
    private char[]      fourChars;
    private char[]      fiveChars;
    private char[]      sixChars;
    private char[]      sevenChars;
    private char[]      eightChars;
    private char[]      nineChars;
    /**
     * Default set: each array lists what a digit key cycles through. Most end with the digit
     * itself, which multiTapChar picks in mode 3; the key 1 table holds punctuation with '1'
     * third.
     */
    private static final char[] defaultSpaceZero      = {' ','0'};
    private static final char[] defaultPlusZero       = {'+','0'};
    private static final char[] defaultPunctuation    = {'.',',','1','@','\u00bf','?','\u00a1','!','_',':',';','/','(',')','+','-','|','\'','~','"','^','*','=','\\','&','%','<','>','#','`','$','[',']','{','}'};
    private static final char[] defaultKey2           = {'a','b','c','2'};
    private static final char[] defaultKey3           = {'d','e','f','3'};
    private static final char[] defaultKey4           = {'g','h','i','4'};
    private static final char[] defaultKey5           = {'j','k','l','5'};
    private static final char[] defaultKey6           = {'m','n','o','6'};
    private static final char[] defaultKey7           = {'p','q','r','s','7'};
    private static final char[] defaultKey8           = {'t','u','v','8'};
    private static final char[] defaultKey9           = {'w','x','y','z','9'};
    private static final char[] defaultStarDot        = {'.','*'};
    private static final char[] defaultHashSpace      = {' ','#'};
    /**
     * Second set: same shape as the default, with accented vowels and the tilde n added to some
     * keys.
     */
    private static final char[] variant2SpaceZero     = {' ','0'};
    private static final char[] variant2PlusZero      = {'+','0'};
    private static final char[] variant2Punctuation   = {'.',',','1','@','\u00bf','?','\u00a1','!','_',':',';','/','(',')','+','-','|','\'','~','"','^','*','=','\\','&','%','<','>','#','`','$','[',']','{','}'};
    private static final char[] variant2Key2          = {'a','b','c','\u00e1','2'};
    private static final char[] variant2Key3          = {'d','e','f','\u00e9','3'};
    private static final char[] variant2Key4          = {'g','h','i','\u00ed','4'};
    private static final char[] variant2Key5          = {'j','k','l','5'};
    private static final char[] variant2Key6          = {'m','n','o','\u00f3','\u00f1','6'};
    private static final char[] variant2Key7          = {'p','q','r','s','7'};
    private static final char[] variant2Key8          = {'t','u','v','\u00fa','8'};
    private static final char[] variant2Key9          = {'w','x','y','z','9'};
    private static final char[] variant2StarDot       = {'.','*'};
    private static final char[] variant2HashSpace     = {' ','#'};
    /**
     * Third set: more accented letters per key, including c cedilla on key 2 and several forms of
     * a, e, o and u.
     */
    private static final char[] variant3SpaceZero     = {' ','0'};
    private static final char[] variant3PlusZero      = {'+','0'};
    private static final char[] variant3Punctuation   = {'.',',','1','@','\u00bf','?','\u00a1','!','_',':',';','/','(',')','+','-','|','\'','~','"','^','*','=','\\','&','%','<','>','#','`','$','[',']','{','}'};
    private static final char[] variant3Key2          = {'a','b','c','\u00e7','\u00e3','\u00e2','\u00e1','\u00e0','2'};
    private static final char[] variant3Key3          = {'d','e','f','\u00ea','\u00e9','3'};
    private static final char[] variant3Key4          = {'g','h','i','\u00ed','4'};
    private static final char[] variant3Key5          = {'j','k','l','5'};
    private static final char[] variant3Key6          = {'m','n','o','\u00f4','\u00f3','\u00f5','6'};
    private static final char[] variant3Key7          = {'p','q','r','s','7'};
    private static final char[] variant3Key8          = {'t','u','v','\u00fa','\u00fc','8'};
    private static final char[] variant3Key9          = {'w','x','y','z','9'};
    private static final char[] variant3StarDot       = {'.','*'};
    private static final char[] variant3HashSpace     = {' ','#'};
    /**
     * One-character tables used by numericKeyChar, so a digit key in mode 3 always yields just its
     * digit.
     */
    private static final char[] digitZero             = {'0'};
    private static final char[] digitOne              = {'1'};
    private static final char[] digitTwo              = {'2'};
    private static final char[] digitThree            = {'3'};
    private static final char[] digitFour             = {'4'};
    private static final char[] digitFive             = {'5'};
    private static final char[] digitSix              = {'6'};
    private static final char[] digitSeven            = {'7'};
    private static final char[] digitEight            = {'8'};
    private static final char[] digitNine             = {'9'};
    /**
     * Field kind: 2 masks the text, caps it at 16 characters in keyPressed and drives the blink
     * thread; 3 starts in mode 3 and ignores '#' and '*' on the keypad layout; 1 and 2 let mode 2
     * upper-case multi-tap letters.
     */
    private byte        inputType      = 1;
    /**
     * Character limit; keyPressed refuses inserts once the text length reaches it.
     */
    private int         maxLength      = 129;
    /**
     * Set when an insert is refused at the limit; while set, even a press of the same key is
     * refused. Deletes and clear reset it.
     */
    private boolean     maxReached;
    /**
     * True draws a rounded background and border with the large indicator images; false draws
     * plain rectangles.
     */
    private boolean     roundedStyle   = true;
    /**
     * Receives game-action lookups, keyHandled notifications and repaint requests.
     */
    private Selector    keyListener;
    /**
     * Keyboard tables for the n97 path: index 0 is the letter, index 1 the character typed in mode
     * 3.
     */
    private static final char[] keyPairSpace;
    private static final char[] keyPairA;
    private static final char[] keyPairB;
    private static final char[] keyPairC;
    private static final char[] keyPairD;
    private static final char[] keyPairE;
    private static final char[] keyPairF;
    private static final char[] keyPairG;
    private static final char[] keyPairH;
    private static final char[] keyPairI;
    private static final char[] keyPairJ;
    private static final char[] keyPairK;
    private static final char[] keyPairL;
    private static final char[] keyPairM;
    private static final char[] keyPairN;
    private static final char[] keyPairO;
    private static final char[] keyPairP;
    private static final char[] keyPairQ;
    private static final char[] keyPairR;
    private static final char[] keyPairS;
    private static final char[] keyPairT;
    private static final char[] keyPairU;
    private static final char[] keyPairV;
    private static final char[] keyPairW;
    private static final char[] keyPairX;
    private static final char[] keyPairY;
    private static final char[] keyPairZ;
    private static final char[] keyPairNTilde;

    static {
        keyPairSpace  = new char[]{' ',' '};
        keyPairA      = new char[]{'a','@'};
        keyPairB      = new char[]{'b',':'};
        keyPairC      = new char[]{'c','\u00bf'};
        keyPairD      = new char[]{'d','!'};
        keyPairE      = new char[]{'e','3'};
        keyPairF      = new char[]{'f','?'};
        keyPairG      = new char[]{'g','#'};
        keyPairH      = new char[]{'h','*'};
        keyPairI      = new char[]{'i','8'};
        keyPairJ      = new char[]{'j','='};
        keyPairK      = new char[]{'k','-'};
        keyPairL      = new char[]{'l','+'};
        keyPairM      = new char[]{'m','.'};
        keyPairN      = new char[]{'n',','};
        keyPairO      = new char[]{'o','9'};
        keyPairP      = new char[]{'p','0'};
        keyPairQ      = new char[]{'q','1'};
        keyPairR      = new char[]{'r','4'};
        keyPairS      = new char[]{'s','/'};
        keyPairT      = new char[]{'t','5'};
        keyPairU      = new char[]{'u','7'};
        keyPairV      = new char[]{'v',';'};
        keyPairW      = new char[]{'w','2'};
        keyPairX      = new char[]{'x','\u00a1'};
        keyPairY      = new char[]{'y','6'};
        keyPairZ      = new char[]{'z','\''};
        keyPairNTilde = new char[]{'\u00f1','\u00e7'};
    }

    /**
     * type becomes inputType; layout 2 or 3 picks the matching character set and any other value
     * the default. y is stored one pixel higher, as setPosition does. A password field starts with
     * edited true, so paint shows it fully masked until the first insert.
     */
    public MultiTapTextField(byte type, Selector keyListener, int x, int y, int layout) {
        super();
        this.text = new StringBuffer();
        this.cursor = 0;
        this.viewStart = 0;
        this.selectionEnd = 0;
        this.edited = false;
        this.flagA = false;
        this.flagB = false;
        this.inputType = 1;
        this.maxLength = 129;
        this.roundedStyle = true;
        this.x = x;
        this.y = y - 1;
        this.keyListener = keyListener;
        this.inputType = type;
        if (this.inputType == 3) {
            this.inputMode = 3;
        }
        if (this.inputType == 2) {
            this.edited = true;
        }
        switch (layout) {
            case 2:
                zeroChars = variant2SpaceZero;
                zeroPlusChars = variant2PlusZero;
                oneChars = variant2Punctuation;
                twoChars = variant2Key2;
                threeChars = variant2Key3;
                fourChars = variant2Key4;
                fiveChars = variant2Key5;
                sixChars = variant2Key6;
                sevenChars = variant2Key7;
                eightChars = variant2Key8;
                nineChars = variant2Key9;
                break;
            case 3:
                zeroChars = variant3SpaceZero;
                zeroPlusChars = variant3PlusZero;
                oneChars = variant3Punctuation;
                twoChars = variant3Key2;
                threeChars = variant3Key3;
                fourChars = variant3Key4;
                fiveChars = variant3Key5;
                sixChars = variant3Key6;
                sevenChars = variant3Key7;
                eightChars = variant3Key8;
                nineChars = variant3Key9;
                break;
            default:
                zeroChars = defaultSpaceZero;
                zeroPlusChars = defaultPlusZero;
                oneChars = defaultPunctuation;
                twoChars = defaultKey2;
                threeChars = defaultKey3;
                fourChars = defaultKey4;
                fiveChars = defaultKey5;
                sixChars = defaultKey6;
                sevenChars = defaultKey7;
                eightChars = defaultKey8;
                nineChars = defaultKey9;
                break;
        }
        // init must run after x is set, since the width is derived from it.
        this.init();
        this.activeColor = 12244462;
        this.inactiveColor = 14412023;
    }

    /**
     * The field spans the screen width minus x on each side, so x = 10 on a 240 pixel screen gives
     * width 220. layoutMode is set from the device model: on e75 it is 2 in landscape and 1 in
     * portrait.
     */
    private void init() {
        this.width = BaseWidget.screenWidth - 2 * this.x;
        this.innerHeight = this.height + 2;
        if (DeviceInfo.getInstance().isModel("e75")) {
            layoutMode = BaseWidget.screenWidth > BaseWidget.screenHeight ? (short) 2 : (short) 1;
        }
        else if (DeviceInfo.getInstance().isModel("n97") || DeviceInfo.getInstance().isModel("e63")) {
            layoutMode = 2;
        }
        else {
            layoutMode = 1;
        }
    }

    /**
     * Draws background, border, mode indicator, text slice and caret in that order, so later steps
     * paint over earlier ones. Color and font stay set on graphics afterwards; the clip is
     * restored only when this method changed it.
     */
    @Override
    public final void paint(final Graphics graphics) {
        // In plain style while editing, the field grows by the indicator images and 8 pixels;
        // setWidth subtracts the same amount, so the stored width stays the usable text width.
        int fieldWidth = this.width;
        if (!this.roundedStyle && this.isEditing()) {
            fieldWidth = this.width + BaseWidget.smallEdgeImage.getWidth() + BaseWidget.smallArrowImage.getWidth() + 8 + BaseWidget.smallSeparatorImage.getWidth();
        }
        try {
            // the multi-tap highlight expires one second after the last key
            if (System.currentTimeMillis() - this.lastKeyTime > 1000L && this.cursorVisible) {
                // Clearing the flag and asking for a repaint makes the next frame draw without the
                // highlight; listener exceptions are swallowed.
                this.cursorVisible = false;
                this.keyListener.requestRepaint();
            }
        }
        catch (Exception ex) {}
        // Rounded style fills a band across the whole screen, then a rectangle inset 2 pixels at
        // each side that reaches 3 pixels beyond top and bottom, then adds the corner image at
        // both lower ends.
        if (this.roundedStyle) {
            graphics.setColor(5870788);
            graphics.fillRect(0, this.y, BaseWidget.screenWidth, this.innerHeight);
            graphics.setColor(16777215);
            graphics.fillRect(2, this.y - 3, BaseWidget.screenWidth - 4, this.innerHeight + 6);
            // The corner image is placed by its bottom-right point, its mirror below by its
            // bottom-left one.
            graphics.drawRegion(BaseWidget.cornerImage, 0, 0, BaseWidget.cornerImage.getWidth(), BaseWidget.cornerImage.getHeight(), Sprite.TRANS_NONE, BaseWidget.screenWidth - 2, this.y + this.innerHeight, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawRegion(BaseWidget.cornerImage, 0, 0, BaseWidget.cornerImage.getWidth(), BaseWidget.cornerImage.getHeight(), Sprite.TRANS_MIRROR, 2, this.y + this.innerHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.setColor(0);
        graphics.setFont(BaseWidget.font);
        final int top = this.y;
        int clipX = 0;
        int clipY = 0;
        int clipHeight = 0;
        int clipWidth = 0;
        boolean clipped = false;
        // Password text is clipped to the field plus the arrow image height above it, except on
        // the two listed models; the old clip is saved here and put back at the end.
        if (this.text.length() > 0 && this.inputType == 2 && !DeviceInfo.getInstance().isModel("sgh-t459") && !DeviceInfo.getInstance().isModel("w395")) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipHeight = graphics.getClipHeight();
            clipWidth = graphics.getClipWidth();
            clipped = true;
            graphics.setClip(this.x, top - BaseWidget.arrowImage.getHeight(), fieldWidth, this.height + BaseWidget.arrowImage.getHeight());
        }
        // Fill color: rounded uses the shared fill, plain uses the focused or unfocused color, and
        // disabled overrides either.
        if (!this.isTransparent()) {
            if (this.roundedStyle) {
                graphics.setColor(BaseWidget.fillColor);
            }
            else if (this.isFocused()) {
                graphics.setColor(this.activeColor);
            }
            else {
                graphics.setColor(this.inactiveColor);
            }
            if (this.disabled) {
                if (this.roundedStyle) {
                    graphics.setColor(14737632);
                }
                else {
                    graphics.setColor(13421772);
                }
            }
            if (this.roundedStyle) {
                graphics.fillRoundRect(this.x, top + 1, fieldWidth, this.height - 2, 8, 8);
            }
            else {
                graphics.fillRect(this.x, top + 1, fieldWidth, this.height - 2);
            }
        }
        // Only focused, enabled fields get a border, and plain style draws it only while editing;
        // disabled rounded fields get their own outline.
        if (!this.disabled) {
            if (this.isFocused()) {
                if (this.roundedStyle) {
                    graphics.setColor(BaseWidget.focusColor);
                    graphics.drawRoundRect(this.x + 1, top + 1, fieldWidth - 2, this.height - 2, 4, 4);
                }
                else if (this.isEditing()) {
                    graphics.setColor(BaseWidget.focusColor);
                    graphics.drawRect(this.x + 1, top + 1, fieldWidth - 2, this.height - 2);
                }
            }
            else {
                graphics.setColor(BaseWidget.unfocusedColor);
            }
        }
        else if (this.roundedStyle) {
            graphics.setColor(9342606);
            graphics.drawRoundRect(this.x + 1, top + 1, fieldWidth - 2, this.height - 2, 4, 4);
        }
        else {
            graphics.setColor(BaseWidget.disabledColor);
        }
        if (!this.disabled) {
            graphics.setColor(0);
        }
        else {
            graphics.setColor(BaseWidget.disabledColor);
        }
        graphics.setFont(BaseWidget.font);
        // input mode indicator on the right edge of the field
        if (this.isFocused() && !this.disabled && layoutMode != 2) {
            // The indicator image follows inputMode: the plain arrow in mode 1, the Alt variant in
            // 2, the Shift variant in 3.
            if (this.roundedStyle) {
                Image image = BaseWidget.arrowImage;
                if (this.inputMode == 3) {
                    image = BaseWidget.arrowImageShift;
                }
                else if (this.inputMode == 2) {
                    image = BaseWidget.arrowImageAlt;
                }
                // Right to left: edge image, mode image, separator, each anchored by its
                // bottom-right corner at y + 3 so it rises above the field top. The filled strip
                // then covers 3 rows from y + 1 under the three images, inset 3 pixels at both
                // ends.
                graphics.drawImage(BaseWidget.rightEdgeImage, this.x + fieldWidth - 8, this.y + 3, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(image, this.x + fieldWidth - BaseWidget.rightEdgeImage.getWidth() - 8, this.y + 3, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(BaseWidget.separatorImage, this.x + fieldWidth - BaseWidget.rightEdgeImage.getWidth() - image.getWidth() - 8, this.y + 3, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(BaseWidget.fillColor);
                graphics.fillRect(this.x + fieldWidth - BaseWidget.rightEdgeImage.getWidth() - image.getWidth() - 8 - BaseWidget.separatorImage.getWidth() + 3, this.y + 1, BaseWidget.separatorImage.getWidth() + image.getWidth() + BaseWidget.rightEdgeImage.getWidth() - 6, 3);
            }
            else if (this.isEditing()) {
                // Plain style shows the small images only while editing, top-anchored at y + 1
                // inside the field.
                Image image = BaseWidget.smallArrowImage;
                if (this.inputMode == 3) {
                    image = BaseWidget.smallArrowImageShift;
                }
                else if (this.inputMode == 2) {
                    image = BaseWidget.smallArrowImageAlt;
                }
                // With the RIGHT anchor each image's right edge lines up at the given x.
                graphics.drawImage(BaseWidget.smallEdgeImage, this.x + fieldWidth - 5, this.y + 1, Graphics.TOP | Graphics.RIGHT);
                graphics.drawImage(image, this.x + fieldWidth - BaseWidget.smallEdgeImage.getWidth() - 5, this.y + 1, Graphics.TOP | Graphics.RIGHT);
                graphics.drawImage(BaseWidget.smallSeparatorImage, this.x + fieldWidth - BaseWidget.smallEdgeImage.getWidth() - image.getWidth() - 5, this.y + 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
        else if (layoutMode != 2 && this.roundedStyle) {
            // Unfocused or disabled rounded fields still show the mode, using the plain images and
            // a fixed strip color; layoutMode 2 hides the indicator in every style.
            Image image2 = BaseWidget.plainArrowImage;
            if (this.inputMode == 3) {
                image2 = BaseWidget.plainArrowImageShift;
            }
            else if (this.inputMode == 2) {
                image2 = BaseWidget.plainArrowImageAlt;
            }
            graphics.drawImage(BaseWidget.plainEdgeImage, this.x + fieldWidth - 8, this.y + 3, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(image2, this.x + fieldWidth - BaseWidget.plainEdgeImage.getWidth() - 8, this.y + 3, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(BaseWidget.plainSeparatorImage, this.x + fieldWidth - BaseWidget.plainEdgeImage.getWidth() - image2.getWidth() - 8, this.y + 3, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(14737632);
            graphics.fillRect(this.x + fieldWidth - BaseWidget.plainEdgeImage.getWidth() - image2.getWidth() - 8 - BaseWidget.plainSeparatorImage.getWidth() + 3, this.y + 1, BaseWidget.plainSeparatorImage.getWidth() + image2.getWidth() + BaseWidget.plainEdgeImage.getWidth() - 6, 3);
        }
        graphics.setColor(0);
        // baseline is relative to top; text is drawn bottom-anchored one pixel above it.
        final int baseline = this.height - 1;
        if (this.text.length() > 0) {
            try {
                // Work on a copy so masking never changes the stored text.
                final StringBuffer sb = new StringBuffer(this.text.toString());
                if (this.inputType == 2) {
                    // password: mask everything except the character just typed
                    for (int length = sb.length(), i = 0; i < length; ++i) {
                        sb.setCharAt(i, '*');
                    }
                    // edited false means the last action was an insert, so the character before
                    // the caret stays readable; with "abc" and cursor 3 this draws "**c".
                    if (!this.edited && this.cursor > 0) {
                        sb.setCharAt(this.cursor - 1, this.text.charAt(this.cursor - 1));
                    }
                }
                int caretX;
                // caretX is the pixel width of the slice from viewStart to the caret, measured at
                // the text end when the cursor lies beyond it.
                if (this.cursor > sb.toString().length()) {
                    caretX = this.x + this.padding + BaseWidget.font.stringWidth(sb.toString().substring(this.viewStart, sb.toString().length()));
                }
                else {
                    caretX = this.x + this.padding + BaseWidget.font.stringWidth(sb.toString().substring(this.viewStart, this.cursor));
                }
                // The highlight box is as wide as the cycled character and ends 1 pixel left of
                // the caret, so it covers the character just typed; in mode 2 it is measured
                // upper-cased to match the inserted letter.
                if (this.cursorVisible && this.isEditing()) {
                    graphics.setColor(82, 175, 220);
                    String string = String.valueOf("") + this.currentKeyChars[this.repeatCount];
                    if (this.inputMode == 2) {
                        string = string.toUpperCase();
                    }
                    graphics.fillRect(caretX - BaseWidget.font.stringWidth(string) - 1, top + 2, BaseWidget.font.stringWidth(string) + 1, BaseWidget.font.getHeight() + 1);
                }
                graphics.setColor(0);
                // Left part of the slice, up to the caret.
                if (this.cursor > sb.toString().length()) {
                    graphics.drawString(sb.toString().substring(this.viewStart, sb.toString().length()), this.x + this.padding, top + baseline - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                else {
                    graphics.drawString(sb.toString().substring(this.viewStart, this.cursor), this.x + this.padding, top + baseline - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (this.isEditing() && !this.disabled) {
                    graphics.setColor(BaseWidget.cursorColor);
                    graphics.fillRect(caretX, top + 2, 1, BaseWidget.font.getHeight() + 1);
                    // When a caret was drawn, the right part starts 2 pixels after the caret line.
                    caretX += 2;
                }
                graphics.setColor(0);
                // The clamp keeps the substring valid after setTextAndWrap, which can leave cursor
                // past the slice end. For "hello" with viewStart 0, cursor 2 and selectionEnd 5
                // this frame draws "he", the caret, then "llo".
                if (this.cursor > this.selectionEnd) {
                    this.cursor = this.selectionEnd;
                }
                graphics.drawString(sb.toString().substring(this.cursor, this.selectionEnd), caretX, top + baseline - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            catch (Exception ex) {
                // A bad index skips the text for this frame; the clip is still restored below.
                ex.printStackTrace();
            }
        }
        else {
            // Empty field: only the caret, 1 pixel in from the padding.
            final int caretX = this.x + this.padding + 1;
            if (this.isEditing() && !this.disabled) {
                graphics.setColor(BaseWidget.cursorColor);
                graphics.fillRect(caretX, top + 2, 1, BaseWidget.font.getHeight() + 1);
            }
        }
        // Restore the clip saved above.
        if (clipped) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Handles one key code in four stages: game actions for negative codes, the length limit,
     * sorting into action 1 (delete), 2 (insert) or an in-place edit, then a shared tail that
     * applies the action, rescrolls, reports keyHandled and restarts the password blink. Early
     * returns skip the tail, so those paths report to keyListener, if at all, on their own.
     */
    @Override
    public final void keyPressed(final int keyCode) {
        if (this.disabled) {
            return;
        }
        // The password limit is re-applied on every key, overriding the constructor's 129.
        if (this.inputType == 2) {
            this.maxLength = 16;
        }
        // 1 = delete before the cursor, 2 = insert pendingChar at the cursor
        int action = 0;
        // Any key shows the highlight; branches that should not show it clear it again.
        this.cursorVisible = true;
        try {
            int gameAction = 0;
            try {
                // A failing lookup is printed and treated as no game action.
                gameAction = this.keyListener.toGameAction(keyCode);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Negative codes are navigation and soft keys. Their meaning comes from the
            // keyListener lookup, and gameAction stays 0 if that lookup throws.
            if (keyCode < 0) {
                switch (gameAction) {
                    case Canvas.UP:
                    case Canvas.DOWN: {
                        this.cursorVisible = false;
                        return;
                    }
                    case Canvas.LEFT: {
                        // Left moves only while the caret is past 0 and not on viewStart;
                        // adjustView(false) then scrolls back when it is. Moving sets edited,
                        // which re-masks the last typed password character.
                        if (this.cursor > 0 && this.cursor - this.viewStart != 0) {
                            --this.cursor;
                        }
                        this.adjustView(false);
                        if (!this.edited) {
                            this.edited = true;
                        }
                        this.lastKey = keyCode;
                        // Pushing lastKeyTime back ends the multi-tap window, so the next digit
                        // press starts a new character instead of cycling.
                        this.lastKeyTime -= 1000L;
                        return;
                    }
                    case Canvas.RIGHT: {
                        // Right mirrors Left, moving while the caret is short of both the text end
                        // and selectionEnd.
                        if (this.cursor < this.text.length() && this.cursor - this.selectionEnd != 0) {
                            ++this.cursor;
                        }
                        this.adjustView(false);
                        if (!this.edited) {
                            this.edited = true;
                        }
                        this.lastKey = keyCode;
                        this.lastKeyTime -= 1000L;
                        return;
                    }
                    case Canvas.FIRE: {
                        // Fire is only forwarded to keyListener; the text is unchanged.
                        this.keyListener.keyHandled(keyCode);
                        this.lastKey = keyCode;
                        this.lastKeyTime -= 1000L;
                        return;
                    }
                    default:
                        break;
                }
            }
            // At the limit only the delete codes 8, 127, -8, -16 and -204 pass, plus a press of
            // the previous key while maxReached is clear, so a multi-tap cycle can still replace
            // the last character. With maxLength 16 and 16 characters, a second quick '2' passes
            // and a '3' is dropped.
            if (this.maxLength <= this.text.length() && keyCode != -8 && keyCode != -204 && keyCode != 8 && keyCode != -16 && keyCode != 127 && (keyCode != this.lastKey || this.maxReached)) {
                this.lastKey = keyCode;
                return;
            }
            if (keyCode < 0) {
                // -8, -16 and -204 are delete keys. Every other negative key is recorded and
                // consumed here, which includes the modifier key -50 and its per-device scancode
                // handling.
                if (keyCode != -8 && keyCode != -16 && keyCode != -204) {
                    this.lastKey = keyCode;
                    if (keyCode == -50) {
                        if (DeviceInfo.getInstance().isModel("e75")) {
                            // The scancode property is parsed on each modifier press; if it is
                            // absent, parseInt throws NumberFormatException, which the outer catch
                            // prints before the shared tail runs with no action.
                            switch (Integer.parseInt(System.getProperty("com.nokia.key.scancode"))) {
                                // Scancode 24 is reported to keyListener as key 24 instead of -50.
                                case 24: {
                                    this.keyListener.keyHandled(24);
                                    return;
                                }
                                default: {
                                    this.keyListener.keyHandled(keyCode);
                                    break;
                                }
                            }
                        }
                        else {
                            if (DeviceInfo.getInstance().isModel("n97")) {
                                switch (Integer.parseInt(System.getProperty("com.nokia.key.scancode"))) {
                                    case 18: {
                                        // Shift press while alt is not held: stage 1 goes to 2
                                        // with shift on and latched, 2 goes to 3 with shift off, 3
                                        // goes back to 2 on but unlatched. Turning shift on swaps
                                        // inputMode 1 and 2, saving the old mode for the one-shot
                                        // reset after the next character.
                                        if (!this.altKeyHeld) {
                                            this.shiftKeyHeld = true;
                                            if (this.shiftStage == 2) {
                                                this.shiftStage = 3;
                                                this.shiftOn = false;
                                                this.shiftLatched = false;
                                            }
                                            else if (this.shiftStage == 3) {
                                                this.shiftStage = 2;
                                                this.shiftOn = true;
                                                this.shiftLatched = false;
                                            }
                                            else if (this.shiftStage == 1) {
                                                this.shiftStage = 2;
                                                this.shiftOn = true;
                                                this.shiftLatched = true;
                                            }
                                            if (this.inputMode == 2 && this.shiftOn) {
                                                this.savedInputMode = 2;
                                                this.inputMode = 1;
                                                return;
                                            }
                                            if (this.inputMode == 1 && this.shiftOn) {
                                                this.savedInputMode = 1;
                                                this.inputMode = 2;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    case 24: {
                                        this.keyListener.keyHandled(24);
                                        return;
                                    }
                                    case 25: {
                                        // Alt press, ignored while shift is latched: the stages
                                        // cycle as for shift, with altKeyHeld true after 1 to 2
                                        // and 2 to 3. Turning alt on from mode 1 or 2 saves that
                                        // mode and selects 3; turning it on while already in mode
                                        // 3 restores the saved mode.
                                        if (!this.shiftLatched) {
                                            this.shiftKeyHeld = false;
                                            if (this.altStage == 2) {
                                                this.altStage = 3;
                                                this.altOn = false;
                                                this.altKeyHeld = true;
                                            }
                                            else if (this.altStage == 3) {
                                                this.altStage = 2;
                                                this.altOn = true;
                                                this.altKeyHeld = false;
                                            }
                                            else if (this.altStage == 1) {
                                                this.altStage = 2;
                                                this.altOn = true;
                                                this.altKeyHeld = true;
                                            }
                                            if (this.inputMode != 2 && this.inputMode != 1 || !this.altOn) {
                                                if (this.inputMode == 3 && this.altOn) {
                                                    this.inputMode = this.savedAltMode;
                                                    return;
                                                }
                                                return;
                                            }
                                            this.savedAltMode = this.inputMode;
                                            this.inputMode = 3;
                                            return;
                                        }
                                        return;
                                    }
                                    // Other scancodes are forwarded unchanged.
                                    default: {
                                        this.keyListener.keyHandled(keyCode);
                                        return;
                                    }
                                }
                            }
                            // e63: a second consecutive -50 press turns caps lock on; any -50
                            // press while it is on turns it off and marks capsAfterLetter.
                            if (DeviceInfo.getInstance().isModel("e63")) {
                                if (this.lastCharCode == keyCode && !this.capsLock) {
                                    this.capsLock = true;
                                    this.capsAfterLetter = false;
                                }
                                else if (this.capsLock) {
                                    this.capsLock = false;
                                    this.capsAfterLetter = true;
                                }
                            }
                        }
                    }
                    // Recorded for every negative non-delete key so the e63 double-press test
                    // compares against the key just before.
                    this.lastCharCode = keyCode;
                    return;
                }
                // Delete path: hideCursor ends the multi-tap window so the next digit inserts
                // rather than rewrites.
                this.hideCursor(false);
                this.keyListener.requestRepaint();
                action = 1;
                this.maxReached = false;
                if (!this.edited) {
                    this.edited = true;
                }
            }
            else {
                // Key 10 (ASCII line feed) is forwarded only, and switches every field to
                // layoutMode 2.
                if (keyCode == 10) {
                    layoutMode = 2;
                    this.keyListener.keyHandled(keyCode);
                    this.lastKey = keyCode;
                    this.hideCursor(false);
                    this.keyListener.requestRepaint();
                    return;
                }
                // Backspace (ASCII 8) deletes and also switches every field to layoutMode 2.
                if (keyCode == 8 || keyCode == -204 || keyCode == -16) {
                    action = 1;
                    this.maxReached = false;
                    layoutMode = 2;
                    this.hideCursor(false);
                }
                else {
                    // '#' on the keypad layout steps inputMode 1, 2, 3, 1; numeric fields keep
                    // mode 3. Neither case reaches keyListener.
                    if (keyCode == 35 && layoutMode == 1) {
                        if (this.inputType == 3) {
                            this.lastKey = keyCode;
                            return;
                        }
                        ++this.inputMode;
                        if (this.inputMode > 3) {
                            this.inputMode = 1;
                        }
                        return;
                    }
                    // '*' is swallowed by numeric fields; in other fields it runs the shared tail
                    // with no action, so it reaches keyListener without changing the text.
                    if (keyCode == 42 && layoutMode == 1) {
                        if (this.inputType == 3) {
                            this.lastKey = keyCode;
                            return;
                        }
                    }
                    else if ((keyCode == 48 || keyCode == 49 || keyCode == 50 || keyCode == 51 || keyCode == 52 || keyCode == 53 || keyCode == 54 || keyCode == 55 || keyCode == 56 || keyCode == 57) && layoutMode == 1) {
                        // Digit keys on the keypad layout.
                        boolean repeat = false;
                        // On the two listed models key 0 never counts as a repeat, so each press
                        // inserts a new character; mode 3 never cycles on any model.
                        if (!DeviceInfo.getInstance().isModel("gt-s5350") && !DeviceInfo.getInstance().isModel("kf755")) {
                            if (this.inputMode != 3) {
                                repeat = this.isRepeatKey(keyCode);
                            }
                        }
                        else if (keyCode != 48 && this.inputMode != 3) {
                            repeat = this.isRepeatKey(keyCode);
                        }
                        // Mode 3 always yields the plain digit; other modes pick from the layout
                        // tables by repeatCount.
                        if (this.inputMode == 3 || this.inputMode == 3) {
                            this.pendingChar = this.numericKeyChar(keyCode);
                        }
                        else {
                            this.pendingChar = this.multiTapChar(keyCode);
                        }
                        // At the limit only a repeat, which replaces a character, is allowed.
                        if (!repeat && this.text.length() >= this.maxLength) {
                            this.maxReached = true;
                            return;
                        }
                        // First character: appended directly with caret and slice end at 1; action
                        // stays 0, so only the tail runs.
                        if (this.text.length() == 0) {
                            this.text.append(this.pendingChar);
                            this.cursor = 1;
                            this.selectionEnd = 1;
                        }
                        else if (repeat) {
                            // repeated press cycles the character before the cursor
                            this.text.setCharAt(this.cursor - 1, this.pendingChar);
                            if (this.inputType == 2) {
                                this.restartBlink();
                            }
                        }
                        else {
                            action = 2;
                        }
                    }
                    else if (keyCode != 63499) {
                        // Any other non-negative code except 63499 is a typed character. On n97 it
                        // comes from the keyboard tables by inputMode, and a shift or alt that is
                        // on is one-shot: after this character it returns to stage 1 and restores
                        // the saved mode.
                        if (DeviceInfo.getInstance().isModel("n97")) {
                            this.lastKeyCode = (short)keyCode;
                            this.pendingChar = this.keyCodeToChar(keyCode);
                            if (this.shiftKeyHeld) {
                                if (this.shiftOn) {
                                    this.shiftLatched = false;
                                    this.shiftStage = 1;
                                    this.shiftOn = false;
                                    this.inputMode = this.savedInputMode;
                                }
                            }
                            else if (this.altOn) {
                                this.altKeyHeld = false;
                                this.altStage = 1;
                                this.altOn = false;
                                this.inputMode = this.savedAltMode;
                            }
                            if (this.text.length() >= this.maxLength) {
                                this.maxReached = true;
                                return;
                            }
                            action = 2;
                            layoutMode = 2;
                        }
                        else if (DeviceInfo.getInstance().isModel("e63")) {
                            // e63: lower-case ASCII letters are upper-cased by subtracting 32
                            // while caps lock is on or right after a single modifier press, so 'a'
                            // (97) becomes 'A' (65). layoutMode changes before the limit check, so
                            // a refused key still switches layouts.
                            char typed = (char)keyCode;
                            if ((this.capsLock || (this.lastCharCode == -50 && !this.capsAfterLetter)) && typed >= 'a' && typed <= 'z') {
                                typed = (char)(keyCode - 32);
                            }
                            this.lastCharCode = keyCode;
                            this.pendingChar = typed;
                            layoutMode = 2;
                            action = 2;
                            if (this.text.length() >= this.maxLength) {
                                this.maxReached = true;
                                return;
                            }
                        }
                        else {
                            // Other devices insert the key code itself as a char.
                            this.pendingChar = (char)keyCode;
                            layoutMode = 2;
                            action = 2;
                            if (this.text.length() >= this.maxLength) {
                                this.maxReached = true;
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Errors are printed and the tail still runs with whatever action was chosen.
            ex.printStackTrace();
        }
        // Delete: selectionEnd shrinks by one, the caret moves left only when past viewStart, and
        // viewStart steps back once the slice end has reached it. "abc" with cursor 3, viewStart
        // 0, selectionEnd 3 becomes "ab" with cursor 2, selectionEnd 2. The return skips the tail,
        // so edited stays true; with empty text or caret at 0 the tail runs instead.
        if (action == 1) {
            if (this.text.length() != 0 && this.cursor > 0) {
                --this.selectionEnd;
                if (this.cursor - this.viewStart != 0) {
                    --this.cursor;
                    if (this.viewStart > 0 && this.cursor == this.selectionEnd && this.selectionEnd - this.viewStart < 1) {
                        --this.viewStart;
                    }
                }
                this.text.deleteCharAt(this.cursor);
                this.adjustView(false);
                this.lastKey = keyCode;
                this.keyListener.keyHandled(keyCode);
                return;
            }
        }
        else if (action == 2) {
            // Insert at the caret; caret and slice end advance together.
            this.text.insert(this.cursor, this.pendingChar);
            ++this.cursor;
            ++this.selectionEnd;
        }
        // Cleared so a password field shows the new character; adjustView(true) then makes the
        // grown slice fit.
        this.edited = false;
        this.adjustView(true);
        this.keyListener.keyHandled(keyCode);
        // The password blink restarts when the key differs from the previous one, or the same key
        // comes at least a second after its previous press; lastTypeTime is updated only on
        // same-key presses.
        if (this.inputType == 2) {
            boolean restart;
            if (keyCode != this.lastKey) {
                restart = true;
            }
            else {
                final long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - this.lastTypeTime < 1000L) {
                    restart = false;
                }
                else {
                    restart = true;
                }
                this.lastTypeTime = currentTimeMillis;
            }
            if (restart) {
                this.restartBlink();
            }
        }
        // Recorded last so the comparisons above see the previous key.
        this.lastKey = keyCode;
    }
    
    /**
     * Re-fits the slice after a change. typing true shrinks the slice from the right or scrolls it
     * right until it fits; typing false handles navigation, jumping half a slice forward at the
     * right edge or a third back at the left edge.
     */
    private void adjustView(final boolean typing) {
        final short length = (short)this.text.length();
        if (this.cursor < 0) {
            this.cursor = 0;
        }
        else if (this.selectionEnd < 0) {
            this.selectionEnd = 0;
        }
        else if (this.viewStart < 0) {
            this.viewStart = 0;
        }
        BaseWidget.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd)) + "|");
        if (length > 0) {
            // The slice is measured with '|' for the caret against width - 2 * padding; width 100
            // with padding 4 leaves 92 pixels.
            if (typing) {
                // With the caret after the first character of a longer text, the slice restarts at
                // 0.
                if (this.cursor == 1 && length > 1) {
                    this.viewStart = 0;
                }
                boolean atEnd = false;
                // atEnd: caret on or one before the slice end, the first case only for texts
                // longer than one character.
                if (this.cursor + 1 == this.selectionEnd || (this.cursor == this.selectionEnd && this.text.length() > 1)) {
                    atEnd = true;
                }
                StringBuffer text = new StringBuffer();
                // Password text is measured as drawn, masked except the character before the
                // caret, since '*' and letters differ in width.
                if (this.inputType == 2) {
                    text.append(this.text.toString());
                    if (this.inputType == 2) {
                        for (int textLength = text.length(), i = 0; i < textLength; ++i) {
                            text.setCharAt(i, '*');
                        }
                        if (!this.edited && this.cursor > 0) {
                            text.setCharAt(this.cursor - 1, this.text.charAt(this.cursor - 1));
                        }
                    }
                }
                else {
                    text = this.text;
                }
                // While too wide: with the caret inside the text and away from the slice end, drop
                // characters from the right; otherwise scroll the start right so the caret stays
                // visible. The loop stops once the slice is empty.
                while (BaseWidget.font.stringWidth(String.valueOf(text.toString().substring(this.viewStart, this.selectionEnd)) + "|") > this.width - (this.padding << 1) && this.viewStart != this.selectionEnd) {
                    if (this.cursor != length && !atEnd) {
                        --this.selectionEnd;
                    }
                    else {
                        ++this.viewStart;
                    }
                }
            }
            else if (this.cursor == this.selectionEnd && this.cursor < length) {
                // Caret on the right edge inside the text: advance viewStart by half the slice, so
                // 0..20 becomes 10..20, then extendVisibleEnd refills to the right.
                final short half = (short)((this.selectionEnd - this.viewStart) / 2);
                if (this.viewStart + half < length) {
                    this.viewStart += half;
                    this.extendVisibleEnd();
                }
            }
            else if (this.cursor == this.viewStart && this.cursor > 0) {
                // Caret on the left edge past 0: move back a third of the slice, at least 3
                // characters, clamped at 0; viewStart 12 with selectionEnd 24 gives 8. Then trim
                // the end until the slice without its last character, plus two caret marks, fits.
                final short third = (short)((this.selectionEnd - this.viewStart) / 3);
                if (this.viewStart - third > 0) {
                    if (third == 0 || third == 1) {
                        this.viewStart = (short)(this.viewStart - 3);
                        if (this.viewStart < 0) {
                            this.viewStart = 0;
                        }
                    }
                    else {
                        this.viewStart = (short)(this.viewStart - third);
                    }
                }
                else {
                    this.viewStart = 0;
                }
                while (BaseWidget.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd - 1)) + "||") > this.width - (this.padding << 1) && this.selectionEnd > 0 && (this.viewStart != 0 || this.selectionEnd != 0)) {
                    --this.selectionEnd;
                }
            }
            else {
                // Elsewhere the slice only grows to the right.
                this.extendVisibleEnd();
            }
        }
    }
    
    /**
     * Grows selectionEnd one character at a time while the slice plus "||" is narrower than the
     * usable width and text remains; the two marks keep room for the caret and its gap.
     */
    private void extendVisibleEnd() {
        for (int length = this.text.length(); BaseWidget.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd)) + "||") < this.width - (this.padding << 1) && this.selectionEnd != length; ++this.selectionEnd) {}
    }
    
    /**
     * The same digit within 1000 ms counts as a repeat and advances repeatCount; anything else
     * resets it to 0. Time and code are stored on every call, so quick presses keep the window
     * open. With default key 2, four quick presses give repeatCount 0 to 3 (a, b, c, 2); a fifth
     * gives 4, which multiTapChar wraps to 0.
     */
    private boolean isRepeatKey(final int keyCode) {
        boolean repeat = false;
        final long currentTimeMillis = System.currentTimeMillis();
        if (this.lastKeyCode == keyCode && currentTimeMillis - this.lastKeyTime < 1000L) {
            repeat = true;
            ++this.repeatCount;
        }
        else {
            repeat = false;
            this.repeatCount = 0;
        }
        this.lastKeyTime = currentTimeMillis;
        this.lastKeyCode = (short)keyCode;
        return repeat;
    }
    
    /**
     * Mode 3 lookup: one-digit tables with repeatCount reset to 0, so the digit is returned and
     * paint highlights that digit.
     */
    private char numericKeyChar(final int keyCode) {
        char[] currentKeyChars = new char[1];
        switch (keyCode) {
            case 48: {
                currentKeyChars = MultiTapTextField.digitZero;
                break;
            }
            case 49: {
                currentKeyChars = MultiTapTextField.digitOne;
                break;
            }
            case 50: {
                currentKeyChars = MultiTapTextField.digitTwo;
                break;
            }
            case 51: {
                currentKeyChars = MultiTapTextField.digitThree;
                break;
            }
            case 52: {
                currentKeyChars = MultiTapTextField.digitFour;
                break;
            }
            case 53: {
                currentKeyChars = MultiTapTextField.digitFive;
                break;
            }
            case 54: {
                currentKeyChars = MultiTapTextField.digitSix;
                break;
            }
            case 55: {
                currentKeyChars = MultiTapTextField.digitSeven;
                break;
            }
            case 56: {
                currentKeyChars = MultiTapTextField.digitEight;
                break;
            }
            case 57: {
                currentKeyChars = MultiTapTextField.digitNine;
                break;
            }
        }
        this.currentKeyChars = currentKeyChars;
        this.repeatCount = 0;
        return currentKeyChars[this.repeatCount];
    }
    
    /**
     * Picks the table for keyCode and returns the character at repeatCount, wrapping to 0 past the
     * end. Key 0 uses the space table on platforms whose name starts with either listed prefix,
     * the plus table elsewhere.
     */
    private char multiTapChar(final int keyCode) {
        char[] currentKeyChars = new char[1];
        switch (keyCode) {
            case 48: {
                if (MultiTapTextField.platform.startsWith("nokia") || MultiTapTextField.platform.startsWith("jbed")) {
                    currentKeyChars = this.zeroChars;
                    break;
                }
                currentKeyChars = this.zeroPlusChars;
                break;
            }
            case 49: {
                currentKeyChars = this.oneChars;
                break;
            }
            case 50: {
                currentKeyChars = this.twoChars;
                break;
            }
            case 51: {
                currentKeyChars = this.threeChars;
                break;
            }
            case 52: {
                currentKeyChars = this.fourChars;
                break;
            }
            case 53: {
                currentKeyChars = this.fiveChars;
                break;
            }
            case 54: {
                currentKeyChars = this.sixChars;
                break;
            }
            case 55: {
                currentKeyChars = this.sevenChars;
                break;
            }
            case 56: {
                currentKeyChars = this.eightChars;
                break;
            }
            case 57: {
                currentKeyChars = this.nineChars;
                break;
            }
        }
        if (this.repeatCount >= currentKeyChars.length) {
            this.repeatCount = 0;
        }
        this.currentKeyChars = currentKeyChars;
        // Mode 2 upper-cases through String for text and password fields, and returns before the
        // mode 3 check.
        if (this.inputMode == 2 && (this.inputType == 1 || this.inputType == 2)) {
            return String.valueOf(currentKeyChars[this.repeatCount]).toUpperCase().charAt(0);
        }
        // Mode 3 or a numeric field pins repeatCount to the last entry, the key's final character.
        if (this.inputMode == 3 || this.inputType == 3) {
            this.repeatCount = (short)(currentKeyChars.length - 1);
        }
        return currentKeyChars[this.repeatCount];
    }
    
    /**
     * Re-reads the canvas size, resets layoutMode to 1 so init's model rules decide it afresh,
     * then on two models forces 2 and re-lays the text with the caret at its end.
     */
    public final void refreshLayout() {
        BaseWidget.screenWidth = GameScreen.instance.getCanvasWidth();
        BaseWidget.screenHeight = GameScreen.instance.getCanvasHeight();
        layoutMode = 1;
        this.init();
        if (DeviceInfo.getInstance().isModel("n97") || DeviceInfo.getInstance().isModel("e75")) {
            layoutMode = 2;
            this.setText(this.text.toString());
        }
    }
    
    /**
     * Empties the buffer in place and resets the indices; lastKeyTime 0 makes the next digit a new
     * character.
     */
    public final void clear() {
        try {
            if (this.text != null) {
                this.text.delete(0, this.text.length());
            }
            this.cursor = 0;
            this.viewStart = 0;
            this.selectionEnd = 0;
            this.maxReached = false;
            this.lastKeyTime = 0L;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Moves caret and slice to the start without touching the text; paint draws nothing after the
     * caret until selectionEnd grows again.
     */
    public final void resetCursor() {
        this.cursor = 0;
        this.viewStart = 0;
        this.selectionEnd = 0;
    }
    
    /**
     * Password fields only: the first call creates and starts a CursorBlinkThread for this field;
     * later calls clear flagB and notify a thread waiting on that thread object's monitor,
     * ignoring any exception.
     */
    private void restartBlink() {
        if (this.inputType == 2) {
            if (this.blinkThread != null) {
                try {
                    synchronized (this.blinkThread) {
                        this.flagB = false;
                        this.blinkThread.notify();
                    }
                }
                catch (Exception ex) {}
            }
            else {
                this.blinkThread = new CursorBlinkThread(this);
                this.blinkThread.start();
            }
        }
    }
    
    /**
     * Stores y one pixel higher, matching the constructor, and recomputes innerHeight from height.
     */
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y - 1;
        this.innerHeight = this.height + 2;
    }
    
    /**
     * Replaces the buffer, puts caret and slice end at the text end, then scrolls viewStart right
     * until the slice without its last character plus "||" fits the usable width less 12 pixels,
     * so the tail is visible. An empty string delegates to clear.
     */
    public final void setText(final String s) {
        if (s.equals("")) {
            this.clear();
            return;
        }
        this.cursor = 0;
        this.viewStart = 0;
        this.text = null;
        this.text = new StringBuffer(s);
        this.viewStart = 0;
        this.cursor = (this.selectionEnd = (short)s.length());
        while (BaseWidget.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd - 1)) + "||") > this.width - (this.padding << 1) - 12 && this.selectionEnd > 0) {
            ++this.viewStart;
        }
        this.keyListener.requestRepaint();
    }
    
    /**
     * Replaces the buffer and shows it from the start. If the whole string is wider than the
     * usable width less 8 pixels, count grows until the first count characters plus "||" reach
     * that width; otherwise the slice covers all text. cursor keeps its value, and paint clamps it
     * to selectionEnd.
     */
    public final void setTextAndWrap(final String s, final short start) {
        if (s.equals("")) {
            this.clear();
            return;
        }
        this.viewStart = 0;
        this.text = new StringBuffer(s);
        if (BaseWidget.font.stringWidth(this.text.toString()) > this.width - (this.padding << 1) - 8) {
            short count;
            for (count = 0; BaseWidget.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.viewStart + count)) + "||") < this.width - (this.padding << 1) - 8 && count < this.text.length(); ++count) {}
            this.selectionEnd = (short)(this.viewStart + count);
        }
        else {
            this.selectionEnd = (short)this.text.length();
        }
        this.keyListener.requestRepaint();
    }
    
    public final String getText() {
        return this.text.toString();
    }
    
    public final void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }
    
    public final boolean isDisabled() {
        return this.disabled;
    }
    
    /**
     * In plain style while editing, subtracts the indicator width that paint adds back. Only a
     * real change re-lays the text: editing fields scroll to the end with the caret there, others
     * show the start.
     */
    public final void setWidth(int width) {
        if (!this.roundedStyle && this.isEditing()) {
            width = width - BaseWidget.smallEdgeImage.getWidth() - BaseWidget.smallArrowImage.getWidth() - 8 - BaseWidget.smallSeparatorImage.getWidth();
        }
        final boolean widthChanged = this.width != width;
        this.width = width;
        if (this.text != null && widthChanged) {
            if (this.isEditing()) {
                this.setText(this.text.toString());
            }
            else {
                this.setTextAndWrap(this.text.toString(), (short)0);
            }
        }
    }
    
    /**
     * All or nothing: if the whole string does not fit under maxLength nothing is inserted. Each
     * character goes in at the caret and rescrolls as if typed.
     */
    public final void insertText(final String s) {
        if (this.maxLength >= s.length() + this.text.length()) {
            for (int length = s.length(), i = 0; i < length; ++i) {
                this.text.insert(this.cursor, s.charAt(i));
                ++this.cursor;
                ++this.selectionEnd;
                this.adjustView(true);
            }
        }
    }
    
    public final void markEdited() {
        this.edited = true;
    }
    
    /**
     * Numeric fields get mode 3; any other type resets to mode 1, dropping an upper-case choice.
     */
    public final void setInputType(final byte inputType) {
        this.inputType = inputType;
        if (this.inputType == 3) {
            this.inputMode = 3;
        }
        else {
            this.inputMode = 1;
        }
    }
    
    @Override
    public final void setFocus(final boolean focus) {
        super.setFocus(focus);
    }
    
    /**
     * A disabled field reports itself as at both start and end.
     */
    public final boolean isAtStart() {
        if (this.disabled) {
            return true;
        }
        if (this.cursor == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * True when the caret sits at the text length, or the field is disabled.
     */
    public final boolean isAtEnd() {
        if (this.disabled) {
            return true;
        }
        if (this.cursor == this.text.length()) {
            return true;
        }
        return false;
    }
    
    public final void setPlainStyle(final boolean roundedStyle) {
        this.roundedStyle = false;
    }
    
    public final boolean isCursorVisible() {
        return this.cursorVisible;
    }
    
    /**
     * Clears the highlight and moves lastKeyTime a second back, so paint stays clear and the next
     * digit press starts a new character.
     */
    public final void hideCursor(final boolean flag) {
        this.cursorVisible = false;
        this.lastKeyTime -= 1000L;
    }
    
    private char keyCodeToChar(final int keyCode) {
        char[] array = new char[1];
        switch (keyCode) {
            case 32: {
                array = MultiTapTextField.keyPairSpace;
                break;
            }
            case 33:
            case 68:
            case 100: {
                array = MultiTapTextField.keyPairD;
                break;
            }
            case 35:
            case 71:
            case 103: {
                array = MultiTapTextField.keyPairG;
                break;
            }
            case 39:
            case 90:
            case 122: {
                array = MultiTapTextField.keyPairZ;
                break;
            }
            case 42:
            case 72:
            case 104: {
                array = MultiTapTextField.keyPairH;
                break;
            }
            case 43:
            case 76:
            case 108: {
                array = MultiTapTextField.keyPairL;
                break;
            }
            case 44:
            case 78:
            case 110: {
                // Comma and N share this case and the scancode decides: 78 gives the n pair, 121
                // the tilde-n pair, anything else keeps the one-element default.
                final int scanCode = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
                if (scanCode == 78) {
                    array = MultiTapTextField.keyPairN;
                    break;
                }
                if (scanCode == 121) {
                    array = MultiTapTextField.keyPairNTilde;
                }
                break;
            }
            case 45:
            case 75:
            case 107: {
                array = MultiTapTextField.keyPairK;
                break;
            }
            case 46:
            case 77:
            case 109: {
                array = MultiTapTextField.keyPairM;
                break;
            }
            case 47:
            case 83:
            case 115: {
                array = MultiTapTextField.keyPairS;
                break;
            }
            case 48:
            case 80:
            case 112: {
                array = MultiTapTextField.keyPairP;
                break;
            }
            case 49:
            case 81:
            case 113: {
                array = MultiTapTextField.keyPairQ;
                break;
            }
            case 50:
            case 87:
            case 119: {
                array = MultiTapTextField.keyPairW;
                break;
            }
            case 51:
            case 69:
            case 101: {
                array = MultiTapTextField.keyPairE;
                break;
            }
            case 52:
            case 82:
            case 114: {
                array = MultiTapTextField.keyPairR;
                break;
            }
            case 53:
            case 84:
            case 116: {
                array = MultiTapTextField.keyPairT;
                break;
            }
            case 54:
            case 89:
            case 121: {
                array = MultiTapTextField.keyPairY;
                break;
            }
            case 55:
            case 85:
            case 117: {
                array = MultiTapTextField.keyPairU;
                break;
            }
            case 56:
            case 73:
            case 105: {
                array = MultiTapTextField.keyPairI;
                break;
            }
            case 57:
            case 79:
            case 111: {
                array = MultiTapTextField.keyPairO;
                break;
            }
            case 58:
            case 66:
            case 98: {
                array = MultiTapTextField.keyPairB;
                break;
            }
            case 59:
            case 86:
            case 118: {
                array = MultiTapTextField.keyPairV;
                break;
            }
            case 61:
            case 74:
            case 106: {
                array = MultiTapTextField.keyPairJ;
                break;
            }
            case 63:
            case 70:
            case 102: {
                array = MultiTapTextField.keyPairF;
                break;
            }
            case 64:
            case 65:
            case 97: {
                array = MultiTapTextField.keyPairA;
                break;
            }
            case 67:
            case 99:
            case 191: {
                array = MultiTapTextField.keyPairC;
                break;
            }
            case 88:
            case 120:
            case 161: {
                array = MultiTapTextField.keyPairX;
                break;
            }
            case 209:
            case 231:
            case 241: {
                array = MultiTapTextField.keyPairNTilde;
                break;
            }
            default:
                break;
        }
        char c;
        switch (this.inputMode) {
            case 1: {
                c = array[0];
                break;
            }
            case 2: {
                c = Character.toUpperCase(array[0]);
                break;
            }
            case 3: {
                c = array[1];
                break;
            }
            default: {
                c = array[0];
                break;
            }
        }
        return c;
    }

    static boolean setFlagA(MultiTapTextField multiTapTextField, boolean flagA) {
        return multiTapTextField.flagA = true;
    }

    /**
     * These static accessors let same-package code read or set private state of the field instance
     * passed in.
     */
    static boolean getFlagA(MultiTapTextField multiTapTextField) {
        return multiTapTextField.flagA;
    }

    static boolean getFlagB(MultiTapTextField multiTapTextField) {
        return multiTapTextField.flagB;
    }

    static boolean setFlagB(MultiTapTextField multiTapTextField, boolean flagB) {
        return multiTapTextField.flagB = flagB;
    }

    static boolean forceEdited(MultiTapTextField multiTapTextField, boolean edited) {
        return multiTapTextField.edited = true;
    }

    static Selector getKeyListener(MultiTapTextField multiTapTextField) {
        return multiTapTextField.keyListener;
    }
}
