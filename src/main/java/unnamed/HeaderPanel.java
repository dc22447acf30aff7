/*
 * Paints a header above one nested child and shifts the child below it. contentHeight links every
 * step: updateContentHeight sets the bar height and paint then adds the banner height.
 * childHeight, the child's white background, the child's translation and paintRegionIfDirty all
 * read contentHeight. dirty controls the header repaint and childDirty the child's; setHeader,
 * release, invalidate and keys the child uses raise them. Cached positions (labelX, closeX) are
 * computed on the first dirty paint and cleared by invalidate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Header strip with a nested child widget. In compact mode it draws a themed bar, optional top
 * image, message box and banner; otherwise it draws an edge-framed bar with marker, label/value
 * text, icons and a close image. The child is painted below contentHeight.
 */
public final class HeaderPanel extends Widget {

  /**
   * invalidate calls navigate(3) on it when it is set.
   */
  public Navigator navigator;

  /**
   * Drawn through SpriteRegistry by sheetId; rightIcon is only drawn when leftIcon is set.
   */
  public ActionCommand leftIcon, rightIcon;

  /**
   * leftEdgeImage sets the non-compact bar height and is mirrored onto the right edge; fillImage
   * is drawn once per pixel column across the width.
   */
  public Image leftEdgeImage, fillImage, closeImage, markerImage,
      trailingImage, spareImage;

  private char[] titleText;
  private char[] labelText;
  /**
   * null means the label is drawn alone.
   */
  private char[] valueText = null;
  private Image topImage, badgeImage;
  /**
   * When set, the compact layout adds bodyHeight for the rounded message box.
   */
  private char[] boxText;

  private static Integer font = FontCatalog.defaultFont;

  private boolean dirty = true, compact = false;

  public UiWidget content;
  /**
   * Height of the header above the child. paint recomputes it and then adds the banner height, so it
   * is only final after a dirty paint.
   */
  private int contentHeight = 0;

  /**
   * Set when the child must be painted again; cleared just before the child paints.
   */
  private boolean childDirty = true;

  /**
   * -1 means the position is computed on the next dirty paint; invalidate resets both to -1.
   */
  private int closeX = -1, labelX = -1;

  public final void setBanner(BannerItem banner) {
    this.banner = banner;
  }

  /**
   * Only drawn, and only adds height, when it has at least one line.
   */
  private BannerItem banner = new BannerItem(false);

  public HeaderPanel(boolean compact) {
    this.compact = true;
    // Sets the initial height from the fields present now; images assigned later count after the
    // next dirty paint or setHeader.
    updateContentHeight();
  }

  public HeaderPanel() {
    updateContentHeight();
  }

  /**
   * Height of the compact message box, and the non-compact bar height when there is no edge image.
   */
  private int bodyHeight = 45;

  private void updateContentHeight() {
    if (compact) {
      // Example: a logo strip of 20, a top image of 30 and a message give 20 + 1 + 30 + 45 = 96.
      contentHeight = heightOf(Theme.logoTopRepeat) + 1
          + (topImage != null ? topImage.getHeight() : 0);
      if (boxText != null) {
        contentHeight += bodyHeight;
      }
    } else {
      contentHeight = leftEdgeImage != null ? leftEdgeImage.getHeight()
          : bodyHeight;
    }
  }

  public final void setTitle(String title) {
    // A null title keeps the previous one; setValue instead clears on null.
    if (title != null) {
      titleText = title.toCharArray();
    }
  }

  public final void setLabel(String label) {
    if (label != null) {
      labelText = label.toCharArray();
    }
  }

  public final void setValue(String value) {
    if (value != null) {
      valueText = value.toCharArray();
    } else {
      valueText = null;
    }
  }

  /**
   * Recomputes contentHeight at once, because the image and message change the compact layout
   * height; the header and the child are painted again (the next paint adds the banner's height).
   */
  public final void setHeader(Image image, String message, Image icon) {
    topImage = image;
    boxText = message != null ? message.toCharArray() : null;
    badgeImage = icon;
    updateContentHeight();
    dirty = true;
    childDirty = true;
  }

  public final void setChild(UiWidget element) {
    content = element;
    // element must be non-null, since it is dereferenced at once.
    content.setParent(this);
  }

  public final void release() {
    dirty = true;
    childDirty = true;
    // Expects a child to be set, since content is dereferenced.
    content.release();
  }

