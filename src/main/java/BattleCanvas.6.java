import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends GameCanvas implements Runnable {

   private Layer battleMap;
   private boolean fadingOut;
   private Image nameImage;
   private int checksum;
   private Image blinkImage;
   // four ints per sprite: id, flag, x, y
   private int[] costs2;
   private int selectedIndex8;
   private boolean hasDialog;
   /**
    * static, so it is shared by every instance and survives between battles
    */
   private static Vector spriteList = new Vector();
   private boolean attackMode;
   private Image background;
   private static Hero[] orbIds;
   private Image backgroundImage;
   private int[] levels;
   private int[] unitHp;
   private int[] curHp;
   private int[] baseMp;
   private int[] curMp;
   private int[] attack;
   private int[] unitExp;
   private int[] frameIndex;
   private int[] attrD;
   private int[] attrA;
   private int[] attrB;
   private Image[] playerSprites;
   private Image[] iconSprites;
   private int activeSlot;
   /**
    * column indices into attackTable rather than state constants compared elsewhere here
    */
   private static byte STATE_PLAYER = 1;
   private static byte STATE_ENEMY = 2;
   private static byte[][] attackTable;
   private boolean cleared;
   private Image animImage;
   private Image[] gridImages;
   private Image[] iconImages;
   private String[] skillLabels;
   private int facing;
   private CursorSprite activeConf;
   private int mapIndex;

   /**
    * reads selectedIndex8 records from costs2 and then drops the array, so a second call needs
    * costs2 filled again first
    */
   private void initSprites() {
      this.attackMode = false;
      // -1 means no cursor, which keeps paintCursor from running in the map stages
      this.mapIndex = -1;
      // activeConf always takes the first slot; this method only appends to the static list and
      // never clears it
      spriteList.addElement(this.activeConf);
      if (fontPack == null) {
         fontPack = new PakFile("/jdat.pak");
      }

      for(int i = 0; i < this.selectedIndex8; ++i) {
         // i << 2 is i * 4, the start of sprite i's record
         int spriteId = this.costs2[i << 2];
         CursorSprite sprite = CursorSprite.create(spriteId);
         sprite.loadImage("j");
         // y is moved down by half the sprite height
         sprite.setPosition(this.costs2[(i << 2) + 2], this.costs2[(i << 2) + 3] + (sprite.height >> 1));
         // a zero flag leaves visibility as create set it
         if (this.costs2[(i << 2) + 1] != 0) {
            sprite.setVisible(true);
         }

         spriteList.addElement(sprite);
      }

      // released once the sprites exist, before the image cache is cleared
      this.costs2 = null;
      System.gc();
      clearImageCache();
   }

   protected final void paint(Graphics g) {
      g.setColor(167, 165, 152);
      g.fillRect(0, 0, 240, 320);

      g.setColor(0x000000);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      switch (stage) {
         case 1:
            drawLogo(g);
            break;

         case 2:
            drawSoundPrompt(g);
            break;

         case 3:
            switch (subMode) {

               case 1:
                  clearScreen(g);
                  break;

               case 0:
               case 2:
               case 3:
                  clearScreen(g);

                  if (this.uiImages != null) {
                     if (this.uiImages[2] != null) {
                        g.setColor(14416895);
                        g.fillRect(0, 0, 320, 240);
                        g.drawImage(this.uiImages[2], 200, 0, 0);
                     }

                     if (this.uiImages[0] != null && this.uiImages[1] != null) {
                        for(int i = this.topIndex; i < this.topIndex + this.visibleRows; ++i) {
                           if (i < this.listSize) {
                              // each list id selects a 14-pixel-wide column of uiImages[0]; rows
                              // at or beyond listSize are skipped
                              drawClippedImage(g, this.uiImages[0], this.listIds[i] * 14, 0, 14, 56, this.listX + i * this.listWidth, this.listY - 10);
                           }
                        }
                     }

                     // loaded on first paint and kept afterwards
                     if (this.nameImage == null) {
                        this.nameImage = createImageSafe("/facename_176-.png");
                     }

                     g.drawImage(this.nameImage, 40, 15, 0);
                     // offset alternates 0 and 1 every two frames; the two arrows move in opposite
                     // directions
                     int offset = this.animFrame / 2 % 2;
                     if (this.uiImages[1] != null) {
                        g.drawImage(this.uiImages[1], this.listX + this.selectedRow * this.listWidth - 3, this.listY - 30 + offset, 0);
                        g.drawImage(this.uiImages[1], this.listX + this.selectedRow * this.listWidth - 3, this.listY + 50 - offset, 0);
                     }

                     this.advanceAnim();
                     g.setColor(14416895);
                  }
            }

            switch (subMode) {
               case 2:
                  drawMenu(g);
                  break;

               case 3:
                  drawHelpText(g);
            }

            if (dialogOpen) {
               drawDialog(g);
            }
            break;

         case 4:
         case 30:
            // progress is counted out of 10, so 7 becomes 70 percent
            drawLoadingBar(g, 320, -110, 225, loadingProgress * 100 / 10);
            if (this.helpTitles != null) {
               drawWrappedText(g, this.helpTitles[this.checksum], 300, 10, 20, 16777215);
            }
            break;

         case 5:
         case 6:
         case 7:
         case 9:
         case 11:
         case 12:
         case 13:
         case 17:
         case 37: {
            clearScreen(g);
            if (this.battleMap != null) {
               // clamped before viewX and viewY are read so the map and the sprites use the same
               // scroll position
               this.clampCamera();
               this.battleMap.setFocus(this.scrollX, this.scrollY);
               this.battleMap.paint(g, 0, 0);
               int viewX = this.scrollX;
               int viewY = this.scrollY;

               // depth-sort the sprites by their base line before drawing
               final int[] order = new int[spriteList.size()];
               final int[] depths = new int[spriteList.size()];
               for(int i = 0; i < order.length; ++i) {
                  order[i] = i;
                  depths[i] = ((CursorSprite)spriteList.elementAt(i)).getY() + ((CursorSprite)spriteList.elementAt(i)).depthOffset;
               }

               for(int i = 0; i < order.length; ++i) {
                  for(int j = i + 1; j < order.length; ++j) {
                     // swaps on equal depth too, so the result is ascending by y plus depthOffset
                     // but sprites with the same depth do not keep their list order; smaller
                     // depths are drawn first and end up behind
                     if (depths[order[j]] < depths[order[i]] || depths[order[j]] == depths[order[i]]) {
                        int swap = order[j];
                        order[j] = order[i];
                        order[i] = swap;
                     }
                  }
               }

               for(int i = 0; i < spriteList.size(); ++i) {
                  int index = order[i];
                  CursorSprite sprite = (CursorSprite)spriteList.elementAt(index);
                  // update runs inside paint and only for sprites that pass isOverlapping, so
                  // sprites outside the view do not advance their animation
                  if (this.isOverlapping(sprite)) {
                     sprite.update();
                     sprite.draw(g, viewX, viewY);
                  }
               }
            }

            if (this.background != null) {
               if (this.mapIndex != -1) {
                  this.paintCursor(g);
               }
            }

            if (!this.hasDialog && this.screenState == 5 && stage != 7) {
               if (this.blinkImage != null) {
                  ++this.helpIndex;
                  // bob cycles 0, 1, 2, changing every 5 frames; helpIndex is wrapped at 1000 to
                  // keep it small
                  int bob = this.helpIndex / 5 % 3;
                  drawClippedImage(g, this.blinkImage, 0, 0, 16, 18, 2, 220 - bob);
                  if (this.helpIndex >= 1000) {
                     this.helpIndex = 0;
                  }
               }
            }

            // drawn after the map and sprites so it lands on top of them
            if (this.fadingOut) {
               clearScreen(g);
            }

            if (stage == 13) {
               drawShopScreen(g);
            }

            if (stage == 37) {
               if (this.cleared) {
                  clearScreen(g);
               }

               drawScrollStrips(g);
               if (this.dialogIndex != -1) {
                  if (this.animImage != null) {
                     g.drawImage(this.animImage, 160, 95, 3);
                  }

                  if (this.listTexts != null) {
                     int textX = this.listX + 16;
                     int firstLine = 0;

                     while(true) {
                        // listSize acts as a pixel scroll offset here; firstLine counts the whole
                        // lines scrolled past, e.g. fontHeight 16 and listSize 40 give firstLine 2
                        if ((firstLine + 1) * fontHeight <= this.listSize) {
                           ++firstLine;
                        } else {
                           // clip is inset 6 pixels at the top and 12 in total from the row height
                           g.setClip(this.listX, this.listY + 6, this.listWidth, this.listRowHeight - 12);
                           g.setColor(0x00FFFFFF);
                           // four lines while scrolling so a partly shown line can enter the box,
                           // three once the offset equals pageCount
                           byte lineCount = (byte)(this.pageCount != this.listSize ? 4 : 3);

                           for(int line = 0; line < lineCount && firstLine + line < this.listTexts.length; ++line) {
                              int charX = textX;

                              for(int charIndex = 0; charIndex < this.listTexts[firstLine + line].length(); ++charIndex) {
                                 char ch = this.listTexts[firstLine + line].charAt(charIndex);
                                 // subtracting listSize moves the text up as the offset grows; the
                                 // clip set above hides what falls outside the box
                                 g.drawChar(ch, charX, this.listY + 10 + (firstLine + line) * fontHeight - this.listSize, 20);
                                 charX += font.charWidth(ch);
                              }
                           }

                           g.setClip(0, 0, 320, 240);
                           break;
                        }
                     }
                  }

                  if (this.dialogText != null) {
                     drawOutlinedText(g,
                             this.dialogText,
                             320 - font.stringWidth(this.dialogText) - 3 * 2,
                             220, 20);
                  }
               }
            }

            if (this.dialogOpen) {
                drawDialog(g);
            }

            break;
         }

         case 8: {
            clearScreen(g);
            if (this.gridImages != null && this.uiImages != null && this.digitImages != null && this.uiArrows != null && this.skillLabels != null) {
               int unit = this.selectedIndex;

               drawPanel(g, 0, 0, 320, 240, 1);

               drawPanel(g, 1, 0, 318, 25, 0);
               // uiImages[3] holds one 13-pixel row per unit
               drawClippedImage(g, this.uiImages[3], 0, unit * 13, 40, 13, 5, 5);
               drawPanel(g, 120, 30, 194, 55, 0);
               drawClippedImage(g, this.uiImages[0], 0, 0, 26, 13, 120 + 12, 40);
               drawDigits(g, this.digitImages[0], padLeft(this.levels[unit], 4), 125, 65, 7, 0);
               g.setColor(16777215);
               g.drawString("#切换", 70, 3, 0);
               // shown 1-based against listCount
               drawDigits(g, this.digitImages[0], padLeft(unit + 1, 4) + "/" + this.listCount, 120, 10, 7, 0);

               for(int i = 0; i < 3; ++i) {
                  drawClippedImage(g, this.uiImages[2], 0, i * 13, 27, 13, 5, 35 + i * 20);
               }

               drawDigits(g, this.digitImages[0], padLeft(this.unitHp[unit], 4) + "/" + this.curHp[unit], 40, 30, 7, 0);
               drawDigits(g, this.digitImages[0], padLeft(this.baseMp[unit], 4) + "/" + this.curMp[unit], 40, 50, 7, 0);
               drawDigits(g, this.digitImages[0], padLeft(this.unitExp[unit], 4) + "/" + this.frameIndex[unit], 40, 70, 7, 0);
               int[] hpColors = new int[]{16263231, 16226923, 16263231};
               int[] mpColors = new int[]{3517685, 3468788, 3517685};
               // curHp, curMp and frameIndex for this unit must be nonzero or the division throws;
               // unitHp 30 over curHp 120 fills 25 of 100
               drawBar(g, 70, 37, 40, this.unitHp[unit] * 100 / this.curHp[unit], hpColors);
               drawBar(g, 70, 37, 60, this.baseMp[unit] * 100 / this.curMp[unit], mpColors);
               // the exp bar is scaled by 90, not 100
               drawBar(g, 70, 37, 80, this.unitExp[unit] * 90 / this.frameIndex[unit], mpColors);

               drawPanel(g, 6, 90, 308, 35, 0);

               for(int i = 0; i < 2; ++i) {
                  drawClippedImage(g, this.uiImages[1], 0, i * 13, 27, 13, 10, 92 + i * 15);
               }

               for(int i = 2; i < 4; ++i) {
                  drawClippedImage(g, this.uiImages[1], 0, i * 13, 27, 13, 80, 92 + (i - 2) * 15);
               }

               drawDigits(g, this.digitImages[0], padLeft(this.attrA[unit], 4), 45, 95, 7, 0);
               drawDigits(g, this.digitImages[0], padLeft(this.attrB[unit], 4), 45, 110, 7, 0);
               drawDigits(g, this.digitImages[0], padLeft(this.attack[unit], 4), 120, 95, 7, 0);
               drawDigits(g, this.digitImages[0], padLeft(this.attrD[unit], 4), 120, 110, 7, 0);

               for(int i = 0; i < 4; ++i) {
                  drawPanel(g, 6 + i * 41, 130, 41, 25, 0);
                  // the selected tab gets two 10-pixel gradient halves behind its label
                  if (i == this.facing) {
                     drawGradientRect(g, 5848857, 15966997, 6 + i * 41 + 1, 131, 38, 10);
                     drawGradientRect(g, 15966997, 3681308, 6 + i * 41 + 1, 141, 38, 10);
                     drawClippedImage(g, this.uiImages[4], 0, i * 13, 26, 13, 13 + i * 41, 135);
                  }
               }

               drawPanel(g, 1, 160, 318, 80, 0);
               if (this.skillLabels[this.facing] != null) {
                  drawWrappedText(g, this.skillLabels[this.facing], 300, 10, 162, 16777215);
               }

               for(int i = 0; i < 4; ++i) {
                  if (this.iconImages[i] != null) {
                     g.drawImage(this.iconImages[i], 14 + i * 41, 130, 0);
                  }
               }

               switch (subMode) {
                  case 1:
                     drawItemList(g);
               }

               if (this.uiArrows[0] != null) {
                  g.drawImage(this.uiArrows[0], 0, 224, 0);
               }

               if (this.uiArrows[1] != null) {
                  g.drawImage(this.uiArrows[1], 304, 224, 0);
               }
            }

            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;
         }

        case 10:
            drawEquipScreen(g);
            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;

        case 21:
           this.paintSkills(g);
            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;

        case 22:
           drawSellScreen(g);
            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;

         case 31:
         case 33:
         case 35:
         case 36:
         case 38:
         case 39:
         case 40: {
            clearScreen(g);
            // screen shake offset
            int shakeX = 0;
            int shakeY = 0;
            if (this.pendingFlag) {
               if (this.pendingIndex > 0) {
                  // Java's remainder keeps the sign of nextInt, so each offset lies between
                  // -pendingIndex and pendingIndex; with pendingIndex 5 the range is -4..4, then
                  // -3..3 on the next frame
                  shakeX = this.random.nextInt() % this.pendingIndex;
                  shakeY = this.random.nextInt() % this.pendingIndex;
                  --this.pendingIndex;
               } else {
                  // the flag is only cleared on the first paint after pendingIndex reaches 0
                  this.pendingFlag = false;
               }
            }

            if (this.backgroundImage != null) {
               g.drawImage(this.backgroundImage, shakeX + 0, shakeY + 0, 0);
            }

            if (this.iconSprites != null && this.digitImages != null && orbIds != null) {
               // an exception in paintUnits is logged and swallowed so the gauges, panels and
               // dialog still draw
               try {
                  this.paintUnits(g);
               } catch (Exception ex) {
                  System.out.println("绘制战斗角色异常 paintFight(g)" + ex);
               }

               if (this.iconSprites[2] != null) {
                  this.paintGauges(g);
               }

               drawPanel(g, 0, 160, 320, 80, 1);
               int[] iconColumns = new int[3];
               // columns 4, 0 and 2 of the 13-pixel icon strip, paired with the digits 4, 5 and 6
               // below
               iconColumns[0] = 4;
               iconColumns[2] = 2;
               if (this.iconSprites[0] != null && this.digitImages[0] != null) {
                  drawPanel(g, 267, 170, 18, 18, 0);
                  drawPanel(g, 267, 210, 18, 18, 0);
                  drawClippedImage(g, this.iconSprites[0], 13, 0, 13, 14, 270, 170);
                  drawClippedImage(g, this.iconSprites[0], 39, 0, 13, 14, 270, 210);
                  drawDigits(g, this.digitImages[0], padLeft(2, 1), 277, 180, 7, 0);
                  drawDigits(g, this.digitImages[0], padLeft(8, 1), 277, 220, 7, 0);

                  for(int i = 0; i < 3; ++i) {
                     drawPanel(g, 242 + i * 25, 190, 18, 18, 0);
                     drawClippedImage(g, this.iconSprites[0], iconColumns[i] * 13, 0, 13, 14, 242 + i * 25 + 3, 192);
                     drawDigits(g, this.digitImages[0], padLeft(i + 4, 1), 242 + i * 25 + 10, 202, 7, 0);
                  }
               }

               for(int i = 0; i < orbIds.length; ++i) {
                  int barX = 10 + i * 120;
                  int[] hpColors = new int[]{16263231, 16226923, 16263231};
                  int[] mpColors = new int[]{3517685, 3468788, 3517685};
                  // bars and numbers are indexed by party slot, so unitHp, curHp, baseMp, curMp
                  // and playerSprites need at least orbIds.length entries, and curHp and curMp
                  // must be nonzero
                  drawBar(g, 50, barX, 206, this.unitHp[i] * 100 / this.curHp[i], hpColors);
                  drawBar(g, 50, barX, 226, this.baseMp[i] * 100 / this.curMp[i], mpColors);
                  drawDigits(g, this.digitImages[0], padLeft(this.unitHp[i], 4) + "/", barX - 5 - (i << 1), 196, 7, 0);
                  drawDigits(g, this.digitImages[0], padLeft(this.curHp[i], 4), barX + 28, 196, 7, 0);
                  drawDigits(g, this.digitImages[0], padLeft(this.baseMp[i], 4) + "/", barX - 5 - (i << 1), 216, 7, 0);
                  drawDigits(g, this.digitImages[0], padLeft(this.curMp[i], 4), barX + 28, 216, 7, 0);
                  if (this.playerSprites[i] != null) {
                     g.drawImage(this.playerSprites[i], 11 + i * 120, 180, 0);
                  }

                  // attackTable rows are per slot; columns STATE_PLAYER (1), STATE_ENEMY (2) and 0
                  // each show a 13-pixel icon when positive
                  if (attackTable[i][STATE_PLAYER] > 0) {
                     drawClippedImage(g, this.iconSprites[1], 0, 0, 13, 13, 15 + i * 120, 165);
                  }

                  if (attackTable[i][STATE_ENEMY] > 0) {
                     drawClippedImage(g, this.iconSprites[1], 13, 0, 13, 13, 30 + i * 120, 165);
                  }

                  if (attackTable[i][0] > 0) {
                     drawClippedImage(g, this.iconSprites[1], 26, 0, 13, 13, 45 + i * 120, 165);
                  }
               }

               // the item list only appears while no slot is active
               if (stage == 36 && this.activeSlot == -1) {
                  this.paintItemList(g);
               }

               if (stage == 38 && this.activeSlot == -1) {
                  drawInventoryCounts(g);
               }

               if (stage == 39) {
                  drawTradeScreen(g);
               }

               if (this.dialogOpen) {
                  drawDialog(g);
               }
               break;
            }

            // this path skips the later stage switches; the break above reaches them, and both end
            // with the clip reset to full screen
            g.setClip(0, 0, 320, 240);
            return;
         }

         case 43:
            clearScreen(g);
            if (this.dialogOpen) {
               drawDialog(g);
            }
            break;
         case 65:
            clearScreen(g);
            break;
      }

      // overlays drawn after the stage's main content so they sit on top
      switch (stage) {
         case 6:
            paintDialog(g);
            break;
         case 7:
            if (this.listTexts != null && this.listIds != null && this.menuBackground != null) {
               drawListWithCursor(g);
               drawCorners(g, this.listX + 1, this.listY, this.listWidth, this.listRowHeight * this.listSize);
            }
            break;
         case 9:
            paintCursor(g);
            break;
         case 11:
            paintList(g);
      }

      switch (stage) {
         case 12:
            drawDialog(g);
            break;
      }

      // resets any clip a stage left set so the next frame starts with the full screen
      g.setClip(0, 0, 320, 240);
   }
}
