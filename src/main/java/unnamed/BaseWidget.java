package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of MultiTapTextField: the field's geometry and state, plus the statics its painting shares
 * (screen size, keypad language, font, colours and the input-mode indicator images). There are no
 * image files for the indicators, so the images are blank (transparent) ones, made the first time
 * a field is created.
 */
public abstract class BaseWidget {
    public int x, y, width, height, padding, innerHeight;
    public boolean disabled;
    protected boolean focused;
    protected boolean editing;
    protected boolean transparent;

    /**
     * Shared by every field. They are read from GameScreen once, and only when an instance exists;
     * otherwise they stay 0 and are tried again by the next field.
     */
    public static int screenWidth, screenHeight;
    /** Keypad layout: 2 Spanish, 3 Portuguese, anything else English. Set by ItMobile. */
    public static int languageId = 1;
    public static Font font;

    public static Image cornerImage;
    /** Mode indicator of the rounded style; Alt and Shift stand for input modes 2 and 3. */
    public static Image arrowImage, arrowImageAlt, arrowImageShift, rightEdgeImage, separatorImage;
    /** Mode indicator of the plain style while editing. */
    public static Image smallArrowImage, smallArrowImageAlt, smallArrowImageShift, smallEdgeImage, smallSeparatorImage;
    /** Mode indicator of an unfocused field. */
    public static Image plainArrowImage, plainArrowImageAlt, plainArrowImageShift, plainEdgeImage, plainSeparatorImage;

    public static int fillColor = 0xffffff;
    public static int focusColor = 0x5994c4;
    public static int unfocusedColor = 0x999999;
    public static int disabledColor = 0x808080;
    public static int cursorColor = 0x000000;

    protected BaseWidget() {
        if (screenWidth == 0 && GameScreen.instance != null) {
            screenWidth = GameScreen.instance.getCanvasWidth();
            screenHeight = GameScreen.instance.getCanvasHeight();
        }
        if (font == null) {
            font = Font.getDefaultFont();
        }
        // cornerImage marks the whole set: all the images are made together, so one null test
        // covers them.
        if (cornerImage == null) {
            cornerImage = blank();
            // A chained assignment calls blank() once, so the five images of each group are one
            // shared object.
            arrowImage = arrowImageAlt = arrowImageShift = rightEdgeImage = separatorImage = blank();
            smallArrowImage = smallArrowImageAlt = smallArrowImageShift = smallEdgeImage = smallSeparatorImage = blank();
            plainArrowImage = plainArrowImageAlt = plainArrowImageShift = plainEdgeImage = plainSeparatorImage = blank();
        }
    }

    /** A transparent 1x1 image. */
    private static Image blank() {
        // The only pixel is 0: alpha 0, and processAlpha true keeps it transparent.
        return Image.createRGBImage(new int[1], 1, 1, true);
    }

    public boolean isFocused() {
        return focused;
    }

    /** Whether the field is being edited: only then are the caret and the edit indicator drawn. */
    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /** A transparent field does not fill its background. */
    public boolean isTransparent() {
        return transparent;
    }

    public void setFocus(boolean focus) {
        focused = focus;
    }

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int keyCode);
}