  public final boolean handleKey(int keyCode) {
    if (!enabled) {
      return false;
    }
    if (content != null) {
      // A key the child uses also repaints the header chrome; a repaint already pending stays.
      final boolean used = content.handleKey(keyCode);
      dirty |= used;
      return used;
    }
    return false;
  }

  public final int getWidth() {
    return containerWidth();
  }

  public final int computeHeight() {
    return availableHeight();
  }

  public final int childWidth(UiWidget child) {
    return containerWidth();
  }

  /**
   * Space left for the child under the header and banner; negative if the header is taller than the
   * area.
   */
  public final int childHeight(UiWidget child) {
    // Example: an available height of 300 and contentHeight 96 leave 204 for the child.
    return availableHeight() - contentHeight;
  }

  public final void paint(Graphics g) {
    if (dirty) {
      if (compact) {
        updateContentHeight();

        final int headerH = heightOf(Theme.logoTopRepeat);
        final int w = containerWidth(), h = availableHeight();

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);

        if (Theme.logoTopLeft != null && Theme.logoTopRepeat != null) {
          final int cornerW = Theme.logoTopLeft.getWidth();
          g.drawImage(Theme.logoTopLeft, 0, 0, Graphics.LEFT | Graphics.TOP);
          g.drawRegion(Theme.logoTopLeft, 0, 0, cornerW,
              Theme.logoTopLeft.getHeight(),
              javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
              w - cornerW, 0, Graphics.LEFT | Graphics.TOP);
          final int fillEnd = w - cornerW;
          // Draws the repeat image at every pixel column between the two mirrored corners: with w
          // 240 and corner width 10, that is columns 10 to 229, or 220 draws.
          for (int x = cornerW; x < fillEnd; x++) {
            g.drawImage(Theme.logoTopRepeat, x, 0, Graphics.LEFT | Graphics.TOP);
          }
        }

        {
          g.setColor(0x5994C4);
          // Two-pixel side borders run from just above the logo's bottom edge to the bottom of the
          // area.
          g.fillRect(0, headerH - 2, 2, h - (headerH - 2));
          g.fillRect(w - 2, headerH - 2, 2, h - (headerH - 2));
        }

        if (ContainerForm.logoRightImage != null) {
          {
            // Shifts so the bottom of the right logo image lines up with headerH; finally restores
            // the origin even if drawRegion throws.
            g.translate(0, headerH -
                ContainerForm.logoRightImage.getHeight());
            try {
              g.drawRegion(ContainerForm.logoRightImage, 0, 0,
                  ContainerForm.logoRightImage.getWidth(),
                  ContainerForm.logoRightImage.getHeight(),
                  javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
                  2, 0, Graphics.LEFT | Graphics.TOP);
              g.drawRegion(ContainerForm.logoRightImage, 0, 0,
                  ContainerForm.logoRightImage.getWidth(),
                  ContainerForm.logoRightImage.getHeight(),
                  javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
                  w - 6, 0, Graphics.LEFT | Graphics.TOP);
            } finally {
              g.translate(0, -(headerH -
                  ContainerForm.logoRightImage.getHeight()));
            }
          }
        }

        if (topImage != null) {
          g.drawImage(topImage, (containerWidth() -
              topImage.getWidth()) / 2, headerH, Graphics.LEFT
                  | Graphics.TOP);
        }
        g.setColor(0xDDDDDD);
        // A one-pixel separator on the last row of the header.
        g.fillRect(2, contentHeight - 1, w - 4, 1);

        if (boxText != null) {
          // Same top as updateContentHeight's message box, without its extra pixel.
          final int y = heightOf(Theme.logoTopRepeat) +
              (topImage != null ? topImage.getHeight() : 0);
          g.setColor(0xDBE8F7);
          g.fillRoundRect(3, y, containerWidth() - 6, bodyHeight, 5, 5);

          final int iconW = badgeImage != null ? badgeImage.getWidth() : 0;
          final int iconH = badgeImage != null ? badgeImage.getHeight() : 0;
          final int screenW = containerWidth();
          final int cX = screenW - iconW - 8;
          // - binds tighter than >>, so this centres the badge in the box: with an icon height of
          // 25, cY = y + 10. The text also starts at cY.
          final int cY = y + (bodyHeight - iconH >> 1);
          if (badgeImage != null) {
            g.drawImage(badgeImage, cX, cY, Graphics.LEFT
                | Graphics.TOP);
          }
          g.setColor(0);
          FontCatalog.drawTextInBox(boxText, null, g, 8, cY,
              containerWidth() - 4 - iconW, 30, font);
        }
        if (banner.getLines().size() > 0) {
          g.setColor(0xFFFFFF);
          g.translate(0, contentHeight);
          try {
            // Clears the banner area in white, inset two pixels on each side.
            g.fillRect(2, 0,
                banner.getWidth() + (BannerItem.margin << 1) - 4,
                banner.getHeight() + BannerItem.bottomMargin);
            banner.paint(g);
          } finally {
            g.translate(0, -contentHeight);
          }
          // Adds the banner after drawing so the child starts below it. This relies on
          // updateContentHeight at the start of each dirty paint to avoid growing again.
          contentHeight += banner.getHeight() + BannerItem.bottomMargin;
        }
      } else {
        {
          final int top = 0;
          final int w = containerWidth();
          // The fill image is tiled one pixel at a time across the full width.
          for (int x = 0; fillImage != null && x < w; x++) {
            g.drawImage(fillImage, x, top, Graphics.LEFT | Graphics.TOP);
          }
          if (leftEdgeImage != null) {
            g.drawImage(leftEdgeImage, 0, top, Graphics.LEFT | Graphics.TOP);

            g.drawRegion(leftEdgeImage, 0, 0,
                leftEdgeImage.getWidth(), leftEdgeImage.getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                containerWidth() - leftEdgeImage.getWidth(), top,
                Graphics.LEFT | Graphics.TOP);
          }
          g.setColor(0xFFFFFF);
        }

        // Resets contentHeight to the bar height before the banner is added. y keeps the bar height,
        // used to centre the marker.
        updateContentHeight();
        int y = contentHeight;
        if (banner.getLines().size() > 0) {
          contentHeight += banner.getHeight() + BannerItem.bottomMargin;
        }

        // A marker image that failed to load counts as 0 x 0.
        final int markerW = widthOf(markerImage);
        final int markerH = heightOf(markerImage);
        // Centres the marker in the bar: a bar of 45 and a marker of 21 give y = 12.
        y -= markerH;
        y >>= 1;

        {
          g.setColor(0xB8C3DE);
          // A rounded backing two pixels larger than the marker on every side.
          g.fillRoundRect(6, y - 2, markerW + 4, markerH + 4, 8, 8);
        }

        if (markerImage != null) {
          g.drawImage(markerImage, 8, y, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(0xFFFFFF);
        if (labelX == -1) {
          labelX = 13;

        }
        if (labelText == null) {
          // Without a label only the ellipsis is drawn.
          FontCatalog.drawText(null, FontCatalog.ELLIPSIS, g, labelX +
              markerW, y, containerWidth() - (labelX + markerW), font);
        } else {

          // Text room after the marker and a 5 px right margin: with width 240 and markerW 21,
          // that is 240 - 13 - 21 - 5 = 201.
          int max = containerWidth() - labelX - markerW - 5;
          if (valueText != null) {
            // When label plus value overflow, the value is right-aligned 5 px from the edge at
            // full width and the label is cut to max minus (5 + value width). With a value 60
            // wide, the label gets 201 - 65 = 136.
            if (FontCatalog.getTextWidth(labelText, font) +
                FontCatalog.getTextWidth(valueText, font) > max) {
              int valueX = containerWidth() - (5 + FontCatalog.getTextWidth(valueText, font));

              // Without a title, the text is centred vertically on the marker by (markerH -
              // fontHeight) >> 1.
              FontCatalog.drawText(valueText, FontCatalog.ELLIPSIS, g, containerWidth() -
                  (5 + FontCatalog.getTextWidth(valueText, font)), y +
                  (titleText == null ? (markerH -
                      FontCatalog.getFontHeight(font) >> 1) : 0), -1, font);
              FontCatalog.drawText(labelText, FontCatalog.ELLIPSIS, g, labelX +
                  markerW, y + (titleText == null ? (markerH - FontCatalog.getFontHeight(font) >> 1) : 0), max -
                      (containerWidth() - valueX), font);
            } else {

              // When both fit, they are joined into one array and drawn as a single string.
              char[] txt = new char[valueText.length + labelText.length];
              System.arraycopy(labelText, 0, txt, 0, labelText.length);
              System.arraycopy(valueText, 0, txt, labelText.length,
                  valueText.length);
              FontCatalog.drawText(txt, FontCatalog.ELLIPSIS, g, labelX +
                  markerW, y + (titleText == null ? (markerH - FontCatalog.getFontHeight(font) >> 1) : 0), max, font);
            }
          } else {
            FontCatalog.drawText(labelText, FontCatalog.ELLIPSIS, g, labelX +
                markerW, y + (titleText == null ? (markerH - FontCatalog.getFontHeight(font) >> 1) : 0), max, font);
          }
        }

        if (leftIcon != null) {
          final int h = SpriteRegistry.getSpriteHeight(leftIcon.sheetId);
          int rightIconY = 0;
          int rightIconSpace = 0;
          if (rightIcon != null) {
            final int iconW = SpriteRegistry.getSpriteWidth(rightIcon.sheetId);
            rightIconSpace = iconW + 2;
          }

          // Just right of the marker: its left x of 8, its width, then a gap of 5.
          final int iconX = 8 + markerW + 5;
          int textY = y + FontCatalog.getFontHeight(font);
          SpriteRegistry.drawSprite(g, leftIcon, iconX, textY);
          int textX = iconX + SpriteRegistry.getSpriteWidth(leftIcon.sheetId);
          if (titleText != null) {
            g.setColor(0xFFFFFF);
            textY = y + FontCatalog.getFontHeight(font);
            // Centres the title on the left icon's height, one font line below the marker top.
            textY += (h - FontCatalog.getFontHeight(font)) / 2;
            // drawText returns the x after the drawn text, so the right icon lands 2 px after the
            // title.
            textX = FontCatalog.drawText(titleText, FontCatalog.ELLIPSIS, g, textX, textY, containerWidth() -
                textX - 5 - rightIconSpace, font);
            // rightIconY stays 0 when there is no title, so the right icon is then drawn at the top row.
            rightIconY = textY;
          }
          if (rightIcon != null) {
            SpriteRegistry.drawSprite(g, rightIcon, 2 + textX, rightIconY);
          }
        }

        if (banner.getLines().size() > 0) {
          // The banner sits right under the bar; contentHeight already includes it from above.
          y = contentHeight - banner.getHeight() - BannerItem.bottomMargin;
          {
            g.setColor(0x5994C4);
            g.translate(0, y);
            try {
              g.fillRect(0, 0, banner.getWidth() +
                  (BannerItem.margin << 1), banner.getHeight() +
                  BannerItem.bottomMargin);
              banner.paint(g);
            } finally {
              g.translate(0, -y);
            }
          }
        }

        // Computed once per invalidate: the inset is 30 px when the vendor is "SE", otherwise 15.
        if (closeX == -1 && closeImage != null) {
          {
            if (DeviceInfo.getInstance().getVendor().equals("SE")) {
              closeX = containerWidth() - closeImage.getWidth() - 30;
            } else {
              closeX = containerWidth() - closeImage.getWidth() - 15;
            }
          }
        }
        if (closeImage != null) {
          g.drawImage(closeImage, closeX, 2, Graphics.LEFT | Graphics.TOP);
        }

      }

      dirty = false;
    }
    if (content != null) {
      g.setColor(0xFFFFFF);
      // The child's rounded background starts under the header and banner and is childHeight tall.
      g.fillRoundRect(2, contentHeight, containerWidth() - 4, childHeight(null), 11, 11);

    }
    if (content != null && childDirty) {
      // The compact layout expects a ContainerForm child and clears its repaintAll before
      // painting.
      if (compact) {
        ((ContainerForm) content).repaintAll = false;
      }
      childDirty = false;
      // The child draws from its own origin, shifted down by the header and banner.
      g.translate(0, contentHeight);
      try {
        content.paint(g);
      } finally {
        g.translate(0, -contentHeight);
      }
    }
  }

  /**
   * A dirty header records its whole area at (x, y). The child is checked at y + contentHeight,
   * and its answer is ORed into childDirty and returned. With no child this always returns true.
   */
  public final boolean paintRegionIfDirty(RepaintRegion tracker, int x, int y) {
    if (dirty) {
      tracker.add(x, y, containerWidth(), availableHeight());
    }
    if (content != null) {
      childDirty |= content.paintRegionIfDirty(tracker, x, y + contentHeight);
      return childDirty;
    }
    return true;
  }

  public final void invalidate() {
    try {
      if (content != null) {
        content.invalidate();
      }
      // Clearing the cached positions makes the next dirty paint recompute them for the new size.
      labelX = -1;
      closeX = -1;
      release();
      if (navigator != null) {
        navigator.navigate(3);
      }
    } catch (Throwable t) {
    }
  }

  public final boolean isSelected() {
    // Only a ContainerForm child can report a selection; GameScreen reads this to keep digit keys
    // away from menu shortcuts.
    if (content instanceof ContainerForm) {
      return content.isSelected();
    }
    return false;
  }
}
