import com.nokia.mid.ui.DirectGraphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

       /**
        * -1 means no slot is selected. A value of 0 or more adds item 5 to the settings menu and a
        * slot line to the score table.
        */
       public static int selectedSlot = -1;
       /**
        * Full screen as left, top, right, bottom, read by setRegionClip(0).
        */
       public static final short[] clipBounds = {
              0, 0, 176, 220
         };
       /**
        * Same corner layout, read by setRegionClip with a negative region.
        */
       public static final short[] clipBoundsCustom = new short[4];
       public static int clipMode;
       /**
        * negativeShift(0, v) gives -1 for negative v and 0 otherwise. Index 1 gives minus half of
        * v read as unsigned, and index 2 gives -v. For example, negativeShift(1, 10) is -5.
        */
       private static final int[] shiftTable = {
              31, 1, 0
         };
       public static final short[] defaultCodes = {
              57, 49, 57, 49, 0, 0 };
       public static byte[] nameDigits = new byte[5];
       private static final Random rng = new Random(System.currentTimeMillis());
       public static byte[] frameImageIndex;
       public static short[] frameOffsetX;
       public static short[] frameOffsetY;
       public static byte[] partWidths;
       public static byte[] partHeights;
       /**
        * Per-piece DirectGraphics flags, indexed like the other piece tables. The 2000 entries
        * bound the piece numbers that can be drawn.
        */
       public static short[] partFlags = new short[2000];
       public static short[] frameStart;
       public static byte[] partOffsetX;
       public static byte[] partOffsetY;
       public static short[] partImageIndex;
       /**
        * Shared by every masked draw, so a masked piece may hold at most 2500 pixels, for example
        * 50 by 50.
        */
       private static final int[] pixelBuffer = new int[2500];
       private static final int[] rgbBuffer = new int[2500];
       public static int wobbleTicks;
       public static int wobbleOffset;
       public static boolean initialized = false;
       public static int baseX;
       public static boolean running = true;
       public static boolean paused;
       public static Image spriteSheet;
       public static Image backBuffer;
       public static Graphics graphics;
       public static DirectGraphics directGraphics;
       public static int firstItem;
       public static int frameTick2;
       public static int activeIndex;
       public static int cameraX;
       public static int cursorRow;
       public static int lives;
       public static int cursorX;
       public static int cursorY;
       public static short rowCount;
       public static byte[] nameBuffer;
       public static byte[] entryNames;
       public static short[] entryScores;
       public static boolean actionReady;
       public static int drawnMenuItem;
       public static int lastMenuItem;
       public static Image[] frameImages;
       public static byte[] dataBytes;
       public static Vector sprites;
       public static short[] currentEntity;
       public static byte[] auxBytes;
       public static int currentLevel;
       public static int activeIndex2;
       public static int levelCount;
       public static int cursorFrame;
       public static byte[] flagBytes;
       public static int newScore;
       public static int recordIndex;
       public static int bonusState;
       public static int optionsIndex;
       public static int idleTimer;
       public static int tickCount;
       public static int animFrame;
       public static int keyCode;
       public static int keyHeld;
       public static int keyRepeat;
       public static int levelTimer;
       public static int score;
       public static int bonusScore;
       public static int comboCount;
       public static int spawnTimer;
       public static int enemyCount;
       public static int playerState;
       public static int stateTimer;
       public static byte[][] byteTables;
       public static int nameStart;
       public static int nameLength;
       public static short[] rowOffsets;
       public static byte[] cellData;
       public static byte[] menuLabels;
       public static short[] rowIndex2;
       public static int scrollOffset;
       public static int scrollTotal;
       public static int lastHeight;

       public static final byte[] readBytes(final DataInputStream dataInputStream, final int length) throws Exception {
              final byte[] array = new byte[length];
              // A single read call fills the array, and entries it does not reach stay zero.
              dataInputStream.read(array);
              return array;
       }

       public static final short[] readShorts(final DataInputStream dataInputStream, final int count) throws Exception {
              final short[] array = new short[count];
              for (int i = 0; i < count; ++i) {
                     // Each short is read as two big-endian bytes.
                     array[i] = dataInputStream.readShort();
              }
              return array;
       }

       public static final int negativeShift(final int index, final int value) {
              return -(value >>> MainCanvas.shiftTable[index]);
       }

       public static final void resetClip() {
              graphics.setClip(0, 0, 176, 220);
       }

       public static final void setRegionClip(final int region) {
              short[] bounds;
              int offset;
              if (region < 0) {
                     bounds = MainCanvas.clipBoundsCustom;
                     offset = 0;
              } else {
                     bounds = MainCanvas.clipBounds;
                     offset = region;
              }
              // Bounds are stored as left, top, right, bottom and turned into width and height
              // here, so {0, 0, 176, 220} becomes setClip(0, 0, 176, 220). A negative region
              // selects clipBoundsCustom, and any other value is used as the start offset into
              // clipBounds.
              graphics.setClip(bounds[offset], bounds[offset + 1], bounds[offset + 2] - bounds[offset], bounds[offset + 3] - bounds[offset + 1]);
       }

       public static final int randomInRange(final int min, final int max) {
              // An empty or one-value range returns min without drawing a number.
              if (min >= max) {
                     return min;
              }
              // Both ends are inclusive, so randomInRange(3, 5) yields 3, 4 or 5. Clearing the
              // sign bit keeps the remainder non-negative.
              return min + (rng.nextInt() & 0x7FFFFFFF) % (max - min + 1);
       }

       public static final int[] readIntArray(final DataInputStream dataInputStream) throws IOException {
              // The leading int is read and discarded. The unsigned short after it is one less
              // than the element count, so 0 yields one int and at most 65536 are read.
              dataInputStream.readInt();
              final int[] array = new int[dataInputStream.readUnsignedShort() + 1];
              for (int i = 0; i < array.length; ++i) {
                     array[i] = dataInputStream.readInt();
              }
              return array;
       }

       public static final Image readImage(final DataInputStream dataInputStream, final int start, final int end) {
              byte[] array = null;
              try {
                     array = new byte[end - start];
                     // A failed read is ignored, and the array is decoded as far as it was filled.
                     dataInputStream.read(array);
              } catch (Exception ex) {}
              return Image.createImage(array, 0, array.length);
       }

       public static final void loadFrames(final DataInputStream dataInputStream) {
              try {
                     // The stream order must match exactly: piece count, five per-piece tables,
                     // frame count, frame starts, part count, then three per-part tables. On any
                     // error the message is printed; tables already read keep their new values and
                     // the rest keep their old ones.
                     final short pieceCount = dataInputStream.readShort();
                     MainCanvas.frameImageIndex = readBytes(dataInputStream, pieceCount);
                     MainCanvas.frameOffsetX = readShorts(dataInputStream, pieceCount);
                     MainCanvas.frameOffsetY = readShorts(dataInputStream, pieceCount);
                     MainCanvas.partWidths = readBytes(dataInputStream, pieceCount);
                     MainCanvas.partHeights = readBytes(dataInputStream, pieceCount);
                     final short frameCount = dataInputStream.readShort();
                     System.out.println(new StringBuffer().append(frameCount).append(" frames requested.").toString());
                     MainCanvas.frameStart = readShorts(dataInputStream, frameCount);
                     final short partCount = dataInputStream.readShort();
                     System.out.println(new StringBuffer().append(partCount).append(" parts requested.").toString());
                     MainCanvas.partImageIndex = readShorts(dataInputStream, partCount);
                     MainCanvas.partOffsetX = readBytes(dataInputStream, partCount);
                     MainCanvas.partOffsetY = readBytes(dataInputStream, partCount);
              } catch (Exception ex) {
                     System.out.println("FRAMES ERRORS");
              }
       }

       public static final void drawPart(final int piece, final int x, final int y) {
              // Anchor 20 is top-left. The caller's clip limits the draw to the piece's rectangle.
              graphics.drawImage(MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]], x - MainCanvas.frameOffsetX[piece], y - MainCanvas.frameOffsetY[piece], 20);
       }

       public static final void drawPartMirrored(final int piece, final int x, final int y) {
              // Flag 8192 is DirectGraphics' horizontal flip. After flipping, the piece starts at
              // imageWidth - offsetX - width. An image 100 wide with offset 10 and width 20 puts
              // the piece at column 70, so the image is drawn at x - 70.
              MainCanvas.directGraphics.drawImage(MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]], x - (MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]].getWidth() - MainCanvas.frameOffsetX[piece] - MainCanvas.partWidths[piece]), y - MainCanvas.frameOffsetY[piece], 20, 8192);
       }

       public static final void drawClippedPart(final int piece, final boolean upright, final int x, final int y) {
              // A nonzero clipMode narrows the custom bounds to the piece. Otherwise the piece's
              // rectangle alone becomes the clip.
              if (MainCanvas.clipMode != 0) {
                     setRegionClip(-1);
                     graphics.clipRect(x, y, MainCanvas.partWidths[piece], MainCanvas.partHeights[piece]);
              } else {
                     graphics.setClip(x, y, MainCanvas.partWidths[piece], MainCanvas.partHeights[piece]);
              }
              if (graphics.getClipWidth() <= 0 || graphics.getClipWidth() <= 0) {
                     return;
              }
              if (upright) {
                     drawPart(piece, x, y);
              } else {
                     drawPartMirrored(piece, x, y);
              }
       }

       public static final void drawPartAt(final int frame, final boolean upright, final int x, final int y, final boolean masked) {
              if (masked) {
                     if (upright) {
                           drawSpriteMasked(frame, x, y);
                     } else {
                           drawSpriteMaskedMirrored(frame, x, y);
                     }
              } else if (upright) {
                     drawSpriteRows(frame, x, y);
              } else {
                     drawSpriteRowsMirrored(frame, x, y);
              }
       }

       public static final void drawSpriteRows(final int frame, final int x, final int y) {
              try {
                     // Frame f owns the parts from frameStart[f] up to but not including
                     // frameStart[f + 1], so frameStart needs one entry past any frame drawn. An
                     // exception ends the frame after the stack trace, and parts already drawn
                     // stay on screen.
                     for (int i = MainCanvas.frameStart[frame]; i < MainCanvas.frameStart[frame + 1]; ++i) {
                           final short piece = MainCanvas.partImageIndex[i];
                           // The clip is rebuilt for each part because clipRect only narrows the
                           // clip already in place.
                           setRegionClip(MainCanvas.clipMode);
                           final int left = x + MainCanvas.partOffsetX[i];
                           final int top = y + MainCanvas.partOffsetY[i];
                           graphics.clipRect(left, top, MainCanvas.partWidths[piece], MainCanvas.partHeights[piece]);
                           if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                                  continue;
                           }
                           if (MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]] == null) {
                                  System.out.println(new StringBuffer().append("img ").append(MainCanvas.frameImageIndex[piece]).append(" ").append(frame).toString());
                           }
                           // Anchor 20 is top-left. The whole source image is drawn shifted back
                           // by the piece's offset inside it, and only the clip set above limits
                           // the result to the piece. The last argument passes the piece's
                           // DirectGraphics flags.
                           MainCanvas.directGraphics.drawImage(MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]], left - MainCanvas.frameOffsetX[piece], top - MainCanvas.frameOffsetY[piece], 20, MainCanvas.partFlags[piece]);
                     }
              } catch (Exception ex) {
                     ex.printStackTrace();
              }
       }

       public static final void drawSpriteRowsMirrored(final int frame, final int x, final int y) {
              try {
                     for (int i = MainCanvas.frameStart[frame]; i < MainCanvas.frameStart[frame + 1]; ++i) {
                           final short piece = MainCanvas.partImageIndex[i];
                           final byte width = MainCanvas.partWidths[piece];
                           final int top = y + MainCanvas.partOffsetY[i];
                           // Mirrored frames use x as the axis. Part offsets are subtracted, and
                           // each part spans its width to the left of its point.
                           final int right = x - MainCanvas.partOffsetX[i];
                           setRegionClip(MainCanvas.clipMode);
                           graphics.clipRect(right - width, top, width, MainCanvas.partHeights[piece]);
                           if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                                  continue;
                           }
                           if (MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]] == null) {
                                  System.out.println(new StringBuffer().append("img ").append(MainCanvas.frameImageIndex[piece]).append(" ").append(frame).toString());
                           }
                           // XOR with 0x2000 toggles DirectGraphics' horizontal flip, so a piece
                           // stored flipped comes out unflipped. For an image 100 wide with offset
                           // 10, the image is drawn from right - 90, which puts the piece's right
                           // edge at right.
                           MainCanvas.directGraphics.drawImage(MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]], right - MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]].getWidth() + MainCanvas.frameOffsetX[piece], top - MainCanvas.frameOffsetY[piece], 20, (MainCanvas.partFlags[piece] ^ 0x2000));
                     }
              } catch (Exception ex) {
                     ex.printStackTrace();
              }
       }

       public static final void drawSpriteMasked(final int frame, final int x, final int y) {
              for (int i = MainCanvas.frameStart[frame]; i < MainCanvas.frameStart[frame + 1]; ++i) {
                     final short piece = MainCanvas.partImageIndex[i];
                     final int left = x + MainCanvas.partOffsetX[i];
                     final int top = y + MainCanvas.partOffsetY[i];
                     setRegionClip(-1);
                     graphics.clipRect(left, top, MainCanvas.partWidths[piece], MainCanvas.partHeights[piece]);
                     if (graphics.getClipWidth() <= 0 || graphics.getClipHeight() <= 0) {
                            continue;
                     }
                     if (MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]] == null) {
                            System.out.println(new StringBuffer().append("img ").append(MainCanvas.frameImageIndex[piece]).append(" ").append(frame).toString());
                     }
                     // Negative offsets are written back as zero into the shared table, so every
                     // later draw of this piece, masked or not, uses zero.
                     if (MainCanvas.frameOffsetX[piece] < 0) {
                            MainCanvas.frameOffsetX[piece] = 0;
                     }
                     if (MainCanvas.frameOffsetY[piece] < 0) {
                            MainCanvas.frameOffsetY[piece] = 0;
                     }
                     renderMaskedPixels(piece, left, top, false);
              }
       }

       // Copies a piece's pixels, brightens the opaque ones, optionally flips them horizontally and draws them.
       public static final void renderMaskedPixels(final int piece, final int x, final int y, final boolean mirrored) {
              // Rows are packed with a scan length equal to the piece width. Width times height
              // must not exceed the 2500 entries of rgbBuffer and pixelBuffer.
              MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]].getRGB(MainCanvas.rgbBuffer, 0, MainCanvas.partWidths[piece], MainCanvas.frameOffsetX[piece], MainCanvas.frameOffsetY[piece], MainCanvas.partWidths[piece], MainCanvas.partHeights[piece]);
              if (mirrored) {
                     int source = 0;
                     int target = MainCanvas.partWidths[piece] - 1;
                     for (int row = 0; row < MainCanvas.partHeights[piece]; ++row) {
                            for (int column = 0; column < MainCanvas.partWidths[piece]; ++column) {
                                   // Only pixels with the top alpha bit set, which makes the int
                                   // negative, are kept, made fully opaque and brightened. The
                                   // rest become 0, which drawRGB with alpha processing leaves
                                   // transparent.
                                   if (MainCanvas.rgbBuffer[source] < 0) {
                                          MainCanvas.pixelBuffer[target] = (0xFF000000 | maskChannel(source, 2097152, 16711680) | maskChannel(source, 8192, 65280) | maskChannel(source, 32, 255));
                                   } else {
                                          MainCanvas.pixelBuffer[target] = 0;
                                   }
                                   ++source;
                                   --target;
                            }
                            // Target walks back across a row and ends one before that row's start.
                            // Adding twice the width lands on the last column of the next row. For
                            // width 4 it runs 3, 2, 1, 0, then -1 + 8 = 7.
                            target += MainCanvas.partWidths[piece] << 1;
                     }
              } else {
                     final int pixelCount = MainCanvas.partWidths[piece] * MainCanvas.partHeights[piece];
                     for (int k = 0; k < pixelCount; ++k) {
                            if (MainCanvas.rgbBuffer[k] < 0) {
                                   if (MainCanvas.rgbBuffer[k] == -197380) {
                                          MainCanvas.rgbBuffer[k] = -197380;
                                   }
                                   MainCanvas.pixelBuffer[k] = (0xFF000000 | maskChannel(k, 2097152, 16711680) | maskChannel(k, 8192, 65280) | maskChannel(k, 32, 255));
                            } else {
                                   MainCanvas.pixelBuffer[k] = 0;
                            }
                     }
              }
              graphics.drawRGB(MainCanvas.pixelBuffer, 0, MainCanvas.partWidths[piece], x, y, MainCanvas.partWidths[piece], MainCanvas.partHeights[piece], true);
       }

       // Adds to one colour channel of a buffered pixel, saturating at the channel's mask on overflow.
       public static final int maskChannel(final int index, final int increment, final int mask) {
              final int channel;
              // Each increment is 32 shifted into its channel. The sum is masked to that channel,
              // and a result below the increment means the add carried out of it, so the full mask
              // comes back. For red 0xF0: 0xF00000 + 0x200000 masks to 0x100000, below 0x200000,
              // giving 0xFF0000. Each channel is masked on its own, so one channel's carry never
              // shows up in another's result.
              if ((channel = MainCanvas.rgbBuffer[index] + increment & mask) < increment) {
                     return mask;
              }
              return channel;
       }

       public static final void drawSpriteMaskedMirrored(final int frame, final int x, final int y) {
              for (int i = MainCanvas.frameStart[frame]; i < MainCanvas.frameStart[frame + 1]; ++i) {
                     final short piece = MainCanvas.partImageIndex[i];
                     final int left = x - MainCanvas.partOffsetX[i] - MainCanvas.partWidths[piece];
                     final int top = y + MainCanvas.partOffsetY[i];
                     setRegionClip(-1);
                     graphics.clipRect(left, top, MainCanvas.partWidths[piece], MainCanvas.partHeights[piece]);
                     if (graphics.getClipWidth() <= 0 || graphics.getClipHeight() <= 0) {
                            continue;
                     }
                     // As in drawSpriteMasked, negative offsets are stored back as zero for all
                     // later draws of the piece.
                     if (MainCanvas.frameOffsetX[piece] < 0) {
                            MainCanvas.frameOffsetX[piece] = 0;
                     }
                     if (MainCanvas.frameOffsetY[piece] < 0) {
                            MainCanvas.frameOffsetY[piece] = 0;
                     }
                     renderMaskedPixels(piece, left, top, true);
              }
       }

       // Integer square root by eight Newton steps in 16.16 fixed point.
       public static final int isqrt(final int value) {
              // The input must stay below 65535, or the first guess (value + 1) << 15 leaves the
              // int range. The guess starts at half the input and the error roughly halves per
              // step while far off, so small inputs converge: 100 runs 50.5, 26.2, 15.0, 10.8,
              // 10.0 and returns 10, and 0 returns 0.
              int root = value + 1 << 15;
              for (int i = 0; i < 8; ++i) {
                     root = (int) (root + ((long) value << 32) / root) >> 1;
              }
              return root >> 16;
       }

       public static final int abs(final int value) {
              // value >> 31 is -1 for negatives and 0 otherwise, and OR with 1 gives the sign to
              // multiply by. Integer.MIN_VALUE stays negative.
              return (value >> 31 | 0x1) * value;
       }

       public static final void advanceWobble() {
              ++MainCanvas.wobbleTicks;
              // Over four ticks the offset runs 1, 0, -1, 0 for wobbleTicks % 4 of 0, 1, 2, 3.
              MainCanvas.wobbleOffset = abs(2 - MainCanvas.wobbleTicks % 4) - 1;
       }

       // Draws a frame's parts; when wobbling, alternate parts move up and down by the wobble offset.
       public static final void drawWobblingParts(final int frame, final int x, final int y, final boolean wobble) {
              short first;
              for (int i = first = MainCanvas.frameStart[frame]; i < MainCanvas.frameStart[frame + 1]; ++i) {
                     final short piece = MainCanvas.partImageIndex[i];
                     // Always clips to the full-screen region 0, whatever clipMode holds.
                     setRegionClip(0);
                     final int left = x + MainCanvas.partOffsetX[i];
                     int top = y + MainCanvas.partOffsetY[i];
                     if (wobble) {
                            // Odd-numbered parts within the frame move down by the offset and
                            // even-numbered ones up, so neighbours move in opposite directions.
                            if ((i - first) % 2 > 0) {
                                   top += MainCanvas.wobbleOffset;
                            } else {
                                   top -= MainCanvas.wobbleOffset;
                            }
                     }
                     graphics.clipRect(left, top, MainCanvas.partWidths[piece], MainCanvas.partHeights[piece]);
                     if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0) {
                            continue;
                     }
                     MainCanvas.directGraphics.drawImage(MainCanvas.frameImages[MainCanvas.frameImageIndex[piece]], left - MainCanvas.frameOffsetX[piece], top - MainCanvas.frameOffsetY[piece], 20, MainCanvas.partFlags[piece]);
              }
       }

       public static final void drawBackground() {
              graphics.drawImage(MainCanvas.backBuffer, 0, 0, 0);
       }

       public static final void drawMainMenu() {
              resetClip();
              drawBackground();
              graphics.drawImage(MainCanvas.spriteSheet, 8, 8, 0);
              // Every row except the highlighted one is drawn plain first. The highlighted row is
              // drawn last so nothing paints over it.
              for (int i = MainCanvas.firstItem; i < 7; ++i) {
                     if (i != MainCanvas.frameTick2) {
                            drawMenuRow(i, false);
                     }
              }
              MainCanvas.running = false;
              MainCanvas.paused = false;
              drawMenuRow(MainCanvas.frameTick2, true);
              // Records which row was drawn highlighted.
              MainCanvas.activeIndex = MainCanvas.frameTick2;
              throttle(58L);
       }

       public static final void drawMenuRow(final int row, final boolean highlighted) {
              // Rows are 21 px apart starting at 63, and the block shifts up 10 when firstItem >
              // 0: row 2 gets top 105, or 95. The row's label is frame 394 + row, anchored at x 88
              // and top + 15.
              int top = 63 + row * 21;
              if (MainCanvas.firstItem > 0) {
                     top -= 10;
              }
              graphics.setClip(0, top, 176, 22);
              drawBackground();
              drawWobblingParts(394 + row, 88, top + 4 + 12 - 1, highlighted);
       }

       public static final void drawArrows(final int left, final int right, final int y) {
              // A frame of 0 or less leaves that side empty. Arrows sit at x 1 and 174.
              if (left > 0) {
                     drawWobblingParts(left, 1, y, false);
              }
              if (right > 0) {
                     drawWobblingParts(right, 174, y, false);
              }
       }

       public static final void drawTitle(final int frame) {
              drawWobblingParts(frame, 88, 16, false);
       }

       public static final void drawOptionsMenu() {
              resetClip();
              drawBackground();
              drawTitle(397);
              drawArrows(410, 411, 217);
              drawMenuItem(0, false);
              drawMenuItem(1, false);
              MainCanvas.running = false;
              MainCanvas.paused = false;
              drawMenuItem(MainCanvas.lastMenuItem, true);
              MainCanvas.drawnMenuItem = MainCanvas.lastMenuItem;
              // A pending action is handled once: options are saved, baseX becomes 5 and the flag
              // is cleared.
              if (MainCanvas.actionReady) {
                     saveOptions();
                     MainCanvas.baseX = 5;
                     MainCanvas.actionReady = false;
              }
              throttle(58L);
       }

       public static final void drawMenuItem(final int item, final boolean highlighted) {
              int top;
              int label;
              int value;
              if (item == 0) {
                     top = 92;
                     label = 406;
                     value = 408;
                     // The value frame is 408 when the setting is on and 409 when it is off.
                     if (!GameSettings.soundEnabled) {
                            value += 1;
                     }
              } else if (item == 1) {
                     top = 116;
                     label = 407;
                     value = 408;
                     if (!GameSettings.vibrationEnabled) {
                            value += 1;
                     }
              } else {
                     // Items 2 and up are slot rows 18 px apart. With no selected slot they start
                     // at 86. Otherwise they start at 68, with slot 3 and later pushed one more
                     // row down, so item 5 lands at 140.
                     final int slot = item - 2;
                     if (MainCanvas.selectedSlot < 0) {
                            top = 86 + slot * 18;
                     } else {
                            top = 68 + slot * 18;
                            if (slot >= 3) {
                                   top += 18;
                            }
                     }
                     label = 402 + slot;
                     value = 0;
              }
              // The clip starts a pixel above top and is 15 rows high, so only this item is
              // cleared and redrawn.
              graphics.setClip(0, top - 1, 176, 15);
              drawBackground();
              final int baseline = top + 12;
              // A value of 0 means a single label anchored at x 88. Toggle items put the label at
              // x 7 and the value at x 168.
              if (value == 0) {
                     drawWobblingParts(label, 88, baseline, highlighted);
              } else {
                     drawWobblingParts(label, 7, baseline, highlighted);
                     drawWobblingParts(value, 168, baseline, highlighted);
              }
       }

       public static final void drawSettingsMenu() {
              resetClip();
              drawBackground();
              drawTitle(401);
              drawArrows(410, 411, 217);
              drawMenuItem(2, false);
              drawMenuItem(3, false);
              drawMenuItem(4, false);
              if (MainCanvas.selectedSlot >= 0) {
                     drawMenuItem(5, false);
              }
              MainCanvas.running = false;
              MainCanvas.paused = false;
              drawMenuItem(MainCanvas.lastMenuItem, true);
              MainCanvas.drawnMenuItem = MainCanvas.lastMenuItem;
              throttle(58L);
       }

       public static final void drawScoreTable() {
              resetClip();
              drawBackground();
              drawTitle(396);
              drawArrows(0, 411, 217);
              for (int rank = 0; rank < 11; ++rank) {
                     // Eleven ranks 16 px apart, with tops from 15 to 175.
                     final int top = 15 + rank * 16;
                     final int start = rank * 11;
                     int length = 0;
                     // Each name takes 11 bytes and ends at the first zero byte or after 11 bytes.
                     for (int c = 0; c < 11 && MainCanvas.entryNames[start + c] != 0; ++c) {
                            ++length;
                     }
                     // Names are shown only for ranks with a positive score. Without a name, the
                     // rule line starts at x 18.
                     if (MainCanvas.entryScores[rank] > 0) {
                            drawText(MainCanvas.entryNames, start, start + length, 17, top, 0, 0);
                     }
                     drawNumber(rank + 1);
                     drawText(MainCanvas.nameDigits, MainCanvas.nameStart, MainCanvas.nameLength, 12, top, 2, 0);
                     drawNumber(MainCanvas.entryScores[rank]);
                     drawText(MainCanvas.nameDigits, MainCanvas.nameStart, MainCanvas.nameLength, 151, top, 0, 0);
                     resetClip();
                     graphics.setColor(-1);
                     graphics.drawLine(18 + ((MainCanvas.entryScores[rank] > 0) ? textWidth(MainCanvas.entryNames, start, start + length) : 0), top + 13, 145, top + 13);
              }
              if (MainCanvas.selectedSlot >= 0) {
                     drawSprite(56, 3, 191, 0, 0);
                     drawNumber(MainCanvas.selectedSlot);
                     drawText(MainCanvas.nameDigits, MainCanvas.nameStart, MainCanvas.nameLength, 151, 191, 0, 0);
              }
              MainCanvas.running = false;
       }

       public static final void drawHelpHeader() {
              drawHeader(0, 159);
       }

       public static final void drawHighScores() {
              updateIdle();
              // running requests a full redraw, including the frame and the scroll-bar ends. With
              // paused alone, only the text area is redrawn, and it is cleared first because the
              // full-redraw path has not painted it.
              if (MainCanvas.running) {
                     MainCanvas.clipMode = 0;
                     resetClip();
                     drawBackground();
                     drawTitle(398);
                     drawArrows(0, 411, 217);
                     drawClippedPart(496, true, 163, 17);
                     drawClippedPart(497, true, 163, 194);
                     MainCanvas.paused = true;
              }
              if (MainCanvas.paused) {
                     if (!MainCanvas.running) {
                            graphics.setClip(2, 20, 159, 182);
                            drawBackground();
                     } else {
                            MainCanvas.running = false;
                     }
                     for (int i = 0; i < 14; ++i) {
                            drawStatLine(i);
                     }
                     if (MainCanvas.scrollTotal > 0) {
                            graphics.setClip(165, 26, 8, 168);
                            drawBackground();
                            resetClip();
                            // The thumb travels 152 px from y 26, so offset 5 of 10 puts it at
                            // 102. The scrollTotal check keeps the division from hitting zero.
                            drawClippedPart(498, true, 165, 26 + 152 * MainCanvas.scrollOffset / MainCanvas.scrollTotal);
                     }
                     MainCanvas.paused = false;
              }
              throttle(58L);
       }

       public static final void drawStatLine(final int row) {
              final int top = 20 + row * 13;
              // Fourteen lines 13 px apart show text from rowIndex2[scrollOffset] onward. Each
              // line ends at the next index, so rowIndex2 needs entries up to scrollOffset + 14.
              final int line = row + MainCanvas.scrollOffset;
              int left = 2;
              int align;
              // A line whose first byte is -3 is drawn with alignment 1 from x 81. One starting
              // with -4 starts at 2 + menuGap(-18).
              if (MainCanvas.menuLabels[MainCanvas.rowIndex2[line]] == -3) {
                     align = 1;
                     left += 79;
              } else {
                     align = 0;
                     if (MainCanvas.menuLabels[MainCanvas.rowIndex2[line]] == -4) {
                            left = 2 + menuGap(-18);
                     }
              }
              drawText(MainCanvas.menuLabels, MainCanvas.rowIndex2[line], MainCanvas.rowIndex2[line + 1], left, top, align, 0);
       }

       public static final void drawCreditsScreen() {
              resetClip();
              drawBackground();
              drawTitle(399);
              drawArrows(0, 411, 217);
              int top = 45;
              drawSprite(35, 88, 45, 1, 0);
              // Half the combined width of label 36 and the five version digits, so both sit as
              // one group around x 88. A combined width of 80 puts the label at 48 and the digits
              // at 128.
              final int halfWidth = menuWidth(36) + textWidth(MainMidlet.versionDigits, 0, 5) >> 1;
              top += 15;
              drawSprite(36, 88 - halfWidth, 60, 0, 0);
              drawText(MainMidlet.versionDigits, 0, 5, 88 + halfWidth, 60, 2, 0);
              top += 20;
              for (int i = 0; i < 6; ++i) {
                     drawSprite(37 + i, 88, top, 1, 0);
                     top += 15;
                     // An extra 5 px gap follows the third line.
                     if (i == 2) {
                            top += 5;
                     }
              }
              MainCanvas.running = false;
       }

       public static final void drawAboutScreen() {
              MainCanvas.clipMode = 0;
              resetClip();
              drawBackground();
              graphics.drawImage(MainCanvas.spriteSheet, 8, 8, 0);
              drawArrows(419, 420, 217);
              drawSpriteRows(421, 88, 135);
              MainCanvas.running = false;
       }

       public static final void drawNameEntry() {
              if (MainCanvas.running) {
                     drawBackground();
                     drawTitle(424);
                     drawArrows(423, 422, 217);
                     for (int row = 0; row < MainCanvas.rowCount; ++row) {
                            for (int column = 0; column < 8; ++column) {
                                   // Grid glyphs start at cellData[rowOffsets[8]], eight per row.
                                   drawGlyph(MainCanvas.cellData[MainCanvas.rowOffsets[8] + column + row * 8], 18 + column * 20, 102 + 23 * row, 5, 0);
                            }
                     }
                     MainCanvas.paused = true;
              }
              graphics.setClip(10, 44, 166, 13);
              drawBackground();
              if (MainCanvas.nameLength > 0) {
                     drawText(MainCanvas.nameBuffer, MainCanvas.nameStart, MainCanvas.nameLength, 88, 44, 1, 0);
              }
              final int caretX = 88 + textWidth(MainCanvas.nameBuffer, MainCanvas.nameStart, MainCanvas.nameLength) / 2;
              // Bit 9 of the clock toggles every 512 ms, so the caret shows for 512 ms and then
              // hides for 512 ms.
              if ((System.currentTimeMillis() & 0x200L) >= 256L) {
                     resetClip();
                     graphics.setColor(-1);
                     graphics.drawLine(caretX, 44, caretX, 56);
              }
              if (MainCanvas.paused) {
                     for (int row = 0; row < MainCanvas.rowCount; ++row) {
                            for (int column = 0; column < 8; ++column) {
                                   drawGlyph(MainCanvas.cellData[MainCanvas.rowOffsets[8] + column + row * 8], 18 + column * 20, 102 + 23 * row, 5, 0);
                            }
                     }
                     // lives and cursorX hold the cell boxed last time. That cell is cleared and
                     // redrawn plain, then the current cell at cameraX and cursorRow gets the box.
                     // Cell (column, row) sits at 18 + 20 * column, 102 + 23 * row.
                     graphics.setClip(18 + MainCanvas.lives * 20 - 10, 102 + 23 * MainCanvas.cursorX - 11, 21, 24);
                     drawBackground();
                     drawGlyph(MainCanvas.cellData[MainCanvas.rowOffsets[8] + MainCanvas.lives + MainCanvas.cursorX * 8], 18 + MainCanvas.lives * 20, 102 + 23 * MainCanvas.cursorX, 5, 0);
                     drawGlyph(MainCanvas.cellData[MainCanvas.rowOffsets[8] + MainCanvas.cameraX + MainCanvas.cursorRow * 8], 18 + MainCanvas.cameraX * 20, 102 + 23 * MainCanvas.cursorRow, 5, 0);
                     resetClip();
                     graphics.setColor(-1);
                     graphics.drawRoundRect(18 + MainCanvas.cameraX * 20 - 10, 102 + 23 * MainCanvas.cursorRow - 11, 20, 23, 4, 4);
                     MainCanvas.running = false;
                     MainCanvas.paused = false;
              }
              if (MainCanvas.actionReady) {
                     // Shifts ranks cursorY to 10 down by one to make room. Rank 10 moves into
                     // slot 11, so entryNames needs 12 rows of 11 bytes and entryScores needs 12
                     // entries.
                     for (int rank = 10; rank >= MainCanvas.cursorY; --rank) {
                            for (int c = 0; c < 11; ++c) {
                                   MainCanvas.entryNames[(rank + 1) * 11 + c] = MainCanvas.entryNames[rank * 11 + c];
                            }
                            MainCanvas.entryScores[rank + 1] = MainCanvas.entryScores[rank];
                     }
                     // The name is copied from nameBuffer index 0 and zero-padded to 11 bytes.
                     // nameLength must not exceed 11, or the copy runs into the next rank's bytes.
                     for (int c = 0; c < MainCanvas.nameLength; ++c) {
                            MainCanvas.entryNames[MainCanvas.cursorY * 11 + c] = MainCanvas.nameBuffer[c];
                     }
                     for (int c = MainCanvas.nameLength; c < 11; ++c) {
                            MainCanvas.entryNames[MainCanvas.cursorY * 11 + c] = 0;
                     }
                     // Stored as a short, so scores above 32767 wrap.
                     MainCanvas.entryScores[MainCanvas.cursorY] = (short)MainCanvas.newScore;
                     saveHighScore();
                     MainCanvas.baseX = 12;
                     MainCanvas.actionReady = false;
              }
              // Remembers the boxed cell so the next call can erase it.
              MainCanvas.lives = MainCanvas.cameraX;
              MainCanvas.cursorX = MainCanvas.cursorRow;
              throttle(58L);
       }

       // Orders the sprites, plus the cursor unless bonusState is 2, for drawing and then draws them in that order.
       public static final void sortAndDrawList() {
              int size = MainCanvas.sprites.size();
              byte[] array;
              if (MainCanvas.bonusState != 2) {
                     // Sprite indices are stored as bytes, so the sprite count must stay below
                     // 128; a larger index would turn negative and be taken for the cursor.
                     array = new byte[size + 1];
                     array[size] = -1;
              } else {
                     array = new byte[size];
              }
              for (int i = 0; i < size; ++i) {
                     array[i] = (byte)i;
              }
              if (MainCanvas.bonusState != 2) {
                     ++size;
              }
              // Each pass walks down from the end and swaps a pair when the lower sprite's element
              // 0 is 0 or its element 2 is larger than the upper one's. Later entries are drawn
              // over earlier ones. The cursor, stored as -1, is compared through lastHeight and
              // moves ahead of a sprite whose element 2 exceeds lastHeight. A pair whose lower
              // position equals activeIndex2 is always swapped, and one whose upper position
              // equals it never is.
              for (int j = 0; j < size; ++j) {
                     for (int k = size - 1; k > j; --k) {
                            if (array[k - 1] >= 0) {
                                   MainCanvas.currentEntity = (short[])MainCanvas.sprites.elementAt(array[k - 1]);
                            }
                            if (MainCanvas.activeIndex2 != k && (MainCanvas.activeIndex2 == k - 1 || array[k] >= 0 && array[k - 1] >= 0
                                          && (MainCanvas.currentEntity[0] == 0 || ((short[])MainCanvas.sprites.elementAt(array[k]))[2] < MainCanvas.currentEntity[2]) || array[k] < 0 && MainCanvas.lastHeight < MainCanvas.currentEntity[2])) {
                                   final byte swap = array[k];
                                   array[k] = array[k - 1];
                                   array[k - 1] = swap;
                            }
                     }
              }
              for (int l = 0; l < size; ++l) {
                     if (array[l] < 0) {
                            // Set before each draw, so every entry starts from clip mode 0
                            // whatever the previous draw left.
                            MainCanvas.clipMode = 0;
                            drawCursor();
                     } else {
                            MainCanvas.clipMode = 0;
                            drawEntity(array[l]);
                     }
              }
       }
}
